/*
 * Starts MainActivity and checks its first state: the sleep tab is selected, the sleep fragment
 * exists, there are six tabs and a label uses the Roboto Medium font. It then moves the pager
 * through each page, checking that the fragment class matches, that its view exists and that
 * screenMode follows the page index.
 */
package com.briteria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.activities.ActivitiesFragment;
import app.activities.AlarmClocksFragment;
import app.activities.DreamConfigFragment;
import app.activities.NapHistoryFragment;
import app.activities.SleepFragment;
import app.activities.StatisticsFragment;

import com.google.android.material.tabs.TabLayout;
import com.briteria.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnTheSleepTabAndShowsEachPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        // viewPager and screenMode are static on MainActivity, so they reflect the activity built
        // last.
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertNotNull(activity.sleepFragment);
        assertEquals(6, ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabCount());
        // labels take the font App sets
        assertEquals(TypefaceUtils.load(activity.getAssets(), "fonts/Roboto-Medium.ttf"), ((TextView) activity.findViewById(R.id.tvSleepDebt)).getTypeface());

        // The array's order must match the pager's page order.
        Class<?>[] pages = {SleepFragment.class, AlarmClocksFragment.class, NapHistoryFragment.class,
                DreamConfigFragment.class, StatisticsFragment.class, ActivitiesFragment.class};
        for (int page = 0; page < pages.length; page++) {
            MainActivity.viewPager.setCurrentItem(page);
            // Lets the page-change callbacks run before screenMode is read.
            ShadowLooper.idleMainLooper();
            assertEquals(page, MainActivity.screenMode);
            // Asks the adapter for the fragment at this position; the test expects it to already
            // have a view.
            Fragment shown = (Fragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, page);
            assertTrue(pages[page].isInstance(shown));
            assertNotNull(shown.getView());
        }
    }
}
