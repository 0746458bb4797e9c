/*
 * Shows dream journal entries in a RecyclerView, either as a collapsed list of titles or as full
 * cards with ratings, date, nap number and linked activities. Entries and the listener live in
 * static fields, so every adapter instance shares them. setEntries loads and sorts the entries,
 * updateEntries merges a new list into them with per-item notifications, and onBindViewHolder
 * fills each card from the entry and from SleepStore's sessions and logs. Edit and delete clicks
 * go back to the listener, a delete only after a confirmation dialog. onCreateViewHolder stores
 * the context that binding later reads.
 */
package app.alarm.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.dream.DreamSorter;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.DreamJournalActivity;
import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DreamJournalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only onEntryAction is called in this class: actionRemove is true for a confirmed delete and
     * false for an edit.
     */
    public interface DreamJournalListener {
        void onEntrySelected(int index);
        void onEntriesChanged();
        void onEntryAction(boolean actionRemove, DreamSorter entry);
    }

    /**
     * Static, so it is shared by all instances. It stays null until setEntries runs, and
     * getItemCount would throw a NullPointerException before then.
     */
    public static ArrayList<DreamSorter> entries = null;

    /**
     * Static and replaced by each new adapter's constructor, so callbacks from every holder go to
     * the most recently passed activity.
     */
    public static DreamJournalListener listener = null;

    public SharedPreferences prefs = null;

    /**
     * Set in onCreateViewHolder and read by onBindViewHolder for the window service, strings and
     * drawables.
     */
    public Context context = null;

    public SimpleDateFormat entryDateFormat = null;
    /**
     * Holds the sleepTime of the most recently bound entry and is overwritten on each bind.
     */
    public long entryDate = 0;

    public static class DreamViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView = null;
        public TextView contentView = null;
        public TextView napNumberView = null;
        public TextView dateView = null;

        public SeekBar pleasantnessBar = null;
        public SeekBar recallBar = null;
        public SeekBar controlBar = null;
        public SeekBar lucidityBar = null;
        public SeekBar durationBar = null;
        public SeekBar vividnessBar = null;

        public TextView pleasantnessLabel = null;
        public TextView recallLabel = null;
        public TextView controlLabel = null;
        public TextView lucidityLabel = null;
        public TextView durationLabel = null;
        public TextView vividnessLabel = null;

        public Button editButton = null;
        public Button deleteButton = null;

        public Context context = null;
        /**
         * Assigned on every bind, so the edit and delete handlers act on the entry this recycled
         * holder currently shows.
         */
        public DreamSorter entry = null;

        public CoordinatorLayout rootLayout = null;

        public LinearLayout lucidityGoalsLayout = null;
        public LinearLayout dreamsignsLayout = null;

        public LinearLayout advancedSettingsLayout = null;
        public LinearLayout associationLayout = null;

        public LinearLayout contentLayout = null;
        public LinearLayout mainLayout = null;

        public LinearLayout buttonsLayout = null;

        public DreamViewHolder(View view) {
            super(view);

            this.context = view.getContext();
            SharedPreferences prefs = this.context.getSharedPreferences("sleep", Context.MODE_PRIVATE);

            titleView = (TextView) view.findViewById(R.id.tvTitle);
            contentView = (TextView) view.findViewById(R.id.tvContent);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            napNumberView = (TextView) view.findViewById(R.id.tvNapNumber);

            pleasantnessBar = (SeekBar) view.findViewById(R.id.sbPleasantness);
            durationBar = (SeekBar) view.findViewById(R.id.sbDuration);
            lucidityBar = (SeekBar) view.findViewById(R.id.sbLucidity);
            recallBar = (SeekBar) view.findViewById(R.id.sbRecall);
            vividnessBar = (SeekBar) view.findViewById(R.id.sbVividness);
            controlBar = (SeekBar) view.findViewById(R.id.sbControl);

            pleasantnessLabel = (TextView) view.findViewById(R.id.tvPleasantness);
            durationLabel = (TextView) view.findViewById(R.id.tvDuration);
            lucidityLabel = (TextView) view.findViewById(R.id.tvLucidity);
            recallLabel = (TextView) view.findViewById(R.id.tvRecall);
            vividnessLabel = (TextView) view.findViewById(R.id.tvVividness);
            controlLabel = (TextView) view.findViewById(R.id.tvControl);

            deleteButton = (Button) view.findViewById(R.id.btDelete);
            editButton = (Button) view.findViewById(R.id.btEdit);

            buttonsLayout = (LinearLayout) view.findViewById(R.id.llButtons);

            associationLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutAssociation);
            contentLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutContent);
            mainLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutMain);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEntryAction(false, entry);
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The dialog uses the holder's view context. Only the positive button acts;
                    // the negative button just dismisses.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.str_confirmation_required));
                    builder.setMessage(context.getResources().getString(R.string.str_are_you_sure));
                    builder.setNegativeButton(android.R.string.no, null);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (listener != null) {
                                listener.onEntryAction(true, entry);
                                // sleepTooShort is set only when a listener was present to take
                                // the delete.
                                SleepStore.getInstance().sleepTooShort = true;
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });

            rootLayout = (CoordinatorLayout) view.findViewById(R.id.CoordinatorLayoutDreamJournal);

            lucidityGoalsLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutLucidityGoals);
            dreamsignsLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutDreamsigns);
            advancedSettingsLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutAdvancedDreamSettings);

            // the bars only display values, so all touches are consumed
            pleasantnessBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    return true;
                }
            });
            durationBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    return true;
                }
            });
            lucidityBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    return true;
                }
            });
            recallBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    return true;
                }
            });
            vividnessBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    return true;
                }
            });
            controlBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    return true;
                }
            });
        }
    }

    /**
     * The activity goes into the static listener and replaces any earlier one.
     */
    public DreamJournalAdapter(DreamJournalActivity listenerActivity) {
        super();
        listener = listenerActivity;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.prefs = recyclerView.getContext().getSharedPreferences("sleep", Context.MODE_PRIVATE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        DreamViewHolder dreamHolder = (DreamViewHolder) holder;

        DisplayMetrics outMetrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(outMetrics);

        // Each card's root is set to the full display width in pixels, with its height wrapping
        // the content.
        dreamHolder.rootLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(outMetrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));

        final DreamSorter entry = entries.get(position);
        dreamHolder.entry = entry;
        dreamHolder.titleView.setText(entry.title);

        if (DreamJournalActivity.showAsList) {
            // In list mode a tap on the card goes to DreamJournalClickListener. In card mode the
            // listener is cleared, so a recycled holder keeps no tap handler from list mode.
            dreamHolder.mainLayout.setOnClickListener(new DreamJournalClickListener(this, dreamHolder));
        } else {
            dreamHolder.mainLayout.setOnClickListener(null);
        }

        if (DreamJournalActivity.showAsList) {
            // List mode hides the details and empties both activity layouts, so a holder later
            // rebound in card mode starts without stale rows.
            dreamHolder.buttonsLayout.setVisibility(View.GONE);
            dreamHolder.associationLayout.setVisibility(View.GONE);
            dreamHolder.contentLayout.setVisibility(View.GONE);
            dreamHolder.advancedSettingsLayout.setVisibility(View.GONE);
            dreamHolder.dreamsignsLayout.removeAllViews();
            dreamHolder.lucidityGoalsLayout.removeAllViews();
        } else {

            dreamHolder.buttonsLayout.setVisibility(View.VISIBLE);
            dreamHolder.associationLayout.setVisibility(View.VISIBLE);
            dreamHolder.contentLayout.setVisibility(View.VISIBLE);
            dreamHolder.advancedSettingsLayout.setVisibility(View.VISIBLE);
            // The ratings section is hidden only when all six values are 0. A single non-zero
            // rating, such as recall 10, keeps it visible with the other bars at 0.
            if ( (entry.pleasantness == 0) &&
                    (entry.recall == 0) &&
                    (entry.lucidity == 0) &&
                    (entry.control == 0) &&
                    (entry.vividness == 0) &&
                    (entry.subjectiveDuration == 0)) {
                dreamHolder.advancedSettingsLayout.setVisibility(View.GONE);
            }

            dreamHolder.contentView.setText(entry.summary);
            dreamHolder.pleasantnessBar.setProgress(entry.pleasantness);
            dreamHolder.recallBar.setProgress(entry.recall);
            dreamHolder.lucidityBar.setProgress(entry.lucidity);
            dreamHolder.controlBar.setProgress(entry.control);
            dreamHolder.vividnessBar.setProgress(entry.vividness);
            dreamHolder.durationBar.setProgress(entry.subjectiveDuration);

            // Five ratings show as percentages and the duration as minutes: pleasantness 75 reads
            // "75%", and subjectiveDuration 20 reads "20m".
            dreamHolder.pleasantnessLabel.setText(String.format(Locale.getDefault(), "%d%%", entry.pleasantness));
            dreamHolder.recallLabel.setText(String.format(Locale.getDefault(), "%d%%", entry.recall));
            dreamHolder.lucidityLabel.setText(String.format(Locale.getDefault(), "%d%%", entry.lucidity));
            dreamHolder.controlLabel.setText(String.format(Locale.getDefault(), "%d%%", entry.control));
            dreamHolder.vividnessLabel.setText(String.format(Locale.getDefault(), "%d%%", entry.vividness));
            dreamHolder.durationLabel.setText(String.format(Locale.getDefault(), "%dm", entry.subjectiveDuration));


            Locale locale = Resources.getSystem().getConfiguration().locale;

            // The date pattern depends only on the first two letters of the system language. "en"
            // gives month/day/year and every other language gives day.month.year, both in the
            // system locale.
            String significantLanguage = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0, 2);
            if (significantLanguage.equals("en")) {
                entryDateFormat = new SimpleDateFormat("MM/dd/yyyy", locale);
            }
            else {
                entryDateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
            }


            // The nap number starts as "not set" and is replaced only when a session's
            // id equals the entry's napId. If several sessions match, the last one wins.
            dreamHolder.napNumberView.setText(dreamHolder.context.getResources().getString(R.string.str_not_set));

            entryDate = entry.sleepTime;

            SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy hh:mm:ss", locale);

            for(int i=0; i<SleepStore.getInstance().sessions.size(); i++)
            {
                if(SleepStore.getInstance().sessions.get(i).id == entry.napId)
                {
                    dreamHolder.napNumberView.setText(String.valueOf(SleepStore.getInstance().sessions.get(i).number));
                }
            }
            // sleepTime plus 122400000 ms (34 hours) is compared with today's date in the same
            // pattern, and a match shows "last night". For a sleepTime at 22:00, adding 34 hours
            // reaches 08:00 two calendar days later, so the label appears on that day.
            if (entryDateFormat.format(entryDate + 122400000L).equals(entryDateFormat.format(System.currentTimeMillis()))) {
                dreamHolder.dateView.setText(this.context.getResources().getString(R.string.str_last_night));

            }
            if (entryDateFormat.format(entryDate + 122400000L).equals(entryDateFormat.format(System.currentTimeMillis()))) {

                dreamHolder.dateView.setText(this.context.getResources().getString(R.string.str_last_night));
            }
            else {
                // Otherwise the date shown is sleepTime plus 86400000 ms (one day), so a sleepTime
                // at 22:00 shows the next day's date. Formatting uses the default time zone.
                dreamHolder.dateView.setText(entryDateFormat.format(entryDate + 86400000L));
            }

            // The rows take the page's dark theme from the item view's context.
            LayoutInflater inflater = LayoutInflater.from(dreamHolder.itemView.getContext());

            // Both layouts are emptied and hidden before filling, so rebinding a recycled holder
            // does not stack rows from an earlier entry. Each layout reappears only if at least
            // one row goes into it.
            dreamHolder.lucidityGoalsLayout.removeAllViews();
            dreamHolder.dreamsignsLayout.removeAllViews();

            dreamHolder.lucidityGoalsLayout.setVisibility(View.GONE);
            dreamHolder.dreamsignsLayout.setVisibility(View.GONE);

            if(!DreamJournalActivity.showAsList){
                // Each SleepStore log is matched against dildTriggers, a comma-separated list of
                // activity ids. With "3,7", a log whose activityId is 7 is found at index 1 and
                // gets a row. The match is on exact strings, so "3, 7" would miss id 7 because of
                // the space.
                for (int i = 0; i < SleepStore.getInstance().logs.size(); i++) {
                    if(entry.dildTriggers != null) {
                        List<String> selectedActivitiesList = Arrays.asList(entry.dildTriggers.split(","));
                        int position2 = selectedActivitiesList.indexOf(String.valueOf(SleepStore.getInstance().logs.get(i).activityId));

                        if(position2!=-1) {
                            // Because the row is inflated with a null parent, the layout
                            // attributes on its root are not applied.
                            View viewInflated = inflater.inflate(R.layout.item_activity_added, null);
                            ((TextView) viewInflated.findViewById(R.id.tvActivityTitle)).setText(SleepStore.getInstance().logs.get(i).title);
                            ((TextView) viewInflated.findViewById(R.id.tvActivityDescription)).setText(SleepStore.getInstance().logs.get(i).detail);
                            ((ImageView) viewInflated.findViewById(R.id.ivActivityIcon)).setImageDrawable(ContextCompat.getDrawable(this.context, this.context.getResources().getIdentifier("drawable/" + SleepStore.getInstance().logs.get(i).icon, null, this.context.getPackageName())));

                            // Category 1 rows go under dreamsigns and category 2 rows under
                            // lucidity goals. A row of any other category is inflated but never
                            // added.
                            switch (SleepStore.getInstance().logs.get(i).category) {

                                case 1:
                                    dreamHolder.dreamsignsLayout.setVisibility(View.VISIBLE);
                                    dreamHolder.dreamsignsLayout.addView(viewInflated);
                                    break;
                                case 2:
                                    dreamHolder.lucidityGoalsLayout.setVisibility(View.VISIBLE);
                                    dreamHolder.lucidityGoalsLayout.addView(viewInflated);
                                    break;
                            }
                        }
                    }
                }
            }

        }

    }


    public ArrayList<DreamSorter> getEntries() {
        return entries;
    }

    public void removeEntry(DreamSorter entry) {
        // The entry must be present: indexOf returns -1 otherwise, and remove(-1) throws
        // IndexOutOfBoundsException. No notification is sent, so the caller has to update the
        // view.
        int index = entries.indexOf(entry);
        entries.remove(index);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Turns entries into newList in three passes, matching items by equals and sending a
     * notification for each change. For entries [A,B,C] and newList [C,A,D], pass one removes B to
     * give [A,C], pass two inserts D at 2 to give [A,C,D], and pass three moves A from 0 to 1 to
     * give [C,A,D].
     */
    public void updateEntries(ArrayList<DreamSorter> newList) {

        // Walking backwards keeps the indexes of not-yet-visited items valid after each removal.
        for (int i = (entries.size() - 1); i >= 0; i--) {

            DreamSorter entry = entries.get(i);
            if (!newList.contains(entry)) {

                entry = entries.remove(i);

                notifyItemRangeRemoved(i, 1);
            }
        }

        int size = newList.size();

        for (int i = 0; i < size; i++) {

            DreamSorter entry = newList.get(i);
            if (!entries.contains(entry)) {

                // Each missing entry is inserted at its index in newList, so it lands close to its
                // final place before the move pass.
                entries.add(i, entry);

                notifyItemInserted(i);
            }
        }

        int i = newList.size();
        // Working from the end, each entry that sits at a different index than in newList is
        // removed and reinserted at the newList index, with a move notification.
        while (--i >= 0) {

            DreamSorter entry = newList.get(i);
            int fromPosition = entries.indexOf(entry);
            if (fromPosition >= 0 && fromPosition != i) {
                entry = entries.remove(fromPosition);
                entries.add(i, entry);

                notifyItemMoved(fromPosition, i);
            }
        }
    }

    public void setEntries(ArrayList<DreamSorter> logs) {

        // Because this is a copy, later changes to the caller's list do not reach entries.
        entries = new ArrayList<>(logs);


        // The first sort runs with SleepStore's filter emptied and the second with the filter
        // restored. Collections.sort is stable, so entries that the second pass ranks equal keep
        // the order the first pass gave them.
        String filter = SleepStore.getInstance().filter;
        SleepStore.getInstance().filter = "";
        Collections.sort(entries, new DreamSorter());
        SleepStore.getInstance().filter = filter;

        Collections.sort(entries, new DreamSorter());

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Storing the parent's context here is what gives onBindViewHolder a non-null context.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_dream_journal, parent, false);
        return new DreamViewHolder(view);
    }
}
