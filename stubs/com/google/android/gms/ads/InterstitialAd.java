package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the full-screen ad of the mobile-ads SDK, which is not served here: no ad ever loads. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
