/*
 * Helpers shared by the Robolectric tests. They answer all-files access from a static flag and
 * pump the looper so the app's worker threads can finish. They also install a fake user app with a
 * real cache file, build the stored time format, and reset static state that would otherwise carry
 * into the next test.
 */
package com.melvaza.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import store.BillingStore;
import unnamed.AdsManager;

/** What the tests share: waiting for the app's threads, user apps to scan, and static state. */
public final class TestSupport {

    /** Robolectric 4.18.1's Environment.isExternalStorageManager() throws; this answers it. */
    @Implements(Environment.class)
    public static class StorageManagerShadow extends ShadowEnvironment {
        public static boolean granted;

        @Implementation
        protected static boolean isExternalStorageManager() {
            // Tests set granted directly; reset() leaves it alone, so StartActivityTest clears it
            // in its own tearDown.
            return granted;
        }
    }

    /** Runs the main looper in 50 ms steps, letting the app's own threads work, until done. */
    public static void waitUntil(BooleanSupplier done) {
        // The 15 second deadline is real wall-clock time, while the looper's clock moves 50 ms a
        // round, so 2000 ms of app time take about 40 rounds.
        long end = System.currentTimeMillis() + 15000;
        // A condition that is already true returns at once, without running the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(50);
        }
    }

    /** Runs the main looper's tasks due within the next millis. */
    public static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward by millis and runs whatever falls
        // due, so idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Installs a user app whose cache folder holds one file of cacheBytes bytes. */
    public static ApplicationInfo installUserApp(String packageName, int cacheBytes) throws IOException {
        File dataDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), packageName);
        File cache = new File(dataDir, "cache");
        // The cache sits under the test app's own files folder, in a folder named after the
        // package, and holds one file of cacheBytes zero bytes.
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "junk.bin"))) {
            out.write(new byte[cacheBytes]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A fresh ApplicationInfo has no flags set, so it carries no system flag and counts as a
        // user app.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        info.applicationInfo.sourceDir = new File("target/app.ap_").getAbsolutePath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        info.applicationInfo.dataDir = dataDir.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }

    /** The date and clock time minutesAgo before now as the screens store it. */
    public static String clockTime(int minutesAgo) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -minutesAgo);
        // Gives minute precision in 12-hour form with AM/PM, so a clock at 14:45 with minutesAgo
        // 30 gives a time part of 2:15 PM.
        return new SimpleDateFormat("yyyy-MM-dd h:mm aa").format(time.getTime());
    }

    /** Static state outlives a test: Firebase's apps (each test's application starts a new one), the switches and the ad. */
    public static void reset() {
        // Each test's new application calls initializeApp only when getApps is empty, and clearing
        // the instances makes that true again.
        FirebaseApp.clearInstancesForTest();
        DocumentsApplication.adsDisabled = false;
        BillingStore.setPaidForTest(false);
        // Dropping the ad makes the next AdsManager.refresh() create a new one instead of reusing
        // the one already loaded.
        AdsManager.interstitialAd = null;
    }
}
