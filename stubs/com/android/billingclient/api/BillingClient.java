package com.android.billingclient.api;

import android.app.Activity;

/**
 * Stand-in for the store's billing service, which is not served here. No purchase can be made:
 * every purchase flow ends unpaid (ITEM_UNAVAILABLE).
 */
public class BillingClient {
    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;

    /** Starts the purchase of the product; the stand-in has nothing to sell. */
    public static int launchBillingFlow(Activity activity, String productId) {
        return ITEM_UNAVAILABLE;
    }
}
