package store;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app store's billing service, which is not rebuilt: it answers, a moment later
 * on the main thread, that the premium purchase is not owned. Only a test may set it to paid.
 */
public final class BillingStore {

    public interface Callback {
        void onAnswer(boolean premiumOwned);
    }

    private static boolean paid;

    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public static void queryPremium(final Callback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAnswer(paid);
            }
        }, 1000);
    }
}
