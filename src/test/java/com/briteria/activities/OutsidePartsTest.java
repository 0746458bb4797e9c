package com.briteria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import app.sleep.alarm.SleepStore;

import com.briteria.pro.R;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutsidePartsTest {
    private static final long DAY = 24 * 3600000L;
    private Context context;
    private SharedPreferences prefs;
    private int interstitialsShown;

    @Before
    public void setUp() {
        SleepStore._object = null;
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("introShown", true).commit();
        FirebaseAnalytics.getInstance(context).events.clear();
    }

    @Test
    public void theBannerFallsBackWithoutAnAdAndFollowsTheNetwork() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.adContainer.findViewWithTag("banner").getVisibility());
        assertEquals(View.GONE, activity.adLoadingView.getVisibility());
        assertEquals(View.VISIBLE, activity.adFallbackView.getVisibility());

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        activity.adFallbackView.setVisibility(View.GONE);
        callback.onAvailable(ShadowNetwork.newInstance(1)); // a new request, which finds no ad either
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.adFallbackView.getVisibility());
        activity.adFallbackView.setVisibility(View.GONE);
        callback.onLost(ShadowNetwork.newInstance(1));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.adFallbackView.getVisibility());

        controller.pause().stop().destroy();
        assertEquals(0, connectivity.getNetworkCallbacks().size());
    }

    private MainActivity startWithLoadedInterstitial(long daysSinceFirstStart) {
        prefs.edit().putLong("firstStartTime", System.currentTimeMillis() - daysSinceFirstStart * DAY).putBoolean("offTracking", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.interstitialAd = new InterstitialAd(activity) {
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void show() {
                interstitialsShown++;
            }
        };
        return activity;
    }

    @Test
    public void theInterstitialWaitsSevenDaysAndPurchasesStayUnpaid() {
        startWithLoadedInterstitial(6).findViewById(R.id.cbOffTracking).performClick();
        assertEquals(0, interstitialsShown);
        MainActivity activity = startWithLoadedInterstitial(8);
        activity.findViewById(R.id.cbOffTracking).performClick();
        assertEquals(1, interstitialsShown);
        assertEquals("button_offtracking", FirebaseAnalytics.getInstance(context).events.get(1).first);

        prefs.edit().putLong("wakefulnessTimestamp", System.currentTimeMillis() - 15 * DAY).commit();
        CheckBox wakefulness = activity.findViewById(R.id.cbWakefulness);
        wakefulness.performClick();
        assertFalse(wakefulness.isChecked());
        assertFalse(prefs.getBoolean("wakefulnessIndicator", false));
        // the refusal's toast, then the purchase stand-in's unpaid answer
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.purchase), ShadowToast.getTextOfLatestToast());
    }
}
