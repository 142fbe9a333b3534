/*
 * Keeps the Remote Config instance and the single MaxInterstitialAd in static fields shared by
 * every screen. refresh() creates and loads the ad, showAd() shows it with no listener, and
 * showInterstitial() shows it with a listener that closes the calling cleaner screen. The ad
 * exists only after refresh() has run, and showInterstitial() expects it to exist.
 */
package unnamed;

import android.app.Activity;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melvaza.filemanager.cleaner.CoolerActivity;
import com.melvaza.filemanager.cleaner.JunkActivity;

/**
 * The app's ads: the remote flags that switch them and the one interstitial, shown as the screen
 * ad on resume and on back.
 */
public class AdsManager {
    public static FirebaseRemoteConfig remoteConfig;
    public static MaxInterstitialAd interstitialAd;
    private static AdsManager instance;

    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /** Loads an interstitial when none is loaded. */
    public void refresh() {
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd("interstitial");
        }
        if (!interstitialAd.isReady()) {
            interstitialAd.loadAd();
        }
    }

    public void showAd(Activity activity, String placement) {
        if (interstitialAd != null && interstitialAd.isReady()) {
            // Clearing the listener keeps a close handler left by showInterstitial() from ending
            // the screen when this plain screen ad is dismissed.
            interstitialAd.setListener(null);
            interstitialAd.showAd(activity, placement);
        }
    }

    /** Once the ad is closed, the screen that asked leaves through its exitApp(). */
    public void showInterstitial(Activity activity) {
        // Any screen that is not a JunkActivity is sent to CoolerActivity's instance when the ad
        // closes, so only these two screens may call this.
        final boolean fromJunk = activity instanceof JunkActivity;
        interstitialAd.setListener(new MaxInterstitialAd.Listener() {
            @Override
            public void onAdHidden() {
                if (fromJunk) {
                    JunkActivity.getInstance().exitApp();
                } else {
                    CoolerActivity.getInstance().exitApp();
                }
            }
        });
        interstitialAd.showAd(activity, "back");
    }
}
