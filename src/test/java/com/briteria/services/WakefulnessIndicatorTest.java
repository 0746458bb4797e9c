package com.briteria.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;
import com.briteria.activities.OptionsActivity;
import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WakefulnessIndicatorTest {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        SleepStore._object = null;
        SleepDatabase.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("introShown", true).commit();
    }

    private OptionsActivity openOptions() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.cbOptions).performClick();
        return Robolectric.buildActivity(OptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theTrialLastsFourteenDaysThenOnlyAPurchaseUnlocks() {
        prefs.edit().putLong("wakefulnessTimestamp", System.currentTimeMillis() - 13 * DAY).commit();
        OptionsActivity options = openOptions();
        CheckBox box = options.findViewById(R.id.cbWakeBattery);
        box.performClick();
        assertTrue(prefs.getBoolean("wakefulnessIndicator", false));
        assertEquals(WakefulnessService.class.getName(), shadowOf(options).getNextStartedService().getComponent().getClassName());
        box.performClick();
        assertFalse(prefs.getBoolean("wakefulnessIndicator", true));

        prefs.edit().putLong("wakefulnessTimestamp", System.currentTimeMillis() - 15 * DAY).commit();
        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(prefs.getBoolean("wakefulnessIndicator", false));
        // the purchase stand-in answers unpaid
        assertEquals(context.getString(R.string.purchase), ShadowToast.getTextOfLatestToast());

        SleepStore.getInstance().selectedIndex = 28974; // paid, set by the test
        box.performClick();
        assertTrue(prefs.getBoolean("wakefulnessIndicator", false));
    }

    @Test
    public void theNotificationShowsPercentAndTimeLeftAndVibratesAtFiveAndZero() {
        long now = System.currentTimeMillis();
        SleepDatabase.getInstance(context).createTable("sd_night_1");
        SleepDatabase.getInstance(context).insertSleepData("sd_night_1", "01.01.2024", 1, now - 20 * HOUR, now - 12 * HOUR);
        SleepStore.getInstance().loadSessions(context);
        awakeSince(now, 22.99); // 8 h asleep, 8 h needed: 8 - 14.99 h / 2 = 0.505 h, 6 % of 8 h, 1:00 awake

        ServiceController<WakefulnessService> controller = Robolectric.buildService(WakefulnessService.class, new Intent()).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("6%", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1:00 " + context.getString(R.string.remaining), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.battery_5, notification.getSmallIcon().getResId());

        int[] percents = {5, 1, 0};
        double[] hoursAwake = {23.1, 23.75, 24};
        for (int step = 0; step < percents.length; step++) {
            awakeSince(now, hoursAwake[step]);
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES); // BedtimeRunnable
            notification = shadowOf(controller.get()).getLastForegroundNotification();
            assertEquals(percents[step] + "%", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(percents[step] != 1, (notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        }

        SleepStore.getInstance().alarmEnabled = true; // tracking
        controller.startCommand(0, 2);
        assertEquals(R.drawable.battery_charging_0, shadowOf(controller.get()).getLastForegroundNotification().getSmallIcon().getResId());
    }

    private void awakeSince(long now, double hours) {
        prefs.edit().putLong("sleepDebtStartTime", now - (long) (hours * HOUR)).commit();
    }
}
