/*
 * Robolectric tests of a tracked night, from the sleep button to the stored session. They use
 * NightRun's controllers (main for MainActivity, tracker for ActigraphService) and helpers such as
 * startTracking, epochs, swipeStop and table. Time moves by setting Robolectric's SystemClock
 * rather than by waiting, and tracker.startCommand gives the running service a fresh start command
 * after a jump. Checks read the sleep database, SleepStore's singleton state, shared preferences
 * and the shadows' records of notifications and stopped services. Tests that move the default zone
 * put it back in finally.
 */
package app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.SystemClock;
import android.view.View;

import app.alarm.list.NapHistoryAdapter;
import app.database.SleepDatabase;
import app.dream.DreamDetail;
import app.dream.DreamSummary;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;
import com.briteria.customviews.SleepDataView;
import com.briteria.pro.R;
import com.briteria.services.ActigraphService;
import com.briteria.services.NightRun;
import com.briteria.services.WakefulnessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SleepTrackingTest extends NightRun {

    /**
     * Looks a view up in the activity the main controller currently holds.
     */
    View view(int id) {
        return main.get().findViewById(id);
    }

    void assertServiceStopped() {
        // getNextStoppedService removes the oldest recorded stop, so each call checks one stop,
        // and the first one left must be ActigraphService's.
        assertEquals(ActigraphService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theSleepButtonStartsASession() {
        startTracking();
        // 08:00 on 15 Jan belongs to the night of 14 Jan
        assertEquals("sd_14_01_2027_1", table());
        // The table named by the key is created, and its session row points to it with the night's
        // date in two formats.
        assertTrue(SleepDatabase.getInstance(ctx).tableExists(table()));
        DreamDetail session = SleepDatabase.getInstance(ctx).getSleepData().get(0);
        assertEquals(table(), session.path);
        assertEquals("14.01.2027", session.creationDate);
        assertEquals("14_01_2027", SleepDatabase.getInstance(ctx).getNights().get(0).dateOfNight);
        assertTrue(SleepStore.getInstance().alarmEnabled);
        // 111 is the id the tracking service runs its foreground notification under.
        assertEquals(111, shadowOf(tracker.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(tracker.get()).getLastForegroundNotification();
        assertEquals(ctx.getString(R.string.title_tracking_notification), shadowOf(notification).getContentTitle());
        // While tracking, the stop switch replaces the sleep button.
        assertEquals(View.VISIBLE, view(R.id.stopSwitch).getVisibility());
        assertFalse(view(R.id.btnSleep).isShown());
    }

    /** Calendar reads the real date: a zone whole days ahead makes today a day of the year of that parity. */
    static void dayOfYear(int parity) {
        // Each pass that finds the wrong parity sets a zone days × 24 h ahead of UTC and counts
        // up, so the first pass switches to UTC itself. Example: day 41 in UTC with even wanted
        // gives +24 h and day 42. At the end of a 365-day year, day 365 moves to day 1, both odd,
        // so two days may be needed. The int offset stays in range up to 24 days.
        for (int days = 0; Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 2 != parity; days++) {
            TimeZone.setDefault(new SimpleTimeZone(days * 24 * 3600000, "ahead"));
        }
    }

    @Test
    public void pastTheTrialWithAnAdLoadedTheSleepButtonOffersTheUnlockOnEvenDays() {
        // Fifteen days since first start puts the app past its trial.
        prefs.edit().putLong("firstStartTime", T0 - 15 * Screens.DAY).apply();
        TimeZone zone = TimeZone.getDefault();
        try {
            openApp();
            ShadowLooper.idleMainLooper(); // the banner's ad loads
            dayOfYear(0);
            // On an even day the click shows the unlock offer instead of starting the service.
            view(R.id.btnSleep).performClick();
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(ctx.getString(R.string.str_unlock), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertNull(shadowOf(ctx).getNextStartedService());
            offer.dismiss();
            // An odd day lets the button start tracking as before.
            dayOfYear(1);
            startTracking();
            assertTrue(SleepStore.getInstance().alarmEnabled);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void eachEpochStoresOneMovementValueAndTheChartShowsIt() {
        startTracking();
        for (int epoch = 0; epoch <= 6; epoch++) epochs(1, epoch); // the first epoch ends 10 s after the start
        ArrayList<Short> stored = SleepStore.getInstance().loadSleepSamples(ctx, table());
        // Seven epoch calls leave six stored values, and the last, from the larger second
        // argument, is above the first.
        assertEquals(6, stored.size());
        assertTrue(stored.get(5) > stored.get(0));
        SleepFragment sleepTab = main.get().sleepFragment;
        // The tab's list of samples ends with the same value the store holds.
        assertEquals(stored.get(5), sleepTab.sleepSamples.get(sleepTab.sleepSamples.size() - 1));
        SleepDataView chart = (SleepDataView) view(R.id.customSleepDataView);
        // The chart keeps one value fewer than the tab's sample list.
        assertEquals(sleepTab.sleepSamples.size() - 1, chart.valueList.size());
    }

    @Test
    public void aSwipeOnTheStopSwitchFinishesTheNight() throws InterruptedException {
        startTracking();
        // Thirteen epochs pass before the swipe, so the night is long enough for the duration
        // check below.
        epochs(13, 1);
        swipeStop();
        assertFalse(SleepStore.getInstance().alarmEnabled);
        assertServiceStopped();
        assertTrue(prefs.getBoolean("lastNapFinalized", false));
        DreamSummary night = SleepDatabase.getInstance(ctx).getNights().get(0);
        assertEquals(1, night.numberOfNaps);
        assertTrue(night.duration >= 100000);
        // the history page shows the night
        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        assertEquals(table(), NapHistoryAdapter.napList.get(0).path);
        // The history list's entry carries the finish time stored for the session.
        assertEquals(SleepDatabase.getInstance(ctx).getSleepData().get(0).finishMs, NapHistoryAdapter.napList.get(0).finishMs);
        ShadowLooper.idleMainLooper();
        // Idling lets the list view lay out its single row.
        assertEquals(1, NapHistoryFragment.napListView.getChildCount());
        // the raw epochs are replaced by the smoothed movement (on a thread of its own)
        for (int wait = 0; wait < 40 && SleepStore.getInstance().loadSleepSamples(ctx, table()).size() != 11; wait++) Thread.sleep(50);
        assertEquals(11, SleepStore.getInstance().loadSleepSamples(ctx, table()).size());
    }

    @Test
    public void trackingStopsByItselfAfter23Hours() {
        startTracking();
        // The activity is paused while the clock jumps, and resumed once the service has had its
        // new start command.
        main.pause();
        storeNight(0, 23 * 60);
        // 23 h 1 min after T0, past the 23-hour limit the test names.
        SystemClock.setCurrentTimeMillis(T0 + 23 * 3600000 + 60000);
        // ServiceController.startCommand with flags 0 and start id 2 calls onStartCommand again at
        // the new time.
        tracker.startCommand(0, 2);
        main.resume();
        epochs(1, 1);
        assertTrue(SleepStore.getInstance().alarmEnabled);
        epochs(1, 1);
        // The first epoch after the jump keeps tracking on; the second stops it, finalises the nap
        // and stops the service.
        assertFalse(SleepStore.getInstance().alarmEnabled);
        assertServiceStopped();
        assertTrue(prefs.getBoolean("lastNapFinalized", false));
    }

    @Test
    public void aSessionOfMoreThan20MinutesStartsTheSleepDebt() {
        startTracking();
        // a provisional start: minus the time tracking started
        long first = -prefs.getLong("sleepDebtStartTime", 0);
        assertTrue(first >= T0);
        // Ten minutes in, the swipe ends a session too short to count, and the start is cleared to
        // 0.
        SystemClock.setCurrentTimeMillis(first + 10 * 60000);
        swipeStop();
        assertEquals(0, prefs.getLong("sleepDebtStartTime", -1));
        SystemClock.setCurrentTimeMillis(first + 11 * 60000);
        view(R.id.btnSleep).performClick();
        long second = -prefs.getLong("sleepDebtStartTime", 0);
        // The new provisional start is again minus the tap's time, 11 min after the first.
        assertEquals(first + 11 * 60000, second);
        SystemClock.setCurrentTimeMillis(second + 25 * 60000);
        swipeStop();
        // After 25 min, above 20, the start is kept and turned positive.
        assertEquals(second, prefs.getLong("sleepDebtStartTime", 0));
    }

    @Test
    public void aNightKeepsItsKeyAcrossMidnight() {
        // T0 is 08:00 on 15 Jan, so adding 15 h 50 min lands at 23:50.
        long evening = T0 + 15 * 3600000 + 50 * 60000; // 23:50 on 15 Jan
        SleepFragment.saveSleepSession(ctx, true, evening);
        assertEquals("sd_15_01_2027_1", table());
        // Closing the first session at 23:55 lets the next one open as the night's second nap.
        SleepDatabase.getInstance(ctx).fixFinishTimes(evening + 5 * 60000);
        SleepFragment.saveSleepSession(ctx, true, evening + 20 * 60000); // 00:10 on 16 Jan
        assertEquals("sd_15_01_2027_2", table());
        SleepFragment.saveSleepSession(ctx, true, evening + 12 * 3600000 + 20 * 60000); // 12:10 on 16 Jan
        // At 12:10 the next day a new night begins, numbered from 1 again.
        assertEquals("sd_16_01_2027_1", table());
    }

    @Test
    public void movementIsSmoothedByTheLengthOfTheNight() {
        // The changes between successive epochs are 10, 20, 0 and 40, the list the 600 s case
        // returns.
        ArrayList<Short> epochs = new ArrayList<>(Arrays.asList((short) 0, (short) 10, (short) 30, (short) 30, (short) 70));
        // under 12 minutes every change is a point; under 18 minutes pairs are averaged
        assertEquals(Arrays.asList(10f, 20f, 0f, 40f), SleepStore.getInstance().computeSmoothedMovement(600, epochs));
        // At 900 s the pairs are averaged: (10 + 20) / 2 = 15 and (0 + 40) / 2 = 20.
        assertEquals(Arrays.asList(15f, 20f), SleepStore.getInstance().computeSmoothedMovement(900, epochs));
        // longer nights average 5 changes per hour (8 h: 25 at most)
        assertEquals(Arrays.asList(18f), SleepStore.getInstance().computeSmoothedMovement(8 * 3600, epochs));
    }

    @Test
    public void theDebtAndTheBatteryCountATrackedNightsSleep() {
        startTracking();
        // The battery service is created so its foreground notification can be read while tracking
        // goes on.
        WakefulnessService battery = Robolectric.buildService(WakefulnessService.class).create().get();
        // The value before the night, compared once 6 h have passed.
        long evening = prefs.getLong("wakefulnessMillis", 0);
        // The activity stays stopped while the clock jumps 6 h and the service gets its new
        // command.
        main.pause().stop();
        storeNight(0, 6 * 60);
        SystemClock.setCurrentTimeMillis(T0 + 6 * 3600000);
        tracker.startCommand(0, 2);
        epochs(1, 0.2f);
        // Advancing the main looper one minute runs what was posted for that time.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        // while tracking, the battery charges with the night so far: 6 h of 8 h needed
        int percent = prefs.getInt("wakefulnessPercent", 0);
        // 6 h of the 8 h needed is 75 %, so the share must lie above 70 and at most 75.
        assertTrue(percent > 70 && percent <= 75);
        assertTrue(prefs.getLong("wakefulnessMillis", 0) > evening + 11 * 3600000);
        // The battery service's icon follows the share, at the 70 step.
        assertEquals(R.drawable.battery_charging_70, shadowOf(battery).getLastForegroundNotification().getSmallIcon().getResId());
        main.start().resume();
        swipeStop();
        // the staged night stores the time spent awake, a length
        DreamDetail night = SleepDatabase.getInstance(ctx).getSleepData().get(0);
        // Time asleep is the span minus the stored awake time, all in milliseconds.
        long asleep = night.finishMs - night.startMs - night.awakeMs;
        assertTrue(night.awakeMs > 0 && asleep > 5 * 3600000);
        // Opening the app again recomputes the debt from the stored night.
        openApp();
        // the debt counts the night's sleep (its quality takes off 10 % at most); 8 h needed: about 5 h 15 min, 65 %
        assertTrue(prefs.getLong("accuSleepMillis", 0) >= asleep * 0.9);
        long debt = prefs.getLong("sleepDebtMillis", 0);
        assertTrue(debt > 4 * 3600000 && debt < asleep);
        // Integer division: a debt of 5 h 15 min, 18 900 000 ms, × 100 / 28 800 000 gives 65.
        assertEquals(debt * 100 / (8 * 3600000), prefs.getInt("wakefulnessPercent", 0));
    }
}
