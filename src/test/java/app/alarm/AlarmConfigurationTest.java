/*
 * Robolectric tests of the alarm editor, AlarmConfigurationActivity, opened from MainActivity's
 * alarm tab. open() taps a tab view and builds the editor from the intent it started. dialog() and
 * picked() tap an editor row, answer the dialog or picker it starts and hand the result back to
 * the editor, and save() presses Save and hands the editor's result to MainActivity. The fields
 * main, config and opened carry that state between helpers, so a test sets main and calls open
 * before any dialog, picked or save call. Storage permission is granted before each test.
 */
package app.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.*;

import app.dream.DreamRecord;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.*;
import com.briteria.dialogs.*;
import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.Consumer;

/** New and edited alarms: AlarmConfigurationActivity, its dialogs, saving, and the purchase checks. */
@RunWith(RobolectricTestRunner.class)
public class AlarmConfigurationTest extends AlarmTest {

    /**
     * Set by each test from openAlarmTab.
     */
    private MainActivity main;
    /**
     * The editor built by open, and the target of dialog, picked and save.
     */
    private AlarmConfigurationActivity config;
    /**
     * The editor's launch, kept so its result can be delivered back to main.
     */
    private ShadowActivity.IntentForResult opened;

    @Before
    public void grantStorage() {
        // Granted up front so card taps open the editor at once; the permission test denies it
        // again.
        shadowOf(context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void newAlarmSetThroughTheDialogsIsSavedAndListed() {
        main = openAlarmTab();
        open(main.findViewById(R.id.btnAddAlarm));
        // Expert mode, saved as alarmExpert 1 below.
        config.findViewById(R.id.rbExpert).performClick();
        dialog(R.id.LinearLayoutAlarmLabel, DialogAlarmLabel.class, d -> ((EditText) d.findViewById(R.id.etLabel)).setText("Work"));
        dialog(R.id.LinearLayoutTimeSetting, DialogAlarmTimePicker.class, d -> {
            ((TimePicker) d.findViewById(R.id.tpTime)).setHour(6);
            ((TimePicker) d.findViewById(R.id.tpTime)).setMinute(30);
        });
        // The saved repetition lists Monday to Friday in odd weeks, so the Saturday and Sunday
        // taps clear those two days.
        dialog(R.id.LinearLayoutRepeat, DialogAlarmRepeat.class, d -> {
            d.findViewById(R.id.rbRepeat).performClick();
            d.findViewById(R.id.rlSaturday).performClick();
            d.findViewById(R.id.rlSunday).performClick();
            d.findViewById(R.id.rlRepeatEveryOtherWeekStartingThisWeek).performClick();
        });
        // Switch on, 4 full cycles and 15 min of preparation, saved as 1,4,15 and kept as the
        // defaults checked at the end.
        dialog(R.id.LinearLayoutBedtimeNotificationEdit, DialogAlarmTimePicker.class, d -> {
            d.findViewById(R.id.swBedtimeNotification).performClick();
            seek(d, R.id.sbBedtimeNotificationFullCycles, 4);
            seek(d, R.id.sbBedtimeNotificationPrepTime, 15);
        });
        // The component basis is saved as basisGlobal 0.
        dialog(R.id.llTriggerMode, DialogAlarmBasis.class, d -> d.findViewById(R.id.rbComponent).performClick());
        config.findViewById(R.id.LinearLayoutBrightlightSwitch).performClick();
        // The picker's answer is saved as title:::path.
        picked(R.id.LinearLayoutBrightlightScreen, "image", "Beach", "/sdcard/beach.jpg");
        dialog(R.id.LinearLayoutBrightlightBrightness, DialogAlarmVolumeBrightness.class, d -> seek(d, R.id.sbVolume, 60));
        config.findViewById(R.id.LinearLayoutNatureSoundSwitch).performClick();
        picked(R.id.LinearLayoutNatureSoundSelection, "sound", "Birds", "/sdcard/birds.mp3");
        // Progress 40 is saved as a nature-sound volume of 50, and tolerance 24 likewise as 25,
        // while brightness 60 and sensitivity 80 are saved as set.
        dialog(R.id.LinearLayoutNatureSoundVolume, DialogAlarmVolumeBrightness.class, d -> seek(d, R.id.sbVolume, 40));
        dialog(R.id.LinearLayoutNatureSoundDuration, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 300));
        config.findViewById(R.id.LinearLayoutVibrationSwitch).performClick();
        // Progress 120 reads as a zero offset in the next test, and 102 starts the vibration 3 min
        // early: 18 steps for 180 s.
        dialog(R.id.LinearLayoutVibrationOffset, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 102));
        config.findViewById(R.id.LinearLayoutRingtoneSwitch).performClick();
        picked(R.id.LinearLayoutRingtoneTune, "music", "Bell", "content://media/external/audio/media/7");
        dialog(R.id.LinearLayoutRingtoneBasis, DialogAlarmBasis.class, d -> {
            d.findViewById(R.id.rlSmart).performClick();
            seek(d, R.id.sbTolerance, 24);
            seek(d, R.id.sbSensitivity, 80);
        });
        save();

        DreamRecord a = SleepStore.getInstance().alarms.get(0);
        // One joined string per group, so a failure shows every value at once.
        assertEquals("Work|Mo, Tu, We, Th, Fr - odd weeks only|1,4,15|1,0,1", a.label + "|" + a.repetition + "|" + a.bedtimeNotification + ","
                + a.bedtimeNotificationFullCycles + "," + a.bedtimeNotificationPrepTime + "|" + a.powerOn + "," + a.basisGlobal + "," + a.alarmExpert);
        assertEquals("1,Beach:::/sdcard/beach.jpg,60|1,Birds:::/sdcard/birds.mp3,50,300|1,102|1,Bell:::content://media/external/audio/media/7,smart,25,80",
                a.brightlightOn + "," + a.brightlightImage + "," + a.brightlightBrightness + "|" + a.natureSoundOn + "," + a.natureSound + "," + a.natureSoundVolume + ","
                + a.natureSoundDuration + "|" + a.vibrationOn + "," + a.vibrationOffset + "|" + a.ringtoneOn + "," + a.ringtone + "," + a.ringtoneBasis + "," + a.ringtoneTolerance + "," + a.ringtoneSensitivity);
        // the vibration starts 3 min early, so does the stored time; the card shows the time set
        assertEquals((6 * 60 + 27) * 60000L, a.wakingTimeUtc % 86400000L);
        assertTrue(texts(row(0)).startsWith("06:30|Work|Mo, Tu, We, Th, Fr (Odd weeks)|On|"));
        // the notice's last choice is the next alarm's default
        assertEquals(4, context().getSharedPreferences("sleep", 0).getInt("bedtimeNotificationFullCycles", 0));
        assertEquals(15, context().getSharedPreferences("sleep", 0).getInt("bedtimeNotificationPrepTime", 0));
    }

