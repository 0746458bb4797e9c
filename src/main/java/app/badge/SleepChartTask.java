/*
 * Prepares, off the main thread, everything one row of the nap history list shows, then applies it
 * to that row's views. doInBackground takes the row's NapViewHolder and turns the session's stored
 * samples into two graph paths scaled to the screen width. It builds the sleep pattern bars
 * through buildSleepRects, formats either the night summary figures or the gap before a nap,
 * builds a date label and packs all of it into a ChartData. onPostExecute, on the main thread,
 * writes that ChartData into the holder's text views, SleepPatternView and SleepDataView. Both
 * steps read the SleepStore singleton and the static nap list, whose contents and selected log
 * index decide which branches run.
 */
package app.badge;

import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.alarm.list.NapHistoryAdapter;
import app.sleep.alarm.SleepStore;
import app.dream.DreamDetail;
import app.activities.NapHistoryFragment;

import com.briteria.activities.MainActivity;
import com.briteria.customviews.SleepDataView;
import com.briteria.customviews.SleepPatternView;
import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class SleepChartTask extends AsyncTask {

    /**
     * Set from the first argument in doInBackground and read again in onPostExecute to find the
     * views to fill.
     */
    public NapHistoryAdapter.NapViewHolder holder;

    /**
     * Builds the bars of the sleep pattern strip for the day of the given record. Parts of the
     * previous day that run into this day follow after an empty separator rect.
     */
    public static ArrayList<Rect> buildSleepRects(DreamDetail record, boolean useNapList, boolean shiftDay) {
        // A day here runs from noon to noon: each time has 12 hours taken off before it is
        // formatted as dd.MM.yyyy in the default time zone, so a session starting at 01:00 counts
        // towards the day before.
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        ArrayList<DreamDetail> sameDay = new ArrayList<>();
        ArrayList<Float> ends = new ArrayList<>();
        ArrayList<Float> todayEnds = new ArrayList<>();
        ArrayList<Float> prevEnds = new ArrayList<>();
        ArrayList<Float> starts = new ArrayList<>();
        ArrayList<Float> todayStarts = new ArrayList<>();
        ArrayList<Float> prevStarts = new ArrayList<>();
        ArrayList<Rect> rects = new ArrayList<>();
        ArrayList<Rect> prevRects = new ArrayList<>();

        // pass 0 collects the record's day, pass 1 the day before
        for (int pass = 0; pass < 2; pass++) {
            sameDay.clear();
            // The nap list is read only when no log is selected and the caller asks for it;
            // otherwise the store's sessions are scanned.
            if (SleepStore.getInstance().selectedLogIndex == -1 && useNapList) {
                boolean found = false;
                for (int k = 0; k < NapHistoryAdapter.napList.size(); k++) {
                    String day = dayFormat.format(NapHistoryAdapter.napList.get(k).startMs - 43200000L);
                    long target;
                    if (pass == 0) {
                        // Pass 0 targets the record's own noon-to-noon day and pass 1 the day
                        // before; shiftDay moves both one day later, so with it pass 1 lands on
                        // the record's own day.
                        target = record.startMs - 43200000L + (shiftDay ? 86400000 : 0);
                    } else {
                        target = record.startMs - 43200000L - 86400000L + (shiftDay ? 86400000 : 0);
                    }
                    // Matching entries are added in list order and the scan stops at the first
                    // miss after a hit, so only the first unbroken run of entries for the day is
                    // taken.
                    if (day.equals(dayFormat.format(target))) {
                        sameDay.add(NapHistoryAdapter.napList.get(k));
                        found = true;
                    } else if (found) {
                        break;
                    }
                }
            } else {
                boolean found = false;
                for (int k = 0; k < SleepStore.getInstance().sessions.size(); k++) {
                    String day = dayFormat.format(SleepStore.getInstance().sessions.get(k).startMs - 43200000L);
                    long target;
                    long offset;
                    if (pass == 0) {
                        target = record.startMs - 43200000L;
                        offset = shiftDay ? 86400000 : 0;
                    } else {
                        target = record.startMs - 43200000L - 86400000L;
                        offset = shiftDay ? 86400000 : 0;
                    }
                    if (day.equals(dayFormat.format(target + offset))) {
                        sameDay.add(SleepStore.getInstance().sessions.get(k));
                        found = true;
                    } else if (found) {
                        break;
                    }
                }
            }

            // minutes since noon, local time
            if (SleepStore.getInstance().sortAscending && SleepStore.getInstance().selectedLogIndex == -1
                    && MainActivity.viewPager.getCurrentItem() == 2) {
                // Example: a start at 23:30 local time is 11 h 30 min after noon, giving 690; an
                // end at 13:00 gives 60. The zone offset is taken at each instant, so daylight
                // saving is included.
                for (int k = 0; k < sameDay.size(); k++) {
                    starts.add((float) ((sameDay.get(k).startMs - 43200000L
                            + TimeZone.getDefault().getOffset(sameDay.get(k).startMs)) / 60000L % 1440L));
                    // The end value is taken from finishMs, which this code uses as an absolute
                    // end time rather than a length.
                    ends.add((float) ((sameDay.get(k).finishMs - 43200000L
                            + TimeZone.getDefault().getOffset(sameDay.get(k).finishMs)) / 60000L % 1440L));
                }
            } else {
                // In every other case the collected entries are read back to front, reversing
                // their order before the wrap checks below.
                for (int k = sameDay.size() - 1; k >= 0; k--) {
                    starts.add((float) ((sameDay.get(k).startMs - 43200000L
                            + TimeZone.getDefault().getOffset(sameDay.get(k).startMs)) / 60000L % 1440L));
                    ends.add((float) ((sameDay.get(k).finishMs - 43200000L
                            + TimeZone.getDefault().getOffset(sameDay.get(k).finishMs)) / 60000L % 1440L));
                }
            }

            // lastEnd holds the previous bar's end. Once wrapped is set no further checks run, and
            // in pass 1 every later bar is kept as overflow from the previous day.
            float lastEnd = 0.0F;
            boolean wrapped = false;
            for (int k = 0; k < sameDay.size(); k++) {
                if (!wrapped) {
                    // A start earlier than the previous end means the bars have passed noon into
                    // the next day.
                    if (starts.get(k) < lastEnd) {
                        wrapped = true;
                    } else if (ends.get(k) < starts.get(k)) {
                        // A bar that ends before it starts runs across noon. Pass 1 keeps its
                        // after-noon piece from -6, just left of the strip, to its end, while the
                        // bar's own end becomes 1445, just past the right edge. Example: 11:00 to
                        // 13:00 gives start 1380 and end 60, so pass 1 keeps -6 to 60 and the bar
                        // becomes 1380 to 1445. continue leaves lastEnd unchanged.
                        if (pass == 1) {
                            prevStarts.add(-6.0F);
                            prevEnds.add(ends.get(k));
                        }
                        ends.set(k, 1445.0F);
                        wrapped = true;
                        continue;
                    }
                }
                lastEnd = ends.get(k);
                // In pass 1, the bar that set wrapped and every bar after it go into the
                // previous-day lists.
                if (wrapped && pass == 1) {
                    prevStarts.add(starts.get(k));
                    prevEnds.add(ends.get(k));
                }
            }

            // Only pass 0 fills the record's own bars, as fractions of 1440 minutes; with shiftDay
            // they are dropped and only the overflow from pass 1 is drawn.
            if (pass == 0) {
                if (!shiftDay) {
                    for (int k = 0; k < starts.size(); k++) {
                        todayStarts.add(starts.get(k) / 1440.0F);
                        todayEnds.add(ends.get(k) / 1440.0F);
                    }
                }
                // Pass 1 indexes starts and ends from 0 in step with sameDay, so they must be
                // emptied here.
                starts.clear();
                ends.clear();
            }
        }

        for (int k = 0; k < prevStarts.size(); k++) {
            prevStarts.set(k, prevStarts.get(k) / 1440.0F);
            prevEnds.set(k, prevEnds.get(k) / 1440.0F);
        }
        for (int k = 0; k < todayStarts.size(); k++) {
            // Fractions of a day are scaled to screenWidth pixels. Example: 0.5 with screenWidth
            // 400 gives x = 200.
            int left = Math.round(todayStarts.get(k) * SleepStore.getInstance().screenWidth);
            // Every bar shares the same vertical band, from one to fifteen density units.
            int top = (int) SleepStore.getInstance().density;
            // right stays at least one pixel past left, so a session of zero length still shows.
            int right = Math.max(left + 1, Math.round(todayEnds.get(k) * SleepStore.getInstance().screenWidth));
            int bottom = (int) (SleepStore.getInstance().density * 15.0F);
            rects.add(new Rect(left, top, right, bottom));
        }
        for (int k = 0; k < prevStarts.size(); k++) {
            int left = Math.round(prevStarts.get(k) * SleepStore.getInstance().screenWidth);
            int top = (int) SleepStore.getInstance().density;
            int right = Math.max(left + 1, Math.round(prevEnds.get(k) * SleepStore.getInstance().screenWidth));
            int bottom = (int) (SleepStore.getInstance().density * 15.0F);
            prevRects.add(new Rect(left, top, right, bottom));
        }
        if (prevRects.size() > 0) {
            // empty rect separates the previous day's bars
            rects.add(new Rect(0, 0, 0, 0));
            for (int k = 0; k < prevRects.size(); k++) {
                rects.add(prevRects.get(k));
            }
        }
        // The list is empty when no entries match either day.
        return rects;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        // Only the first holder is used; each run handles one row.
        NapHistoryAdapter.NapViewHolder[] holders = (NapHistoryAdapter.NapViewHolder[]) objects;

        SleepStore.getInstance().setDreamTimelineRects(null);

        holder = holders[0];
        // 80 % of the display density; it sets the 35-unit margin above the graph's lower edge
        // used below.
        float density = holder.context.getResources().getDisplayMetrics().density*0.8f;

        // Session length in seconds, taking finishMs as the end timestamp.
        long durationSec = (holder.nap.finishMs - holder.nap.startMs)/1000;
        ArrayList<Float> intensities = new ArrayList<>();

        // Samples are loaded from the session's file path and copied into floats for the threshold
        // and scale helpers; the short list is then emptied.
        ArrayList<Short> shortIntensities = SleepStore.getInstance().loadSleepSamples(holders[0].context, holders[0].nap.path);
        intensities.clear();
        for (int k = 0; k < shortIntensities.size(); k++) {
            intensities.add((float) shortIntensities.get(k));
        }
        shortIntensities.clear();

        // low and high bound the sample range that the graph maps onto its height;
        // computeThresholds is called once for each.
        float low = SleepStore.getInstance().computeThresholds(intensities,durationSec).first;
        float high = SleepStore.getInstance().computeThresholds(intensities,durationSec).second;

        Calendar clcSessionStart = GregorianCalendar.getInstance();
        clcSessionStart.setTime(new Date(holder.nap.startMs));
        int sessionStartHour = clcSessionStart.get(Calendar.HOUR_OF_DAY);

        long chartDurationSec = (int) (holder.nap.finishMs - holder.nap.startMs) / 1000;
        // pointScale is used below as milliseconds after the session start per sample index.
        Pair<Float, Float> scale = SleepDataView.computePointScale(intensities, chartDurationSec, SleepStore.getInstance().screenWidth);
        float pointScale = scale.first;
        float xScale = scale.second;

        // drawTop is the graph's lower edge, a quarter of the screen width down; the plotted
        // baseline sits 35 density units above it.
        int drawTop = SleepStore.getInstance().screenWidth / 4;

        Path drawPath = new Path();
        Path linePath = new Path();

        ArrayList<Float> hourLabels = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("mm", Locale.getDefault());
        int prevMinutes = 0;
        int offsetHours = 0;

        // Both paths start 20 px left of the view so the line enters from outside the visible
        // area.
        drawPath.moveTo(-20, drawTop);
        linePath.moveTo(-20, drawTop);
        hourLabels.clear();

        int size = intensities.size();
        // With one sample or none, the graph falls back to a single sample of 100 drawn as a flat
        // line at the baseline.
        if (size <= 1) {
            intensities.clear();
            intensities.add(100f);
            size = 1;
        }
        // Samples are spread evenly over screenWidth. Example: 5 samples and 400 gives a step of
        // 100.
        float lineStep = (float)SleepStore.getInstance().screenWidth / Math.max(1, size - 1);
        // value carries the last computed height from one iteration to the next.
        float value = 0;

        for (int i = 0; i < size; i++) {
            float x = i * lineStep;
            // Sample i sits i * pointScale ms after the start; its minute of the hour is compared
            // with the start's minute.
            long msBefore = (long) Math.floor(i * pointScale);
            Date dateBefore = new Date(msBefore + holder.nap.startMs);
            int minutes = (Integer.parseInt(sdf.format(dateBefore)));
            int npMin = minutes % 60;
            dateBefore = new Date(holder.nap.startMs);
            minutes = (Integer.parseInt(sdf.format(dateBefore)));
            int startMin = minutes % 60;
            // minutes went backwards: a new hour has started at this sample
            if ((npMin - startMin) - prevMinutes < 0) {
                // Example: a start at 22:40 gives startMin 40. A sample at 22:59 gives 19, and the
                // next at 23:01 gives 1 - 40 = -39, so offsetHours becomes 1 and hour 23 is stored
                // after the previous sample's x.
                offsetHours = offsetHours + 1;
                hourLabels.add(x - lineStep);
                hourLabels.add((sessionStartHour + offsetHours) % 24f);
            }
            prevMinutes = npMin - startMin;

            if (intensities.size() != 0) {
                float yi = intensities.get(i);
                // The plotting height is drawTop minus the 35-unit margin: a sample equal to low
                // lands on that baseline and one equal to high at y 0. Example: height 100, low
                // 10, high 60 and sample 35 give 100 - 25 * 100 / 50 = 50.
                value = (drawTop - (35f * density));
                value = value - (((yi - low) * value / (high - low)));
            }

            // With a single sample, each path restarts left of the view and draws a flat line at
            // the baseline.
            if (size == 1) {
                drawPath.moveTo(-30f * density,
                        drawTop - (35f * density));
                linePath.moveTo(-30f * density,
                        drawTop - (35f * density));
                drawPath.lineTo(x, drawTop - (35f * density));
                linePath.lineTo(x, drawTop - (35f * density));
            }

            // Heights above -30 px are held at -30, so peaks beyond high stay near the top edge.
            if (value < -30) {
                drawPath.lineTo(x, -30);
                linePath.lineTo(x, -30);
            } else {
                if (size > 1) {
                    drawPath.lineTo(x, value);
                    linePath.lineTo(x, value);
                }
            }
        }

        // Both paths run past the right edge at the baseline. Only drawPath then drops to drawTop
        // and returns left to close a filled shape, while linePath stays open as its outline.
        drawPath.lineTo(SleepStore.getInstance().screenWidth + 30, drawTop - (35f * density));
        linePath.lineTo(SleepStore.getInstance().screenWidth + 30, drawTop - (35f * density));
        drawPath.lineTo(SleepStore.getInstance().screenWidth + 100, drawTop);
        drawPath.lineTo(-100, drawTop);
        drawPath.close();

        boolean audio = false;
        // A record numbered -1 never has audio. Otherwise audio is set if a file exists for its
        // creation date, or for number -2 when the alarm is enabled.
        if(holder.nap.number != -1) {
            audio = (SleepDataView.hasAudioFile(holder.nap.creationDate) || (SleepStore.getInstance().alarmEnabled && holder.nap.number==-2));
        }

        ArrayList<Rect> filledRects = new ArrayList<>();

        // The pattern bars come from the nap list for the record's own day, without shifting.
        filledRects = buildSleepRects(holder.nap, true, false);

        long goalSleepHrs = 0;
        long goalTotalHrs = 0;
        int goalPctDeep = 0;
        String totalTime = "";
        String bedTime = "";
        String awakeTime = "";
        String sleepCycles = "";
        String dreams = "";
        String remTime = "";
        String lightTime = "";
        String deepTime = "";
        String awakeBetweenNaps = "";
        boolean hasActualData = true;
        // Summary text is built only when no log is selected. The Night branch fills the figures;
        // any other number fills only the gap before the nap.
        if(SleepStore.getInstance().selectedLogIndex==-1) {
            if(holder.nap.number==1) { // Night
                int goalTarget = -1;
                for (int g = 0; g < SleepStore.getInstance().nightSummaries.size(); g++) {
                    // The summary is matched by creationDate with its dots replaced by
                    // underscores.
                    if (holder.nap.creationDate.replace(".", "_").equals(SleepStore.getInstance().nightSummaries.get(g).dateOfNight)) {
                        goalTarget = g;
                        break;
                    }
                }
                if (goalTarget == -1) {
                    // With no matching summary the task returns null, and onPostExecute changes
                    // nothing in the row.
                    return null;
                }
                if (goalTarget != -1) {
                    // An includeNight of 0 marks the night as having no data, which greys its date
                    // label later.
                    hasActualData = SleepStore.getInstance().nightSummaries.get(goalTarget).includeNight != 0;
                    goalTotalHrs = SleepStore.getInstance().nightSummaries.get(goalTarget).duration;
                    // Sleep time is deep + light + rem, capped at the total duration; awake time
                    // is what remains, never below zero.
                    goalSleepHrs = Math.min(goalTotalHrs, SleepStore.getInstance().nightSummaries.get(goalTarget).deepMs + SleepStore.getInstance().nightSummaries.get(goalTarget).lightMs + SleepStore.getInstance().nightSummaries.get(goalTarget).remMs);
                    long goalAwakeHrs = Math.max(0, goalTotalHrs - goalSleepHrs);
                    // Light is taken as the rest of the sleep time, so it absorbs any cap applied
                    // above.
                    long goalLightHrs = goalSleepHrs - SleepStore.getInstance().nightSummaries.get(goalTarget).deepMs - SleepStore.getInstance().nightSummaries.get(goalTarget).remMs;
                    // Each share is an integer percentage of sleep time, capped at 100, and 0 when
                    // sleep time is 0.
                    int goalPctRem = (goalSleepHrs == 0) ? 0 : Math.min(100, Math.round(SleepStore.getInstance().nightSummaries.get(goalTarget).remMs * 100L / goalSleepHrs));
                    int goalPctLight = (goalSleepHrs == 0) ? 0 : Math.min(100, Math.round(100L * goalLightHrs / goalSleepHrs));
                    goalPctDeep = (goalSleepHrs == 0) ? 0 : Math.min(100, Math.round(SleepStore.getInstance().nightSummaries.get(goalTarget).deepMs * 100L / goalSleepHrs));
                    // rounding remainders go to the light share
                    while (goalPctRem + goalPctLight + goalPctDeep < 100) {
                        // Example: rem, light and deep of one hour each give 33 + 33 + 33 = 99, so
                        // light becomes 34. With sleep time 0 all shares start at 0 and light is
                        // raised to 100.
                        goalPctLight++;
                    }
                    while (goalPctRem + goalPctLight + goalPctDeep > 100) {
                        goalPctLight--;
                    }
                    // Times are shown as hours and two-digit minutes from the pair toHoursMinutes
                    // returns; the stage lines add their percentage.
                    bedTime = String.format(Locale.getDefault(), "%d:%02d", NapHistoryAdapter.toHoursMinutes(goalSleepHrs).first, NapHistoryAdapter.toHoursMinutes(goalSleepHrs).second);
                    totalTime = String.format(Locale.getDefault(), "%d:%02d", NapHistoryAdapter.toHoursMinutes(goalTotalHrs).first, NapHistoryAdapter.toHoursMinutes(goalTotalHrs).second);
                    awakeTime = String.format(Locale.getDefault(), "%d:%02d", NapHistoryAdapter.toHoursMinutes(goalAwakeHrs).first, NapHistoryAdapter.toHoursMinutes(goalAwakeHrs).second);
                    sleepCycles = String.valueOf(SleepStore.getInstance().nightSummaries.get(goalTarget).numberOfCycles);
                    dreams = String.valueOf(SleepStore.getInstance().nightSummaries.get(goalTarget).dreamsRecalled);
                    remTime = String.format(Locale.getDefault(), "%d:%02d (%d%%)", NapHistoryAdapter.toHoursMinutes(SleepStore.getInstance().nightSummaries.get(goalTarget).remMs).first, NapHistoryAdapter.toHoursMinutes(SleepStore.getInstance().nightSummaries.get(goalTarget).remMs).second, goalPctRem);
                    lightTime = String.format(Locale.getDefault(), "%d:%02d (%d%%)", NapHistoryAdapter.toHoursMinutes(goalLightHrs).first, NapHistoryAdapter.toHoursMinutes(goalLightHrs).second, goalPctLight);
                    deepTime = String.format(Locale.getDefault(), "%d:%02d (%d%%)", NapHistoryAdapter.toHoursMinutes(SleepStore.getInstance().nightSummaries.get(goalTarget).deepMs).first, NapHistoryAdapter.toHoursMinutes(SleepStore.getInstance().nightSummaries.get(goalTarget).deepMs).second, goalPctDeep);
                }

            } else {
                // The awake gap is shown only when the list holds the entry for the row one
                // position up: this nap's start minus that entry's finish.
                if(NapHistoryAdapter.napList.size()>NapHistoryFragment.toListIndex(holder.getAdapterPosition() -1)) {
                    // Naps
                    long spaceBetweenNap = holder.nap.startMs - NapHistoryAdapter.napList.get(NapHistoryFragment.toListIndex(holder.getAdapterPosition() - 1)).finishMs;
                    // Gaps under an hour show minutes only, longer ones hours and minutes, each
                    // between up and down arrows.
                    if (NapHistoryAdapter.toHoursMinutes(spaceBetweenNap).first == 0) {
                        awakeBetweenNaps = String.format(Locale.getDefault(), "\u2191%02d min\u2193", NapHistoryAdapter.toHoursMinutes(spaceBetweenNap).second);
                    } else {
                        awakeBetweenNaps = String.format(Locale.getDefault(), "\u2191%d h %02d min\u2193", NapHistoryAdapter.toHoursMinutes(spaceBetweenNap).first, NapHistoryAdapter.toHoursMinutes(spaceBetweenNap).second);
                    }
                }
            }
        }
        String dateLabel = "";

        // The pattern puts fields at fixed indexes after four leading spaces. Day is at 4-5, the
        // separator at 6 (a space for English, a dot otherwise), month at 7-8 and year at 10-13.
        // An underscore follows, and the short month name with a dot starts at 15.
        SimpleDateFormat dateFormat = new SimpleDateFormat("    dd" + (Locale.getDefault().getLanguage().substring(0,2).equals("en")?" ":".") + "MM.yyyy_MMM.", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());

        // Formatting 12 hours before and after the start gives the two calendar days that a
        // noon-to-noon night covers.
        String day1 = dateFormat.format(holder.nap.startMs-43200000L);
        String day2 = dateFormat.format(holder.nap.startMs+43200000L);
        String week1 = dayFormat.format(holder.nap.startMs-43200000L);
        String week2 = dayFormat.format(holder.nap.startMs+43200000L);
        // In the same month the label names the month once, with the year. In the same year it
        // shows numeric day and month for both days; otherwise both dates are shown in full.
        if(day2.substring(7,9).equals(day1.substring(7,9)) ) {
            dateLabel = week1 + " " + day1.substring(4,7) + " - " + week2 + " " + day2.substring(4,7) + " " + day2.substring(15,day2.length()) + " " + day2.substring(10,14);
        } else {
            if(day2.substring(10,14).equals(day1.substring(10,14))) {
                dateLabel = week1 + " " + day1.substring(4,10) + " - " + week2 + " " + day2.substring(4,14);
            } else {
                dateLabel = week1 + " " + day1.substring(4,14) + " - " + week2 + " " + day2.substring(4,14);
            }
        }
        // Double spaces collapse, the dot after May is dropped, a leading zero after a space is
        // removed and doubled dots merge.
        dateLabel = dateLabel.replace("  "," ").replace("May.", "May").replace(" 0"," ").replace("..",".");

        int dstOff = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // local midnight of today plus 36 hours
        long tomorrowNoon = System.currentTimeMillis() - (System.currentTimeMillis() + dstOff) % 86400000L + 129600000L;

        // Whole days from the session start to tomorrow's noon. Example: a start at 23:00
        // yesterday is 37 hours before it, giving 1 (last night); a start at 14:00 today is 22
        // hours before, giving 0 (today).
        int dayNo = (int)((tomorrowNoon-holder.nap.startMs)/86400000L);

        String dayLabel = "";
        if(dayNo == 0) {
            dayLabel = dateLabel + "\n " + holder.context.getResources().getString(R.string.str_today);
        } else if(dayNo == 1) {
            dayLabel = dateLabel + "\n " + holder.context.getResources().getString(R.string.str_last_night);
        } else if(dayNo == 2) {
            // 2 uses the singular text and larger values the plural; in both, the x in the text is
            // replaced by dayNo - 1.
            dayLabel = dateLabel + "\n " + holder.context.getResources().getString(R.string.str_day_ago).replace("x",(dayNo-1)+"");
        } else {
            dayLabel = dateLabel + "\n " + holder.context.getResources().getString(R.string.str_days_ago).replace("x",(dayNo-1)+"");
        }

        // Where the start falls in its noon-to-noon day, as a fraction. Example: 23:30 gives 690 /
        // 1440 ≈ 0.479.
        float rightFraction = (holder.nap.startMs - 43200000L + TimeZone.getDefault().getOffset(holder.nap.startMs)) / 60000L % 1440L
                / 1440.0F;

        return new ChartData(
                goalSleepHrs, goalTotalHrs, goalPctDeep, high, low, intensities, drawPath, linePath, sessionStartHour,
                pointScale, lineStep, audio, chartDurationSec, filledRects, holder.nap.number, hasActualData, totalTime,
                bedTime, sleepCycles, dreams, remTime, lightTime, awakeTime, deepTime, awakeBetweenNaps, dayLabel, rightFraction
        );
    }


    @Override
    public void onPostExecute(Object o) {
        super.onPostExecute(o);
        ChartData data = (ChartData) o;
        // A null result, from a night without a matching summary, leaves the row's views
        // untouched.
        if (data != null) {

            if (SleepStore.getInstance().selectedLogIndex == -1) {
                if (holder.nap.number == 1) {
                    // Nights without data get the secondary text colour.
                    if (data.sleepData) {
                        holder.nightDateLabel.setTextColor(ContextCompat.getColor(holder.context, R.color.primary_text));
                    } else {
                        holder.nightDateLabel.setTextColor(ContextCompat.getColor(holder.context, R.color.secondary_text));
                    }
                    holder.totalTimeValue.setText(data.totalTime);
                    holder.awakeTimeValue.setText(data.awakeTime);
                    holder.sleepTimeValue.setText(data.bedTime);
                    holder.sleepCyclesValue.setText(data.sleepCycles);
                    holder.dreamsValue.setText(data.dreams);
                    holder.remTimeValue.setText(data.remTime);
                    holder.lightTimeValue.setText(data.lightTime);
                    holder.deepTimeValue.setText(data.deepTime);
                    // Quality is computed from sleep time and deep share only when its layout is
                    // visible. Results 0, 1 and 2 map to green, yellow and red; any other value
                    // keeps the current colour.
                    if(holder.llSleepQualityLayout.getVisibility()==View.VISIBLE) {
                        int sdwBars = SleepStore.getSleepQuality(data.sleepMs, data.deepPercent);
                        switch (sdwBars) {
                            case 0:
                                holder.llSleepQualityColorLayout.setBackgroundColor(ContextCompat.getColor(holder.context, R.color.green));
                                break;
                            case 1:
                                holder.llSleepQualityColorLayout.setBackgroundColor(ContextCompat.getColor(holder.context, R.color.yellow));
                                break;
                            case 2:
                                holder.llSleepQualityColorLayout.setBackgroundColor(ContextCompat.getColor(holder.context, R.color.red));
                                break;
                        }
                    }
                } else {
                    holder.awakeBetweenNapsLabel.setText(data.awakeBetweenNaps);
                    holder.nightDateLabel.setTextColor(ContextCompat.getColor(holder.context, R.color.primary_text));
                }
            }
            SleepPatternView sleepPatternView = holder.cvSleepPatternRepresentation;
            // The bars, date label and graph are set for every row, night or nap.
            sleepPatternView.setBars(data.rects,false,data.rightFraction);
            holder.nightDateLabel.setText(data.dayLabel);
            SleepDataView sleepDataView = holder.cvNapGraph;
            sleepDataView.setAnalysis(data.intensities, holder.nap.startMs, holder.nap.finishMs, holder.nap.number, data.low,
                    data.high, holder.nap.creationDate, data.drawPath, data.linePath, data.sessionStartHour, data.pointScale,
                    data.lineStep, data.duration, data.audio);
        }
    }

    /**
     * Carries everything doInBackground computed so onPostExecute can apply it on the main thread;
     * the text fields default to empty strings.
     */
    public class ChartData {

        public long sleepMs = 0;
        public int deepPercent = 0;
        public int napLevel = 0;
        public boolean sleepData = true;
        public String bedTime = "";
        public String sleepCycles = "";
        public String dreams = "";
        public String remTime = "";
        public String lightTime = "";
        public String deepTime = "";
        public String awakeTime = "";
        public String totalTime = "";
        public String awakeBetweenNaps = "";
        public String dayLabel = "";
        /**
         * -1 until the constructor stores the start's fraction of the day.
         */
        public float rightFraction = -1;


        public float high; public float low;
        public ArrayList<Float> intensities;

        public Path drawPath;
        public Path linePath;
        public int sessionStartHour;
        public float pointScale;
        public float lineStep;
        public boolean audio;
        /**
         * Session length in seconds.
         */
        public long duration;
        public ArrayList<Rect> rects;

        /**
         * sleepMs receives the sleep time, deepPercent the deep share, napLevel the record's
         * number and sleepData whether the night has data.
         */
        public ChartData(long sleepMs1, long totalMs1, int deepPercent1, float high1, float low1, ArrayList<Float> intensities1, Path drawPath1, Path linePath1,
                         int sessionStartHour1, float pointScale1, float lineStep1,  boolean audio1, long duration1, ArrayList<Rect> rects1,
                         int napLevel1, boolean sleepData1, String totalTime1, String bedTime1, String sleepCycles1, String dreams1, String remTime1, String lightTime1, String awakeTime1, String deepTime1, String awakeBetweenNaps1, String dayLabel1, float rightFraction1) {
            sleepMs = sleepMs1;
            deepPercent = deepPercent1;
            high = high1;
            low = low1;
            intensities = intensities1;
            drawPath = drawPath1;
            linePath = linePath1;
            sessionStartHour = sessionStartHour1;
            pointScale = pointScale1;
            lineStep = lineStep1;
            audio = audio1;
            duration = duration1;
            rects = rects1;
            napLevel = napLevel1;
            sleepData = sleepData1;
            totalTime = totalTime1;
            bedTime = bedTime1;
            sleepCycles = sleepCycles1;
            dreams = dreams1;
            remTime = remTime1;
            lightTime = lightTime1;
            awakeTime = awakeTime1;
            deepTime = deepTime1;
            awakeBetweenNaps = awakeBetweenNaps1;
            dayLabel = dayLabel1;
            rightFraction = rightFraction1;
        }
    }
}
