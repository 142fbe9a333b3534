/*
 * Checks the launch flow under Robolectric. It covers the splash opening StartActivity, the
 * storage-permission paths on API 29 (a Dexter runtime request) and on API 30 and up (all-files
 * access), and the 500 ms loader before DocumentsActivity. It also checks that the Remote Config
 * defaults reach AdsManager and that the documents home buttons work. StorageManagerShadow answers
 * isExternalStorageManager() from its static granted flag, and tearDown puts back SDK_INT, that
 * flag and the shared app state after each test.
 */
package com.melvaza.filemanager;

import static com.melvaza.filemanager.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.karumi.dexter.DexterActivity;
import com.melvaza.filemanager.cleaner.CoolerActivity;
import com.melvaza.filemanager.cleaner.JunkActivity;
import com.melvaza.filemanager.gdriveconn.lib.CloudDriveActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;


import unnamed.AdsManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.StorageManagerShadow.class)
public class StartActivityTest {
    /**
     * These are granted on the test application before the API 29 flow, so Dexter finds them
     * already held.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The package: URI that both settings intents carry to point at this app.
     */
    private static final Uri PACKAGE_URI = Uri.parse("package:com.melvaza.filemanager");

    @After
    public void tearDown() {
        // SDK_INT is a static field, so the value 29 that some tests set would otherwise carry
        // into the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        TestSupport.StorageManagerShadow.granted = false;
        TestSupport.reset();
    }

    private static String startedScreen(ActivityController<?> controller) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // screen started, in order.
        return shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName();
    }

    /** Get started on API 29: Dexter's own activity asks for the storage permissions. */
    private static DexterActivity getStartedOnApi29(StartActivity start) {
        // On API 29 the click starts Dexter's activity, and building that activity with setup()
        // makes it issue the permission request.
        start.findViewById(R.id.btnStarted).performClick();
        Intent dexter = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
    }

    @Test
    public void launcherOpensStartScreenWithLowerVersionTextBelowApi30() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        assertEquals(StartActivity.class.getName(), startedScreen(splash));
        assertTrue(ActivitySplash.LaunchState.pending);
        assertTrue(splash.get().isFinishing());

        // StartActivity is built directly, because Robolectric does not start the intent the
        // splash queued.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.tvDescLowerVer).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.tvDesc).getVisibility());
    }

    @Test
    public void api29GrantedShowsLoaderThenOpensDocumentsAfter500ms() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // Set by hand because this StartActivity was not opened from the splash; the later
        // assertFalse then shows that opening DocumentsActivity clears the flag.
        ActivitySplash.LaunchState.pending = true;

        getStartedOnApi29(start.get());
        // idle(0) runs only the tasks already due, which is enough for the granted result to swap
        // the permission prompt for the loader.
        idle(0);
        assertEquals(View.GONE, start.get().findViewById(R.id.llPermission).getVisibility());
        assertEquals(View.VISIBLE, start.get().findViewById(R.id.startLoader).getVisibility());
        // At 400 ms nothing has been started; the next 100 ms reach the 500 ms delay, and
        // DocumentsActivity starts after it.
        idle(400);
        assertEquals(null, shadowOf(start.get()).peekNextStartedActivity());
        idle(100);
        assertEquals(DocumentsActivity.class.getName(), startedScreen(start));
        assertFalse(ActivitySplash.LaunchState.pending);
    }

    @Test
    public void api29PermanentlyDeniedAsksToOpenAppSettings() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        DexterActivity dexter = getStartedOnApi29(start);
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // Both permissions come back denied, as if the user had refused them for good, so
        // StartActivity's dialog asking to open settings appears.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle(0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Need Permissions", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        // The settings screen is started for a result from StartActivity itself, with request code
        // 101, so its return reaches StartActivity's onActivityResult.
        ShadowActivity.IntentForResult settings = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(PACKAGE_URI, settings.intent.getData());
        assertEquals(101, settings.requestCode);
    }

    @Test
    public void api30AsksForAllFilesAccessUnlessGranted() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btnStarted).performClick();
        // MANAGE_EXTERNAL_STORAGE also goes through requestPermissions, and then the
        // all-files-access settings screen for this package is opened.
        assertEquals(Manifest.permission.MANAGE_EXTERNAL_STORAGE, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        Intent settings = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(PACKAGE_URI, settings.getData());

        // The three SM-A032 models get the app-details screen instead.
        ShadowBuild.setModel("SM-A032M");
        StartActivity a032 = Robolectric.buildActivity(StartActivity.class).setup().get();
        a032.findViewById(R.id.btnStarted).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a032).getNextStartedActivity().getAction());

        // With access now granted, the first screen's button goes straight to DocumentsActivity
        // after the 500 ms delay. Its earlier settings intent was already taken from the queue, so
        // the next intent is the documents screen.
        TestSupport.StorageManagerShadow.granted = true;
        start.findViewById(R.id.btnStarted).performClick();
        idle(500);
        assertEquals(DocumentsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restartOpensDocumentsWhenGrantedElsePutsPromptBack() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // Stopping and restarting without access brings the permission prompt back and keeps the
        // loader hidden.
        start.pause().stop().restart();
        assertEquals(View.VISIBLE, start.get().findViewById(R.id.llPermission).getVisibility());
        assertEquals(View.GONE, start.get().findViewById(R.id.startLoader).getVisibility());

        TestSupport.StorageManagerShadow.granted = true;
        // With access granted, the restart path itself opens DocumentsActivity after the 500 ms
        // delay, with no button click.
        start.stop().restart();
        idle(500);
        assertEquals(DocumentsActivity.class.getName(), startedScreen(start));
        // Closed behind the documents screen, so back there leaves instead of opening it again.
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void remoteConfigDefaultsReachTheAdManager() {
        // Building StartActivity sets the Remote Config defaults asynchronously, so the test waits
        // until one flag reads true.
        Robolectric.buildActivity(StartActivity.class).setup();
        TestSupport.waitUntil(() -> FirebaseRemoteConfig.getInstance().getBoolean("junkclean_back_inter"));
        // AdsManager.remoteConfig is the getInstance() object that the application handed it, so
        // the second flag is visible there too.
        assertTrue(AdsManager.remoteConfig.getBoolean("cpucooler_back_inter"));
    }

    @Test
    public void documentsEntriesOpenEachTool() {
        // Registers 1000 total, 300 free and 200 available blocks; the expected extras below use
        // the free count, not the available one.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 200);
        ActivityController<DocumentsActivity> home = Robolectric.buildActivity(DocumentsActivity.class).setup();
        home.get().findViewById(R.id.btnJunk).performClick();
        Intent junk = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(JunkActivity.class.getName(), junk.getComponent().getClassName());
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, junk.getLongExtra("total", 0));
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, junk.getLongExtra("free", 0));
        // Each click's intent is taken in turn, so the cooler and cloud checks see only their own
        // screen.
        home.get().findViewById(R.id.btnCooler).performClick();
        assertEquals(CoolerActivity.class.getName(), startedScreen(home));
        home.get().findViewById(R.id.btnCloud).performClick();
        assertEquals(CloudDriveActivity.class.getName(), startedScreen(home));
    }
}
