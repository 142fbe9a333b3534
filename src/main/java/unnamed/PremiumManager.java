/*
 * Gives one shared instance. check() clears both flags and asks BillingStore, and the callback
 * then sets premium first and ready second; isReady() tells whether isPremium() holds a real
 * answer yet.
 */
package unnamed;

import store.BillingStore;

/**
 * Knows whether the user owns the premium purchase. The state is known once the store has
 * answered the check started at launch.
 */
public class PremiumManager {
    private static PremiumManager instance;
    private boolean ready;
    private boolean premium;

    public static PremiumManager getInstance() {
        if (instance == null) {
            instance = new PremiumManager();
        }
        return instance;
    }

    public void check() {
        // Until the answer comes, isReady() and isPremium() both return false, even if an earlier
        // check had found the purchase.
        ready = false;
        premium = false;
        BillingStore.queryPremium(new BillingStore.Callback() {
            @Override
            public void onAnswer(boolean premiumOwned) {
                premium = premiumOwned;
                ready = true;
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isPremium() {
        return premium;
    }
}
