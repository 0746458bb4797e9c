/*
 * Robolectric tests follow an alarm from the RING_ALARM broadcast into AlarmActivity and on
 * through snooze and dismiss. ring sends the broadcast to AlarmReceiver, and screen builds the
 * activity from the intent the receiver started. snooze and dismiss feed touch events to that
 * activity and tear it down; the tests then check the stored record, the shadow AlarmManager and
 * notification 1. Time moves only when the main looper is idled for set durations, so each
 * element's start can be watched in turn.
 */
package app.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import app.util.EventHub;

import com.briteria.activities.AlarmActivity;
import com.briteria.pro.R;
import com.briteria.receivers.AlarmReceiver;
import com.briteria.services.OverlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

/** AlarmReceiver's RING_ALARM and the ringing screen, AlarmActivity: elements, snooze and dismiss. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest extends AlarmTest {

    /**
     * The alarm is 5 s overdue, so it counts as due when rung. The vibration is the earliest
     * element at -3 min, so the screen shows time + 3 min.
     */
    private final long time = System.currentTimeMillis() - 5000;

    @Before
    public void playAnything() {
        // intListeners is a static list, so listeners left by earlier tests are cleared.
        EventHub.intListeners.clear();
        // Every data source reports 60 s of media and no preparation delay, so any ringtone or
        // sound file can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void elementsStartAtTheirOffsetsSnoozeRingsAgainAndDismissSwitchesOff() {
        // A one-shot rule makes the final dismiss switch the alarm off instead of rolling it
        // forward.
        long id = insert("Work", time, "one shot");
        ActivityController<AlarmActivity> ringing = ring(id);
        AlarmActivity screen = ringing.get();
        // the vibration (-3 min) started the alarm; the screen shows the time set, and the clock
        String shown = texts(screen.findViewById(R.id.flMain));
        assertTrue(shown, shown.contains("Work|") && shown.contains(new SimpleDateFormat("H:mm").format(time + 180000) + "|")
                && shown.contains(new SimpleDateFormat("H:mm").format(System.currentTimeMillis()) + "|"));

        // vibration at once, bright light after 2 min, ringtone after 3, nature sound after 4
        assertEquals(3, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getPattern().length);
        // screen() cleared started services, so the overlay has not started before the light's
        // offset.
        assertNull(shadowOf(context()).getNextStartedService());
        // The light's -1 min offset is 2 min after the vibration's -3 min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Intent overlay = shadowOf(context()).getNextStartedService();
        assertEquals(OverlayService.class.getName(), overlay.getComponent().getClassName());
        assertTrue(overlay.getIntExtra("alpha", 0) > 0);
        ShadowMediaPlayer player = shadowOf(screen.mediaPlayer);
        // Before its 0 offset is reached, the ringtone player has not been given a source.
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The source is the part of "Bell:::…" after the ":::" separator.
        assertEquals(DataSource.toDataSource(screen, Uri.parse("content://media/external/audio/media/1")), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // At +1 min, 4 min after the vibration, the same player switches to the nature sound's
        // file.
        assertEquals(DataSource.toDataSource("/sdcard/birds.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // its 30 s fade over (the fade reads the wall clock), the nature sound plays at full gain
        screen.natureSoundStart -= 30000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, player.getLeftVolume(), 0);

        // a second finger snoozes: the screen comes back snoozing and the alarm is set again
        assertTrue(texts(snooze(ringing).get().findViewById(R.id.flMain)).contains("Snoozing|"));
        // 10 min, less the 3 min the vibration starts early, cut to the minute
        ShadowAlarmManager.ScheduledAlarm again = alarmManager().peekNextScheduledAlarm();
        long ahead = again.triggerAtTime - System.currentTimeMillis();
        // For example, if snoozed at 08:00:40, 7 min later is 08:07:40, which is cut to 08:07:00,
        // so it rings 6 min 20 s ahead.
        assertTrue(String.valueOf(ahead), ahead > 6 * 60000 && ahead <= 7 * 60000);
        // Firing the snooze alarm makes the receiver start a fresh ringing screen, which
        // screen(id) below picks up.
        alarmManager().fireAlarm(again);
        ShadowLooper.idleMainLooper();

        // dismissed, the one-shot alarm is switched off
        dismiss(screen(id));
        // A one-shot alarm is switched off and leaves no scheduled alarm or notification.
        assertEquals(0, stored(id).powerOn);
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
        assertNull(notifications().getNotification(1));
    }

    @Test
    public void dismissDeletesAnAutoDeleteAlarmAndReschedulesTheRest() {
        // The daily alarm is a day ahead, so it stays set after the other alarm is deleted.
        long daily = insert("Daily", time + 86400000L, "every day");
        long id = insert("Once", time, "one shot auto delete");
        // A system brightness of 102 out of 255 is 0.4 as a window brightness.
        Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        ActivityController<AlarmActivity> ringing = ring(id);
        dismiss(ringing);
        // the screen goes back to the brightness set before the alarm
        assertEquals(0.4f, ringing.get().getWindow().getAttributes().screenBrightness, 0.001f);

        // The "auto delete" rule removes the row itself on dismiss.
        assertNull(stored(id));
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertEquals(daily + 1000, shadowOf(alarmManager().peekNextScheduledAlarm().operation).getRequestCode());
        // The daily alarm keeps its stored time; it is not rolled again.
        assertEquals(time + 86400000L, alarmManager().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void snoozingOneOfTwoAlarmsKeepsItsSnoozeTimeAndLeavesTheOtherAlone() {
        long later = insert("Later", time + 10 * 3600000L, "every day");
        long id = insert("Wake", time, "one shot");
        ActivityController<AlarmActivity> ringing = ring(id);
        // The later alarm's time is saved to show that snoozing leaves it unchanged.
        long laterTime = stored(later).wakingTime;

        // the snoozed alarm (sorted first now) keeps the snooze time, on its screen and in its row
        ActivityController<AlarmActivity> snoozing = snooze(ringing);
        // Snoozing rewrites the rung alarm's wakingTime to the snooze time.
        long again = stored(id).wakingTime, ahead = again - System.currentTimeMillis();
        assertTrue(String.valueOf(ahead), ahead > 6 * 60000 && ahead <= 7 * 60000);
        assertEquals(again, alarmManager().peekNextScheduledAlarm().triggerAtTime);
        // The screen shows again + 3 min, which adds back the vibration's early start.
        assertTrue(texts(snoozing.get().findViewById(R.id.flMain)).contains(new SimpleDateFormat("H:mm").format(again + 180000) + "|"));
        assertEquals(laterTime, stored(later).wakingTime);

        // it rings again, and dismissed it is switched off while the other alarm stays set
        ringing = ring(id);
        // The new ringing screen is built before the snoozing one is closed, so only the ringing
        // screen remains to be dismissed.
        snoozing.pause().stop().destroy();
        dismiss(ringing);
        assertEquals(0, stored(id).powerOn);
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertEquals(laterTime, alarmManager().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void theAlarmTimesAmOrPmShowsBesideItWhateverTheClock() {
        // A 12-hour clock is set so the am/pm views take part.
        ShadowSettings.set24HourTimeFormat(false);
        long id = insert("Nap", System.currentTimeMillis() + 12 * 3600000L, "one shot");
        AlarmActivity screen = ring(id).get();
        // AM or PM is read from the stored time in the US locale. am2View or pm2View holds the
        // matching lower-case mark, and the other stays empty.
        boolean am = new SimpleDateFormat("a", Locale.US).format(stored(id).wakingTime).equals("AM");
        assertEquals(am ? "am" : "", screen.am2View.getText().toString());
        assertEquals(am ? "" : "pm", screen.pm2View.getText().toString());
    }

    /** A second finger snoozes: the screen goes and comes back snoozing. */
    private static ActivityController<AlarmActivity> snooze(ActivityController<AlarmActivity> ringing) {
        // The pointer index goes into the action bits; index 1 gives the second finger.
        int secondFinger = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        ringing.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | secondFinger, 10, 10, 0));
        ringing.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | secondFinger, 10, 10, 0));
        assertTrue(ringing.get().isFinishing());
        // The snoozing screen is built from the intent that the finishing activity started.
        ActivityController<AlarmActivity> snoozing = Robolectric.buildActivity(AlarmActivity.class, shadowOf(ringing.get()).getNextStartedActivity()).setup();
        ringing.pause().stop().destroy();
        return snoozing;
    }

    /** The system delivers RING_ALARM; the receiver starts the ringing screen. */
    private static ActivityController<AlarmActivity> ring(long id) {
        // The explicit class makes the broadcast reach AlarmReceiver with the package-prefixed
        // action.
        context().sendBroadcast(new Intent(context().getPackageName() + ".RING_ALARM").setClass(context(), AlarmReceiver.class).putExtra("alarmId", id));
        ShadowLooper.idleMainLooper();
        return screen(id);
    }

    /** Opens the ringing screen the receiver started. */
    private static ActivityController<AlarmActivity> screen(long id) {
        // Each started activity is taken from the queue once, so each ring or fired alarm needs
        // exactly one screen call.
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("alarmId", -1));
        // Clearing started services lets later checks see only the services this screen starts.
        shadowOf(context()).clearStartedServices();
        return Robolectric.buildActivity(AlarmActivity.class, started).setup();
    }

    /** Lifts a finger on the off button. */
    private static void dismiss(ActivityController<AlarmActivity> ringing) {
        View off = ringing.get().findViewById(R.id.ibOff);
        // The touch lands at the centre of ibOff, worked out from its left, right, top and bottom
        // in its parent. It goes to the activity's own onTouchEvent.
        ringing.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (off.getLeft() + off.getRight()) / 2f, (off.getTop() + off.getBottom()) / 2f, 0));
        assertTrue(ringing.get().isFinishing());
        ringing.pause().stop().destroy();
        // Idling after destroy runs the queued dismiss work before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
