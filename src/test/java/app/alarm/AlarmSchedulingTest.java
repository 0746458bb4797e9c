package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TimePicker;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.AlarmConfigurationActivity;
import com.briteria.activities.MainActivity;
import com.briteria.dialogs.DialogAlarmTimePicker;
import com.briteria.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** SleepStore.rescheduleAlarms/scheduleAlarms, in a zone away from UTC. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulingTest {

    private final TimeZone zone = TimeZone.getDefault();
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() {
        TestAlarms.reset();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        shadowOf(TestAlarms.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        alarmManager = shadowOf((AlarmManager) TestAlarms.context().getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void savedAlarmIsSetAtItsTimeWithItsBedtimeReminderAndNotice() {
        long yesterday = System.currentTimeMillis() - 86400000L;
        long id = TestAlarms.insert("Work", yesterday, "every day", 1, "exact", "exact", "exact", "exact");
        long off = TestAlarms.insert("Off", yesterday, "every day", 0, "exact", "exact", "exact", "exact");
        SleepDatabase.getInstance(TestAlarms.context()).setAlarmWakingState(off, 0);
        MainActivity main = TestAlarms.openAlarmTab();

        // the user sets 7:00 on the first card and saves
        AlarmListTest.row(0).findViewById(R.id.llEditAlarm).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        AlarmConfigurationActivity config = Robolectric.buildActivity(AlarmConfigurationActivity.class, opened.intent).setup().get();
        config.findViewById(R.id.LinearLayoutTimeSetting).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(config).getNextStartedActivityForResult();
        DialogAlarmTimePicker dialog = Robolectric.buildActivity(DialogAlarmTimePicker.class, picker.intent).setup().get();
        ((TimePicker) dialog.findViewById(R.id.tpTime)).setHour(7);
        ((TimePicker) dialog.findViewById(R.id.tpTime)).setMinute(0);
        dialog.findViewById(R.id.btSet).performClick();
        shadowOf(config).receiveResult(picker.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        config.findViewById(R.id.btSave).performClick();
        ShadowLooper.idleMainLooper();

        // the vibration starts 3 min early, so the alarm goes off at the next 6:57 in Berlin
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 6);
        expected.set(Calendar.MINUTE, 57);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (expected.getTimeInMillis() < System.currentTimeMillis()) expected.add(Calendar.DAY_OF_MONTH, 1);
        long alarmTime = expected.getTimeInMillis();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarmManager.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertScheduled(scheduled, ".RING_ALARM", id, alarmTime);
        assertScheduled(scheduled, ".NOTIFY_BEDTIME", id, alarmTime - (5 * 90 + 20) * 60000L);
        assertNotNull(shadowOf((NotificationManager) TestAlarms.context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void passedAlarmsRollToTheNextDayOfTheirRepeatRule() {
        long weekAgo = System.currentTimeMillis() - 7 * 86400000L;
        String[] rules = {"Mo, We", "Sa - odd weeks only", "every day - even weeks only", "one shot"};
        for (String rule : rules) TestAlarms.insert(rule, weekAgo, rule, 0, "exact", "exact", "exact", "exact");
        int wallMinutes = minutesOfDay(weekAgo);

        SleepStore.getInstance().rescheduleAlarms(TestAlarms.context());

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        for (app.dream.DreamRecord alarm : SleepDatabase.getInstance(TestAlarms.context()).getAlarms()) {
            calendar.setTimeInMillis(alarm.startTime);
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            int parity = calendar.get(Calendar.WEEK_OF_YEAR) % 2;
            long ahead = alarm.startTime - System.currentTimeMillis();
            assertTrue(alarm.name, ahead > 0 && ahead <= (alarm.name.contains("weeks") ? 14 : 7) * 86400000L);
            assertEquals(alarm.name, wallMinutes, minutesOfDay(alarm.startTime));
            if (alarm.name.equals("Mo, We")) assertTrue(day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
            if (alarm.name.startsWith("Sa")) assertTrue(day == Calendar.SATURDAY && parity == 1);
            if (alarm.name.startsWith("every")) assertEquals(0, parity);
            if (alarm.name.equals("one shot")) assertTrue(ahead <= 86400000L);
        }
    }

    private static int minutesOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private static void assertScheduled(List<ShadowAlarmManager.ScheduledAlarm> scheduled, String action, long id, long time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Robolectric keeps the one Intent the app fills for every alarm, so its alarmId is the
            // last alarm's; the request code (id + 1000) tells the alarms apart
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(TestAlarms.context().getPackageName() + action)) {
                assertEquals(id + 1000, shadowOf(alarm.operation).getRequestCode());
                assertEquals(time, alarm.triggerAtTime);
                return;
            }
        }
        throw new AssertionError(action + " not scheduled");
    }
}
