/*
 * Tests ActigraphService during a night built by NightRun. Accelerometer epochs are sent as sensor
 * events while the clock advances, alarms are inserted into the database, and the activity the
 * service starts is read from the application's queue of started activities. The tests cover
 * waking inside a smart window, waking by REM or cycle from stored epochs while the screen is off,
 * and auto tracking that starts a session at sleep onset and drops it when a strong movement comes
 * too soon. The last two tests call SleepStagingTask.doInBackground directly on per-minute values
 * to check where cycle onsets fall.
 */
package com.briteria.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import app.badge.SleepStagingTask;
import app.database.SleepDatabase;
import app.dream.DreamDetail;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.AlarmActivity;
import com.briteria.activities.OptionsActivity;
import com.briteria.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActigraphServiceTest extends NightRun {

    /**
     * Each call removes the activity it returns from the queue, and null means nothing else was
     * started; the tests rely on this to prove that nothing has started yet.
     */
    Intent nextActivity() {
        return shadowOf(ctx).getNextStartedActivity();
    }

    @Test
    public void smartWakeStartsTheAlarmOnAStrongMovementInsideItsWindow() {
        addAlarm(T0 + 20 * 60000, "smart", 30, "");
        startTracking();
        // Twelve quiet epochs of 10 s each make two minutes of weak movement, and these must not
        // start the alarm.
        epochs(12, 0.2f);
        assertNull(nextActivity());
        // Two epochs with amplitude 12 are a strong movement, and this is what ends the smart
        // window with the alarm.
        epochs(2, 12f);
        Intent alarm = nextActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals("yes", alarm.getStringExtra("brightlight"));
        assertEquals("no", alarm.getStringExtra("ringtone"));
    }

    /** The night goes on with the screen off; each start command of the service reloads the stored epochs. */
    void remOrCycleWake(String basis) {
        addAlarm(T0 + 4 * 3600000, basis, 3, "First,Second");
        startTracking();
        // Main is paused and stopped, as when the screen goes off, so from here on the night runs
        // through the service alone.
        main.pause().stop();
        // Writes 360 epochs for the first hour; the first 90 of them (15 minutes) alternate
        // between 0 and 3000, and the rest are 100.
        storeNight(0, 60);
        SystemClock.setCurrentTimeMillis(T0 + 60 * 60000);
        // A new start command, with a higher startId, makes the service reload the stored epochs
        // up to the clock's current time.
        tracker.startCommand(0, 2);
        epochs(3, 0.2f);
        // One hour in, the alarm has not started yet.
        assertNull(nextActivity());
        // Adds epochs 360 to 599, so the night now has 100 minutes stored when the next start
        // command reloads them.
        storeNight(60, 100);
        SystemClock.setCurrentTimeMillis(T0 + 100 * 60000);
        tracker.startCommand(0, 3);
        epochs(3, 0.2f);
        Intent alarm = nextActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals("yes", alarm.getStringExtra("brightlight"));
        // the staged night is saved: its cycle onsets ("index,time;") and time in REM, light and deep sleep
        DreamDetail session = SleepDatabase.getInstance(ctx).getSleepData().get(0);
        assertTrue(session.cycleOnsets.matches("(\\d+,\\d+;)+"));
        assertTrue(session.remMs > 0 && session.lightMs > 0 && session.deepMs > 0);
    }

    @Test
    public void remWakeStartsTheAlarmAfterTheFirstCycle() {
        remOrCycleWake("rem");
    }

    @Test
    public void cycleWakeStartsTheAlarmAfterTheFirstCycle() {
        remOrCycleWake("cycle");
    }

    @Test
    public void autoTrackingStartsASessionAtSleepOnsetAndStrongMovementStopsIt() {
        openApp();
        main.get().findViewById(R.id.cbOptions).performClick();
        // Main is paused while options is in front, and is resumed once options finishes, as when
        // the user comes back to it.
        main.pause();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, nextActivity()).setup().get();
        options.findViewById(R.id.cbAutoTracking).performClick();
        options.finish();
        main.resume();
        // Creates the service that turning on auto tracking started. It waits with vibration on
        // and no alarm armed.
        createStartedService();
        assertTrue(SleepStore.getInstance().useVibration);
        assertFalse(SleepStore.getInstance().alarmEnabled);

        // The light sensor reports darkness for the rest of the test.
        lux(0);
        Intent hit = null;
        // Up to 20 rounds of one minute each (6 still epochs of 10 s), stopping at the first
        // activity the service starts.
        for (int minute = 0; minute < 20 && hit == null; minute++) {
            stillEpochs(6);
            hit = nextActivity();
        }
        assertTrue(hit.getBooleanExtra("autoTrackingHit", false));
        // The hit is handed to main as a new intent. One second of idling lets main act on it,
        // which stops the waiting service.
        main.newIntent(hit);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ActigraphService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
        tracker.destroy();
        // Builds the service that main started for the new session; that session has a table and
        // an armed alarm.
        createStartedService();
        assertTrue(SleepStore.getInstance().alarmEnabled);
        assertTrue(SleepDatabase.getInstance(ctx).tableExists(table()));

        // Thirty still epochs make five minutes of sleep, then one epoch with tremor 3 makes the
        // strong movement, and one more still epoch follows.
        stillEpochs(30);
        lyingEpoch(3f);
        stillEpochs(1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent stop = null, next;
        while ((next = nextActivity()) != null) if (next.hasExtra("autoStoppingHit")) stop = next;
        assertEquals(2065, stop.getShortExtra("storeValue", (short) 0));
        // 300000 ms is the five minutes of still epochs before the movement.
        assertEquals(300000, stop.getLongExtra("durationMinuteChange", 0));
        main.newIntent(stop);
        ShadowLooper.idleMainLooper();
        assertFalse(SleepStore.getInstance().alarmEnabled);
        assertEquals(ActigraphService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
        // five minutes of auto-tracked sleep are discarded, and auto tracking waits again
        assertFalse(SleepDatabase.getInstance(ctx).tableExists(table()));
        assertEquals(0, SleepDatabase.getInstance(ctx).getSleepData().size());
        // After six more seconds a new ActigraphService start is queued, and the tracking mode is
        // back to autoTracking.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(ActigraphService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        assertEquals("autoTracking", SleepStore.getInstance().trackingMode);
    }

    @Test
    public void aCycleStartsWhereTheFirstQuietWindowBegins() {
        // one value a minute: restless (100, 0, 100, ...) for 20 minutes, then quiet
        ArrayList<Float> minutes = new ArrayList<>();
        // Minutes 0 to 19 alternate 100 and 0, so minute 19 is 0; every minute from 20 to 59 is 5.
        for (int i = 0; i < 60; i++) minutes.add(i < 20 ? (i % 2 == 0 ? 100f : 0f) : 5f);
        SleepStagingTask staging = new SleepStagingTask();
        SleepStagingTask.SleepResult result = staging.doInBackground(staging.new SleepInput(null, minutes, "", 1,
                60000, 1, 0, 100, 0, 200, ctx, T0, T0 + 3600000));
        // seven quiet minutes from minute 19 (the last 0 before the quiet stretch) make the onset; no later cycle fits in an hour
        assertEquals(Arrays.asList(19), result.getCycleIndices());
        // The summary has one "index,time;" entry per onset, and the time is T0 plus 19 minutes in
        // milliseconds.
        assertEquals("19," + (T0 + 19 * 60000) + ";", result.getSummary());
    }

    @Test
    public void aLaterCycleStartsWhereItsQuietRunBegins() {
        // one value a minute: restless for 20 minutes, quiet for 40, restless for 30, then quiet from minute 90
        ArrayList<Float> minutes = new ArrayList<>();
        // Minutes 0 to 19 alternate, 20 to 59 are 5, 60 to 89 are 100, and 90 to 149 are 5 again.
        for (int i = 0; i < 150; i++) minutes.add(i < 20 ? (i % 2 == 0 ? 100f : 0f) : i < 60 || i >= 90 ? 5f : 100f);
        SleepStagingTask staging = new SleepStagingTask();
        SleepStagingTask.SleepResult result = staging.doInBackground(staging.new SleepInput(null, minutes, "", 1,
                60000, 1, 0, 100, 0, 200, ctx, T0, T0 + 150 * 60000));
        // The second onset is at 90, the first quiet minute, because minute 89 is 100 and not a
        // quiet 0 as minute 19 is.
        assertEquals(Arrays.asList(19, 90), result.getCycleIndices());
    }
}
