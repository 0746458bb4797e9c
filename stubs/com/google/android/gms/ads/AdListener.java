package com.google.android.gms.ads;

/** Stand-in for the mobile-ads listener (the ads SDK is not served here): every callback does nothing. */
public abstract class AdListener {
    public void onAdClosed() { }

    public void onAdFailedToLoad(int errorCode) { }

    public void onAdOpened() { }

    public void onAdLoaded() { }

    public void onAdClicked() { }
}
