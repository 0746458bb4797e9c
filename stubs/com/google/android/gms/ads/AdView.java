package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the banner view of the mobile-ads SDK, which is not served here. Its ad is blank: a request
 * ends in onAdLoaded when the device has a network and in onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR) without one.
 */
public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) return;
                if (AdRequest.loads(getContext())) adListener.onAdLoaded();
                else adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }
}
