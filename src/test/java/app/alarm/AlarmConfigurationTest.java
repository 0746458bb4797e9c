package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import app.activities.AlarmClocksFragment;
import app.dream.DreamRecord;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.AlarmConfigurationActivity;
import com.briteria.activities.MainActivity;
import com.briteria.activities.PlayListImageSoundActivity;
import com.briteria.dialogs.DialogAlarmBasis;
import com.briteria.dialogs.DialogAlarmFadeInDurationOffsetPulse;
import com.briteria.dialogs.DialogAlarmLabel;
import com.briteria.dialogs.DialogAlarmRepeat;
import com.briteria.dialogs.DialogAlarmTimePicker;
import com.briteria.dialogs.DialogAlarmVolumeBrightness;
import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.function.Consumer;

/** New and edited alarms: AlarmConfigurationActivity, its dialogs, saving, and the purchase checks. */
@RunWith(RobolectricTestRunner.class)
public class AlarmConfigurationTest {

    private MainActivity main;
    private AlarmConfigurationActivity config;
    private ShadowActivity.IntentForResult opened;

    @Before
    public void setUp() {
        TestAlarms.reset();
        shadowOf(TestAlarms.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void newAlarmSetThroughEveryDialogIsSavedAndListed() {
        main = TestAlarms.openAlarmTab();
        open(R.id.btnAddAlarm);
        config.findViewById(R.id.rbExpert).performClick();

        dialog(R.id.LinearLayoutAlarmLabel, DialogAlarmLabel.class, d -> ((EditText) d.findViewById(R.id.etLabel)).setText("Work"));
        dialog(R.id.LinearLayoutTimeSetting, DialogAlarmTimePicker.class, d -> {
            ((TimePicker) d.findViewById(R.id.tpTime)).setHour(6);
            ((TimePicker) d.findViewById(R.id.tpTime)).setMinute(30);
        });
        dialog(R.id.LinearLayoutRepeat, DialogAlarmRepeat.class, d -> {
            d.findViewById(R.id.rbRepeat).performClick();
            d.findViewById(R.id.rlSaturday).performClick();
            d.findViewById(R.id.rlSunday).performClick();
            d.findViewById(R.id.rlRepeatEveryOtherWeekStartingThisWeek).performClick();
        });
        dialog(R.id.LinearLayoutBedtimeNotificationEdit, DialogAlarmTimePicker.class, d -> {
            d.findViewById(R.id.swBedtimeNotification).performClick();
            seek(d, R.id.sbBedtimeNotificationFullCycles, 4);
            seek(d, R.id.sbBedtimeNotificationPrepTime, 15);
        });
        dialog(R.id.llTriggerMode, DialogAlarmBasis.class, d -> d.findViewById(R.id.rbComponent).performClick());

        config.findViewById(R.id.LinearLayoutBrightlightSwitch).performClick();
        picked(R.id.LinearLayoutBrightlightScreen, "image", "Beach", "/sdcard/beach.jpg");
        dialog(R.id.LinearLayoutBrightlightBrightness, DialogAlarmVolumeBrightness.class, d -> seek(d, R.id.sbVolume, 60));
        dialog(R.id.LinearLayoutBrightlightFadeIn, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 9));
        dialog(R.id.LinearLayoutBrightlightBasis, DialogAlarmBasis.class, d -> {
            d.findViewById(R.id.rlCycle).performClick();
            ((CheckBox) d.findViewById(R.id.cbLast)).setChecked(true);
            ((CheckBox) d.findViewById(R.id.cbFirst)).setChecked(true);
        });

        config.findViewById(R.id.LinearLayoutNatureSoundSwitch).performClick();
        picked(R.id.LinearLayoutNatureSoundSelection, "sound", "Birds", "/sdcard/birds.mp3");
        dialog(R.id.LinearLayoutNatureSoundVolume, DialogAlarmVolumeBrightness.class, d -> seek(d, R.id.sbVolume, 40));
        dialog(R.id.LinearLayoutNatureSoundDuration, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 300));
        dialog(R.id.LinearLayoutNatureSoundOffset, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 126));

