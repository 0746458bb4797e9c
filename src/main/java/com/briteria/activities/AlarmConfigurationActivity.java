/*
 * Lets the user create or edit one wake-up alarm built from up to four features: a light screen, a
 * nature sound, vibration and a ringtone. Each feature has its own fade-in, duration, offset and
 * trigger basis. onCreate either copies an existing alarm out of SleepStore by list index or fills
 * defaults for a new one, then binds every row to a toggle or to a picker activity started for a
 * result. onActivityResult writes each picker's answer back into the matching fields and labels.
 * The save button checks the form, and saveAlarm then adjusts it for the chosen difficulty,
 * inserts or updates the row through SleepDatabase, asks SleepStore to reschedule and closes with
 * RESULT_OK. Three difficulty radios decide which rows are visible, and the simple mode replaces
 * the full form with a step-by-step flow driven by the next and back buttons.
 */
package com.briteria.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.activities.SleepFragment;
import app.activities.StatisticsFragment;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;
import app.util.text.TextBuilder;
import app.util.LocaleHelper;

import com.briteria.dialogs.DialogAlarmBasis;
import com.briteria.dialogs.DialogAlarmFadeInDurationOffsetPulse;
import com.briteria.dialogs.DialogAlarmLabel;
import com.briteria.dialogs.DialogAlarmRepeat;
import com.briteria.dialogs.DialogAlarmTimePicker;
import com.briteria.dialogs.DialogAlarmVolumeBrightness;
import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps every form value in a public field so that the static helpers saveAlarm and resetFeatures
 * can work on an instance passed to them. On/off settings are ints holding 1 or 0 rather than
 * booleans, and the view fields are filled once by findViewById in onCreate before any listener
 * can use them.
 */
public class AlarmConfigurationActivity extends Activity {

    /**
     * Formats alarmTimeMillis for the time row. onCreate gives it the UTC zone because
     * timeToMillis stores the chosen hour and minute as UTC; formatting in the device zone would
     * shift the shown time by the zone offset.
     */
    public SimpleDateFormat timeFormat = null;
    public RadioButton expertRadio = null;
    public RadioButton advancedRadio = null;
    public RadioButton simpleRadio = null;
    /**
     * True only while onCreate restores the difficulty of an existing alarm by clicking a radio. A
     * radio listener that finds it true skips writing alarm_difficulty to the preferences and
     * clears it. When the expert check refuses, that listener leaves the flag set, and the
     * advanced listener it falls back to consumes it instead.
     */
    public Boolean difficultyRestoring = false;
    public LinearLayout sleepCycleLayout = null;
    public LinearLayout powerOnLayout = null;
    public LinearLayout alwaysLayout = null;
    public LinearLayout bedtimeNotificationEditLayout = null;
    public LinearLayout bedtimeNotificationSettingLayout = null;
    /**
     * The switches only mirror state. powerOn, alwaysOn, bedtimeNotificationOn and the four
     * feature On fields are what get stored, and the row click handlers update switch and field
     * together. sleepCycleSwitch has no field of its own: saveAlarm reads its checked state
     * directly.
     */
    public SwitchCompat powerSwitch = null;
    public SwitchCompat alwaysSwitch = null;
    public SwitchCompat bedtimeNotificationSwitch = null;
    public SwitchCompat sleepCycleSwitch = null;
    /**
     * Made visible only when the expert radio is refused; clicking it ends the activity with
     * RESULT_OK and a purchase extra of 1, without saving anything.
     */
    public LinearLayout purchaseLayout = null;
    public LinearLayout timeSettingLayout = null;
    public LinearLayout alarmLabelLayout = null;
    public LinearLayout repeatLayout = null;
    public LinearLayout brightlightSwitchLayout = null;
    public LinearLayout brightlightScreenLayout = null;
    public LinearLayout brightlightBrightnessLayout = null;
    public LinearLayout brightlightFadeInLayout = null;
    public LinearLayout brightlightDurationLayout = null;
    public LinearLayout brightlightOffsetLayout = null;
    public LinearLayout brightlightBasisLayout = null;
    public SwitchCompat brightlightSwitch = null;
    public LinearLayout natureSoundSwitchLayout = null;
    public LinearLayout natureSoundSelectionLayout = null;
    public LinearLayout natureSoundVolumeLayout = null;
    public LinearLayout natureSoundFadeInLayout = null;
    public LinearLayout natureSoundDurationLayout = null;
    public LinearLayout natureSoundOffsetLayout = null;
    public LinearLayout natureSoundBasisLayout = null;
    public SwitchCompat natureSoundSwitch = null;
    public LinearLayout vibrationSwitchLayout = null;
    public LinearLayout vibrationSchemeLayout = null;
    public LinearLayout vibrationIntensityLayout = null;
    public LinearLayout vibrationFadeInLayout = null;
    public LinearLayout vibrationDurationLayout = null;
    public LinearLayout vibrationOffsetLayout = null;
    public LinearLayout vibrationBasisLayout = null;
    public SwitchCompat vibrationSwitch = null;
    public LinearLayout ringtoneSwitchLayout = null;
    public LinearLayout ringtoneTuneLayout = null;
    public LinearLayout ringtoneVolumeLayout = null;
    public LinearLayout ringtoneFadeInLayout = null;
    public LinearLayout ringtoneDurationLayout = null;
    public LinearLayout ringtoneOffsetLayout = null;
    public LinearLayout ringtoneBasisLayout = null;
    public SwitchCompat ringtoneSwitch = null;
    /**
     * Row for one trigger basis shared by all features, used while basisGlobal is 1.
     * updateBasisRowVisibility makes it visible only in expert mode, and its picker reports back
     * under request code 56.
     */
    public LinearLayout triggerModeLayout = null;
    public TextView triggerModeText = null;
    public Button cancelButton = null;
    public Button saveButton = null;
    public Button nextButton = null;
    public Button backButton = null;
    /**
     * The private "sleep" preference file. It keeps the last chosen difficulty under
     * alarm_difficulty, the bedtime reminder defaults for new alarms, and the id under
     * alarmActiveNotificationDismissedAlarmId, which saveAlarm clears when that alarm is edited.
     */
    public SharedPreferences sharedPreferences = null;
    /**
     * Holds the localized not-set string while no label has been chosen. saveAlarm compares
     * against that string and stores an empty label in that case, so a label typed to equal it is
     * stored empty as well.
     */
    public String alarmLabel = "";
    /**
     * Chosen wall-clock time, encoded by timeToMillis as the same hour and minute in UTC; for
     * example, 07:30 local is kept as 07:30 UTC. It never includes startOffsetMillis: saveAlarm
     * adds the offset and subtracts the device zone offset only when writing.
     */
    public long alarmTimeMillis = 0;
    /**
     * Countdown length in milliseconds from the time picker. A value of 0 means no countdown, and
     * the time row then shows alarmTimeMillis as a clock time; any other value is shown as hours
     * and minutes.
     */
    public int timerMillis = 0;
    /**
     * 1 is expert, 2 advanced and 3 simple, set by the matching radio listener. saveAlarm leaves
     * expert settings untouched and rewrites the bases, and in simple mode the features too, for
     * the other two.
     */
    public int difficultyMode = 3;
    /**
     * Free text parsed by formatRepeat with contains checks. Examples are "one shot", "every day",
     * or two-letter day tokens joined by ", " such as "Mo, We", optionally carrying "odd", "even"
     * or "auto delete". New alarms start with "one shot".
     */
    public String repeatPattern = "";
    /**
     * Local hour and minute at the moment a new alarm is opened. onCreate sets them only on the
     * new-alarm path, so an edited alarm passes 0 and 0 to updateAlarm.
     */
    public int currentHour = 0;
    public int currentMinute = 0;
    /**
     * Bedtime reminder settings: a number of sleep cycles and a preparation time, shown in
     * brackets after the on label. Both paths of onCreate overwrite these initial values; a new
     * alarm reads them from preferences with defaults of 5 and 20.
     */
    public int bedtimeFullCycles = 4;
    public int bedtimePrepTime = 20;
    /**
     * Flags holding 1 or 0, toggled by their rows. Saving with alwaysOn 0 while powerOn is 1 first
     * shows a confirmation dialog, and saveAlarm forces alwaysOn to 1 in every mode except expert.
     */
    public int powerOn = 1;
    public int alwaysOn = 1;
    /**
     * 1 when one trigger basis applies to every feature, 0 when each feature keeps its own. It
     * decides whether the trigger-mode row or the per-feature basis rows are visible, and every
     * basis picker returns a new value for it under basis_global.
     */
    public int basisGlobal = 1;
    public int bedtimeNotificationOn = 0;
    /**
     * Light feature settings. The image path is stored as "title:::path", and only the part before
     * ":::" is shown. Fade-in and duration are seconds. The offset counts 10-second steps where
     * 120 means no shift, so 108 starts two minutes early and 126 one minute late.
     */
    public int brightlightOn = 0;
    public String brightlightImagePath = "";
    public int brightlightBrightness = 100;
    public int brightlightFadeIn = 0;
    public int brightlightDuration = 0;
    public int brightlightOffset = 0;
    /**
     * setBasisLabel names the values "rem", "cycle", "exact" and "smart". Tolerance, sensitivity
     * and cycles travel to and from DialogAlarmBasis together with the basis, and onActivityResult
     * falls back to 30 and 50 when the picker omits the numbers.
     */
    public String brightlightBasis = "exact";
    public int brightlightTolerance = 0;
    public int brightlightSensitivity = 0;
    public String brightlightCycles = "";
    /**
     * Nature sound settings use the same units as the light fields above, with a "title:::path"
     * sound path and a volume in percent. The advanced radio hides this feature and sets
     * natureSoundOn to 0.
     */
    public int natureSoundOn = 0;
    public String natureSoundPath = "";
    public int natureSoundVolume = 85;
    public int natureSoundFadeIn = 0;
    public int natureSoundDuration = 0;
    public int natureSoundOffset = 0;
    public String natureSoundBasis = "exact";
    public int natureSoundTolerance = 0;
    public int natureSoundSensitivity = 0;
    public String natureSoundCycles = "";
    /**
     * vibrationPulseTime and vibrationPauseTime are whole seconds, shown in the scheme and
     * intensity rows. New alarms set them to 1 and 5, and each picker returns a plain number of
     * seconds.
     */
    public int vibrationOn = 0;
    public int vibrationPulseTime = 1;
    public int vibrationPauseTime = 1;
    public int vibrationFadeIn = 0;
    public int vibrationDuration = 0;
    public int vibrationOffset = 0;
    public String vibrationBasis = "exact";
    public int vibrationTolerance = 0;
    public int vibrationSensitivity = 0;
    public String vibrationCycles = "";
    /**
     * Ringtone settings. When a loaded alarm uses a global basis, or saveAlarm applies the
     * sleep-cycle basis, the ringtone basis, tolerance, sensitivity and cycles are the values
     * copied to the other three features.
     */
    public int ringtoneOn = 0;
    public String ringtonePath = "";
    public int ringtoneVolume = 85;
    public int ringtoneFadeIn = 0;
    public int ringtoneDuration = 0;
    public int ringtoneOffset = 0;
    public String ringtoneBasis = "exact";
    public int ringtoneTolerance = 0;
    public int ringtoneSensitivity = 0;
    public String ringtoneCycles = "";
    /**
     * 1 for a new alarm, 0 for an edit, read from the "new" extra. Bundle.getInt returns 0 when
     * the key is missing, so an intent without it opens the edit path.
     */
    public int isNewAlarm = 0;
    /**
     * Position of the edited alarm in SleepStore's list. saveAlarm looks the alarm id up again
     * through this index, so the list order must stay the same while the activity is open.
     */
    public int alarmIndex = 0;
    public TextView timeText = null;
    public TextView timeTitleText = null;
    public TextView nameText = null;
    public TextView repeatText = null;
    public TextView brightlightFadeInText = null;
    public TextView natureSoundFadeInText = null;
    public TextView vibrationFadeInText = null;
    public TextView ringtoneFadeInText = null;
    public TextView brightlightDurationText = null;
    public TextView natureSoundDurationText = null;
    public TextView vibrationDurationText = null;
    public TextView ringtoneDurationText = null;
    public TextView brightlightOffsetText = null;
    public TextView natureSoundOffsetText = null;
    public TextView vibrationOffsetText = null;
    public TextView ringtoneOffsetText = null;
    public TextView brightlightBasisText = null;
    public TextView natureSoundBasisText = null;
    public TextView vibrationBasisText = null;
    public TextView ringtoneBasisText = null;
    public TextView ringtoneText = null;
    public TextView ringtoneVolumeText = null;
    public TextView vibrationText = null;
    public TextView vibrationIntensityText = null;
    public TextView natureSoundText = null;
    public TextView natureSoundVolumeText = null;
    public TextView brightlightText = null;
    public TextView brightlightBrightnessText = null;
    public TextView powerSwitchText = null;
    public TextView alwaysSwitchText = null;
    public TextView sleepCycleSwitchText = null;
    public TextView bedtimeNotificationSwitchText = null;
    public TextView brightlightSwitchText = null;
    public TextView natureSoundSwitchText = null;
    public TextView vibrationSwitchText = null;
    public TextView ringtoneSwitchText = null;
    /**
     * Zero or negative milliseconds, set by computeStartOffset from the earliest feature offset.
     * It is added to the stored times when saving and subtracted again when an alarm is loaded, so
     * alarmTimeMillis and timerMillis stay free of it while editing.
     */
    public int startOffsetMillis = 0;

