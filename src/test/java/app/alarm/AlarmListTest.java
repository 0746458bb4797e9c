package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.activities.AlarmClocksFragment;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.AlarmActivity;
import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;

/** The alarm tab: cards, the on/off switch, expansion and the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    private final long time = (System.currentTimeMillis() / 60000 + 120) * 60000;

    @Before
    public void setUp() {
        TestAlarms.reset();
    }

    @Test
    public void cardShowsTimeLabelRepeatAndEachElement() {
        TestAlarms.insert("Work", time, "Mo, Tu", 1, "cycle", "exact", "smart", "rem");
        TestAlarms.openAlarmTab();

        row(0).findViewById(R.id.llShow).performClick();
        String card = texts(row(0));
        // the earliest offset (vibration, -3 min) moves the start; the card shows the time the user set
        assertTrue(card, card.contains("|" + new SimpleDateFormat("HH:mm").format(time + 180000) + "|Work|Mo, Tu|On|"));
        assertTrue(card, card.contains("|(Sunrise)|Basis cycle completion \n  (Last cycle, 1)|-1 min Offset, 2 min Fade|5 min|"));
        assertTrue(card, card.contains("|(Birds)|Basis exact time|+1 min Offset, 30 sec Fade|10 min|"));
        assertTrue(card, card.contains("|(Bell)|Basis rem onset \n  (4)|10 sec Fade|Duration not limited|"));
        assertTrue(card, card.contains("|(2/3)|Basis smart alarm \n  (Medium, max « 20 min)|-3 min Offset, 40 sec Fade|2 min|"));
    }

    @Test
    public void switchStoresTheStateAndReschedules() {
        long id = TestAlarms.insert("Work", time, "every day", 0, "exact", "exact", "exact", "exact");
        SleepDatabase.getInstance(TestAlarms.context()).setAlarmAlways(id, 0);
        TestAlarms.openAlarmTab();
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) TestAlarms.context().getSystemService(Context.ALARM_SERVICE));

        row(0).findViewById(R.id.llAlarmState).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, TestAlarms.stored(id).awake);
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());

        // a tracking-only alarm asks first; Back leaves it off
        row(0).findViewById(R.id.llAlarmState).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(((SwitchCompat) row(0).findViewById(R.id.swAlarmState)).isChecked());
        assertEquals("Off", ((TextView) row(0).findViewById(R.id.tvAlarmState)).getText().toString());
        assertEquals(0, TestAlarms.stored(id).awake);

        // "change" makes it a real alarm and switches it on
        row(0).findViewById(R.id.llAlarmState).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, TestAlarms.stored(id).awake);
        assertEquals(1, TestAlarms.stored(id).quality);
        assertEquals(time, alarmManager.getNextScheduledAlarm().triggerAtTime);
        assertNotNull(shadowOf((NotificationManager) TestAlarms.context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void deleteRemovesTheCardAndExpansionIsStored() {
        long first = TestAlarms.insert("First", time, "every day", 0, "exact", "exact", "exact", "exact");
        long second = TestAlarms.insert("Second", time + 3600000, "every day", 0, "exact", "exact", "exact", "exact");
        SleepStore.getInstance().rescheduleAlarms(TestAlarms.context());
        TestAlarms.openAlarmTab();

        row(0).findViewById(R.id.llEditAlarm).performLongClick();
        fragment().onContextItemSelected(new RoboMenuItem(R.id.menu_delete_one_alarm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(TestAlarms.stored(first));
        assertEquals(1, AlarmClocksFragment.alarmList.getAdapter().getItemCount());
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) TestAlarms.context().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals(second + 1000, shadowOf(alarmManager.peekNextScheduledAlarm().operation).getRequestCode());

        row(0).findViewById(R.id.llShow).performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.llDetails).getVisibility());
        assertEquals(1, TestAlarms.stored(second).heartRate);
        row(0).findViewById(R.id.llHide).performClick();
        assertEquals(0, TestAlarms.stored(second).heartRate);
    }

    @Test
    public void testAlarmRingsWithinASecond() {
        long id = TestAlarms.insert("Work", time, "every day", 0, "exact", "exact", "exact", "exact");
        TestAlarms.openAlarmTab();

        row(0).findViewById(R.id.llEditAlarm).performLongClick();
        fragment().onContextItemSelected(new RoboMenuItem(R.id.menu_test_alarm));
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) TestAlarms.context().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarmManager.peekNextScheduledAlarm();
        assertTrue(next.triggerAtTime - System.currentTimeMillis() < 1000);

        alarmManager.fireAlarm(next);
        ShadowLooper.idleMainLooper();
        Intent ringing = shadowOf(TestAlarms.context()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), ringing.getComponent().getClassName());
        assertEquals(id, ringing.getLongExtra("alarmId", -1));
    }

    static AlarmClocksFragment fragment() {
        return (AlarmClocksFragment) com.briteria.activities.MainActivity.viewPager.getAdapter()
                .instantiateItem(com.briteria.activities.MainActivity.viewPager, 1);
    }

    static View row(int position) {
        AlarmClocksFragment.alarmList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        AlarmClocksFragment.alarmList.layout(0, 0, 1080, 4000);
        return AlarmClocksFragment.alarmList.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The visible texts of a card, in order, each followed by "|". */
    static String texts(View view) {
        StringBuilder out = new StringBuilder("|");
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() != View.GONE) collect(child, out);
            }
        }
    }
}
