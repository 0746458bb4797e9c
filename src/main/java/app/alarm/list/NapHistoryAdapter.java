/*
 * Binds a RecyclerView list of nap records (DreamDetail entries in the static napList) to
 * item_nap_history rows and feeds one chosen row with live data. onBindViewHolder first resets
 * each recycled NapViewHolder. It then uses bindNightDate to decide between an over-limit month
 * button and a normal row. For normal rows, flags in the SleepStore singleton choose a compact
 * layout or a detail layout; the detail layout shows statistics, dream notes, logged activities
 * and audio slots read from the "sleep" SharedPreferences. Rows that pass the over-limit check and
 * are not live-bound get their graph from SleepChartTask. The live-bound row keeps its holder in
 * the adapter and registers the adapter with EventHub, and each onLongEvent call then extends and
 * redraws that row's graph.
 */
package app.alarm.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.activities.NapHistoryFragment;
import app.badge.SleepChartTask;
import app.dream.DreamDetail;
import app.sleep.alarm.SleepStore;
import app.util.EventHub;

import com.briteria.customviews.SleepDataView;
import com.briteria.customviews.SleepPatternView;
import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One instance owns one MediaPlayer and one amplitude buffer, while the static fields are shared
 * by every instance. Implementing EventHub.LongListener lets onLongEvent push samples into the
 * single holder stored by the live-binding path of onBindViewHolder.
 */
public class NapHistoryAdapter extends RecyclerView.Adapter implements EventHub.LongListener {

    /**
     * Shared by every adapter instance and read by getItemCount and onBindViewHolder. A null list
     * counts as empty for getItemCount, but onBindViewHolder reads it directly, so it must be set
     * before any row is bound.
     */
    public static ArrayList<DreamDetail> napList;
    public static boolean isAudioPlaying = false;
    public static boolean track1Playing = false;
    public static boolean track2Playing = false;
    public static boolean track3Playing = false;
    public static boolean track4Playing = false;
    public static boolean track5Playing = false;
    public static boolean track6Playing = false;
    /**
     * Single player per adapter. Each detail bind that shows audio sets its completion listener
     * again, so the holder bound last receives the completion callbacks.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Sample buffer drawn by onLongEvent. It is replaced wholesale when reloadPending is set;
     * otherwise each event appends one level.
     */
    public ArrayList<Short> amplitudes = new ArrayList<>();
    /**
     * Assigned from the "sleep" preferences at the start of every bind, so it stays null until the
     * first row is bound.
     */
    public SharedPreferences prefs = null;
    /**
     * Holder of the live-bound row, set by onBindViewHolder just before it registers with
     * EventHub. onLongEvent dereferences it without a check, so it needs that bind to have
     * happened first.
     */
    public NapViewHolder holder = null;
    /**
     * Set by the live-binding path so that the next onLongEvent reloads stored samples instead of
     * appending one. onLongEvent clears it again after that single reload.
     */
    public boolean reloadPending = false;


    /**
     * Handles one live event for the row stored in holder. It needs at least one SleepStore
     * session, because session 0 is read and written on every call.
     */
    @Override
    public void onLongEvent(long startTime, long duration, long recall, short level, String dreamName, String tag) {
        // Session 0 has its start and finish overwritten on every event, and the duration argument
        // is stored as finishMs.
        SleepStore.getInstance().sessions.get(0).startMs = startTime;
        SleepStore.getInstance().sessions.get(0).finishMs = duration;
        // The day's bars are reloaded using dreamName with every "_" turned into ".", together
        // with session 0's number.
        holder.cvSleepPatternRepresentation.loadBarsForDay(dreamName.replace("_", "."), SleepStore.getInstance().sessions.get(0).number);
        // A "clear" tag empties the buffer first, so with no reload pending the new level becomes
        // the only sample. A null tag skips this check.
        if (tag != null && tag.equals("clear")) {
            amplitudes.clear();
        }
        // After a live bind, the first event replaces the buffer with the stored samples for the
        // current sessionName instead of adding level. It then resets the flag so that later
        // events append.
        if (reloadPending) {
            amplitudes = SleepStore.getInstance().loadSleepSamples(holder.context, SleepStore.getInstance().sessionName);
            reloadPending = false;
        } else {
            amplitudes.add(level);
        }
        // While a log is selected, the session and the buffer still change but the graph is not
        // redrawn. The redraw below passes -2 where the placeholder path in onBindViewHolder
        // passes -1.
        if (SleepStore.getInstance().selectedLogIndex != -1)
            return;

        holder.cvNapGraph.setSleepData(amplitudes, startTime, duration, recall, -2, dreamName);
    }


    /**
     * Caches the child views of one item_nap_history row, plus per-bind state. nap is the
     * DreamDetail last bound to the row, and dreamCount counts the dream notes added in detail
     * mode.
     */
    public static class NapViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public DreamDetail nap;
        public LinearLayout llSleepQualityLayout;
        public LinearLayout llSleepQualityColorLayout;
        public LinearLayout llSleepAudioLayout;
        public ImageView playButton1;
        public ImageView playButton2;
        public ImageView playButton3;
        public ImageView playButton4;
        public ImageView playButton5;
        public ImageView playButton6;
        public Button btAddNewDreamButton;
        public LinearLayout audioLayout1;
        public LinearLayout audioLayout2;
        public LinearLayout audioLayout3;
        public LinearLayout audioLayout4;
        public LinearLayout audioLayout5;
        public LinearLayout audioLayout6;
        public TextView audioDuration1;
        public TextView audioDb1;
        public TextView audioDuration2;
        public TextView audioDb2;
        public TextView audioDuration3;
        public TextView audioDb3;
        public TextView audioDuration4;
        public TextView audioDb4;
        public TextView audioDuration5;
        public TextView audioDb5;
        public TextView audioDuration6;
        public TextView audioDb6;
        public LinearLayout rateLayout;
        public TextView rateMain;
        public Button ratePositiveButton;
        public Button rateNegativeButton;
        public LinearLayout linearLayoutMain;
        public LinearLayout linearLayoutNewDream;
        public LinearLayout linearLayoutDreams;
        public TextView nightDateLabel;
        public TextView napComment;
        public int dreamCount;
        public LinearLayout llNapStatisticsLayout;
        public TextView sleepTimeLabel;
        public TextView sleepCyclesLabel;
        public TextView dreamsLabel;
        public TextView dreamsValue;
        public TextView totalTimeValue;
        public TextView awakeTimeValue;
        public TextView sleepTimeValue;
        public TextView sleepCyclesValue;
        public TextView remTimeLabel;
        public TextView lightTimeLabel;
        public TextView deepTimeLabel;
        public TextView remTimeValue;
        public TextView lightTimeValue;
        public TextView deepTimeValue;
        public TextView awakeBetweenNapsLabel;
        public EditText tvDayReportTitle;
        public LinearLayout LinearLayoutActivities;
        public EditText tvDayReport;
        public SleepDataView cvNapGraph;
        public SleepPatternView cvSleepPatternRepresentation;

