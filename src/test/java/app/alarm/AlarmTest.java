/*
 * A shared base for the alarm tests. Before and after each test it resets Screens. Before each
 * test it also marks the intro as shown in the "sleep" preferences and sets a 24-hour clock and
 * overlay permission. Its helpers store alarm rows with a fixed element setup and find rows by id.
 * They also open the alarm tab, lay out the list to reach row views, flatten a view's visible
 * texts into one string, and return shadows of the alarm and notification managers.
 */
package app.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activities.Screens;
import app.activities.AlarmClocksFragment;
import app.database.SleepDatabase;
import app.dream.DreamRecord;

import com.briteria.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.TimeZone;

/** What the alarm tests share: a fresh store and database, alarm rows, and the alarm tab. */
abstract class AlarmTest {

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void resetStore() {
        Screens.reset();
        context().getSharedPreferences("sleep", 0).edit().putBoolean("introShown", true).commit();
        // A 24-hour clock makes the screens match the HH:mm and H:mm patterns the tests format.
        ShadowSettings.set24HourTimeFormat(true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void leaveTheFirstTab() {
        Screens.reset();
    }

    /**
     * Stores an expert-mode alarm as AlarmConfigurationActivity does, starting at {@code time}: bright
     * light -1 min, nature sound +1 min, vibration -3 min (the earliest), ringtone 0; bases in that order.
     */
    static long insert(String label, long time, String repeat, int bedtimeNotice, String... bases) {
        // The third value is time plus the default zone's offset at that instant, for example +
        // 3600000 in Berlin winter time. The offsets 114, 126, 102 and 120 show as -1, +1, -3 and
        // 0 min, which is 10-second steps around 120.
        SleepDatabase.getInstance(context()).insertAlarm(label, time, time + TimeZone.getDefault().getOffset(time), bedtimeNotice, 5, 20, 7, 0, 0, repeat, 1, 1, 0,
                1, "Sunrise:::/sdcard/sunrise.jpg", 80, 90, 300, 114, bases[0], 18, 40, "Last, First, ",
                1, "Birds:::/sdcard/birds.mp3", 70, 30, 600, 126, bases[1], 30, 50, "Second, ",
                1, 2, 3, 40, 120, 102, bases[2], 20, 60, "Third, ",
                1, "Bell:::content://media/external/audio/media/1", 60, 10, 0, 120, bases[3], 18, 70, "Fourth, ", 1);
        long id = 0;
        // The new id is taken as the largest id stored, so this relies on each insert getting a
        // higher id than any earlier row.
        for (DreamRecord alarm : SleepDatabase.getInstance(context()).getAlarms()) id = Math.max(id, alarm.id);
        return id;
    }

    static long insert(String label, long time, String repeat) {
        // The short form has bedtime notice off and every base set to "exact".
        return insert(label, time, repeat, 0, "exact", "exact", "exact", "exact");
    }

    static DreamRecord stored(long id) {
        for (DreamRecord alarm : SleepDatabase.getInstance(context()).getAlarms()) if (alarm.id == id) return alarm;
        // Returns null when no row has the id, which is how deletion is checked.
        return null;
    }

    static MainActivity openAlarmTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Position 1 is the alarm tab; idling lets the pager and list load their rows.
        MainActivity.viewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static View row(int position) {
        AlarmClocksFragment.alarmList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        // Measuring 1080 px wide and up to 4000 px tall and then laying out makes the list create
        // view holders. Only rows that fit have one.
        AlarmClocksFragment.alarmList.layout(0, 0, 1080, 4000);
        return AlarmClocksFragment.alarmList.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown texts of a view, in order, each followed by "|". */
    static String texts(View view) {
        // Empty TextViews add nothing. INVISIBLE children still count but GONE ones are skipped,
        // so "07:00" and "Work" give "07:00|Work|".
        String out = view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "|" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() != View.GONE) out += texts(child);
            }
        }
        return out;
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
