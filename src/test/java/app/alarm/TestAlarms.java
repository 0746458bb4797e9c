package app.alarm;

import android.app.Application;

import app.database.SleepDatabase;
import app.dream.DreamRecord;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.TimeZone;

/** Alarm rows for the alarm tests, stored as AlarmConfigurationActivity stores them. */
final class TestAlarms {

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh store, the intro done, 24-hour clock, and the permissions the add button asks for. */
    static void reset() {
        SleepStore._object = null;
        SleepDatabase.instance = null;
        context().getSharedPreferences("sleep", 0).edit().putBoolean("introShown", true).commit();
        ShadowSettings.set24HourTimeFormat(true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Stores an expert-mode alarm at the instant {@code time} with all four elements on: bright light
     * (offset -1 min), nature sound (+1 min), vibration (-3 min), ringtone (0). bases holds the
     * basis of bright light, nature sound, vibration and ringtone.
     */
    static long insert(String label, long time, String repeat, int bedtimeNotice, String... bases) {
        long wallTime = time + TimeZone.getDefault().getOffset(time);
        SleepDatabase.getInstance(context()).insertAlarm(label, time, wallTime, bedtimeNotice, 5, 20, 7, 0, 0, repeat, 1, 1, 0,
                1, "Sunrise:::/sdcard/sunrise.jpg", 80, 90, 300, 114, bases[0], 18, 40, "Last, First, ",
                1, "Birds:::/sdcard/birds.mp3", 70, 30, 600, 126, bases[1], 30, 50, "Second, ",
                1, 2, 3, 40, 120, 102, bases[2], 20, 60, "Third, ",
                1, "Bell:::content://media/external/audio/media/1", 60, 10, 0, 120, bases[3], 18, 70, "Fourth, ",
                1);
        long id = 0;
        for (DreamRecord alarm : SleepDatabase.getInstance(context()).getAlarms()) id = Math.max(id, alarm.id);
        return id;
    }

    static DreamRecord stored(long id) {
        for (DreamRecord alarm : SleepDatabase.getInstance(context()).getAlarms()) {
            if (alarm.id == id) return alarm;
        }
        return null;
    }

    /** Opens the app on the alarm tab, as a user does. */
    static MainActivity openAlarmTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        MainActivity.viewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
