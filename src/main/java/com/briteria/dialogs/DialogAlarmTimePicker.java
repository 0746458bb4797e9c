/*
 * Shows a centered dialog where the user picks an alarm as either a time of day or a countdown
 * duration, and sets up a bedtime notification. The notification fires a chosen number of
 * 90-minute sleep cycles plus a preparation time before the alarm. onCreate binds the views, seeds
 * every control from the launching Intent, wires the listeners and returns the user's choice
 * through setResult. The seek-bar listeners and the end of onCreate call updateTimeLabels, which
 * shares the timeFormat and calendar fields with onCreate and rewrites the advance and notify-at
 * labels. Each seek-bar change is also saved to the "sleep" shared preferences.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DialogAlarmTimePicker extends Activity {
    /**
     * Time-of-day choice in 24-hour form; the Set button zeroes both when the timer mode is
     * confirmed.
     */
    public int hour = 0;
    public int minute = 0;
    /**
     * Countdown length in milliseconds; 0 means the alarm is a time of day rather than a timer.
     */
    public int timer = 0;
    public int timerHours = 0;
    public int timerMinutes = 0;
    public TimePicker timePicker = null;
    public LinearLayout timerLayout = null;
    public LinearLayout notificationLayout = null;
    public RadioButton timeOfDayButton = null;
    public RadioButton timerButton = null;
    public SwitchCompat notificationSwitch = null;
    public SeekBar fullCyclesSeekBar = null;
    public SeekBar prepTimeSeekBar = null;
    public TextView switchStateText = null;
    public TextView advanceText = null;
    public TextView fullCyclesText = null;
    public TextView prepTimeText = null;
    public TextView notificationTimeText = null;
    public RadioButton vibrationSoundButton = null;
    public RadioButton soundButton = null;
    public RadioButton vibrationButton = null;
    public Calendar calendar = null;
    public TextView alarmTimeText = null;
    /**
     * Alarm time in epoch milliseconds; onCreate shifts it by whole days so it lands within the
     * next 24 hours.
     */
    public long timestamp = 0;
    /**
     * 1 when the bedtime notification is on, 0 when off, kept in step with the switch by its click
     * listener.
     */
    public int notificationEnabled = 1;
    public int fullCycles = 4;
    public int prepTime = 20;
    /**
     * Formats in UTC, so epoch values built from local wall-clock time print as that wall-clock
     * time.
     */
    public SimpleDateFormat timeFormat = null;
    public SharedPreferences preferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not close it; only Cancel or Set end the activity.
        setFinishOnTouchOutside(false);

        preferences = getBaseContext().getSharedPreferences("sleep", Context.MODE_PRIVATE);

        setContentView(R.layout.dialog_alarm_timepicker);
        this.notificationLayout = (LinearLayout) this.findViewById(R.id.llBedtimeNotification);
        this.notificationSwitch = (SwitchCompat) this.findViewById(R.id.swBedtimeNotification);
        this.fullCyclesSeekBar = (SeekBar) this.findViewById(R.id.sbBedtimeNotificationFullCycles);
        this.prepTimeSeekBar = (SeekBar) this.findViewById(R.id.sbBedtimeNotificationPrepTime);
        this.switchStateText = (TextView) this.findViewById(R.id.tvBedtimeNotificationSwitch);
        this.advanceText = (TextView) this.findViewById(R.id.tvBedtimeNotificationAdvance);
        this.fullCyclesText = (TextView) this.findViewById(R.id.tvBedtimeNotificationFullCycles);
        this.prepTimeText = (TextView) this.findViewById(R.id.tvBedtimeNotificationPrepTime);
        this.notificationTimeText = (TextView) this.findViewById(R.id.tvBedtimeNotificationTime);
        this.vibrationSoundButton = (RadioButton) this.findViewById(R.id.rbBedtimeNotificationVibrationSound);
        this.soundButton = (RadioButton) this.findViewById(R.id.rbBedtimeNotificationSound);
        this.vibrationButton = (RadioButton) this.findViewById(R.id.rbBedtimeNotificationVibration);
        this.alarmTimeText = (TextView) this.findViewById(R.id.tvAlarmTime);

        // The pattern follows the device's 24-hour setting, and the UTC zone matches how times are
        // encoded elsewhere in this class.
        if (timeFormat == null) {
            if (android.text.format.DateFormat.is24HourFormat(getBaseContext())) {
                timeFormat = new SimpleDateFormat("HH:mm");
            } else {
                timeFormat = new SimpleDateFormat("hh:mm aa");
            }
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        // The three sound-mode buttons form an exclusive group by hand: each click checks its own
        // button and unchecks the other two.
        this.vibrationSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrationSoundButton.setChecked(true);
                soundButton.setChecked(false);
                vibrationButton.setChecked(false);
            }
        });
        this.soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrationSoundButton.setChecked(false);
                soundButton.setChecked(true);
                vibrationButton.setChecked(false);
            }
        });

        this.vibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrationSoundButton.setChecked(false);
                soundButton.setChecked(false);
                vibrationButton.setChecked(true);
            }
        });
        // Raw value from the Intent, 0 when absent; the day shift below is applied later, after
        // the seek-bar setup has already used this raw value.
        this.timestamp = this.getIntent().getLongExtra("timestamp", 0);
        this.fullCyclesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // At least one full cycle is required: progress 0 is bounced to 1, which re-enters
                // this listener with 1 and does the real update.
                if (progress == 0) {
                    fullCyclesSeekBar.setProgress(1);
                    return;
                } else {
                    fullCycles = progress;
                    fullCyclesText.setText(progress + " " + getBaseContext().getResources().getString(R.string.str_full_sleep_cycles));
                }

                updateTimeLabels(DialogAlarmTimePicker.this, fullCycles, prepTime, timestamp);
                // Stores the new value on every change, including the programmatic ones made
                // during onCreate.
                preferences.edit().putInt("bedtimeNotificationFullCycles", progress).apply();
                return;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.prepTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Minutes of preparation; unlike the cycle count, 0 is accepted.
                prepTime = progress;
                prepTimeText.setText(progress + " " + getBaseContext().getResources().getString(R.string.str_full_prep_time));
                updateTimeLabels(DialogAlarmTimePicker.this, fullCycles, prepTime, timestamp);
                preferences.edit().putInt("bedtimeNotificationPrepTime", prepTime).apply();
                return;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Change the progress first so the listener runs even if the target value equals the current one
        this.fullCyclesSeekBar.setProgress(1);
        // Stepping through 1 and 2 guarantees at least one real change, so the listener sets
        // fullCycles, the label and calendar even when the Intent value matches the bar; the
        // default is 5 cycles.
        this.fullCyclesSeekBar.setProgress(2);
        this.fullCyclesSeekBar.setProgress(getIntent().getIntExtra("bedtimeNotificationFullCycles", 5));

        int tempPrepTime = getIntent().getIntExtra("bedtimeNotificationPrepTime", 20);
        // The default of 20 is preceded by 19 so that the final setProgress is a real change and
        // the listener fires.
        if (tempPrepTime == 20) {
            this.prepTimeSeekBar.setProgress(19);
        }
        this.prepTimeSeekBar.setProgress(getIntent().getIntExtra("bedtimeNotificationPrepTime", 20));

        this.notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the switch after its toggle, so notificationEnabled and the on/off label
                // always follow the switch's new state.
                if (notificationSwitch.isChecked()) {
                    notificationEnabled = 1;
                    switchStateText.setText(getBaseContext().getResources().getString(R.string.switch_state_on));
                } else {
                    notificationEnabled = 0;
                    switchStateText.setText(getBaseContext().getResources().getString(R.string.switch_state_off));
                }
            }
        });

        this.notificationEnabled = getIntent().getIntExtra("bedtimeNotification", 1);

        // performClick toggles the switch and runs the listener above, so the switch, label and
        // field all end up matching the Intent's value.
        if ((notificationEnabled == 1 && !notificationSwitch.isChecked()) || (notificationEnabled == 0 && notificationSwitch.isChecked())) {
            this.notificationSwitch.performClick();
        }

        if (calendar == null) {
            Calendar.getInstance();
        }
        // calendar is non-null here because updateTimeLabels created it when the seek-bar
        // listeners ran during the setProgress calls above.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendarAlarmTime = Calendar.getInstance();
        calendarAlarmTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A missing timestamp falls back to now, so the loops below start from the current moment.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        // The two loops move the timestamp by whole days until it lies in [now, now + 24 h); for
        // example, a value 30 hours in the past gains two days and ends 18 hours ahead.
        while (timestamp > System.currentTimeMillis()) {
            timestamp = timestamp - 86400000;
        }
        while (timestamp < System.currentTimeMillis()) {
            timestamp = timestamp + 86400000;
        }
        // With no timestamp or an active timer, the label shows the current local time, built by
        // adding the zone offset to now so the UTC formatter prints local wall-clock time.
        if (this.getIntent().getLongExtra("timestamp", 0) == 0 || this.getIntent().getIntExtra("timer", 0) > 0) {
            long now = System.currentTimeMillis();
            calendarAlarmTime.setTime(new Date(now + TimeZone.getDefault().getOffset(now)));
        } else {
            calendarAlarmTime.setTime(new Date(timestamp));
        }
        this.alarmTimeText.setText(String.format("%s: %s", getBaseContext().getResources().getString(R.string.new_alarm_time), timeFormat.format(calendarAlarmTime.getTime())));

        TextView tvMinutes = (TextView) this.findViewById(R.id.tvMinutes);
        TextView tvHours = (TextView) this.findViewById(R.id.tvHours);

        // These seed the time-of-day mode of the picker, read in the calendar's UTC zone.
        hour = calendarAlarmTime.get(Calendar.HOUR_OF_DAY);
        minute = calendarAlarmTime.get(Calendar.MINUTE);
        this.timer = this.getIntent().getIntExtra("timer", 0);

        this.timePicker = (TimePicker) this.findViewById(R.id.tpTime);
        this.timerLayout = (LinearLayout) this.findViewById(R.id.llTimer);
        this.timeOfDayButton = (RadioButton) this.findViewById(R.id.rbTimeOfDay);
        this.timerButton = (RadioButton) this.findViewById(R.id.rbTimer);
        // Splits the millisecond duration for the picker; for example, 5,400,000 gives 1 hour and
        // 30 minutes.
        this.timerMinutes = timer % 3600000 / 60000;
        this.timerHours = timer / 3600000;
        // The bars usually already hold these values, so the explicit call below is what refreshes
        // the labels with the day-shifted timestamp.
        this.fullCyclesSeekBar.setProgress(getIntent().getIntExtra("bedtimeNotificationFullCycles", 5));
        this.prepTimeSeekBar.setProgress(getIntent().getIntExtra("bedtimeNotificationPrepTime", 20));
        updateTimeLabels(this, fullCycles, prepTime, timestamp);

        // "time" shows the timer section and hides the notification section, "notification" does
        // the reverse, and any other value leaves both as laid out.
        switch (this.getIntent().getStringExtra("tab")) {
            case "time":
                this.timerLayout.setVisibility(View.VISIBLE);
                this.notificationLayout.setVisibility(View.GONE);
                break;
            case "notification":
                this.timerLayout.setVisibility(View.GONE);
                this.notificationLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        this.timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerButton.isChecked()) {
                    timeOfDayButton.setChecked(false);
                    // Durations are always shown in 24-hour form, so a timer of 13 hours does not
                    // appear as 1 PM.
                    timePicker.setIs24HourView(true);
                    if (Build.VERSION.SDK_INT >= 23) {
                        timePicker.setMinute(timerMinutes);
                        timePicker.setHour(timerHours);
                    } else {
                        timePicker.setCurrentMinute(timerMinutes);
                        timePicker.setCurrentHour(timerHours);
                    }
                }
            }
        });

        this.timeOfDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeOfDayButton.isChecked()) {
                    timerButton.setChecked(false);
                    // The time-of-day mode follows the device's 12/24-hour setting.
                    if (android.text.format.DateFormat.is24HourFormat(getBaseContext())) {
                        timePicker.setIs24HourView(true);
                    } else {
                        timePicker.setIs24HourView(false);
                    }
                    if (Build.VERSION.SDK_INT >= 23) {
                        timePicker.setMinute(minute);
                        timePicker.setHour(hour);
                    } else {
                        timePicker.setCurrentMinute(minute);
                        timePicker.setCurrentHour(hour);
                    }
                }
            }
        });

        // performClick checks the chosen radio button and runs its listener, which unchecks the
        // other mode and loads the picker with that mode's stored values.
        if (this.timer > 0) {
            this.timerButton.performClick();
        } else {
            this.timeOfDayButton.performClick();
        }

        // Stretches the window to the screen width minus 40 px and keeps it centered, nudged 10 px
        // up.
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        wmlp.y = -10;
        wmlp.width = metrics.widthPixels - 40;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(wmlp);
        this.getWindow().setGravity(Gravity.CENTER);

        this.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.findViewById(R.id.btSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timer mode returns the picked duration in milliseconds with hour and minute
                // zeroed, so the caller can tell the modes apart.
                if (timerButton.isChecked()) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        DialogAlarmTimePicker.this.timerMinutes = DialogAlarmTimePicker.this.timePicker.getMinute();
                        DialogAlarmTimePicker.this.timerHours = DialogAlarmTimePicker.this.timePicker.getHour();
                    } else {
                        DialogAlarmTimePicker.this.timerMinutes = DialogAlarmTimePicker.this.timePicker.getCurrentMinute();
                        DialogAlarmTimePicker.this.timerHours = DialogAlarmTimePicker.this.timePicker.getCurrentHour();
                    }
                    // For example, a picker at 1:30 gives 1 × 3,600,000 + 30 × 60,000 = 5,400,000
                    // ms.
                    DialogAlarmTimePicker.this.timer = DialogAlarmTimePicker.this.timerHours * 3600000 + DialogAlarmTimePicker.this.timerMinutes * 60000;
                    DialogAlarmTimePicker.this.minute = 0;
                    DialogAlarmTimePicker.this.hour = 0;
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        DialogAlarmTimePicker.this.minute = DialogAlarmTimePicker.this.timePicker.getMinute();
                        DialogAlarmTimePicker.this.hour = DialogAlarmTimePicker.this.timePicker.getHour();
                    } else {
                        DialogAlarmTimePicker.this.minute = DialogAlarmTimePicker.this.timePicker.getCurrentMinute();
                        DialogAlarmTimePicker.this.hour = DialogAlarmTimePicker.this.timePicker.getCurrentHour();
                    }
                    // Time-of-day mode clears the timer so a stale duration is not returned with
                    // the chosen time.
                    DialogAlarmTimePicker.this.timer = 0;
                }
                // The result carries every setting, including the notification values that the
                // listeners keep current.
                Intent data = new Intent();
                data.putExtra("hourOfDay", DialogAlarmTimePicker.this.hour);
                data.putExtra("minute", DialogAlarmTimePicker.this.minute);
                data.putExtra("timer", DialogAlarmTimePicker.this.timer);
                data.putExtra("bedtimeNotification", DialogAlarmTimePicker.this.notificationEnabled);
                data.putExtra("bedtimeNotificationFullCycles", DialogAlarmTimePicker.this.fullCycles);
                data.putExtra("bedtimeNotificationPrepTime", DialogAlarmTimePicker.this.prepTime);
                DialogAlarmTimePicker.this.setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Rebuilds the two notification labels from a cycle count, a prep time in minutes and the
     * alarm timestamp, creating the shared formatter and calendar on first use. The advance is 90
     * minutes per cycle plus the prep time, in milliseconds. It is shown by reading a UTC calendar
     * set to that many milliseconds after the epoch, so it reads as hours and minutes. The
     * notify-at time is the timestamp minus that same advance.
     */
    public static void updateTimeLabels(DialogAlarmTimePicker context, int fullCycles, int prepTime, long timestamp) {
        if (context.timeFormat == null) {
            if (android.text.format.DateFormat.is24HourFormat(context.getBaseContext())) {
                context.timeFormat = new SimpleDateFormat("HH:mm");
            } else {
                context.timeFormat = new SimpleDateFormat("hh:mm aa");
            }
            context.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        // For example, 5 cycles and 20 minutes give 27,000,000 + 1,200,000 = 28,200,000 ms, which
        // the calendar reads as 7 hours 50 minutes.
        long advance = (fullCycles * 90 * 60 * 1000) + (prepTime * 60 * 1000);
        if (context.calendar == null) {
            context.calendar = Calendar.getInstance();
        }
        context.calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        context.calendar.setTime(new Date(advance));
        context.advanceText.setText(String.format(Locale.getDefault(), "%s %d %s %d %s", "early by ", context.calendar.get(Calendar.HOUR_OF_DAY), context.getBaseContext().getResources().getString(R.string.str_hours), context.calendar.get(Calendar.MINUTE), context.getBaseContext().getResources().getString(R.string.str_minutes)));
        // For example, an alarm at 07:00 with the 7 h 50 min advance above gives a notify-at time
        // of 23:10.
        context.calendar.setTime(new Date(timestamp - (fullCycles * 90 * 60 * 1000) - (prepTime * 60 * 1000)));
        context.notificationTimeText.setText(String.format("%s %s", "notify at ", context.timeFormat.format(context.calendar.getTime())));
    }
}
