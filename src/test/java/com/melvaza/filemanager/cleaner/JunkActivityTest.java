/*
 * Robolectric tests of JunkActivity, which reads its last clean from the "BigData" preferences and
 * either shows that stored result or scans and offers cleaning. Each test seeds the preferences,
 * and for the scan also the installed apps, before start() builds the activity with fixed total
 * and free sizes. It then waits on the activity's views or the clock and checks both the texts
 * shown and the values written back. The last test checks FileSizeFormatter's 1024-based strings
 * directly.
 */
package com.melvaza.filemanager.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import unnamed.FileSizeFormatter;

@RunWith(RobolectricTestRunner.class)
public class JunkActivityTest {
    /**
     * This is the preferences file the activity reads its last clean from and writes results to,
     * as the assertions show, so tests seed it before start().
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("BigData", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        DocumentsApplication.adsDisabled = true;
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private JunkActivity start() {
        // 1 MB total and 257144 bytes free; the used size and percentage asserted after cleaning
        // are derived from these two numbers.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JunkActivity.class)
                .putExtra("total", 1048576L).putExtra("free", 257144L);
        // setup() runs create, start, resume and layout, so the activity's own startup logic has
        // already begun when the test first looks at it.
        return Robolectric.buildActivity(JunkActivity.class, intent).setup().get();
    }

    @Test
    public void scansCacheJunkAndCleansIt() throws Exception {
        TestSupport.installUserApp("com.example.one", 3000);
        TestSupport.installUserApp("com.example.two", 2000);
        // A clean time of clockTime(30), against clockTime(5) in the next test, so the stored
        // result is not reused and a scan runs instead.
        prefs.edit().putString("cleanTime", TestSupport.clockTime(30)).commit();
        JunkActivity activity = start();

        // The apps of 3000 and 2000 bytes give 5000 bytes, and 5000 / 1024 = 4.883 is shown as
        // "4.88 KB"; the scan finishes asynchronously, hence the wait.
        TestSupport.waitUntil(() -> activity.junkMessageText.getText().toString().equals("4.88 KB"));
        assertEquals(View.VISIBLE, activity.cleaningLayout.getVisibility());
        assertEquals(5000, prefs.getLong("totalFreeableStorage", 0));

        String before = TestSupport.clockTime(0);
        activity.cleanNowButton.performClick();
        TestSupport.waitUntil(() -> activity.resultLayout.getVisibility() == View.VISIBLE);
        // free 257144 + cleaned 5000 leave 786432 of 1048576 bytes used: 768 KB, 75%.
        assertEquals("4.88 KB", activity.bigSizeText.getText().toString());
        assertEquals("768 KB/1 MB", activity.junkResultText.getText().toString());
        assertEquals("75%", activity.junkPercentText.getText().toString());
        // The previous-clean text stays hidden for a fresh result; the next test shows it for a
        // stored one.
        assertEquals(View.GONE, activity.previousCleanedText.getVisibility());
        assertEquals("4.88 KB", prefs.getString("storageCleaned", null));
        assertEquals("768 KB", prefs.getString("currentStorage", null));
        assertEquals("1 MB", prefs.getString("totalStorage", null));
        assertEquals("75", prefs.getString("cleanPercentage", null));
        // The clock string may change between reading before and the clean itself, so either value
        // is accepted.
        assertTrue(Arrays.asList(before, TestSupport.clockTime(0)).contains(prefs.getString("cleanTime", null)));
    }

    @Test
    public void showsStoredResultWithinTenMinutes() {
        prefs.edit().putString("cleanTime", TestSupport.clockTime(5)).putString("storageCleaned", "12 MB")
                .putString("currentStorage", "40 GB").putString("totalStorage", "64 GB")
                .putString("cleanPercentage", "62").commit();
        JunkActivity activity = start();

        assertEquals(View.VISIBLE, activity.resultLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.previousCleanedText.getVisibility());
        assertEquals("12 MB", activity.bigSizeText.getText().toString());
        assertEquals("40 GB/64 GB", activity.junkResultText.getText().toString());
        assertEquals("62%", activity.junkPercentText.getText().toString());
        // Two seconds of uptime pass so that any scan the activity started would have had time to
        // write totalFreeableStorage; none must appear.
        long end = SystemClock.uptimeMillis() + 2000;
        TestSupport.waitUntil(() -> SystemClock.uptimeMillis() > end);
        assertFalse(prefs.contains("totalFreeableStorage"));
        assertEquals(View.GONE, activity.cleaningLayout.getVisibility());
    }

    @Test
    public void formatsSizesInUnitsOf1024WithTwoDecimals() {
        assertEquals("1023 B", FileSizeFormatter.format(1023));
        assertEquals("1 KB", FileSizeFormatter.format(1024));
        // 50000 / 1024 = 48.828 rounds to two decimals. 1572864 is 1.5 × 1048576 and 2147483648 is
        // 2 × 1024³, both shown with trailing zeros dropped, while 1023 stays in bytes.
        assertEquals("48.83 KB", FileSizeFormatter.format(50000));
        assertEquals("1.5 MB", FileSizeFormatter.format(1572864));
        assertEquals("2 GB", FileSizeFormatter.format(2147483648L));
    }
}
