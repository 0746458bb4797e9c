/*
 * Computes sleep statistics for a chosen period in the background and shows them on the UI thread.
 * doInBackground reads the shared SleepStore night summaries, sessions and logs, and reads
 * preferences. It files each counted night into a day or week slot and averages the totals per
 * slot, per activity and overall. It turns the slot averages into bar rectangles and collects one
 * bedtime per matched night. onPostExecute averages those bedtimes, stores the averages in
 * preferences and reschedules the bedtime notification. It then fills either the score views or
 * the chart and activity views, whichever the root view holds; rootView, prefs, endDate and
 * bedtimes carry state between the two steps.
 */
package app.badge;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.ChartState;
import app.alarm.list.NapHistoryAdapter;
import app.dream.RankedDream;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.DiagnosticsActivity;
import com.briteria.customviews.StatGraphView;
import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Runs with zero or one argument; a single argument is taken as the View whose children are filled
 * in onPostExecute. The two steps pass a SleepResult typed as Object.
 */
public class SleepAnalysisTask extends AsyncTask {

    public Context context = null;
    /**
     * Set in doInBackground from the execute arguments; when null, onPostExecute only saves
     * preferences and reschedules the notification.
     */
    public View rootView = null;

    /**
     * Opened in doInBackground and reused in onPostExecute, so it is only non-null once the
     * background step has run.
     */
    public SharedPreferences prefs = null;

    /**
     * End of the analysed period in epoch milliseconds; onPostExecute also hands it to
     * ChartState.origin for the day bars.
     */
    public long endDate = 0;
    /**
     * Bedtimes as milliseconds into a day counted from local noon, one per night whose group holds
     * a session longer than 30 minutes. For example 23:00 local is stored as 11 hours, 39600000.
     * The noon origin keeps bedtimes on either side of midnight close together when they are
     * averaged.
     */
    public ArrayList<Long> bedtimes = new ArrayList<>();

    /**
     * The context serves both steps: preferences here, and resources, assets and settings in
     * onPostExecute.
     */
    public SleepAnalysisTask(Context context) {
        this.context = context;
    }

    /**
     * Slot lists start with index 0 for the newest slot and grow one slot at a time as older
     * nights are reached.
     */
    @Override
    public Object doInBackground(Object[] views) {

        // Any other argument count, including none, leaves no view to fill.
        if (views.length == 1) {
            rootView = (View) views[0];
        } else {
            rootView = null;
        }

        // Index i of dateBoundaries is the local midnight at or before endDate minus i+1 jumps,
        // which is the lower edge of slot i.
        ArrayList<Long> dateBoundaries = new ArrayList<>();
        ArrayList<Long> dateBoundariesString = new ArrayList<>();
        ArrayList<Integer> sessionsOfDate = new ArrayList<>();
        ArrayList<Long> asleepDuration = new ArrayList<>();
        ArrayList<Long> deepDuration = new ArrayList<>();
        ArrayList<Float> cycles = new ArrayList<>();
        ArrayList<Float> dreams = new ArrayList<>();
        ArrayList<Rect> asleepBars = new ArrayList<>();
        ArrayList<Rect> deepBars = new ArrayList<>();
        ArrayList<Rect> cycleBars = new ArrayList<>();
        ArrayList<Rect> dreamBars = new ArrayList<>();
        // One entry per calendar day, newest first: the rectangles drawn for that night, or an
        // empty list for a day with nothing to draw.
        ArrayList<ArrayList<Rect>> dayBars = new ArrayList<>();
        int selectedDay = 0;

        // The bar area is one eighth of screenWidth tall. screenWidth also serves as the total
        // width that the bars are laid out across.
        int maxHeight = SleepStore.getInstance().screenWidth / 8; // Height available to the graph bars
        // Per-activity state keyed by the activity ID parsed from a night's daytimeActivities: the
        // number of nights, then totals of deep sleep, total sleep, dreams and cycles; the totals
        // become averages further down.
        HashMap<Long, Integer> logCounters = new HashMap<>();
        HashMap<Long, Long> totalDeeps = new HashMap<>();
        HashMap<Long, Long> totalSleeps = new HashMap<>();
        HashMap<Long, Float> totalDreams = new HashMap<>();
        HashMap<Long, Float> totalCycles = new HashMap<>();

        // Night timestamps are parsed in the default time zone.
        SimpleDateFormat formatTSDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        float max = 0;

        prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);

        // Reset the bedtime value until it's re-calculated
        prefs.edit().putLong("averageBedtime", 0).apply();

