/*
 * Exercises the main screen as a user meets it. It covers the nine-page intro on first start and
 * the tooltip after it, the banner ad switching with network availability, and the rules for the
 * interstitial ad and the wakefulness box. It builds on FreshApp, whose setup marks the intro as
 * seen, so the first test removes that mark. Network changes are simulated by changing the
 * shadow's active network and then calling the activity's registered callback directly. The
 * interstitial is replaced by an anonymous subclass that always reports itself loaded and counts
 * its show calls in interstitialsShown.
 */
package com.briteria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.activities.SleepFragment;

import com.briteria.FreshApp;
import com.briteria.extra.intropager.IntroPager;
import com.briteria.pro.R;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends FreshApp {
    /**
     * Indicator images for pages 0 to 7 only.
     */
    private static final int[] PILLOWS = {R.id.pillow0, R.id.pillow1, R.id.pillow2, R.id.pillow3, R.id.pillow4, R.id.pillow5, R.id.pillow6, R.id.pillow7};
    private int interstitialsShown;

    @Test
    public void firstStartShowsTheNinePagesAndEndsOnTheMainScreen() {
        // Removes FreshApp's mark so that this start sends the user to the intro.
        prefs.edit().remove("introShown").commit();
        MainActivity main = start();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        IntroPager intro = Robolectric.buildActivity(IntroPager.class, started.intent).setup().get();
        assertEquals(9, intro.viewPager.getAdapter().getCount());
        // On page 8 no indicator is expected to be active, since none of the eight indices equals
        // 8.
        for (int page = 0; page <= 8; page++) {
            intro.viewPager.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            for (int pillow = 0; pillow < 8; pillow++) {
                assertEquals(pillow == page ? R.drawable.page_indicator_active : R.drawable.page_indicator_inactive,
                        shadowOf(((ImageView) intro.findViewById(PILLOWS[pillow])).getDrawable()).getCreatedFromResId());
            }
        }
        // After the last page, the intro is expected to be finishing with RESULT_OK.
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());

        // Hands the intro's result back to the main screen as the system would on return.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(intro).getResultIntent());
        // Advances the looper clock one second so that delayed posts, such as the tooltip, run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(SleepFragment.tooltipPopup.isShowing()); // pointing at the sleep button
        // After the intro has finished once, a new start must not launch it again.
        assertNull(shadowOf(start()).getNextStartedActivityForResult()); // later starts skip the intro
    }

    @Test
    public void theBannerFallsBackOfflineAndFollowsTheNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // Keeps the current network so it can be restored after starting offline.
        NetworkInfo online = manager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        // The banner is found by its tag inside the ad container.
        View banner = activity.adContainer.findViewWithTag("banner");
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, activity.adFallbackView.getVisibility());

        // Takes the first registered callback, which the activity registered during setup.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        connectivity.setActiveNetworkInfo(online);
        callback.onAvailable(ShadowNetwork.newInstance(1)); // a new request, which loads an ad
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, activity.adFallbackView.getVisibility());
        callback.onLost(ShadowNetwork.newInstance(1));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, activity.adFallbackView.getVisibility());

        // Destroying the activity is expected to unregister its callback, which leaves none.
        controller.pause().stop().destroy();
        assertEquals(0, connectivity.getNetworkCallbacks().size());
    }

    /**
     * Sets the first start a given number of days ago and offTracking to false, so one click on
     * the box turns it on; the replaced ad reports itself loaded without any network.
     */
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
                // Counts on the test instance, so the asserts see how many times the activity
                // asked to show the ad.
                interstitialsShown++;
            }
        };
        return activity;
    }

    @Test
    public void theInterstitialWaitsSevenDaysAndPurchasesStayUnpaid() {
        // Six days since the first start is below the seven-day wait, so no interstitial is shown.
        startWithLoadedInterstitial(6).findViewById(R.id.cbOffTracking).performClick();
        assertEquals(0, interstitialsShown);
        // At eight days the wait is over, and the same click shows the interstitial once.
        MainActivity activity = startWithLoadedInterstitial(8);
        activity.findViewById(R.id.cbOffTracking).performClick();
        assertEquals(1, interstitialsShown);
        // Reads the second event recorded since FreshApp cleared the list.
        assertEquals("button_offtracking", FirebaseAnalytics.getInstance(context).events.get(1).first);

        // Fifteen days past the wakefulness timestamp is outside the trial, so the box is refused.
        prefs.edit().putLong("wakefulnessTimestamp", System.currentTimeMillis() - 15 * DAY).commit();
        CheckBox wakefulness = activity.findViewById(R.id.cbWakefulness);
        wakefulness.performClick();
        // Both the box and the stored flag must stay off.
        assertFalse(wakefulness.isChecked() || prefs.getBoolean("wakefulnessIndicator", false));
        // the refusal's toast, then the purchase stand-in's unpaid answer
        assertEquals(2, ShadowToast.shownToastCount());
        // The latest toast is the purchase message.
        assertEquals(context.getString(R.string.purchase), ShadowToast.getTextOfLatestToast());
    }
}
