/*
 * Drives the start screen of a sleep tracker: a clock, a weekday, month and day calendar strip, a
 * sleep debt readout, and the controls that start and stop a tracking session. onCreate(Bundle)
 * prepares the shared "sleep" preferences, the date formats and a minute tick receiver.
 * onCreateView(...) finds the views and attaches every listener. onResume() and onPause() register
 * and remove that receiver and the EventHub listener, which feeds movement events into
 * onLongEvent. A session starts in the sleep button's click handler, which calls saveSleepSession
 * and starts ActigraphService; it ends through the swipe-checked stop switch or an event, both
 * reaching finishSleepSession. Most state lives in the shared SleepStore instance and in static
 * fields, so the static helpers and other screens see the same values.
 */
package app.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.alarm.list.NapHistoryAdapter;
import app.badge.BadgeCountTask;
import app.badge.SleepAnalysisTask;
import app.badge.SleepDebtTask;
import app.database.SleepDatabase;
import app.dream.DreamDetail;
import app.sleep.alarm.SleepStore;
import app.util.EventHub;
import app.util.WakeLocker;

import app.util.text.TextBuilder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briteria.activities.DiagnosticsActivity;
import com.briteria.activities.MainActivity;
import com.briteria.activities.OptionsActivity;
import com.briteria.activities.PlayListImageSoundActivity;
import com.briteria.customviews.SleepDataView;
import com.briteria.pro.R;
import com.briteria.services.ActigraphService;
import com.briteria.services.WakefulnessService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Start screen fragment: shows the clock, the calendar and the sleep debt
 * and holds the controls that start and stop sleep tracking.
 */