    @Test
    public void editKeepsEveryValueAndZeroOffsetsMoveTheTimeBack() throws Exception {
        // Whole minutes, two hours ahead: dividing by 60000 drops the seconds, 120 is added, and
        // the product is milliseconds again.
        long time = (System.currentTimeMillis() / 60000 + 120) * 60000;
        long id = insert("Work", time, "Mo, We", 1, "cycle", "exact", "smart", "rem");
        // A snapshot of every field before the edit.
        DreamRecord before = stored(id);
        main = openAlarmTab();
        open(row(0).findViewById(R.id.llEditAlarm));

        // Progress 120 on both offsets means zero, as the label check shows.
        dialog(R.id.LinearLayoutBrightlightOffset, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 120));
        dialog(R.id.LinearLayoutVibrationOffset, DialogAlarmFadeInDurationOffsetPulse.class, d -> seek(d, R.id.sbTime, 120));
        assertEquals("0 min : 0 sec", ((TextView) config.findViewById(R.id.tvVibrationOffset)).getText().toString());
        // The nature sound offset, left untouched, keeps its +1 min.
        assertEquals("+1 min : 0 sec", ((TextView) config.findViewById(R.id.tvNatureSoundOffset)).getText().toString());
        save();

        DreamRecord after = stored(id);
        // Every public field of DreamRecord is compared except the two times and the two offsets
        // the edit changed, with the field name as the failure message.
        for (Field field : DreamRecord.class.getFields()) {
            if (!field.getName().matches("wakingTime|wakingTimeUtc|brightlightOffset|vibrationOffset")) assertEquals(field.getName(), field.get(before), field.get(after));
        }
        // no element starts early any more: the alarm is stored at the time the card showed
        assertEquals(before.wakingTimeUtc + 180000, after.wakingTimeUtc);
        // The card shows the old time plus 3 min in local HH:mm.
        assertTrue(texts(row(0)).startsWith(new SimpleDateFormat("HH:mm").format(time + 180000) + "|Work|"));
    }

    @Test
    public void aTimerTurnedBackIntoATimeOfDayStartsAtTheLocalHour() {
        TimeZone zone = TimeZone.getDefault();
        // Five hours from UTC, so the local hour and the UTC hour differ.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            main = openAlarmTab();
            open(main.findViewById(R.id.btnAddAlarm));
            dialog(R.id.LinearLayoutTimeSetting, DialogAlarmTimePicker.class, d -> {
                // Timer mode with 1 hour set.
                d.findViewById(R.id.rbTimer).performClick();
                ((TimePicker) d.findViewById(R.id.tpTime)).setHour(1);
            });
            // Switched back to time of day, the shown hour must be the current local hour.
            dialog(R.id.LinearLayoutTimeSetting, DialogAlarmTimePicker.class, d -> d.findViewById(R.id.rbTimeOfDay).performClick());
            assertEquals(new SimpleDateFormat("HH").format(System.currentTimeMillis()),
                    ((TextView) config.findViewById(R.id.tvTime)).getText().toString().substring(0, 2));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cardTapAsksForStorageFirstAndOpensTheAlarmOnceGranted() {
        // Denied, so the tap must ask first.
        shadowOf(context()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        insert("Work", System.currentTimeMillis() + 3600000, "every day");
        main = openAlarmTab();

        // Robolectric records the permission request as an activity started for a result with this
        // action.
        row(0).findViewById(R.id.llEditAlarm).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is delivered by hand, with the code and permissions the activity asked for.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AlarmConfigurationActivity.class.getName(), editor.getComponent().getClassName());
        // 0 in "new" goes with editing an existing card.
        assertEquals(0, editor.getIntExtra("new", -1));
    }

    @Test
    public void unpaidSecondAlarmAndExpertModeLeadToTheOffer() {
        // With one alarm stored, the add button asks for a second.
        insert("Work", System.currentTimeMillis() + 3600000, "every day");
        // the two weeks of trial are over
        context().getSharedPreferences("sleep", 0).edit().putLong("firstStartTime", System.currentTimeMillis() - 15 * 86400000L).commit();
        main = openAlarmTab();

        main.findViewById(R.id.btnAddAlarm).performClick();
        // No editor starts; an alert appears instead.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Its positive button starts the purchase, which shows the purchase toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.purchase), ShadowToast.getTextOfLatestToast());

        // the stored alarm was made in expert mode; opening it now offers the purchase instead
        ShadowToast.reset();
        open(row(0).findViewById(R.id.llEditAlarm));
        assertEquals(View.VISIBLE, config.findViewById(R.id.llPurchase).getVisibility());
        // 2 is the mode of the stored expert alarm.
        assertEquals(2, config.difficultyMode);
        config.findViewById(R.id.llPurchase).performClick();
        // The purchase click ends the editor with a result that main handles, giving the same
        // toast.
        shadowOf(main).receiveResult(opened.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertEquals(main.getString(R.string.purchase), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeDialogLeftWithBackStopsThePreviewAndPutsTheVolumeBack() {
        // Every media source reports a 60 s length and no preparation delay, so playback starts at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // Music volume is 3 before the dialog, to check it is put back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<DialogAlarmVolumeBrightness> dialog = Robolectric.buildActivity(DialogAlarmVolumeBrightness.class, new Intent()
                .putExtra("volume", 80).putExtra("type", "ringtone").putExtra("path", "Bell:::/sdcard/bell.mp3")).setup();
        dialog.get().findViewById(R.id.ibPlay).performClick();
        assertTrue(dialog.get().mediaPlayer.isPlaying());

        // Back, then the rest of the lifecycle down to destroy.
        dialog.get().onBackPressed();
        dialog.pause().stop().destroy();
        // END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(dialog.get().mediaPlayer).getState());
        // The volume set before the preview is back.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Taps a view of the alarm tab and opens the alarm editor it starts. */
    private void open(View view) {
        view.performClick();
        // Kept for save and for receiveResult.
        opened = shadowOf(main).getNextStartedActivityForResult();
        // setup runs create, start and resume, so the editor's views are ready for clicks.
        config = Robolectric.buildActivity(AlarmConfigurationActivity.class, opened.intent).setup().get();
    }

    /** Taps an editor row, works the dialog it opens, presses Set and hands the result back. */
    private <T extends Activity> void dialog(int row, Class<T> type, Consumer<T> edit) {
        config.findViewById(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
        // Fails early if the row opens another dialog.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T dialog = Robolectric.buildActivity(type, started.intent).setup().get();
        edit.accept(dialog);
        dialog.findViewById(R.id.btSet).performClick();
        // Hands the dialog's result to the editor's result handling.
        shadowOf(config).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Taps a source row; the picker answers with the chosen title and path. */
    private void picked(int row, String type, String title, String path) {
        config.findViewById(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
        // Every source row opens the same picker, told by the type extra what to list.
        assertEquals(PlayListImageSoundActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(type, started.intent.getStringExtra("type"));
        // Answers with RESULT_OK and the chosen title and path.
        shadowOf(config).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("title", title).putExtra("path", path));
    }

    private void save() {
        config.findViewById(R.id.btSave).performClick();
        // Hands the editor's result to main, after which the alarm is in the store and the list.
        shadowOf(main).receiveResult(opened.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        // Runs queued work so the list shows the new or changed card.
        ShadowLooper.idleMainLooper();
    }

    /**
     * setProgress from code reaches the bar's listener with fromUser false.
     */
    private static void seek(Activity dialog, int id, int progress) {
        ((SeekBar) dialog.findViewById(id)).setProgress(progress);
    }
}
