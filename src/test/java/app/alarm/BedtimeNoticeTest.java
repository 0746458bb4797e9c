/*
 * Drives the receiver's two bedtime broadcasts the way the system delivers them, and checks what
 * they leave behind. One is a per-alarm notice that counts the minutes to bed. The other is a
 * general notice that shows a fixed text and re-arms itself for the next day together with a
 * cancel alarm. Each test sends an explicit broadcast to AlarmReceiver, then idles the main looper
 * so the receiver's work has run before the notification manager and alarm manager shadows are
 * read. The helpers insert, context, notifications and alarmManager come from AlarmTest.
 */
package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import app.database.SleepDatabase;

import com.briteria.receivers.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The bedtime notices, as AlarmReceiver gets them from the system (boot: AlarmSchedulingTest). */
@RunWith(RobolectricTestRunner.class)
public class BedtimeNoticeTest extends AlarmTest {

    @Test
    public void bedtimeNoticeCountsTheMinutesToBed() {
        // 5 cycles of 90 min plus 20 min before the alarm, the notice the scheduler set goes off
        long id = insert("Work", System.currentTimeMillis() + (5 * 90 + 20) * 60000L + 30000, "every day", 1, "exact", "exact", "exact", "exact");
        // The alarm lies 470 minutes and 30 seconds ahead, and five 90-minute cycles use 450 of
        // them, which leaves the 20 minutes the text expects; the extra 30 seconds give slack for
        // the time that passes before the receiver reads the clock.
        context().sendBroadcast(new Intent(context().getPackageName() + ".NOTIFY_BEDTIME").setClass(context(), AlarmReceiver.class).putExtra("alarmId", id));
        // Without idling, the receiver's queued work would not have run and no notification would
        // exist yet.
        ShadowLooper.idleMainLooper();
        assertEquals("20 minutes to go to bed", notifications().getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void generalBedtimeNoticeIsShownAndArmedForTheNextDay() {
        // a stored night and its usual bedtime (23:00), in a process where the store is still empty
        SleepDatabase.getInstance(context()).insertSleepData("sd_night_1", "01.01.2024", 1, 1000, 8 * 3600000L);
        context().getSharedPreferences("sleep", 0).edit().putLong("averageBedtime", 11 * 3600000L).commit();
        // This broadcast carries no alarm id, unlike the per-alarm notice.
        context().sendBroadcast(new Intent(context().getPackageName() + ".NOTIFY_BEDTIME_GENERAL").setClass(context(), AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        Notification general = notifications().getNotification(4);
        assertEquals("Bedtime", general.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("It is nearly time to go to bed", general.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The earliest scheduled alarm is expected to be the general notice armed for the next
        // day.
        ShadowAlarmManager.ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
        assertTrue(shadowOf(next.operation).getSavedIntent().getAction().endsWith(".NOTIFY_BEDTIME_GENERAL"));
        // A trigger in the past would mean the notice was not moved forward to a later day.
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());
        // the cancel armed with it, 40 minutes later, removes the notice
        for (ShadowAlarmManager.ScheduledAlarm armed : alarmManager().getScheduledAlarms())
            if (armed.getTriggerAtMs() == next.getTriggerAtMs() + 40 * 60000L) context().sendBroadcast(shadowOf(armed.operation).getSavedIntent());
        // Runs the cancel broadcast sent by the loop above; that alarm is the one armed exactly 40
        // minutes after the next notice.
        ShadowLooper.idleMainLooper();
        // A null here means the general notice was removed by that cancel.
        assertNull(notifications().getNotification(4));
    }
}
