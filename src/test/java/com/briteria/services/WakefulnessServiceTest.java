/*
 * Checks the foreground notification of WakefulnessService, which turns the last sleep session and
 * the hours since sleepDebtStartTime into a percent, a time left, a battery icon and a vibration
 * flag. The test stores one 8-hour session in SleepDatabase and loads it through SleepStore. It
 * then moves sleepDebtStartTime further back and lets the service's minute timer rebuild the
 * notification.
 */
package com.briteria.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.FreshApp;
import com.briteria.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WakefulnessServiceTest extends FreshApp {

    private void awakeSince(long now, double hours) {
        // Moving this start time back stands in for time passing, because the service reads it
        // again on each update.
        prefs.edit().putLong("sleepDebtStartTime", now - (long) (hours * HOUR)).commit();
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

        // By the first check's reckoning: 23.1 h gives 8 - 15.1 / 2 = 0.45 h, or 5 %; 23.75 h
        // gives 0.125 h, or 1 %; 24 h gives 0 h, or 0 %.
        int[] percents = {5, 1, 0};
        double[] hoursAwake = {23.1, 23.75, 24};
        for (int step = 0; step < percents.length; step++) {
            awakeSince(now, hoursAwake[step]);
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES); // BedtimeRunnable
            notification = shadowOf(controller.get()).getLastForegroundNotification();
            assertEquals(percents[step] + "%", notification.extras.getString(Notification.EXTRA_TITLE));
            // The vibrate default is set at 5 % and at 0 %, but not at 1 %.
            assertEquals(percents[step] != 1, (notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        }

        // With alarmEnabled standing for tracking, a new start command switches the icon to the
        // charging one.
        SleepStore.getInstance().alarmEnabled = true; // tracking
        controller.startCommand(0, 2);
        assertEquals(R.drawable.battery_charging_0, shadowOf(controller.get()).getLastForegroundNotification().getSmallIcon().getResId());
    }
}