public class SleepFragment extends Fragment implements EventHub.LongListener,
        SleepDebtTask.SleepDebtListener {

    /**
     * Notifies the activity about the certain states of the sleep dataset.
     * Used for requesting the activity to perform certain operations.
     */
    public interface SleepEventListener {
        /**
         * The first argument is a command string. The calls in this class send
         * "setSleepWellTitle", "sleepStop", "selectHistory", "selectActivities", "launchPurchase"
         * and "sleepOnset", and every one of them passes 0 as the second argument.
         */
        void onSleepEvent(String address, int bestIndex);
    }

    /**
     * This field is static, so it holds the most recently attached host. onDetach() sets it to null,
     * which is why callers check it first.
     */
    public static SleepEventListener sleepEventListener;

    /**
     * Holds every persistent setting and tracking marker this screen uses, such as "autoTracking",
     * "sleepDebtStartTime", "lastNapFinalized" and the lullaby keys. It stays null until
     * onCreate(Bundle) assigns it, so onCreateView(...), onResume() and all click handlers depend
     * on that lifecycle order.
     */
    public static SharedPreferences prefs;
    /**
     * These four option boxes are hidden by both branches of setTrackingMode(boolean), so this
     * screen never shows them. Their checked state still mirrors the preference of the same name:
     * onCreateView(...) and onResume() read it, and each click handler writes it back.
     */
    public CheckBox autoTrackingBox = null;
    public CheckBox offTrackingBox = null;
    public CheckBox wakefulnessBox = null;
    public CheckBox sleepAudioBox = null;
    /**
     * Works as a plain button: a click opens OptionsActivity and then clears the check again, so
     * the box never stays ticked.
     */
    public CheckBox optionsBox = null;
    /**
     * Loaded in onCreateView(...) and played once on the sleep and share buttons by onResume(),
     * and only while pendingFabAnimation is set and no session is running.
     */
    public Animation growAnimation = null;
    /**
     * Visible only while a manual session runs. Checking it by a left-to-right gesture, or by an
     * "autoStoppingHit" event, ends the session through finishSleepSession.
     */
    public Switch stopSwitch = null;
    /**
     * Clock text, rewritten by updateClock() on each minute tick. In 12-hour mode amText and
     * pmText carry the lowercased day-half marker, with exactly one of the two holding text and
     * the other empty.
     */
    public TextView timeText;
    public TextView amText;

    public TextView pmText;

    /**
     * Rating prompt with OK, Later and Never buttons. The OK and Later buttons replace their own
     * click listeners as the prompt moves from the first question to the store question and then
     * to the thank-you state.
     */
    public LinearLayout rateLayout;
    public TextView rateMessage;
    public Button rateOkButton;
    public Button rateLaterButton;
    public Button rateNeverButton;

    public View rootView = null;

    /**
     * Loaded from the app assets in onCreateView(...) and applied to the clock, the marker texts
     * and the activities button.
     */
    public Typeface typeface = null;

    /**
     * The host activity, assigned in onCreate(Bundle). It is used for resources, system services
     * and registering the tick receiver, so it must be set before onCreateView(...) and onResume()
     * run.
     */
    public Context appContext = null;

    /**
     * Reset to "none" when the lullaby box is unchecked. The chosen sound itself is kept in the
     * "lullaby", "lullabyPath" and "lullabySound" preferences.
     */
    public static String lullabySound = "none";

    /**
     * Movement samples drawn by sleepDataView. onLongEvent appends one status per event, or
     * replaces the whole list with the samples stored under sessionName when SleepStore's vibrate
     * flag is set. The sleep button clears it when a session starts.
     */
    public ArrayList<Short> sleepSamples = new ArrayList<>();

    /**
     * Created in onCreate(Bundle), registered in onResume() and unregistered in onPause(). Those
     * two calls must stay paired.
     */
    public BroadcastReceiver timeTickReceiver;
    /**
     * Chart that draws sleepSamples between sleepStartMillis and sleepEndMillis. Its measured
     * width and height are stored in prefs as "width" and "height" before ActigraphService is
     * started.
     */
    public SleepDataView sleepDataView;
    /**
     * Starts a session. It is hidden while tracking and while the rating prompt covers it, and
     * startSpinAnimation() spins it while auto tracking waits.
     */
    public FloatingActionButton sleepFab;
    /**
     * Opens DiagnosticsActivity. It is shown and hidden together with sleepFab in almost every
     * state change.
     */
    public FloatingActionButton shareFab;
    /**
     * Row of half-transparent icons for today's daytime activities.
     * updateDaytimeActivities(String) fills it, and it is cleared at the 06:00 day change and when
     * a manual session starts.
     */
    public LinearLayout activityIconsLayout;
    /**
     * Holds the clock. It is hidden in landscape while tracking and shown again by
     * finishSleepSession.
     */
    public LinearLayout timeLayout;

    /**
     * Day key pattern dd_MM_yyyy. It is used for night keys, for table names and for the day
     * change test in onResume(). It is static so that saveSleepSession can use it without an
     * instance.
     */
    public static SimpleDateFormat dateFormat;
    /**
     * Both counters are set back to 0 whenever the sleep button starts a session.
     */
    public int sampleCount;
    public int sampleCursor;
    public boolean pendingFabAnimation = false;
    /**
     * Start and end of the range currently drawn on the chart. saveSleepSession sets both to the
     * start time, onLongEvent sets them to each event's range, and onResume() takes them from the
     * latest stored session.
     */
    public static long sleepStartMillis;
    public static long sleepEndMillis;
    public static int sessionFactor;
    /**
     * Target sleep hours per night. The seek bar in the sleep debt dialog edits it in 0.25 h steps
     * from 6 h, and it is stored as "requiredSleepHours" only when Set is pressed.
     */
    public static float requiredSleepHours;

    /**
     * Created by showTooltip(). If the popup is showing when the sleep button is pressed, the
     * button dismisses it and cancels tooltipAnimatorSet.
     */
    public static PopupWindow tooltipPopup;
    public static AnimatorSet tooltipAnimatorSet;
    /**
     * Spin of the sleep button. onCreateView(...) creates it and startSpinAnimation() starts it.
     * Every place that stops it sets the repeat count to 0, cancels the set and resets the
     * rotation.
     */
    public static AnimatorSet rotationAnimatorSet;
    public static ObjectAnimator rotationAnimator;

    /**
     * Written by the stop switch's touch listener: true when the finger lifted over the right half
     * of the switch.
     */
    public boolean switchTouchedRight = false;

    /**
     * True when the finger went down on the left half. A manual stop needs both this flag and
     * switchTouchedRight, and both are cleared once a stop goes through.
     */
    public boolean switchTouchedLeft = false;

    public boolean lullabyDelayActive = false;

    /**
     * Raised by an "autoStoppingHit" event so that the stop switch listener ends the session
     * without checking the touch flags. It is cleared after finishSleepSession returns.
     */
    public boolean autoStopHit = false;

    public static SimpleDateFormat shortDateFormat;

    /**
     * One of the four conditions under which the sleep button shows the unlock dialog instead of
     * starting a session.
     */
    public static boolean showUnlockPrompt;

    /**
     * While checked it shows the chosen lullaby title as its label; otherwise it shows the default
     * str_lullaby label. Checking it opens the sound picker, after a storage permission check
     * where one applies.
     */
    public CheckBox lullabyBox = null;

    /**
     * Lower row of the sleep debt display. It is hidden while no sleep has been accumulated and
     * after a debt reset.
     */
    public LinearLayout sleepDebtBottomRow = null;
    public ImageButton sleepDebtSettingsButton = null;

    /**
     * Each of these three rows is shown or hidden in onResume() by its own "hide..." preference.
     */
    public LinearLayout activitiesRow = null;
    public LinearLayout sleepDebtRow = null;
    public LinearLayout dateRow = null;

    /**
     * Weekday labels. onCreateView(...) fills them with localised short names, and
     * updateCalendarHighlight() colours the current day.
     */
    public TextView mondayText = null;
    public TextView tuesdayText = null;
    public TextView wednesdayText = null;
    public TextView thursdayText = null;
    public TextView fridayText = null;
    public TextView saturdayText = null;
    public TextView sundayText = null;

    /**
     * Month labels. updateCalendarHighlight() leaves only the current month visible.
     */
    public TextView januaryText = null;
    public TextView februaryText = null;
    public TextView marchText = null;
    public TextView aprilText = null;
    public TextView mayText = null;
    public TextView juneText = null;
    public TextView julyText = null;
    public TextView augustText = null;
    public TextView septemberText = null;
    public TextView octoberText = null;
    public TextView novemberText = null;
    public TextView decemberText = null;

    /**
     * Day-of-month cells 1 to 31. Cells past the current month's length are hidden, and today's
     * cell is coloured.
     */
    public TextView day1Text = null;
    public TextView day2Text = null;
    public TextView day3Text = null;
    public TextView day4Text = null;
    public TextView day5Text = null;
    public TextView day6Text = null;
    public TextView day7Text = null;
    public TextView day8Text = null;
    public TextView day9Text = null;
    public TextView day10Text = null;
    public TextView day11Text = null;
    public TextView day12Text = null;
    public TextView day13Text = null;
    public TextView day14Text = null;
    public TextView day15Text = null;
    public TextView day16Text = null;
    public TextView day17Text = null;
    public TextView day18Text = null;
    public TextView day19Text = null;
    public TextView day20Text = null;
    public TextView day21Text = null;
    public TextView day22Text = null;
    public TextView day23Text = null;
    public TextView day24Text = null;
    public TextView day25Text = null;
    public TextView day26Text = null;
    public TextView day27Text = null;
    public TextView day28Text = null;
    public TextView day29Text = null;
    public TextView day30Text = null;
    public TextView day31Text = null;

    /**
     * The framework creates the fragment through this constructor when it restores it, so all
     * setup happens in the lifecycle methods.
     */
    public SleepFragment() {
        // Required empty public constructor
    }

    /**
     * Stops listening for time ticks and sleep data events.
     */
    @Override
    public void onPause() {
        super.onPause();
        // This must stay paired with registerReceiver in onResume(), because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. Removing the listener
        // stops onLongEvent from reaching these views.
        appContext.unregisterReceiver(timeTickReceiver);
        EventHub.longListeners.remove(this);
    }

    /**
     * Restores the dynamic state of the screen every time the fragment
     * is shown again.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Visibility is reapplied on every resume, so a change stored while another screen was
        // open takes effect as soon as this one returns.
        if(prefs.getBoolean("hideCalendar", false)) {
            dateRow.setVisibility(View.GONE);
        } else {
            dateRow.setVisibility(View.VISIBLE);
        }

        if(prefs.getBoolean("hideActivitiesSelector", false)) {
            activitiesRow.setVisibility(View.GONE);
        } else {
            activitiesRow.setVisibility(View.VISIBLE);
        }

        if(prefs.getBoolean("hideSleepDebt", false)) {
            sleepDebtRow.setVisibility(View.GONE);
        } else {
            sleepDebtRow.setVisibility(View.VISIBLE);
        }

        // The boxes the options screen also sets show the stored options.
        autoTrackingBox.setChecked(prefs.getBoolean("autoTracking", false));
        offTrackingBox.setChecked(prefs.getBoolean("offTracking", false));
        wakefulnessBox.setChecked(prefs.getBoolean("wakefulnessIndicator", false));
        sleepAudioBox.setChecked(prefs.getBoolean("sleepAudio", false));

        // While no session runs, the chart is cleared to an empty range: start, end and duration
        // are 0 and the key is a blank.
        if(!SleepStore.getInstance().alarmEnabled) {
            sleepDataView.setSleepData(sleepSamples, 0, 0, 0, -1, " ");
        }


        // A non-empty "lullaby" title means a sound was chosen, so the box is checked and shows
        // that title.
        if(!prefs.getString("lullaby","").equals("")) {
            String soundUri = prefs.getString("lullaby","");
            String soundPath = prefs.getString("lullabyPath","");
            lullabyBox.setChecked(true);
            lullabyBox.setText(prefs.getString("lullaby",""));
        }

        // With auto tracking on, unsaved data and no enabled alarm, the spin resumes and the idle
        // controls stay; otherwise any running spin is stopped. Auto tracking switched on in the
        // options (still "autoTracking", which the service resets when it starts) starts the service.
        if(prefs.getBoolean("autoTracking",false)
                && !SleepStore.getInstance().alarmEnabled && SleepStore.getInstance().dirty) {
            startSpinAnimation();
            autoTrackingBox.setChecked(true);
            sleepFab.show();
            stopSwitch.setVisibility(View.GONE);
            shareFab.show();
            if(SleepStore.getInstance().trackingMode.equals("autoTracking")) {
                // commit() returns only after the write. The session start, the current time as
                // "finishTime" and the chart size are therefore stored before the service is
                // started.
                Intent intent = new Intent(getActivity(), ActigraphService.class);
                prefs.edit()
                        .putLong("startTime", SleepStore.getInstance().sessionStart)
                        .commit();

                prefs.edit()
                        .putLong("finishTime", System.currentTimeMillis())
                        .commit();

                prefs.edit()
                        .putInt("width", sleepDataView.getWidth())
                        .commit();

                prefs.edit()
                        .putInt("height", sleepDataView.getHeight())
                        .commit();

                getActivity().startService(intent);
            }
        } else {
            if(rotationAnimator != null)
                rotationAnimator.setRepeatCount(0);

            if(rotationAnimatorSet != null) {
                rotationAnimatorSet.cancel();
                sleepFab.setRotation(0f);
            }
        }


        // A running session overrides the button states set above: sleep and share hide, the stop
        // switch appears and any spin stops.
        if (SleepStore.getInstance().alarmEnabled) {
            sleepFab.hide();

            stopSwitch.setVisibility(View.VISIBLE);

            shareFab.hide();

            if(rotationAnimator != null)
                rotationAnimator.setRepeatCount(0);

            if(rotationAnimatorSet != null) {
                rotationAnimatorSet.cancel();
                sleepFab.setRotation(0f);
            }
        }


        // In landscape, a running session widens the chart to a 2.2 aspect ratio and hides the
        // clock and calendar. The sleep button does the same when a session starts.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(sleepDataView != null && SleepStore.getInstance().alarmEnabled) {
                sleepDataView.setAspectRatio(2.2f);
                timeLayout.setVisibility(View.GONE);
                dateRow.setVisibility(View.GONE);
            }
        }

        // A box that still shows the default label has no lullaby chosen, so it is unchecked even
        // if it was left ticked.
        if(lullabyBox.getText().toString().equals(
                appContext.getResources().getString(R.string.str_lullaby))) {
            lullabyBox.setChecked(false);
        }

        // tracking controls while sleeping, idle controls otherwise
        if(SleepStore.getInstance().alarmEnabled) {
            setTrackingMode(false);
        } else if(!lullabyDelayActive) {
            setTrackingMode(true);
        }

        // Both times are moved back 6 hours (24*15*1000*60 = 21,600,000 ms) before their day keys
        // are compared, so the activity day ends at 06:00. An update at 23:00 and a resume at
        // 05:00 the next morning map to the same day and keep the icons. A resume at 07:00 maps to
        // the new day and clears them.
        if(!dateFormat.format(prefs.getLong("lastDaytimeActivitiesUpdated", 0)-(long)24*15*1000*60).equals(
                dateFormat.format(System.currentTimeMillis()-(long)24*15*1000*60))) {
            // disable activity icons if it is the next day
            prefs.edit().putString("daytimeActivities", "").apply();
            activityIconsLayout.removeAllViews();
        } else {
            if(!SleepStore.getInstance().alarmEnabled) {
                updateDaytimeActivities(prefs.getString("daytimeActivities", ""));
            }
        }

        // While a session runs and the stored data has changed, the latest session supplies the
        // chart range. Setting vibrate makes the next onLongEvent reload all samples instead of
        // appending one. pendingLayoutUpdate defers that call to the next layout pass, when the
        // chart has its size.
        if(SleepStore.getInstance().dirty && SleepStore.getInstance().alarmEnabled) {
            SleepStore.getInstance().loadSessions(appContext);
            if(SleepStore.getInstance().sessions.size() > 0) {

                sleepStartMillis = SleepStore.getInstance().sessions.get(0).startMs;

                sleepEndMillis = SleepStore.getInstance().sessions.get(0).finishMs;
                pendingDuration = SleepStore.getInstance().sessions.get(0).sleepDurationMs;
                sleepDateKey = SleepStore.getInstance().sessions.get(0).creationDate;
                SleepStore.getInstance().vibrate = true;
                pendingLayoutUpdate = true;

            }

        }

        // Added after the views are refreshed. onPause() removes it, so movement events reach
        // onLongEvent only while the screen is in the foreground.
        EventHub.longListeners.add(this);

        if(pendingFabAnimation && !SleepStore.getInstance().alarmEnabled) {
            sleepFab.startAnimation(growAnimation);
            shareFab.startAnimation(growAnimation);
            pendingFabAnimation = false;
        }

        // Registered once per resume. updateClock() and updateCalendarHighlight() then bring the
        // screen up to date without waiting up to a minute for the first tick.
        appContext.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        updateClock();
        updateCalendarHighlight();

    }

    /**
     * Reloads the stored data and starts the analysis task each time
     * the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // sessionFactor is static and assigned only here, so it keeps its default of 0 until onStart()
        // has run.
        sessionFactor = 8483;
        // A running session asks the host to set its title, as saveSleepSession and
        // finishSleepSession also do.
        if(SleepStore.getInstance().alarmEnabled) {
            if(sleepEventListener != null)
                sleepEventListener.onSleepEvent("setSleepWellTitle", 0);
        }
        // Summaries, sessions and logs are reloaded on every start, so data stored while the
        // screen was hidden is picked up before it is shown.
        SleepStore.getInstance().loadNightSummaries(appContext);
        SleepStore.getInstance().loadSessions(appContext);
        SleepStore.getInstance().loadLogs(appContext);
        new SleepAnalysisTask(getActivity()).execute(activitiesButton, rateNeverButton);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets up the preferences, date formats and the time tick receiver.
     *
     * @param savedInstanceState required bundle instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics instance that the button and option handlers use to log one named event per
        // press.
        analytics = FirebaseAnalytics.getInstance(getContext());

        SleepStore.getInstance().dayMode = false;

        // With no session running, the tracking notification is removed. finishSleepSession and
        // the auto tracking box cancel the same id.
        if(!SleepStore.getInstance().alarmEnabled) {
            ((NotificationManager) (
                    getActivity().getSystemService(Context.NOTIFICATION_SERVICE)))
                    .cancel(1337);
        }

        // appContext and prefs are set here. onCreateView(...) and every handler need them.
        // prefs is static and names the same "sleep" file that saveSleepSession opens itself.
        appContext = getActivity();

        prefs = appContext.getSharedPreferences("sleep", Context.MODE_PRIVATE);


        // The debt task reports back through onDebtReady(), which refreshes the clock and the debt
        // text once the fragment is added.
        new SleepDebtTask(this).execute(
                prefs
        );

        // These formats take the system locale, while updateClock() builds its own formats with
        // the default locale.
        Locale locale = Resources.getSystem().getConfiguration().locale;

        // This static time format is set only here. updateClock() declares a local format of its
        // own and does not read this one.
        if(android.text.format.DateFormat.is24HourFormat(appContext))
            timeFormat = new SimpleDateFormat("HH:mm", locale);
        else
            timeFormat = new SimpleDateFormat("hh:mm aa", locale);

        dateFormat = new SimpleDateFormat("dd_MM_yyyy", locale);
        shortDateFormat = new SimpleDateFormat("d MMM", locale);


        // ACTION_TIME_TICK is sent once a minute and can only be received by a receiver registered
        // at runtime, which is why onResume() registers this one with registerReceiver.
        timeTickReceiver = new BroadcastReceiver() {

            private int lastHour = 0;

            @Override
            public void onReceive(Context context, Intent intent) {
                // A compareTo result of 0 means the action is ACTION_TIME_TICK. Each tick reruns
                // the sleep debt task, whose completion in onDebtReady() refreshes the clock.
                if(intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    new SleepDebtTask(SleepFragment.this).execute(
                            prefs
                    );
                    int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // The calendar moves on when the hour goes from 23 to 0 between two ticks, and
                    // the daytime activities clear on the 5-to-6 step, matching the 6-hour shift
                    // used in onResume(). lastHour starts at 0, so a change is only noticed after a tick
                    // in the earlier hour has been received.
                    if(currentHour == 0 && lastHour == 23) {
                        updateCalendarHighlight();
                    }
                    if(lastHour == 5 && currentHour == 6) {
                        activityIconsLayout.removeAllViews();
                        prefs.edit().putString("daytimeActivities", "").apply();
                    }
                    lastHour = currentHour;
                }
            }
        };


        // pendingFabAnimation is used once in onResume(), and only while idle.
        pendingFabAnimation = true;
        // Summaries are loaded again here because the restore check below reads the first night
        // summary.
        SleepStore.getInstance().loadNightSummaries(appContext);
        // Skipped while tracking, because starting a session empties the icon row anyway.
        if(SleepStore.getInstance().nightSummaries.size() > 0 && !SleepStore.getInstance().alarmEnabled) {

            // Daytime activities are restored only when the first night's dateOfNight equals the date 12
            // hours back, the same kind of key saveSleepSession builds. A failed drawable lookup
            // is caught here.
            if(SleepStore.getInstance().nightSummaries.get(0).dateOfNight.equals(
                    dateFormat.format(System.currentTimeMillis() - (long) 3600000 * 12) // 12 hour offset
            )
            )
                try {
                    updateDaytimeActivities(prefs.getString("daytimeActivities", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    }

    /**
     * Refreshes the clock and the sleep debt once the sleep debt task is done.
     */
    @Override
    public void onDebtReady() {
        // This runs when the debt task completes. updateClock writes to views, so it runs only
        // while isAdded() is true.
        if(isAdded()) {
            updateClock();
        }
    }

    /**
     * Switches between the idle controls (true) and the tracking controls (false).
     *
     * @param sleepMode true for the idle controls, false while tracking.
     */
    public void setTrackingMode(boolean sleepMode) {
        // The four option boxes are hidden in both branches. The branches differ in the sleep and
        // share buttons, the stop switch, the options and lullaby boxes, and whether the rating
        // prompt is hidden.
        if(sleepMode) {
            sleepFab.show();
            shareFab.show();
            stopSwitch.setVisibility(View.GONE);
            optionsBox.setVisibility(View.VISIBLE);
            lullabyBox.setVisibility(View.VISIBLE);

            autoTrackingBox.setVisibility(View.GONE);
            sleepAudioBox.setVisibility(View.GONE);
            offTrackingBox.setVisibility(View.GONE);
            wakefulnessBox.setVisibility(View.GONE);
        } else {

            sleepFab.hide();

            shareFab.hide();

            stopSwitch.setVisibility(View.VISIBLE);

            autoTrackingBox.setVisibility(View.GONE);
            sleepAudioBox.setVisibility(View.GONE);
            offTrackingBox.setVisibility(View.GONE);
            wakefulnessBox.setVisibility(View.GONE);
            optionsBox.setVisibility(View.GONE);
            lullabyBox.setVisibility(View.GONE);
            rateLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static listener keeps static code such as saveSleepSession from calling
        // into a host that is no longer attached.
        sleepEventListener = null;
    }

    /**
     * Ends the current sleep session: stops the tracking service, stores
     * the recorded movement and restores the idle controls.
     */
    public final void finishSleepSession(){
        // The movement time is cleared and tracking is marked off first, so code reached below
        // sees the idle state.
        SleepStore.getInstance().lastMovementTime = 0;
        sleepDebtRow.setVisibility(View.VISIBLE);
        SleepStore.getInstance().alarmEnabled = false;
        // The sleep button stores "sleepDebtStartTime" negated when a session starts. If no sleep
        // has been accumulated yet, a session longer than 20 minutes (1,200,000 ms) confirms that
        // start by making it positive; a shorter one resets it. A start 30 minutes ago turns -t
        // into t, while a start 10 minutes ago gives 0.
        if(prefs.getLong("accuSleepMillis", 0) == 0) {
            if(System.currentTimeMillis()-Math.abs(prefs.getLong("sleepDebtStartTime", 0)) > 20 * 60 * 1000) {
                prefs.edit().putLong("sleepDebtStartTime", Math.abs(
                        prefs.getLong("sleepDebtStartTime", 0)
                )).apply();
            } else {
                TextBuilder.putLong(prefs, "sleepDebtStartTime", 0);
            }

        }
        // A noiseIndex other than -1 means the rating prompt is still due. It appears unless
        // "rateOptOut" or "completeOptOut" is set, and the sleep button is hidden behind it.
        if(SleepStore.getInstance().noiseIndex != -1) {
            if(!prefs.getBoolean("rateOptOut", false)
                    && !prefs.getBoolean("completeOptOut", false)) {
                rateLayout.setVisibility(View.VISIBLE);
                sleepFab.hide();
            }
        }

        // When the session began, alarms with a timer above 0, alwaysOn 0 and powerOn 1 got a
        // waking time of start plus timer. Here that time is set back to 0.
        for (int counter = 0; counter < SleepStore.getInstance().alarms.size(); counter++) {
            if(SleepStore.getInstance().alarms.get(counter).timer > 0
                    && SleepStore.getInstance().alarms.get(counter).alwaysOn == 0
                    && SleepStore.getInstance().alarms.get(counter).powerOn == 1) {
                SleepDatabase.getInstance(appContext).setAlarmWakingTime(SleepStore.getInstance().alarms.get(counter).id, 0);
            }
        }

        timeLayout.setVisibility(View.VISIBLE);
        dateRow.setVisibility(View.VISIBLE);

        SleepStore.getInstance().alarmEnabled = false;


        if(prefs.getBoolean("wakefulnessIndicator", false))
            getContext().startService(new Intent(appContext, WakefulnessService.class));

        SleepStore.getInstance().useVibration = false;

        // Alarms are rescheduled and the alarm list refreshed before the tracking service is
        // stopped.
        SleepStore.getInstance().rescheduleAlarms(appContext);

        AlarmClocksFragment.refreshAlarmList();

        SleepStore.getInstance().stopped = false;

        getActivity().stopService(new Intent(getActivity(), ActigraphService.class));

        // With no stored session there is nothing to finalise. The service is already stopped, and
        // the notification, the buttons and the chart are left as they are.
        if(SleepStore.getInstance().sessions.size() == 0) {
            return;
        }

        final NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(
                        Context.NOTIFICATION_SERVICE
                );
        notificationManager.cancel(1337);

        sleepFab.show();
        activitiesButton.setVisibility(View.VISIBLE);
        lullabyBox.setVisibility(View.VISIBLE);

        lullabyBox.setText(
                getResources().getString(R.string.str_lullaby)
        );

        lullabyBox.setChecked(false);
        stopSwitch.setChecked(false);
        // INVISIBLE keeps the switch's space in the layout, unlike GONE, so the surrounding
        // controls do not shift.
        stopSwitch.setVisibility(View.INVISIBLE);
        shareFab.show();
        if(sleepEventListener != null)
            sleepEventListener.onSleepEvent("setSleepWellTitle", 0);
        // These flags mark the session as finished and select the latest session's id before its
        // movement is recomputed.
        SleepStore.getInstance().sleepActive = true;
        SleepStore.getInstance().repeatDaily = false;
        SleepStore.getInstance().sessionFinished = true;
        SleepStore.getInstance().selectedNapId = SleepStore.getInstance().sessions.get(0).id;
        // The live chart is cleared, and the stored table's smoothed movement is computed and
        // saved. Setting "lastNapFinalized" keeps onCreateView(...) from finalising the same
        // session a second time.
        sleepDataView.setSleepData(sleepSamples, 0, 0, 0, -1, " ");
        updateSleepChart();
        prefs.edit().putBoolean("lastNapFinalized", true).apply();
        SleepStore.getInstance().saveSessionStats(
                appContext,
                prefs.getString("sleepDate", ""),
                1
        );
        if(sleepEventListener != null)
            sleepEventListener.onSleepEvent("sleepStop", 0);
        SleepStore.getInstance().repeatDaily = false;
        // An auto-tracked session whose stored "finishTime" minus "startTime" is at most 10
        // minutes (600,000 ms) is discarded: with no selected log and a session count of 0, the
        // selected nap is deleted. Longer sessions, and every session while auto tracking is off,
        // send the host to the history view instead.
        if(prefs.getBoolean("autoTracking", false)
                && prefs.getLong("finishTime",0) - prefs.getLong("startTime", 0) <= 10 * 60 * 1000) {
            Toast.makeText(appContext,android.R.string.cancel,Toast.LENGTH_SHORT).show();
            SleepStore.getInstance().selectedLogIndex = -1;
            SleepStore.getInstance().sessionCount = 0;
            NapHistoryFragment.deleteSelectedNap(
                    appContext,
                    true
            );
        } else {
            Toast.makeText(appContext,getResources().getString(R.string.str_waking_up),Toast.LENGTH_SHORT).show();
            if(sleepEventListener != null)
                sleepEventListener.onSleepEvent("selectHistory", 0);
        }

    }

    /**
     * Shows a tooltip next to the sleep button that slides in from the left.
     */
    public void showTooltip() {
        // Returns before onCreate(Bundle) has set appContext, because every later step needs it.
        if (this.appContext == null) {
            return;
        }
        // 24 dp converted to pixels: with a density of 2.0 this is 48 px.
        int customPadding = (int)
                (SleepStore.getInstance().density * 24);
        TextView tooltipTextView
                = new TextView(this.appContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tooltipTextView.setLayoutParams(params);
        try {
            tooltipTextView.setText(this.appContext
                    .getResources()
                    .getString(R.string.str_tooltip_sleep));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // The popup is as wide as the screen minus the sleep button's width, and it does not take
        // focus, so touches still reach the screen beneath.
        tooltipPopup = new PopupWindow(
                tooltipTextView,
                SleepStore.getInstance().screenWidth -
                        sleepFab.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
        );

        int firstAndLastY[] = {0, 0};
        // measure(0, 0) passes UNSPECIFIED for both sides, which gives the text's natural size for
        // the positions computed below.
        tooltipTextView.measure(0,0);
        int heightLocal = tooltipTextView.getMeasuredHeight();
        int widthLocal = tooltipTextView.getMeasuredWidth();
        // Element 0 is the final X translation: the screen width left after the button, the text
        // and the padding.
        firstAndLastY[0] = SleepStore.getInstance().screenWidth -
                sleepFab.getWidth() - widthLocal - customPadding;

        int basePadding = customPadding;

        // bedtimeNotify adds 50 dp and wakeNotify adds 36 dp to the 24 dp base. With density 2 and
        // both flags set, basePadding is 48 + 100 + 72 = 220 px.
        if(SleepStore.getInstance().bedtimeNotify) {
            basePadding += (int) (SleepStore.getInstance().density * 50);
        }
        if(SleepStore.getInstance().wakeNotify) {
            basePadding += (int) (SleepStore.getInstance().density * 36);
        }

        // Element 1 is the Y position: recentCount minus half the button height, half the text
        // height and basePadding.
        firstAndLastY[1] =
                SleepStore.getInstance().recentCount -
                        sleepFab.getHeight()/2 -
                heightLocal/2 -
                        basePadding;
        // If showing fails, the exception is printed and the animation below still runs.
        try {
            tooltipPopup.showAtLocation(
                    sleepFab,
                    Gravity.TOP | Gravity.START,
                    -widthLocal / 2,
                    firstAndLastY[1]
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first animator slides the text from its own width to the left of its start out to
        // element 0 in 1000 ms. The second has only an end value, so it starts from the current
        // value and holds that position for 5000 ms before the set ends.
        ObjectAnimator tooltipFirstAnimator = ObjectAnimator
                .ofFloat(
                        tooltipTextView,
                        "translationX",
                        -widthLocal,
                        firstAndLastY[0]
                );
        tooltipFirstAnimator.setDuration(1000);
        tooltipFirstAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator tooltipSecondAnimator = ObjectAnimator
                .ofFloat(
                        tooltipTextView,
                        "translationX",
                        firstAndLastY[0]
                );
        tooltipSecondAnimator.setDuration(5000);
        tooltipSecondAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        tooltipAnimatorSet = new AnimatorSet();
        tooltipAnimatorSet.playSequentially(tooltipFirstAnimator, tooltipSecondAnimator);
        tooltipAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });

        tooltipAnimatorSet.start();

    }

    public final void showRateThankYou() {
        // noiseIndex -1 and "rateOptOut" keep the prompt from returning. The OK button stays
        // visible as a close button that only hides the layout.
        SleepStore.getInstance().noiseIndex = -1;
        appContext.getSharedPreferences("sleep", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("rateOptOut", true)
                .apply();
        // Later is hidden, so the relabelled Close button is the only remaining way out apart from
        // Never.
        rateLaterButton.setVisibility(View.GONE);
        rateOkButton.setText(
                appContext.getResources().getString(
                        R.string.str_close
                )
        );
        rateMessage.setText(
                appContext.getResources().getString(
                        R.string.str_thank_you
                )
        );

        // This replaces whichever OK listener was set before, so a press now only hides the prompt
        // and does not open the store again.
        rateOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateLayout.setVisibility(View.GONE);
            }
        });
        // Both buttons come back because the prompt no longer covers them.
        sleepFab.show();
        shareFab.show();
    }

    /**
     * Opens the activity list. It is hidden while tracking and shown again by finishSleepSession.
     */
    public Button activitiesButton;

    /**
     * Inflates the start screen, looks up its views and sets all click listeners.
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return The view for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        // appContext and prefs are used here before any view exists; both are assigned only in
        // onCreate(Bundle).
        SleepStore.getInstance().loadSessions(appContext);

        // Another run of the debt task. Its result arrives through onDebtReady(), which only
        // touches the views while the fragment is added.
        new SleepDebtTask(this).execute(
                prefs
        );


        // A session left with "lastNapFinalized" false while nothing is being tracked was never
        // finalised by finishSleepSession. Its table is therefore selected, its movement computed
        // and saved, and the flag set so this runs only once.
        if(!SleepStore.getInstance().alarmEnabled
                && !prefs.getBoolean("lastNapFinalized", true)
                && SleepStore.getInstance().sessions.size() > 0) {
            SleepStore.getInstance().setSessionName(
                    SleepStore.getInstance().sessions.get(0).path
            );
            updateSleepChart();
            TextBuilder.putBoolean(prefs, "lastNapFinalized", true);
        }
        rootView = inflater.inflate(R.layout.fragment_mein_schlaf, container, false);

        timeText = (TextView) rootView.findViewById(R.id.txtvCurrentTime);
        amText = (TextView) rootView.findViewById(R.id.tvAm);
        pmText = (TextView) rootView.findViewById(R.id.tvPm);

        typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/FuturaStd-Light.otf");

        timeText.setTypeface(typeface);
        amText.setTypeface(typeface);
        pmText.setTypeface(typeface);

        mondayText = (TextView) rootView.findViewById(R.id.tvMonday);
        tuesdayText = (TextView) rootView.findViewById(R.id.tvTuesday);
        wednesdayText = (TextView) rootView.findViewById(R.id.tvWednesday);
        thursdayText = (TextView) rootView.findViewById(R.id.tvThursday);
        fridayText = (TextView) rootView.findViewById(R.id.tvFriday);
        saturdayText = (TextView) rootView.findViewById(R.id.tvSaturday);
        sundayText = (TextView) rootView.findViewById(R.id.tvSunday);

        januaryText = (TextView) rootView.findViewById(R.id.tvJanuary);
        februaryText = (TextView) rootView.findViewById(R.id.tvFebruary);
        marchText = (TextView) rootView.findViewById(R.id.tvMarch);
        aprilText = (TextView) rootView.findViewById(R.id.tvApril);
        mayText = (TextView) rootView.findViewById(R.id.tvMay);
        juneText = (TextView) rootView.findViewById(R.id.tvJune);
        julyText = (TextView) rootView.findViewById(R.id.tvJuly);
        augustText = (TextView) rootView.findViewById(R.id.tvAugust);
        septemberText = (TextView) rootView.findViewById(R.id.tvSeptember);
        octoberText = (TextView) rootView.findViewById(R.id.tvOctober);
        novemberText = (TextView) rootView.findViewById(R.id.tvNovember);
        decemberText = (TextView) rootView.findViewById(R.id.tvDecember);


        day1Text = (TextView) rootView.findViewById(R.id.tv1);
        day2Text = (TextView) rootView.findViewById(R.id.tv2);
        day3Text = (TextView) rootView.findViewById(R.id.tv3);
        day4Text = (TextView) rootView.findViewById(R.id.tv4);
        day5Text = (TextView) rootView.findViewById(R.id.tv5);
        day6Text = (TextView) rootView.findViewById(R.id.tv6);
        day7Text = (TextView) rootView.findViewById(R.id.tv7);
        day8Text = (TextView) rootView.findViewById(R.id.tv8);
        day9Text = (TextView) rootView.findViewById(R.id.tv9);
        day10Text = (TextView) rootView.findViewById(R.id.tv10);
        day11Text = (TextView) rootView.findViewById(R.id.tv11);
        day12Text = (TextView) rootView.findViewById(R.id.tv12);
        day13Text = (TextView) rootView.findViewById(R.id.tv13);
        day14Text = (TextView) rootView.findViewById(R.id.tv14);
        day15Text = (TextView) rootView.findViewById(R.id.tv15);
        day16Text = (TextView) rootView.findViewById(R.id.tv16);
        day17Text = (TextView) rootView.findViewById(R.id.tv17);
        day18Text = (TextView) rootView.findViewById(R.id.tv18);
        day19Text = (TextView) rootView.findViewById(R.id.tv19);
        day20Text = (TextView) rootView.findViewById(R.id.tv20);
        day21Text = (TextView) rootView.findViewById(R.id.tv21);
        day22Text = (TextView) rootView.findViewById(R.id.tv22);
        day23Text = (TextView) rootView.findViewById(R.id.tv23);
        day24Text = (TextView) rootView.findViewById(R.id.tv24);
        day25Text = (TextView) rootView.findViewById(R.id.tv25);
        day26Text = (TextView) rootView.findViewById(R.id.tv26);
        day27Text = (TextView) rootView.findViewById(R.id.tv27);
        day28Text = (TextView) rootView.findViewById(R.id.tv28);
        day29Text = (TextView) rootView.findViewById(R.id.tv29);
        day30Text = (TextView) rootView.findViewById(R.id.tv30);
        day31Text = (TextView) rootView.findViewById(R.id.tv31);

        // Weekday names come from fixed instants formatted in UTC. The epoch fell on a Thursday,
        // so 345,600,000 ms (4 days) is a Monday. Each later label adds 86,400,000 ms, up to
        // Sunday at 864,000,000 ms (10 days).
        SimpleDateFormat weekFormat = new SimpleDateFormat("EE", Locale.getDefault());
        weekFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mondayText.setText(weekFormat.format(345600000));
        tuesdayText.setText(weekFormat.format(432000000));
        wednesdayText.setText(weekFormat.format(518400000));
        thursdayText.setText(weekFormat.format(604800000));
        fridayText.setText(weekFormat.format(691200000));
        saturdayText.setText(weekFormat.format(777600000));
        sundayText.setText(weekFormat.format(864000000));

        // Month names use multiples of 32 days (2,764,800,000 ms) from the epoch in UTC. 32 times
        // n days falls inside the n-th month after January, from day 32 in February to day 352 in
        // December, so each label gets its own month.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        monthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        januaryText.setText(monthFormat.format(0));
        februaryText.setText(monthFormat.format((long)1000*60*60*24*32));
        marchText.setText(monthFormat.format(
                (long)1000*60*60*24*32*2
        ));
        aprilText.setText(monthFormat.format((long)1000*60*60*24*32*3));
        mayText.setText(monthFormat.format(((long)1000*60*60*24*32*4)));
        juneText.setText(monthFormat.format(((long)1000*60*60*24*32*5)));
        julyText.setText(monthFormat.format(((long)1000*60*60*24*32*6)));
        augustText.setText(monthFormat.format(((long)1000*60*60*24*32*7)));
        septemberText.setText(monthFormat.format(((long)1000*60*60*24*32*8)));
        octoberText.setText(monthFormat.format(((long)1000*60*60*24*32*9)));
        novemberText.setText(monthFormat.format(((long)1000*60*60*24*32*10)));
        decemberText.setText(monthFormat.format(((long)1000*60*60*24*32*11)));

        // The calendar is highlighted once here with the views just found. onResume() and the
        // midnight tick highlight it again later.
        updateCalendarHighlight();

        stopSwitch = (Switch) rootView.findViewById(R.id.stopSwitch);

        rateLayout = (LinearLayout) rootView.findViewById(R.id.llRate);
        rateMessage = (TextView) rootView.findViewById(R.id.tvMain);
        rateOkButton = (Button) rootView.findViewById(R.id.btPositive);
        rateLaterButton = (Button) rootView.findViewById(R.id.btNegative);
        rateNeverButton = (Button) rootView.findViewById(R.id.btCancel);

        activitiesRow = (LinearLayout) rootView.findViewById(R.id.llActivities);
        sleepDebtRow = (LinearLayout) rootView.findViewById(R.id.llSleepDebt);
        LinearLayout sleepDebtTopRow = (LinearLayout) rootView.findViewById(R.id.llSleepDebtTopRow);
        sleepDebtBottomRow = (LinearLayout) rootView.findViewById(R.id.llSleepDebtBottomRow);
        sleepDebtSettingsButton = (ImageButton) rootView.findViewById(R.id.ibSleepDebtSettings);
        dateRow = (LinearLayout) rootView.findViewById(R.id.llDate);
        resetDebtButton = (Button) rootView.findViewById(R.id.btSleepDebtReset);
        sleepDebtText = (TextView) rootView.findViewById(R.id.tvSleepDebt);
        // show the rating prompt unless the user opted out
        if(SleepStore.getInstance().noiseIndex != -1 && !SleepStore.getInstance().alarmEnabled
                && !prefs.getBoolean("completeOptOut", false)) {
            // The prompt shows only while noiseIndex is not -1. Both Later and showRateThankYou
            // reset it to -1, so a dismissed prompt stays hidden until noiseIndex is set again.
            if(rateLayout != null)
                rateLayout.setVisibility(View.VISIBLE);
            // sleepFab is looked up further down in this method, so on the first creation it is
            // still null here and the check skips it.
            if(sleepFab != null)
                sleepFab.hide();
        }

        // While tracking, the debt row is hidden. finishSleepSession shows it again.
        if(SleepStore.getInstance().alarmEnabled) {
            if(sleepDebtRow != null)
                sleepDebtRow.setVisibility(View.GONE);
        }

        // Zeroes the stored debt and the accumulated sleep and wake times, then shows the same
        // empty "-" state that updateClock() shows while "accuSleepMillis" is 0.
        resetDebtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putFloat("sleepDebt", 0).apply();
                TextBuilder.putLong(prefs, "sleepDebtStartTime", 0);
                TextBuilder.putLong(prefs, "accuWakeMillis", 0);
                TextBuilder.putLong(prefs, "accuSleepMillis", 0);
                sleepDebtBottomRow.setVisibility(View.GONE);
                sleepDebtText.setTextColor(appContext.getResources().getColor(R.color.primary_text));
                sleepDebtText.setText("-");
                if(prefs.getBoolean("wakefulnessIndicator", false))
                    getContext().startService(new Intent(appContext, WakefulnessService.class));
            }
        });

        sleepDebtSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When now and targetMillis are more than 7 days (604,800,000 ms) apart in either
                // direction, the host may show an interstitial first. The option handlers below
                // repeat the same check.
                if(Math.abs(System.currentTimeMillis()-SleepStore.getInstance().targetMillis) > (long)1000*60*60*24*7) {
                    MainActivity.getInstance().maybeShowInterstitial(true);
                }

                LayoutInflater linf = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The dialog's view is inflated without a parent. Its seek bar and buttons are
                // looked up on that view after show().
                final View inflator = linf.inflate(R.layout.dialog_sleep_time_seekbar, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(appContext)
                        .setView(inflator)
                        .setPositiveButton(appContext.getResources().getString(R.string.str_set), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only Set stores the seek bar value. The debt task then
                                // recomputes with it, and the indicator service is started again
                                // when it is enabled.
                                prefs.edit().putFloat("requiredSleepHours", requiredSleepHours).apply();
                                new SleepDebtTask(SleepFragment.this).execute(
                                        prefs
                                );
                                if(prefs.getBoolean("wakefulnessIndicator", false))
                                    getContext().startService(new Intent(appContext, WakefulnessService.class));
                            }
                        })
                        .setNegativeButton(appContext.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                final AlertDialog dialog = builder.create();

                dialog.show();


                SeekBar bar = (SeekBar) inflator.findViewById(R.id.sbSleepTime);
                Button resetSleepDebt = (Button) inflator.findViewById(R.id.btReset);
                resetSleepDebt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reuses the main reset button's handler, then closes the dialog.
                        resetDebtButton.performClick();
                        dialog.dismiss();
                    }
                });

                // With no accumulated sleep there is no debt to reset, so the dialog's reset
                // button is hidden.
                if(prefs.getLong("accuSleepMillis", 0) == 0) {
                    resetSleepDebt.setVisibility(View.GONE);
                }

                final TextView sleepTimeInfo = (TextView) inflator.findViewById(R.id.tvSleepTime);
                requiredSleepHours = prefs.getFloat("requiredSleepHours", 8);
                // Hours map to progress as hours times 4 minus 24, so the default 8 h gives 32 -
                // 24 = 8.
                bar.setProgress((int) (requiredSleepHours*4-24));
                // Shows the whole hours and the fraction as minutes: 7.75 h reads "7h 45m".
                sleepTimeInfo.setText(String.format(Locale.getDefault(), "%dh %dm",
                        (int) Math.floor(requiredSleepHours),
                        (int) ((requiredSleepHours%1)*60)));

                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The inverse mapping, 0.25 h per step from 6 h: progress 0 is 6 h and
                        // progress 10 is 8.5 h. The value lives only in the static field until Set
                        // is pressed.
                        requiredSleepHours = (0.25f*progress)+6;
                        sleepTimeInfo.setText(String.format(Locale.getDefault(), "%dh %dm",
                                (int) Math.floor(requiredSleepHours),
                                (int) ((requiredSleepHours%1)*60)));
                        updateClock();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

            }
        });
        // The first press, while the button still reads str_ok_sure, turns the prompt into the
        // store question: a new message, OK relabelled, Later hidden, and new listeners for OK and
        // Later. A press in any other state does nothing here.
        rateOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rateOkButton.getText().equals(appContext.getResources().getString(R.string.str_ok_sure))) {
                    rateMessage.setText(
                            appContext.getResources().getString(
                                    R.string.str_enjoy_yes_message
                            )
                    );

                    rateOkButton.setText(appContext.getResources().getString(R.string.rta_dialog_ok));
                    rateLaterButton.setVisibility(View.GONE);

                    rateOkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The store app is tried first through its market scheme. When no
                            // activity handles that, the web page for the same package opens
                            // instead.
                            final String appPackageName = appContext.getPackageName();
                            try {
                                appContext.startActivity(
                                        new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(
                                                        "market://details?id="
                                                                + appPackageName
                                                )
                                        )
                                );
                            } catch (ActivityNotFoundException anfe) {
                                appContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id="
                                                + appPackageName)));
                            }
                            // "clickedOnRate" records the visit. The thank-you step then sets
                            // "rateOptOut" and resets noiseIndex, so the prompt does not return.
                            TextBuilder.putBoolean(prefs, "clickedOnRate", true);
                            triggerRateThankYou(SleepFragment.this);
                            shareFab.show();
                            sleepFab.show();



                        }
                    });

                    rateLaterButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            triggerRateThankYou(SleepFragment.this);
                        }
                    });
                }

            }
        });
        // Never sets "completeOptOut", which onCreateView(...) and finishSleepSession both check
        // before showing the prompt.
        rateNeverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextBuilder.putBoolean(prefs, "completeOptOut", true);
                rateLayout.setVisibility(View.GONE);
                sleepFab.show();
                shareFab.show();
            }
        });


        // Later acts only in the first step. It sets "rateOptOut", adds 1 to "rateNotNowCounter"
        // and resets noiseIndex.
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rateOkButton.getText().equals(appContext.getResources().getString(R.string.str_ok_sure))) {
                    // hide now
                    TextBuilder.putBoolean(prefs, "rateOptOut", true);
                    prefs.edit().putInt("rateNotNowCounter", prefs.getInt("rateNotNowCounter", 0)+1).apply();
                    rateLayout.setVisibility(View.GONE);
                    SleepStore.getInstance().noiseIndex = -1;
                    sleepFab.show();
                    shareFab.show();
                }
            }
        });

        TabLayout slidingTabLayout = (TabLayout) getActivity().findViewById(R.id.sliding_tabs);

        slidingTabLayout.getTabAt(2);


        // The change goes on to stop the session only when the switch is checked and both touch
        // flags are set, or when an event has raised autoStopHit. Anything else hides the auto
        // tracking box and returns. An "autoStoppingHit" event, for example, checks the switch
        // with no touch at all and still gets through.
        stopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if((!buttonView.isChecked() || !switchTouchedLeft || !switchTouchedRight) && !autoStopHit) {
                    autoTrackingBox.setVisibility(View.GONE);
                    return;
                }

                switchTouchedRight = false;
                switchTouchedLeft = false;

                boolean previousStatus = autoStopHit;

                // autoStopHit is cleared after finishing. Unchecking the switch then re-enters
                // this listener, which returns at the guard above.
                finishSleepSession();

                autoStopHit = false;

                stopSwitch.setChecked(false);
                // With auto tracking on, tracking restarts itself: after 5000 ms the sleep button
                // is clicked in autoTracking mode, the spin restarts and the wake lock is
                // released.
                if(prefs.getBoolean("autoTracking", false)) {
                    startSpinAnimation();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SleepStore.getInstance().trackingMode = "autoTracking";
                            sleepFab.performClick();
                            startSpinAnimation();
                            WakeLocker.release();
                        }
                    }, 5000);

                }
            }
        });
        stopSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSwitch.setChecked(false);
            }
        });


        // Records where the gesture began and ended: a press on the left half and a release on the
        // right half set both flags that the checked-change listener requires. Returning false
        // leaves the event to the switch's own handling.
        stopSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getX() > stopSwitch.getWidth()/2) {
                        switchTouchedRight = true;
                    } else {
                        switchTouchedRight = false;
                    }

                }
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(event.getX() > stopSwitch.getWidth()/2) {
                        switchTouchedLeft = false;
                    } else {
                        switchTouchedLeft = true;
                    }

                }
                return false;
            }
        });

        sleepFab = (FloatingActionButton) rootView.findViewById(R.id.btnSleep);

        shareFab = (FloatingActionButton) rootView.findViewById(R.id.btnShare);

        // One full turn from 0 to 360 degrees. startSpinAnimation() sets the timing and the repeat
        // count.
        rotationAnimator = ObjectAnimator
                .ofFloat(sleepFab, "rotation", 0f, 360f);

        rotationAnimatorSet = new AnimatorSet();

        // These are the initial states before onResume() runs. onResume() reapplies the same choice from
        // alarmEnabled each time the screen returns.
        if(SleepStore.getInstance().alarmEnabled) {
            stopSwitch.setVisibility(View.VISIBLE);
            sleepFab.hide();
        } else {
            stopSwitch.setVisibility(View.INVISIBLE);
            sleepFab.show();
            shareFab.show();
        }

        lullabyBox = (CheckBox) rootView.findViewById(R.id.cbLullaby);

        // During the first 60 s after boot (elapsedRealtime under 60,000 ms), the lullaby box is
        // hidden and shown once that minute is over; a device booted 15 s ago waits 45,000 ms.
        // lullabyDelayActive keeps onResume() from calling setTrackingMode(true), which would show the
        // box early. The box stays hidden if tracking has started meanwhile.
        if(SystemClock.elapsedRealtime() < 60*1000) {

            lullabyBox.setVisibility(View.GONE);
            lullabyDelayActive = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!SleepStore.getInstance().alarmEnabled) {
                        lullabyBox.setVisibility(View.VISIBLE);
                    }
                    lullabyDelayActive = false;
                }
            },60*1000 - SystemClock.elapsedRealtime());

        }

        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DiagnosticsActivity.class);
                startActivity(intent);
            }
        });

        lullabyBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking the box first needs storage read access on API 23 (M) and later. If it
                // is missing, the request goes out with code 21 and onRequestPermissionsResult
                // clicks the box again once access is granted.
                if(lullabyBox.isChecked()) {
                    if(Math.abs(System.currentTimeMillis()-SleepStore.getInstance().targetMillis) > (long)1000*60*60*24*7) {
                        MainActivity.getInstance().maybeShowInterstitial(true);
                    }
                    Bundle bundle = new Bundle();

                    analytics.logEvent("button_lullaby", bundle);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                        int permissionCheck = ContextCompat.checkSelfPermission(
                                getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        );

                        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            openLullabyPicker();
                        } else {
                            requestPermissions(
                                    new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    },
                                    21
                            );
                        }
                    } else {
                        openLullabyPicker();
                    }
                } else {
                    // Unchecking restores the default label and empties both "lullaby" and
                    // "lullabyPath". onResume() and the label check treat that state as no lullaby
                    // chosen.
                    lullabyBox.setText(
                            getResources().getString(R.string.str_lullaby)
                    );
                    lullabySound = "none";
                    prefs.edit().putString("lullaby", "").apply();
                    prefs.edit().putString("lullabyPath", "").apply();
                }
            }
        });

        growAnimation = AnimationUtils.loadAnimation(
                getActivity(),
                R.anim.simple_grow
        );

        timeLayout = (LinearLayout) rootView.findViewById(R.id.llTime);
        activityIconsLayout = (LinearLayout) rootView.findViewById(R.id.llActivityIcons);

        activitiesButton = (Button) rootView.findViewById(R.id.btActivities);

        activitiesButton.setTypeface(typeface);

        // Opens the activity list filtered to "day" entries, with the stored activity ids as the
        // keyword.
        activitiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                analytics.logEvent("button_activities", bundle);

                SleepStore.getInstance().typeFilter = "day";
                SleepStore.getInstance().keyword = prefs.getString("daytimeActivities", "");
                if(sleepEventListener != null)
                    sleepEventListener.onSleepEvent("selectActivities", 0);
            }
        });

        // An auto-tracked session with changed data spins the sleep button from the moment the
        // view is created.
        if(prefs.getBoolean("autoTracking", false)) {

            if(SleepStore.getInstance().dirty) {
                startSpinAnimation();
            }
        }


        optionsBox = (CheckBox) rootView.findViewById(R.id.cbOptions);

        autoTrackingBox = (CheckBox) rootView.findViewById(R.id.cbAutoTracking);
        offTrackingBox = (CheckBox) rootView.findViewById(R.id.cbOffTracking);
        wakefulnessBox = (CheckBox) rootView.findViewById(R.id.cbWakefulness);
        wakefulnessBox.setText(
                (String.format(Locale.getDefault(),"%s %s",
                        getContext().getResources().getString(R.string.wakefulness),
                        getContext().getResources().getString(R.string.battery)))
        );
        sleepAudioBox = (CheckBox) rootView.findViewById(R.id.cbSleepAudio);

        offTrackingBox.setText(
                String.format(Locale.getDefault(),"Phone %s = %s",
                        getResources().getString(R.string.switch_state_off),
                        getResources().getString(R.string.title_section1)));

        // The initial checked states come from the stored preferences, and onResume() sets them
        // again.
        if(prefs.getBoolean("offTracking", false))
            offTrackingBox.setChecked(true);
        else
            offTrackingBox.setChecked(false);

        // An enabled indicator also binds the host activity to WakefulnessService.
        if(prefs.getBoolean("wakefulnessIndicator", false)) {
            wakefulnessBox.setChecked(true);
            ((MainActivity) getActivity()).bindWakefulnessService();
        }
        else
            wakefulnessBox.setChecked(false);

        if(prefs.getBoolean("sleepAudio", false))
            sleepAudioBox.setChecked(true);
        else
            sleepAudioBox.setChecked(false);

        offTrackingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(offTrackingBox.isChecked()) {
                    if(Math.abs(System.currentTimeMillis()-SleepStore.getInstance().targetMillis) > (long)1000*60*60*24*7) {
                        MainActivity.getInstance().maybeShowInterstitial(true);
                    }
                    Bundle bundle = new Bundle();
                    analytics.logEvent("button_offtracking", bundle);
                    TextBuilder.putBoolean(prefs, "offTracking", true);

                }
                else
                    TextBuilder.putBoolean(prefs, "offTracking", false);
            }
        });

        wakefulnessBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(wakefulnessBox.isChecked()) {
                    if(Math.abs(System.currentTimeMillis()-SleepStore.getInstance().targetMillis) > (long)1000*60*60*24*7) {
                        MainActivity.getInstance().maybeShowInterstitial(true);
                    }
                    // Only the first enable stores its time. Later enables keep that first
                    // timestamp, which the check below measures from.
                    if(prefs.getLong("wakefulnessTimestamp", 0) == 0) {
                        prefs.edit().putLong("wakefulnessTimestamp", System.currentTimeMillis()).apply();
                    }

                    int serial = SleepStore.getInstance().selectedIndex*sessionFactor;

                    AlarmUtils.refresh();

                    // Enabling is refused when the product differs from the fixed value and more
                    // than 1,209,600,000 ms (14 days) have passed since "wakefulnessTimestamp".
                    // The purchase screen is requested instead, the service is not started and the
                    // box is unchecked again.
                    if(serial != 245786442 && System.currentTimeMillis()-prefs.getLong("wakefulnessTimestamp", 0) > (long)1209600000) {
                        wakefulnessBox.setChecked(false);
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.purchase), Toast.LENGTH_LONG).show();
                        if(sleepEventListener != null)
                            sleepEventListener.onSleepEvent("launchPurchase", 0);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    analytics.logEvent("button_wakefulness_indicator", bundle);
                    TextBuilder.putBoolean(prefs, "wakefulnessIndicator", true);
                    getContext().startService(new Intent(getContext(), WakefulnessService.class));
                    ((MainActivity) getActivity()).bindWakefulnessService();
                }
                else {
                    TextBuilder.putBoolean(prefs, "wakefulnessIndicator", false);
                    getContext().stopService(new Intent(getContext(), WakefulnessService.class));
                    ((MainActivity) getActivity()).unbindWakefulnessService();
                    getContext().stopService(new Intent(getContext(), WakefulnessService.class));
                }
            }
        });

        sleepAudioBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Recording and storage access must both be granted. Each missing one is
                // requested, the box is unchecked and the click ends. Codes 654 and 543 come back
                // to onRequestPermissionsResult, which clicks the box again so this check runs
                // once more.
                boolean permissionBlock = false;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(appContext,
                            Manifest.permission.RECORD_AUDIO);

                    if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        boolean shouldShowRequestPermissionRationale = false;
                        if (getActivity() != null)
                            shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.RECORD_AUDIO);
                        if (shouldShowRequestPermissionRationale) {
                            Toast.makeText(
                                    appContext,
                                    "App required access to audio",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                        requestPermissions(
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                654
                        );
                        permissionBlock = true;
                    }
                }

                int storageAccess = ContextCompat.checkSelfPermission(
                        appContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );


                if(storageAccess != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            543
                    );
                    permissionBlock = true;
                }

                if(permissionBlock) {
                    sleepAudioBox.setChecked(false);
                    return;
                }

                if(sleepAudioBox.isChecked()) {
                    if(Math.abs(System.currentTimeMillis()-SleepStore.getInstance().targetMillis) > (long)1000*60*60*24*7) {
                        MainActivity.getInstance().maybeShowInterstitial(true);
                    }
                    Bundle bundle = new Bundle();
                    analytics.logEvent("button_audio", bundle);
                    TextBuilder.putBoolean(prefs, "sleepAudio", true);
                }
                else
                    TextBuilder.putBoolean(prefs, "sleepAudio", false);
            }
        });

        optionsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), OptionsActivity.class);
                startActivity(intent);
                optionsBox.setChecked(false);
            }
        });

        autoTrackingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking stores the option and clicks the sleep button in autoTracking mode,
                // which starts the tracking service while keeping the idle controls, and then
                // spins the button.
                if(autoTrackingBox.isChecked()) {
                    if(Math.abs(System.currentTimeMillis()-SleepStore.getInstance().targetMillis) > (long)1000*60*60*24*7) {
                        MainActivity.getInstance().maybeShowInterstitial(true);
                    }
                    Bundle bundle = new Bundle();
                    analytics.logEvent("button_autotracking", bundle);
                    prefs.edit().putBoolean("autoTracking", true).apply();

                    SleepStore.getInstance().trackingMode = "autoTracking";
                    sleepFab.performClick();
                    startSpinAnimation();

                } else {
                    // Unchecking returns to manual mode, stops the tracking service and removes
                    // its notification.
                    SleepStore.getInstance().trackingMode = "sleepTracking";
                    getActivity().stopService(new Intent(getActivity(), ActigraphService.class));
                    final NotificationManager notificationManager =
                            (NotificationManager) getActivity().getSystemService(
                                    Context.NOTIFICATION_SERVICE
                            );
                    notificationManager.cancel(1337);
                    TextBuilder.putBoolean(prefs, "autoTracking", false);
                    // The repeat count is set to 0 before cancel, and the rotation is reset to 0
                    // so the button does not stay tilted at the angle where the spin stopped. onResume()
                    // and the sleep button stop the spin the same way.
                    if(rotationAnimator != null)
                        rotationAnimator.setRepeatCount(0);

                    if(rotationAnimatorSet != null) {
                        rotationAnimatorSet.cancel();
                        sleepFab.setRotation(0f);
                    }
                }

            }
        });

        // A running session hides the start controls. bringToFront and invalidate make the stop
        // switch draw above its neighbours.
        if(SleepStore.getInstance().alarmEnabled) {


            sleepFab.hide();

            activitiesButton.setVisibility(View.GONE);

            stopSwitch.bringToFront();
            stopSwitch.setVisibility(View.VISIBLE);
            shareFab.hide();
            stopSwitch.invalidate();

        }

        // Returning false leaves the long press unconsumed.
        sleepFab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        sleepFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int serial = SleepStore.getInstance().selectedIndex*sessionFactor;

                AlarmUtils.refresh();

                // The unlock dialog replaces the start when all four conditions hold, including
                // more than 14 days (1,209,600,000 ms) between now and targetMillis and an even
                // day of the year. Unlock asks the host for the purchase screen, and Back just
                // closes the dialog.
                if(serial != 245786442 && showUnlockPrompt &&
                        Math.abs(System.currentTimeMillis()-SleepStore.getInstance().targetMillis) > (long)1000*60*60*24*14 &&
                        Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 2 == 0) {
                    LayoutInflater linf = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    final View inflator = linf.inflate(R.layout.dialog_app_unlock, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext)
                            .setView(inflator)
                            .setPositiveButton(appContext.getResources().getString(R.string.str_unlock), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sleepEventListener.onSleepEvent("launchPurchase", 0);
                                }
                            })
                            .setNegativeButton(appContext.getResources().getString(R.string.str_back), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    AlertDialog dialog = builder.create();

                    dialog.show();

                    return;
                }

                Bundle bundle = new Bundle();
                analytics.logEvent("button_sleep", bundle);
                // When auto tracking is checked and SleepStore's useVibration is set, this click
                // only switches auto tracking off: clicking the box unchecks it and runs its off
                // branch, and the spin stops.
                if(SleepFragment.this.autoTrackingBox.isChecked() && SleepStore.getInstance().useVibration){

                    SleepFragment.this.autoTrackingBox.performClick();
                    if(rotationAnimator != null)
                        rotationAnimator.setRepeatCount(0);

                    if(rotationAnimatorSet != null) {
                        rotationAnimatorSet.cancel();
                        sleepFab.setRotation(0f);
                    }
                    return;
                }

                // A mode that was never set defaults to manual tracking.
                if(SleepStore.getInstance().trackingMode.equals("not set"))
                    SleepStore.getInstance().trackingMode = "sleepTracking";

                // A positive "sleepDebtStartTime" is kept, and only "accuWakeMillis" is reset.
                // Zero or a negative value is replaced by the negated current time, which
                // finishSleepSession later turns positive or clears.
                if(prefs.getLong("sleepDebtStartTime", 0) > 0) {
                    TextBuilder.putLong(prefs, "accuWakeMillis", 0);
                } else if(prefs.getLong("sleepDebtStartTime", 0) <= 0){
                    if(prefs.getLong("sleepDebtStartTime", 0) <= 0)
                        prefs.edit()
                                .putLong("sleepDebtStartTime", -System.currentTimeMillis()).apply();
                }

                // Recordings from the previous manual session are deleted before the new one
                // begins, and "sleepAudioNumberOfAudioFiles" restarts at 0.
                if(prefs.getBoolean("sleepAudio", false) && SleepStore.getInstance().trackingMode.equals("sleepTracking")) {
                    prefs.edit().putInt("sleepAudioNumberOfAudioFiles", 0).apply();
                    int counter = 0;
                    // deletes the recordings of the last night, at least up to the seventh file
                    while (true) {
                        counter++;
                        File audioFile = new File(
                                TextBuilder.pathBuilder(
                                        Environment.getExternalStorageDirectory()
                                                .getAbsolutePath() + "/BriteRia/",
                                        "sleepAudio")
                                        .append(String.valueOf(counter))
                                        .append(".mp3")
                                        .toString());
                        // With files 1 to 3 and 9 present, files 1 to 3 are deleted, 4 to 7 are
                        // found missing and the loop stops after 7, so file 9 is left in place.
                        if (audioFile.exists()) {
                            audioFile.delete();
                            continue;
                        }
                        if (counter > 6) {
                            break;
                        }
                    }
                }


                // Auto tracking keeps the idle controls. Manual tracking marks the session as
                // running, draws the empty chart and switches to the tracking controls.
                if(SleepStore.getInstance().trackingMode.equals("autoTracking")) {
                    SleepFragment.this.setTrackingMode(true);
                } else {
                    SleepFragment.this.sleepDebtRow.setVisibility(View.GONE);
                    SleepStore.getInstance().alarmEnabled = true;
                    SleepFragment.this.sleepDataView.setSleepData(sleepSamples, SleepFragment.sleepStartMillis, SleepFragment.sleepEndMillis,
                            0, -1,
                            SleepFragment.sleepDateKey);
                    SleepFragment.this.setTrackingMode(false);
                }

                if(tooltipPopup != null && tooltipAnimatorSet != null) {
                    if(tooltipPopup.isShowing()) {
                        tooltipPopup.dismiss();
                        tooltipAnimatorSet.cancel();
                    }
                }

                final NotificationManager notificationManager =
                        (NotificationManager) appContext.getSystemService(
                                Context.NOTIFICATION_SERVICE
                        );
                notificationManager.cancel(3);



                // Only for manual tracking, alarms with a timer get a waking time of now plus the
                // timer. finishSleepSession sets it back to 0.
                if(SleepStore.getInstance().trackingMode.equals("sleepTracking")) {
                    for(int alarm = 0; alarm < SleepStore.getInstance().alarms.size(); alarm++) {
                        if(SleepStore.getInstance().alarms.get(alarm).timer > 0
                                && SleepStore.getInstance().alarms.get(alarm).alwaysOn == 0
                                && SleepStore.getInstance().alarms.get(alarm).powerOn == 1) {
                            SleepDatabase.getInstance(appContext).setAlarmWakingTime(SleepStore.getInstance().alarms.get(alarm).id, System.currentTimeMillis()+SleepStore.getInstance().alarms.get(alarm).timer);
                        }

                    }
                }



                if(sleepEventListener != null)
                    sleepEventListener.onSleepEvent("sleepOnset", 0);
                // Manual sessions are marked as not finalised. finishSleepSession, or the next
                // onCreateView(...), sets the flag again.
                if(SleepStore.getInstance().trackingMode.equals("sleepTracking"))
                    TextBuilder.putBoolean(prefs, "lastNapFinalized", false);
                // The counters and samples restart, and the chart range shrinks to the current
                // instant.
                sampleCount = 0;
                sampleCursor = 0;
                sleepSamples.clear();
                sleepStartMillis = System.currentTimeMillis();
                sleepEndMillis = System.currentTimeMillis();

                if(appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    SleepFragment.this.sleepDataView.setAspectRatio(2.2f);
                    SleepFragment.this.timeLayout.setVisibility(View.GONE);
                    SleepFragment.this.dateRow.setVisibility(View.GONE);
                }

                if(SleepStore.getInstance().trackingMode.equals("sleepTracking")) {
                    SleepFragment.this.sleepDataView.setSleepData(sleepSamples, SleepFragment.sleepStartMillis, SleepFragment.sleepEndMillis,
                            0, -1,
                            SleepFragment.sleepDateKey);
                    SleepStore.getInstance().vibrate = false;
                    // A direct call with status 0 and an empty listener string draws the first
                    // point. vibrate is cleared just before, so onLongEvent appends instead of
                    // reloading.
                    SleepFragment.this.onLongEvent(SleepFragment.sleepStartMillis,
                            SleepFragment.sleepEndMillis, 0, (short) 0,
                            SleepFragment.sleepDateKey,
                            "");

                    WifiManager wifi = (WifiManager) appContext.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);

                    // The airplane mode reminder appears when airplane mode is off or Wi-Fi is on.
                    if(!isAirplaneModeOn(appContext) || wifi.isWifiEnabled()) {

                        Toast.makeText(appContext,
                                appContext.getResources().getString(R.string.str_airplane_mode),
                                Toast.LENGTH_LONG).show();
                    }

                    SleepFragment.this.lullabyBox.setVisibility(View.GONE);
                    SleepFragment.this.rateLayout.setVisibility(View.GONE);

                    SleepFragment.this.sleepFab.hide();

                    SleepFragment.this.activitiesButton.setVisibility(View.GONE);
                    SleepFragment.this.activityIconsLayout.removeAllViews();

                    SleepFragment.this.shareFab.hide();

                    SleepFragment.this.stopSwitch.bringToFront();
                    SleepFragment.this.stopSwitch.setVisibility(View.VISIBLE);
                    SleepFragment.this.stopSwitch.invalidate();
                }
                SleepFragment.this.sleepJustStarted = true;
                SleepStore.getInstance().stopped = false;

                SleepFragment.this.stopSwitch.setChecked(false);
                // Names the night's table and, for manual tracking, creates it and writes its
                // first record. In that branch it also sets SleepStore's sessionStart, which is
                // stored next as "startTime".
                SleepFragment.saveSleepSession(appContext,
                        false,
                        System.currentTimeMillis()
                );
                // apply() writes in the background, unlike the commit() calls in onResume(). The
                // chart size goes along as "width" and "height".
                prefs.edit()
                        .putLong("startTime", SleepStore.getInstance().sessionStart)
                        .apply();

                prefs.edit()
                        .putInt("width", SleepFragment.this.sleepDataView.getWidth())
                        .apply();

                prefs.edit()
                        .putInt("height", SleepFragment.this.sleepDataView.getHeight())
                        .apply();

                // The tracking service starts after all the preferences are written, and the
                // indicator service is started again if it is enabled.
                Intent intent = new Intent(getContext(), ActigraphService.class);
                getActivity().startService(intent);

                if(prefs.getBoolean("wakefulnessIndicator", false))
                    getContext().startService(new Intent(appContext, WakefulnessService.class));

            }
        });

        sleepDataView = (SleepDataView) rootView.findViewById(R.id.customSleepDataView);

        sleepDataView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // OnGlobalLayout fires on every layout pass and this listener is never removed, so
                // the flag limits the redraw to once per request from onResume().
                if(pendingLayoutUpdate) {
                    pendingLayoutUpdate = false;
                    onLongEvent(sleepStartMillis,
                            sleepEndMillis,
                            pendingDuration,
                            (short) 0,
                            sleepDateKey,
                            pendingSleepDate
                    );
                }



            }
        });

        return rootView;
    }

    /**
     * Precondition: sessions holds at least one entry, because index 0 is read without a check.
     * Both callers, finishSleepSession and onCreateView(...), make sure of that first.
     */
    public final void updateSleepChart() {

        ArrayList<Float> finalMinutes = new ArrayList<>();
        // The samples come from the table named in "currentTableName", which saveSleepSession
        // wrote.
        ArrayList<Short> recoveredSamples = SleepStore.getInstance().loadSleepSamples(appContext,
                prefs.getString("currentTableName","")
        );
        // The duration is finishMs minus startMs, divided by 1000. A session with startMs 0 and
        // finishMs 5,400,000 gives 5400 s. The default of 3600 below never applies because the
        // key has just been written.
        long totalDuration = (SleepStore.getInstance().sessions.get(0)
                .finishMs
                - SleepStore.getInstance().sessions.get(0)
                .startMs) // converting to seconds
                /1000;
        prefs.edit().putLong("lastDurationInSeconds",
                totalDuration).commit();

        // The smoothed values for the stored duration are saved as movements under SleepStore's
        // sessionName.
        finalMinutes = SleepStore.getInstance().computeSmoothedMovement(
                prefs.getLong("lastDurationInSeconds", 3600),
                recoveredSamples);
        SleepDatabase.getInstance(appContext)
                .saveMovements(SleepStore.getInstance().sessionName, finalMinutes);
    }

    public final void updateCalendarHighlight() {
        // Transparent backgrounds remove the previous day's highlight before the new one is
        // applied.
        mondayText.setBackgroundColor(Color.parseColor("#00000000"));
        tuesdayText.setBackgroundColor(Color.parseColor("#00000000"));
        wednesdayText.setBackgroundColor(Color.parseColor("#00000000"));
        thursdayText.setBackgroundColor(Color.parseColor("#00000000"));
        fridayText.setBackgroundColor(Color.parseColor("#00000000"));
        saturdayText.setBackgroundColor(Color.parseColor("#00000000"));
        sundayText.setBackgroundColor(Color.parseColor("#00000000"));
        switch( Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                // Current day is Sunday
                TextBuilder.applyColor(appContext, R.color.calendar, sundayText);
                break;
            case Calendar.MONDAY:
                TextBuilder.applyColor(appContext, R.color.calendar, mondayText);
                break;
            case Calendar.TUESDAY:
                TextBuilder.applyColor(appContext, R.color.calendar, tuesdayText);
                break;
            case Calendar.WEDNESDAY:
                TextBuilder.applyColor(appContext, R.color.calendar, wednesdayText);

                break;
            case Calendar.THURSDAY:
                TextBuilder.applyColor(appContext, R.color.calendar, thursdayText);

                break;
            case Calendar.FRIDAY:
                TextBuilder.applyColor(appContext, R.color.calendar, fridayText);

                break;
            case Calendar.SATURDAY:
                TextBuilder.applyColor(appContext, R.color.calendar, saturdayText);

                break;

        }


        // All month labels are hidden first and only the current one is shown again.
        januaryText.setVisibility(View.INVISIBLE);
        februaryText.setVisibility(View.INVISIBLE);
        marchText.setVisibility(View.INVISIBLE);
        aprilText.setVisibility(View.INVISIBLE);
        mayText.setVisibility(View.INVISIBLE);
        juneText.setVisibility(View.INVISIBLE);
        julyText.setVisibility(View.INVISIBLE);
        augustText.setVisibility(View.INVISIBLE);
        septemberText.setVisibility(View.INVISIBLE);
        octoberText.setVisibility(View.INVISIBLE);
        novemberText.setVisibility(View.INVISIBLE);
        decemberText.setVisibility(View.INVISIBLE);

        switch(Calendar.getInstance().get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                januaryText.setVisibility(View.VISIBLE);
                break;
            case Calendar.FEBRUARY:
                februaryText.setVisibility(View.VISIBLE);
                break;
            case Calendar.MARCH:
                marchText.setVisibility(View.VISIBLE);
                break;
            case Calendar.APRIL:
                aprilText.setVisibility(View.VISIBLE);

                break;
            case Calendar.MAY:
                mayText.setVisibility(View.VISIBLE);

                break;
            case Calendar.JUNE:
                juneText.setVisibility(View.VISIBLE);

                break;
            case Calendar.JULY:
                julyText.setVisibility(View.VISIBLE);

                break;
            case Calendar.AUGUST:
                augustText.setVisibility(View.VISIBLE);

                break;
            case Calendar.SEPTEMBER:
                septemberText.setVisibility(View.VISIBLE);

                break;
            case Calendar.OCTOBER:
                octoberText.setVisibility(View.VISIBLE);

                break;
            case Calendar.NOVEMBER:
                novemberText.setVisibility(View.VISIBLE);

                break;
            case Calendar.DECEMBER:
                decemberText.setVisibility(View.VISIBLE);

                break;

        }

        // Cells 29 to 31 are shown first and then hidden according to how far the month falls
        // short of 31 days. A 30-day month hides 31, a 28-day February gives 3 and hides 29 to 31,
        // and a 31-day month hides none.
        int daysInMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);

        day29Text.setVisibility(View.VISIBLE);
        day30Text.setVisibility(View.VISIBLE);
        day31Text.setVisibility(View.VISIBLE);

        switch(31-daysInMonth) {
            case 0:
                break;
            case 1:
                day31Text.setVisibility(View.GONE);
                break;
            case 2:
                day31Text.setVisibility(View.GONE);
                day30Text.setVisibility(View.GONE);

                break;
            case 3:
                day31Text.setVisibility(View.GONE);
                day30Text.setVisibility(View.GONE);
                day29Text.setVisibility(View.GONE);
                break;

        }




        day1Text.setBackgroundColor(Color.parseColor("#00000000"));
        day2Text.setBackgroundColor(Color.parseColor("#00000000"));
        day3Text.setBackgroundColor(Color.parseColor("#00000000"));
        day4Text.setBackgroundColor(Color.parseColor("#00000000"));
        day5Text.setBackgroundColor(Color.parseColor("#00000000"));
        day6Text.setBackgroundColor(Color.parseColor("#00000000"));
        day7Text.setBackgroundColor(Color.parseColor("#00000000"));
        day8Text.setBackgroundColor(Color.parseColor("#00000000"));
        day9Text.setBackgroundColor(Color.parseColor("#00000000"));
        day10Text.setBackgroundColor(Color.parseColor("#00000000"));
        day11Text.setBackgroundColor(Color.parseColor("#00000000"));
        day12Text.setBackgroundColor(Color.parseColor("#00000000"));
        day13Text.setBackgroundColor(Color.parseColor("#00000000"));
        day14Text.setBackgroundColor(Color.parseColor("#00000000"));
        day15Text.setBackgroundColor(Color.parseColor("#00000000"));
        day16Text.setBackgroundColor(Color.parseColor("#00000000"));
        day17Text.setBackgroundColor(Color.parseColor("#00000000"));
        day18Text.setBackgroundColor(Color.parseColor("#00000000"));
        day19Text.setBackgroundColor(Color.parseColor("#00000000"));
        day20Text.setBackgroundColor(Color.parseColor("#00000000"));
        day21Text.setBackgroundColor(Color.parseColor("#00000000"));
        day22Text.setBackgroundColor(Color.parseColor("#00000000"));
        day23Text.setBackgroundColor(Color.parseColor("#00000000"));
        day24Text.setBackgroundColor(Color.parseColor("#00000000"));
        day25Text.setBackgroundColor(Color.parseColor("#00000000"));
        day26Text.setBackgroundColor(Color.parseColor("#00000000"));
        day27Text.setBackgroundColor(Color.parseColor("#00000000"));
        day28Text.setBackgroundColor(Color.parseColor("#00000000"));
        day29Text.setBackgroundColor(Color.parseColor("#00000000"));
        day30Text.setBackgroundColor(Color.parseColor("#00000000"));
        day31Text.setBackgroundColor(Color.parseColor("#00000000"));

        // Calendar.DATE is the day of the month, 1 to 31, which matches the cells one for one.
        switch(Calendar.getInstance().get(Calendar.DATE)) {
            case 1:
                TextBuilder.applyColor(appContext, R.color.calendar, day1Text);
                break;
            case 2:
                TextBuilder.applyColor(appContext, R.color.calendar, day2Text);
                break;
            case 3:
                TextBuilder.applyColor(appContext, R.color.calendar, day3Text);
                break;
            case 4:
                TextBuilder.applyColor(appContext, R.color.calendar, day4Text);

                break;
            case 5:
                TextBuilder.applyColor(appContext, R.color.calendar, day5Text);

                break;
            case 6:
                TextBuilder.applyColor(appContext, R.color.calendar, day6Text);

                break;
            case 7:
                TextBuilder.applyColor(appContext, R.color.calendar, day7Text);

                break;
            case 8:
                TextBuilder.applyColor(appContext, R.color.calendar, day8Text);

                break;
            case 9:
                TextBuilder.applyColor(appContext, R.color.calendar, day9Text);

                break;
            case 10:
                TextBuilder.applyColor(appContext, R.color.calendar, day10Text);

                break;
            case 11:
                TextBuilder.applyColor(appContext, R.color.calendar, day11Text);

                break;
            case 12:
                TextBuilder.applyColor(appContext, R.color.calendar, day12Text);

                break;
            case 13:
                TextBuilder.applyColor(appContext, R.color.calendar, day13Text);

                break;
            case 14:
                TextBuilder.applyColor(appContext, R.color.calendar, day14Text);

                break;
            case 15:
                TextBuilder.applyColor(appContext, R.color.calendar, day15Text);

                break;
            case 16:
                TextBuilder.applyColor(appContext, R.color.calendar, day16Text);

                break;
            case 17:
                TextBuilder.applyColor(appContext, R.color.calendar, day17Text);

                break;
            case 18:
                TextBuilder.applyColor(appContext, R.color.calendar, day18Text);

                break;
            case 19:
                TextBuilder.applyColor(appContext, R.color.calendar, day19Text);

                break;
            case 20:
                TextBuilder.applyColor(appContext, R.color.calendar, day20Text);

                break;
            case 21:
                TextBuilder.applyColor(appContext, R.color.calendar, day21Text);

                break;
            case 22:
                TextBuilder.applyColor(appContext, R.color.calendar, day22Text);

                break;
            case 23:
                TextBuilder.applyColor(appContext, R.color.calendar, day23Text);

                break;
            case 24:
                TextBuilder.applyColor(appContext, R.color.calendar, day24Text);

                break;
            case 25:
                TextBuilder.applyColor(appContext, R.color.calendar, day25Text);

                break;
            case 26:
                TextBuilder.applyColor(appContext, R.color.calendar, day26Text);

                break;
            case 27:
                TextBuilder.applyColor(appContext, R.color.calendar, day27Text);

                break;
            case 28:
                TextBuilder.applyColor(appContext, R.color.calendar, day28Text);

                break;
            case 29:
                TextBuilder.applyColor(appContext, R.color.calendar, day29Text);

                break;
            case 30:
                TextBuilder.applyColor(appContext, R.color.calendar, day30Text);

                break;
            case 31:
                TextBuilder.applyColor(appContext, R.color.calendar, day31Text);

                break;


        }

    }

    public final void updateClock() {
        // Refreshes the clock, stores the current sleep or wake time in prefs and shows the sleep
        // debt. It runs from onDebtReady() after each tick's debt task, from onResume() and while
        // the seek bar moves.
        SimpleDateFormat timeFormat;
        // 24-hour mode uses H:mm and leaves the marker texts untouched. 12-hour mode uses h:mm and
        // puts the lowercased marker in amText or pmText.
        if (android.text.format.DateFormat.is24HourFormat(appContext))
            timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        else {
            timeFormat = new SimpleDateFormat("h:mm", Locale.getDefault());

            SimpleDateFormat amPmFormat = new SimpleDateFormat("aa", Locale.getDefault());
            // Only a marker that reads "am" after lowercasing goes to amText. Any other marker
            // text goes to pmText.
            if (amPmFormat.format(System.currentTimeMillis()).toLowerCase().equals("am")) {
                amText.setText(amPmFormat.format(System.currentTimeMillis()).toLowerCase());
                pmText.setText("");
            } else {
                amText.setText("");
                pmText.setText(amPmFormat.format(System.currentTimeMillis()).toLowerCase());

            }
        }


        timeText.setText(
                timeFormat.format(System.currentTimeMillis())
        );

        // During a session "currSleepMillis" is the time since the latest session's start and
        // "currWakeMillis" is 0; otherwise the roles are swapped. Nothing is stored while there
        // are no sessions.
        if(SleepStore.getInstance().sessions.size() > 0) {
            if(SleepStore.getInstance().alarmEnabled) {
                prefs.edit().putLong("currSleepMillis", System.currentTimeMillis()-SleepStore.getInstance().sessions.get(0).startMs).apply();
                TextBuilder.putLong(prefs, "currWakeMillis", 0);
            } else {
                // Wake time counts from the later of the latest session's finishMs and
                // "lastSleepDebtTaskTime". The default -1 never exceeds a stored time, so without
                // a task run the session end is used.
                if(prefs.getLong("lastSleepDebtTaskTime", -1) <= SleepStore.getInstance().sessions.get(0).finishMs) {
                    prefs.edit().putLong("currWakeMillis", System.currentTimeMillis() - SleepStore.getInstance().sessions.get(0).finishMs).apply();
                } else {
                    prefs.edit().putLong("currWakeMillis", System.currentTimeMillis()-prefs.getLong("lastSleepDebtTaskTime", -1)).apply();

                }

                TextBuilder.putLong(prefs, "currSleepMillis", 0);
            }
        }

        prefs.getFloat("requiredSleepHours", 8);
        prefs.getFloat("requiredSleepHours", 8);

        // SleepStore's totalSleepMillis is the signed amount shown. A positive value renders
        // green. Zero or a negative value is negated and renders red.
        long sleepDebtMillis =
                SleepStore.getInstance().totalSleepMillis;

        // With no accumulated sleep the text is "-" and the lower row is hidden, whatever the
        // total.
        if(prefs.getLong("accuSleepMillis", 0) == 0) {
            sleepDebtText.setTextColor(appContext.getResources().getColor(R.color.primary_text));
            sleepDebtText.setText("-");
            sleepDebtBottomRow.setVisibility(View.GONE);
        } else if(sleepDebtMillis > 0){

            // The hours and minutes come from NapHistoryAdapter.toHoursMinutes, with the singular
            // word for exactly 1 and the plural otherwise.
            sleepDebtText.setText(
                    String.format(Locale.getDefault(), "%d %s %d %s",
                            NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).first,
                            (NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).first == 1 ?
                                    getResources().getString(R.string.str_hour): getResources().getString(R.string.str_hours)),
                            NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).second,
                            (NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).second == 1 ?
                                    getResources().getString(R.string.str_minute): getResources().getString(R.string.str_minutes))
                    )
            );

            // A zero hour part drops the leading "0", the plural hour word and its space, so 45
            // minutes reads as the minutes alone.
            if(NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).first == 0) {
                sleepDebtText.setText(
                        sleepDebtText.getText().toString().replace("0 " + appContext.getResources().getString(R.string.str_hours) + " ", "")
                );
            }

            sleepDebtText.setTextColor(
                    Color.GREEN
            );

        } else {
            sleepDebtMillis *= -1;

            sleepDebtText.setTextColor(Color.RED);
            sleepDebtText.setText(
                    String.format(Locale.getDefault(), "%d %s %d %s",
                            NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).first,
                            (NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).first == 1 ?
                                    getResources().getString(R.string.str_hour): getResources().getString(R.string.str_hours)),
                            NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).second,
                            (NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).second == 1 ?
                                    getResources().getString(R.string.str_minute): getResources().getString(R.string.str_minutes))
                    )
            );

            if(NapHistoryAdapter.toHoursMinutes(sleepDebtMillis).first == 0) {
                sleepDebtText.setText(
                        sleepDebtText.getText().toString().replace("0 " + appContext.getResources().getString(R.string.str_hours) + " ", "")
                );
            }
        }


        // "sleepDebt" receives the value as it is at this point: the raw total in the first two
        // branches and the negated total in the red branch.
        prefs.edit().putFloat("sleepDebt", sleepDebtMillis).apply();


    }

    /**
     * Opens the sound picker in lullaby mode with request code 0. onActivityResult stores the
     * choice.
     */
    public final void openLullabyPicker() {
        Intent intent = new Intent(appContext, PlayListImageSoundActivity.class);
        intent.putExtra("type", "sound");
        intent.putExtra("lullaby", "yes");
        startActivityForResult(intent, 0);
    }

    public TextView sleepDebtText;
    public Button resetDebtButton;

    public void startSpinAnimation() {


        // Each call adds another listener to the same AnimatorSet and restarts it.
        // rotationAnimator and rotationAnimatorSet must already have been created in
        // onCreateView(...). One turn takes 4000 ms and repeats until the repeat count is set
        // to 0.
        rotationAnimator.setDuration(4000);
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        rotationAnimatorSet.playSequentially(rotationAnimator);
        rotationAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });

        rotationAnimatorSet.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        // Below API 17 the setting is read through Settings.System, and from 17 on through
        // Settings.Global. A missing value counts as 0, meaning off.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.System.getInt(
                        context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0
                ) != 0 :
                Settings.Global.getInt(
                        context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0
                ) != 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 184) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openLullabyPicker();
            } else {
                Toast.makeText(
                        appContext,
                        getResources().getString(R.string.str_not_set),
                        Toast.LENGTH_LONG
                ).show();
            }
        }

        // Codes 543 and 654 come from the sleep audio box (storage, then recording). On a grant
        // the box is unchecked and clicked, so its handler runs with the box checked and checks
        // permissions again. A denial leaves the box unchecked.
        if (requestCode == 543) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sleepAudioBox.setChecked(false);
                sleepAudioBox.performClick();
            }
        }


        if (requestCode == 654) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sleepAudioBox.setChecked(false);
                sleepAudioBox.performClick();
            }
        }

        // Code 21 comes from the lullaby box. Unchecking and clicking it again runs its handler
        // with the box checked, and that handler now opens the picker.
        if (requestCode == 21) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lullabyBox.setChecked(false);
                lullabyBox.performClick();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result for request code 0 from openLullabyPicker() is handled, and data
        // with its extras must then be present.
        if (resultCode == MainActivity.RESULT_OK && requestCode == 0) {

            // A result with a "sound" extra stores its path as "lullabySound" and sets
            // "lullabyPath" to "none". One with only a "title" stores its path as "lullabyPath"
            // and sets "lullabySound" to "none". Either way the title becomes "lullaby" and the
            // box label.
            if(data.getExtras().containsKey("sound")) {
                String sound =
                        data.getStringExtra("sound");
                lullabyBox.setChecked(true);
                String title = data.getStringExtra("title");
                prefs.edit().putString("lullaby",
                        data.getStringExtra("title")).apply();
                prefs.edit().putString("lullabyPath",
                        "none").apply();
                prefs.edit().putString("lullabySound",
                        data.getStringExtra("path")).apply();
                lullabyBox.setText(data.getStringExtra("title"));
            } else if(data.getExtras().containsKey("title"))  {
                String stringPath = data.getStringExtra("title");
                String soundPath = data.getStringExtra("path");
                prefs.edit().putString("lullaby",
                        data.getStringExtra("title")).apply();
                prefs.edit().putString("lullabyPath",
                        data.getStringExtra("path")).apply();
                prefs.edit().putString("lullabySound",
                        "none").apply();
                lullabyBox.setChecked(true);
                lullabyBox.setText(stringPath);
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting context must implement SleepEventListener. The static listener is
            // cleared again in onDetach().
            sleepEventListener = (SleepEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    /**
     * Values that onResume() leaves for the global layout listener, which passes them to
     * onLongEvent on the next layout pass. pendingSleepDate holds the last listener string
     * onLongEvent received.
     */
    public long pendingDuration = 0;
    public String pendingSleepDate = "";
    public boolean pendingLayoutUpdate = false;

    public FirebaseAnalytics analytics;
    /**
     * Night key in dd_MM_yyyy form, set by saveSleepSession and passed as the date key with each
     * chart update.
     */
    public static String sleepDateKey = "";
    public boolean sleepJustStarted;

    /**
     * Handles each movement event from EventHub and is also called directly by the sleep button
     * and the layout listener. The listener string may carry a command; then the status is
     * appended, or all samples are reloaded, and the chart is redrawn over the event's range.
     */
    @Override
    public void onLongEvent(long lastTimestamp, long actigraphStartTime,
                            long durationMilliseconds, short status,
                            String dateKey, String listener) {
        long sleepDuration = (actigraphStartTime-lastTimestamp)/1000;
        pendingSleepDate = listener;

        // "stop" ends the session the same way the stop switch does.
        if(listener.equals("stop")) {
            finishSleepSession();
        }

        // "clear" empties the samples and shows a reset notice unless useVibration is set.
        if(listener.equals("clear")) {
            if(!SleepStore.getInstance().useVibration)
                Toast.makeText(appContext, getResources().getString(R.string.str_reset),
                        Toast.LENGTH_LONG).show();

            sleepSamples.clear();

        }
        // Checking the switch triggers its listener, which sees autoStopHit and finishes the
        // session without the swipe check.
        if(listener.equals("autoStoppingHit")) {

            autoStopHit = true;
            stopSwitch.setChecked(true);


        }

        // After a reload request the list is replaced by all samples stored under sessionName, and
        // the flag is cleared so later events append again.
        if(SleepStore.getInstance().vibrate) {
            sleepSamples = SleepStore.getInstance().loadSleepSamples(
                    appContext,
                    SleepStore.getInstance().sessionName
            );
            SleepStore.getInstance().vibrate = false;
        } else {
            sleepSamples.add(status);
        }

        sleepDataView.setSleepData(sleepSamples,
                lastTimestamp,
                actigraphStartTime,
                durationMilliseconds,
                -1,
                dateKey
        );
        // lastTimestamp becomes sleepStartMillis and actigraphStartTime becomes sleepEndMillis.
        // The statics keep the last drawn range for onResume() and the sleep button.
        sleepEndMillis = actigraphStartTime;
        sleepStartMillis = lastTimestamp;

    }

    public void updateDaytimeActivities(String activities) {
        // Returns while the views do not exist yet, which happens when onCreate(Bundle) calls this
        // before onCreateView(...).
        if(activityIconsLayout == null)
            return;
        activityIconsLayout.setVisibility(View.VISIBLE);
        activityIconsLayout.removeAllViews();
        for (int generator = 0; generator < SleepStore.getInstance().logs.size(); generator++) {


            if (SleepStore.getInstance().logs.get(generator).category == 0) { // daytime activity
                ImageView activityView = new ImageView(appContext);
                // The drawable is looked up by name. An unknown name gives identifier 0, and
                // getDrawable then throws Resources.NotFoundException, which is why the call in
                // onCreate(Bundle) is wrapped in try.
                activityView.setImageDrawable(
                        ContextCompat.getDrawable(
                                appContext,
                                appContext.getResources().getIdentifier(
                                        TextBuilder.newBuilder("drawable/").append(
                                                SleepStore.getInstance().logs.get(generator).icon
                                        ).toString(),
                                        null,
                                        appContext.getPackageName()
                                )
                        )
                );

                // Each daytime log gets an icon built, but the icon is added only when the log's
                // activityId appears in the comma-separated list, and it is shown at half opacity.
                List<String> activityLogs = Arrays.asList(activities.split(","));
                if (activityLogs.indexOf(
                        String.valueOf(
                                SleepStore.getInstance().logs.get(generator).activityId)
                        ) != -1) {

                    activityIconsLayout.setVisibility(View.VISIBLE);
                    activityView.setAlpha(0.5f);
                    activityIconsLayout.addView(activityView);
                }
            }
        }
    }

    public static SimpleDateFormat timeFormat;

    /**
     * Opens a new sleep table for the night the given time belongs to and,
     * when tracking, writes its first records.
     */
    public static void saveSleepSession(Context appContext,
                                         boolean sleepTracking,
                                         long mainDate) {

        // Opens the preferences by name itself because, as a static method, it can run without
        // this fragment's fields being set.
        SharedPreferences prefs = appContext.getSharedPreferences("sleep", Context.MODE_PRIVATE);

        // Sessions are reloaded so that index 0 is the latest stored session when the night key is
        // chosen.
        SleepStore.getInstance().loadSessions(appContext);

        // With no stored session the key is computed from mainDate. The stored creationDate uses dots,
        // while table names and "sleepDate" use underscores like dateFormat's dd_MM_yyyy.
        String changedDate = SleepStore.getInstance().sessions.size() == 0 ?
                "" :
                SleepStore.getInstance().sessions.get(0).creationDate.replace(".","_");

        if(!changedDate.equals("")) {
            // A start at least 2*1000*60*60 = 7,200,000 ms (2 hours) after the latest session's
            // finishMs opens a new night; an earlier start continues that session's key.
            // finishMs is the end timestamp here, as in updateSleepChart, which subtracts
            // startMs from it.
            if(mainDate - SleepStore.getInstance().sessions.get(0).finishMs >= (long)2*1000*60*60) {
                changedDate = ""; // 2 hour threshold
            }

        }

        // Being static, this method may run before onCreate(Bundle) has created dateFormat, so it creates
        // the format itself with the same pattern.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault());
        }

        // For a new night the key is the day 12 hours before mainDate, so a start at 22:00 and one
        // at 01:00 the next morning both get the earlier day's key.
        sleepDateKey = changedDate.equals("") ?
                dateFormat.format(mainDate - (long) 3600000 * 12) :
                changedDate;

        // Stored as "sleepDate", which finishSleepSession later passes to saveSessionStats.
        prefs.edit().putString("sleepDate", sleepDateKey).apply();

        AlarmClocksFragment.refreshAlarmList();

        SleepStore.getInstance().rescheduleAlarms(appContext);

        if(sleepEventListener != null)
            sleepEventListener.onSleepEvent("setSleepWellTitle", 0);


        // Table names have the form sd_<key>_<n>. n starts at 1 and climbs past every existing
        // table, so with _1 and _2 already present the new session gets _3.
        SleepStore.getInstance().defaultMode = 1;

        while(SleepDatabase.getInstance(
                appContext).tableExists(
                TextBuilder.newBuilder("sd_").append(
                        sleepDateKey
                )
                        .append("_")
                        .append(
                                String.valueOf(SleepStore.getInstance().defaultMode)
                        )
                        .toString()
        )
                ) {

            SleepStore.getInstance().defaultMode++;

        }

        SleepStore.getInstance().setSessionName(
                TextBuilder.newBuilder("sd_")
                        .append(
                                sleepDateKey
                        )
                        .append("_")
                        .append(
                                String.valueOf(SleepStore.getInstance().defaultMode)
                        )
                        .toString()
        );

        // The table name goes to "currentTableName", which updateSleepChart() reads back.
        prefs.edit().putString("currentTableName",
                SleepStore.getInstance().sessionName
        ).apply();

        // Only manual tracking, or a caller passing true, creates the table and writes records.
        // Auto tracking gets just the name.
        if(SleepStore.getInstance().trackingMode.equals("sleepTracking") || sleepTracking) {
            try {
                // A failure to create the table is printed, and the inserts below are still tried.
                SleepDatabase.getInstance(appContext).createTable(SleepStore.getInstance().sessionName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Start and end both equal mainDate, so the session begins with zero length.
            // sessionStart is set here because callers store it as "startTime". A failure in this
            // block is swallowed and the method goes on.
            try {
                sleepStartMillis = mainDate;
                sleepEndMillis = mainDate;
                SleepStore.getInstance().sessionStart = sleepStartMillis;

                SleepDatabase.getInstance(appContext).insertSleepData(
                        SleepStore.getInstance().sessionName,
                        SleepStore.getInstance().sessionDate,
                        SleepStore.getInstance().sessionPart,
                        sleepStartMillis,
                        sleepEndMillis
                );
            } catch (Exception e) {

            }

            // Part 1 opens a night: its overview row is replaced with the current daytime
            // activities and "nights" goes up by 1. Later parts only update that night's
            // activities.
            if (SleepStore.getInstance().sessionPart == 1) {
                SleepDatabase.getInstance(appContext).getWritableDatabase().execSQL(
                        "DELETE FROM  NightOverview WHERE date_of_night = ?",
                        new Object[]{sleepDateKey}
                );


                SleepDatabase.getInstance(appContext).insertNightIfAbsent(sleepDateKey, prefs.getString("daytimeActivities", ""));
                prefs.edit().putLong("nights", prefs.getLong("nights", 0) + 1).apply();

            } else {
                SleepDatabase.getInstance(appContext).setDaytimeActivities(sleepDateKey, prefs.getString("daytimeActivities", ""));
            }


            // Sessions are loaded once more so the new table is included before the nap list is
            // rebuilt. With repeatDaily the first listed nap's startMs is passed instead of 0.
            SleepStore.getInstance().loadSessions(appContext);

            if(SleepStore.getInstance().repeatDaily) {
                NapHistoryAdapter.napList =
                        SleepStore.getInstance().getLogs(
                                NapHistoryAdapter.napList.get(0).startMs);

            } else {
                NapHistoryAdapter.napList = SleepStore.getInstance().getLogs(0);
            }

            SleepStore.getInstance().sleepActive = true;
            SleepStore.getInstance().selectedLogIndex = -1;

            DreamDetail database = SleepStore.getInstance().sessions.get(0);

            SleepStore.getInstance().loadNightSummaries(appContext);
            SleepStore.getInstance().loadLogs(appContext);

            // A badge count task runs last, after all the stored data has been reloaded.
            BadgeCountTask logTask = new BadgeCountTask();
            logTask.execute(appContext);
        }


    }

    /**
     * Static bridge that lets the rate button listeners reach the instance's thank-you step.
     */
    public static void triggerRateThankYou(SleepFragment fragment) {
        fragment.showRateThankYou();
    }

}