        /**
         * Looks up each child view once, so binds do not repeat findViewById. The Futura font is
         * loaded from assets for every holder created and is applied to awakeBetweenNapsLabel;
         * onBindViewHolder applies it again to nightDateLabel on each bind.
         */
        public NapViewHolder(View v) {
            super(v);
            this.context = v.getContext();
            this.llSleepQualityLayout = (LinearLayout) v.findViewById(R.id.llSleepQuality);
            TextView tvQualityLabel = (TextView) v.findViewById(R.id.tvSleepQuality);
            this.llSleepQualityColorLayout = (LinearLayout) v.findViewById(R.id.llSleepQualityColor);
            TextView tvDayReportLabel = (TextView) v.findViewById(R.id.tvDayReport);
            this.llSleepAudioLayout = (LinearLayout) v.findViewById(R.id.llSleepAudio);
            LinearLayout llAudioButtonsLayout = (LinearLayout) v.findViewById(R.id.llSleepAudioButtons);
            this.playButton1 = (ImageView) v.findViewById(R.id.ibPlay1);
            this.playButton2 = (ImageView) v.findViewById(R.id.ibPlay2);
            this.playButton3 = (ImageView) v.findViewById(R.id.ibPlay3);
            this.playButton4 = (ImageView) v.findViewById(R.id.ibPlay4);
            this.playButton5 = (ImageView) v.findViewById(R.id.ibPlay5);
            this.playButton6 = (ImageView) v.findViewById(R.id.ibPlay6);
            this.audioDuration1 = (TextView) v.findViewById(R.id.tvPlay1);
            this.audioDuration2 = (TextView) v.findViewById(R.id.tvPlay2);
            this.audioDuration3 = (TextView) v.findViewById(R.id.tvPlay3);
            this.audioDuration4 = (TextView) v.findViewById(R.id.tvPlay4);
            this.audioDuration5 = (TextView) v.findViewById(R.id.tvPlay5);
            this.audioDuration6 = (TextView) v.findViewById(R.id.tvPlay6);
            this.audioDb1 = (TextView) v.findViewById(R.id.tvDb1);
            this.audioDb2 = (TextView) v.findViewById(R.id.tvDb2);
            this.audioDb3 = (TextView) v.findViewById(R.id.tvDb3);
            this.audioDb4 = (TextView) v.findViewById(R.id.tvDb4);
            this.audioDb5 = (TextView) v.findViewById(R.id.tvDb5);
            this.audioDb6 = (TextView) v.findViewById(R.id.tvDb6);
            this.audioLayout1 = (LinearLayout) v.findViewById(R.id.llPlay1);
            this.audioLayout2 = (LinearLayout) v.findViewById(R.id.llPlay2);
            this.audioLayout3 = (LinearLayout) v.findViewById(R.id.llPlay3);
            this.audioLayout4 = (LinearLayout) v.findViewById(R.id.llPlay4);
            this.audioLayout5 = (LinearLayout) v.findViewById(R.id.llPlay5);
            this.audioLayout6 = (LinearLayout) v.findViewById(R.id.llPlay6);
            this.rateLayout = (LinearLayout) v.findViewById(R.id.llRate);
            this.rateMain = (TextView) v.findViewById(R.id.tvMain);
            this.ratePositiveButton = (Button) v.findViewById(R.id.btPositive);
            this.rateNegativeButton = (Button) v.findViewById(R.id.btNegative);
            this.linearLayoutMain = (LinearLayout) v.findViewById(R.id.linearLayoutMain);
            this.linearLayoutNewDream = (LinearLayout) v.findViewById(R.id.linearLayoutNewDream);
            this.linearLayoutDreams = (LinearLayout) v.findViewById(R.id.linearLayoutDreams);
            this.btAddNewDreamButton = (Button) v.findViewById(R.id.btAddNewDream);
            EditText etNewDreamTitle = (EditText) v.findViewById(R.id.etNewDreamTitle);
            EditText etNewDreamReport = (EditText) v.findViewById(R.id.etNewDreamReport);
            this.napComment = (TextView) v.findViewById(R.id.tvNapComment);
            TextView totalTimeLabel = (TextView) v.findViewById(R.id.tvTotalTime);
            TextView awakeTimeLabel = (TextView) v.findViewById(R.id.tvAwakeTime);
            this.sleepTimeLabel = (TextView) v.findViewById(R.id.tvSleepTime);
            this.sleepCyclesLabel = (TextView) v.findViewById(R.id.tvSleepCycles);
            this.dreamsLabel = (TextView) v.findViewById(R.id.tvDreams);
            this.remTimeLabel = (TextView) v.findViewById(R.id.tvRemTime);
            this.lightTimeLabel = (TextView) v.findViewById(R.id.tvLightTime);
            this.deepTimeLabel = (TextView) v.findViewById(R.id.tvDeepTime);
            this.awakeBetweenNapsLabel = (TextView) v.findViewById(R.id.tvAwakeBetweenNapsTime);
            this.totalTimeValue = (TextView) v.findViewById(R.id.tvTotalTimeValue);
            this.awakeTimeValue = (TextView) v.findViewById(R.id.tvAwakeTimeValue);
            this.sleepTimeValue = (TextView) v.findViewById(R.id.tvSleepTimeValue);
            this.remTimeValue = (TextView) v.findViewById(R.id.tvRemTimeValue);
            this.lightTimeValue = (TextView) v.findViewById(R.id.tvLighttimeValue);
            this.deepTimeValue = (TextView) v.findViewById(R.id.tvDeepTimeValue);
            this.sleepCyclesValue = (TextView) v.findViewById(R.id.tvSleepCyclesValue);
            this.dreamsValue = (TextView) v.findViewById(R.id.tvDreamsValue);
            Typeface custom_font = Typeface.createFromAsset(this.context.getAssets(), "fonts/FuturaStd-Light.otf");
            this.awakeBetweenNapsLabel.setTypeface(custom_font);
            this.nightDateLabel = (TextView) v.findViewById(R.id.tvNightDate);
            this.llNapStatisticsLayout = (LinearLayout) v.findViewById(R.id.LinearLayoutStatistics);
            this.tvDayReportTitle = (EditText) v.findViewById(R.id.etDayReportTitle);
            this.LinearLayoutActivities = (LinearLayout) v.findViewById(R.id.LinearLayoutActivities);
            this.tvDayReport = (EditText) v.findViewById(R.id.etDayReport);
            this.cvNapGraph = (SleepDataView) v.findViewById(R.id.cvNapGraph);
            this.cvSleepPatternRepresentation = (SleepPatternView) v.findViewById(R.id.cvSleepPatternRepresentation);
        }
    }


    /**
     * Splits a millisecond span into whole hours and whole minutes, both truncated. Example:
     * 5,430,000 ms gives 5,430,000 / 3,600,000 = 1 hour. The 1,830,000 ms remainder / 60,000 =
     * 30.5, which truncates to 30 minutes.
     */
    public static Pair<Integer, Integer> toHoursMinutes(long value) {
        int hours = (int) (value / 3600000);
        int minutes = (int) (((float) (value % 3600000)) / 60000.0f);
        return new Pair(Integer.valueOf(hours), Integer.valueOf(minutes));
    }


    /**
     * Sets up a row's night header and returns true if the row became an over-limit month button,
     * false for a normal row. With position 0 it only handles the over-limit case and the view
     * visibility. The date text and the relative-age line are written only for a non-zero
     * position, so onBindViewHolder calls it first with 0 and, once SleepStore is loaded, again
     * with 1.
     */
    public final boolean bindNightDate(NapViewHolder holder, DreamDetail nap, int position) {
        // Computes the nap's age in nights. (now + offset) % 86,400,000 is the time since local
        // midnight, so now minus that is local midnight. Adding 129,600,000 ms (36 h), subtracting
        // startMs and dividing by a day gives 0 for a nap that started after noon today: 13:00
        // gives (36 h − 13 h) / 24 h = 0. A start at 23:00 yesterday gives 37 h / 24 h = 1.
        int timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Number of local days between the nap start (shifted by the 12 h night offset) and today
        int ageInDays = (int) ((System.currentTimeMillis() - (System.currentTimeMillis() + timeZoneOffset) % 86400000L + 129600000L - nap.startMs) / 86400000L);
        // A recycled holder may still carry the month button from an earlier over-limit bind. It
        // is found by its "button" tag and removed before the row is rebuilt, whichever way this
        // call goes.
        holder.linearLayoutMain.removeView(holder.linearLayoutMain.findViewWithTag("button"));

        // Only a first call (position 0) on a non-repeating schedule can turn the row into a month
        // button, and only when the nap is more than maxWeekStart nights old. The second call from
        // onBindViewHolder passes 1 and always falls through.
        boolean isOverLimit = !SleepStore.getInstance().repeatDaily && position == 0 && ((long) ageInDays) > SleepStore.getInstance().maxWeekStart;
        if (isOverLimit) {

            SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yy", Locale.getDefault());
            holder.nightDateLabel.setVisibility(View.GONE);
            holder.nightDateLabel.setTextColor(ContextCompat.getColor(holder.context, R.color.primary_text));
            Button button = new Button(holder.context);
            // The button shows the month and year of the day 12 h before the start. It uses the
            // "MMMM yy" form with the space replaced by " '", so the two-digit year follows an
            // apostrophe.
            button.setText(monthYearFormat.format(Long.valueOf(nap.startMs - 43200000)).replace(" ", " '"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins of 8, 16, 8 and 8 dp (left, top, right, bottom) are converted to pixels with
            // SleepStore's density factor.
            params.setMargins((int) (SleepStore.getInstance().density * 8.0f), (int) (SleepStore.getInstance().density * 16.0f), (int) (SleepStore.getInstance().density * 8.0f), (int) (SleepStore.getInstance().density * 8.0f));
            holder.linearLayoutMain.setGravity(Gravity.CENTER);
            button.setLayoutParams(params);
            button.setBackground(ContextCompat.getDrawable(holder.context, R.drawable.a_rounded_button));

            button.setTag("button");
            holder.linearLayoutMain.addView(button);
            // Hides both graphs and the dream list so that only the button shows. On true, the
            // caller hides the quality layout and skips every other step of the bind, including
            // graph loading.
            holder.cvSleepPatternRepresentation.setVisibility(View.GONE);
            holder.awakeBetweenNapsLabel.setVisibility(View.GONE);
            holder.linearLayoutDreams.setVisibility(View.GONE);
            holder.cvNapGraph.setVisibility(View.GONE);
            holder.awakeBetweenNapsLabel.setVisibility(View.GONE);
            return true;
        }

        // Undoes any hiding that an earlier over-limit bind of this recycled holder may have done.
        // nightDateLabel's own visibility is left to the caller.
        holder.nightDateLabel.setBackgroundColor(ContextCompat.getColor(holder.context, R.color.transparent));
        holder.linearLayoutDreams.setVisibility(View.VISIBLE);
        holder.cvNapGraph.setVisibility(View.VISIBLE);
        holder.cvSleepPatternRepresentation.setVisibility(View.VISIBLE);
        // The first call stops here, before any text is written.
        if (position == 0) {
            return false;
        }
        // Each field of this pattern sits at a fixed character position: four spaces (0–3), the
        // day (4–5), a separator (6), the month number (7–8), a dot (9), the year (10–13), an
        // underscore (14), then the short month name plus a dot from 15 on. The separator is a
        // space for English and a dot otherwise. Every substring call below depends on these
        // positions.
        String datePattern = "    dd"
                + (Locale.getDefault().getLanguage().substring(0, 2).equals("en") ? " " : ".")
                + "MM.yyyy_MMM.";

        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        // The night is taken to span the days 12 h before and 12 h after the start.
        String startDate = dateFormat.format(Long.valueOf(nap.startMs - 43200000));
        String endDate = dateFormat.format(Long.valueOf(nap.startMs + 43200000));
        String startDay = dayFormat.format(Long.valueOf(nap.startMs - 43200000));
        String endDay = dayFormat.format(Long.valueOf(nap.startMs + 43200000));
        // Chooses one of three forms. With the same month number, both days are shown, then the
        // month name and year once. With the same year but a different month, the start shows day
        // and month and the end shows day, month and year. Otherwise both sides show full day,
        // month and year. For English with days 03 and 04 of one month, the raw text is weekday
        // "03 ", " - ", weekday "04 ", then month name and year.
        String dateLabel = endDate.substring(7, 9).equals(startDate.substring(7, 9)) ? startDay + " " + startDate.substring(4, 7) + " - " +
                endDay + " " +
                endDate.substring(4, 7) + " " +
                endDate.substring(15,
                        endDate.length()) + " " +
                endDate.substring(10, 14) :

                endDate.substring(10, 14).equals(startDate.substring(10, 14)) ? startDay + " " +
                        startDate.substring(4, 10) + " - " +
                        endDay + " " +
                        endDate.substring(4, 14) :

                        startDay + " " +
                                startDate.substring(4, 14) + " - " +
                                endDay + " " +
                                endDate.substring(4, 14);

        // Cleans the raw label. Double spaces become single and "May." loses its dot. Every space
        // followed by 0 loses the 0, so "03" shows as "3", and in English a month number written "
        // 04" becomes " 4". ".." from month names that already end in a dot becomes ".".
        dateLabel = dateLabel.replace("  ", " " )
                            .replace("May.", "May")
                            .replace(" 0", " " )
                            .replace("..", ".");
        holder.nightDateLabel.setText(dateLabel);

        // The relative line is added only for nights within maxWeekStart. The number put in place
        // of "x" is ageInDays minus 1: age 2 uses the singular string with 1, and age 5 uses the
        // plural string with 4.
        if (ageInDays <= SleepStore.getInstance().maxWeekStart) {
            if (ageInDays == 0) {
                holder.nightDateLabel.append("\n " + holder.context.getResources().getString(R.string.str_today));

            } else if (ageInDays == 1) {
                holder.nightDateLabel.append("\n " + holder.context.getResources().getString(R.string.str_last_night));

            } else if (ageInDays == 2) {
                    holder.nightDateLabel.append("\n " + holder.context.getResources().getString(R.string.str_day_ago)
                                                                                                .replace("x", String.valueOf(ageInDays - 1)));

            } else {
                holder.nightDateLabel.append("\n " + holder.context.getResources().getString(R.string.str_days_ago)
                                                                                            .replace("x", String.valueOf(ageInDays - 1)));
            }
        }
        return false;
    }


    /**
     * Shows the popup menu for one dream entry. Clicks go to a DreamMenuItemListener bound to
     * dreamId.
     */
    public static void showDreamMenu(Context context, long dreamId, TextView anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.setOnMenuItemClickListener(new DreamMenuItemListener(dreamId));
        popup.getMenuInflater().inflate(R.menu.popup_menu_dreams, popup.getMenu());
        popup.show();
    }


    /**
     * Adds logged daytime activities to LinearLayoutActivities. loggedActivityIds is split on
     * commas, and each piece is compared as an exact string with String.valueOf(activityId), so
     * "3,7" matches ids 3 and 7. Only SleepStore logs with category 0 are considered, in stored
     * order. showAsIcons adds bare icons at 0.5 opacity; otherwise each match gets an
     * item_activity_added row with title, detail and an icon at 0.7. Views are only ever added, so
     * onBindViewHolder clears the layout first. Null or empty ids add nothing.
     */
    public void populateActivities(String loggedActivityIds, boolean showAsIcons, NapViewHolder holder) {
        if (loggedActivityIds != null && !loggedActivityIds.equals("")) {
            holder.LinearLayoutActivities.setVisibility(View.VISIBLE);
            for (int i = 0; i < SleepStore.getInstance().logs.size(); i++) {
                if (SleepStore.getInstance().logs.get(i).category == 0) {

                    if (showAsIcons) {
                        android.widget.ImageView imageView = new android.widget.ImageView(holder.context);
                        // The icon is resolved by name: the log's icon string is looked up as a
                        // drawable resource in this app's package.
                        imageView.setImageDrawable(ContextCompat.getDrawable(holder.context, holder.context.getResources().getIdentifier("drawable/" + SleepStore.getInstance().logs.get(i).icon, null, holder.context.getPackageName())));

                        // Only icons whose activityId appears in the comma list are added to the
                        // layout.
                        if (Arrays.asList(loggedActivityIds.split(",")).indexOf(String.valueOf(SleepStore.getInstance().logs.get(i).activityId)) != -1) {
                            holder.LinearLayoutActivities.setVisibility(View.VISIBLE);
                            imageView.setAlpha(0.5f);
                            holder.LinearLayoutActivities.addView(imageView);
                        }
                    } else {
                        // Each row is inflated without a parent and attached below only if its
                        // activity matches.
                        View childView = LayoutInflater.from(holder.context).inflate(R.layout.item_activity_added, null);
                        ((TextView) childView.findViewById(R.id.tvActivityTitle)).setText(SleepStore.getInstance().logs
                                                                                                                .get(i)
                                                                                                                .title);
                        ((TextView) childView.findViewById(R.id.tvActivityDescription)).setText(SleepStore.getInstance().logs
                                                                                                                        .get(i)
                                                                                                                        .detail);
                        ImageView imageView = (ImageView) childView.findViewById(R.id.ivActivityIcon);
                        imageView.setImageDrawable(ContextCompat.getDrawable(holder.context, holder.context.getResources().getIdentifier("drawable/" + SleepStore.getInstance().logs.get(i).icon, null, holder.context.getPackageName())));
                        ((ImageView) childView.findViewById(R.id.ivActivityIcon)).setAlpha(0.7f);

                        if (Arrays.asList(loggedActivityIds.split(",")).indexOf(String.valueOf(SleepStore.getInstance().logs.get(i).activityId)) != -1) {
                            holder.LinearLayoutActivities.setVisibility(View.VISIBLE);
                            holder.LinearLayoutActivities.addView(childView);
                        }
                    }
                }
            }
        }
    }



    /**
     * A null napList counts as an empty list.
     */
    @Override
    public int getItemCount() {
        if (napList != null) {
            return napList.size();
        }
        return 0;
    }

    /**
     * Rebuilds a recycled row from scratch: every optional section is reset first, then shown
     * again by the branch that applies. The nap is chosen through NapHistoryFragment.toListIndex.
     * bindNightDate decides whether the row is an over-limit month button. Otherwise,
     * selectedLogIndex picks the detail layout (any value other than -1) or the compact one.
     * Finally the graph is either bound live to EventHub or filled by SleepChartTask.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int position) {
        final NapViewHolder holder = (NapViewHolder) holder1;
        // Refreshed on every bind. Later steps read completeOptOut and the sleepAudio keys through
        // this field.
        this.prefs = holder.context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        // Every play button goes back to the play image, so a recycled holder starts each bind
        // from that state.
        holder.playButton1.setBackgroundResource(R.drawable.button_play);
        holder.playButton2.setBackgroundResource(R.drawable.button_play);
        holder.playButton3.setBackgroundResource(R.drawable.button_play);
        holder.playButton4.setBackgroundResource(R.drawable.button_play);
        holder.playButton5.setBackgroundResource(R.drawable.button_play);
        holder.playButton6.setBackgroundResource(R.drawable.button_play);
        // A mapped index past the end of the list is clamped to the last nap.
        final DreamDetail nap = napList.get(Math.min(NapHistoryFragment.toListIndex(position), napList.size() - 1));
        String loggedActivityIds = "";
        for (int i = 0; i < SleepStore.getInstance().nightSummaries.size(); i++) {
            // dateOfNight holds the creationDate with "_" in place of ".". If several nights match, the last
            // match wins.
            if (SleepStore.getInstance().nightSummaries.get(i).dateOfNight.equals(nap.creationDate.replace(".", "_"))) {
                loggedActivityIds = SleepStore.getInstance().nightSummaries.get(i).daytimeActivities;
            }
        }
        // A null or empty comment hides the comment view, so a recycled row does not show another
        // nap's comment.
        if (nap.comment == null || nap.comment.equals("")) {
            holder.napComment.setVisibility(View.GONE);
        } else {
            holder.napComment.setText(nap.comment);
            holder.napComment.setVisibility(View.VISIBLE);
        }
        // The rating prompt shows only on the soundIndex row, only when noiseIndex is set, only for
        // non-repeating schedules, and only when the user has not opted out completely.
        if (SleepStore.getInstance().noiseIndex == -1 || SleepStore.getInstance().repeatDaily || position != SleepStore.getInstance().soundIndex || this.prefs.getBoolean(
                                                                                                                                                                                    "completeOptOut",
                                                                                                                                                                                    false
                                                                                                                                                                                      )) {
            holder.rateLayout.setVisibility(View.GONE);
        } else {
            // Same "sleep" preferences as this.prefs; the two rate button listeners receive this
            // handle together with the holder.
            SharedPreferences prefs = holder.context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
            holder.rateLayout.setVisibility(View.VISIBLE);
            holder.rateLayout.setOnClickListener(new NoOpClickListener(this));
            holder.ratePositiveButton.setOnClickListener(new RateButtonClickListener(this, holder, prefs));
            holder.rateNegativeButton.setOnClickListener(new RateNotNowClickListener(this, holder, prefs));
        }
        // Hides every optional section before the branches below show the ones this row needs.
        // Without this, a recycled holder would keep sections from a previously bound nap.
        holder.nightDateLabel.setVisibility(View.GONE);
        holder.llNapStatisticsLayout.setVisibility(View.GONE);
        holder.awakeBetweenNapsLabel.setVisibility(View.GONE);
        holder.LinearLayoutActivities.setVisibility(View.GONE);
        holder.tvDayReport.setVisibility(View.GONE);
        holder.tvDayReportTitle.setVisibility(View.GONE);
        holder.linearLayoutNewDream.setVisibility(View.GONE);
        // populateActivities only adds views, so the previous row's activities are removed here.
        holder.LinearLayoutActivities.removeAllViews();
        // The font is loaded from assets again on every bind.
        Typeface custom_font = Typeface.createFromAsset(holder.context.getAssets(),
                                                        "fonts/FuturaStd-Light.otf");
        holder.nightDateLabel.setTypeface(custom_font);
        // First call, with position 0. A true result means the row became a month button, so only
        // the quality layout is hidden and the rest of the bind, including graph loading, is
        // skipped.
        if (bindNightDate(holder, nap, 0)) {
            holder.llSleepQualityLayout.setVisibility(View.GONE);
        } else {
            // A nap with number 1 shows the summary header, with activities as a horizontal row of
            // icons, but only in compact mode. Naps with any other number hide the quality layout.
            if (nap.number == 1) {
                if (SleepStore.getInstance().selectedLogIndex == -1) {
                    holder.nightDateLabel.setVisibility(View.VISIBLE);
                    holder.llNapStatisticsLayout.setVisibility(View.VISIBLE);
                    holder.LinearLayoutActivities.setVisibility(View.VISIBLE);
                    holder.LinearLayoutActivities.setOrientation(LinearLayout.HORIZONTAL);
                    populateActivities(loggedActivityIds, true, holder);
                    holder.llSleepQualityLayout.setVisibility(View.VISIBLE);
                }
            } else {
                holder.llSleepQualityLayout.setVisibility(View.GONE);
            }
            // The add-dream button's text joins two strings with " / ", and its click goes to
            // ViewDreamClickListener for this nap.
            holder.btAddNewDreamButton.setText(holder.context.getResources().getString(R.string.str_add_new_dream_button) + " / " + holder.context.getResources().getString(R.string.str_dream_comment));
            holder.btAddNewDreamButton.setOnClickListener(new ViewDreamClickListener(this, nap));
            // Detail mode applies whenever a log is selected. It shows statistics, activities as a
            // vertical list, this nap's dream notes and, for the recorded nap, the audio slots.
            if (SleepStore.getInstance().selectedLogIndex != -1) {
                double entriesRatio;
                holder.llSleepQualityLayout.setVisibility(View.GONE);
                holder.LinearLayoutActivities.setVisibility(View.VISIBLE);
                holder.LinearLayoutActivities.setOrientation(LinearLayout.VERTICAL);
                populateActivities(loggedActivityIds, false, holder);
                // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. There the graph gets a
                // ratio of about 2.2; in portrait it gets 14/9 (about 1.5556).
                if (holder.context.getResources().getConfiguration().orientation == 2) {
                    entriesRatio = 2.200000047683716d;
                } else {
                    entriesRatio = 1.5555555555555556d;
                }
                holder.cvNapGraph.setAspectRatio(entriesRatio);
                holder.nightDateLabel.setVisibility(View.VISIBLE);
                holder.llNapStatisticsLayout.setVisibility(View.VISIBLE);
                holder.linearLayoutNewDream.setVisibility(View.VISIBLE);
                // Removes notes from a previously bound nap. dreamCount restarts at 0 and ends up
                // as the number shown in dreamsValue.
                holder.linearLayoutDreams.removeAllViews();
                holder.dreamCount = 0;
                for (int i = 0; i < SleepStore.getInstance().notes.size(); i++) {
                    long noteNapId = SleepStore.getInstance().notes.get(i).napId;
                    long napRank = nap.id;
                }
                // Dream notes belong to this nap when their napId (dream_nap_id) equals nap.id. Each match adds
                // an EditText pair, title then report, made non-focusable so they display without
                // editing.
                for (int i = 0; i < SleepStore.getInstance().notes.size(); i++) {
                    if (SleepStore.getInstance().notes.get(i).napId == nap.id) {
                        holder.dreamCount++;
                        TextView tvTitle = new EditText(holder.context);
                        tvTitle.setText(SleepStore.getInstance().notes.get(i).title);
                        // API 23 and later use ContextCompat.getColor; older versions use
                        // Resources.getColor.
                        if (Build.VERSION.SDK_INT >= 23) {
                            tvTitle.setTextColor(ContextCompat.getColor(holder.context, R.color.secondary_text));
                        } else {
                            tvTitle.setTextColor(holder.context.getResources().getColor(R.color.secondary_text));
                        }
                        // View ids derive from the note's index in SleepStore.notes: the title
                        // gets 2i and the report 2i + 1, so note 3 gets 6 and 7. No two notes
                        // share an id.
                        tvTitle.setId(i * 2);
                        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                        tvTitle.setFocusable(false);
                        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        holder.linearLayoutDreams.addView(tvTitle);
                        TextView tvReport = new EditText(holder.context);
                        tvReport.setText(SleepStore.getInstance().notes.get(i).summary);
                        if (Build.VERSION.SDK_INT >= 23) {
                            tvReport.setTextColor(ContextCompat.getColor(holder.context, R.color.secondary_text));
                        } else {
                            tvReport.setTextColor(holder.context.getResources().getColor(R.color.secondary_text));
                        }
                        tvReport.setId((i * 2) + 1);
                        tvReport.setFocusable(false);
                        tvReport.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        // Both long-click listeners receive the holder, the note's index in
                        // SleepStore.notes and their own view.
                        tvTitle.setOnLongClickListener(new DreamNameLongClickListener(holder, i, tvTitle));
                        tvReport.setOnLongClickListener(new DreamDateLongClickListener(holder, i, tvReport));
                        holder.linearLayoutDreams.addView(tvReport);
                    }
                }
                // Second bindNightDate call, with position 1. It writes the date label and the
                // relative age, and runs only once SleepStore reports loaded.
                if (SleepStore.getInstance().loaded) {
                    bindNightDate(holder, nap, 1);
                }
                // Label texts containing a colon are cut at the first colon, so "Sleep time:"
                // becomes "Sleep time". Only sleepTimeLabel is checked, and all six labels are cut
                // together.
                if (holder.sleepTimeLabel.getText().toString().contains(":")) {
                    holder.sleepTimeLabel.setText(holder.sleepTimeLabel.getText().toString().split(":")[0]);
                    holder.sleepCyclesLabel.setText(holder.sleepCyclesLabel.getText().toString().split(":")[0]);
                    holder.dreamsLabel.setText(holder.dreamsLabel.getText().toString().split(":")[0]);
                    holder.remTimeLabel.setText(holder.remTimeLabel.getText().toString().split(":")[0]);
                    holder.lightTimeLabel.setText(holder.lightTimeLabel.getText().toString().split(":")[0]);
                    holder.deepTimeLabel.setText(holder.deepTimeLabel.getText().toString().split(":")[0]);
                }
                // finishMs is the end timestamp, so the total is end minus start.
                long totalDuration = nap.finishMs - nap.startMs;
                // Sleep is getLightMs() plus remMs plus deepMs, capped at the total span, and
                // awake time is whatever remains, never below 0. Light time is then recomputed as
                // sleep minus deepMs and remMs, so when the cap applies the cut comes out of light
                // time.
                long sleepDuration = Math.min(totalDuration, nap.getLightMs() + nap.remMs + nap.deepMs);
                long max = Math.max(0, totalDuration - sleepDuration);
                long lightDuration = (sleepDuration - nap.deepMs) - nap.remMs;
                // Percentages use integer division and are capped at 100; zero sleep gives 0 for
                // all three, and the loop below then raises light to 100. Example: remMs
                // 3,600,000, light 7,200,000 and deepMs 1,800,000 give sleep 12,600,000. The
                // shares are 28 + 57 + 14 = 99, so light is raised to 58.
                int remPercent = sleepDuration == 0 ? 0 : Math.min(100, Math.round(nap.remMs * 100L / sleepDuration));
                int lightPercent = sleepDuration == 0 ? 0 : Math.min(100, Math.round(100L * lightDuration / sleepDuration));
                int deepPercent = sleepDuration == 0 ? 0 : Math.min(100, Math.round(nap.deepMs * 100L / sleepDuration));
                // Adjust the light share so the three percentages add up to 100
                while (remPercent + lightPercent + deepPercent < 100) {
                    lightPercent++;
                }
                while (remPercent + lightPercent + deepPercent > 100) {
                    lightPercent--;
                }
                // Durations show as hours and zero-padded minutes, so 12,600,000 ms shows as
                // "3:30".
                holder.sleepTimeValue.setText(String.format(Locale.getDefault(),
                                                            "%d:%02d",
                                                            new Object[]{
                                                                    Integer.valueOf(toHoursMinutes(sleepDuration).first),
                                                                    Integer.valueOf(toHoursMinutes(sleepDuration).second)
                                                            }
                                                           ));
                holder.awakeTimeValue.setText(String.format(Locale.getDefault(),
                                                            "%d:%02d",
                                                            new Object[]{
                                                                    Integer.valueOf(toHoursMinutes(max).first),
                                                                    Integer.valueOf(toHoursMinutes(max).second)
                                                            }
                                                           ));
                holder.totalTimeValue.setText(String.format(Locale.getDefault(),
                                                            "%d:%02d",
                                                            new Object[]{
                                                                    Integer.valueOf(toHoursMinutes(totalDuration).first),
                                                                    Integer.valueOf(toHoursMinutes(totalDuration).second)
                                                            }
                                                           ));
                holder.sleepCyclesValue.setText(String.valueOf(nap.getCycleCount()));
                // The count of dream notes added by the loop above.
                holder.dreamsValue.setText(String.valueOf(holder.dreamCount));
                // Each phase shows its time and its share, for example "1:00 (28%)".
                holder.remTimeValue.setText(String.format(Locale.getDefault(), "%d:%02d (%d%%)", new Object[]{Integer.valueOf(toHoursMinutes(nap.remMs).first), Integer.valueOf(toHoursMinutes(nap.remMs).second), Integer.valueOf(remPercent)}));
                holder.lightTimeValue.setText(String.format(Locale.getDefault(), "%d:%02d (%d%%)", new Object[]{Integer.valueOf(toHoursMinutes(lightDuration).first), Integer.valueOf(toHoursMinutes(lightDuration).second), Integer.valueOf(lightPercent)}));
                holder.deepTimeValue.setText(String.format(Locale.getDefault(), "%d:%02d (%d%%)", new Object[]{Integer.valueOf(toHoursMinutes(nap.deepMs).first), Integer.valueOf(toHoursMinutes(nap.deepMs).second), Integer.valueOf(deepPercent)}));
                // The audio section appears only on the nap whose startMs equals the stored
                // sleepAudioStartTime (default 0).
                if (nap.startMs == this.prefs.getLong("sleepAudioStartTime", 0)) {
                    holder.llSleepAudioLayout.setVisibility(View.VISIBLE);
                    // Clear durations of recording slots that are not in use
                    for (int index = this.prefs.getInt("sleepAudioNumberOfAudioFiles", 0) + 1; index <= 6; index++) {
                        // Writes -1 for each slot above the stored file count, so a count of 2
                        // resets slots 3 to 6. Unused slots then read as -1 in the list below.
                        this.prefs.edit().putLong("sleepAudioDurationMinuteChange" + String.valueOf(index), -1).apply();
                    }
                    // Each entry pairs a slot's duration with its slot number 1–6. After sorting
                    // with FirstElementComparator, display row k shows slot soundPlayList.get(k -
                    // 1)[1], and that row's duration and dB text are read again from preferences
                    // by slot number.
                    ArrayList<long[]> soundPlayList = new ArrayList<>();
                    soundPlayList.add(new long[]{this.prefs.getLong("sleepAudioDurationMinuteChange1", -1), 1});
                    soundPlayList.add(new long[]{this.prefs.getLong("sleepAudioDurationMinuteChange2", -1), 2});
                    soundPlayList.add(new long[]{this.prefs.getLong("sleepAudioDurationMinuteChange3", -1), 3});
                    soundPlayList.add(new long[]{this.prefs.getLong("sleepAudioDurationMinuteChange4", -1), 4});
                    soundPlayList.add(new long[]{this.prefs.getLong("sleepAudioDurationMinuteChange5", -1), 5});
                    soundPlayList.add(new long[]{this.prefs.getLong("sleepAudioDurationMinuteChange6", -1), 6});
                    Collections.sort(soundPlayList, new FirstElementComparator(this));
                    // The shared MediaPlayer gets a completion listener tied to this holder,
                    // replacing any listener set by an earlier bind.
                    this.mediaPlayer.setOnCompletionListener(new SleepTrackCompletionListener(this, holder));
                    // All six play button listeners receive the same sorted list and holder.
                    holder.playButton1.setOnClickListener(new FirstTrackClickListener(this, holder, soundPlayList));
                    holder.playButton2.setOnClickListener(new SecondTrackClickListener(this, holder, soundPlayList));
                    holder.playButton3.setOnClickListener(new ThirdTrackClickListener(this, holder, soundPlayList));
                    holder.playButton4.setOnClickListener(new Audio1ToggleListener(this, holder, soundPlayList));
                    holder.playButton5.setOnClickListener(new Audio2ToggleListener(this, holder, soundPlayList));
                    holder.playButton6.setOnClickListener(new SixthTrackClickListener(this, holder, soundPlayList));
                    // Durations show as "%dh%dm" without padding, so 5,430,000 ms shows as
                    // "1h30m". dB values come from "sleepAudioSoundPressureLevel" plus the slot
                    // number and default to 0.
                    holder.audioDuration1.setText(String.format(Locale.getDefault(), "%dh%dm", new Object[]{toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(0)[1], 0L)).first, toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(0)[1], 0L)).second}));
                    holder.audioDb1.setText(String.format(Locale.getDefault(), "%d dB", new Object[]{Integer.valueOf(this.prefs.getInt("sleepAudioSoundPressureLevel" + String.valueOf((int) soundPlayList.get(0)[1]), 0))}));
                    holder.audioDuration2.setText(String.format(Locale.getDefault(), "%dh%dm", new Object[]{toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(1)[1], 0L)).first, toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(1)[1], 0L)).second}));
                    holder.audioDb2.setText(String.format(Locale.getDefault(), "%d dB", new Object[]{Integer.valueOf(this.prefs.getInt("sleepAudioSoundPressureLevel" + String.valueOf((int) soundPlayList.get(1)[1]), 0))}));
                    holder.audioDuration3.setText(String.format(Locale.getDefault(), "%dh%dm", new Object[]{toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(2)[1], 0L)).first, toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(2)[1], 0L)).second}));
                    holder.audioDb3.setText(String.format(Locale.getDefault(), "%d dB", new Object[]{Integer.valueOf(this.prefs.getInt("sleepAudioSoundPressureLevel" + String.valueOf((int) soundPlayList.get(2)[1]), 0))}));
                    holder.audioDuration4.setText(String.format(Locale.getDefault(), "%dh%dm", new Object[]{toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(3)[1], 0L)).first, toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(3)[1], 0L)).second}));
                    holder.audioDb4.setText(String.format(Locale.getDefault(), "%d dB", new Object[]{Integer.valueOf(this.prefs.getInt("sleepAudioSoundPressureLevel" + String.valueOf((int) soundPlayList.get(3)[1]), 0))}));
                    holder.audioDuration5.setText(String.format(Locale.getDefault(), "%dh%dm", new Object[]{toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(4)[1], 0L)).first, toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(4)[1], 0L)).second}));
                    holder.audioDb5.setText(String.format(Locale.getDefault(), "%d dB", new Object[]{Integer.valueOf(this.prefs.getInt("sleepAudioSoundPressureLevel" + String.valueOf((int) soundPlayList.get(4)[1]), 0))}));
                    holder.audioDuration6.setText(String.format(Locale.getDefault(), "%dh%dm", new Object[]{toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(5)[1], 0L)).first, toHoursMinutes(this.prefs.getLong("sleepAudioDurationMinuteChange" + (int) soundPlayList.get(5)[1], 0L)).second}));
                    holder.audioDb6.setText(String.format(Locale.getDefault(), "%d dB", new Object[]{Integer.valueOf(this.prefs.getInt("sleepAudioSoundPressureLevel" + String.valueOf((int) soundPlayList.get(5)[1]), 0))}));
                    // The stored file count sets how many audio rows become visible, counting from
                    // the first row. A count of 0 instead retitles the section as an empty list,
                    // and counts outside 0–6 change nothing.
                    switch (this.prefs.getInt("sleepAudioNumberOfAudioFiles", 0)) {
                        case 0:
                            ((TextView) holder.itemView.findViewById(R.id.tvSleepAudioTitle)).setText(String.format("%s: %s", holder.context.getResources().getString(R.string.str_sleep_audio), holder.context.getResources().getString(R.string.str_empty_list)));
                            break;
                        case 1:
                            holder.audioLayout1.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            holder.audioLayout1.setVisibility(View.VISIBLE);
                            holder.audioLayout2.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            holder.audioLayout1.setVisibility(View.VISIBLE);
                            holder.audioLayout2.setVisibility(View.VISIBLE);
                            holder.audioLayout3.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            holder.audioLayout1.setVisibility(View.VISIBLE);
                            holder.audioLayout2.setVisibility(View.VISIBLE);
                            holder.audioLayout3.setVisibility(View.VISIBLE);
                            holder.audioLayout4.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            holder.audioLayout1.setVisibility(View.VISIBLE);
                            holder.audioLayout2.setVisibility(View.VISIBLE);
                            holder.audioLayout3.setVisibility(View.VISIBLE);
                            holder.audioLayout4.setVisibility(View.VISIBLE);
                            holder.audioLayout5.setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            holder.audioLayout1.setVisibility(View.VISIBLE);
                            holder.audioLayout2.setVisibility(View.VISIBLE);
                            holder.audioLayout3.setVisibility(View.VISIBLE);
                            holder.audioLayout4.setVisibility(View.VISIBLE);
                            holder.audioLayout5.setVisibility(View.VISIBLE);
                            holder.audioLayout6.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                } else {
                    // In detail mode, every nap other than the recorded one hides the audio
                    // section and all six rows.
                    holder.llSleepAudioLayout.setVisibility(View.GONE);
                    holder.audioLayout1.setVisibility(View.GONE);
                    holder.audioLayout2.setVisibility(View.GONE);
                    holder.audioLayout3.setVisibility(View.GONE);
                    holder.audioLayout4.setVisibility(View.GONE);
                    holder.audioLayout5.setVisibility(View.GONE);
                    holder.audioLayout6.setVisibility(View.GONE);
                }
            } else {
                // Compact mode: no audio and no dream notes. The awake-between-naps label shows
                // only for naps whose number is not 1.
                holder.llSleepAudioLayout.setVisibility(View.GONE);
                holder.audioLayout1.setVisibility(View.GONE);
                holder.audioLayout2.setVisibility(View.GONE);
                holder.audioLayout3.setVisibility(View.GONE);
                holder.audioLayout4.setVisibility(View.GONE);
                holder.audioLayout5.setVisibility(View.GONE);
                holder.audioLayout6.setVisibility(View.GONE);
                holder.linearLayoutDreams.removeAllViews();
                if (nap.number == 1) {
                    holder.awakeBetweenNapsLabel.setVisibility(View.GONE);
                } else {
                    holder.awakeBetweenNapsLabel.setVisibility(View.VISIBLE);
                }
                // Compact rows use a flat 4:1 graph.
                holder.cvNapGraph.setAspectRatio(4.0d);
            }

            // Records which nap this holder shows. It is set for every row that passes the
            // over-limit check.
            holder.nap = nap;
            // One-sample placeholder with the value 10, drawn only by the non-live path below.
            ArrayList<Short> sampleData = new ArrayList<>();
            sampleData.add((short) 10);
            // Live binding applies only with the alarm on and no selection. For a non-repeating
            // schedule it is the first list entry; for a repeating one it is the row whose id
            // matches session 0. That row is then fed by onLongEvent instead of SleepChartTask.
            if (SleepStore.getInstance().alarmEnabled && (NapHistoryFragment.toListIndex(position) == 0 && !SleepStore.getInstance().repeatDaily || napList.get(position).id == SleepStore.getInstance().sessions.get(0).id && SleepStore.getInstance().repeatDaily) && SleepStore.getInstance().selectedLogIndex == -1) {
                SleepStore.getInstance().vibrate = true;
                // Stored so that onLongEvent can reach this row. It is assigned before the
                // listener is registered.
                this.holder = holder;
                // Registration happens only while quietMode is false, and it sets quietMode to
                // true, so later binds of the live row skip this block. Removing before adding
                // keeps the adapter in EventHub.longListeners only once. On a non-repeating
                // schedule the bound position is also stored as ringingIndex.
                if (!SleepStore.getInstance().quietMode) {
                    if (!SleepStore.getInstance().repeatDaily) {
                        SleepStore.getInstance().ringingIndex = position;
                    }
                    EventHub.longListeners.remove(this);
                    EventHub.addLongListener(this);
                    SleepStore.getInstance().quietMode = true;
                }
                // Makes the next onLongEvent load the session's stored samples instead of
                // appending one level. A StatsRefreshRunnable for this nap is then posted to run
                // after 50 ms on a Handler of the binding thread.
                this.reloadPending = true;
                new Handler().postDelayed(new StatsRefreshRunnable(this, nap), 50);
                // Returning here skips the placeholder and SleepChartTask, leaving this row's
                // graph to onLongEvent.
                return;
            }
            // Other rows draw the placeholder using the nap's start, finish and sleepDurationMs,
            // passing -1 where onLongEvent passes -2. They then hand the holder to SleepChartTask
            // through execute.
            holder.cvNapGraph.setSleepData(sampleData, nap.startMs, nap.finishMs, nap.sleepDurationMs, -1, " ");
            new SleepChartTask().execute(new NapViewHolder[]{holder});
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates item_nap_history without attaching it, because RecyclerView attaches the view
        // itself. Every viewType gets the same layout.
        return new NapViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_nap_history, viewGroup, false));
    }

    /**
     * Marks the rating prompt as answered. It clears noiseIndex and stores rateOptOut, then turns
     * the prompt into a thank-you with one close button that hides the layout.
     */
    public final void hideRateSection(final NapViewHolder holder) {
        // With noiseIndex at -1, onBindViewHolder hides the rating prompt on every later bind
        // until noiseIndex is set again.
        SleepStore.getInstance().noiseIndex = -1;
        holder.context.getSharedPreferences("sleep", Context.MODE_PRIVATE).edit().putBoolean("rateOptOut", true).apply();
        holder.rateNegativeButton.setVisibility(View.GONE);
        holder.ratePositiveButton.setText(holder.context.getResources().getString(R.string.str_close));
        holder.rateMain.setText(holder.context.getResources().getString(R.string.str_thank_you));
        // The positive button is reused as a close button. Its new listener only hides the prompt
        // layout and stores nothing.
        holder.ratePositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.rateLayout.setVisibility(View.GONE);
            }
        });
    }
}
