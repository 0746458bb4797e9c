package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the full-screen ad of the mobile-ads SDK, which is not served here. Its ad is blank: a request
 * loads one when the device has a network, and showing it uses it up.
 */
public class InterstitialAd {
    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void loadAd(AdRequest request) {
        loaded = AdRequest.loads(context);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
