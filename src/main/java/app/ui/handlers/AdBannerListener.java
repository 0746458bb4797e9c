/*
 * Switches MainActivity's ad area between the loaded banner and a fallback view as the ad loads or
 * fails. It also lets the sleep screen show its unlock prompt once a banner loads.
 */
package app.ui.handlers;

import android.view.View;

import com.google.android.gms.ads.AdListener;

import app.activities.SleepFragment;

import com.briteria.activities.MainActivity;

public class AdBannerListener extends AdListener
{
    public final MainActivity activity;
    
    public AdBannerListener(MainActivity mainActivity)
    {
        super();
        this.activity = mainActivity;
    }
    
    @Override
    public void onAdFailedToLoad(int error)
    {
        // The banner is found by its "banner" tag in the container, so that tag must be set on it.
        this.activity.adContainer.findViewWithTag("banner").setVisibility(View.GONE);
        this.activity.adLoadingView.setVisibility(View.GONE);
        this.activity.adFallbackView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onAdClosed() { }
    
    @Override
    public void onAdOpened() { }
    
    @Override
    public void onAdLoaded() {
        this.activity.adFallbackView.setVisibility(View.GONE);
        this.activity.adLoadingView.setVisibility(View.GONE);
        this.activity.adContainer.findViewWithTag("banner").setVisibility(View.VISIBLE);
        // The prompt flag is static on SleepFragment and is set only when the activity already
        // holds a sleep fragment.
        if (this.activity.sleepFragment != null) { SleepFragment.showUnlockPrompt = true; }
    }
    
    @Override
    public void onAdClicked() { }
}
