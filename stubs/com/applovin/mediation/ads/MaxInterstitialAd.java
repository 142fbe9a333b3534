/*
 * Imitates AppLovin's interstitial, but loadAd marks it ready at once with no network request or
 * load callback, whereas the real SDK loads asynchronously and reports through its listener.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for the ad network's interstitial; the ad service is not rebuilt. Loading makes it
 * ready; showing opens a plain full-screen ad with a close button, and closing it tells the
 * listener. It is not ready again until the next load.
 */
public class MaxInterstitialAd {

    public interface Listener {
        void onAdHidden();
    }

    private final String adUnitId;
    private boolean ready;
    private Listener listener;

    public MaxInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(Activity activity, String placement) {
        ready = false;
        final Listener shownWith = listener;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        Button close = new Button(activity);
        close.setText("Ad (" + adUnitId + ", " + placement + ")\n\nClose");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (shownWith != null) {
                    shownWith.onAdHidden();
                }
            }
        });
        dialog.setContentView(close);
        dialog.show();
    }
}
