/*
 * Shows each alarm stored in the SleepStore singleton as a RecyclerView row and handles turning
 * alarms on and off from that row. onCreateViewHolder inflates a row, loads localized cycle labels
 * and caches the context. bindAlarm then fills the row from the DreamRecord at the same index and
 * starts a per-row CountDownTimer for the live countdown. A click on the state area flips the
 * switch, sometimes asks first in a dialog, and then calls toggleAlarm, which writes the new state
 * to SleepDatabase and to memory, reschedules alarms and moves the row. The context, recyclerView
 * and dayLabels fields are filled by framework callbacks, so they must be set before a row is
 * bound or toggled.
 */
package app.alarm.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.activities.AlarmClocksFragment;
import app.database.SleepDatabase;
import app.dream.DreamRecord;
import app.sleep.alarm.SleepStore;
import app.util.WakeLocker;

import com.briteria.activities.AlarmConfigurationActivity;
import com.briteria.activities.MainActivity;
import com.briteria.dialogs.DialogAlarmBasis;
import com.briteria.pro.R;
import com.briteria.receivers.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Adapter positions index straight into SleepStore.getInstance().alarms, so that list must not
 * change without the adapter being notified, or bound rows and clicks will point at the wrong
 * record.
 */
public class AlarmListAdapter extends RecyclerView.Adapter {

    /**
     * Fragment that receives edit and context-menu requests from row clicks and long clicks.
     */
    public AlarmClocksFragment host;
    /**
     * Set from the parent view group in onCreateViewHolder and read by bindAlarm,
     * buildTriggerLabel and the holder's click handlers, so it stays null until the first row has
     * been created.
     */
    public Context context = null;
    /**
     * Set in onAttachedToRecyclerView; bindAlarm, the hide handler and toggleAlarm all use it
     * without a null check, so it must be set before any row is bound or toggled.
     */
    public RecyclerView recyclerView = null;
    /**
     * Holds eight localized labels: index 0 is the "last cycle" text and indexes 1 to 7 the
     * ordinal texts. buildTriggerLabel reads only index 0 and writes plain digits for the others.
     */
    public String[] dayLabels = null;

    /**
     * Only stores the host; context, recyclerView and dayLabels are filled later by the framework
     * callbacks.
     */
    public AlarmListAdapter(AlarmClocksFragment host) {
        this.host = host;
    }

