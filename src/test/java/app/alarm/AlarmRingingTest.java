package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.database.SleepDatabase;
import app.util.EventHub;

import com.briteria.activities.AlarmActivity;
import com.briteria.receivers.AlarmReceiver;
import com.briteria.pro.R;
import com.briteria.services.OverlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;

/** AlarmReceiver's RING_ALARM and the ringing screen, AlarmActivity: elements, snooze and dismiss. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {

    private final long time = System.currentTimeMillis() - 5000;
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() {
        TestAlarms.reset();
        EventHub.intListeners.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        alarmManager = shadowOf((AlarmManager) TestAlarms.context().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void elementsStartAtTheirOffsetsAndSnoozeRingsAgain() {
        long id = TestAlarms.insert("Work", time, "one shot", 0, "exact", "exact", "exact", "exact");
        ActivityController<AlarmActivity> ringing = ring(id);
        AlarmActivity screen = ringing.get();
        assertEquals("Work", ((TextView) screen.findViewById(R.id.tvAlarmName)).getText().toString());
        // the vibration (-3 min) started the alarm; the screen shows the time that was set
        assertEquals(new SimpleDateFormat("H:mm").format(time + 180000), ((TextView) screen.findViewById(R.id.tvAlarmTime)).getText().toString());
        assertEquals(new SimpleDateFormat("H:mm").format(System.currentTimeMillis()), ((TextView) screen.findViewById(R.id.tvCurrentTime)).getText().toString());

        // vibration at once, bright light after 2 min, ringtone after 3, nature sound after 4
        assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getPattern().length == 3);
        assertNull(shadowOf(TestAlarms.context()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Intent overlay = shadowOf(TestAlarms.context()).getNextStartedService();
        assertEquals(OverlayService.class.getName(), overlay.getComponent().getClassName());
        assertTrue(overlay.getIntExtra("alpha", 0) > 0);
        ShadowMediaPlayer player = shadowOf(screen.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(DataSource.toDataSource(screen, Uri.parse("content://media/external/audio/media/1")), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(DataSource.toDataSource("/sdcard/birds.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // a second finger snoozes: the screen comes back snoozing and the alarm is set again
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 0));
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 0));
        assertTrue(screen.isFinishing());
        ActivityController<AlarmActivity> snoozing = Robolectric.buildActivity(AlarmActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        ringing.pause().stop().destroy();
        assertEquals("Snoozing", ((TextView) snoozing.get().findViewById(R.id.tvAlarmName)).getText().toString());
        ShadowAlarmManager.ScheduledAlarm again = alarmManager.peekNextScheduledAlarm();
        // 10 min, less the 3 min the vibration starts early, cut to the minute
        long ahead = again.triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(ahead), ahead > 6 * 60000 && ahead <= 7 * 60000);
        alarmManager.fireAlarm(again);
        ShadowLooper.idleMainLooper();
        Intent rings = shadowOf(TestAlarms.context()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), rings.getComponent().getClassName());
        assertEquals(id, rings.getLongExtra("alarmId", -1));
    }

    @Test
    public void dismissSwitchesOffAOneShotAlarm() {
        long id = TestAlarms.insert("Work", time, "one shot", 0, "exact", "exact", "exact", "exact");
        ActivityController<AlarmActivity> ringing = ring(id);

        dismiss(ringing);

        assertEquals(0, TestAlarms.stored(id).awake);
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertNull(shadowOf((NotificationManager) TestAlarms.context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void dismissDeletesAnAutoDeleteAlarmAndReschedulesTheRest() {
        long tomorrow = TestAlarms.insert("Daily", time + 86400000L, "every day", 0, "exact", "exact", "exact", "exact");
        long id = TestAlarms.insert("Once", time, "one shot auto delete", 0, "exact", "exact", "exact", "exact");
        ActivityController<AlarmActivity> ringing = ring(id);

        dismiss(ringing);

        assertNull(TestAlarms.stored(id));
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals(tomorrow + 1000, shadowOf(alarmManager.peekNextScheduledAlarm().operation).getRequestCode());
        assertEquals(time + 86400000L, alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    /** The system delivers RING_ALARM; the receiver starts the ringing screen, which is opened. */
    private static ActivityController<AlarmActivity> ring(long id) {
        TestAlarms.context().sendBroadcast(new Intent(TestAlarms.context().getPackageName() + ".RING_ALARM")
                .setClass(TestAlarms.context(), AlarmReceiver.class).putExtra("alarmId", id));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(TestAlarms.context()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(TestAlarms.context()).clearStartedServices();
        return Robolectric.buildActivity(AlarmActivity.class, started).setup();
    }

    /** Lifts a finger on the off button. */
    private static void dismiss(ActivityController<AlarmActivity> ringing) {
        View off = ringing.get().findViewById(R.id.ibOff);
        float x = (off.getLeft() + off.getRight()) / 2f;
        float y = (off.getTop() + off.getBottom()) / 2f;
        ringing.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(ringing.get().isFinishing());
        ringing.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }
}
