package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.DiagnosticsActivity;
import com.briteria.activities.MainActivity;
import com.briteria.activities.OptionsActivity;
import com.briteria.pro.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawableNames.class)
public class SleepTabControlsTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        SleepStore._object = null;
        SleepDatabase.instance = null;
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("introShown", true).commit();
        FirebaseAnalytics.getInstance(context).events.clear();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void buttonsOpenTheirScreensAndTheCalendarMarksToday() {
        SleepDatabase.getInstance(context).insertActivity(0, "Coffee", "", "", "ic_local_cafe_white_36dp", 0);
        SleepDatabase.getInstance(context).insertActivity(1, "Flying", "", "", "ic_flight_white_36dp", 0);
        MainActivity activity = start();

        activity.findViewById(R.id.cbOptions).performClick();
        assertEquals(OptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnShare).performClick();
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.cbOffTracking).performClick();
        assertTrue(prefs.getBoolean("offTracking", false));

        activity.findViewById(R.id.btActivities).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, MainActivity.viewPager.getCurrentItem());
        assertEquals("day", SleepStore.getInstance().typeFilter);
        // only the daytime activity is listed
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvActivities)).getAdapter().getItemCount());
        assertEquals("button_offtracking", FirebaseAnalytics.getInstance(context).events.get(0).first);
        assertEquals("button_activities", FirebaseAnalytics.getInstance(context).events.get(1).first);

        int[] weekdays = {R.id.tvSunday, R.id.tvMonday, R.id.tvTuesday, R.id.tvWednesday, R.id.tvThursday, R.id.tvFriday, R.id.tvSaturday};
        View today = activity.findViewById(weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
        assertEquals(ContextCompat.getColor(context, R.color.calendar), ((ColorDrawable) today.getBackground()).getColor());
    }

    @Test
    public void ratePromptLeadsToTheStoreAndRemembersNotNow() {
        prefs.edit().putLong("nights", 3).commit();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRate).getVisibility());
        activity.findViewById(R.id.btNegative).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.llRate).getVisibility());
        assertTrue(prefs.getBoolean("rateOptOut", false));
        assertEquals(1, prefs.getInt("rateNotNowCounter", 0));
        assertEquals(View.GONE, start().findViewById(R.id.llRate).getVisibility());

        prefs.edit().putBoolean("rateOptOut", false).commit();
        activity = start();
        activity.findViewById(R.id.btPositive).performClick();
        assertEquals(context.getString(R.string.str_enjoy_yes_message), ((TextView) activity.findViewById(R.id.tvMain)).getText().toString());
        activity.findViewById(R.id.btPositive).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        assertTrue(prefs.getBoolean("clickedOnRate", false));
        assertEquals(context.getString(R.string.str_thank_you), ((TextView) activity.findViewById(R.id.tvMain)).getText().toString());
    }
}