        // Without a saved date, end the period at the next local midnight
        Calendar calNow = Calendar.getInstance();
        // A stored statDate of 0 means no date was chosen.
        if (prefs.getLong("statDate", 0) == 0) {
            if ((calNow.get(Calendar.HOUR_OF_DAY)) < 12) {
                // Before noon, adding one day and removing the local time of day gives the next
                // local midnight.
                endDate = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY
                        - (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis()))
                        % AlarmManager.INTERVAL_DAY;
            } else {
                // At or after noon, the local time shifted 12 hours forward lies past the next
                // midnight, and removing that shifted time of day gives the same next local
                // midnight. For example at 15:00 local the shifted time is 03:00 the next day;
                // removing 3 hours from 15:00 plus 12 hours leaves midnight tonight.
                endDate = (System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY)
                        - (System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY + TimeZone.getDefault().getOffset(System.currentTimeMillis()))
                        % AlarmManager.INTERVAL_DAY;
            }
        } else {
            endDate = prefs.getLong("statDate", 0);
        }

        long duration = 0;
        int intervals = 0;
        long jump = 0;

        // An unset statPeriod picks 2, thirty daily slots. duration is the whole span, jump the
        // length of one slot and intervals the slot count; in every case jump times intervals
        // equals duration.
        switch (prefs.getInt("statPeriod", 2)) {
            case 0: // Week
                duration = AlarmManager.INTERVAL_DAY * 7;
                jump = AlarmManager.INTERVAL_DAY;
                intervals = 7;
                break;
            case 1: // Week x2
                duration = AlarmManager.INTERVAL_DAY * 14;
                jump = AlarmManager.INTERVAL_DAY;
                intervals = 14;
                break;
            case 2: // Month
                duration = AlarmManager.INTERVAL_DAY * 30;
                jump = AlarmManager.INTERVAL_DAY;
                intervals = 30;
                break;
            case 3: // 12 weeks
                duration = AlarmManager.INTERVAL_DAY * 7 * 12;
                jump = AlarmManager.INTERVAL_DAY * 7;
                intervals = 12;
                break;
            case 4: // 6 x 4 weeks
                duration = AlarmManager.INTERVAL_DAY * 28 * 6;
                jump = AlarmManager.INTERVAL_DAY * 28;
                intervals = 6;
                break;
            case 5: // 12 x 4 weeks
                duration = AlarmManager.INTERVAL_DAY * 28 * 12;
                jump = AlarmManager.INTERVAL_DAY * 28;
                intervals = 12;
                break;
            case 6: // Lifetime
                jump = AlarmManager.INTERVAL_DAY * 28;
                // The lifetime period covers 28-day blocks back to the start of the last entry in
                // sessions, or one block when there are none. This needs sessions ordered with the
                // oldest entry last. For example, 100 days back gives 100/28 = 3, plus 1, so 4
                // intervals.
                intervals = (int) ((endDate - (SleepStore.getInstance().sessions.isEmpty() ? endDate : SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessions.size() - 1).startMs)) / jump) + 1;
                duration = jump * intervals;
                break;
        }

        // This is the width of one bar. The gaps between bars are one fifth of a bar width, so
        // intervals bars plus their gaps fill screenWidth. For example, screenWidth=1000 and
        // intervals=7 give 5000/43 = 116 (integer division).
        max = SleepStore.getInstance().screenWidth * 5 / (intervals * 6 + 1);

        // Start of the period, rounded down to local midnight using the zone offset at that
        // instant.
        long dateStart = endDate - duration;
        dateStart = dateStart - (dateStart + TimeZone.getDefault().getOffset(endDate - duration)) % AlarmManager.INTERVAL_DAY;
        for (int i = 1; i <= intervals; i++) {
            long boundary = endDate - (i * jump);
            // Each boundary is rounded down to local midnight the same way as dateStart, so for
            // daily slots the edges fall on midnights even across a daylight saving change.
            dateBoundaries.add(boundary - (TimeZone.getDefault().getOffset(endDate - (i * jump)) + boundary) % AlarmManager.INTERVAL_DAY);
            dateBoundariesString.add(endDate - ((i - 1) * jump));
        }

        Calendar dateCurrent = Calendar.getInstance();

        // Slot 0 exists before the loop, so the first counted night can be added without growing
        // the lists; every later slot is appended in step with selectedDay.
        asleepDuration.add(0l);
        deepDuration.add(0l);
        cycles.add(0f);
        dreams.add(0f);
        sessionsOfDate.add(0);

        SimpleDateFormat format1 = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat format2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

        Date logTime;
        // Day of the last night that added day bars, starting at the period end; the count of
        // empty days between nights is measured from it.
        Date dateToCheck = new Date(endDate);

        // Counts the nights taken into the period; once it is above 0 it also marks that the
        // in-range run has started.
        int actualEntries = 0;
        long avgTotalAsleep = 0;
        long avgDeepSleep = 0;
        float avgDreams = 0;
        float avgCycles = 0;

        // Create graphs data
        for (int i = 0; i < SleepStore.getInstance().nightSummaries.size(); i++) {
            // Sessions without a recorded length, and nights excluded on the history tab, get an
            // empty day bar and are skipped
            if (SleepStore.getInstance().nightSummaries.get(i).duration == 0 || SleepStore.getInstance().nightSummaries.get(i).includeNight == 0) {
                // An empty entry keeps dayBars in step with the nights.
                dayBars.add(new ArrayList<>());
                continue;
            }
            try {
                logTime = formatTSDB.parse(SleepStore.getInstance().nightSummaries.get(i).getTimestamp());
                // The zone offset is added to the parsed instant, so the later date checks see the
                // time shifted by the local offset.
                logTime.setTime(logTime.getTime() + TimeZone.getDefault().getOffset(logTime.getTime()));
            } catch (Exception e) {
                // A timestamp that fails to parse is treated as the current time, and the night is
                // still processed.
                logTime = new Date();
                e.printStackTrace();
            }

            dateCurrent.setTimeInMillis(logTime.getTime());
            if (dateCurrent.get(Calendar.HOUR_OF_DAY) < 12) { // Logs before 12PM count toward the previous day
                // For example a log at 07:00 moves to 19:00 the day before, so it is filed under
                // the evening the night began.
                logTime.setTime(logTime.getTime() - AlarmManager.INTERVAL_HALF_DAY); // Make day swap exactly at 12PM
            }

            // Nights outside dateStart to endDate are skipped until one has been counted; after
            // that, the first one outside ends the loop, so only one unbroken run of nights is
            // read. That run is the period when nightSummaries is ordered newest first.
            if (!(logTime.getTime() >= dateStart && logTime.getTime() <= endDate)) {
                if (actualEntries > 0) {
                    break;
                }
            } else {
                // Finds the first session whose start, moved back 12 hours, falls on the same
                // dd.MM.yyyy date as the shifted log time. Only that match is used; the break
                // below ends the search.
                for (int z = 0; z < SleepStore.getInstance().sessions.size(); z++) {
                    if (format1.format(SleepStore.getInstance().sessions.get(z).startMs - AlarmManager.INTERVAL_HALF_DAY).equals(format1.format(logTime.getTime()))) {
                        // Whole days between the local day start of dateToCheck and that of
                        // logTime. For example dateToCheck on the 20th and logTime on the 16th
                        // give 4.
                        long dayDifference = ((dateToCheck.getTime() - (dateToCheck.getTime() + TimeZone.getDefault().getOffset(dateToCheck.getTime())) % AlarmManager.INTERVAL_DAY)
                                - (logTime.getTime() - (logTime.getTime() + TimeZone.getDefault().getOffset(logTime.getTime())) % AlarmManager.INTERVAL_DAY)) / AlarmManager.INTERVAL_DAY;
                        if (dayDifference > 1) {
                            // A difference of 4 adds 2 empty days here; with the two rectangle
                            // lists added below, the night takes 4 entries in dayBars. A
                            // difference of 0 or 1 adds only the one list below.
                            for (int k = 0; k < dayDifference - 1 - 1; k++) {
                                dayBars.add(new ArrayList<>());
                            }
                        }

                        // The next night's gap is measured from this one.
                        dateToCheck = logTime;
                        if (dayDifference > 1) {
                            // An extra entry built from the same session with the last flag set to
                            // true, added only after a gap of more than one day.
                            dayBars.add(SleepChartTask.buildSleepRects(SleepStore.getInstance().sessions.get(z + SleepStore.getInstance().sessions.get(z).number - 1), false, true));
                        }
                        // The session used is z + number - 1, meaning number counts the sessions
                        // that belong to this night starting at z.
                        dayBars.add(SleepChartTask.buildSleepRects(SleepStore.getInstance().sessions.get(z + SleepStore.getInstance().sessions.get(z).number - 1), false, false));

                        // Gather bedtime stats, bedtime stabilization is calculated later
                        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        // -1 means no session over 30 minutes has been found yet.
                        int largestGap = -1;
                        long largestGapMeasurement = 0;
                        long pushDate = 0;

                        int startIndex = z;
                        // Last index of this night's group. number is read from the session at z,
                        // so it must be at least 1 for the range to hold any session.
                        int endIndex = z + SleepStore.getInstance().sessions.get(z).number - 1;

                        // Looks for the session with the largest sleepDurationMs above 30 minutes inside
                        // this night's group, scanning from the last one backwards. On a tie, the
                        // lower index wins, because it is reached last and only a strictly larger
                        // sleepDurationMs replaces the current choice.
                        for (int l = endIndex; l >= startIndex; l--) {
                            if (SleepStore.getInstance().sessions.get(l).sleepDurationMs > 1800000) {
                                if (SleepStore.getInstance().sessions.get(l).sleepDurationMs > largestGapMeasurement) {
                                    largestGapMeasurement = SleepStore.getInstance().sessions.get(l).sleepDurationMs;
                                    largestGap = l;
                                }
                            }
                        }

                        // A group with no session over 30 minutes adds no bedtime, so bedtimes can
                        // hold fewer entries than there are counted nights.
                        if (largestGap != -1) {
                            pushDate = largestGap;

                            // Follow consecutive sessions (less than an hour apart) after the largest gap
                            for (int l = largestGap; l < endIndex; l++) {
                                // The next index joins the chain when its finish is less than an
                                // hour before the start of the session at the current index, so
                                // higher indexes hold earlier sessions. The first gap of an hour
                                // or more ends the chain, leaving pushDate at the earliest chained
                                // session.
                                if (SleepStore.getInstance().sessions.get(l).startMs - SleepStore.getInstance().sessions.get(l + 1).finishMs < 3600000) {
                                    pushDate = l + 1;
                                } else {
                                    break;
                                }
                            }

                            // Local time of day of that session's start, shifted by 12 hours and
                            // wrapped into one day. For example a start at 23:30 local gives 11.5
                            // hours, 41400000 ms; 00:30 gives 12.5 hours.
                            bedtimes.add((SleepStore.getInstance().sessions.get((int) pushDate).startMs + AlarmManager.INTERVAL_HALF_DAY + TimeZone.getDefault().getOffset(SleepStore.getInstance().sessions.get((int) pushDate).startMs)) % AlarmManager.INTERVAL_DAY);
                        }

                        // Only the first session that matches the night is used, even if later
                        // ones match too.
                        break;
                    }
                }

                // Total sleep counts the light, deep and REM phases.
                long asleep = SleepStore.getInstance().nightSummaries.get(i).lightMs + SleepStore.getInstance().nightSummaries.get(i).deepMs + SleepStore.getInstance().nightSummaries.get(i).remMs;
                long deep = SleepStore.getInstance().nightSummaries.get(i).deepMs;
                float cycle = SleepStore.getInstance().nightSummaries.get(i).numberOfCycles;
                float dream = (float)SleepStore.getInstance().nightSummaries.get(i).dreamsRecalled;
                avgTotalAsleep += asleep;
                avgDeepSleep += deep;
                avgCycles += cycle;
                avgDreams += dream;
                actualEntries++;

                SimpleDateFormat format3 = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", Locale.getDefault());

                // Moves to older slots until the night lies at or after the slot's lower edge. A
                // zeroed slot is appended for each step, so every list keeps one entry per slot
                // and slots with no nights stay at zero.
                while (logTime.getTime() < dateBoundaries.get(selectedDay)) {
                    selectedDay++;
                    asleepDuration.add(0L);
                    deepDuration.add(0L);
                    cycles.add(0f);
                    dreams.add(0f);
                    sessionsOfDate.add(0);
                }

                // Slot sums and night counts; they become per-slot averages after the loop.
                sessionsOfDate.set(selectedDay, sessionsOfDate.get(selectedDay) + 1);
                asleepDuration.set(selectedDay, asleepDuration.get(selectedDay) + asleep);
                deepDuration.set(selectedDay, deepDuration.get(selectedDay) + deep);
                cycles.set(selectedDay, cycles.get(selectedDay) + cycle);
                dreams.set(selectedDay, dreams.get(selectedDay) + dream);


                // Process activities & their duration
                if (SleepStore.getInstance().nightSummaries.get(i).daytimeActivities == null || SleepStore.getInstance().nightSummaries.get(i).daytimeActivities.equals("")) {
                    // A night without activities still counts toward the slot and overall averages
                    // above; it only adds nothing per activity.
                    continue;
                }

                // The activity list is comma separated, and the first empty item stops the scan.
                // An item that is not a whole number makes Long.parseLong throw
                // NumberFormatException, which nothing here catches.
                ArrayList<String> dreamIDs = new ArrayList<>(Arrays.asList(SleepStore.getInstance().nightSummaries.get(i).daytimeActivities.split(",")));
                for (int z = 0; z < dreamIDs.size(); z++) {
                    if (dreamIDs.get(z) == null || dreamIDs.get(z).equals("")) {
                        break;
                    }

                    long currentDreamID = Long.parseLong(dreamIDs.get(z));

                    // The first night with an activity seeds its totals, and later nights add to
                    // them. An ID repeated within one night's list counts that night twice.
                    if (!logCounters.containsKey(currentDreamID)) {
                        logCounters.put(currentDreamID, 1);
                        totalDeeps.put(currentDreamID, SleepStore.getInstance().nightSummaries.get(i).deepMs);
                        totalSleeps.put(currentDreamID, SleepStore.getInstance().nightSummaries.get(i).lightMs + SleepStore.getInstance().nightSummaries.get(i).deepMs + SleepStore.getInstance().nightSummaries.get(i).remMs);
                        totalDreams.put(currentDreamID, (float)SleepStore.getInstance().nightSummaries.get(i).dreamsRecalled);
                        totalCycles.put(currentDreamID, (float)SleepStore.getInstance().nightSummaries.get(i).numberOfCycles);
                    } else {
                        logCounters.put(currentDreamID, logCounters.get(currentDreamID) + 1);
                        totalDeeps.put(currentDreamID, totalDeeps.get(currentDreamID) + (SleepStore.getInstance().nightSummaries.get(i).deepMs));
                        totalSleeps.put(currentDreamID, totalSleeps.get(currentDreamID) + SleepStore.getInstance().nightSummaries.get(i).lightMs + SleepStore.getInstance().nightSummaries.get(i).deepMs + SleepStore.getInstance().nightSummaries.get(i).remMs);
                        totalDreams.put(currentDreamID, totalDreams.get(currentDreamID) + SleepStore.getInstance().nightSummaries.get(i).dreamsRecalled);
                        totalCycles.put(currentDreamID, totalCycles.get(currentDreamID) + SleepStore.getInstance().nightSummaries.get(i).numberOfCycles);
                    }
                }
            }
        }

        // Fill in the remaining boundaries
        while (duration / AlarmManager.INTERVAL_DAY > dayBars.size()) {
            // Pads dayBars with empty days until it holds one entry per day of duration, for
            // example 84 for twelve weeks; a longer list is not trimmed.
            dayBars.add(new ArrayList<>());
        }

        // Each slot's sums become per-night averages. Long values use integer division, and slots
        // with no nights stay at 0.
        for (int i = 0; i < asleepDuration.size(); i++) {
            if (sessionsOfDate.get(i) == 0) {
                asleepDuration.set(i, 0L);
            } else {
                asleepDuration.set(i, asleepDuration.get(i) / sessionsOfDate.get(i));
            }

            if (sessionsOfDate.get(i) == 0) {
                deepDuration.set(i, 0L);
            } else {
                deepDuration.set(i, deepDuration.get(i) / sessionsOfDate.get(i));
            }

            if (sessionsOfDate.get(i) == 0) {
                cycles.set(i, 0f);
            } else {
                cycles.set(i, cycles.get(i) / sessionsOfDate.get(i));
            }

            if (sessionsOfDate.get(i) == 0) {
                dreams.set(i, 0f);
            } else {
                dreams.set(i, dreams.get(i) / sessionsOfDate.get(i));
            }
        }

        // The maxima are at least 1, so bar heights never divide by zero when every slot is empty.
        long maxDuration = Math.max(1, Collections.max(asleepDuration));
        long maxDeepSleep = Math.max(1, Collections.max(deepDuration));
        float maxCycles = Math.max(1, Collections.max(cycles));
        float maxDreams = Math.max(1, Collections.max(dreams));

        // With nothing counted, no bars are built and all four bar lists stay empty.
        if (actualEntries == 0) {
            avgTotalAsleep = 0;
            avgDeepSleep = 0;
            avgDreams = 0;
            avgCycles = 0;
        } else {
            avgTotalAsleep /= (long) actualEntries;
            avgDeepSleep /= (long) actualEntries;

            avgDreams /= actualEntries;
            avgCycles /= actualEntries;

            for (int i = 0; i < asleepDuration.size(); i++) {
                // Slot i is drawn leftward from the right edge, each bar max wide with a max/5 gap
                // on its right. Its top is maxHeight scaled down by the value over the largest
                // slot. For example screenWidth=1000, max=116, maxHeight=125 and i=0 give left
                // 1000-139=861 and right round(976.8)=977. A slot at the maximum reaches top 0;
                // one at half reaches 63 (62.5 rounded).
                asleepBars.add(new Rect(SleepStore.getInstance().screenWidth - Math.round(max * (i + 1) + ((max / 5) * (i + 1))), Math.round(maxHeight - (((float)asleepDuration.get(i) / maxDuration) * maxHeight)), Math.round(SleepStore.getInstance().screenWidth - (max / 5) - (max * i + ((max / 5) * i))), maxHeight));
                deepBars.add(new Rect(SleepStore.getInstance().screenWidth - Math.round(max * (i + 1) + ((max / 5) * (i + 1))), Math.round(maxHeight - (((float)deepDuration.get(i) / maxDeepSleep) * maxHeight)), Math.round(SleepStore.getInstance().screenWidth - (max / 5) - (max * i + ((max / 5) * i))), maxHeight));
                cycleBars.add(new Rect(SleepStore.getInstance().screenWidth - Math.round(max * (i + 1) + ((max / 5) * (i + 1))), Math.round(maxHeight - ((cycles.get(i) / maxCycles) * maxHeight)), Math.round(SleepStore.getInstance().screenWidth - (max / 5) - (max * i + ((max / 5) * i))), maxHeight));
                dreamBars.add(new Rect(SleepStore.getInstance().screenWidth - Math.round(max * (i + 1) + ((max / 5) * (i + 1))), Math.round(maxHeight - ((dreams.get(i) / maxDreams) * maxHeight)), Math.round(SleepStore.getInstance().screenWidth - (max / 5) - (max * i + ((max / 5) * i))), maxHeight));
            }
        }

        // Average the per-activity totals
        for (int i = 0; i < SleepStore.getInstance().logs.size(); i++) {
            // Totals of each counted activity that appears in logs are divided by its night count,
            // using integer division for the millisecond totals.
            if (logCounters.containsKey(SleepStore.getInstance().logs.get(i).activityId)) {
                totalDeeps.put(SleepStore.getInstance().logs.get(i).activityId, totalDeeps.get(SleepStore.getInstance().logs.get(i).activityId) / logCounters.get(SleepStore.getInstance().logs.get(i).activityId));
                totalSleeps.put(SleepStore.getInstance().logs.get(i).activityId, totalSleeps.get(SleepStore.getInstance().logs.get(i).activityId) / logCounters.get(SleepStore.getInstance().logs.get(i).activityId));
                totalDreams.put(SleepStore.getInstance().logs.get(i).activityId, totalDreams.get(SleepStore.getInstance().logs.get(i).activityId) / logCounters.get(SleepStore.getInstance().logs.get(i).activityId));
                totalCycles.put(SleepStore.getInstance().logs.get(i).activityId, totalCycles.get(SleepStore.getInstance().logs.get(i).activityId) / logCounters.get(SleepStore.getInstance().logs.get(i).activityId));
            }
        }

        // The overall averages are split for display by NapHistoryAdapter.toHoursMinutes, whose
        // pair is read through first and second.
        int hours = NapHistoryAdapter.toHoursMinutes(avgTotalAsleep).first;
        int minutes = NapHistoryAdapter.toHoursMinutes(avgTotalAsleep).second;
        int h = NapHistoryAdapter.toHoursMinutes(avgDeepSleep).first;
        int m = NapHistoryAdapter.toHoursMinutes(avgDeepSleep).second;
        // Deep sleep as a percent of total sleep; for example 90 minutes deep of 450 minutes
        // asleep gives 20. When nothing was counted both are 0, the float division gives NaN, and
        // Math.round turns NaN into 0.
        int p = Math.round(((float)avgDeepSleep / (float)avgTotalAsleep) * 100.0f);

        // The listed activities are logs with category 0, a rank of at least 0 and at least one
        // counted night in the period.
        ArrayList<RankedDream> logs = new ArrayList<>();
        for (int i = 0; i < SleepStore.getInstance().logs.size(); i++) {
            if (SleepStore.getInstance().logs.get(i).category == 0) {
                if (SleepStore.getInstance().logs.get(i).rank >= 0) {
                    if (logCounters.containsKey(SleepStore.getInstance().logs.get(i).activityId)) {
                        logs.add(SleepStore.getInstance().logs.get(i));
                    }
                }
            }
        }

        // Only the bars leave this method; the per-slot lists they were built from do not.
        return new SleepResult(hours, minutes, h, m, p, avgCycles, avgDreams, avgDeepSleep, avgTotalAsleep, logs, logCounters, totalDeeps, totalSleeps, totalDreams, totalCycles, asleepBars, deepBars, cycleBars, dreamBars, dayBars);
    }

    @Override
    public void onPostExecute(Object objResult) {
        // AsyncTask runs this on the UI thread with the value that doInBackground returned.
        SleepResult result = (SleepResult) objResult;

        super.onPostExecute(result);

        // The UTC zone makes these patterns print a plain millisecond count as a duration or time
        // of day, with no zone shift. The ± sign is a literal, so 2700000 ms prints as ±0h45m.
        SimpleDateFormat sdfSignHM = new SimpleDateFormat("±H'h'm'm'", Locale.getDefault());
        sdfSignHM.setTimeZone(TimeZone.getTimeZone("UTC")); // Default: local time zone

        SimpleDateFormat sdfHM = new SimpleDateFormat("H'h'm'm'", Locale.getDefault());
        sdfHM.setTimeZone(TimeZone.getTimeZone("UTC")); // Default: local time zone

        // Follows the device's 12 or 24 hour setting. It formats the bedtime with 12 hours added
        // back, so 11 hours from noon shows as 23:00 or 11:00 PM.
        SimpleDateFormat sdfClock;
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            sdfClock = new SimpleDateFormat("HH:mm", Locale.getDefault());
            sdfClock.setTimeZone(TimeZone.getTimeZone("UTC")); // Default: local time zone
        } else {
            sdfClock = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
            sdfClock.setTimeZone(TimeZone.getTimeZone("UTC")); // Default: local time zone
        }

        long bedtimeCumulation = 0;
        long bedtimeAverage = 0;
        for (int i = 0; i < bedtimes.size(); i++) {
            bedtimeCumulation += bedtimes.get(i);
        }
        // Mean of the noon-based bedtimes, or 0 when there are none. For example 11 h and 13 h,
        // meaning 23:00 and 01:00, average to 12 h, which shows as midnight.
        bedtimeAverage = bedtimeCumulation / Math.max(1, bedtimes.size());

        // Stored before the notification is rescheduled.
        prefs.edit().putLong("averageBedtime", bedtimeAverage).apply(); // Save and re-schedule notification
        SleepStore.getInstance().scheduleBedtimeNotification(context, prefs.getBoolean("bedtimeNotification", true));

        // Sample variance of the bedtimes in squared milliseconds: divided by the count minus one,
        // or by 1 with fewer than two bedtimes. For 23:00 and 01:00 each lies one hour from the
        // mean, giving 2 × 3600000² and a standard deviation of about 5091168 ms, shown as ±1h24m.
        long deviationAverage = 0;
        for (int i = 0; i < bedtimes.size(); i++) {
            deviationAverage += (bedtimes.get(i) - bedtimeAverage) * (bedtimes.get(i) - bedtimeAverage);
        }
        deviationAverage /= Math.max(1, bedtimes.size() - 1);

        // The two stored averages are taken over the counted nights, not over slots.
        prefs.edit().putLong("averageBedtimeDeviation", deviationAverage).apply();
        prefs.edit().putLong("averageMillisAsleep", result.asleepMillis).apply();
        prefs.edit().putLong("averageMillisDeepSleep", result.deepMillis).apply();

        if (rootView != null) {
            // The presence of tvCompBedtimeOptimal selects the score layout; any other root gets
            // the charts and activity cards.
            if (rootView.findViewById(R.id.tvCompBedtimeOptimal) != null) { // Analysis views present, show stats
                ((TextView) rootView.findViewById(R.id.tvCompLoggingAnalysis)).setText(String.format(Locale.getDefault(), "%s%%", String.valueOf(Math.round(bedtimes.size() * 100 / 30f))));
                // Bedtimes as a share of 30 nights; for example 12 bedtimes give 40 and a yellow
                // background. Below 30 is red and 60 or more is green, and a long period can go
                // above 100.
                if (Math.round(bedtimes.size() * 100 / 30f) < 30) {
                    ((TextView) rootView.findViewById(R.id.tvCompLoggingAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_red));
                } else if (Math.round(bedtimes.size() * 100 / 30f) < 60) {
                    ((TextView) rootView.findViewById(R.id.tvCompLoggingAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_yellow));
                } else {
                    ((TextView) rootView.findViewById(R.id.tvCompLoggingAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_green));
                } // 1. Logged bedtimes out of 30

                ((TextView) rootView.findViewById(R.id.tvCompDeepAnalysis)).setText(String.format(Locale.getDefault(), "%s%%", result.deepPercent));
                // Below 15 percent is red, below 20 yellow, and 20 or more green.
                if (result.deepPercent < 15) {
                    ((TextView) rootView.findViewById(R.id.tvCompDeepAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_red));
                } else if (result.deepPercent < 20) {
                    ((TextView) rootView.findViewById(R.id.tvCompDeepAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_yellow));
                } else {
                    ((TextView) rootView.findViewById(R.id.tvCompDeepAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_green));
                } // 2. Deep sleep percentage

                ((TextView) rootView.findViewById(R.id.tvCompDurationAnalysis)).setText(String.format(Locale.getDefault(), sdfHM.format(result.asleepMillis)));
                // Outside 6 to 10 hours is red, outside 7 to 9 hours yellow, and 7 to 9 hours
                // inclusive green.
                if (result.asleepMillis > 10 * AlarmManager.INTERVAL_HOUR || result.asleepMillis < 6 * AlarmManager.INTERVAL_HOUR) {
                    ((TextView) rootView.findViewById(R.id.tvCompDurationAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_red));
                } else if (result.asleepMillis > 9 * AlarmManager.INTERVAL_HOUR || result.asleepMillis < 7 * AlarmManager.INTERVAL_HOUR) {
                    ((TextView) (rootView.findViewById(R.id.tvCompDurationAnalysis))).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_yellow));
                } else {
                    ((TextView) rootView.findViewById(R.id.tvCompDurationAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_green));
                } // 3. Average sleep duration

                // The bedtime shows with at least one bedtime, and its spread only with two or
                // more.
                if (bedtimes.size() != 0) {
                    ((TextView) rootView.findViewById(R.id.tvCompBedtimeOptimal)).setText(sdfClock.format(AlarmManager.INTERVAL_HALF_DAY + bedtimeAverage));
                    if (bedtimes.size() > 1) {
                        ((TextView) rootView.findViewById(R.id.tvCompBedtimeAnalysis)).setText(sdfSignHM.format(((Double) Math.sqrt(deviationAverage)).longValue()));
                        // A standard deviation over one hour is red, over 45 minutes yellow, and
                        // anything else green.
                        if ((long) Math.sqrt(deviationAverage) > AlarmManager.INTERVAL_HOUR) {
                            ((TextView) rootView.findViewById(R.id.tvCompBedtimeAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_red));
                        } else if ((long) Math.sqrt(deviationAverage) > AlarmManager.INTERVAL_HOUR * 0.75) {
                            ((TextView) rootView.findViewById(R.id.tvCompBedtimeAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_yellow));
                        } else {
                            ((TextView) rootView.findViewById(R.id.tvCompBedtimeAnalysis)).setBackgroundColor(ContextCompat.getColor(context, R.color.dark_green));
                        } // 4. Bedtime SD from average
                    }
                }

                // The chosen date and period, which DiagnosticsActivity reset for this analysis,
                // are saved back whatever the number of bedtimes.
                prefs.edit().putLong("statDate", DiagnosticsActivity.statDate).apply();
                prefs.edit().putInt("statPeriod", DiagnosticsActivity.statPeriod).apply();
            } else { // Otherwise show day bars & textviews
                // The day bars and their origin go into ChartState before the adapter is told that
                // its data changed.
                long statDate = endDate;
                ChartState.patterns = result.dayBars;
                ChartState.origin = statDate;

                ((RecyclerView) rootView.findViewById(R.id.rvSleepPatterns)).getAdapter().notifyDataSetChanged();

                ((StatGraphView) rootView.findViewById(R.id.cvStatGraphAsleepDuration)).setBars(result.asleepBars);
                ((StatGraphView) rootView.findViewById(R.id.cvStatGraphDeepSleepDuration)).setBars(result.deepBars);
                ((StatGraphView) rootView.findViewById(R.id.cvStatGraphCycles)).setBars(result.cycleBars);
                ((StatGraphView) rootView.findViewById(R.id.cvStatGraphDreams)).setBars(result.dreamBars);

                ((TextView) rootView.findViewById(R.id.tvAsleepDuration)).setText(String.format(Locale.getDefault(), "%d:%02d", result.asleepHours, result.asleepMinutes));

                ((TextView) rootView.findViewById(R.id.tvDeepSleepDuration)).setText(String.format(Locale.getDefault(), "%d:%02d", result.deepHours, result.deepMinutes));
                ((TextView) rootView.findViewById(R.id.tvDeepSleepPercentage)).setText(String.format(Locale.getDefault(), "(%d%%)", result.deepPercent));

                ((TextView) rootView.findViewById(R.id.tvCycles)).setText(String.format(Locale.getDefault(), "%.1f", result.cycles));
                ((TextView) rootView.findViewById(R.id.tvDreams)).setText(String.format(Locale.getDefault(), "%.1f", result.dreams));

                ((LinearLayout)rootView.findViewById(R.id.llActivityInfluence)).removeAllViews();
                // tvNothingToShow is visible exactly when no activity card will be added.
                if (result.activities.size() == 0) {
                    rootView.findViewById(R.id.tvNothingToShow).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.tvNothingToShow).setVisibility(View.GONE);
                }

                LayoutInflater inflater = LayoutInflater.from(context);
                for (int i = 0; i < result.activities.size(); i++) {
                    // The title shows the activity's night count. The description shows the
                    // activity's averages, each followed by its difference from the overall
                    // average: +/- when the two are equal, otherwise + or - before the absolute
                    // difference. The icon is looked up by its name among the drawable resources.
                    View card = inflater.inflate(R.layout.item_activity_added, null);

                    ((TextView)card.findViewById(R.id.tvActivityTitle)).setText(String.format(Locale.getDefault(), "%s (%dx)", result.activities.get(i).title, result.activityCounts.get(result.activities.get(i).activityId)));

                    // The font is loaded from the app assets again for every card.
                    Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/FuturaStd-Light.otf");
                    ((TextView)card.findViewById(R.id.tvActivityDescription)).setTypeface(tf);

                    ((TextView)card.findViewById(R.id.tvActivityDescription)).setText(String.format(Locale.getDefault(), "%s \n \n%s %02d:%02d (%s%02d:%02d) \n \n%s %02d:%02d (%s%02d:%02d) \n \n%s %.1f (%s%.1f) \n \n%s %.1f (%s%.1f)",
                            result.activities.get(i).detail,
                            context.getResources().getString(R.string.str_sleep_time), NapHistoryAdapter.toHoursMinutes(result.activityAsleepMillis.get(result.activities.get(i).activityId)).first, NapHistoryAdapter.toHoursMinutes(result.activityAsleepMillis.get(result.activities.get(i).activityId)).second, result.activityAsleepMillis.get(result.activities.get(i).activityId) - result.asleepMillis == 0 ? "+/-" : result.activityAsleepMillis.get(result.activities.get(i).activityId) - result.asleepMillis > 0 ? "+" : "-", NapHistoryAdapter.toHoursMinutes(Math.abs(result.activityAsleepMillis.get(result.activities.get(i).activityId) - result.asleepMillis)).first, NapHistoryAdapter.toHoursMinutes(Math.abs(result.activityAsleepMillis.get(result.activities.get(i).activityId) - result.asleepMillis)).second,
                            context.getResources().getString(R.string.str_deep_sleep), NapHistoryAdapter.toHoursMinutes(result.activityDeepMillis.get(result.activities.get(i).activityId)).first, NapHistoryAdapter.toHoursMinutes(result.activityDeepMillis.get(result.activities.get(i).activityId)).second, result.activityDeepMillis.get(result.activities.get(i).activityId) - result.deepMillis == 0 ? "+/-" : result.activityDeepMillis.get(result.activities.get(i).activityId) - result.deepMillis > 0 ? "+" : "-", NapHistoryAdapter.toHoursMinutes(Math.abs(result.activityDeepMillis.get(result.activities.get(i).activityId) - result.deepMillis)).first, NapHistoryAdapter.toHoursMinutes(Math.abs(result.activityDeepMillis.get(result.activities.get(i).activityId) - result.deepMillis)).second,
                            context.getResources().getString(R.string.str_sleep_cycles), result.activityCycles.get(result.activities.get(i).activityId), result.activityCycles.get(result.activities.get(i).activityId) - result.cycles == 0 ? "+/-" : result.activityCycles.get(result.activities.get(i).activityId) - result.cycles > 0 ? "+" : "-", Math.abs(result.activityCycles.get(result.activities.get(i).activityId) - result.cycles),
                            context.getResources().getString(R.string.str_dreams), result.activityDreams.get(result.activities.get(i).activityId), result.activityDreams.get(result.activities.get(i).activityId) - result.dreams == 0 ? "+/-" : result.activityDreams.get(result.activities.get(i).activityId) - result.dreams > 0 ? "+" : "-", Math.abs(result.activityDreams.get(result.activities.get(i).activityId) - result.dreams)
                    ));

                    ((ImageView)card.findViewById(R.id.ivActivityIcon)).setImageDrawable(ContextCompat.getDrawable(context, context.getResources().getIdentifier("drawable/"+result.activities.get(i).icon, null, context.getPackageName())));
                    ((ImageView)card.findViewById(R.id.ivActivityIcon)).setAlpha(0.7f);

                    ((LinearLayout)rootView.findViewById(R.id.llActivityInfluence)).addView(card);
                }
            }
        }
    }

    /**
     * Holds everything onPostExecute reads: overall averages split for display, the millisecond
     * averages, the listed activities, per-activity counts and averages keyed by activity ID, the
     * four bar lists and the day bars. As a non-static inner class, each instance keeps a
     * reference to its task.
     */
    public class SleepResult {
        public int asleepHours = 0;
        public int asleepMinutes = 0;
        public int deepHours = 0;
        public int deepMinutes = 0;
        public int deepPercent = 0;
        public float cycles = 0;
        public float dreams = 0;
        public long deepMillis = 0;
        public long asleepMillis = 0;
        public ArrayList<RankedDream> activities;
        public HashMap<Long, Integer> activityCounts = new HashMap<>();
        public HashMap<Long, Long> activityDeepMillis = new HashMap<>();
        public HashMap<Long, Long> activityAsleepMillis = new HashMap<>();
        public HashMap<Long, Float> activityDreams = new HashMap<>();
        public HashMap<Long, Float> activityCycles = new HashMap<>();

        public ArrayList<Rect> asleepBars = new ArrayList<>();
        public ArrayList<Rect> deepBars = new ArrayList<>();
        public ArrayList<Rect> cycleBars = new ArrayList<>();
        public ArrayList<Rect> dreamBars = new ArrayList<>();
        public ArrayList<ArrayList<Rect>> dayBars = new ArrayList<>();

        /**
         * Keeps the given lists and maps themselves, so the result shares them with the background
         * step that built them.
         */
        public SleepResult(int asleepHours, int asleepMinutes, int deepHours, int deepMinutes,
                           int deepPercent, float cycles, float dreams, long deepMillis, long asleepMillis,
                           ArrayList<RankedDream> activities, HashMap<Long, Integer> activityCounts, HashMap<Long, Long> activityDeepMillis,
                           HashMap<Long, Long> activityAsleepMillis, HashMap<Long, Float> activityDreams, HashMap<Long, Float> activityCycles,
                           ArrayList<Rect> asleepBars, ArrayList<Rect> deepBars, ArrayList<Rect> cycleBars, ArrayList<Rect> dreamBars, ArrayList<ArrayList<Rect>> dayBars) {
            this.asleepHours = asleepHours;
            this.asleepMinutes = asleepMinutes;
            this.deepHours = deepHours;
            this.deepMinutes = deepMinutes;
            this.deepPercent = deepPercent;
            this.cycles = cycles;
            this.dreams = dreams;
            this.deepMillis = deepMillis;
            this.asleepMillis = asleepMillis;
            this.activities = activities;
            this.activityCounts = activityCounts;
            this.activityDeepMillis = activityDeepMillis;
            this.activityAsleepMillis = activityAsleepMillis;
            this.activityDreams = activityDreams;
            this.activityCycles = activityCycles;
            this.asleepBars = asleepBars;
            this.deepBars = deepBars;
            this.cycleBars = cycleBars;
            this.dreamBars = dreamBars;
            this.dayBars = dayBars;
        }
    }
}
