package com.briteria.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.activities.StatisticsTest;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        SleepStore._object = null;
        SleepDatabase.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("introShown", true).putInt("statPeriod", 0).commit();
        StatisticsTest.storeNight(context, 10, 4, 1, ""); // 6 h asleep, 1 h deep
        StatisticsTest.storeNight(context, 3, 5, 2, "");  // 8 h asleep, 2 h deep
    }

    @Test
    public void answersRevealTheNextQuestionsAndTheAnalysisFillsTheComparison() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnShare).performClick();
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, diagnostics.findViewById(R.id.trGaps).getVisibility());
        diagnostics.findViewById(R.id.rbSnoreYes).performClick();
        assertEquals(View.VISIBLE, diagnostics.findViewById(R.id.trGaps).getVisibility());
        diagnostics.findViewById(R.id.rbGapsYes).performClick();
        assertEquals(View.VISIBLE, diagnostics.findViewById(R.id.tvRemedyMedical).getVisibility());

        // the last month: 2 of 30 nights logged, 7 h asleep on average, 1.5 h of it deep, always in bed at 23:00
        assertEquals("7%", text(diagnostics, R.id.tvCompLoggingAnalysis));
        assertEquals("21%", text(diagnostics, R.id.tvCompDeepAnalysis));
        assertEquals("7h0m", text(diagnostics, R.id.tvCompDurationAnalysis));
        assertEquals("11:00 PM", text(diagnostics, R.id.tvCompBedtimeOptimal));
        assertEquals("±0h0m", text(diagnostics, R.id.tvCompBedtimeAnalysis));
        assertEquals(0, prefs.getInt("statPeriod", -1)); // the statistics tab keeps its week
    }

    private static String text(DiagnosticsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
