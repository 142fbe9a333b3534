/*
 * Runs CoolerActivity with ads off, using a sticky battery broadcast and the BigData preferences
 * it reads. It checks both paths. With a hot battery and no recent cooling, the screen scans user
 * apps, hibernates a third of them and stores the new result. With a cool battery or a recent
 * cooling, it shows the stored result instead.
 */
package com.melvaza.filemanager.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import com.melvaza.filemanager.DocumentsApplication;
import com.melvaza.filemanager.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoolerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("BigData", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Turning ads off keeps ad dialogs and delayed exits out of these checks.
        DocumentsApplication.adsDisabled = true;
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private CoolerActivity start(int tenthsOfDegree, String coolTime) {
        // The temperature extra is in tenths of a degree, so 312 is shown as 31.2 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", tenthsOfDegree));
        // The stored result seeded here (3 apps at 24.5 °C) is what the stored-result tests expect
        // to see.
        prefs.edit().putString("coolTime", coolTime).putString("appsCooled", "3")
                .putString("cpuTemp", "24.5 \u00b0C").commit();
        return Robolectric.buildActivity(CoolerActivity.class).setup().get();
    }

    @Test
    public void hotBatteryHibernatesAThirdOfUserApps() throws Exception {
        for (int i = 1; i <= 6; i++) {
            TestSupport.installUserApp("com.example.app" + i, 1);
        }
        // Thirty minutes since the last cooling at 31.2 °C takes the scanning path, and six
        // installed apps give 6 / 3 = 2.
        CoolerActivity activity = start(312, TestSupport.clockTime(30));
        TestSupport.waitUntil(() -> activity.coolMessage.getText().toString().equals("2 Apps"));
        assertEquals("31.2 \u00b0C", activity.temperatureText.getText().toString());
        assertEquals(View.VISIBLE, activity.cleaningLayout.getVisibility());

        String before = TestSupport.clockTime(0);
        activity.coolDownText.performClick();
        TestSupport.waitUntil(() -> activity.resultLayout.getVisibility() == View.VISIBLE);
        // The count ends at 0, and the text names the last of the two selected apps.
        assertEquals(0, activity.hibernatingCount);
        String last = activity.selectedApps.get(1).getApplicationInfo().packageName;
        assertEquals("Hibernating ( 0 )\n" + last, activity.hibernatingText.getText().toString());
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow records killBackgroundProcesses calls, so this shows that one of the
        // installed packages was asked to stop.
        assertTrue(shadowOf(manager).getBackgroundPackage().startsWith("com.example.app"));
        assertEquals("2", activity.bigSizeText.getText().toString());
        assertEquals("CPU is feeling cool!", activity.coolResultText.getText().toString());
        String temp = activity.temperatureText.getText().toString();
        // The cooled reading is accepted anywhere from 22.1 to 27.9 °C, as long as its tenths
        // digit is not 0.
        assertTrue(temp, temp.matches("2[2-7]\\.[1-9] \u00b0C"));
        assertEquals("2", prefs.getString("appsCooled", null));
        assertEquals(temp, prefs.getString("cpuTemp", null));
        // The stored time is taken between these two reads, which may fall in different minutes,
        // so either value is accepted.
        assertTrue(Arrays.asList(before, TestSupport.clockTime(0)).contains(prefs.getString("coolTime", null)));
    }

    @Test
    public void coolBatteryShowsStoredResult() {
        assertShowsStoredResult(start(250, TestSupport.clockTime(30)));
    }

    @Test
    public void recentCoolingShowsStoredResultEvenWhenHot() {
        // Five minutes since the last cooling is recent enough to skip the scan, despite the 31.2
        // °C reading.
        assertShowsStoredResult(start(312, TestSupport.clockTime(5)));
    }

    private void assertShowsStoredResult(CoolerActivity activity) {
        // waitUntil moves the simulated clock 50 ms a round, so this waits 2000 ms of app time for
        // the screen to settle.
        long end = SystemClock.uptimeMillis() + 2000;
        TestSupport.waitUntil(() -> SystemClock.uptimeMillis() > end);
        assertEquals(View.VISIBLE, activity.resultLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.previousCooledText.getVisibility());
        assertEquals(View.GONE, activity.cleaningLayout.getVisibility());
        assertEquals("3", activity.bigSizeText.getText().toString());
        assertEquals("24.5 \u00b0C", activity.temperatureText.getText().toString());
    }
}
