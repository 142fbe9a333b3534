/*
 * Runs JunkActivity and CoolerActivity with ads on and checks when each ad shows. Back waits for
 * the interstitial to close before leaving, premium users see neither ad, and the timed screen ad
 * waits until the premium check has answered. Each screen opens with a fresh premium check, and
 * tearDown resets the static ad, premium and Firebase state.
 */
package com.melvaza.filemanager.cleaner;

import static com.melvaza.filemanager.TestSupport.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melvaza.filemanager.DocumentsApplication;
import com.melvaza.filemanager.R;
import com.melvaza.filemanager.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import store.BillingStore;
import unnamed.AdsManager;
import unnamed.PremiumManager;

/** The screen ad on resume and the interstitial on back, on both cleaner screens. */
@RunWith(RobolectricTestRunner.class)
public class CleanerAdsTest {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(JunkActivity.class, CoolerActivity.class);

    @Before
    public void setUp() {
        // The flags come from the remote config defaults, as StartActivity sets them.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // setDefaultsAsync finishes on another thread, so the test waits until a flag set in the
        // defaults reads true.
        TestSupport.waitUntil(() -> FirebaseRemoteConfig.getInstance().getBoolean("cpucooler_back_inter"));
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** Opens the screen as after a launch: the premium state is not known yet. */
    private static Activity open(Class<? extends Activity> screen) {
        // Restarting the check makes isReady() false while the store's answer is pending, as it is
        // right after launch.
        PremiumManager.getInstance().check();
        // Both screens get storage sizes in bytes, the same extras that DocumentsActivity passes.
        Intent intent = new Intent().putExtra("total", 1000L).putExtra("free", 500L);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Dialog shownAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is taken as the ad while it is still showing; a dismissed dialog
        // counts as no ad.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void backShowsReadyInterstitialAndLeavesWhenItCloses() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            assertTrue(AdsManager.interstitialAd.isReady());
            activity.onBackPressed();
            // While the ad shows, the screen stays. Dismissing the ad fires onAdHidden, and
            // idle(0) lets exitApp() finish the screen.
            assertFalse(activity.isFinishing());
            shownAd().dismiss();
            idle(0);
            assertTrue(screen.getSimpleName(), activity.isFinishing());

            // With ads off nothing is loaded, and back leaves at once.
            AdsManager.interstitialAd = null;
            DocumentsApplication.adsDisabled = true;
            Activity plain = open(screen);
            plain.onBackPressed();
            assertTrue(plain.isFinishing());
            DocumentsApplication.adsDisabled = false;
        }
    }

    @Test
    public void premiumUsersSeeNoAds() {
        BillingStore.setPaidForTest(true);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // By 6000 ms the screen ad would already be showing for a user without premium.
            idle(6000);
            assertNull(shownAd());
            activity.onBackPressed();
            assertNull(shownAd());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void screenAdWaitsForThePremiumState() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            idle(4000);
            assertNull(screen.getSimpleName(), shownAd());
            // No ad shows by 4000 ms, but one shows by 5100 ms; dismissing it keeps the next
            // screen's check from finding it.
            idle(1100);
            shownAd().dismiss();
        }
    }
}