        config.findViewById(R.id.LinearLayoutVibrationSwitch).performClick();
        dialog(R.id.LinearLayoutVibrationScheme, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 1));
        dialog(R.id.LinearLayoutVibrationIntensity, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 2));
        dialog(R.id.LinearLayoutVibrationOffset, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 102));

        config.findViewById(R.id.LinearLayoutRingtoneSwitch).performClick();
        picked(R.id.LinearLayoutRingtoneTune, "music", "Bell", "content://media/external/audio/media/7");
        dialog(R.id.LinearLayoutRingtoneVolume, DialogAlarmVolumeBrightness.class, d -> seek(d, R.id.sbVolume, 50));
        dialog(R.id.LinearLayoutRingtoneBasis, DialogAlarmBasis.class, d -> {
            d.findViewById(R.id.rlSmart).performClick();
            seek(d, R.id.sbTolerance, 24);
            seek(d, R.id.sbSensitivity, 80);
        });
        save();

        DreamRecord alarm = SleepStore.getInstance().alarms.get(0);
        assertEquals("Work|Mo, Tu, We, Th, Fr - odd weeks only|1,4,15|1,0|0,1",
                alarm.name + "|" + alarm.notes + "|" + alarm.sleepLevel + "," + alarm.deepLevel + "," + alarm.remSize
                        + "|" + alarm.awake + "," + alarm.score + "|" + alarm.interruptions + "," + alarm.disruptions);
        assertEquals("1,Beach:::/sdcard/beach.jpg,60,90,cycle,Last, First, ,120", alarm.pleasantness + "," + alarm.source + ","
                + alarm.startIndex + "," + alarm.duration + "," + alarm.location + "," + alarm.comment + "," + alarm.latency);
        assertEquals("1,Birds:::/sdcard/birds.mp3,50,300,126,exact", alarm.sleepMinutes + "," + alarm.description + ","
                + alarm.recallCount + "," + alarm.distance + "," + alarm.clarityScore + "," + alarm.tagList);
        assertEquals("1,2,3,102,exact", alarm.sequence + "," + alarm.extra + "," + alarm.flag + "," + alarm.rating + "," + alarm.theme);
        assertEquals("1,Bell:::content://media/external/audio/media/7,60,smart,25,80", alarm.control + "," + alarm.dreamText + ","
                + alarm.ageCode + "," + alarm.tagName + "," + alarm.wakeTime + "," + alarm.bedtime);
        // the vibration starts 3 min early, so does the stored time; the card shows the time set
        assertEquals((6 * 60 + 27) * 60000L, alarm.endTime % 86400000L);
        String card = AlarmListTest.texts(AlarmListTest.row(0));
        assertTrue(card, card.contains("|06:30|Work|Mo, Tu, We, Th, Fr (Odd weeks)|On|"));
        // the notice's last choice is the next alarm's default
        assertEquals(4, TestAlarms.context().getSharedPreferences("sleep", 0).getInt("bedtimeNotificationFullCycles", 0));
        assertEquals(15, TestAlarms.context().getSharedPreferences("sleep", 0).getInt("bedtimeNotificationPrepTime", 0));
    }

    @Test
    public void editKeepsEveryValueAndZeroOffsetsMoveTheTimeBack() throws Exception {
        long time = (System.currentTimeMillis() / 60000 + 120) * 60000;
        long id = TestAlarms.insert("Work", time, "Mo, We", 1, "cycle", "exact", "smart", "rem");
        DreamRecord before = TestAlarms.stored(id);
        main = TestAlarms.openAlarmTab();
        open(R.id.llEditAlarm);

        dialog(R.id.LinearLayoutBrightlightOffset, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 120));
        dialog(R.id.LinearLayoutVibrationOffset, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 120));
        assertEquals("0 min : 0 sec", ((TextView) config.findViewById(R.id.tvVibrationOffset)).getText().toString());
        assertEquals("+1 min : 0 sec", ((TextView) config.findViewById(R.id.tvNatureSoundOffset)).getText().toString());
        save();

        DreamRecord after = TestAlarms.stored(id);
        for (Field field : DreamRecord.class.getFields()) {
            if (!field.getName().matches("startTime|endTime|latency|rating")) assertEquals(field.getName(), field.get(before), field.get(after));
        }
        assertEquals(120, after.latency);
        assertEquals(120, after.rating);
        // no element starts early any more: the alarm is stored at the time the card showed
        assertEquals(before.endTime + 180000, after.endTime);
        String card = AlarmListTest.texts(AlarmListTest.row(0));
        assertTrue(card, card.contains("|" + new SimpleDateFormat("HH:mm").format(time + 180000) + "|Work|"));
    }

    @Test
    public void unpaidSecondAlarmAndExpertModeLeadToTheOffer() {
        TestAlarms.insert("Work", System.currentTimeMillis() + 3600000, "every day", 0, "exact", "exact", "exact", "exact");
        // the two weeks of trial are over
        TestAlarms.context().getSharedPreferences("sleep", 0).edit().putLong("firstStartTime", System.currentTimeMillis() - 15 * 86400000L).commit();
        main = TestAlarms.openAlarmTab();

        main.findViewById(R.id.btnAddAlarm).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.purchase), ShadowToast.getTextOfLatestToast());

        // the stored alarm was made in expert mode; opening it now offers the purchase instead
        open(R.id.llEditAlarm);
        assertEquals(View.VISIBLE, config.findViewById(R.id.llPurchase).getVisibility());
        assertEquals(2, config.difficultyMode);
        ShadowToast.reset();
        config.findViewById(R.id.llPurchase).performClick();
        shadowOf(main).receiveResult(opened.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertEquals(main.getString(R.string.purchase), ShadowToast.getTextOfLatestToast());
    }

    /** Taps a view of the alarm tab (or its first card) and opens the alarm editor it starts. */
    private void open(int viewId) {
        View view = viewId == R.id.btnAddAlarm ? main.findViewById(viewId) : AlarmListTest.row(0).findViewById(viewId);
        view.performClick();
        opened = shadowOf(main).getNextStartedActivityForResult();
        config = Robolectric.buildActivity(AlarmConfigurationActivity.class, opened.intent).setup().get();
    }

    /** Taps an editor row, works the dialog it opens, presses Set and hands the result back. */
    private <T extends Activity> void dialog(int row, Class<T> type, Consumer<T> edit) {
        config.findViewById(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T dialog = Robolectric.buildActivity(type, started.intent).setup().get();
        edit.accept(dialog);
        dialog.findViewById(R.id.btSet).performClick();
        shadowOf(config).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Taps a source row; the picker answers as it does for the chosen title and path. */
    private void picked(int row, String type, String title, String path) {
        config.findViewById(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(PlayListImageSoundActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(type, started.intent.getStringExtra("type"));
        shadowOf(config).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("title", title).putExtra("path", path));
    }

    private void save() {
        config.findViewById(R.id.btSave).performClick();
        assertTrue(config.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void seek(Activity dialog, int id, int progress) {
        ((SeekBar) dialog.findViewById(id)).setProgress(progress);
    }
}
