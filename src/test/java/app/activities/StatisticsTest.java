/*
 * Robolectric tests of the statistics tab, its date picker dialog and the diagnostics screen.
 * Before each test the default zone is set to one where it is afternoon, and one activity and two
 * nights are stored; after each test the zone captured at construction is restored. Tests change
 * the period spinner or pick a date, which reruns the analysis of the stored nights, then check
 * averages, the bedtime alarm and the diagnostics comparison. pickDate walks through the picker's
 * launch, answer and result in that order.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.activities.Screens.page;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.SleepDatabase;

import com.briteria.FreshApp;
import com.briteria.activities.DiagnosticsActivity;
import com.briteria.activities.MainActivity;
import com.briteria.dialogs.DialogStatisticsDreamsDatePicker;
import com.briteria.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends FreshApp {
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void storeTwoNights() {
        // a zone where it is now 14:00 to 15:00, afternoon
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - System.currentTimeMillis() / HOUR % 24)));
        SleepDatabase.getInstance(context).insertActivity(0, "Coffee", "", "", "ic_local_cafe_white_36dp", 0);
        // The checks below treat this night as ten days old and the next one as three.
        storeNight(10, 4, 1, "");   // 6 h asleep, 1 h deep
        storeNight(3, 5, 2, "1");   // 8 h asleep, 2 h deep, after coffee
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Text of a TextView by id, for any activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void periodAndDateRerunTheAnalysisOnStoredNights() {
        MainActivity activity = start();
        // Page 4 is the statistics tab.
        MainActivity.viewPager.setCurrentItem(4);
        assertEquals("7:00", text(activity, R.id.tvAsleepDuration)); // 1 month: both nights

        ((Spinner) activity.findViewById(R.id.spPeriod)).setSelection(0); // 1 week: the newer night
        ShadowLooper.idleMainLooper();
        assertEquals("8:00", text(activity, R.id.tvAsleepDuration));
        // 2 h deep of 8 h asleep is 25 %.
        assertEquals("(25%)", text(activity, R.id.tvDeepSleepPercentage));
        LinearLayout influence = activity.findViewById(R.id.llActivityInfluence);
        // The one night after coffee gives the only row, counted once.
        assertEquals("Coffee (1x)", ((TextView) influence.getChildAt(0).findViewById(R.id.tvActivityTitle)).getText().toString());
        assertEquals(7, ((RecyclerView) activity.findViewById(R.id.rvSleepPatterns)).getAdapter().getItemCount());
        // The stored average, in milliseconds, follows the week's single night.
        assertEquals(8 * HOUR, prefs.getLong("averageMillisAsleep", 0));
        // the bedtime notice comes 20 min before the usual 23:00
        ShadowAlarmManager.ScheduledAlarm notice = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(shadowOf(notice.operation).getSavedIntent().getAction().endsWith(".NOTIFY_BEDTIME_GENERAL"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(notice.getTriggerAtMs());
        // In minutes of the day, 22 × 60 + 40 = 1360, 20 min before 23:00.
        assertEquals(22 * 60 + 40, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        // The week ending 8 days ago covers days 8 to 14 back, which holds only the ten-day-old
        // night.
        pickDate(activity, -8);
        assertEquals("6:00", text(activity, R.id.tvAsleepDuration)); // the week up to 8 days ago
        pickDate(activity, -3);
        assertEquals("8:00", text(activity, R.id.tvAsleepDuration)); // the picked day's own night counts
        // The button's label is kept to compare after a restart.
        String picked = ((StatisticsFragment) page(4)).dateButton.getText().toString();

        // that night excluded on the history tab, the app started anew: the picked day, the month without it
        SleepDatabase.getInstance(context).setNightIncluded(SleepDatabase.getInstance(context).getNights().get(0).id, 0);
        activity = start();
        // The picked date survives the restart.
        assertEquals(picked, ((StatisticsFragment) page(4)).dateButton.getText().toString());
        ((Spinner) activity.findViewById(R.id.spPeriod)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("6:00", text(activity, R.id.tvAsleepDuration));
    }

    /**
     * Opens the picker from the statistics fragment at page 4; instantiateItem returns the
     * fragment already attached there rather than a new one.
     */
    private static void pickDate(MainActivity activity, int days) {
        ((StatisticsFragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, 4)).dateButton.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built from the intent the tab launched, so it gets the same extras.
        DialogStatisticsDreamsDatePicker dialog = Robolectric.buildActivity(DialogStatisticsDreamsDatePicker.class, picker.intent).setup().get();
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        ((DatePicker) dialog.findViewById(R.id.dpDatePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.btSet).performClick();
        // The dialog's result is delivered to the main activity as if the picker had returned,
        // reaching the tab's result handling.
        shadowOf(activity).receiveResult(picker.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void justAfterMidnightInWinterTodayCanBePicked() {
        // a zone where it is now 00:00 to 01:00, its daylight time half a year away
        long hour = System.currentTimeMillis() / HOUR % 24;
        int summer = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
        // The raw offset puts local time between 00:00 and 01:00: at 15 UTC it is +9 h, at 5 UTC
        // −5 h. Daylight time runs from day 1 to day 20 of the month six ahead, where 0 as the day
        // of week means an exact date, so it never covers today.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour > 12 ? 24 - hour : -hour) * HOUR), "winter", summer, 1, 0, 0, summer, 20, 0, 0));
        // The dialog is opened at now, with the earliest allowed day ten days back.
        Intent intent = new Intent(context, DialogStatisticsDreamsDatePicker.class)
                .putExtra("timestamp", System.currentTimeMillis()).putExtra("minTimestamp", System.currentTimeMillis() - 10 * DAY);
        DialogStatisticsDreamsDatePicker dialog = Robolectric.buildActivity(DialogStatisticsDreamsDatePicker.class, intent).setup().get();
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(dialog.datePicker.getMaxDate());
        // The picker's maximum must be today in this zone, not yesterday.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), max.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void diagnosticsAnswersRevealTheNextQuestionsAndTheAnalysisFillsTheComparison() {
        // Week is stored as the statistics period before start.
        prefs.edit().putInt("statPeriod", 0).commit();
        MainActivity main = start();
        main.findViewById(R.id.btnShare).performClick();
        // The diagnostics screen is built from the intent the share button started.
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        diagnostics.findViewById(R.id.rbSnoreYes).performClick();
        assertEquals(View.VISIBLE, diagnostics.findViewById(R.id.trGaps).getVisibility());
        diagnostics.findViewById(R.id.rbGapsYes).performClick();
        assertEquals(View.VISIBLE, diagnostics.findViewById(R.id.tvRemedyMedical).getVisibility());
        diagnostics.findViewById(R.id.rbSnoreNo).performClick(); // as if snoring had been answered no at once
        assertEquals(View.GONE, diagnostics.findViewById(R.id.tvRemedyMedical).getVisibility());
        // Changing snoring to no also clears the gaps answer.
        assertFalse(((RadioButton) diagnostics.findViewById(R.id.rbGapsYes)).isChecked());

        // the last month: 2 of 30 nights logged, 7 h asleep on average, 1.5 h of it deep, always in bed at 23:00
        assertEquals("7%", text(diagnostics, R.id.tvCompLoggingAnalysis));
        assertEquals("21%", text(diagnostics, R.id.tvCompDeepAnalysis));
        assertEquals("7h0m", text(diagnostics, R.id.tvCompDurationAnalysis));
        assertEquals("11:00 PM", text(diagnostics, R.id.tvCompBedtimeOptimal));
        // Both nights began at 23:00, so the bedtime differs from the optimum by zero.
        assertEquals("±0h0m", text(diagnostics, R.id.tvCompBedtimeAnalysis));
        assertEquals(0, prefs.getInt("statPeriod", -1)); // the statistics tab keeps its week
    }

    @Test
    public void turningTheDiagnosticsKeepsTheStatisticsWeek() {
        prefs.edit().putInt("statPeriod", 0).commit();
        MainActivity main = start();
        main.findViewById(R.id.btnShare).performClick();
        // create() only: the activity is recreated before it is resumed, while its analysis is
        // still pending.
        ActivityController<DiagnosticsActivity> diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class, shadowOf(main).getNextStartedActivity()).create();
        diagnostics.recreate(); // turned while the analysis runs
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getInt("statPeriod", -1));
        diagnostics.recreate(); // and again once it is shown: still the last month's analysis
        ShadowLooper.idleMainLooper();
        // After the second recreation the screen still shows the month's figures, with the 7 %
        // logging share.
        assertEquals("7%", text(diagnostics.get(), R.id.tvCompLoggingAnalysis));
        assertEquals(0, prefs.getInt("statPeriod", -1));
    }
}
