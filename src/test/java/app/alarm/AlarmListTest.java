/*
 * Robolectric tests drive the alarm tab of MainActivity through the views of its alarm list. Each
 * test stores rows with the shared insert helper, opens the tab, and then clicks or long-presses
 * row views. It then checks the texts on the card, the stored DreamRecord, the shadow
 * AlarmManager's scheduled alarms and notification 1. Dialogs are answered through
 * ShadowAlertDialog, and queued main-looper work is run with ShadowLooper before any state is
 * read.
 */
package app.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;

import app.activities.AlarmClocksFragment;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.AlarmActivity;
import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;

/** The alarm tab: cards, the on/off switch, expansion and the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest extends AlarmTest {

    /**
     * Integer division drops the seconds, so the alarm starts on a whole minute two hours ahead
     * and the formatted card minutes match exactly. For example, at minute 1000 plus 30 s the
     * value is (1000 + 120) × 60000.
     */
    private final long time = (System.currentTimeMillis() / 60000 + 120) * 60000;

    @Test
    public void cardShowsTimeLabelRepeatAndEachElement() {
        // Bedtime notice is on, and the bases go to the elements in insert's order: bright light
        // "cycle", nature sound "exact", vibration "smart", ringtone "rem". The card lists them as
        // light, nature sound, ringtone, then vibration.
        insert("Work", time, "Mo, Tu", 1, "cycle", "exact", "smart", "rem");
        openAlarmTab();
        // Expands the card; texts skips GONE views, so the details count only once shown.
        row(0).findViewById(R.id.llShow).performClick();

        String card = texts(row(0));
        // the vibration starts 3 min early, so does the alarm; the card shows the time set
        assertTrue(card, card.startsWith(new SimpleDateFormat("HH:mm").format(time + 180000) + "|Work|Mo, Tu|On|"));
        // Durations follow insert's values: 300 s reads as 5 min, 600 s as 10 min, 120 s as 2 min,
        // and 0 as "Duration not limited".
        assertTrue(card, card.contains("|(Sunrise)|Basis cycle completion \n  (Last cycle, 1)|-1 min Offset, 2 min Fade|5 min|"));
        assertTrue(card, card.contains("|(Birds)|Basis exact time|+1 min Offset, 30 sec Fade|10 min|"));
        assertTrue(card, card.contains("|(Bell)|Basis rem onset \n  (4)|10 sec Fade|Duration not limited|"));
        assertTrue(card, card.contains("|(2/3)|Basis smart alarm \n  (Medium, max « 20 min)|-3 min Offset, 40 sec Fade|2 min|"));
    }

    @Test
    public void switchStoresTheStateAndReschedules() {
        // setAlarmAlways(id, 0) turns the alarm into the tracking-only kind that the later clicks
        // ask about.
        long id = insert("Work", time, "every day");
        SleepDatabase.getInstance(context()).setAlarmAlways(id, 0);
        openAlarmTab();

        // The first click switches the stored alarm off, so nothing is left scheduled.
        row(0).findViewById(R.id.llAlarmState).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, stored(id).powerOn);
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());

        // a tracking-only alarm asks first; Back leaves it off
        row(0).findViewById(R.id.llAlarmState).performClick();
        // A Back key press on the dialog cancels it without choosing a button.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(((Checkable) row(0).findViewById(R.id.swAlarmState)).isChecked());
        assertTrue(texts(row(0)).contains("|Off|"));
        assertEquals(0, stored(id).powerOn);
        // and so does a touch outside the question
        row(0).findViewById(R.id.llAlarmState).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(((Checkable) row(0).findViewById(R.id.swAlarmState)).isChecked());

        // "change" makes it a real alarm and switches it on
        row(0).findViewById(R.id.llAlarmState).performClick();
        // The negative button is the "change" choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, stored(id).powerOn);
        assertEquals(1, stored(id).alwaysOn);
        // The ring is scheduled at the stored start, the vibration's -3 min, not at the time shown
        // on the card.
        assertEquals(time, alarmManager().getNextScheduledAlarm().triggerAtTime);
        assertNotNull(notifications().getNotification(1));
    }

    @Test
    public void deleteRemovesTheCardAndItsAlarmAndExpansionIsStored() {
        // The two alarms lie an hour apart. They are scheduled before the tab opens, so the delete
        // can be seen to cancel exactly one of them.
        long first = insert("First", time, "every day");
        long second = insert("Second", time + 3600000, "every day");
        SleepStore.getInstance().rescheduleAlarms(context());
        openAlarmTab();

        // The long press opens the row's context menu; the chosen item is then passed straight to
        // the fragment.
        row(0).findViewById(R.id.llEditAlarm).performLongClick();
        fragment().onContextItemSelected(new RoboMenuItem(R.id.menu_delete_one_alarm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(stored(first));
        assertEquals(1, AlarmClocksFragment.alarmList.getAdapter().getItemCount());
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        // The request code is alarm id + 1000, so it shows that the remaining PendingIntent
        // belongs to the second alarm.
        assertEquals(second + 1000, shadowOf(alarmManager().peekNextScheduledAlarm().operation).getRequestCode());

        row(0).findViewById(R.id.llShow).performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.llDetails).getVisibility());
        // The expansion state is written to the row at once: 1 on show, 0 on hide.
        assertEquals(1, stored(second).alarmExpansion);
        row(0).findViewById(R.id.llHide).performClick();
        assertEquals(0, stored(second).alarmExpansion);
    }

    @Test
    public void testAlarmRingsWithinASecond() {
        long id = insert("Work", time, "every day");
        openAlarmTab();

        row(0).findViewById(R.id.llEditAlarm).performLongClick();
        fragment().onContextItemSelected(new RoboMenuItem(R.id.menu_test_alarm));
        ShadowAlarmManager.ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
        // The test alarm is set less than a second ahead instead of at the stored time.
        assertTrue(next.triggerAtTime - System.currentTimeMillis() < 1000);

        // Firing the alarm delivers its PendingIntent. Idling runs the receiver, which starts
        // AlarmActivity with the row's alarmId.
        alarmManager().fireAlarm(next);
        ShadowLooper.idleMainLooper();
        Intent ringing = shadowOf(context()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), ringing.getComponent().getClassName());
        assertEquals(id, ringing.getLongExtra("alarmId", -1));
    }

    private static AlarmClocksFragment fragment() {
        // Asks the pager's adapter for position 1, the alarm tab that openAlarmTab selected, so
        // the menu item reaches the fragment that holds the rows.
        return (AlarmClocksFragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, 1);
    }
}
