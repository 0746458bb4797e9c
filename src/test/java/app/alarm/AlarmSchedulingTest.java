/*
 * Tests of alarm scheduling run with the default zone set to Europe/Berlin and restore it
 * afterwards. One path is the boot broadcast and the other is a direct call to
 * SleepStore.rescheduleAlarms. They check which ring and bedtime alarms are set, using the action
 * and request code, and that past waking times roll forward to fit each repeat rule and week
 * parity. A further test checks the nap that is stored on boot when off-tracking is on.
 */
package app.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.database.SleepDatabase;
import app.dream.DreamRecord;
import app.sleep.alarm.SleepStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

/** SleepStore.rescheduleAlarms/scheduleAlarms (here after boot), in a zone away from UTC. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulingTest extends AlarmTest {

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void inBerlin() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void backHome() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void bootSetsEachEnabledAlarmAtItsTimeWithItsBedtimeReminderAndNotice() {
        // stored for an hour from now yesterday, Berlin time
        long yesterday = System.currentTimeMillis() - 23 * 3600000L;
        // The bedtime notice is on; insert passes 5 and 20 after it.
        long id = insert("Work", yesterday, "every day", 1, "exact", "exact", "exact", "exact");
        // A waking state of 0 on the second alarm leaves it unscheduled, so only Work's ring and
        // bedtime alarms count.
        SleepDatabase.getInstance(context()).setAlarmWakingState(insert("Off", yesterday, "every day"), 0);

        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertEquals(2, alarmManager().getScheduledAlarms().size());
        assertScheduled(".RING_ALARM", id, yesterday + 86400000L);
        // 5 × 90 + 20 = 470 minutes, which is 7 h 50 min before the ring.
        assertScheduled(".NOTIFY_BEDTIME", id, yesterday + 86400000L - (5 * 90 + 20) * 60000L);
        assertNotNull(notifications().getNotification(1));
    }

    @Test
    public void passedAlarmsRollToTheNextDayOfTheirRepeatRule() {
        long weekAgo = System.currentTimeMillis() - 7 * 86400000L;
        // Each rule is also the label, so the loop below can tell the rows apart.
        for (String rule : new String[] {"Mo, We", "Sa - odd weeks only", "every day - even weeks only", "one shot"}) insert(rule, weekAgo, rule);

        SleepStore.getInstance().rescheduleAlarms(context());

        Calendar calendar = Calendar.getInstance();
        // Weeks start on Monday, so WEEK_OF_YEAR parity matches the odd/even week rules; odd weeks
        // give parity 1.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        for (DreamRecord alarm : SleepDatabase.getInstance(context()).getAlarms()) {
            calendar.setTimeInMillis(alarm.wakingTime);
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            int parity = calendar.get(Calendar.WEEK_OF_YEAR) % 2;
            long ahead = alarm.wakingTime - System.currentTimeMillis();
            // Rules with week parity must fall within 14 days, one shot within 1 day, and the rest
            // within 7.
            assertTrue(alarm.label, ahead > 0 && ahead <= (alarm.label.contains("weeks") ? 14 : alarm.label.contains("one") ? 1 : 7) * 86400000L);
            // Rolling keeps the minute of day in Berlin time.
            assertEquals(alarm.label, minutesOfDay(weekAgo), minutesOfDay(alarm.wakingTime));
            if (alarm.label.equals("Mo, We")) assertTrue(day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
            if (alarm.label.startsWith("Sa")) assertTrue(day == Calendar.SATURDAY && parity == 1);
            if (alarm.label.startsWith("every")) assertEquals(0, parity);
        }
    }

    @Test
    public void offTrackingSavesTheTimeThePhoneWasOffAsOneNap() {
        context().getSharedPreferences("sleep", 0).edit().putBoolean("offTracking", true).putLong("shutdownTimestamp", System.currentTimeMillis() - 8 * 3600000L).commit(); // switched off 8 hours ago
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, SleepDatabase.getInstance(context()).getSleepData().size());
        // the battery runs flat later, so the next boot follows no shutdown of its own
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The second boot adds no further sleep row.
        assertEquals(1, SleepDatabase.getInstance(context()).getSleepData().size());
    }

    /**
     * Minutes since midnight in the default zone; 07:30 gives 450.
     */
    private static int minutesOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private static void assertScheduled(String action, long id, long time) {
        // The first alarm whose saved action matches is checked. If none matches, the test fails
        // below.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // Robolectric keeps the one Intent the app fills for every alarm, so its alarmId is the
            // last alarm's; the request code (id + 1000) tells the alarms apart
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(context().getPackageName() + action)) {
                assertEquals(id + 1000, shadowOf(alarm.operation).getRequestCode());
                assertEquals(time, alarm.triggerAtTime);
                return;
            }
        }
        fail(action + " not scheduled");
    }
}