    @Override
    public int getItemCount() {
        // Reads the live singleton list on every call, so the row count always matches whatever
        // SleepStore currently holds.
        return SleepStore.getInstance().alarms.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns AlarmViewHolder instances.
        AlarmViewHolder mHolder = (AlarmViewHolder) holder;
        AlarmListAdapter.this.bindAlarm(mHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The context is overwritten each time a row is created; every row in one RecyclerView
        // shares the same parent context, so the value is the same each time.
        context = viewGroup.getContext();
        // The cast requires the hosting context to implement the empty ListHost interface; any
        // other context throws ClassCastException here before a row can be created.
        ListHost listHost = (ListHost) context;
        // Rebuilt on each call so the labels follow the current resources; index 0 must be filled
        // before buildTriggerLabel runs during binding.
        dayLabels = new String[8];
        dayLabels[0] = context.getResources().getString(R.string.str_last_cycle);
        dayLabels[1] = context.getResources().getString(R.string.str_first);
        dayLabels[2] = context.getResources().getString(R.string.str_second);
        dayLabels[3] = context.getResources().getString(R.string.str_third);
        dayLabels[4] = context.getResources().getString(R.string.str_fourth);
        dayLabels[5] = context.getResources().getString(R.string.str_fifth);
        dayLabels[6] = context.getResources().getString(R.string.str_sixth);
        dayLabels[7] = context.getResources().getString(R.string.str_seventh);
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View alarmView = LayoutInflater.from(context).inflate(R.layout.item_alarm_clocks, viewGroup, false);
        return new AlarmViewHolder(alarmView, host);
    }

    /**
     * Inner (non-static) class, so its handlers can reach the adapter's context, recyclerView and
     * notify methods. Its view fields are looked up once in the constructor and then rewritten by
     * each bindAlarm call.
     */
    public class AlarmViewHolder extends RecyclerView.ViewHolder {
        
        /**
         * Countdown for the alarm currently bound to this row. bindAlarm cancels it before
         * starting a new one, and onViewRecycled cancels it, so a reused row never runs two
         * timers.
         */
        public CountDownTimer countdownTimer = null;
        public LinearLayout countdownsLayout = null;
        public LinearLayout bedtimeNoticeLayout = null;
        public TextView alarmStateText = null;
        public TextView timeText = null;
        public TextView amText = null;
        public TextView pmText = null;
        public TextView labelText = null;
        public TextView daysText = null;
        public TextView countdownText = null;
        public TextView bedtimeCountdownText = null;
        public SwitchCompat alarmSwitch = null;
        public LinearLayout editLayout = null;
        public LinearLayout stateLayout = null;
        public LinearLayout detailsLayout = null;
        public LinearLayout showLayout = null;
        public LinearLayout hideLayout = null;
        public LinearLayout brightlightLayout = null;
        public LinearLayout natureSoundLayout = null;
        public LinearLayout ringtoneLayout = null;
        public LinearLayout vibrationLayout = null;
        public TextView brightlightText = null;
        public TextView natureSoundText = null;
        public TextView ringtoneText = null;
        public TextView vibrationText = null;
        public TextView brightlightTriggerText = null;
        public TextView natureSoundTriggerText = null;
        public TextView ringtoneTriggerText = null;
        public TextView vibrationTriggerText = null;
        public TextView brightlightFadeText = null;
        public TextView natureSoundFadeText = null;
        public TextView ringtoneFadeText = null;
        public TextView vibrationFadeText = null;
        public TextView brightlightDurationText = null;
        public TextView natureSoundDurationText = null;
        public TextView ringtoneDurationText = null;
        public TextView vibrationDurationText = null;

        /**
         * Finds every child view once and sets up the click listeners. The listeners read
         * getAdapterPosition() when clicked, not at setup time, so they keep working after rows
         * move.
         */
        public AlarmViewHolder(View itemView, AlarmClocksFragment host) {
            super(itemView);
            alarmStateText = itemView.findViewById(R.id.tvAlarmState);
            timeText = itemView.findViewById(R.id.tvTime);
            // Loads the light font from assets for this holder and applies it to the time, am/pm
            // and both countdown texts.
            Typeface fontLight = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/FuturaStd-Light.otf");
            amText = itemView.findViewById(R.id.tvAm);
            pmText = itemView.findViewById(R.id.tvPm);
            timeText.setTypeface(fontLight);
            amText.setTypeface(fontLight);
            pmText.setTypeface(fontLight);
            labelText = itemView.findViewById(R.id.tvLabel);
            daysText = itemView.findViewById(R.id.tvDays);
            countdownText = itemView.findViewById(R.id.tvCountdown);
            bedtimeCountdownText = itemView.findViewById(R.id.tvCountdownBedtime);
            countdownText.setTypeface(fontLight);
            bedtimeCountdownText.setTypeface(fontLight);
            countdownsLayout = itemView.findViewById(R.id.llCountdowns);
            bedtimeNoticeLayout = itemView.findViewById(R.id.llBedtimeNotification);
            alarmSwitch = itemView.findViewById(R.id.swAlarmState);
            LinearLayout alarmLayout = itemView.findViewById(R.id.llAlarm);
            editLayout = itemView.findViewById(R.id.llEditAlarm);
            stateLayout = itemView.findViewById(R.id.llAlarmState);
            detailsLayout = itemView.findViewById(R.id.llDetails);
            showLayout = itemView.findViewById(R.id.llShow);
            hideLayout = itemView.findViewById(R.id.llHide);
            brightlightLayout = itemView.findViewById(R.id.llBrightlight);
            natureSoundLayout = itemView.findViewById(R.id.llNatureSound);
            ringtoneLayout = itemView.findViewById(R.id.llRingtone);
            vibrationLayout = itemView.findViewById(R.id.llVibration);
            brightlightText = itemView.findViewById(R.id.tvBrightlight);
            natureSoundText = itemView.findViewById(R.id.tvNatureSound);
            ringtoneText = itemView.findViewById(R.id.tvRingtone);
            vibrationText = itemView.findViewById(R.id.tvVibration);
            brightlightTriggerText = itemView.findViewById(R.id.tvBrightlightTriggerMode);
            natureSoundTriggerText = itemView.findViewById(R.id.tvNatureSoundTriggerMode);
            ringtoneTriggerText = itemView.findViewById(R.id.tvRingtoneTriggerMode);
            vibrationTriggerText = itemView.findViewById(R.id.tvVibrationTriggerMode);
            brightlightFadeText = itemView.findViewById(R.id.tvBrightlightFadeOffset);
            natureSoundFadeText = itemView.findViewById(R.id.tvNatureSoundFadeOffset);
            ringtoneFadeText = itemView.findViewById(R.id.tvRingtoneFadeOffset);
            vibrationFadeText = itemView.findViewById(R.id.tvVibrationFadeOffset);
            brightlightDurationText = itemView.findViewById(R.id.tvBrightlightDuration);
            natureSoundDurationText = itemView.findViewById(R.id.tvNatureSoundDuration);
            ringtoneDurationText = itemView.findViewById(R.id.tvRingtoneDuration);
            vibrationDurationText = itemView.findViewById(R.id.tvVibrationDuration);
            // Both the edit area and the details area open the editor for the row's position at
            // click time.
            editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.editAlarm(getAdapterPosition());
                }
            });
            detailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.editAlarm(getAdapterPosition());
                }
            });
            // The switch ignores direct taps, so its state changes only through the stateLayout
            // click below; this keeps the toggle logic in one place.
            alarmSwitch.setClickable(false);
            stateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // Calls maybeShowInterstitial(true) when the current time differs from
                    // SleepStore.targetMillis by more than 604800000 ms in either direction; this
                    // happens before the toggle and does not stop it.
                    if (Math.abs(System.currentTimeMillis() - SleepStore.getInstance().targetMillis) > 604800000) {
                        MainActivity.getInstance().maybeShowInterstitial(true);
                    }

                    // Saved at click time so the dialog's "change" button later updates the same
                    // record even if it runs after other changes.
                    final int position = getAdapterPosition();

                    // Flips the switch by hand and updates the label right away. When the alarm is
                    // turned off, the countdown area is hidden at once instead of waiting for the
                    // next bind.
                    if (alarmSwitch.isChecked()) {
                        alarmSwitch.setChecked(false);
                        countdownsLayout.setVisibility(View.GONE);
                        alarmStateText.setText(context.getString(R.string.switch_state_off));
                    } else {
                        alarmSwitch.setChecked(true);
                        alarmStateText.setText(context.getString(R.string.switch_state_on));
                    }
                    // The "sleep" preferences file holds the id of the alarm whose active
                    // notification was dismissed; -1 means none.
                    SharedPreferences sharedPreferences = AlarmListAdapter.this.context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
                    if (
                            SleepStore.getInstance().alarms.get(getAdapterPosition()).id == sharedPreferences.getLong("alarmActiveNotificationDismissedAlarmId", -1)
                    ) {
                        // Resets the dismissed id to -1 when this alarm is toggled, so its active
                        // notification is no longer marked as dismissed. commit writes the value
                        // synchronously before the toggle continues.
                        sharedPreferences.edit()
                            .putLong("alarmActiveNotificationDismissedAlarmId", -1)
                            .commit();
                    }

                    // Turning on an alarm with alwaysOn 0 that only tracks asks first, unless the
                    // question was already answered. Choosing "change" stores alwaysOn 1 before the
                    // toggle continues.
                    if (alarmSwitch.isChecked() && SleepStore.getInstance().alarms.get(getAdapterPosition()).alwaysOn == 0 && !SleepStore.getInstance().hasAnswered) {
                        // The dialog is built from the row's own context, so it shows over the
                        // screen that holds the list. Until a button is chosen, the switch already
                        // looks checked but nothing has been saved yet.
                        AlertDialog dialog = new AlertDialog.Builder(itemView.getContext())
                                .setTitle(itemView.getContext().getResources().getString(R.string.str_please_note))
                                .setMessage(itemView.getContext().getResources().getString(R.string.str_alarm_only_tracking_hint))
                                .setPositiveButton(itemView.getContext().getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AlarmViewHolder.this.toggleAlarm();
                                    }
                                })
                                .setNegativeButton(itemView.getContext().getResources().getString(R.string.str_change), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Saves alwaysOn 1 to the database first and then in
                                        // memory, so the toggle that follows sees an alarm that is
                                        // no longer tracking-only when it checks the timer branch
                                        // and the background colour.
                                        SleepDatabase.getInstance(itemView.getContext()).setAlarmAlways(SleepStore.getInstance().alarms.get(position).id, 1);
                                        SleepStore.getInstance().alarms.get(position).alwaysOn = 1;
                                        AlarmViewHolder.this.toggleAlarm();
                                    }
                                })
                                .create();
                        // Cancelling, for example by touching outside the dialog, only resets the
                        // switch and label; toggleAlarm is not called, so the database keeps the
                        // previous off state.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                alarmSwitch.setChecked(false);
                                alarmStateText.setText(context.getString(R.string.switch_state_off));
                            }
                        });
                        // Back unchecks the switch and closes the dialog without toggling, so the
                        // alarm stays off. Returning true also consumes every other key.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    alarmSwitch.setChecked(false);
                                    alarmStateText.setText(context.getString(R.string.switch_state_off));
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        });
                        // show returns at once; the rest of the toggle runs only from the button
                        // callbacks.
                        dialog.show();
                    } else {
                        toggleAlarm();
                    }
                }
            });
        }

        /**
         * Called on each bind so the long-click listeners hold the record now shown in this row;
         * the menu gets both the record id and the current adapter position.
         */
        public void bindLongClick(DreamRecord record) {
            editLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    host.showAlarmContextMenu(record.id, getAdapterPosition());
                    return true;
                }
            });

            detailsLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    host.showAlarmContextMenu(record.id, getAdapterPosition());
                    return true;

                }
            });

        }
        /**
         * Saves the switch's current checked state as the alarm's powerOn, updates waking times
         * for timer alarms, reschedules all alarms and moves the row. It must run after the switch
         * has been set, because it reads alarmSwitch.isChecked() rather than taking a parameter.
         */
        public void toggleAlarm() {

            // -1 is RecyclerView.NO_POSITION, returned when the row is no longer bound (for
            // example, removed while the dialog was open); without this return the list lookups
            // below would throw.
            if (getAdapterPosition() == -1) return;

            // Remembers whether this row was first in the list before the toggle; the later check
            // clears the countdown texts if the row was or is at position 0.
            int oldAlarmQuality = getAdapterPosition() == 0 ? 1 : 0;

            // Rebinds the first row, so its countdown and labels are rebuilt from the updated
            // store.
            AlarmListAdapter.this.notifyItemChanged(0);

            // save in memory
            SleepDatabase.getInstance(itemView.getContext()).setAlarmWakingState(SleepStore.getInstance().alarms.get(getAdapterPosition()).id, alarmSwitch.isChecked() ? 1 : 0);
            // Saves 1 or 0 to the database first and then into the in-memory record, so both match
            // before rescheduling reads them.
            SleepStore.getInstance().alarms.get(getAdapterPosition()).powerOn = alarmSwitch.isChecked() ? 1 : 0;

            //trigger the update of active states
            final int position = getAdapterPosition();
            // The id is captured here so that database writes and moveAlarmRow use this alarm even
            // if positions change.
            final long id = SleepStore.getInstance().alarms.get(getAdapterPosition()).id;
            // Only timer alarms (timer > 0) that are active, meaning alwaysOn is 1 or the global
            // alarmEnabled flag is set, get their waking time recomputed; clock alarms keep
            // theirs.
            if (
                    SleepStore.getInstance().alarms.get(getAdapterPosition()).timer > 0 &&
                            (
                                    SleepStore.getInstance().alarms.get(getAdapterPosition()).alwaysOn == 1 ||
                                            SleepStore.getInstance().alarmEnabled
                            )
            ) {
                // A new waking time is set only when the alarm is powered on, no recording is in
                // progress and the stored waking time is already in the past. For example, a timer
                // of 1800000 ms toggled on at time T gets waking time T + 1800000.
                if (
                        SleepStore.getInstance().alarms.get(getAdapterPosition()).powerOn == 1 &&
                                SleepStore.getInstance().alarms.get(getAdapterPosition()).powerOn == 1 &&
                                !SleepStore.getInstance().recording && SleepStore.getInstance().alarms.get(getAdapterPosition()).wakingTime < System.currentTimeMillis()
                ) {
                    // Only the database is updated here; the in-memory wakingTime is left as it
                    // is.
                    SleepDatabase.getInstance(itemView.getContext()).setAlarmWakingTime(id, System.currentTimeMillis() + SleepStore.getInstance().alarms.get(getAdapterPosition()).timer);
                } else {

                    // clear the timer just in case this was a pending timer alarm, now disabling it
                    SleepDatabase.getInstance(itemView.getContext()).setAlarmWakingTime(id, 0L);
                }
            }
            // Runs after both the powerOn and waking-time writes, so rescheduling sees the final
            // state of this alarm.
            SleepStore.getInstance().rescheduleAlarms(itemView.getContext());
            // Receives the position and id captured before rescheduling, not values read again
            // afterwards.
            AlarmClocksFragment.moveAlarmRow(position, id);

            int sdk = Build.VERSION.SDK_INT;
            // A checked alarm gets the gray rounded background when it only tracks (alwaysOn 0)
            // and alarms are globally disabled, otherwise the normal one; an unchecked alarm has
            // no background. bindAlarm uses the same rule.
            stateLayout.setBackground(
                alarmSwitch.isChecked() ? ContextCompat.getDrawable(context, SleepStore.getInstance().alarms.get(getAdapterPosition()).alwaysOn == 0 && !SleepStore.getInstance().alarmEnabled ? R.drawable.a_rounded_corner_gray : R.drawable.a_rounded_corner) : null
            );
            // Clears both countdown texts and resets SleepStore.refreshing when the row was first
            // before the toggle or is first now.
            if (oldAlarmQuality != 0 || getAdapterPosition() == 0) {
                countdownText.setText("");
                bedtimeCountdownText.setText("");
                SleepStore.getInstance().refreshing = false;
            }
            // Scrolls the list back to the top after the row may have moved.
            recyclerView.getLayoutManager().scrollToPosition(0);
        }
    }

    /**
     * Builds the comma-separated list of sleep cycles that trigger one alarm type, read from that
     * type's cycles value with contains checks. It depends on dayLabels, so onCreateViewHolder
     * must have run first.
     */
    public final String buildTriggerLabel(String alarmType, DreamRecord dreamRecord) {
        String daysString = "";
        // An alarmType other than the four cases leaves the string empty, and the method returns
        // "".
        switch (alarmType) {
            case "vibration":
                // Entries are appended in a fixed order (last, then 1 to 7), whatever order they
                // are stored in. For example, stored cycles containing "Second" and "Last" give
                // dayLabels[0] + ", 2".
                if (dreamRecord.vibrationCycles.contains("Last")) {
                    daysString = daysString + dayLabels[0] + ", ";
                }
                if (dreamRecord.vibrationCycles.contains("First")) {
                    daysString = daysString + "1, ";
                }
                if (dreamRecord.vibrationCycles.contains("Second")) {
                    daysString = daysString + "2, ";
                }
                if (dreamRecord.vibrationCycles.contains("Third")) {
                    daysString = daysString + "3, ";
                }
                if (dreamRecord.vibrationCycles.contains("Fourth")) {
                    daysString = daysString + "4, ";
                }
                if (dreamRecord.vibrationCycles.contains("Fifth")) {
                    daysString = daysString + "5, ";
                }
                if (dreamRecord.vibrationCycles.contains("Sixth")) {
                    daysString = daysString + "6, ";
                }
                if (dreamRecord.vibrationCycles.contains("Seventh")) {
                    daysString = daysString + "7, ";
                }
                break;
            case "naturesound":
                if (dreamRecord.natureSoundCycles.contains("Last")) {
                    daysString = daysString + dayLabels[0] + ", ";
                }
                if (dreamRecord.natureSoundCycles.contains("First")) {
                    daysString = daysString + "1, ";
                }
                if (dreamRecord.natureSoundCycles.contains("Second")) {
                    daysString = daysString + "2, ";
                }
                if (dreamRecord.natureSoundCycles.contains("Third")) {
                    daysString = daysString + "3, ";
                }
                if (dreamRecord.natureSoundCycles.contains("Fourth")) {
                    daysString = daysString + "4, ";
                }
                if (dreamRecord.natureSoundCycles.contains("Fifth")) {
                    daysString = daysString + "5, ";
                }
                if (dreamRecord.natureSoundCycles.contains("Sixth")) {
                    daysString = daysString + "6, ";
                }
                if (dreamRecord.natureSoundCycles.contains("Seventh")) {
                    daysString = daysString + "7, ";
                }
                break;
            case "brightlight":
                if (dreamRecord.brightlightCycles.contains("Last")) {
                    daysString = daysString + dayLabels[0] + ", ";
                }
                if (dreamRecord.brightlightCycles.contains("First")) {
                    daysString = daysString + "1, ";
                }
                if (dreamRecord.brightlightCycles.contains("Second")) {
                    daysString = daysString + "2, ";
                }
                if (dreamRecord.brightlightCycles.contains("Third")) {
                    daysString = daysString + "3, ";
                }
                if (dreamRecord.brightlightCycles.contains("Fourth")) {
                    daysString = daysString + "4, ";
                }
                if (dreamRecord.brightlightCycles.contains("Fifth")) {
                    daysString = daysString + "5, ";
                }
                if (dreamRecord.brightlightCycles.contains("Sixth")) {
                    daysString = daysString + "6, ";
                }
                if (dreamRecord.brightlightCycles.contains("Seventh")) {
                    daysString = daysString + "7, ";
                }
                break;
            case "ringtone":
                if (dreamRecord.ringtoneCycles.contains("Last")) {
                    daysString = daysString + dayLabels[0] + ", ";
                }
                if (dreamRecord.ringtoneCycles.contains("First")) {
                    daysString = daysString + "1, ";
                }
                if (dreamRecord.ringtoneCycles.contains("Second")) {
                    daysString = daysString + "2, ";
                }
                if (dreamRecord.ringtoneCycles.contains("Third")) {
                    daysString = daysString + "3, ";
                }
                if (dreamRecord.ringtoneCycles.contains("Fourth")) {
                    daysString = daysString + "4, ";
                }
                if (dreamRecord.ringtoneCycles.contains("Fifth")) {
                    daysString = daysString + "5, ";
                }
                if (dreamRecord.ringtoneCycles.contains("Sixth")) {
                    daysString = daysString + "6, ";
                }
                if (dreamRecord.ringtoneCycles.contains("Seventh")) {
                    daysString = daysString + "7, ";
                }
                break;
        }
        // Cuts off the trailing ", " left by the last entry; the empty check stops substring from
        // going out of range when no cycle matched.
        return daysString.equals("") ? daysString : daysString.substring(0, daysString.length() - 2);
    }

    /**
     * Fills one row from the record at position: expansion state, shown time, live countdown,
     * repeat text, switch and background, then one section each for light, nature sound, ringtone
     * and vibration. Each section either sets every one of its views or hides its layout, so
     * nothing is left over from a previous record on a reused row.
     */
    public void bindAlarm(AlarmViewHolder holder, int position) {
        // Creates the light font from assets on every bind; it is stored in a local variable only.
        Typeface fontLight = Typeface.createFromAsset(context.getAssets(), "fonts/FuturaStd-Light.otf");
        // Turns off the vertical scroll bar as soon as any alarm in the store is expanded; the
        // loop stops at the first expanded alarm it finds.
        for (int i = 0; i < SleepStore.getInstance().getAlarms().size(); i++) {
            if (SleepStore.getInstance().getAlarms().get(i).getAlarmExpansion() == 1) {
                recyclerView.setVerticalScrollBarEnabled(false);
                break;
            }
        }
        final DreamRecord dreamRecord = SleepStore.getInstance().getAlarms().get(position);
        // Re-registers the long-click listeners so they carry this record's id.
        holder.bindLongClick(dreamRecord);

        String daysString;
        String date;
        // Each stored offset is in 10 s steps with 120 meaning no offset, so subtracting 120 gives
        // the signed number of steps for that alarm type.
        ArrayList offsetLeapsMinutes = new ArrayList();
        offsetLeapsMinutes.add(dreamRecord.getBrightlightOffset() - 120);
        offsetLeapsMinutes.add(dreamRecord.getNatureSoundOffset() - 120);
        offsetLeapsMinutes.add(dreamRecord.getRingtoneOffset() - 120);
        offsetLeapsMinutes.add(dreamRecord.getVibrationOffset() - 120);
        // The earliest offset turned into ms and clamped to at most 0. For example, offsets 120,
        // 114, 120 and 120 give a minimum of -6, so offsetLeap is -60000; if no offset is below
        // 120 it is 0. Times below subtract it, which shows a time 60000 ms later.
        final int offsetLeap = Math.min(0, (Integer) Collections.min(offsetLeapsMinutes) * 10000);
        // Collapsing hides the details, writes expansion 0 to the database and the record, and
        // scrolls the list to the top.
        holder.hideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.detailsLayout.setVisibility(View.GONE);
                holder.hideLayout.setVisibility(View.GONE);
                holder.showLayout.setVisibility(View.VISIBLE);
                SleepDatabase.getInstance(holder.itemView.getContext()).setAlarmExpansion(dreamRecord.id, 0);
                dreamRecord.alarmExpansion = 0;
                // scrollTo on RecyclerView does not move its content; only this collapse handler
                // calls it.
                recyclerView.scrollTo(0, 0);
            }
        });
        // Expanding shows the details and writes expansion 1 to both the database and the record;
        // the list does not scroll.
        holder.showLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.detailsLayout.setVisibility(View.VISIBLE);
                holder.hideLayout.setVisibility(View.VISIBLE);
                holder.showLayout.setVisibility(View.GONE);
                SleepDatabase.getInstance(holder.itemView.getContext()).setAlarmExpansion(dreamRecord.id, 1);
                dreamRecord.alarmExpansion = 1;
            }
        });
        // The stored state is applied by clicking the matching control in code, so each bind also
        // writes the expansion value back to the database, and binding a collapsed row runs the
        // scrollTo in the hide handler.
        if (dreamRecord.getAlarmExpansion() == 1) {
            holder.showLayout.performClick();
        } else {
            holder.hideLayout.performClick();
        }
        // The date formats use the system configuration's locale, while the numeric texts below
        // use Locale.getDefault().
        Locale locale = Resources.getSystem().getConfiguration().locale;
        SimpleDateFormat targetFormat;
        // The 24-hour setting chooses the time pattern. In 12-hour mode the "aa" marker is
        // lowercased and put in amText only when it reads exactly "am"; any other marker goes into
        // pmText, and the other text is cleared.
        if (DateFormat.is24HourFormat(holder.itemView.getContext())) {
            targetFormat = new SimpleDateFormat("HH:mm", locale);
        } else {
            targetFormat = new SimpleDateFormat("hh:mm", locale);
            SimpleDateFormat abFormat = new SimpleDateFormat("aa", locale);
            if (abFormat.format(dreamRecord.getWakingTime() - offsetLeap).toLowerCase().equals("am")) {
                holder.amText.setText(abFormat.format(dreamRecord.getWakingTime() - offsetLeap).toLowerCase());
                holder.pmText.setText("");
            } else {
                holder.amText.setText("");
                holder.pmText.setText(abFormat.format(dreamRecord.getWakingTime() - offsetLeap).toLowerCase());
            }
        }
        // Timer alarms show a duration instead of a clock time, so both am/pm texts are cleared.
        // For example, a timer of 5400000 ms with offsetLeap 0 shows "1 h : 30 min".
        if (dreamRecord.getTimer() > 0) {
            holder.amText.setText("");
            holder.pmText.setText("");
            holder.timeText.setText(String.format(Locale.getDefault(), "%d h : %d min",
                    (dreamRecord.getTimer() - offsetLeap) / 3600000,
                    (dreamRecord.getTimer() - offsetLeap) / 60000 % 60));
        } else {
            // Clock alarms show the waking time moved by offsetLeap, using the pattern chosen
            // above.
            holder.timeText.setText(targetFormat.format(dreamRecord.getWakingTime() - offsetLeap));
        }

        // Clears both countdowns and cancels the previous timer so that a reused row shows nothing
        // stale until the first tick.
        holder.countdownText.setText("");
        holder.bedtimeCountdownText.setText("");
        if (holder.countdownTimer != null) {
            holder.countdownTimer.cancel();
        }
        // Only powered-on alarms get a countdown; the bedtime area appears only when the bedtime
        // notification is on.
        if (dreamRecord.getPowerOn() == 1) {
            holder.countdownsLayout.setVisibility(View.VISIBLE);
            if (dreamRecord.getBedtimeNotification() == 1) {
                holder.bedtimeNoticeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.bedtimeNoticeLayout.setVisibility(View.GONE);
            }
            // Counts down to the record's waking time in one-second steps. A waking time already
            // in the past gives a zero or negative duration, so no countdown is shown.
            holder.countdownTimer = new CountDownTimer(dreamRecord.getWakingTime() - System.currentTimeMillis(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Clock alarms (timer 0) update countdownText and the bedtime text; timer
                    // alarms update timeText in the branches below.
                    if (dreamRecord.timer == 0) {
                        // Stops the countdown when a refresh is in progress, when the alarm is
                        // off, or when it only tracks while alarms are globally disabled.
                        if (SleepStore.getInstance().refreshing
                                || dreamRecord.powerOn != 1
                                || (dreamRecord.alwaysOn != 1
                                && !SleepStore.getInstance().alarmEnabled)) {
                            // A powered-on alarm that stopped for one of the other reasons shows
                            // the "stopped" text; a powered-off one hides the whole countdown
                            // area. cancel() then ends the ticks for this row.
                            if (dreamRecord.powerOn == 1) {
                                holder.countdownText.setText(context.getResources().getString(R.string.str_alarm_stopped));
                                holder.bedtimeCountdownText.setText("");
                                holder.countdownsLayout.setVisibility(View.VISIBLE);
                                holder.bedtimeNoticeLayout.setVisibility(View.GONE);
                            } else {
                                holder.countdownText.setText("");
                                holder.bedtimeCountdownText.setText("");
                                holder.countdownsLayout.setVisibility(View.GONE);
                                holder.bedtimeNoticeLayout.setVisibility(View.GONE);
                            }
                            cancel();
                        } else {
                            // Shows the remaining time as H:MM:SS. The first two fields come from
                            // NapHistoryAdapter.toHoursMinutes and the seconds from the remaining
                            // ms.
                            holder.countdownText.setText(String.format(Locale.getDefault(), "%2d:%02d:%02d", NapHistoryAdapter.toHoursMinutes(millisUntilFinished).first, NapHistoryAdapter.toHoursMinutes(millisUntilFinished).second, millisUntilFinished / 1000 % 60));
                            if (dreamRecord.bedtimeNotification == 1) {
                                // bedtime lies the given number of 90 min cycles before the alarm
                                if (millisUntilFinished - dreamRecord.bedtimeNotificationFullCycles * 90 * 60 * 1000 > 0) {

                                    // Bedtime countdown is the remaining time minus the chosen
                                    // number of full 90-minute cycles. For example, 8 h left with
                                    // 5 cycles (7.5 h) leaves 30 min.
                                    holder.bedtimeCountdownText.setText(String.format(Locale.getDefault(), "%2d:%02d:%02d", NapHistoryAdapter.toHoursMinutes(millisUntilFinished - dreamRecord.bedtimeNotificationFullCycles * 90 * 60 * 1000).first, NapHistoryAdapter.toHoursMinutes(millisUntilFinished - dreamRecord.bedtimeNotificationFullCycles * 90 * 60 * 1000).second, ((millisUntilFinished - dreamRecord.bedtimeNotificationFullCycles * 90 * 60 * 1000) / 1000) % 60));
                                } else {

                                    // Once bedtime is reached, the "bedtime" text is shown and any
                                    // pending AlarmReceiver check is stopped and its wake lock
                                    // released.
                                    holder.bedtimeCountdownText.setText(context.getResources().getString(R.string.str_bedtime));
                                    // Both static fields are set to null after removal, so later
                                    // ticks skip this block and the wake lock is released only
                                    // once.
                                    if (!(AlarmReceiver.checkHandler == null || AlarmReceiver.checkRunnable == null)) {
                                        AlarmReceiver.checkHandler.removeCallbacks(AlarmReceiver.checkRunnable);
                                        AlarmReceiver.checkHandler = null;
                                        AlarmReceiver.checkRunnable = null;
                                        WakeLocker.release();
                                    }
                                }
                            }
                        }
                    } else if (SleepStore.getInstance().refreshing
                            || dreamRecord.powerOn != 1
                            || (dreamRecord.alwaysOn != 1
                            && !SleepStore.getInstance().alarmEnabled)) {
                        // The timer-alarm stop branch changes only timeText and does not cancel,
                        // so the same check runs again on each later tick.
                        if (dreamRecord.powerOn == 1) {
                            holder.timeText.setText(context.getResources().getString(R.string.str_alarm_stopped));
                        } else {
                            holder.timeText.setText("");
                        }
                    } else {
                        // Adds one second and subtracts the negative offsetLeap. For example,
                        // offsetLeap -60000 adds 61000 ms to the remaining time before it is
                        // shown.
                        millisUntilFinished += (long) (0 - offsetLeap + 1000);
                        holder.timeText.setText(String.format(Locale.getDefault(), "%2d:%02d:%02d", NapHistoryAdapter.toHoursMinutes(millisUntilFinished).first, NapHistoryAdapter.toHoursMinutes(millisUntilFinished).second, millisUntilFinished / 1000 % 60));
                    }
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, only countdownText is cleared; the bedtime text and
                    // timeText keep their last values.
                    holder.countdownText.setText("");
                }
            }.start();
        } else {
            // A powered-off alarm gets no countdown at all, and its countdown area is hidden.
            holder.countdownsLayout.setVisibility(View.GONE);
        }
        // The repeat line has three forms: the timer label, the plain repeat text for alwaysOn 1,
        // or the repeat text with the tracking-only note.
        daysString = "";
        if (dreamRecord.getTimer() > 0) {
            // Timer alarms add the auto-delete note when the repetition contains "auto delete". The
            // tracking-only note is added for alwaysOn 0.
            daysString = String.format(Locale.getDefault(), "%s%s%s", holder.itemView.getContext().getResources().getString(R.string.str_alarm_timer), dreamRecord.getRepetition().contains("auto delete") ? String.format(Locale.getDefault(), ", %s", context.getResources().getString(R.string.str_alarm_auto_delete).toLowerCase()) : "", dreamRecord.getAlwaysOn() == 0 ? String.format(Locale.getDefault(), " (%s!)", context.getResources().getString(R.string.str_tracking_only)) : "");
        } else if (dreamRecord.getAlwaysOn() == 1) {
            // Repeat text is built by AlarmConfigurationActivity.formatRepeat from the stored
            // repetition value.
            daysString = AlarmConfigurationActivity.formatRepeat(context, dreamRecord.getRepetition());
        } else {
            // If the repeat text ends with its own parenthesis, the replace merges the two groups;
            // for example "X (Y) (Z!)" becomes "X (Y, Z!)".
            daysString = String.format(Locale.getDefault(), "%s (%s!)", AlarmConfigurationActivity.formatRepeat(context, dreamRecord.getRepetition()), context.getResources().getString(R.string.str_tracking_only)).replace(") (", ", ");
        }
        holder.daysText.setText(daysString);
        // The switch, label and background are taken from the stored powerOn; they replace any
        // local change the holder made earlier.
        holder.alarmSwitch.setChecked(dreamRecord.getPowerOn() == 1);
        holder.alarmStateText.setText(dreamRecord.getPowerOn() == 1 ? context.getResources().getString(R.string.switch_state_on) : context.getString(R.string.switch_state_off));
        int sdk = Build.VERSION.SDK_INT;
        // The background uses the same rule as toggleAlarm: gray for a tracking-only alarm while
        // alarms are globally disabled, normal when on, none when off.
        holder.stateLayout.setBackground(holder.alarmSwitch.isChecked() ? ContextCompat.getDrawable(context, dreamRecord.getAlwaysOn() == 0 && !SleepStore.getInstance().alarmEnabled ? R.drawable.a_rounded_corner_gray : R.drawable.a_rounded_corner) : null);
        holder.labelText.setText(dreamRecord.getLabel());
        if (dreamRecord.getBrightlightOn() == 1) {
            holder.brightlightLayout.setVisibility(View.VISIBLE);
            // Shows the part of the stored value before the first ":::", cut to at most 26
            // characters and put in parentheses.
            holder.brightlightText.setText(String.format(Locale.getDefault(), "(%s)", dreamRecord.getBrightlightImage().split(":::")[0].substring(0, Math.min(dreamRecord.getBrightlightImage().split(":::")[0].length(), 26))));
            // Cycle and REM trigger modes add the cycle list from buildTriggerLabel. Smart mode
            // adds the formatted sensitivity and a tolerance of at least 1 min. Exact time shows
            // only its label. Any other value leaves the previous text.
            switch (dreamRecord.getBrightlightBasis()) {
                case "cycle":
                    holder.brightlightTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s)", context.getResources().getString(R.string.new_alarm_basis_cycle_completion), buildTriggerLabel("brightlight", dreamRecord)));
                    break;
                case "exact":
                    holder.brightlightTriggerText.setText(context.getResources().getString(R.string.new_alarm_basis_exact_time));
                    break;
                case "rem":
                    holder.brightlightTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s)", context.getResources().getString(R.string.new_alarm_basis_rem_onset), buildTriggerLabel("brightlight", dreamRecord)));
                    break;
                case "smart":
                    holder.brightlightTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s, max « %d min)", context.getResources().getString(R.string.new_alarm_basis_smart_alarm), DialogAlarmBasis.formatSensitivity(context, dreamRecord.getBrightlightSensitivity()), Math.max(1, dreamRecord.getBrightlightTolerance())));
                    break;
            }
            // Builds the offset and fade parts as parenthesized groups; the text set below merges
            // them with ", " and removes the parentheses.
            date = "";
            // offsets are stored in 10 s steps, 120 meaning no offset
            if (dreamRecord.getBrightlightOffset() * 10 != 1200) {
                // The difference from 1200 s picks seconds when under 60 and rounded minutes (at
                // least 1) otherwise. For example, offset 117 gives "-30 sec", 114 gives "-1 min"
                // and 150 gives "+5 min", each followed by the offset text.
                date = date + (Math.abs((dreamRecord.getBrightlightOffset() * 10) - 1200) < 60 ? String.format(Locale.getDefault(), "(%s%d sec %s)", dreamRecord.getBrightlightOffset() * 10 > 1200 ? "+" : "-", Math.abs((dreamRecord.getBrightlightOffset() * 10) - 1200), context.getString(R.string.str_offset)) : String.format(Locale.getDefault(), "(%s%d min %s)", dreamRecord.getBrightlightOffset() * 10 > 1200 ? "+" : "-", Math.max(1, Math.round(((float) Math.abs((dreamRecord.getBrightlightOffset() * 10) - 1200)) / 60.0f)), context.getString(R.string.str_offset)));
            }
            if (dreamRecord.getBrightlightFadeIn() != 0) {
                // Fade-in is in seconds: under 60 it is shown as seconds, otherwise minutes
                // rounded half up with a minimum of 1. For example, 45 gives "45 sec" and 90 gives
                // 1 + 1 = "2 min".
                date = date + (dreamRecord.getBrightlightFadeIn() < 60 ? String.format(Locale.getDefault(), "(%d sec %s)", dreamRecord.getBrightlightFadeIn(), context.getString(R.string.str_fade)) : String.format(Locale.getDefault(), "(%d min %s)", Math.max(1, (dreamRecord.getBrightlightFadeIn() / 60) + (dreamRecord.getBrightlightFadeIn() % 60 >= 30 ? 1 : 0)), context.getString(R.string.str_fade)));
            }
            // The fade line is hidden when the alarm has neither an offset nor a fade-in.
            if (!date.equals("")) {
                holder.brightlightFadeText.setVisibility(View.VISIBLE);
            } else {
                holder.brightlightFadeText.setVisibility(View.GONE);
            }
            // For example "(-1 min offset)(2 min fade)" becomes "-1 min offset, 2 min fade".
            holder.brightlightFadeText.setText(date.replace(")(", ", ").replace("(", "").replace(")", ""));
            // A duration of 9999 shows the "not limited" text; other values use the same seconds
            // or rounded-minutes rule as fade-in.
            if (dreamRecord.getBrightlightDuration() == 9999) {
                holder.brightlightDurationText.setText(context.getResources().getString(R.string.new_alarm_duration_not_limited));
            } else {
                holder.brightlightDurationText.setText(dreamRecord.getBrightlightDuration() < 60 ? String.format(Locale.getDefault(), "%d sec", dreamRecord.getBrightlightDuration()) : String.format(Locale.getDefault(), "%d min", Math.max(1, (dreamRecord.getBrightlightDuration() / 60) + (dreamRecord.getBrightlightDuration() % 60 >= 30 ? 1 : 0))));
            }
        } else {
            holder.brightlightLayout.setVisibility(View.GONE);
        }
        // The nature sound section repeats the light section's rules with the nature-sound fields.
        if (dreamRecord.getNatureSoundOn() == 1) {
            holder.natureSoundLayout.setVisibility(View.VISIBLE);
            // Shows the stored name before the first ":::", cut to at most 26 characters.
            holder.natureSoundText.setText(String.format(Locale.getDefault(), "(%s)", dreamRecord.getNatureSound().split(":::")[0].substring(0, Math.min(dreamRecord.getNatureSound().split(":::")[0].length(), 26))));
            switch (dreamRecord.getNatureSoundBasis()) {
                case "cycle":
                    holder.natureSoundTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s)", context.getResources().getString(R.string.new_alarm_basis_cycle_completion), buildTriggerLabel("naturesound", dreamRecord)));
                    break;
                case "exact":
                    holder.natureSoundTriggerText.setText(context.getResources().getString(R.string.new_alarm_basis_exact_time));
                    break;
                case "rem":
                    holder.natureSoundTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s)", context.getResources().getString(R.string.new_alarm_basis_rem_onset), buildTriggerLabel("naturesound", dreamRecord)));
                    break;
                case "smart":
                    holder.natureSoundTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s, max « %d min)", context.getResources().getString(R.string.new_alarm_basis_smart_alarm), DialogAlarmBasis.formatSensitivity(context, dreamRecord.getNatureSoundSensitivity()), Math.max(1, dreamRecord.getNatureSoundTolerance())));
                    break;
            }
            date = "";
            // Same offset rule as above: 10 s steps, 120 meaning no offset, seconds under 60 and
            // rounded minutes otherwise.
            if (dreamRecord.getNatureSoundOffset() * 10 != 1200) {
                date = date + (Math.abs((dreamRecord.getNatureSoundOffset() * 10) - 1200) < 60 ? String.format(Locale.getDefault(), "(%s%d sec %s)", dreamRecord.getNatureSoundOffset() * 10 > 1200 ? "+" : "-", Math.abs((dreamRecord.getNatureSoundOffset() * 10) - 1200), context.getString(R.string.str_offset)) : String.format(Locale.getDefault(), "(%s%d min %s)", dreamRecord.getNatureSoundOffset() * 10 > 1200 ? "+" : "-", Math.max(1, Math.round(((float) Math.abs((dreamRecord.getNatureSoundOffset() * 10) - 1200)) / 60.0f)), context.getString(R.string.str_offset)));
            }
            if (dreamRecord.getNatureSoundFadeIn() != 0) {
                date = date + (dreamRecord.getNatureSoundFadeIn() < 60 ? String.format(Locale.getDefault(), "(%d sec %s)", dreamRecord.getNatureSoundFadeIn(), context.getString(R.string.str_fade)) : String.format(Locale.getDefault(), "(%d min %s)", Math.max(1, (dreamRecord.getNatureSoundFadeIn() / 60) + (dreamRecord.getNatureSoundFadeIn() % 60 >= 30 ? 1 : 0)), context.getString(R.string.str_fade)));
            }
            if (!date.equals("")) {
                holder.natureSoundFadeText.setVisibility(View.VISIBLE);
            } else {
                holder.natureSoundFadeText.setVisibility(View.GONE);
            }
            // Merges the offset and fade groups into one line without parentheses.
            holder.natureSoundFadeText.setText(date.replace(")(", ", ").replace("(", "").replace(")", ""));
            if (dreamRecord.getNatureSoundDuration() == 9999) {
                holder.natureSoundDurationText.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.new_alarm_duration_not_limited)));
            } else {
                holder.natureSoundDurationText.setText(dreamRecord.getNatureSoundDuration() < 60 ? String.format(Locale.getDefault(), "%d sec", dreamRecord.getNatureSoundDuration()) : String.format(Locale.getDefault(), "%d min", Math.max(1, (dreamRecord.getNatureSoundDuration() / 60) + (dreamRecord.getNatureSoundDuration() % 60 >= 30 ? 1 : 0))));
            }
        } else {
            holder.natureSoundLayout.setVisibility(View.GONE);
        }
        if (dreamRecord.getRingtoneOn() == 1) {
            holder.ringtoneLayout.setVisibility(View.VISIBLE);
            // An empty ringtone name clears the text on a reused row.
            if (dreamRecord.getRingtone().split(":::")[0].length() > 0) {
                // The name is cut to at most 26 characters before the parentheses are added.
                holder.ringtoneText.setText(String.format(Locale.getDefault(), "(%s)", dreamRecord.getRingtone().split(":::")[0].substring(0, Math.min(dreamRecord.getRingtone().split(":::")[0].length(), 26))));
            } else {
                holder.ringtoneText.setText("");
            }
            switch (dreamRecord.getRingtoneBasis()) {
                case "cycle":
                    holder.ringtoneTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s)", context.getResources().getString(R.string.new_alarm_basis_cycle_completion), buildTriggerLabel("ringtone", dreamRecord)));
                    break;
                case "exact":
                    holder.ringtoneTriggerText.setText(context.getResources().getString(R.string.new_alarm_basis_exact_time));
                    break;
                case "rem":
                    holder.ringtoneTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s)", context.getResources().getString(R.string.new_alarm_basis_rem_onset), buildTriggerLabel("ringtone", dreamRecord)));
                    break;
                case "smart":
                    holder.ringtoneTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s, max « %d min)", context.getResources().getString(R.string.new_alarm_basis_smart_alarm), DialogAlarmBasis.formatSensitivity(context, dreamRecord.getRingtoneSensitivity()), Math.max(1, dreamRecord.getRingtoneTolerance())));
                    break;
            }
            date = "";
            // Same offset, fade and duration rules as the other sections, applied to the ringtone
            // fields.
            if (dreamRecord.getRingtoneOffset() * 10 != 1200) {
                date = date + (Math.abs((dreamRecord.getRingtoneOffset() * 10) - 1200) < 60 ? String.format(Locale.getDefault(), "(%s%d sec %s)", dreamRecord.getRingtoneOffset() * 10 > 1200 ? "+" : "-", Math.abs((dreamRecord.getRingtoneOffset() * 10) - 1200), context.getString(R.string.str_offset)) : String.format(Locale.getDefault(), "(%s%d min %s)", dreamRecord.getRingtoneOffset() * 10 > 1200 ? "+" : "-", Math.max(1, Math.round(((float) Math.abs((dreamRecord.getRingtoneOffset() * 10) - 1200)) / 60.0f)), context.getString(R.string.str_offset)));
            }
            if (dreamRecord.getRingtoneFadeIn() != 0) {
                date = date + (dreamRecord.getRingtoneFadeIn() < 60 ? String.format(Locale.getDefault(), "(%d sec %s)", dreamRecord.getRingtoneFadeIn(), context.getString(R.string.str_fade)) : String.format(Locale.getDefault(), "(%d min %s)", Math.max(1, (dreamRecord.getRingtoneFadeIn() / 60) + (dreamRecord.getRingtoneFadeIn() % 60 >= 30 ? 1 : 0)), context.getString(R.string.str_fade)));
            }
            if (!date.equals("")) {
                holder.ringtoneFadeText.setVisibility(View.VISIBLE);
            } else {
                holder.ringtoneFadeText.setVisibility(View.GONE);
            }
            holder.ringtoneFadeText.setText(date.replace(")(", ", ").replace("(", "").replace(")", ""));
            if (dreamRecord.getRingtoneDuration() == 9999) {
                holder.ringtoneDurationText.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.new_alarm_duration_not_limited)));
            } else {
                holder.ringtoneDurationText.setText(dreamRecord.getRingtoneDuration() < 60 ? String.format(Locale.getDefault(), "%d sec", dreamRecord.getRingtoneDuration()) : String.format(Locale.getDefault(), "%d min", Math.max(1, (dreamRecord.getRingtoneDuration() / 60) + (dreamRecord.getRingtoneDuration() % 60 >= 30 ? 1 : 0))));
            }
        } else {
            holder.ringtoneLayout.setVisibility(View.GONE);
        }
        if (dreamRecord.getVibrationOn() == 1) {
            holder.vibrationLayout.setVisibility(View.VISIBLE);
            // Vibration shows its type and intensity numbers as "(type/intensity)" instead of a
            // name.
            holder.vibrationText.setText(String.format(Locale.getDefault(), "(%d/%d)", dreamRecord.getVibrationType(), dreamRecord.getVibrationIntensity()));
            switch (dreamRecord.getVibrationBasis()) {
                case "cycle":
                    holder.vibrationTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s)", context.getResources().getString(R.string.new_alarm_basis_cycle_completion), buildTriggerLabel("vibration", dreamRecord)));
                    break;
                case "exact":
                    holder.vibrationTriggerText.setText(context.getResources().getString(R.string.new_alarm_basis_exact_time));
                    break;
                case "rem":
                    holder.vibrationTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s)", context.getResources().getString(R.string.new_alarm_basis_rem_onset), buildTriggerLabel("vibration", dreamRecord)));
                    break;
                case "smart":
                    holder.vibrationTriggerText.setText(String.format(Locale.getDefault(), "%s \n  (%s, max « %d min)", context.getResources().getString(R.string.new_alarm_basis_smart_alarm), DialogAlarmBasis.formatSensitivity(context, dreamRecord.getVibrationSensitivity()), Math.max(1, dreamRecord.getVibrationTolerance())));
                    break;
            }
            date = "";
            // Same offset rule as the other sections: 10 s steps around 120, seconds under 60 and
            // rounded minutes otherwise.
            if (dreamRecord.getVibrationOffset() * 10 != 1200) {
                date = date + (Math.abs((dreamRecord.getVibrationOffset() * 10) - 1200) < 60 ? String.format(Locale.getDefault(), "(%s%d sec %s)", dreamRecord.getVibrationOffset() * 10 > 1200 ? "+" : "-", Math.abs((dreamRecord.getVibrationOffset() * 10) - 1200), context.getString(R.string.str_offset)) : String.format(Locale.getDefault(), "(%s%d min %s)", dreamRecord.getVibrationOffset() * 10 > 1200 ? "+" : "-", Math.max(1, Math.round(((float) Math.abs((dreamRecord.getVibrationOffset() * 10) - 1200)) / 60.0f)), context.getString(R.string.str_offset)));
            }
            if (dreamRecord.getVibrationFadeIn() != 0) {
                date = date + (dreamRecord.getVibrationFadeIn() < 60 ? String.format(Locale.getDefault(), "(%d sec %s)", dreamRecord.getVibrationFadeIn(), context.getString(R.string.str_fade)) : String.format(Locale.getDefault(), "(%d min %s)", Math.max(1, (dreamRecord.getVibrationFadeIn() / 60) + (dreamRecord.getVibrationFadeIn() % 60 >= 30 ? 1 : 0)), context.getString(R.string.str_fade)));
            }
            if (!date.equals("")) {
                holder.vibrationFadeText.setVisibility(View.VISIBLE);
            } else {
                holder.vibrationFadeText.setVisibility(View.GONE);
            }
            holder.vibrationFadeText.setText(date.replace(")(", ", ").replace("(", "").replace(")", ""));
            if (dreamRecord.getVibrationDuration() == 9999) {
                holder.vibrationDurationText.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.new_alarm_duration_not_limited)));
            } else {
                holder.vibrationDurationText.setText(dreamRecord.getVibrationDuration() < 60 ? String.format(Locale.getDefault(), "%d sec", dreamRecord.getVibrationDuration()) : String.format(Locale.getDefault(), "%d min", Math.max(1, (dreamRecord.getVibrationDuration() / 60) + (dreamRecord.getVibrationDuration() % 60 >= 30 ? 1 : 0))));
            }
        } else {
            holder.vibrationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels the row's countdown when the row leaves use, so ticks stop writing into a view
        // that may next show another alarm.
        AlarmViewHolder mHolder = (AlarmViewHolder) holder;
        if (mHolder.countdownTimer != null) {
            mHolder.countdownTimer.cancel();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Keeps the RecyclerView so bindAlarm and toggleAlarm can scroll it and change its scroll
        // bar.
        this.recyclerView = recyclerView;
    }

    /**
     * Empty interface that the hosting context must implement for the cast in onCreateViewHolder
     * to work.
     */
    public interface ListHost {}

}