    /**
     * Builds an instant whose UTC clock reads hours:minutes on the current UTC date, with seconds
     * and milliseconds cleared. Paired with the UTC timeFormat, this round-trips the chosen time:
     * timeToMillis(7, 30) formats back as "07:30" or "07:30 AM" in any device zone. Hours above 23
     * or minutes above 59 roll into the next day through the lenient Calendar.
     */
    public static long timeToMillis(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Adjusts the form for the current difficulty, then writes it with insertAlarm for a new alarm
     * or updateAlarm for an existing one. After that it reschedules all alarms and finishes with
     * RESULT_OK. It is static and works on the passed activity, whose fields must already hold the
     * final form; the save button runs its checks before calling it.
     */
    public static void saveAlarm(final AlarmConfigurationActivity activity) {
        // Outside expert mode the per-feature basis rows are hidden, so the basis is derived from
        // the sleep-cycle switch alone and made global.
        if (activity.difficultyMode != 1) {
            activity.basisGlobal = 1;
            // applyBasis copies the ringtone values, so every feature ends up with basis "cycle",
            // tolerance 18, the current ringtone sensitivity and cycles "Last, ". The four direct
            // assignments just before it are overwritten with the same value.
            if (activity.sleepCycleSwitch.isChecked()) {
                String basis = "cycle";
                activity.natureSoundBasis = basis;
                activity.ringtoneBasis = basis;
                activity.vibrationBasis = basis;
                activity.brightlightBasis = basis;
                activity.ringtoneTolerance = 18;
                activity.ringtoneCycles = "Last, ";
                activity.applyBasis(activity.ringtoneBasis, activity.ringtoneTolerance, activity.ringtoneSensitivity, activity.ringtoneCycles);
            } else {
                // With the switch off, every feature gets "exact", but each keeps whatever
                // tolerance, sensitivity and cycles it held.
                String basis = "exact";
                activity.natureSoundBasis = basis;
                activity.ringtoneBasis = basis;
                activity.vibrationBasis = basis;
                activity.brightlightBasis = basis;
            }
            activity.alwaysOn = 1;
            // Simple mode stores a fixed alarm. Ringtone and light are on, each fading in over 60
            // seconds with duration 0 and offset 60 * 2 (the neutral 120), and the light is at 100
            // percent. Vibration, nature sound and the bedtime reminder are off. startOffsetMillis
            // is not recomputed here, so it keeps the value from the last offset change.
            if (activity.difficultyMode == 3) {
                activity.ringtoneOn = 1;
                activity.ringtoneFadeIn = 60;
                activity.ringtoneDuration = 0;
                activity.ringtoneOffset = 60 * 2;
                activity.brightlightOn = 1;
                activity.brightlightBrightness = 100;
                activity.brightlightFadeIn = 60;
                activity.brightlightDuration = 0;
                activity.brightlightOffset = 60 * 2;
                activity.vibrationOn = 0;
                activity.natureSoundOn = 0;
                activity.bedtimeNotificationOn = 0;
            }
        }
        // The insert and update calls pass the same argument list, with the update adding the
        // alarm id first, so a new column has to be added to both.
        if (activity.isNewAlarm == 1) {
            SleepDatabase logger = SleepDatabase.getInstance(activity);
            // A label equal to the not-set string is stored empty. The next two arguments both
            // carry the alarm time plus the start offset: the first is converted to a real instant
            // by subtracting the device zone offset at this moment, the second is kept as UTC wall
            // time. In a UTC+2 zone, a 07:00 alarm with no offset gives 05:00 UTC and 07:00 UTC.
            // The timer also gets the offset, clamped at 0 so a zero timer stays zero.
            logger.insertAlarm(
                    !activity.alarmLabel.equals(activity.getResources().getString(R.string.str_not_set)) ? activity.alarmLabel : "",
                    activity.alarmTimeMillis + activity.startOffsetMillis - TimeZone.getDefault().getOffset(System.currentTimeMillis()),
                    activity.alarmTimeMillis + activity.startOffsetMillis,
                    activity.bedtimeNotificationOn,
                    activity.bedtimeFullCycles,
                    activity.bedtimePrepTime,
                    activity.currentHour,
                    activity.currentMinute,
                    Math.max(0, activity.timerMillis + activity.startOffsetMillis),
                    activity.repeatPattern,
                    activity.powerOn,
                    activity.alwaysOn,
                    activity.basisGlobal,
                    activity.brightlightOn,
                    activity.brightlightImagePath,
                    activity.brightlightBrightness,
                    activity.brightlightFadeIn,
                    activity.brightlightDuration,
                    activity.brightlightOffset,
                    activity.brightlightBasis,
                    activity.brightlightTolerance,
                    activity.brightlightSensitivity,
                    activity.brightlightCycles,
                    activity.natureSoundOn,
                    activity.natureSoundPath,
                    activity.natureSoundVolume,
                    activity.natureSoundFadeIn,
                    activity.natureSoundDuration,
                    activity.natureSoundOffset,
                    activity.natureSoundBasis,
                    activity.natureSoundTolerance,
                    activity.natureSoundSensitivity,
                    activity.natureSoundCycles,
                    activity.vibrationOn,
                    activity.vibrationPulseTime,
                    activity.vibrationPauseTime,
                    activity.vibrationFadeIn,
                    activity.vibrationDuration,
                    activity.vibrationOffset,
                    activity.vibrationBasis,
                    activity.vibrationTolerance,
                    activity.vibrationSensitivity,
                    activity.vibrationCycles,
                    activity.ringtoneOn,
                    activity.ringtonePath,
                    activity.ringtoneVolume,
                    activity.ringtoneFadeIn,
                    activity.ringtoneDuration,
                    activity.ringtoneOffset,
                    activity.ringtoneBasis,
                    activity.ringtoneTolerance,
                    activity.ringtoneSensitivity,
                    activity.ringtoneCycles,
                    activity.difficultyMode);
        } else {
            // The id is looked up through alarmIndex in SleepStore's in-memory list; the same
            // lookup is repeated below for the result extra.
            long alarmId = SleepStore.getInstance().alarms.get(activity.alarmIndex).id;

            // If the edited alarm is the one whose active notification was dismissed, the stored
            // id is reset to -1 with a synchronous commit. The stored dismissal is therefore gone
            // before the rescheduling below.
            if (alarmId == activity.sharedPreferences.getLong("alarmActiveNotificationDismissedAlarmId", -1L)) {
                activity.sharedPreferences.edit().putLong("alarmActiveNotificationDismissedAlarmId", -1L).commit();
            }

            SleepDatabase logger = SleepDatabase.getInstance(activity);
            logger.updateAlarm(
                    alarmId,
                    !activity.alarmLabel.equals(activity.getResources().getString(R.string.str_not_set)) ? activity.alarmLabel : "",
                    activity.alarmTimeMillis + activity.startOffsetMillis - TimeZone.getDefault().getOffset(System.currentTimeMillis()),
                    activity.alarmTimeMillis + activity.startOffsetMillis,
                    activity.bedtimeNotificationOn,
                    activity.bedtimeFullCycles,
                    activity.bedtimePrepTime,
                    activity.currentHour,
                    activity.currentMinute,
                    Math.max(0, activity.timerMillis + activity.startOffsetMillis),
                    activity.repeatPattern,
                    activity.powerOn,
                    activity.alwaysOn,
                    activity.basisGlobal,
                    activity.brightlightOn,
                    activity.brightlightImagePath,
                    activity.brightlightBrightness,
                    activity.brightlightFadeIn,
                    activity.brightlightDuration,
                    activity.brightlightOffset,
                    activity.brightlightBasis,
                    activity.brightlightTolerance,
                    activity.brightlightSensitivity,
                    activity.brightlightCycles,
                    activity.natureSoundOn,
                    activity.natureSoundPath,
                    activity.natureSoundVolume,
                    activity.natureSoundFadeIn,
                    activity.natureSoundDuration,
                    activity.natureSoundOffset,
                    activity.natureSoundBasis,
                    activity.natureSoundTolerance,
                    activity.natureSoundSensitivity,
                    activity.natureSoundCycles,
                    activity.vibrationOn,
                    activity.vibrationPulseTime,
                    activity.vibrationPauseTime,
                    activity.vibrationFadeIn,
                    activity.vibrationDuration,
                    activity.vibrationOffset,
                    activity.vibrationBasis,
                    activity.vibrationTolerance,
                    activity.vibrationSensitivity,
                    activity.vibrationCycles,
                    activity.ringtoneOn,
                    activity.ringtonePath,
                    activity.ringtoneVolume,
                    activity.ringtoneFadeIn,
                    activity.ringtoneDuration,
                    activity.ringtoneOffset,
                    activity.ringtoneBasis,
                    activity.ringtoneTolerance,
                    activity.ringtoneSensitivity,
                    activity.ringtoneCycles,
                    activity.difficultyMode);
        }

        // Only edits put the alarm id into the result; a new alarm returns an intent without
        // extras.
        Intent resultIntent = new Intent();

        if (activity.isNewAlarm != 1) {
            resultIntent.putExtra("alarmId", SleepStore.getInstance().alarms.get(activity.alarmIndex).id);
        }

        // Rescheduling runs before finish, so the stored change is already in the schedule when
        // the caller receives RESULT_OK.
        SleepStore.getInstance().rescheduleAlarms(activity.getBaseContext());
        activity.setResult(RESULT_OK, resultIntent);
        activity.finish();
    }

    /**
     * Lets LocaleHelper apply the app locale once the base context is attached; super must run
     * first, because the base context does not exist before it.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        LocaleHelper.applyLocaleToWrapper(this);
    }

    /**
     * Writes a picker's answer back into the form. Every result other than RESULT_OK is dropped,
     * so cancelling a picker leaves the fields unchanged. Each case checks for its main extra
     * before reading, and data.getExtras() is read without a null check, so every picker that
     * returns RESULT_OK must attach extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        // Request codes: 1 label, 2 time, 3 repeat, 4 bedtime reminder. The ranges 11 to 16, 21 to
        // 26, 31 to 36 and 41 to 46 cover light, nature sound, vibration and ringtone, with ones
        // digits 3 to 6 meaning fade-in, duration, offset and basis for each. 56 is the shared
        // trigger mode. These codes must match the ones passed to startActivityForResult in
        // onCreate.
        switch (requestCode) {
            case 1:
                // nameText shows the returned label as it is, including an empty one.
                if (data.getExtras().containsKey("label")) {
                    alarmLabel = data.getStringExtra("label");
                    nameText.setText(alarmLabel);
                }
                break;

            case 2:
                // The picker returns hour and minute, which timeToMillis re-encodes as UTC wall
                // time, plus a timer in milliseconds; a timer of 0 selects the clock-time display.
                if (data.getExtras().containsKey("minute")) {
                    int minute = data.getIntExtra("minute", 0);
                    int hour = data.getIntExtra("hourOfDay", 0);
                    alarmTimeMillis = timeToMillis(hour, minute);
                    timerMillis = data.getIntExtra("timer", 0);
                    if (timerMillis == 0) {
                        timeText.setText(timeFormat.format(Long.valueOf(alarmTimeMillis)));
                    } else {
                        // Hours are whole hours and minutes are the remainder. For 5400000 ms,
                        // 5400000 / 3600000 gives 1 and (5400000 / 60000) % 60 gives 30, shown as
                        // "1 h : 30 min".
                        timeText.setText(String.format(Locale.getDefault(), "%d h : %d min", Integer.valueOf(timerMillis / 3600000), Integer.valueOf((timerMillis / 60000) % 60)));
                    }
                }
                break;

            case 3:
                if (data.getExtras().containsKey("repeat")) {
                    repeatPattern = data.getStringExtra("repeat");
                    repeatText.setText(formatRepeat(getBaseContext(), repeatPattern));
                }
                break;

            case 4:
                // Missing secondary extras fall back to reminder on, 5 cycles and 20 minutes.
                if (data.getExtras().containsKey("bedtimeNotification")) {
                    bedtimeNotificationOn = data.getIntExtra("bedtimeNotification", 1);
                    bedtimeFullCycles = data.getIntExtra("bedtimeNotificationFullCycles", 5);
                    bedtimePrepTime = data.getIntExtra("bedtimeNotificationPrepTime", 20);

                    // performClick toggles the switch widget itself, so it is clicked only when
                    // the switch's checked state disagrees with the returned flag; the field
                    // already holds the returned value.
                    if ((bedtimeNotificationOn == 1 && !bedtimeNotificationSwitch.isChecked()) || (bedtimeNotificationOn == 0 && bedtimeNotificationSwitch.isChecked())) {
                        bedtimeNotificationSwitch.performClick();
                    }
                }
                // The row text is rebuilt even when the extras held no bedtime key, from whatever
                // the fields now contain: the on label followed by the cycle count and prep
                // minutes in brackets, or just the off label.
                bedtimeNotificationSwitchText.setText(bedtimeNotificationOn == 1 ? String.format(Locale.getDefault(), "%s (%d %s + %d %s)", getBaseContext().getResources().getString(R.string.switch_state_on), bedtimeFullCycles, getBaseContext().getResources().getString(R.string.str_full_sleep_cycles), bedtimePrepTime, getBaseContext().getResources().getString(R.string.str_full_prep_time)) : getBaseContext().getResources().getString(R.string.switch_state_off));
                break;

            case 11:
                // Both title and path are required. The stored form "title:::path" lets onCreate
                // show the title by splitting at the first ":::".
                if (data.getExtras().containsKey("title") && data.getExtras().containsKey("path")) {
                    String title = data.getStringExtra("title");
                    brightlightImagePath = title + ":::" + data.getStringExtra("path");
                    brightlightText.setText(title);
                }
                break;

            case 12:
                if (data.getExtras().containsKey("brightness")) {
                    brightlightBrightness = data.getIntExtra("brightness", 100);
                    // "%d%%" prints the value followed by a percent sign, so 80 becomes "80%".
                    brightlightBrightnessText.setText(String.format(Locale.getDefault(), "%d%%", Integer.valueOf(brightlightBrightness)));
                }
                break;

            case 13:
                if (data.getExtras().containsKey("time")) {
                    brightlightFadeIn = data.getIntExtra("time", 0);
                    // Fade-in is plain seconds: 90 is split into 1 minute and 30 seconds and shown
                    // as "1 min : 30 sec".
                    brightlightFadeInText.setText(String.format(Locale.getDefault(), "%d min : %d sec", splitTimeOffset(brightlightFadeIn, "not_offset").first, splitTimeOffset(brightlightFadeIn, "not_offset").second));
                }
                break;

            case 14:
                if (data.getExtras().containsKey("time")) {
                    brightlightDuration = data.getIntExtra("time", 0);
                    // A duration of 0 is labelled "not limited"; other values are split into
                    // minutes and seconds like the fade-in.
                    brightlightDurationText.setText(brightlightDuration == 0 ? "not limited" : String.format(Locale.getDefault(), "%d min : %d sec", splitTimeOffset(brightlightDuration, "not_offset").first, splitTimeOffset(brightlightDuration, "not_offset").second));
                }
                break;

            case 15:
                if (data.getExtras().containsKey("time")) {
                    brightlightOffset = data.getIntExtra("time", 0);
                    // The sign comes from comparing the raw step value with the neutral 120, and
                    // the magnitude comes from splitTimeOffset. 108 shows "-2 min : 0 sec", 120
                    // shows "0 min : 0 sec" and 129 shows "+1 min : 30 sec". computeStartOffset
                    // runs afterwards because a changed offset can change the earliest start.
                    brightlightOffsetText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", brightlightOffset < 60 * 2 ? "-" : (brightlightOffset == 60 * 2 ? "" : "+"), splitTimeOffset(brightlightOffset, "offset").first, splitTimeOffset(brightlightOffset, "offset").second));
                    computeStartOffset();
                }
                break;

            case 16:
                // The picker's tolerance and sensitivity default to 30 and 50, and basis_global to
                // 1. With a global basis, applyBasis copies the light's values to the other three
                // features and hides the per-feature rows; otherwise only the light fields change.
                if (data.getExtras().containsKey("basis")) {
                    brightlightBasis = data.getStringExtra("basis");
                    brightlightTolerance = data.getIntExtra("tolerance", 30);
                    brightlightSensitivity = data.getIntExtra("sensitivity", 50);
                    brightlightCycles = data.getStringExtra("cycles");
                    basisGlobal = data.getIntExtra("basis_global", 1);
                    if (basisGlobal == 1) {
                        applyBasis(brightlightBasis, brightlightTolerance, brightlightSensitivity, brightlightCycles);
                    }
                    setBasisLabel(brightlightBasisText, brightlightBasis);
                    // Picks the time-row title. The latest-ring-time title applies in two cases:
                    // the basis is global, some basis is not "exact" and no feature is switched
                    // on; or any switched-on feature has a non-exact basis. Because && binds
                    // tighter than ||, the first three terms form one group and each later pair is
                    // its own alternative. Otherwise the exact-ring-time title is shown.
                    if ((basisGlobal == 1) && (!brightlightBasis.equals("exact") || !natureSoundBasis.equals("exact") || !ringtoneBasis.equals("exact") || !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() && !natureSoundSwitch.isChecked() && !ringtoneSwitch.isChecked() && !vibrationSwitch.isChecked()) || brightlightSwitch.isChecked() && !brightlightBasis.equals("exact") || ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact") || natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact") || vibrationSwitch.isChecked() && !vibrationBasis.equals("exact")) {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                    } else {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                    }
                }
                // falls through
            case 21:
                // The picker returns either a "path" or a "sound" extra, and "path" takes
                // precedence; the title is stored in front of it with the ":::" separator.
                if (data.getExtras().containsKey("sound") || data.getExtras().containsKey("path")) {
                    String path = data.getExtras().containsKey("path") ? data.getStringExtra("path") : data.getStringExtra("sound");
                    natureSoundPath = data.getStringExtra("title") + ":::" + path;
                    natureSoundText.setText(data.getStringExtra("title"));
                }
                break;

            case 22:
                if (data.getExtras().containsKey("volume")) {
                    // The volume is stored in percent and shown with a percent sign.
                    natureSoundVolume = data.getIntExtra("volume", 100);
                    natureSoundVolumeText.setText(String.format(Locale.getDefault(), "%d%%", Integer.valueOf(natureSoundVolume)));
                }
                break;

            case 23:
                if (data.getExtras().containsKey("time")) {
                    natureSoundFadeIn = data.getIntExtra("time", 0);
                    // Same seconds split as the light fade-in, shown without a colon between
                    // minutes and seconds.
                    natureSoundFadeInText.setText(String.format(Locale.getDefault(), "%d min %d sec", splitTimeOffset(natureSoundFadeIn, "not_offset").first, splitTimeOffset(natureSoundFadeIn, "not_offset").second));
                }
                break;

            case 24:
                if (data.getExtras().containsKey("time")) {
                    natureSoundDuration = data.getIntExtra("time", 0);
                    natureSoundDurationText.setText(natureSoundDuration == 0 ? "not limited" : String.format(Locale.getDefault(), "%d min : %d sec", splitTimeOffset(natureSoundDuration, "not_offset").first, splitTimeOffset(natureSoundDuration, "not_offset").second));
                }
                break;

            case 25:
                if (data.getExtras().containsKey("time")) {
                    natureSoundOffset = data.getIntExtra("time", 0);
                    // Same sign rule as the light offset, so 114 shows "-1 min : 0 sec"; the start
                    // offset is recomputed afterwards.
                    natureSoundOffsetText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", natureSoundOffset < 60 * 2 ? "-" : (natureSoundOffset == 60 * 2 ? "" : "+"), splitTimeOffset(natureSoundOffset, "offset").first, splitTimeOffset(natureSoundOffset, "offset").second));
                    computeStartOffset();
                }
                break;

            case 26:
                // Same handling as the light basis, except that the nature sound values become the
                // shared ones when basis_global is 1.
                if (data.getExtras().containsKey("basis")) {
                    natureSoundBasis = data.getStringExtra("basis");
                    natureSoundTolerance = data.getIntExtra("tolerance", 30);
                    natureSoundSensitivity = data.getIntExtra("sensitivity", 50);
                    natureSoundCycles = data.getStringExtra("cycles");
                    basisGlobal = data.getIntExtra("basis_global", 1);
                    if (basisGlobal == 1) {
                        applyBasis(natureSoundBasis, natureSoundTolerance, natureSoundSensitivity, natureSoundCycles);
                    }
                    setBasisLabel(natureSoundBasisText, natureSoundBasis);
                    // Same title rule as after the light basis, evaluated on the updated fields.
                    if ((basisGlobal == 1) && (!brightlightBasis.equals("exact") || !natureSoundBasis.equals("exact") || !ringtoneBasis.equals("exact") || !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() && !natureSoundSwitch.isChecked() && !ringtoneSwitch.isChecked() && !vibrationSwitch.isChecked()) || brightlightSwitch.isChecked() && !brightlightBasis.equals("exact") || ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact") || natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact") || vibrationSwitch.isChecked() && !vibrationBasis.equals("exact")) {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                    } else {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                    }
                }
                // falls through
            case 31:
                if (data.getExtras().containsKey("time")) {
                    // Pulse time is whole seconds, shown as the number followed by "sec".
                    vibrationPulseTime = data.getIntExtra("time", 0);
                    vibrationText.setText(String.format(Locale.getDefault(), "%d sec", Integer.valueOf(vibrationPulseTime)));
                }
                break;

            case 32:
                if (data.getExtras().containsKey("time")) {
                    // The pause length is shown in the row named for intensity, which is the row
                    // that opens the pause picker.
                    vibrationPauseTime = data.getIntExtra("time", 0);
                    vibrationIntensityText.setText(String.format(Locale.getDefault(), "%d sec", Integer.valueOf(vibrationPauseTime)));
                }
                break;

            case 33:
                if (data.getExtras().containsKey("time")) {
                    vibrationFadeIn = data.getIntExtra("time", 0);
                    vibrationFadeInText.setText(String.format(Locale.getDefault(), "%d min %d sec", splitTimeOffset(vibrationFadeIn, "not_offset").first, splitTimeOffset(vibrationFadeIn, "not_offset").second));
                }
                break;

            case 34:
                if (data.getExtras().containsKey("time")) {
                    vibrationDuration = data.getIntExtra("time", 0);
                    vibrationDurationText.setText(vibrationDuration == 0 ? "not limited" : String.format(Locale.getDefault(), "%d min : %d sec", splitTimeOffset(vibrationDuration, "not_offset").first, splitTimeOffset(vibrationDuration, "not_offset").second));
                }
                break;

            case 35:
                if (data.getExtras().containsKey("time")) {
                    // Same offset rule; after a vibration change, computeStartOffset takes the
                    // minimum over all four offsets again.
                    vibrationOffset = data.getIntExtra("time", 0);
                    vibrationOffsetText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", vibrationOffset < 60 * 2 ? "-" : (vibrationOffset == 60 * 2 ? "" : "+"), splitTimeOffset(vibrationOffset, "offset").first, splitTimeOffset(vibrationOffset, "offset").second));
                    computeStartOffset();
                }
                break;

            case 36:
                // With a global basis, the vibration values returned here become the values of all
                // four features.
                if (data.getExtras().containsKey("basis")) {
                    vibrationBasis = data.getStringExtra("basis");
                    vibrationTolerance = data.getIntExtra("tolerance", 30);
                    vibrationSensitivity = data.getIntExtra("sensitivity", 50);
                    vibrationCycles = data.getStringExtra("cycles");
                    basisGlobal = data.getIntExtra("basis_global", 1);
                    if (basisGlobal == 1) {
                        applyBasis(vibrationBasis, vibrationTolerance, vibrationSensitivity, vibrationCycles);
                    }
                    setBasisLabel(vibrationBasisText, vibrationBasis);
                    if ((basisGlobal == 1) && (!brightlightBasis.equals("exact") || !natureSoundBasis.equals("exact") || !ringtoneBasis.equals("exact") || !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() && !natureSoundSwitch.isChecked() && !ringtoneSwitch.isChecked() && !vibrationSwitch.isChecked()) || brightlightSwitch.isChecked() && !brightlightBasis.equals("exact") || ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact") || natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact") || vibrationSwitch.isChecked() && !vibrationBasis.equals("exact")) {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                    } else {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                    }
                }
                // falls through
            case 41:
                // As with the nature sound, "path" wins over "sound", and the row shows only the
                // title.
                if (data.getExtras().containsKey("sound") || data.getExtras().containsKey("path")) {
                    String title = data.getStringExtra("title");
                    String path = data.getExtras().containsKey("path") ? data.getStringExtra("path") : data.getStringExtra("sound");
                    ringtonePath = title + ":::" + path;
                    ringtoneText.setText(title);
                }
                break;

            case 42:
                if (data.getExtras().containsKey("volume")) {
                    // Ringtone volume in percent, shown with a percent sign like the nature sound
                    // volume.
                    ringtoneVolume = data.getIntExtra("volume", 100);
                    ringtoneVolumeText.setText(String.format(Locale.getDefault(), "%d%%", Integer.valueOf(ringtoneVolume)));
                }
                break;

            case 43:
                if (data.getExtras().containsKey("time")) {
                    ringtoneFadeIn = data.getIntExtra("time", 0);
                    ringtoneFadeInText.setText(String.format(Locale.getDefault(), "%d min : %d sec", splitTimeOffset(ringtoneFadeIn, "not_offset").first, splitTimeOffset(ringtoneFadeIn, "not_offset").second));
                }
                break;

            case 44:
                if (data.getExtras().containsKey("time")) {
                    ringtoneDuration = data.getIntExtra("time", 0);
                    ringtoneDurationText.setText(ringtoneDuration == 0 ? "not limited" : String.format(Locale.getDefault(), "%d min : %d sec", splitTimeOffset(ringtoneDuration, "not_offset").first, splitTimeOffset(ringtoneDuration, "not_offset").second));
                }
                break;

            case 45:
                if (data.getExtras().containsKey("time")) {
                    // Ringtone offset follows the same 120-centred step rule, then the shared
                    // start offset is recomputed.
                    ringtoneOffset = data.getIntExtra("time", 0);
                    ringtoneOffsetText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", ringtoneOffset < 60 * 2 ? "-" : (ringtoneOffset == 60 * 2 ? "" : "+"), splitTimeOffset(ringtoneOffset, "offset").first, splitTimeOffset(ringtoneOffset, "offset").second));
                    computeStartOffset();
                }
                break;

            case 46:
                // With a global basis, the ringtone values become the shared values; this is the
                // same feature whose values onCreate and saveAlarm spread to the others.
                if (data.getExtras().containsKey("basis")) {
                    ringtoneBasis = data.getStringExtra("basis");
                    ringtoneTolerance = data.getIntExtra("tolerance", 30);
                    ringtoneSensitivity = data.getIntExtra("sensitivity", 50);
                    ringtoneCycles = data.getStringExtra("cycles");
                    basisGlobal = data.getIntExtra("basis_global", 1);
                    if (basisGlobal == 1) {
                        applyBasis(ringtoneBasis, ringtoneTolerance, ringtoneSensitivity, ringtoneCycles);
                    }
                    setBasisLabel(ringtoneBasisText, ringtoneBasis);
                    if ((basisGlobal == 1) && (!brightlightBasis.equals("exact") || !natureSoundBasis.equals("exact") || !ringtoneBasis.equals("exact") || !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() && !natureSoundSwitch.isChecked() && !ringtoneSwitch.isChecked() && !vibrationSwitch.isChecked()) || brightlightSwitch.isChecked() && !brightlightBasis.equals("exact") || ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact") || natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact") || vibrationSwitch.isChecked() && !vibrationBasis.equals("exact")) {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                    } else {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                    }
                }
                break;

            case 56:
                // The shared trigger-mode picker. applyBasis runs unconditionally here, copying
                // the returned values to all four features and hiding the per-feature rows.
                if (data.getExtras().containsKey("basis")) {
                    ringtoneBasis = data.getStringExtra("basis");
                    ringtoneTolerance = data.getIntExtra("tolerance", 30);
                    ringtoneSensitivity = data.getIntExtra("sensitivity", 50);
                    ringtoneCycles = data.getStringExtra("cycles");
                    basisGlobal = data.getIntExtra("basis_global", 1);
                    applyBasis(ringtoneBasis, ringtoneTolerance, ringtoneSensitivity, ringtoneCycles);
                    // When the picker switched to per-feature bases, the rows hidden by applyBasis
                    // are shown again for the enabled features. This call must come after
                    // applyBasis, or the hiding would win. Each feature still starts from the
                    // shared values just copied.
                    if (basisGlobal == 0) {
                        updateBasisRowVisibility(0);
                    }
                    setBasisLabel(ringtoneBasisText, ringtoneBasis);
                    // Same title rule as in the per-feature basis cases.
                    if ((basisGlobal == 1) && (!brightlightBasis.equals("exact") || !natureSoundBasis.equals("exact") || !ringtoneBasis.equals("exact") || !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() && !natureSoundSwitch.isChecked() && !ringtoneSwitch.isChecked() && !vibrationSwitch.isChecked()) || brightlightSwitch.isChecked() && !brightlightBasis.equals("exact") || ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact") || natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact") || vibrationSwitch.isChecked() && !vibrationBasis.equals("exact")) {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                    } else {
                        timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                    }
                }
                break;
        }
    }

    /**
     * Builds the form in a fixed order. It looks up all views, then installs the listeners for
     * sleep cycle, purchase, save, the radios, back, next and cancel. Next it loads the edited
     * alarm or the defaults, clicks the matching difficulty radio and fills the labels. Finally it
     * installs the picker and toggle listeners for every remaining row and sets the basis rows for
     * basisGlobal. Loading has to follow the radio listeners, because the mode is restored by
     * clicking a radio.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_configuration);

        Context baseContext = getBaseContext();
        Integer zero = 0;
        sharedPreferences = baseContext.getSharedPreferences("sleep", Context.MODE_PRIVATE);

        alwaysLayout = (LinearLayout) findViewById(R.id.LinearLayoutAlways);
        expertRadio = (RadioButton) findViewById(R.id.rbExpert);
        simpleRadio = (RadioButton) findViewById(R.id.rbSimple);
        advancedRadio = (RadioButton) findViewById(R.id.rbAdvanced);
        sleepCycleLayout = (LinearLayout) findViewById(R.id.LinearLayoutSleepCycleAlarmClock);
        // Toggles only the switch, its text and the time-row title; no basis field changes here,
        // because saveAlarm reads the switch state when the mode is not expert.
        sleepCycleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sleepCycleSwitch.isChecked()) {
                    sleepCycleSwitch.setChecked(true);
                    sleepCycleSwitchText.setText(R.string.switch_state_on);
                } else {
                    sleepCycleSwitch.setChecked(false);
                    sleepCycleSwitchText.setText(R.string.switch_state_off);
                }
                if (sleepCycleSwitch.isChecked()) {
                    timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
                } else {
                    timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
                }
            }
        });

        triggerModeLayout = (LinearLayout) findViewById(R.id.llTriggerMode);
        triggerModeText = (TextView) findViewById(R.id.tvTriggerMode);

        LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.llButtons);

        purchaseLayout = (LinearLayout) findViewById(R.id.llPurchase);
        // Leaves without saving and reports RESULT_OK with purchase set to 1. A saved alarm never
        // carries this extra, which is how the two RESULT_OK outcomes differ.
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra("purchase", 1);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        bedtimeNotificationEditLayout = (LinearLayout) findViewById(R.id.LinearLayoutBedtimeNotificationEdit);
        bedtimeNotificationSettingLayout = (LinearLayout) findViewById(R.id.LinearLayoutBedtimeNotificationSetting);

        brightlightSwitchLayout = (LinearLayout) findViewById(R.id.LinearLayoutBrightlightSwitch);
        brightlightScreenLayout = (LinearLayout) findViewById(R.id.LinearLayoutBrightlightScreen);
        brightlightBrightnessLayout = (LinearLayout) findViewById(R.id.LinearLayoutBrightlightBrightness);
        brightlightFadeInLayout = (LinearLayout) findViewById(R.id.LinearLayoutBrightlightFadeIn);
        brightlightDurationLayout = (LinearLayout) findViewById(R.id.LinearLayoutBrightlightDuration);
        brightlightOffsetLayout = (LinearLayout) findViewById(R.id.LinearLayoutBrightlightOffset);
        brightlightBasisLayout = (LinearLayout) findViewById(R.id.LinearLayoutBrightlightBasis);
        brightlightSwitch = (SwitchCompat) findViewById(R.id.swBrightlight);

        natureSoundSwitchLayout = (LinearLayout) findViewById(R.id.LinearLayoutNatureSoundSwitch);
        natureSoundSelectionLayout = (LinearLayout) findViewById(R.id.LinearLayoutNatureSoundSelection);
        natureSoundVolumeLayout = (LinearLayout) findViewById(R.id.LinearLayoutNatureSoundVolume);
        natureSoundFadeInLayout = (LinearLayout) findViewById(R.id.LinearLayoutNatureSoundFadeIn);
        natureSoundDurationLayout = (LinearLayout) findViewById(R.id.LinearLayoutNatureSoundDuration);
        natureSoundOffsetLayout = (LinearLayout) findViewById(R.id.LinearLayoutNatureSoundOffset);
        natureSoundBasisLayout = (LinearLayout) findViewById(R.id.LinearLayoutNatureSoundBasis);
        natureSoundSwitch = (SwitchCompat) findViewById(R.id.swNatureSound);

        vibrationSwitchLayout = (LinearLayout) findViewById(R.id.LinearLayoutVibrationSwitch);
        vibrationSchemeLayout = (LinearLayout) findViewById(R.id.LinearLayoutVibrationScheme);
        vibrationIntensityLayout = (LinearLayout) findViewById(R.id.LinearLayoutVibrationIntensity);
        vibrationFadeInLayout = (LinearLayout) findViewById(R.id.LinearLayoutVibrationFadeIn);
        vibrationDurationLayout = (LinearLayout) findViewById(R.id.LinearLayoutVibrationDuration);
        vibrationOffsetLayout = (LinearLayout) findViewById(R.id.LinearLayoutVibrationOffset);
        vibrationBasisLayout = (LinearLayout) findViewById(R.id.LinearLayoutVibrationBasis);
        vibrationSwitch = (SwitchCompat) findViewById(R.id.swVibration);

        ringtoneSwitchLayout = (LinearLayout) findViewById(R.id.LinearLayoutRingtoneSwitch);
        ringtoneTuneLayout = (LinearLayout) findViewById(R.id.LinearLayoutRingtoneTune);
        ringtoneVolumeLayout = (LinearLayout) findViewById(R.id.LinearLayoutRingtoneVolume);
        ringtoneFadeInLayout = (LinearLayout) findViewById(R.id.LinearLayoutRingtoneFadeIn);
        ringtoneDurationLayout = (LinearLayout) findViewById(R.id.LinearLayoutRingtoneDuration);
        ringtoneOffsetLayout = (LinearLayout) findViewById(R.id.LinearLayoutRingtoneOffset);
        ringtoneBasisLayout = (LinearLayout) findViewById(R.id.LinearLayoutRingtoneBasis);
        ringtoneSwitch = (SwitchCompat) findViewById(R.id.swRingtone);

        powerSwitch = (SwitchCompat) findViewById(R.id.swPower);
        alwaysSwitch = (SwitchCompat) findViewById(R.id.swAlways);
        bedtimeNotificationSwitch = (SwitchCompat) findViewById(R.id.swBedtimeNotificationSwitch);
        sleepCycleSwitch = (SwitchCompat) findViewById(R.id.swSleepCycleAlarmClock);
        brightlightSwitch = (SwitchCompat) findViewById(R.id.swBrightlight);
        natureSoundSwitch = (SwitchCompat) findViewById(R.id.swNatureSound);
        vibrationSwitch = (SwitchCompat) findViewById(R.id.swVibration);
        ringtoneSwitch = (SwitchCompat) findViewById(R.id.swRingtone);

        timeText = (TextView) findViewById(R.id.tvTime);
        timeTitleText = (TextView) findViewById(R.id.tvTimeTitle);
        nameText = (TextView) findViewById(R.id.tvName);
        repeatText = (TextView) findViewById(R.id.tvRepeat);

        brightlightFadeInText = (TextView) findViewById(R.id.tvBrightlightFadeIn);
        natureSoundFadeInText = (TextView) findViewById(R.id.tvNatureSoundFadeIn);
        vibrationFadeInText = (TextView) findViewById(R.id.tvVibrationFadeIn);
        ringtoneFadeInText = (TextView) findViewById(R.id.tvRingtoneFadeIn);
        brightlightDurationText = (TextView) findViewById(R.id.tvBrightlightDuration);
        natureSoundDurationText = (TextView) findViewById(R.id.tvNatureSoundDuration);
        vibrationDurationText = (TextView) findViewById(R.id.tvVibrationDuration);
        ringtoneDurationText = (TextView) findViewById(R.id.tvRingtoneDuration);
        brightlightOffsetText = (TextView) findViewById(R.id.tvBrightlightOffset);
        natureSoundOffsetText = (TextView) findViewById(R.id.tvNatureSoundOffset);
        vibrationOffsetText = (TextView) findViewById(R.id.tvVibrationOffset);
        ringtoneOffsetText = (TextView) findViewById(R.id.tvRingtoneOffset);
        brightlightBasisText = (TextView) findViewById(R.id.tvBrightlightBasis);
        natureSoundBasisText = (TextView) findViewById(R.id.tvNaturesoundBasis);
        vibrationBasisText = (TextView) findViewById(R.id.tvVibrationBasis);
        ringtoneBasisText = (TextView) findViewById(R.id.tvRingtoneBasis);
        ringtoneText = (TextView) findViewById(R.id.tvRingtone);
        ringtoneVolumeText = (TextView) findViewById(R.id.tvRingtoneVolume);
        vibrationText = (TextView) findViewById(R.id.tvVibration);
        vibrationIntensityText = (TextView) findViewById(R.id.tvVibrationIntensity);
        natureSoundText = (TextView) findViewById(R.id.tvNatureSound);
        natureSoundVolumeText = (TextView) findViewById(R.id.tvNatureSoundVolume);
        brightlightText = (TextView) findViewById(R.id.tvBrightlight);
        brightlightBrightnessText = (TextView) findViewById(R.id.tvBrightlightBrightness);

        powerSwitchText = (TextView) findViewById(R.id.tvPowerSwitch);
        alwaysSwitchText = (TextView) findViewById(R.id.tvAlwaysSwitch);
        sleepCycleSwitchText = (TextView) findViewById(R.id.tvSleepCycleAlarmClockSwitch);
        bedtimeNotificationSwitchText = (TextView) findViewById(R.id.tvBedtimeNotificationSwitch);
        brightlightSwitchText = (TextView) findViewById(R.id.tvBrightlightSwitch);
        natureSoundSwitchText = (TextView) findViewById(R.id.tvNatureSoundSwitch);
        vibrationSwitchText = (TextView) findViewById(R.id.tvVibrationSwitch);
        ringtoneSwitchText = (TextView) findViewById(R.id.tvRingtoneSwitch);

        isNewAlarm = getIntent().getExtras().getInt("new");

        saveButton = (Button) findViewById(R.id.btSave);
        nextButton = (Button) findViewById(R.id.btNext);
        backButton = (Button) findViewById(R.id.btBack);
        cancelButton = (Button) findViewById(R.id.btCancel);

        powerOnLayout = (LinearLayout) findViewById(R.id.LinearLayoutPowerOn);
        timeSettingLayout = (LinearLayout) findViewById(R.id.LinearLayoutTimeSetting);
        alarmLabelLayout = (LinearLayout) findViewById(R.id.LinearLayoutAlarmLabel);
        repeatLayout = (LinearLayout) findViewById(R.id.LinearLayoutRepeat);

        // Checks the form, then saves. The checks run in this order, and each failure shows a
        // toast and returns: ringtone without a tune, nature sound without a sound, light (or
        // simple mode) without an image, and finally no feature on at all.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String notSet = getBaseContext().getResources().getString(R.string.str_not_set);
                // A path counts as missing when it is empty or equal to the not-set string, which
                // is the value new alarms start with for the nature sound.
                if (ringtoneOn == 1 && (ringtonePath.equals("") || ringtonePath.equals(getBaseContext().getResources().getString(R.string.str_not_set)))) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_ringtone_tune) + " " + notSet, Toast.LENGTH_LONG).show();
                    return;
                }
                if (natureSoundOn == 1 && (natureSoundPath.equals("") || natureSoundPath.equals(getBaseContext().getResources().getString(R.string.str_not_set)))) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_nature_sound_selection) + " " + notSet, Toast.LENGTH_LONG).show();
                    return;
                }
                // In simple mode brightlightOn is still 0 at this point, so the mode itself is
                // what requires an image.
                if ((brightlightOn == 1 || simpleRadio.isChecked()) && (brightlightImagePath.equals("") || brightlightImagePath.equals(getBaseContext().getResources().getString(R.string.str_not_set)))) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_morning_light_image_or_screen_color) + " " + notSet, Toast.LENGTH_LONG).show();
                    return;
                }
                // Simple mode turns ringtone and light on by clicking their rows, which sets
                // ringtoneOn and brightlightOn to 1 so the next check passes. This relies on both
                // being off, as resetFeatures left them when the mode was chosen.
                if (simpleRadio.isChecked()) {
                    ringtoneSwitchLayout.performClick();
                    brightlightSwitchLayout.performClick();
                }
                if (brightlightOn == 0 && natureSoundOn == 0 && ringtoneOn == 0 && vibrationOn == 0) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the combination of always off and power on needs confirmation. OK saves
                // anyway. Change clicks the always row, which turns alwaysOn back to 1 without
                // saving, so the user must press save again.
                if (alwaysOn == 0 && powerOn == 1) {
                    new AlertDialog.Builder(AlarmConfigurationActivity.this)
                            .setTitle(getResources().getString(R.string.str_please_note))
                            .setMessage(getResources().getString(R.string.str_alarm_only_tracking_hint))
                            .setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    saveAlarm(AlarmConfigurationActivity.this);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.str_change), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    alwaysLayout.performClick();
                                }
                            }).create().show();
                } else {
                    saveAlarm(AlarmConfigurationActivity.this);
                }
            }
        });

        // Simple mode resets the features first, then hides most rows. The next button starts the
        // step flow at the label row, which resetFeatures made visible.
        simpleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFeatures(AlarmConfigurationActivity.this);
                difficultyMode = 3;
                if (!difficultyRestoring) {
                    sharedPreferences.edit().putString("alarm_difficulty", "simple").apply();
                } else {
                    difficultyRestoring = false;
                }
                expertRadio.setChecked(false);
                advancedRadio.setChecked(false);
                simpleRadio.setChecked(true);
                // Save stays hidden until the last step of the flow; the next handler shows it
                // when the light image row appears.
                saveButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                alwaysLayout.setVisibility(View.GONE);
                powerOnLayout.setVisibility(View.GONE);
                timeSettingLayout.setVisibility(View.GONE);
                bedtimeNotificationSettingLayout.setVisibility(View.GONE);
                repeatLayout.setVisibility(View.GONE);
                sleepCycleLayout.setVisibility(View.GONE);
                triggerModeLayout.setVisibility(View.GONE);
                ringtoneSwitchLayout.setVisibility(View.GONE);
                brightlightSwitchLayout.setVisibility(View.GONE);
                natureSoundSwitchLayout.setVisibility(View.GONE);
                vibrationSwitchLayout.setVisibility(View.GONE);
            }
        });

        // Steps back one stage of the simple-mode flow. Only one stage is visible at a time, so
        // the first visible layout found decides the step, and the checks run from the earliest
        // stage. Leaving the sleep-cycle stage returns to the label and hides the back button.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sleepCycleLayout.getVisibility() == View.VISIBLE) {
                    sleepCycleLayout.setVisibility(View.GONE);
                    alarmLabelLayout.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                    return;
                }
                if (timeSettingLayout.getVisibility() == View.VISIBLE) {
                    timeSettingLayout.setVisibility(View.GONE);
                    sleepCycleLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (repeatLayout.getVisibility() == View.VISIBLE) {
                    repeatLayout.setVisibility(View.GONE);
                    timeSettingLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (ringtoneTuneLayout.getVisibility() == View.VISIBLE) {
                    ringtoneTuneLayout.setVisibility(View.GONE);
                    repeatLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (ringtoneVolumeLayout.getVisibility() == View.VISIBLE) {
                    ringtoneVolumeLayout.setVisibility(View.GONE);
                    ringtoneTuneLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // From the last stage it returns to the ringtone volume and swaps save for next
                // again.
                if (brightlightScreenLayout.getVisibility() == View.VISIBLE) {
                    brightlightScreenLayout.setVisibility(View.GONE);
                    ringtoneVolumeLayout.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Advances the simple-mode flow through label, sleep cycle, time, repeat, ringtone tune,
        // ringtone volume and light image. Each check hides the current stage and shows the next
        // one, so the order of the checks matters just as in the back handler.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alarmLabelLayout.getVisibility() == View.VISIBLE) {
                    alarmLabelLayout.setVisibility(View.GONE);
                    sleepCycleLayout.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    return;
                }
                if (sleepCycleLayout.getVisibility() == View.VISIBLE) {
                    sleepCycleLayout.setVisibility(View.GONE);
                    timeSettingLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (timeSettingLayout.getVisibility() == View.VISIBLE) {
                    timeSettingLayout.setVisibility(View.GONE);
                    repeatLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (repeatLayout.getVisibility() == View.VISIBLE) {
                    repeatLayout.setVisibility(View.GONE);
                    ringtoneTuneLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // The tune stage advances only once a ringtone has been picked; otherwise a toast
                // names the missing setting and the stage stays.
                if (ringtoneTuneLayout.getVisibility() == View.VISIBLE) {
                    if (!ringtonePath.equals("") && !ringtonePath.equals(getBaseContext().getResources().getString(R.string.str_not_set))) {
                        ringtoneTuneLayout.setVisibility(View.GONE);
                        ringtoneVolumeLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_ringtone_tune) + " " + getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                    return;
                }
                // Reaching the light image stage swaps next for save.
                if (ringtoneVolumeLayout.getVisibility() == View.VISIBLE) {
                    ringtoneVolumeLayout.setVisibility(View.GONE);
                    brightlightScreenLayout.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Advanced mode resets the features, hides and disables the nature sound, and hides the
        // per-feature basis rows and the trigger row. The sleep-cycle row alone decides the basis
        // when saving.
        advancedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFeatures(AlarmConfigurationActivity.this);
                if (!difficultyRestoring) {
                    sharedPreferences.edit().putString("alarm_difficulty", "advanced").apply();
                } else {
                    difficultyRestoring = false;
                }
                difficultyMode = 2;
                expertRadio.setChecked(false);
                advancedRadio.setChecked(true);
                simpleRadio.setChecked(false);
                alwaysLayout.setVisibility(View.GONE);
                bedtimeNotificationSettingLayout.setVisibility(View.VISIBLE);
                triggerModeLayout.setVisibility(View.GONE);
                sleepCycleLayout.setVisibility(View.VISIBLE);
                brightlightBasisLayout.setVisibility(View.GONE);
                natureSoundBasisLayout.setVisibility(View.GONE);
                ringtoneBasisLayout.setVisibility(View.GONE);
                vibrationBasisLayout.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                powerOnLayout.setVisibility(View.VISIBLE);
                timeSettingLayout.setVisibility(View.VISIBLE);
                repeatLayout.setVisibility(View.VISIBLE);
                ringtoneSwitchLayout.setVisibility(View.VISIBLE);
                brightlightSwitchLayout.setVisibility(View.VISIBLE);
                // natureSoundOn is also zeroed directly rather than through its row, so
                // natureSoundSwitch and its detail rows stay as resetFeatures left them.
                natureSoundSwitchLayout.setVisibility(View.GONE);
                natureSoundOn = 0;
                vibrationSwitchLayout.setVisibility(View.VISIBLE);
            }
        });

        // Expert mode is gated. When the check passes, all four feature rows, the always row and
        // the reminder row are shown. Otherwise the purchase row appears and the listener falls
        // back to advanced mode by clicking its radio.
        expertRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int purchaseCheck = SleepStore.getInstance().selectedIndex * SleepFragment.sessionFactor;
                StatisticsFragment.getRequestCode();
                // expert mode is open to buyers and during the first two weeks
                if (purchaseCheck == 245786442 && SleepStore.getInstance().purchased || Math.abs(System.currentTimeMillis() - SleepStore.getInstance().targetMillis) <= 1209600000L) {
                    resetFeatures(AlarmConfigurationActivity.this);
                    saveButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    powerOnLayout.setVisibility(View.VISIBLE);
                    timeSettingLayout.setVisibility(View.VISIBLE);
                    repeatLayout.setVisibility(View.VISIBLE);
                    ringtoneSwitchLayout.setVisibility(View.VISIBLE);
                    brightlightSwitchLayout.setVisibility(View.VISIBLE);
                    natureSoundSwitchLayout.setVisibility(View.VISIBLE);
                    vibrationSwitchLayout.setVisibility(View.VISIBLE);
                    if (!difficultyRestoring) {
                        sharedPreferences.edit().putString("alarm_difficulty", "expert").apply();
                    } else {
                        difficultyRestoring = false;
                    }
                    difficultyMode = 1;
                    expertRadio.setChecked(true);
                    simpleRadio.setChecked(false);
                    advancedRadio.setChecked(false);
                    alwaysLayout.setVisibility(View.VISIBLE);
                    bedtimeNotificationSettingLayout.setVisibility(View.VISIBLE);
                    sleepCycleLayout.setVisibility(View.GONE);
                    // Runs last, after difficultyMode is 1, so the trigger row can appear when
                    // basisGlobal is 1. With basisGlobal 0, basis rows appear only for features
                    // that are on.
                    updateBasisRowVisibility(basisGlobal);
                } else {
                    // The refusal path leaves difficultyMode and difficultyRestoring as they were;
                    // the advanced listener then sets mode 2 and consumes any pending restore
                    // flag.
                    purchaseLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.purchase), Toast.LENGTH_LONG).show();
                    advancedRadio.performClick();
                }
            }
        });

        // Cancel asks for confirmation only for a new alarm with at least one feature on;
        // otherwise it finishes at once.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNewAlarm != 0 && (brightlightOn != 0 || natureSoundOn != 0 || ringtoneOn != 0 || vibrationOn != 0)) {
                    new AlertDialog.Builder(AlarmConfigurationActivity.this)
                            .setTitle(getResources().getString(R.string.str_confirmation_required))
                            .setMessage(getResources().getString(R.string.str_are_you_sure))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }).create().show();
                } else {
                    // Without setResult the activity returns the default RESULT_CANCELED, the same
                    // result as the confirmed path.
                    finish();
                }
            }
        });

        Locale currentLocale = Resources.getSystem().getConfiguration().locale;

        // 24-hour devices get "HH:mm"; others get "hh:mm aa", which adds the AM/PM marker.
        if (DateFormat.is24HourFormat(getApplication())) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("hh:mm aa");
        }

        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Edit path: copies the stored alarm field by field from SleepStore at alarmIndex,
        // rebuilds every label and restores the difficulty by clicking a radio. The feature switch
        // rows have no click listeners yet at this point, so the resetFeatures run by that click
        // cannot switch the loaded features off.
        if (isNewAlarm == 0) {
            alarmIndex = getIntent().getExtras().getInt("alarmIndex");

            try {
                powerOn = SleepStore.getInstance().getAlarms().get(alarmIndex).getPowerOn();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }

            alwaysOn = SleepStore.getInstance().getAlarms().get(alarmIndex).getAlwaysOn();
            basisGlobal = SleepStore.getInstance().getAlarms().get(alarmIndex).getBasisGlobal();
            alarmLabel = SleepStore.getInstance().getAlarms().get(alarmIndex).getLabel();
            repeatPattern = SleepStore.getInstance().getAlarms().get(alarmIndex).getRepetition();
            brightlightFadeIn = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightFadeIn();
            natureSoundFadeIn = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSoundFadeIn();
            vibrationFadeIn = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationFadeIn();
            ringtoneFadeIn = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtoneFadeIn();
            ringtoneTolerance = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtoneTolerance();
            ringtoneSensitivity = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtoneSensitivity();
            ringtoneCycles = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtoneCycles();
            brightlightDuration = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightDuration();
            natureSoundDuration = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSoundDuration();
            vibrationDuration = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationDuration();
            ringtoneDuration = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtoneDuration();
            vibrationTolerance = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationTolerance();
            vibrationSensitivity = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationSensitivity();
            vibrationCycles = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationCycles();
            // The four offsets are loaded before computeStartOffset runs, because it reads them to
            // derive startOffsetMillis.
            brightlightOffset = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightOffset();
            natureSoundOffset = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSoundOffset();
            vibrationOffset = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationOffset();
            ringtoneOffset = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtoneOffset();
            natureSoundTolerance = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSoundTolerance();
            natureSoundSensitivity = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSoundSensitivity();
            natureSoundCycles = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSoundCycles();

            // Must run before the waking time and timer below are read, since startOffsetMillis is
            // removed from both.
            computeStartOffset();
            // Example: a stored 06:58 UTC wall time with a ringtone offset of 108 gives
            // startOffsetMillis of -120000, so alarmTimeMillis becomes 07:00 again.
            alarmTimeMillis = SleepStore.getInstance().getAlarms().get(alarmIndex).getWakingTimeUtc() - startOffsetMillis;
            bedtimeNotificationOn = SleepStore.getInstance().getAlarms().get(alarmIndex).getBedtimeNotification();
            bedtimeFullCycles = SleepStore.getInstance().getAlarms().get(alarmIndex).getBedtimeNotificationFullCycles();
            bedtimePrepTime = SleepStore.getInstance().getAlarms().get(alarmIndex).getBedtimeNotificationPrepTime();
            // A stored timer of 0 stays 0. Otherwise the negative offset is subtracted, so 3480000
            // with an offset of -120000 becomes 3600000; the result is clamped at 0.
            timerMillis = Math.max(0,
                    SleepStore.getInstance().getAlarms().get(alarmIndex).getTimer()
                    - (SleepStore.getInstance().getAlarms().get(alarmIndex).getTimer() == 0 ? 0 : startOffsetMillis));
            brightlightBasis = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightBasis();
            natureSoundBasis = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSoundBasis();
            vibrationBasis = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationBasis();
            ringtoneBasis = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtoneBasis();
            brightlightTolerance = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightTolerance();
            brightlightSensitivity = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightSensitivity();
            brightlightCycles = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightCycles();
            brightlightOn = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightOn();
            natureSoundOn = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSoundOn();
            vibrationOn = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationOn();
            ringtoneOn = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtoneOn();
            brightlightImagePath = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightImage();
            brightlightBrightness = SleepStore.getInstance().getAlarms().get(alarmIndex).getBrightlightBrightness();
            natureSoundPath = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSound();
            natureSoundVolume = SleepStore.getInstance().getAlarms().get(alarmIndex).getNatureSoundVolume();
            vibrationPulseTime = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationType();
            vibrationPauseTime = SleepStore.getInstance().getAlarms().get(alarmIndex).getVibrationIntensity();
            ringtonePath = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtone();
            ringtoneVolume = SleepStore.getInstance().getAlarms().get(alarmIndex).getRingtoneVolume();
            // A global basis is rebuilt from the ringtone fields, overwriting what the other three
            // features loaded; applyBasis also hides the per-feature basis rows.
            if (basisGlobal == 1) {
                applyBasis(ringtoneBasis, ringtoneTolerance, ringtoneSensitivity, ringtoneCycles);
            }

            // Fade-in seconds are split into minutes and seconds and shown with the localized
            // minute and second abbreviations.
            brightlightFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", splitTimeOffset(brightlightFadeIn, "not_offset").first,
                    getResources().getString(R.string.str_abbrev_min), splitTimeOffset(brightlightFadeIn, "not_offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            natureSoundFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", splitTimeOffset(natureSoundFadeIn, "not_offset").first,
                    getResources().getString(R.string.str_abbrev_min), splitTimeOffset(natureSoundFadeIn, "not_offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            vibrationFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", splitTimeOffset(vibrationFadeIn, "not_offset").first,
                    getResources().getString(R.string.str_abbrev_min), splitTimeOffset(vibrationFadeIn, "not_offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            ringtoneFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", splitTimeOffset(ringtoneFadeIn, "not_offset").first,
                    getResources().getString(R.string.str_abbrev_min), splitTimeOffset(ringtoneFadeIn, "not_offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            // A stored duration of 9999 is shown with the localized not-limited string; any other
            // value is split into minutes and seconds.
            brightlightDurationText.setText(brightlightDuration == 9999 ? getResources().getString(R.string.new_alarm_duration_not_limited)
                    : String.format(Locale.getDefault(), "%d %s : %d %s", splitTimeOffset(brightlightDuration, "not_offset").first,
                    getResources().getString(R.string.str_abbrev_min), splitTimeOffset(brightlightDuration, "not_offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            natureSoundDurationText.setText(natureSoundDuration == 9999 ? getResources().getString(R.string.new_alarm_duration_not_limited)
                    : String.format(Locale.getDefault(), "%d %s : %d %s", splitTimeOffset(natureSoundDuration, "not_offset").first,
                    getResources().getString(R.string.str_abbrev_min), splitTimeOffset(natureSoundDuration, "not_offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            vibrationDurationText.setText(vibrationDuration == 9999 ? getResources().getString(R.string.new_alarm_duration_not_limited)
                    : String.format(Locale.getDefault(), "%d %s : %d %s", splitTimeOffset(vibrationDuration, "not_offset").first,
                    getResources().getString(R.string.str_abbrev_min), splitTimeOffset(vibrationDuration, "not_offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            ringtoneDurationText.setText(ringtoneDuration == 9999 ? getResources().getString(R.string.new_alarm_duration_not_limited)
                    : String.format(Locale.getDefault(), "%d %s : %d %s", splitTimeOffset(ringtoneDuration, "not_offset").first,
                    getResources().getString(R.string.str_abbrev_min), splitTimeOffset(ringtoneDuration, "not_offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));

            // Same sign rule against 120 as in onActivityResult, with localized unit
            // abbreviations.
            brightlightOffsetText.setText(String.format(Locale.getDefault(), "%s%d %s : %d %s",
                    brightlightOffset < 120 ? "-" : (brightlightOffset == 120 ? "" : "+"),
                    splitTimeOffset(brightlightOffset, "offset").first,
                    getResources().getString(R.string.str_abbrev_min),
                    splitTimeOffset(brightlightOffset, "offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            natureSoundOffsetText.setText(String.format(Locale.getDefault(), "%s%d %s : %d %s",
                    natureSoundOffset < 120 ? "-" : (natureSoundOffset == 120 ? "" : "+"),
                    splitTimeOffset(natureSoundOffset, "offset").first,
                    getResources().getString(R.string.str_abbrev_min),
                    splitTimeOffset(natureSoundOffset, "offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            vibrationOffsetText.setText(String.format(Locale.getDefault(), "%s%d %s : %d %s",
                    vibrationOffset < 120 ? "-" : (vibrationOffset == 120 ? "" : "+"),
                    splitTimeOffset(vibrationOffset, "offset").first,
                    getResources().getString(R.string.str_abbrev_min),
                    splitTimeOffset(vibrationOffset, "offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));
            // The ringtone sign uses the same rule written as an if chain: "-" below 120, empty at
            // exactly 120, "+" above.
            String ringtoneSign = "";
            if (ringtoneOffset < 120) {
                ringtoneSign = "-";
            } else if (ringtoneOffset != 120) {
                ringtoneSign = "+";
            }
            ringtoneOffsetText.setText(String.format(Locale.getDefault(), "%s%d %s : %d %s",
                    ringtoneSign,
                    splitTimeOffset(ringtoneOffset, "offset").first,
                    getResources().getString(R.string.str_abbrev_min),
                    splitTimeOffset(ringtoneOffset, "offset").second,
                    getResources().getString(R.string.str_abbrev_sec)));

            // The raw basis strings are shown first; setBasisLabel, after both branches, replaces
            // them with localized names for the four known values.
            brightlightBasisText.setText(brightlightBasis);
            natureSoundBasisText.setText(natureSoundBasis);
            vibrationBasisText.setText(vibrationBasis);
            ringtoneBasisText.setText(ringtoneBasis);
            // Switches and their texts are set directly, without clicking, so no row listener
            // runs.
            powerSwitch.setChecked(powerOn == 1);
            powerSwitchText.setText(powerOn == 1 ? R.string.switch_state_on : R.string.switch_state_off);
            alwaysSwitch.setChecked(alwaysOn == 1);
            alwaysSwitchText.setText(alwaysOn == 1 ? R.string.switch_state_on : R.string.switch_state_off);
            bedtimeNotificationSwitch.setChecked(bedtimeNotificationOn == 1);
            bedtimeNotificationSwitchText.setText(bedtimeNotificationOn == 1 ? String.format(Locale.getDefault(), "%s (%d %s + %d %s)", getBaseContext().getResources().getString(R.string.switch_state_on), Integer.valueOf(bedtimeFullCycles), getBaseContext().getResources().getString(R.string.str_full_sleep_cycles), Integer.valueOf(bedtimePrepTime), getBaseContext().getResources().getString(R.string.str_full_prep_time)) : getBaseContext().getResources().getString(R.string.switch_state_off));
            brightlightSwitch.setChecked(brightlightOn == 1);
            natureSoundSwitch.setChecked(natureSoundOn == 1);
            vibrationSwitch.setChecked(vibrationOn == 1);
            ringtoneSwitch.setChecked(ringtoneOn == 1);
            // Shows the detail rows of each enabled feature and sets its on/off text; the basis
            // row joins them only while basisGlobal is 0.
            setFeatureRowsVisible("brightlight", brightlightOn == 1);
            setFeatureRowsVisible("naturesound", natureSoundOn == 1);
            setFeatureRowsVisible("vibration", vibrationOn == 1);
            setFeatureRowsVisible("ringtone", ringtoneOn == 1);
            // Only the title part before the first ":::" is shown; a value without the separator
            // is shown whole.
            brightlightText.setText(brightlightImagePath.split(":::", 2)[0]);
            natureSoundText.setText(natureSoundPath.split(":::", 2)[0]);
            ringtoneText.setText(ringtonePath.split(":::", 2)[0]);
            // Set so that the radio clicked next restores the difficulty without writing it to the
            // preferences.
            difficultyRestoring = true;
            // Stored alarms are restored as expert or advanced only. An alarm with
            // getAlarmExpert() other than 1 opens in advanced mode, and its sleep-cycle switch is
            // rebuilt from whether the ringtone basis is "cycle".
            if (SleepStore.getInstance().getAlarms().get(alarmIndex).getAlarmExpert() == 1) {
                expertRadio.performClick();
            } else {
                advancedRadio.performClick();
                if (ringtoneBasis.equals("cycle")) {
                    sleepCycleSwitch.setChecked(true);
                    sleepCycleSwitchText.setText(R.string.switch_state_on);
                } else {
                    sleepCycleSwitch.setChecked(false);
                    sleepCycleSwitchText.setText(R.string.switch_state_off);
                }
            }
        } else {
            // For a new alarm, the last difficulty from preferences is reapplied, defaulting to
            // simple; any value other than "expert" or "simple" opens advanced. Because
            // difficultyRestoring is false, the click also writes the same value back.
            if (sharedPreferences.getString("alarm_difficulty", "simple").equals("expert")) {
                expertRadio.performClick();
            } else if (sharedPreferences.getString("alarm_difficulty", "simple").equals("simple")) {
                simpleRadio.performClick();
            } else {
                advancedRadio.performClick();
            }
            // Uses the device's local time, which timeToMillis then encodes as UTC wall time, so
            // the time row starts at the current local clock time.
            Calendar calendar = Calendar.getInstance();
            currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            currentMinute = calendar.get(Calendar.MINUTE);
            alwaysSwitch.setChecked(alwaysOn == 1);
            alwaysSwitchText.setText(alwaysOn == 1 ? R.string.switch_state_on : R.string.switch_state_off);
            // The reminder starts off, with its cycles and prep time taken from preferences,
            // defaulting to 5 and 20.
            bedtimeNotificationOn = 0;
            bedtimeFullCycles = sharedPreferences.getInt("bedtimeNotificationFullCycles", 5);
            bedtimePrepTime = sharedPreferences.getInt("bedtimeNotificationPrepTime", 20);
            bedtimeNotificationSwitch.setChecked(bedtimeNotificationOn == 1);
            bedtimeNotificationSwitchText.setText(bedtimeNotificationOn == 1 ? String.format(Locale.getDefault(), "%s (%d %s + %d %s)", getBaseContext().getResources().getString(R.string.switch_state_on), Integer.valueOf(bedtimeFullCycles), getBaseContext().getResources().getString(R.string.str_full_sleep_cycles), Integer.valueOf(bedtimePrepTime), getBaseContext().getResources().getString(R.string.str_full_prep_time)) : getBaseContext().getResources().getString(R.string.switch_state_off));
            // All offsets start at the neutral 120 and sensitivities at 50, so startOffsetMillis
            // stays 0 for a new alarm until an offset is changed.
            brightlightOffset = 120;
            natureSoundOffset = 120;
            vibrationOffset = 120;
            ringtoneOffset = 120;
            brightlightSensitivity = 50;
            natureSoundSensitivity = 50;
            vibrationSensitivity = 50;
            ringtoneSensitivity = 50;
            // The nature sound starts as the not-set string, which the save checks treat as
            // missing; splitting it at ":::" shows it whole.
            natureSoundPath = getBaseContext().getResources().getString(R.string.str_not_set);
            natureSoundText.setText(natureSoundPath.split(":::", 2)[0]);
            alarmTimeMillis = timeToMillis(currentHour, currentMinute);
            alarmLabel = getResources().getString(R.string.str_not_set);
            repeatPattern = "one shot";
            // The fade-in rows start at 0 minutes and 0 seconds, matching the fade-in fields,
            // which are still 0 here.
            brightlightFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", zero,
                    getResources().getString(R.string.str_abbrev_min), zero,
                    getResources().getString(R.string.str_abbrev_sec)));
            natureSoundFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", zero,
                    getResources().getString(R.string.str_abbrev_min), zero,
                    getResources().getString(R.string.str_abbrev_sec)));
            vibrationFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", zero,
                    getResources().getString(R.string.str_abbrev_min), zero,
                    getResources().getString(R.string.str_abbrev_sec)));
            ringtoneFadeInText.setText(String.format(Locale.getDefault(), "%d %s : %d %s", zero,
                    getResources().getString(R.string.str_abbrev_min), zero,
                    getResources().getString(R.string.str_abbrev_sec)));
            vibrationPulseTime = 1;
            vibrationPauseTime = 5;
        }

        // Same title rule as in onActivityResult, applied once the loaded or default state is in
        // place.
        if ((basisGlobal == 1) && (!brightlightBasis.equals("exact") || !natureSoundBasis.equals("exact") || !ringtoneBasis.equals("exact") || !vibrationBasis.equals("exact")) && (!brightlightSwitch.isChecked() && !natureSoundSwitch.isChecked() && !ringtoneSwitch.isChecked() && !vibrationSwitch.isChecked()) || brightlightSwitch.isChecked() && !brightlightBasis.equals("exact") || ringtoneSwitch.isChecked() && !ringtoneBasis.equals("exact") || natureSoundSwitch.isChecked() && !natureSoundBasis.equals("exact") || vibrationSwitch.isChecked() && !vibrationBasis.equals("exact")) {
            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_latest_ring_time));
        } else {
            timeTitleText.setText(getBaseContext().getResources().getString(R.string.new_alarm_exact_ring_time));
        }
        // These labels are filled on both paths from the fields, which hold either loaded values
        // or the initial field values.
        ringtoneVolumeText.setText(String.format(Locale.getDefault(), "%d%%", Integer.valueOf(ringtoneVolume)));
        vibrationText.setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf(vibrationPulseTime),
                getResources().getString(R.string.str_abbrev_sec)));
        vibrationIntensityText.setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf(vibrationPauseTime),
                getResources().getString(R.string.str_abbrev_sec)));
        natureSoundVolumeText.setText(String.format(Locale.getDefault(), "%d%%", Integer.valueOf(natureSoundVolume)));
        brightlightBrightnessText.setText(String.format(Locale.getDefault(), "%d%%", Integer.valueOf(brightlightBrightness)));
        // Same time display rule as for a picker result: clock time when timerMillis is 0,
        // otherwise hours and minutes.
        if (timerMillis == 0) {
            timeText.setText(timeFormat.format(Long.valueOf(alarmTimeMillis)));
        } else {
            timeText.setText(String.format(Locale.getDefault(), "%d h : %d min", Integer.valueOf(timerMillis / 3600000), Integer.valueOf((timerMillis / 60000) % 60)));
        }
        nameText.setText(alarmLabel);
        repeatText.setText(formatRepeat(getBaseContext(), repeatPattern));
        setBasisLabel(ringtoneBasisText, ringtoneBasis);
        setBasisLabel(brightlightBasisText, brightlightBasis);
        setBasisLabel(vibrationBasisText, vibrationBasis);
        setBasisLabel(natureSoundBasisText, natureSoundBasis);

        // The time picker gets the current time, timer and reminder settings and opens on its time
        // tab. Its reply comes back under request code 2, where only the time extras are read.
        timeSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmTimePicker.class);
                intent.putExtra("timestamp", alarmTimeMillis);
                intent.putExtra("timer", timerMillis);
                intent.putExtra("bedtimeNotification", bedtimeNotificationOn);
                intent.putExtra("bedtimeNotificationFullCycles", bedtimeFullCycles);
                intent.putExtra("bedtimeNotificationPrepTime", bedtimePrepTime);
                intent.putExtra("tab", "time");
                startActivityForResult(intent, 2);
            }
        });
        // The same picker opened on its notification tab. Its reply comes back under code 4, which
        // reads only the reminder extras.
        bedtimeNotificationEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmTimePicker.class);
                intent.putExtra("bedtimeNotification", bedtimeNotificationOn);
                intent.putExtra("bedtimeNotificationFullCycles", bedtimeFullCycles);
                intent.putExtra("bedtimeNotificationPrepTime", bedtimePrepTime);
                intent.putExtra("timestamp", alarmTimeMillis);
                intent.putExtra("timer", timerMillis);
                intent.putExtra("tab", "notification");
                startActivityForResult(intent, 4);
            }
        });
        // Label editor seeded with the current label; its reply arrives under code 1.
        alarmLabelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmLabel.class);
                intent.putExtra("label", alarmLabel);
                startActivityForResult(intent, 1);
            }
        });
        // Repeat editor seeded with the current pattern; its reply arrives under code 3 and is
        // shown through formatRepeat.
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmRepeat.class);
                intent.putExtra("repeat", repeatPattern);
                startActivityForResult(intent, 3);
            }
        });
        // The power and always rows each flip their switch, field and label together; the always
        // row is also clicked by the save dialog's Change button.
        powerOnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!powerSwitch.isChecked()) {
                    powerSwitch.setChecked(true);
                    powerOn = 1;
                    powerSwitchText.setText(R.string.switch_state_on);
                } else {
                    powerSwitch.setChecked(false);
                    powerOn = 0;
                    powerSwitchText.setText(R.string.switch_state_off);
                }
            }
        });
        alwaysLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alwaysSwitch.isChecked()) {
                    alwaysSwitch.setChecked(true);
                    alwaysOn = 1;
                    alwaysSwitchText.setText(R.string.switch_state_on);
                } else {
                    alwaysSwitch.setChecked(false);
                    alwaysOn = 0;
                    alwaysSwitchText.setText(R.string.switch_state_off);
                }
            }
        });
        // Flips the reminder on or off while keeping the cycle and prep values, which the text
        // shows when the reminder is on.
        bedtimeNotificationSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!bedtimeNotificationSwitch.isChecked()) {
                    bedtimeNotificationSwitch.setChecked(true);
                    bedtimeNotificationOn = 1;
                    bedtimeNotificationSwitchText.setText(String.format(Locale.getDefault(), "%s (%d %s + %d %s)",
                            getBaseContext().getResources().getString(R.string.switch_state_on),
                            Integer.valueOf(bedtimeFullCycles),
                            getBaseContext().getResources().getString(R.string.str_full_sleep_cycles),
                            Integer.valueOf(bedtimePrepTime),
                            getBaseContext().getResources().getString(R.string.str_full_prep_time)));
                } else {
                    bedtimeNotificationSwitch.setChecked(false);
                    bedtimeNotificationOn = 0;
                    bedtimeNotificationSwitchText.setText(R.string.switch_state_off);
                }
            }
        });
        // Opens the basis picker for the shared trigger mode with the light's values. While the
        // basis is global, applyBasis keeps all four features equal, so these stand for all of
        // them. The reply arrives under code 56.
        triggerModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                intent.putExtra("basis", brightlightBasis);
                intent.putExtra("tolerance", brightlightTolerance);
                intent.putExtra("sensitivity", brightlightSensitivity);
                intent.putExtra("cycles", brightlightCycles);
                intent.putExtra("basis_global", basisGlobal);
                startActivityForResult(intent, 56);
            }
        });
        // The switch text is set by setFeatureRowsVisible; the other three feature rows set it
        // themselves as well.
        brightlightSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!brightlightSwitch.isChecked()) {
                    brightlightSwitch.setChecked(true);
                    brightlightOn = 1;
                    setFeatureRowsVisible("brightlight", true);
                } else {
                    brightlightSwitch.setChecked(false);
                    brightlightOn = 0;
                    setFeatureRowsVisible("brightlight", false);
                }
            }
        });
        // Image picker of type "image"; the reply arrives under code 11 with title and path
        // extras.
        brightlightScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, PlayListImageSoundActivity.class);
                intent.putExtra("type", "image");
                startActivityForResult(intent, 11);
            }
        });
        // Brightness picker seeded with the current percent; the reply arrives under code 12.
        brightlightBrightnessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmVolumeBrightness.class);
                intent.putExtra("brightness", brightlightBrightness);
                startActivityForResult(intent, 12);
            }
        });
        // Flips the nature sound field, switch and text, and shows or hides its detail rows
        // through setFeatureRowsVisible.
        natureSoundSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!natureSoundSwitch.isChecked()) {
                    natureSoundSwitch.setChecked(true);
                    natureSoundOn = 1;
                    natureSoundSwitchText.setText(R.string.switch_state_on);
                    setFeatureRowsVisible("naturesound", true);
                } else {
                    natureSoundSwitch.setChecked(false);
                    natureSoundOn = 0;
                    natureSoundSwitchText.setText(R.string.switch_state_off);
                    setFeatureRowsVisible("naturesound", false);
                }
            }
        });
        // Sound picker of type "sound"; the reply arrives under code 21.
        natureSoundSelectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, PlayListImageSoundActivity.class);
                intent.putExtra("type", "sound");
                startActivityForResult(intent, 21);
            }
        });
        vibrationSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!vibrationSwitch.isChecked()) {
                    vibrationSwitch.setChecked(true);
                    vibrationOn = 1;
                    vibrationSwitchText.setText(R.string.switch_state_on);
                    setFeatureRowsVisible("vibration", true);
                } else {
                    vibrationSwitch.setChecked(false);
                    vibrationOn = 0;
                    vibrationSwitchText.setText(R.string.switch_state_off);
                    setFeatureRowsVisible("vibration", false);
                }
            }
        });
        // Pulse picker of type "vibration_pulse" with the current seconds; the reply arrives under
        // code 31.
        vibrationSchemeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "vibration_pulse");
                intent.putExtra("time", vibrationPulseTime);
                startActivityForResult(intent, 31);
            }
        });
        // Pause picker of type "vibration_pause"; the reply arrives under code 32.
        vibrationIntensityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "vibration_pause");
                intent.putExtra("time", vibrationPauseTime);
                startActivityForResult(intent, 32);
            }
        });
        // Ringtone toggle; it is also clicked by the save button in simple mode and by
        // resetFeatures.
        ringtoneSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ringtoneSwitch.isChecked()) {
                    ringtoneSwitch.setChecked(true);
                    ringtoneOn = 1;
                    ringtoneSwitchText.setText(R.string.switch_state_on);
                    setFeatureRowsVisible("ringtone", true);
                } else {
                    ringtoneSwitch.setChecked(false);
                    ringtoneOn = 0;
                    ringtoneSwitchText.setText(R.string.switch_state_off);
                    setFeatureRowsVisible("ringtone", false);
                }
            }
        });
        // Tune picker of type "music"; the reply arrives under code 41.
        ringtoneTuneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, PlayListImageSoundActivity.class);
                intent.putExtra("type", "music");
                startActivityForResult(intent, 41);
            }
        });
        // The volume picker opens only once a ringtone is set, and it receives the stored
        // "title:::path" value; otherwise a toast names the missing tune.
        ringtoneVolumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ringtonePath.equals("") && !ringtonePath.equals(getBaseContext().getResources().getString(R.string.str_not_set))) {
                    Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmVolumeBrightness.class);
                    intent.putExtra("volume", ringtoneVolume);
                    intent.putExtra("type", "ringtone");
                    intent.putExtra("path", ringtonePath);
                    startActivityForResult(intent, 42);
                    return;
                }
                Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_ringtone_tune) + " " + getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
            }
        });
        // Same guard for the nature sound volume, with the reply under code 22.
        natureSoundVolumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!natureSoundPath.equals("") && !natureSoundPath.equals(getBaseContext().getResources().getString(R.string.str_not_set))) {
                    Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmVolumeBrightness.class);
                    intent.putExtra("volume", natureSoundVolume);
                    intent.putExtra("type", "naturesound");
                    intent.putExtra("path", natureSoundPath);
                    startActivityForResult(intent, 22);
                    return;
                }
                Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.new_alarm_nature_sound_selection) + " " + getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
            }
        });
        // Fade-in pickers share DialogAlarmFadeInDurationOffsetPulse with type "fade_in" and reply
        // under codes 13, 23, 33 and 43.
        brightlightFadeInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "fade_in");
                intent.putExtra("time", brightlightFadeIn);
                startActivityForResult(intent, 13);
            }
        });
        natureSoundFadeInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "fade_in");
                intent.putExtra("time", natureSoundFadeIn);
                startActivityForResult(intent, 23);
            }
        });
        vibrationFadeInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "fade_in");
                intent.putExtra("time", vibrationFadeIn);
                startActivityForResult(intent, 33);
            }
        });
        ringtoneFadeInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "fade_in");
                intent.putExtra("time", ringtoneFadeIn);
                startActivityForResult(intent, 43);
            }
        });
        // Duration pickers use type "duration" and reply under codes 14, 24, 34 and 44.
        brightlightDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "duration");
                intent.putExtra("time", brightlightDuration);
                startActivityForResult(intent, 14);
            }
        });
        natureSoundDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "duration");
                intent.putExtra("time", natureSoundDuration);
                startActivityForResult(intent, 24);
            }
        });
        vibrationDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "duration");
                intent.putExtra("time", vibrationDuration);
                startActivityForResult(intent, 34);
            }
        });
        ringtoneDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "duration");
                intent.putExtra("time", ringtoneDuration);
                startActivityForResult(intent, 44);
            }
        });
        // Offset pickers get the raw step value around 120 and reply under codes 15, 25, 35 and
        // 45.
        brightlightOffsetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "offset");
                intent.putExtra("time", brightlightOffset);
                startActivityForResult(intent, 15);
            }
        });
        natureSoundOffsetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "offset");
                intent.putExtra("time", natureSoundOffset);
                startActivityForResult(intent, 25);
            }
        });
        vibrationOffsetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "offset");
                intent.putExtra("time", vibrationOffset);
                startActivityForResult(intent, 35);
            }
        });
        ringtoneOffsetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmFadeInDurationOffsetPulse.class);
                intent.putExtra("type", "offset");
                intent.putExtra("time", ringtoneOffset);
                startActivityForResult(intent, 45);
            }
        });
        // Per-feature basis pickers reply under codes 16, 26, 36 and 46. Each sends its own values
        // plus the current basisGlobal, and the reply's basis_global replaces it.
        brightlightBasisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                intent.putExtra("basis", brightlightBasis);
                intent.putExtra("tolerance", brightlightTolerance);
                intent.putExtra("sensitivity", brightlightSensitivity);
                intent.putExtra("cycles", brightlightCycles);
                intent.putExtra("basis_global", basisGlobal);
                startActivityForResult(intent, 16);
            }
        });
        natureSoundBasisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                intent.putExtra("basis", natureSoundBasis);
                intent.putExtra("tolerance", natureSoundTolerance);
                intent.putExtra("sensitivity", natureSoundSensitivity);
                intent.putExtra("cycles", natureSoundCycles);
                intent.putExtra("basis_global", basisGlobal);
                startActivityForResult(intent, 26);
            }
        });
        vibrationBasisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                intent.putExtra("basis", vibrationBasis);
                intent.putExtra("tolerance", vibrationTolerance);
                intent.putExtra("sensitivity", vibrationSensitivity);
                intent.putExtra("cycles", vibrationCycles);
                intent.putExtra("basis_global", basisGlobal);
                startActivityForResult(intent, 36);
            }
        });
        ringtoneBasisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmConfigurationActivity.this, DialogAlarmBasis.class);
                intent.putExtra("basis", ringtoneBasis);
                intent.putExtra("tolerance", ringtoneTolerance);
                intent.putExtra("sensitivity", ringtoneSensitivity);
                intent.putExtra("cycles", ringtoneCycles);
                intent.putExtra("basis_global", basisGlobal);
                startActivityForResult(intent, 46);
            }
        });
        // Runs last, so the basis rows match the loaded basisGlobal after all feature rows have
        // been set. In non-expert modes the trigger row stays as the radio listener left it.
        updateBasisRowVisibility(basisGlobal);
    }

    // Offsets are stored in 10-second steps around 120; the earliest negative offset moves the start time.
    public final void computeStartOffset() {
        // Example: offsets 120, 120, 108 and 126 give differences of 0, 0, -12 and 6, and the
        // minimum, -12, becomes -120000 ms. When no offset is below 120, startOffsetMillis is 0,
        // so late offsets never delay the stored start.
        ArrayList<Integer> offsets = new ArrayList<>();
        offsets.add(Integer.valueOf(brightlightOffset - 120));
        offsets.add(Integer.valueOf(natureSoundOffset - 120));
        offsets.add(Integer.valueOf(ringtoneOffset - 120));
        offsets.add(Integer.valueOf(vibrationOffset - 120));
        // The list always holds four entries, so Collections.min never sees an empty list.
        int earliest = Collections.min(offsets);
        // Cleared first, so changing back to non-negative offsets removes an earlier shift.
        startOffsetMillis = 0;
        if (earliest < 0) {
            startOffsetMillis = earliest * 10000;
        }
    }

    /**
     * Splits a stored value into minutes and seconds for display. In "offset" mode the value is a
     * step count around 120, converted to signed seconds and returned as magnitudes only, so the
     * caller adds the sign. Any other mode treats the value as plain seconds.
     */
    public final Pair<Integer, Integer> splitTimeOffset(int value, String mode) {
        int seconds;
        int minutes;
        if (mode.equals("offset")) {
            // Example: 105 gives (105 - 120) * 10 = -150 seconds. Java's % keeps the sign, so
            // seconds is -30 and minutes is -2, which become 30 and 2 below.
            int totalSeconds = (value - 120) * 10;
            seconds = totalSeconds % 60;
            minutes = totalSeconds / 60;
            // Both parts share the sign of the total, so taking the absolute value of both is
            // enough.
            if (minutes < 0 || seconds < 0) {
                seconds = Math.abs(seconds);
                minutes = Math.abs(minutes);
            }
        } else {
            // Example: 90 gives 1 minute and 30 seconds.
            seconds = value % 60;
            minutes = value / 60;
        }
        return new Pair<>(minutes, seconds);
    }

    /**
     * Replaces the view text with the localized name of a known basis. An unknown value leaves the
     * text as it was, and a null basis throws from the string switch.
     */
    public final void setBasisLabel(TextView view, String basis) {
        switch (basis) {
            case "rem":
                view.setText(R.string.new_alarm_basis_rem_onset);
                break;
            case "cycle":
                view.setText(R.string.new_alarm_basis_cycle_completion);
                break;
            case "exact":
                view.setText(R.string.new_alarm_basis_exact_time);
                break;
            case "smart":
                view.setText(R.string.new_alarm_basis_smart_alarm);
                break;
            default:
                break;
        }
    }

    /**
     * Shows or hides a feature's detail rows and sets its on/off label. Enabling shows five rows,
     * plus the basis row only while basisGlobal is 0; disabling hides all six. The keys are
     * "brightlight", "naturesound", "vibration" and "ringtone", and any other string does nothing.
     */
    public final void setFeatureRowsVisible(String feature, boolean enabled) {
        switch (feature) {
            case "brightlight":
                if (enabled) {
                    brightlightScreenLayout.setVisibility(View.VISIBLE);
                    brightlightBrightnessLayout.setVisibility(View.VISIBLE);
                    brightlightFadeInLayout.setVisibility(View.VISIBLE);
                    brightlightDurationLayout.setVisibility(View.VISIBLE);
                    brightlightOffsetLayout.setVisibility(View.VISIBLE);
                    if (basisGlobal == 0) {
                        brightlightBasisLayout.setVisibility(View.VISIBLE);
                    }
                    brightlightSwitchText.setText(R.string.switch_state_on);
                } else {
                    brightlightScreenLayout.setVisibility(View.GONE);
                    brightlightBrightnessLayout.setVisibility(View.GONE);
                    brightlightFadeInLayout.setVisibility(View.GONE);
                    brightlightDurationLayout.setVisibility(View.GONE);
                    brightlightOffsetLayout.setVisibility(View.GONE);
                    brightlightBasisLayout.setVisibility(View.GONE);
                    brightlightSwitchText.setText(R.string.switch_state_off);
                }
                break;
            case "naturesound":
                if (enabled) {
                    natureSoundSelectionLayout.setVisibility(View.VISIBLE);
                    natureSoundVolumeLayout.setVisibility(View.VISIBLE);
                    natureSoundFadeInLayout.setVisibility(View.VISIBLE);
                    natureSoundDurationLayout.setVisibility(View.VISIBLE);
                    natureSoundOffsetLayout.setVisibility(View.VISIBLE);
                    if (basisGlobal == 0) {
                        natureSoundBasisLayout.setVisibility(View.VISIBLE);
                    }
                    natureSoundSwitchText.setText(R.string.switch_state_on);
                } else {
                    natureSoundSelectionLayout.setVisibility(View.GONE);
                    natureSoundVolumeLayout.setVisibility(View.GONE);
                    natureSoundFadeInLayout.setVisibility(View.GONE);
                    natureSoundDurationLayout.setVisibility(View.GONE);
                    natureSoundOffsetLayout.setVisibility(View.GONE);
                    natureSoundBasisLayout.setVisibility(View.GONE);
                    natureSoundSwitchText.setText(R.string.switch_state_off);
                }
                break;
            case "vibration":
                if (enabled) {
                    vibrationSchemeLayout.setVisibility(View.VISIBLE);
                    vibrationIntensityLayout.setVisibility(View.VISIBLE);
                    vibrationFadeInLayout.setVisibility(View.VISIBLE);
                    vibrationDurationLayout.setVisibility(View.VISIBLE);
                    vibrationOffsetLayout.setVisibility(View.VISIBLE);
                    if (basisGlobal == 0) {
                        vibrationBasisLayout.setVisibility(View.VISIBLE);
                    }
                    vibrationSwitchText.setText(R.string.switch_state_on);
                } else {
                    vibrationSchemeLayout.setVisibility(View.GONE);
                    vibrationIntensityLayout.setVisibility(View.GONE);
                    vibrationFadeInLayout.setVisibility(View.GONE);
                    vibrationDurationLayout.setVisibility(View.GONE);
                    vibrationOffsetLayout.setVisibility(View.GONE);
                    vibrationBasisLayout.setVisibility(View.GONE);
                    vibrationSwitchText.setText(R.string.switch_state_off);
                }
                break;
            case "ringtone":
                if (enabled) {
                    ringtoneTuneLayout.setVisibility(View.VISIBLE);
                    ringtoneVolumeLayout.setVisibility(View.VISIBLE);
                    ringtoneFadeInLayout.setVisibility(View.VISIBLE);
                    ringtoneDurationLayout.setVisibility(View.VISIBLE);
                    ringtoneOffsetLayout.setVisibility(View.VISIBLE);
                    if (basisGlobal == 0) {
                        ringtoneBasisLayout.setVisibility(View.VISIBLE);
                    }
                    ringtoneSwitchText.setText(R.string.switch_state_on);
                } else {
                    ringtoneTuneLayout.setVisibility(View.GONE);
                    ringtoneVolumeLayout.setVisibility(View.GONE);
                    ringtoneFadeInLayout.setVisibility(View.GONE);
                    ringtoneDurationLayout.setVisibility(View.GONE);
                    ringtoneOffsetLayout.setVisibility(View.GONE);
                    ringtoneBasisLayout.setVisibility(View.GONE);
                    ringtoneSwitchText.setText(R.string.switch_state_off);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns a stored repeat pattern into display text using contains checks, so tokens may appear
     * in any order. One-shot patterns return early. Otherwise the text is "every day" or the list
     * of selected days, and an odd or even week marker is appended in parentheses.
     */
    public static String formatRepeat(Context context, String repeat) {
        // A one-shot pattern ignores any day tokens and week markers. With "auto delete", the
        // auto-delete label follows after ", "; otherwise the empty days string is appended.
        boolean oneShot = repeat.contains("one shot");
        String days = "";
        if (oneShot) {
            return String.format("%s%s",
                    context.getResources().getString(R.string.new_alarm_repeat_one_shot),
                    repeat.contains("auto delete")
                    ? String.format(", %s", context.getResources().getString(R.string.str_alarm_auto_delete)) : days);
        }
        String text;
        // "every day" wins over any day tokens in the same pattern.
        if (repeat.contains("every day")) {
            text = context.getResources().getString(R.string.new_alarm_every_day);
        } else {
            // a single selected day is written out in full, several days are abbreviated
            boolean singleDay = (repeat.length() - repeat.replace(", ", "").length()) / 2 <= 0;
            // singleDay counts ", " separators: "Mo, We" is 2 characters longer than "MoWe", which
            // makes one separator, so the days are abbreviated; a lone "Fr" has none. A single day
            // on an English or German system language gets an "s" appended to its localized name;
            // other languages show the name plain. The check uses the system locale, not the app
            // locale.
            boolean pluralSuffix = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0, 2).equals("en")
                    || Resources.getSystem().getConfiguration().locale.getLanguage().substring(0, 2).equals("de");
            // Days are emitted in a fixed Monday-to-Sunday order, whatever order the pattern lists
            // them in. With several days, each is shown as the first two characters of its
            // localized name, and each is followed by the separator that the trim below removes.
            if (repeat.contains("Mo")) {
                days = TextBuilder.concat(TextBuilder.builder("")
                        .append(singleDay
                        ? pluralSuffix
                        ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_monday), "s")
                        : context.getString(R.string.str_monday)
                        : context.getString(R.string.str_monday).substring(0, 2)).toString(), ", ");
            }
            if (repeat.contains("Tu")) {
                days = TextBuilder.concat(TextBuilder.builder(days)
                        .append(singleDay
                        ? pluralSuffix
                        ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_tuesday), "s")
                        : context.getString(R.string.str_tuesday)
                        : context.getString(R.string.str_tuesday).substring(0, 2)).toString(), ", ");
            }
            if (repeat.contains("We")) {
                days = TextBuilder.concat(TextBuilder.builder(days)
                        .append(singleDay
                        ? pluralSuffix
                        ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_wednesday), "s")
                        : context.getString(R.string.str_wednesday)
                        : context.getString(R.string.str_wednesday).substring(0, 2)).toString(), ", ");
            }
            if (repeat.contains("Th")) {
                days = TextBuilder.concat(TextBuilder.builder(days)
                        .append(singleDay
                        ? pluralSuffix
                        ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_thursday), "s")
                        : context.getString(R.string.str_thursday)
                        : context.getString(R.string.str_thursday).substring(0, 2)).toString(), ", ");
            }
            if (repeat.contains("Fr")) {
                days = TextBuilder.concat(TextBuilder.builder(days)
                        .append(singleDay
                        ? pluralSuffix
                        ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_friday), "s")
                        : context.getString(R.string.str_friday)
                        : context.getString(R.string.str_friday).substring(0, 2)).toString(), ", ");
            }
            if (repeat.contains("Sa")) {
                days = TextBuilder.concat(TextBuilder.builder(days)
                        .append(singleDay
                        ? pluralSuffix
                        ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_saturday), "s")
                        : context.getString(R.string.str_saturday)
                        : context.getString(R.string.str_saturday).substring(0, 2)).toString(), ", ");
            }
            if (repeat.contains("Su")) {
                days = TextBuilder.concat(TextBuilder.builder(days)
                        .append(singleDay
                        ? pluralSuffix
                        ? String.format(Locale.getDefault(), "%s%s", context.getString(R.string.str_sunday), "s")
                        : context.getString(R.string.str_sunday)
                        : context.getString(R.string.str_sunday).substring(0, 2)).toString(), ", ");
            }
            // A pattern with no recognised day token, such as an empty string, shows the not-set
            // text and skips the week marker.
            if (days.length() == 0) {
                return context.getResources().getString(R.string.str_not_set);
            }
            // Cuts the trailing two characters, which are the separator after the last day.
            text = days.substring(0, days.length() - 2);
        }
        // "odd" is checked before "even", so a pattern containing both shows the odd marker.
        if (repeat.contains("odd")) {
            text = TextBuilder.builderWith(text, " (")
                    .append(context.getResources().getString(R.string.str_every_other_week_odd))
                    .append(")").toString();
        } else if (repeat.contains("even")) {
            text = TextBuilder.builderWith(text, " (")
                    .append(context.getResources().getString(R.string.str_every_other_week_even))
                    .append(")").toString();
        }
        return text;
    }

    /**
     * Makes one basis shared. All four features get the same basis, tolerance, sensitivity and
     * cycles, and every basis label, including the trigger-mode row, is updated.
     * updateBasisRowVisibility(1) then hides the per-feature basis rows. It does not set
     * basisGlobal itself; a caller that wants per-feature rows must call
     * updateBasisRowVisibility(0) afterwards.
     */
    public final void applyBasis(String basis, int tolerance, int sensitivity, String cycles) {
        brightlightBasis = basis;
        natureSoundBasis = basis;
        ringtoneBasis = basis;
        vibrationBasis = basis;
        setBasisLabel(brightlightBasisText, basis);
        setBasisLabel(natureSoundBasisText, basis);
        setBasisLabel(ringtoneBasisText, basis);
        setBasisLabel(vibrationBasisText, basis);
        setBasisLabel(triggerModeText, basis);
        brightlightTolerance = tolerance;
        natureSoundTolerance = tolerance;
        ringtoneTolerance = tolerance;
        vibrationTolerance = tolerance;
        brightlightSensitivity = sensitivity;
        natureSoundSensitivity = sensitivity;
        ringtoneSensitivity = sensitivity;
        vibrationSensitivity = sensitivity;
        brightlightCycles = cycles;
        natureSoundCycles = cycles;
        ringtoneCycles = cycles;
        vibrationCycles = cycles;
        updateBasisRowVisibility(1);
    }

    /**
     * Switches between the single trigger-mode row and the per-feature basis rows. Any non-zero
     * argument means shared; 0 shows a basis row only for each feature that is on.
     */
    public final void updateBasisRowVisibility(int global) {
        if (global != 0) {
            // The trigger row is shown here only in expert mode and is never hidden in this
            // branch; the advanced and simple listeners hide it themselves.
            if (difficultyMode == 1) {
                triggerModeLayout.setVisibility(View.VISIBLE);
            }
            brightlightBasisLayout.setVisibility(View.GONE);
            natureSoundBasisLayout.setVisibility(View.GONE);
            ringtoneBasisLayout.setVisibility(View.GONE);
            vibrationBasisLayout.setVisibility(View.GONE);
        } else {
            triggerModeLayout.setVisibility(View.GONE);
            if (brightlightOn == 1) {
                brightlightBasisLayout.setVisibility(View.VISIBLE);
            }
            if (natureSoundOn == 1) {
                natureSoundBasisLayout.setVisibility(View.VISIBLE);
            }
            if (ringtoneOn == 1) {
                ringtoneBasisLayout.setVisibility(View.VISIBLE);
            }
            if (vibrationOn == 1) {
                vibrationBasisLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches every enabled feature off by clicking its row, so the row listeners drop the On
     * fields to 0 and hide the detail rows; before onCreate installs those listeners, the clicks
     * do nothing. It also makes the label row visible, which is the first stage of the simple-mode
     * flow.
     */
    public static void resetFeatures(AlarmConfigurationActivity activity) {
        activity.alarmLabelLayout.setVisibility(View.VISIBLE);
        if (activity.ringtoneSwitch.isChecked()) {
            activity.ringtoneSwitchLayout.performClick();
        }
        if (activity.brightlightSwitch.isChecked()) {
            activity.brightlightSwitchLayout.performClick();
        }
        if (activity.natureSoundSwitch.isChecked()) {
            activity.natureSoundSwitchLayout.performClick();
        }
        if (activity.vibrationSwitch.isChecked()) {
            activity.vibrationSwitchLayout.performClick();
        }
    }
}
