package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;
import com.briteria.dialogs.DialogStatisticsDreamsDatePicker;
import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawableNames.class)
public class StatisticsTest {
    public static final long HOUR = 3600000L;

    /** Stores a night that began at 23:00 the given days ago, as tracking leaves it, and returns its start. */
    public static long storeNight(Context context, int daysAgo, int lightHours, int deepHours, String activities) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -daysAgo);
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 0);
        long startMs = start.getTimeInMillis(), endMs = startMs + (lightHours + deepHours + 1) * HOUR;
        String key = new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault()).format(startMs);
        SleepDatabase db = SleepDatabase.getInstance(context);
        db.createTable("sd_" + key + "_1");
        db.insertSleepData("sd_" + key + "_1", key.replace("_", "."), 1, startMs, endMs);
        SleepStore.getInstance().sessionStart = startMs;
        db.fixStartTimes(startMs + 40 * 60000); // asleep after 40 min
        db.insertNightIfAbsent(key, activities);
        db.updateNight(key, 1, 5, "", endMs - startMs, lightHours * HOUR, 0, 80, deepHours * HOUR, HOUR, 2, 1);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        db.setNightTimestamp(key, utc.format(endMs));
        return startMs;
    }

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        SleepStore._object = null;
        SleepDatabase.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("introShown", true).commit();
        SleepDatabase.getInstance(context).insertActivity(0, "Coffee", "", "", "ic_local_cafe_white_36dp", 0);
        storeNight(context, 10, 4, 1, "");   // 6 h asleep
        storeNight(context, 3, 5, 2, "1");    // 8 h asleep, after coffee
    }

    @Test
    public void periodAndDateRerunTheAnalysisOnStoredNights() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        MainActivity.viewPager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        TextView asleep = activity.findViewById(R.id.tvAsleepDuration);
        assertEquals("7:00", asleep.getText().toString()); // 1 month: both nights

        ((Spinner) activity.findViewById(R.id.spPeriod)).setSelection(0); // 1 week
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getInt("statPeriod", -1));
        assertEquals("8:00", asleep.getText().toString());
        assertEquals("2:00", ((TextView) activity.findViewById(R.id.tvDeepSleepDuration)).getText().toString());
        assertEquals("(25%)", ((TextView) activity.findViewById(R.id.tvDeepSleepPercentage)).getText().toString());
        LinearLayout influence = activity.findViewById(R.id.llActivityInfluence);
        assertEquals(1, influence.getChildCount());
        assertEquals("Coffee (1x)", ((TextView) influence.getChildAt(0).findViewById(R.id.tvActivityTitle)).getText().toString());
        assertEquals(7, ((RecyclerView) activity.findViewById(R.id.rvSleepPatterns)).getAdapter().getItemCount());
        assertEquals(8 * HOUR, prefs.getLong("averageMillisAsleep", 0));
        // the bedtime notice comes 20 min before the usual 23:00
        ShadowAlarmManager.ScheduledAlarm notice = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(notice.getTriggerAtMs());
        assertEquals(22 * 60 + 40, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertTrue(shadowOf(notice.operation).getSavedIntent().getAction().endsWith(".NOTIFY_BEDTIME_GENERAL"));

        ((StatisticsFragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, 4)).dateButton.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DialogStatisticsDreamsDatePicker.class.getName(), picker.intent.getComponent().getClassName());
        DialogStatisticsDreamsDatePicker dialog = Robolectric.buildActivity(DialogStatisticsDreamsDatePicker.class, picker.intent).setup().get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -8);
        ((DatePicker) dialog.findViewById(R.id.dpDatePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.btSet).performClick();
        shadowOf(activity).receiveResult(picker.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("6:00", asleep.getText().toString()); // the week up to 8 days ago
    }
}
