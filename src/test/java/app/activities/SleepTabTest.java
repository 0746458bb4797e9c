/*
 * Robolectric tests of MainActivity's sleep tab and the buttons around it. Each test seeds shared
 * preferences and the sleep database through what it inherits from FreshApp (prefs, context, DAY,
 * HOUR, storeNight, start). It then starts the activity, clicks views and checks texts, colours,
 * stored preferences and the intents the shadows record. Work queued by a click is run with
 * ShadowLooper.idleMainLooper before the result is read. The time-zone test resets the default
 * zone, along with SleepFragment's static date format, in a finally block.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.SleepDatabase;

import com.briteria.FreshApp;
import com.briteria.activities.DiagnosticsActivity;
import com.briteria.activities.MainActivity;
import com.briteria.activities.OptionsActivity;
import com.briteria.pro.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SleepTabTest extends FreshApp {

    /**
     * Returns the text of a TextView found by id; a missing view ends in a NullPointerException,
     * another view type in a ClassCastException.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDebtChangesTheRequiredHoursAndResets() {
        // One timestamp anchors both the debt start and the night, so the awake time is exactly 24
        // h 30 s minus 7 h.
        long now = System.currentTimeMillis();
        // 7 h asleep since the debt's start 24 h 30 s ago: 17 h 30 s awake
        prefs.edit().putLong("sleepDebtStartTime", now - DAY - 30000).commit();
        SleepDatabase.getInstance(context).createTable("sd_night_1");
        // The night lies wholly after the debt start, so all of it counts.
        SleepDatabase.getInstance(context).insertSleepData("sd_night_1", "01.01.2024", 1, now - 20 * HOUR, now - 13 * HOUR);
        MainActivity activity = start();
        TextView debt = activity.findViewById(R.id.tvSleepDebt);
        // With the 30 s kept, an 8 h need gives 7 h − 17 h 0 m 30 s / 2 = −1 h 30 m 15 s, and the
        // seconds are dropped from the text; the divisor is 16 waking hours per 8 h of sleep.
        assertEquals("1 Hour 30 Minutes", debt.getText().toString()); // 8 h needed: 7 h - 17 h / 2, a debt
        // Red marks a balance below zero.
        assertEquals(Color.RED, debt.getCurrentTextColor());

        activity.findViewById(R.id.ibSleepDebtSettings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sbSleepTime)).setProgress(0);
        // Progress 0 is the lowest required sleep, 6 h.
        assertEquals("6h 0m", ((TextView) dialog.findViewById(R.id.tvSleepTime)).getText().toString());
        // The positive button stores the new need; idling the main looper runs the queued refresh
        // before the debt is read again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With 6 h needed, each hour asleep covers 3 awake: 17 h 0 m 30 s / 3 = 5 h 40 m 10 s. 7 h
        // minus that leaves 1 h 19 m 50 s, so the minutes read 19, not 20.
        assertEquals("1 Hour 19 Minutes", debt.getText().toString()); // 6 h needed: 7 h - 17 h / 3, a surplus
        assertEquals(Color.GREEN, debt.getCurrentTextColor());

        activity.findViewById(R.id.btSleepDebtReset).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("-", debt.getText().toString());
        // Both keys are read with a default of −1; the check expects reset to have stored both as
        // zero.
        assertEquals(0, prefs.getLong("sleepDebtStartTime", -1) + prefs.getLong("accuSleepMillis", -1));
    }

    @Test
    public void buttonsOpenTheirScreensAndTheCalendarMarksToday() {
        SleepDatabase.getInstance(context).insertActivity(0, "Coffee", "", "", "ic_local_cafe_white_36dp", 0);
        SleepDatabase.getInstance(context).insertActivity(1, "Flying", "", "", "ic_flight_white_36dp", 0);
        storeNight(2, 5, 1, "");
        // The statistics period and date are set first so the test can show that running
        // DiagnosticsActivity leaves them as they were.
        prefs.edit().putInt("statPeriod", 1).putLong("statDate", Screens.at(-1, 0)).commit();
        MainActivity activity = start();
        activity.findViewById(R.id.cbOptions).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the
        // diagnostics launch rather than this one.
        assertEquals(OptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnShare).performClick();
        Intent diagnostics = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiagnosticsActivity.class.getName(), diagnostics.getComponent().getClassName());
        // The captured intent is run through a full setup, so any work the diagnostics screen does
        // on the shared preferences happens before they are read.
        Robolectric.buildActivity(DiagnosticsActivity.class, diagnostics).setup();
        // one night: the statistics tab keeps its period and date all the same
        assertEquals(1, prefs.getInt("statPeriod", -1));
        assertEquals(Screens.at(-1, 0), prefs.getLong("statDate", -1));
        activity.findViewById(R.id.cbOffTracking).performClick();
        assertTrue(prefs.getBoolean("offTracking", false));

        activity.findViewById(R.id.btActivities).performClick();
        ShadowLooper.idleMainLooper();
        // Page 5 of the view pager is where the activities button leads.
        assertEquals(5, MainActivity.viewPager.getCurrentItem());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvActivities)).getAdapter().getItemCount()); // the daytime one
        // Index 1 is the second event recorded by the analytics instance; the button's event is
        // expected there.
        assertEquals("button_activities", FirebaseAnalytics.getInstance(context).events.get(1).first);

        int[] weekdays = {R.id.tvSunday, R.id.tvMonday, R.id.tvTuesday, R.id.tvWednesday, R.id.tvThursday, R.id.tvFriday, R.id.tvSaturday};
        // Calendar numbers Sunday 1 to Saturday 7, so subtracting 1 indexes the array: a
        // Wednesday, 4, selects tvWednesday.
        View today = activity.findViewById(weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
        // The cast needs the day's background to be a ColorDrawable, and its colour must be the
        // calendar highlight.
        assertEquals(ContextCompat.getColor(context, R.color.calendar), ((ColorDrawable) today.getBackground()).getColor());
    }

    @Test
    public void allDataPickedBeforeAnyNightIsStoredStillLetsTheAppStart() {
        MainActivity activity = start();
        // Page 4 is the statistics tab, whose spinner is changed next.
        MainActivity.viewPager.setCurrentItem(4);
        ((Spinner) activity.findViewById(R.id.spPeriod)).setSelection(6); // all data
        ShadowLooper.idleMainLooper();
        assertEquals(6, prefs.getInt("statPeriod", -1));
        // A second start with the all-data period saved and no night stored must not throw;
        // nothing is asserted after it.
        start(); // the sleep tab analyses the picked period as it starts
    }

    @Test
    public void theCalendarNamesItsDaysWestOfUtcAndMarksTheNewDayOnResume() {
        TimeZone zone = TimeZone.getDefault();
        // Twelve hours west of UTC, the local date is the UTC date or the one before.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
            Calendar monday = Calendar.getInstance();
            // The Monday and January labels together must read as this date formatted with the
            // pattern "EE MMM" in the default locale.
            monday.set(2024, Calendar.JANUARY, 1);
            assertEquals(new SimpleDateFormat("EE MMM", Locale.getDefault()).format(monday.getTime()),
                    text(controller.get(), R.id.tvMonday) + " " + text(controller.get(), R.id.tvJanuary));

            // the day changes while the app is in the background: twelve hours east of UTC it is tomorrow
            controller.pause();
            // GMT+12 is 24 h ahead of GMT-12, so after the resume the local date is one day later
            // than before the pause.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
            controller.resume();
            int[] weekdays = {R.id.tvSunday, R.id.tvMonday, R.id.tvTuesday, R.id.tvWednesday, R.id.tvThursday, R.id.tvFriday, R.id.tvSaturday};
            // Read after the zone change, the weekday is the new day's, which the resumed calendar
            // must highlight.
            View today = controller.get().findViewById(weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
            assertEquals(ContextCompat.getColor(context, R.color.calendar), ((ColorDrawable) today.getBackground()).getColor());
        } finally {
            // Restores the zone captured before the test, even when an assertion fails.
            TimeZone.setDefault(zone);
            SleepFragment.dateFormat = null; // made in that zone, it would date the next test's naps
        }
    }

    @Test
    public void ratePromptLeadsToTheStoreAndRemembersNotNow() {
        // Three recorded nights are enough for the rate prompt to show on start.
        prefs.edit().putLong("nights", 3).commit();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRate).getVisibility());
        activity.findViewById(R.id.btNegative).performClick();
        // Declining raises the not-now counter to 1, and the next start hides the prompt.
        assertEquals(1, prefs.getInt("rateNotNowCounter", 0));
        assertEquals(View.GONE, start().findViewById(R.id.llRate).getVisibility());

        // With rateOptOut written false, the next start is used to answer yes twice.
        prefs.edit().putBoolean("rateOptOut", false).commit();
        activity = start();
        activity.findViewById(R.id.btPositive).performClick();
        assertEquals(context.getString(R.string.str_enjoy_yes_message), text(activity, R.id.tvMain));
        // The first yes swaps the message; a second press of the same button opens the store.
        activity.findViewById(R.id.btPositive).performClick();
        // The store intent is recorded on the application's shadow, not the activity's, and points
        // at this package's market page.
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(context.getString(R.string.str_thank_you), text(activity, R.id.tvMain));
    }
}
