/*
 * Holds the app's shared sleep, alarm and dream state in one lazily created instance whose public
 * fields the screens read and write directly. The load methods replace whole lists with what
 * SleepDatabase returns. rescheduleAlarms works out each alarm's next waking time and writes it
 * back, then reloads, sorts and hands the list to scheduleAlarms, which shows an ongoing
 * notification for the first alarm and registers every alarm with AlarmManager. saveSessionStats
 * sums the parts of one night from sessions and notes into a night summary.
 * computeSmoothedMovement and computeThresholds turn raw movement samples into averaged deltas and
 * a value range, and scheduleBedtimeNotification plans a reminder from a stored average bedtime.
 */
package app.sleep.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import app.database.SleepDatabase;
import app.dream.DreamDetail;
import app.dream.DreamRecord;
import app.dream.DreamSorter;
import app.dream.DreamSummary;
import app.dream.RankedDream;

import com.briteria.activities.MainActivity;
import com.briteria.pro.R;
import com.briteria.receivers.AlarmReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SleepStore {

	public static SleepStore _object;

	public int fileIndex, selectedIndex, filterIndex, dayOffset, weekStart, unresolvedIns, unresolvedBeds, highE;
	public SharedPreferences sharedPreferences = null;
	public boolean showTips = false;
	public int sessionCount = 1981;
	public int hourCount = 1243;
	public int weekNo = 1;
	public String sessionName = "";
	public String sessionDate = "";
	public int sessionPart = 1;
	public long sessionStart = 0;
	public int curInterruptions = 0;
	public int weekCount = 0;
	public boolean paused = false;
	public boolean recording = false;
	public int alarmId = 0;
	public long selectedNapId = -1;
	public int snoozeCount = 0;
	public boolean vibrationOn = false;
	public boolean notifyAllAlarms = false;
	public boolean loaded = false;
	public int selectedAlarmIndex = -1;
	public boolean muted = false;

	public long markerStart = 0, markerEnd = 0, markerPause = 0, markerResume = 0;

	public boolean awake = false, deepSleep = false, lightSleep = false, inBed = false, wokeUp = false, dreaming = false, napped = false, snoozed = false, alarmRinging = false;
	public boolean soundOn = true;
	public boolean editMode = false;

	public ArrayList<RankedDream> logs = new ArrayList<RankedDream>();
	public ArrayList<DreamRecord> records = new ArrayList<DreamRecord>();
	public ArrayList<DreamSorter> notes = new ArrayList<DreamSorter>();
	public ArrayList<DreamRecord> alarms = new ArrayList<DreamRecord>();
	public ArrayList<DreamSummary> nightSummaries = new ArrayList<DreamSummary>();
	// the recorded sessions (SleepDataOverview rows), newest first, and the activities picked for a dream
	public ArrayList<DreamDetail> sessions = new ArrayList<DreamDetail>();
	public ArrayList<RankedDream> pending = new ArrayList<RankedDream>();

	// sleep tracking running, its mode and the state the screens share
	public boolean alarmEnabled = false, useVibration = false, dirty = false, vibrate = false, sleepActive = false, stopped = false, sessionFinished = false;
	public boolean dayMode = false, hasSleepNotes = false, alarmFired = false, ringingBlocked = false, overlayActive = false, brightlightActive = false;
	public boolean repeatDaily = false, sleepTooShort = false, reminderEnabled = false, refreshing = false, quietMode = false, hasAnswered = false;
	public boolean wakeNotify = false, bedtimeNotify = false, sortAscending = false, purchased = false;
	public int sessionIndex = 0, defaultMode = 1, ringingIndex = -1, maxBedtimeHours = 10, sortMode = 0, screenWidth = 0, screenHeight = 0;
	public long targetMillis = 0, totalSleepMillis = 0;

	public String filter;
	public ArrayList<DreamRecord> filteredRecords;
	public String keyword, snapshotFile, typeFilter;
	public int maxWeekStart;
	public boolean filterActive;
	public String filterType;
	public boolean statsLoaded, chartsLoaded, tutorialShown;
	public int selectedLogIndex;
	public boolean logsChanged;
	public int visibleWeeks;

	public ArrayList<Integer> weekHours, weekMinutes, weekScores, weekCycles;

	public boolean whiteNoiseOn, fadeIn;
	public int whiteNoiseVolume, alarmVolume;
	public float density;
	public boolean smartWake;
	public int noiseIndex, soundIndex;
	public long lastMovementTime;
	public int recentCount;
	public long editDreamId, journalDreamId;
	public boolean alarmPreview, soundPreview;
	public String alarmType;
	public boolean customSound;
	public String trackingMode;
	public long lastSaveTime, lastSyncTime;

	public SleepStore() {
		filter = "";
		filteredRecords = new ArrayList<DreamRecord>();
		keyword = "";
		snapshotFile = "";
		typeFilter = "";
		maxWeekStart = 8;
		filterActive = false;
		filterType = "";
		statsLoaded = false;
		chartsLoaded = false;
		tutorialShown = false;
		selectedLogIndex = -1;
		logsChanged = false;
		visibleWeeks = 8;
		weekHours = new ArrayList<Integer>();
		weekMinutes = new ArrayList<Integer>();
		weekScores = new ArrayList<Integer>();
		weekCycles = new ArrayList<Integer>();
		whiteNoiseOn = false;
		fadeIn = false;
		whiteNoiseVolume = 0;
		alarmVolume = 0;
		density = 0;
		smartWake = false;
		noiseIndex = -1;
		soundIndex = -1;
		lastMovementTime = 0;
		recentCount = 0;
		editDreamId = -1;
		journalDreamId = -1;
		alarmPreview = false;
		soundPreview = false;
		alarmType = "sound";
		customSound = false;
		trackingMode = "not set";
		lastSaveTime = 0;
		lastSyncTime = 0;
	}

	/**
	 * Synchronized so that two threads calling it at the same moment get the same object, created
	 * on the first call. Several methods here read fields through getInstance() instead of this,
	 * so they should be called on this shared instance.
	 */
	public static synchronized SleepStore getInstance() {
        if (_object == null) {
            _object = new SleepStore();
        }
        return _object;
    }

    public ArrayList<DreamRecord> getRecords() {
        return records;
    }

    public void setAlarmRinging(boolean alarmRinging) {
        this.alarmRinging = alarmRinging;
    }

    /**
     * Passing true only sets the flag and leaves markers and sleep states as they were.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        // stopping a recording clears all markers and sleep states
        if (!recording) {
            markerResume = 0;
            markerPause = 0;
            markerEnd = 0;
            markerStart = 0;
            awake = false;
            inBed = false;
            lightSleep = false;
            deepSleep = false;
            wokeUp = false;
            snoozed = false;
            napped = false;
            dreaming = false;
            alarmRinging = false;
        }
    }

    public ArrayList<RankedDream> getAllLogs() {
        return logs;
    }

    public ArrayList<DreamSummary> getNightSummaries() {
        return nightSummaries;
    }

    public ArrayList<Integer> getWeekHours() {
        return weekHours;
    }

    public ArrayList<Integer> getWeekMinutes() {
        return weekMinutes;
    }

    public ArrayList<Integer> getWeekCycles() {
        return weekCycles;
    }

    public ArrayList<Integer> getWeekScores() {
        return weekScores;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isDreaming() {
        return dreaming;
    }

    public boolean isNapped() {
        return napped;
    }

    public boolean isWokeUp() {
        return wokeUp;
    }

    public boolean isSnoozed() {
        return snoozed;
    }

    public boolean isAlarmRinging() {
        return alarmRinging;
    }

    public boolean isTutorialShown() {
        return tutorialShown;
    }

    public boolean isNotifyAllAlarms() {
        return notifyAllAlarms;
    }

    /**
     * Two bubble-sort passes over alarms, in place. Subtracting now on both sides of a comparison
     * changes nothing, so each test compares absolute waking times. Example: two enabled alarms
     * whose absolute times are 08:00 and 07:00 are swapped by the first pass, so 07:00 comes
     * first. The second pass pushes enabled alarms ahead of disabled ones and, unless
     * notifyAllAlarms is set, enabled alarms with alwaysOn 1 ahead of those with alwaysOn 0, while
     * keeping disabled alarms in time order.
     */
    public void sortAlarms() {
        long now = System.currentTimeMillis();

        // first pass: disabled alarms move back, otherwise the earlier alarm comes first
        for (int i = 0; i < alarms.size(); i++) {
            for (int j = 0; j < alarms.size() - i - 1; j++) {
                if (alarms.get(j).powerOn == 0
                        || Math.abs(alarms.get(j).wakingTime) - now > Math.abs(alarms.get(j + 1).wakingTime) - now) {
                    // Rotating a two-element subList view by -1 swaps elements j and j+1 in the
                    // backing list.
                    Collections.rotate(alarms.subList(j, j + 2), -1);
                }
            }
        }

        // second pass: enabled alarms first, main alarms before others
        for (int i = 0; i < alarms.size(); i++) {
            for (int j = 0; j < alarms.size() - i - 1; j++) {
                DreamRecord cur = alarms.get(j);
                DreamRecord next = alarms.get(j + 1);
                // A swap happens only when one of these three conditions holds. Otherwise the pair
                // keeps the order left by the first pass.
                if ((cur.powerOn == 0 && next.powerOn == 1)
                        || (cur.alwaysOn == 0 && !getInstance().notifyAllAlarms && next.alwaysOn == 1 && next.powerOn == 1)
                        || (cur.powerOn == 0 && Math.abs(cur.wakingTime) - now > Math.abs(next.wakingTime) - now)) {
                    Collections.rotate(alarms.subList(j, j + 2), -1);
                }
            }
        }
    }

    /**
     * Splits the name by fixed positions. Characters 3 to 12 give the date, with underscores
     * turned into dots, and everything from index 14 on is parsed as the part number. Example:
     * three characters, then dd_MM_yyyy, one separator and 2 give the date dd.MM.yyyy and part 2.
     * A shorter name throws StringIndexOutOfBoundsException, and a non-numeric tail throws
     * NumberFormatException.
     */
    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
        sessionDate = sessionName.substring(3, 13);
        sessionDate = sessionDate.replace("_", ".");
        sessionPart = Integer.parseInt(sessionName.substring(14));
    }

    public ArrayList<DreamRecord> getAlarms() {
        return alarms;
    }

    /**
     * Assigns a new list, so a reference taken earlier from getNightSummaries keeps pointing at
     * the old one.
     */
    public void loadNightSummaries(Context context) {
        nightSummaries = SleepDatabase.getInstance(context).getNights();
    }

    /**
     * Reads alarms.get(0) without a size check, so the list must hold at least one alarm;
     * rescheduleAlarms returns early when it is empty. The waking times may be stored negative,
     * and the absolute value is the time in milliseconds used for display and scheduling.
     */
    public void scheduleAlarms(Context context) {

        Context appContext = context.getApplicationContext();

        MainActivity.createNotificationChannel(appContext);

        Locale currentLocale = Resources.getSystem().getConfiguration().locale;

        SimpleDateFormat dataFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", currentLocale);

        Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
        alarmIntent.setAction(appContext.getPackageName() + ".RING_ALARM");

        AlarmManager mAlarmSender = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        sharedPreferences = appContext.getSharedPreferences("sleep", Context.MODE_PRIVATE);

        // The ongoing notification shows the first alarm only when it is enabled, is either marked
        // alwaysOn or notifyAllAlarms is on, and its id differs from the one saved as dismissed in
        // the "sleep" preferences.
        if (alarms.get(0).powerOn == 1 && (alarms.get(0).alwaysOn == 1 || notifyAllAlarms)
                && alarms.get(0).id != sharedPreferences.getLong("alarmActiveNotificationDismissedAlarmId", -1)) {
            // Clears the saved dismissed id. If the user later dismisses this alarm's
            // notification, a new id can be saved, and a different alarm reaching the front is
            // shown again.
            sharedPreferences.edit().putLong("alarmActiveNotificationDismissedAlarmId", -1).commit();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "BRITERIA_MAIN_CHANNEL");
            builder.setSmallIcon(R.drawable.alarm_set);
            builder.setContentTitle(appContext.getResources().getString(R.string.str_active_alarm));

            SimpleDateFormat timeFormat = DateFormat.is24HourFormat(appContext)
                    ? new SimpleDateFormat("HH:mm", currentLocale) : new SimpleDateFormat("hh:mm aa", currentLocale);

            // Formats the waking day and parses it back to get a Date at the start of that day,
            // which the system's short date format then renders. On ParseException date stays
            // null.
            String dayStr = new SimpleDateFormat("dd/MM/yyyy").format(Math.abs(alarms.get(0).wakingTime));
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date date = null;
            try {
                date = dayFormat.parse(dayStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String localDateStr = DateFormat.getDateFormat(appContext).format(date);

            builder.setContentText(String.format(Locale.getDefault(), "%s %s", timeFormat.format(Math.abs(alarms.get(0).wakingTime)), localDateStr));
            builder.setOngoing(true);

            Intent openIntent = new Intent(appContext, MainActivity.class);
            openIntent.putExtra("tab", 1);
            openIntent.putExtra("alarmActiveNotification", 1);
            openIntent.putExtra("alarmId", alarms.get(0).id);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 102 with FLAG_UPDATE_CURRENT means that each call replaces the extras
            // of the same activity PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(appContext, 102, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses notification id 1, the same id the else branch cancels, so only one such
            // notification exists at a time.
            notificationManager.notify(1, builder.build());
        } else {
            ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        }

        // The same alarmIntent is reused on each pass. putExtra overwrites alarmId, and
        // FLAG_UPDATE_CURRENT puts the current extras into the PendingIntent. The alarm and
        // bedtime PendingIntents share the request code id + 1000 but have different actions, so
        // the system treats them as separate.
        for (int i = 0; i < alarms.size(); i++) {
            alarmIntent.putExtra("alarmId", alarms.get(i).id);
            PendingIntent alarmPending = PendingIntent.getBroadcast(appContext, (int) alarms.get(i).id + 1000, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent bedtimeIntent = new Intent(appContext, AlarmReceiver.class);
            bedtimeIntent.setAction(appContext.getPackageName() + ".NOTIFY_BEDTIME");
            bedtimeIntent.putExtra("alarmId", alarms.get(i).id);
            PendingIntent bedtimePending = PendingIntent.getBroadcast(appContext, (int) alarms.get(i).id + 1000, bedtimeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Cancels any earlier registration before anything is set, so an alarm that is now
            // disabled no longer fires.
            mAlarmSender.cancel(alarmPending);

            if (alarms.get(i).powerOn == 1) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // setAlarmClock makes the alarm visible to the system as an alarm clock, and
                    // its show intent opens MainActivity.
                    mAlarmSender.setAlarmClock(new AlarmManager.AlarmClockInfo(Math.abs(alarms.get(i).wakingTime),
                            PendingIntent.getActivity(appContext, 1,
                            new Intent(appContext, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT)), alarmPending);
                } else if (Build.VERSION.SDK_INT >= 23) {
                    mAlarmSender.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.abs(alarms.get(i).wakingTime), alarmPending);
                } else if (Build.VERSION.SDK_INT >= 19) {
                    mAlarmSender.setExact(AlarmManager.RTC_WAKEUP, Math.abs(alarms.get(i).wakingTime), alarmPending);
                } else {
                    mAlarmSender.set(AlarmManager.RTC_WAKEUP, Math.abs(alarms.get(i).wakingTime), alarmPending);
                }

                if (alarms.get(i).bedtimeNotification == 1) {
                    // reminder goes off the chosen number of 90 minute cycles plus minutes before the alarm
                    long reminderTime = Math.abs(alarms.get(i).wakingTime) - alarms.get(i).bedtimeNotificationFullCycles * 90 * 60 * 1000 - alarms.get(i).bedtimeNotificationPrepTime * 60 * 1000;
                    if (Build.VERSION.SDK_INT >= 23) {
                        mAlarmSender.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderTime, bedtimePending);
                    } else if (Build.VERSION.SDK_INT >= 19) {
                        mAlarmSender.setExact(AlarmManager.RTC_WAKEUP, reminderTime, bedtimePending);
                    } else {
                        mAlarmSender.set(AlarmManager.RTC_WAKEUP, reminderTime, bedtimePending);
                    }
                } else {
                    // Cancels the existing bedtime PendingIntent, then cancels a fresh one made
                    // with FLAG_CANCEL_CURRENT, which also drops any matching PendingIntent still
                    // held by the system.
                    mAlarmSender.cancel(bedtimePending);
                    mAlarmSender.cancel(PendingIntent.getBroadcast(appContext, (int) alarms.get(i).id + 1000,
                            bedtimeIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                }
            } else {
                mAlarmSender.cancel(bedtimePending);
                mAlarmSender.cancel(PendingIntent.getBroadcast(appContext, (int) alarms.get(i).id + 1000, bedtimeIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT));
            }
        }
    }

    /**
     * Reloads alarms from the database first, so it works on stored values rather than on edits
     * held only in memory.
     */
    public void rescheduleAlarms(Context context) {

        Context appContext = context.getApplicationContext();

        loadAlarms(appContext);

        if (getInstance().alarms.size() == 0) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        long now = System.currentTimeMillis();

        String[] dayNames = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};

        long alarmTime = 0;

        for (int i = 0; i < alarms.size(); i++) {
            // Alarms with a timer above zero keep their stored time untouched.
            if (alarms.get(i).timer <= 0) {
                String days = alarms.get(i).repetition;
                boolean keepTime;
                // weekParity 0 means every week, 1 odd weeks and 2 even weeks, matching curParity
                // below.
                int weekParity = 0;

                // a negative time still in the future is kept as it is
                if (alarms.get(i).wakingTime < 0 && Math.abs(alarms.get(i).wakingTime) > System.currentTimeMillis()) {
                    keepTime = true;
                } else {
                    // Subtracts the default zone's offset at this moment from getWakingTimeUtc().
                    // When keepTime is true this line is skipped, and nothing is written for that
                    // alarm at the end of the pass.
                    alarmTime = alarms.get(i).getWakingTimeUtc() - TimeZone.getDefault().getOffset(System.currentTimeMillis());
                    keepTime = false;
                }

                // Moves alarmTime in whole days until it is the first point at or after now.
                // Example: a value three days ahead is stepped back to today's time of day, and if
                // that is already past, one day forward again.
                while (alarmTime > now) {
                    alarmTime -= 24 * 3600 * 1000;
                }
                while (alarmTime < now) {
                    alarmTime += 24 * 3600 * 1000;
                }

                // "even" is checked before "odd", so a text that contains both counts as even
                // weeks.
                if (days.contains("even")) {
                    weekParity = 2;
                } else if (days.contains("odd")) {
                    weekParity = 1;
                }

                int dayIndex = 0;
                // look up to two weeks ahead for the next matching day
                for (int j = 0; j < 14; j++) {
                    calendar.setTimeInMillis(alarmTime);
                    // Maps the Calendar day to 1 for Monday through 7 for Sunday, so dayIndex - 1
                    // indexes dayNames.
                    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            dayIndex = 7;
                            break;
                        case Calendar.MONDAY:
                            dayIndex = 1;
                            break;
                        case Calendar.TUESDAY:
                            dayIndex = 2;
                            break;
                        case Calendar.WEDNESDAY:
                            dayIndex = 3;
                            break;
                        case Calendar.THURSDAY:
                            dayIndex = 4;
                            break;
                        case Calendar.FRIDAY:
                            dayIndex = 5;
                            break;
                        case Calendar.SATURDAY:
                            dayIndex = 6;
                            break;
                        default:
                            break;
                    }

                    // Week numbers come from this Calendar with Monday as its first day. A
                    // remainder of 0 becomes 2, so even weeks compare against weekParity 2.
                    int curParity = calendar.get(Calendar.WEEK_OF_YEAR) % 2;
                    if (curParity == 0) {
                        curParity = 2;
                    }

                    // A day is accepted when it is not exactly now, its week parity fits, and the
                    // repetition names the day's two-letter code or contains "every" or "one". If
                    // alarmTime equals now, this check fails and the loop moves on one day.
                    if (Math.abs(now - alarmTime) > 0 && (weekParity == 0 || weekParity == 1 && curParity == 1 || weekParity == 2 && curParity == 2)
                            && (days.contains(dayNames[dayIndex - 1]) || days.contains("every") || days.contains("one"))) {
                        break;
                    }

                    alarmTime += 24 * 3600 * 1000;
                }

                if (!keepTime) {
                    SleepDatabase.getInstance(appContext).setAlarmWakingTime(alarms.get(i).id, alarmTime);
                }
            }
        }

        // The order matters. Reloading picks up the times just written, sorting decides which
        // alarm sits at index 0, and scheduleAlarms reads that index.
        loadAlarms(appContext);
        sortAlarms();
        scheduleAlarms(appContext);
    }

    public void loadAlarms(Context context) {
        alarms = SleepDatabase.getInstance(context).getAlarms();
    }

    /**
     * With selectedMonth 0 it builds the recent overview; otherwise it returns every session in
     * the month of selectedMonth. recentCount is reset here and counts only the monthly entries
     * added for older logs.
     */
    public ArrayList<DreamDetail> getLogs(long selectedMonth) {

        Locale currentLocale = Resources.getSystem().getConfiguration().locale;

        ArrayList<DreamDetail> logsSelected = new ArrayList<DreamDetail>();

        recentCount = 0;

        if(selectedMonth == 0) {
            int curSelectMonth = 0;
            for(int i = 0; i< sessions.size(); i++) {
                SimpleDateFormat dataFormat = new SimpleDateFormat("EEE dd.MM.yyyy_MMM.", currentLocale);
                // (now + offset) % day is the local time of day, so subtracting it gives the start
                // of today in local time. Adding 36 h gives noon tomorrow, the point daysBefore is
                // measured from.
                long curTime = (System.currentTimeMillis() - (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis()))%(24*3600*1000) + (36*3600*1000));
                // Uses the entry number - 1 places after i, the last part of the group that starts
                // at i. Example: an entry with number 3 is measured by the start of the entry two
                // places later.
                int daysBefore = (int)((curTime - sessions.get(i+sessions.get(i).number-1).startMs)/(24*3600*1000));

                // Logs older than maxWeekStart days collapse to one single-part log per month,
                // counted in recentCount. Newer sessions are all kept.
                if(daysBefore > maxWeekStart) {
                    // Only single-part entries with number 1 are considered in the older range.
                    if(sessions.get(i).number == 1) {
                        SimpleDateFormat monthFormat = new SimpleDateFormat("MM", currentLocale);
                        // Shifting back 12 h counts a session that starts before noon toward the
                        // previous day. Example: a start at 08:00 on the first of a month falls in
                        // the previous month.
                        int logMonth = Integer.parseInt(monthFormat.format(sessions.get(i).startMs - (12*3600*1000)));
                        // curSelectMonth starts at 0 and months run from 1 to 12, so the first
                        // older entry is always added. After that an entry is added only when the
                        // month changes from the last one added.
                        if(curSelectMonth != logMonth) {
                            logsSelected.add(sessions.get(i));
                            recentCount++;
                            curSelectMonth = logMonth;
                        }
                    }
                } else {
                    logsSelected.add(sessions.get(i));
                }
            }
        } else {
            SimpleDateFormat monthFormat = new SimpleDateFormat("MM-yyyy", currentLocale);
            // Uses the same 12 h shift as the session starts, so both sides of the comparison
            // treat the morning hours alike.
            String curMonthStr = monthFormat.format(selectedMonth - (12*3600*1000));
            // Walks backwards, so the monthly view lists sessions in reverse of their stored order.
            for(int i = sessions.size()-1; i>=0 ; i--) {
                String logMonthStr = monthFormat.format(sessions.get(i).startMs - (12*3600*1000));
                if(logMonthStr.equals(curMonthStr)) {
                    logsSelected.add(sessions.get(i));
                }
            }
        }

        return logsSelected;
    }

    public ArrayList<DreamSorter> getNotes() {
		return notes;
	}

	/**
	 * The sort with DreamSorter runs while the shared filter is empty, and the filter is restored
	 * afterwards. If the sort throws, the filter stays cleared.
	 */
	public void loadNotes(Context context) {

		notes = SleepDatabase.getInstance(context).getDreams();

		String curFilter = getInstance().filter;
		getInstance().filter = "";
		Collections.sort(notes, new DreamSorter());
		getInstance().filter = curFilter;

  	}

  	/**
  	 * Fills records from the same getAlarms() query that loadAlarms uses for alarms.
  	 */
  	public void loadRecords(Context context) {
      records = SleepDatabase.getInstance(context).getAlarms();
    }

  	public void loadLogs(Context context) {
      logs = SleepDatabase.getInstance(context).getActivities();
    }

  	public void loadSessions(Context context) {
      sessions = SleepDatabase.getInstance(context).getSleepData();
    }

    /**
     * Finds the first session whose creationDate equals logId with underscores turned into dots,
     * then sums that entry and the number - 1 entries after it. The dream count uses notes as
     * currently loaded, so notes should be loaded before this call for the count to be current.
     */
    public void saveSessionStats(Context context, String logId, int includeNight) {

    	loadSessions(context);

    	int curState = -1;
    	int numberOfNaps = 0;

    	int numberOfCycles = 0;
    	long nightSleepDuration = 0;
    	long timeInRemSleep = 0;
    	int dreamsRecalled = 0;
    	long deepSleepPerNight = 0;
    	long timeInLightSleep = 0;
        long timeSpentAwake = 0;
    	String cycleOnsetsAndTimes = "";

			// Any exception in the search, such as a null logId or creationDate, ends the method
			// without writing anything.
			try {
			for(int i = 0; i<sessions.size(); i++) {

				if(sessions.get(i).creationDate.equals(logId.replace("_","."))) {
					numberOfNaps = sessions.get(i).number;
					curState = i;
					break;
				}
			}
			} catch(Exception ignored) {
				ignored.printStackTrace();
				return;
			}

			if(curState == -1) {
				return;
			}

			cycleOnsetsAndTimes = sessions.get(curState).cycleOnsets;

			for(int i = curState; i<curState+numberOfNaps; i++) {
				numberOfCycles += sessions.get(i).cycleCount;
				for(int j = 0; j<notes.size(); j++) {
					// dreamsRecalled counts the notes whose napId equals a part's id.
					if(notes.get(j).napId == sessions.get(i).id) {
						dreamsRecalled++;
					}
				}
				timeInRemSleep += getInstance().sessions.get(i).remMs;
                timeSpentAwake += getInstance().sessions.get(i).awakeMs;
				timeInLightSleep += getInstance().sessions.get(i).lightMs;
				deepSleepPerNight += getInstance().sessions.get(i).deepMs;
				nightSleepDuration += getInstance().sessions.get(i).finishMs - getInstance().sessions.get(i).startMs;
			}

    	// Asleep time is capped at time in bed. Example: 8 h in bed with 4 h light, 1.5 h REM and
    	// 1.5 h deep gives 7 h.
    	long asleepTotal = Math.min(nightSleepDuration, timeInLightSleep + timeInRemSleep + deepSleepPerNight);

    	// The percentage is deepSleepPerNight's share of that total, with a zero total giving 0 and avoiding
    	// division by zero.
    	int score = getSleepQuality(asleepTotal, asleepTotal == 0 ? 0 : Math.min(100, Math.round((deepSleepPerNight * 100) / asleepTotal)));

    	// A stored night keeps its include flag, so an excluded night stays excluded.
    	loadNightSummaries(context);
    	for(int i = 0; i<nightSummaries.size(); i++) {
    		if(nightSummaries.get(i).dateOfNight.equals(logId.replace(".", "_"))) includeNight = nightSummaries.get(i).includeNight;
    	}

    	// Nights are keyed with underscores, while the session search above used dots.
    	SleepDatabase.getInstance(context).updateNight(logId.replace(".", "_"), numberOfNaps, numberOfCycles, cycleOnsetsAndTimes, nightSleepDuration, timeInLightSleep, timeSpentAwake, score, deepSleepPerNight, timeInRemSleep, dreamsRecalled, includeNight);

    	loadNightSummaries(context);

    }

    /**
     * Synchronized on this instance, so concurrent calls through the shared store run one at a
     * time.
     */
    public synchronized ArrayList<Short> loadSleepSamples(Context context, String logId) {
        return SleepDatabase.getInstance(context).getMovements(logId);
    }

    /**
     * Chooses a group size from curDuration: below 720 it is 1, below 1080 it is 2, and otherwise
     * round(curDuration / 3600 * 5) clamped to 1–25. Example: 7200 gives 10 and 28800 gives 25.
     * Fewer than two samples give an empty result.
     */
    public ArrayList<Float> computeSmoothedMovement(long curDuration, ArrayList<Short> sleepValues) {

        int splitter = 1;

        if(curDuration < 12*60) {
            splitter = 1;
        } else if(curDuration < 18*60) {
            splitter = 2;
        } else {
            splitter = Math.min(25, Math.max(1, Math.round(((float)curDuration / (float)3600) * 5)));
        }


        float curAverage = 0;
        int curIndex = 0;

        ArrayList<Float> sleepDelta = new ArrayList<Float>();
        ArrayList<Float> sleepDeltaAverage = new ArrayList<Float>();

        sleepDelta.clear();

        for(int i = 1; i<sleepValues.size(); i++) {
            // Each delta is the absolute change between neighbouring samples, so n samples give n
            // - 1 deltas.
            sleepDelta.add((float) Math.abs(sleepValues.get(i) - sleepValues.get(i-1)));
        }

        sleepDeltaAverage.clear();


        for(int i = 0; i<sleepDelta.size(); i++) {
            curAverage += sleepDelta.get(i);
            curIndex++;

            // Closes a group after every splitter deltas and stores its rounded mean. Example:
            // samples 10, 14, 11, 11, 20 with splitter 2 give deltas 4, 3, 0, 9 and means 3.5 and
            // 4.5, which Math.round turns into 4 and 5.
            if((i+1)%(splitter) == 0) {
                sleepDeltaAverage.add((float)(Math.round(curAverage/curIndex)));
                curAverage = 0;
                curIndex = 0;
            }
        }

        // A final partial group is averaged over its own count, so the output has ceil((n - 1) /
        // splitter) values.
        if(curIndex != 0) {
            sleepDeltaAverage.add((float)(Math.round(curAverage/curIndex)));
            curAverage = 0;
            curIndex = 0;
        }

        sleepDelta.clear();

        return sleepDeltaAverage;
    }

    /**
     * Returns the pair (min, max) for the values, and the default 0 and 100 when there are fewer
     * than two values.
     */
    public Pair<Float, Float> computeThresholds(ArrayList<Float> sleepValues, long curDuration) {

        float min = 0;
        float max = 100;

        if(sleepValues.size() == 0) {
            return new Pair<Float, Float>(min, max);
        }

        if(sleepValues.size() == 1) {
            return new Pair<Float, Float>(min, max);
        }

        ArrayList<Float> sleepValuesSorted = new ArrayList<Float>();
        sleepValuesSorted.clear();

        // Keeps positions from floor(0.1n) up to ceil(0.9n) - 1, in the input order before
        // sorting. Example: n = 10 keeps indices 1 to 8.
        for(int i = (int)Math.floor(sleepValues.size()*0.1f); i<Math.ceil(sleepValues.size()*0.9f); i++) {

            sleepValuesSorted.add(sleepValues.get(i));
        }

        Collections.sort(sleepValuesSorted);

        float average = 0;
        int itemCount = 0;
        // curDuration / 3600 is integer division. The average starts at floor(size × max(0.8, 0.95
        // − hours × 0.15)). Example: 8 kept values with 0 hours start at index 7, so only the
        // largest value is averaged; with 2 hours the factor is held at 0.8 and the average starts
        // at index 6.
        for(int i = (int)Math.floor(sleepValuesSorted.size()*(Math.max(0.8f, 0.95f - ((curDuration / 3600) * 0.15f)))); i<Math.ceil(sleepValuesSorted.size()*(float)(1)); i++) {
            average += sleepValuesSorted.get(i);
            itemCount++;
        }

        // The upper bound is 10 % above the average of the top values and never below 5. The lower
        // bound is the smallest kept value.
        max = Math.max(5, (average/itemCount) * 1.1f);

        min = Collections.min(sleepValuesSorted);

        return new Pair<Float, Float>(min, max);

    }

    public void scheduleBedtimeNotification(Context context, boolean notificationActive) {

        context = context.getApplicationContext();

        sharedPreferences =  context.getSharedPreferences("sleep", Context.MODE_PRIVATE);

        Log.w("test", "setbn marker 1");


		// A stored average of 0 is read as "no bedtime known" and nothing is scheduled or
		// cancelled. The same holds when there are no sessions.
		if(sharedPreferences.getLong("averageBedtime", 0) == 0) {
			return;
		}

		if(getInstance().sessions.size() == 0) {
			return;
		}

        Log.w("test", "setbn marker 2, action " + context.getPackageName() + ".NOTIFY_BEDTIME_GENERAL");


        Intent alarmNotify = new Intent(context, AlarmReceiver.class);
        alarmNotify.setAction(context.getPackageName() + ".NOTIFY_BEDTIME_GENERAL");

        Intent cancelNotify = new Intent(context, AlarmReceiver.class);
        cancelNotify.setAction(context.getPackageName() + ".NOTIFY_BEDTIME_GENERAL_CANCEL");

        PendingIntent alarmPending = PendingIntent.getBroadcast(context, 0, alarmNotify, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent cancelPending = PendingIntent.getBroadcast(context, 1, cancelNotify, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mAlarmSender = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 20 minutes before the average bedtime
        long bedTime = (System.currentTimeMillis() - (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis()))%(24*3600*1000) + (sharedPreferences.getLong("averageBedtime", 0)) - (12*3600*1000)) -20*60*1000;

        Log.w("test", "bedtimenoticationtime before " + bedTime + " system cur " + System.currentTimeMillis());

        // Adds whole days until the time is in the future. In the example, 22:40 yesterday becomes
        // 22:40 today if that has not yet passed.
        while(bedTime - System.currentTimeMillis() < 0) {
            bedTime += 24*3600*1000;
        }

        Log.w("test", "bedtimenoticationtime after " + bedTime + " system cur " + System.currentTimeMillis());

        // The cancel broadcast fires 40 minutes after the reminder, which is 20 minutes after the
        // average bedtime.
        long bedTimeCancel = bedTime + 40*60*1000;


        // Turning the reminder off cancels both PendingIntents, request codes 0 and 1, along with
        // fresh FLAG_CANCEL_CURRENT copies that also drop any matching ones still held by the
        // system.
        if(!notificationActive) {
            mAlarmSender.cancel(alarmPending);
            mAlarmSender.cancel(PendingIntent.getBroadcast(context, 0, alarmNotify, PendingIntent.FLAG_CANCEL_CURRENT));
            mAlarmSender.cancel(cancelPending);
            mAlarmSender.cancel(PendingIntent.getBroadcast(context, 1, cancelNotify, PendingIntent.FLAG_CANCEL_CURRENT));

            Log.w("test", "canceling average bedtime notification");

        } else {
            Log.w("test", "setbn marker 3");

            // Clears the earlier registration of the reminder before it is set again. The cancel
            // PendingIntent is set again without being cancelled first.
            mAlarmSender.cancel(alarmPending);
            // Schedule the alarm
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                Log.w("test", "should setexactandallowwhileidle");
                mAlarmSender.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, bedTime, alarmPending);
            } else if (android.os.Build.VERSION.SDK_INT >= 19) {
                mAlarmSender.setExact(AlarmManager.RTC_WAKEUP, bedTime, alarmPending);
            } else {
                mAlarmSender.set(AlarmManager.RTC_WAKEUP, bedTime, alarmPending);
            }

            if (android.os.Build.VERSION.SDK_INT >= 23) {
                mAlarmSender.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, bedTimeCancel, cancelPending);
            } else if (android.os.Build.VERSION.SDK_INT >= 19) {
                mAlarmSender.setExact(AlarmManager.RTC_WAKEUP, bedTimeCancel, cancelPending);
            } else {
                mAlarmSender.set(AlarmManager.RTC_WAKEUP, bedTimeCancel, cancelPending);
            }

            Locale currentLocale = Resources.getSystem().getConfiguration().locale;

            SimpleDateFormat dataFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", currentLocale);
            Log.w("test", "setting average bedtime notification to go off at " + dataFormat.format(bedTime));
        }

	}

    /**
     * Both limits are strict. Exactly 6 h cannot return 0, and exactly 15 percent needs the second
     * test. Example: 5.5 h with 20 percent fails the first test on duration and passes the second,
     * so the result is 1.
     */
    public static int getSleepQuality(long duration, int percent) {
        if (duration > 6 * 3600 * 1000 && percent > 15) {
            return 0;
        }
        if (duration > 5 * 3600 * 1000 && percent > 10) {
            return 1;
        }
        return 2;
    }

    public void setSensitivity(float sensitivity) {
    }

    public void setDreamTimelineRects(ArrayList<Rect> dreamTimelineRects) {
    }

    public void setFilterActive(boolean filterActive) {
    }

    public void setLastMovementTime(long lastMovementTime) {
    }

    public void setSmartWake(boolean smartWake) {
    }
}
