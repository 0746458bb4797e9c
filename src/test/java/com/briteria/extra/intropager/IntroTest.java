package com.briteria.extra.intropager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import app.activities.SleepFragment;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Before
    public void reset() {
        SleepStore._object = null;
    }

    @Test
    public void firstStartShowsTheNinePagesAndEndsOnTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroPager.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<IntroPager> introController = Robolectric.buildActivity(IntroPager.class, started.intent).setup();
        IntroPager intro = introController.get();
        assertEquals(9, intro.viewPager.getAdapter().getCount());
        for (int page = 0; page <= 8; page++) {
            intro.viewPager.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            for (int pillow = 0; pillow < 8; pillow++) {
                assertEquals(pillow == page ? R.drawable.page_indicator_active : R.drawable.page_indicator_inactive,
                        shadowOf(((ImageView) intro.findViewById(PILLOWS[pillow])).getDrawable()).getCreatedFromResId());
            }
        }
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(intro).getResultIntent());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(SleepFragment.tooltipPopup.isShowing());

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(later).getNextStartedActivityForResult());
    }

    private static final int[] PILLOWS = {R.id.pillow0, R.id.pillow1, R.id.pillow2, R.id.pillow3, R.id.pillow4, R.id.pillow5, R.id.pillow6, R.id.pillow7};
}
