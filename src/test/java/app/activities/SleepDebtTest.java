package app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SleepDebtTest {
    private static final long HOUR = 3600000L;
    private SharedPreferences prefs;

    @Before
    public void storeOneNight() {
        SleepStore._object = null;
        SleepDatabase.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // 7 h of sleep in the last 24 h 30 s: 17 h 30 s awake
        prefs.edit().putBoolean("introShown", true).putLong("sleepDebtStartTime", now - 24 * HOUR - 30000).commit();
        SleepDatabase.getInstance(context).createTable("sd_night_1");
        SleepDatabase.getInstance(context).insertSleepData("sd_night_1", "01.01.2024", 1, now - 20 * HOUR, now - 13 * HOUR);
    }

    @Test
    public void showsTheDebtChangesTheRequiredHoursAndResets() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        TextView debt = activity.findViewById(R.id.tvSleepDebt);
        // 8 h needed: 7 h - 17 h / 2 = -1 h 30 min, a debt
        assertEquals("1 Hour 30 Minutes", debt.getText().toString());
        assertEquals(Color.RED, debt.getCurrentTextColor());
        assertEquals(7 * HOUR, prefs.getLong("accuSleepMillis", 0));

        activity.findViewById(R.id.ibSleepDebtSettings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sbSleepTime)).setProgress(0);
        assertEquals("6h 0m", ((TextView) dialog.findViewById(R.id.tvSleepTime)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 6 h needed: 7 h - 17 h / 3 = +1 h 19 min, a surplus
        assertEquals(6f, prefs.getFloat("requiredSleepHours", 0), 0f);
        assertEquals("1 Hour 19 Minutes", debt.getText().toString());
        assertEquals(Color.GREEN, debt.getCurrentTextColor());

        activity.findViewById(R.id.btSleepDebtReset).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("-", debt.getText().toString());
        assertEquals(0, prefs.getLong("sleepDebtStartTime", -1));
        assertEquals(0, prefs.getLong("accuSleepMillis", -1));
    }
}
