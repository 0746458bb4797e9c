package app.ui.handlers;

import android.view.View;

import app.activities.SleepFragment;

import com.briteria.activities.MainActivity;

public class AdBannerListener extends b.b.b.a.a.b_2
{
    public final MainActivity activity;
    
    public AdBannerListener(MainActivity mainActivity)
    {
        super();
        this.activity = mainActivity;
    }
    
    @Override
    public void a(int error)
    {
        this.activity.adContainer.findViewWithTag("banner").setVisibility(View.GONE);
        this.activity.adLoadingView.setVisibility(View.GONE);
        this.activity.adFallbackView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void a() { }
    
    @Override
    public void c() { }
    
    @Override
    public void d() {
        this.activity.adFallbackView.setVisibility(View.GONE);
        this.activity.adLoadingView.setVisibility(View.GONE);
        this.activity.adContainer.findViewWithTag("banner").setVisibility(View.VISIBLE);
        if (this.activity.sleepFragment != null) { SleepFragment.showUnlockPrompt = true; }
    }
    
    @Override
    public void e() { }
}
