/*
 * Shows the nap history in a RecyclerView. A tap opens one nap in a details panel or, for older
 * days, lists that day's naps; a long press offers delete and include or exclude actions; a dialog
 * adds a nap by hand. Shared state lives in the SleepStore singleton and in NapHistoryAdapter's
 * static napList, which holds the rows the adapter draws, while sessions is the stored list. On
 * every touch event the touch listener writes the pressed row's adapter position to sessionIndex
 * and its mapped sessions index to sessionCount, and the menu and delete code read them
 * afterwards. repeatDaily marks the day view and a selectedLogIndex other than -1 marks the
 * details view; onResume resets both.
 */
package app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.NapHistoryAdapter;
import app.badge.BadgeCountTask;
import app.database.SleepDatabase;
import app.dream.DreamDetail;
import app.sleep.alarm.SleepStore;
import app.util.EventHub;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.briteria.customviews.SleepDataView;
import com.briteria.pro.R;
import com.briteria.services.WakefulnessService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Most collaborators are public static fields, so the static helpers deleteSelectedNap,
 * toListIndex, showStoredRows and saveManualNap reach whichever list, button and callbacks the
 * latest fragment instance stored. Until onViewCreated and onAttach run, those fields are null.
 */
public class NapHistoryFragment extends Fragment {

    /**
     * Opened on the private "sleep" preferences in onCreate, or lazily in deleteSelectedNap when
     * that static method runs before any onCreate. The add-nap dialog keeps its last deep and REM
     * percentages here as defaults.
     */
    public static SharedPreferences preferences;
    public Vibrator vibrator = null;
    public ViewTreeObserver.OnScrollChangedListener scrollListener = null;

    /**
     * Texts of the add-nap dialog, assigned again each time the dialog opens; the seek bar
     * listeners write through them.
     */
    public TextView durationText = null, awakeTimeText = null, deepSleepText = null, remSleepText = null, napStartText = null, napFinishText = null;

    /**
     * Written by the add-nap dialog's seek bar listeners and read by its OK button. The times are
     * epoch milliseconds; the percentages are whole percents, and the two bars keep their sum at
     * or below 100.
     */
    public static long manualStartTime, manualEndTime;
    public static int deepPercent, remPercent;

    public NapHistoryAdapter napAdapter = null;
    /**
     * Static so the static helpers can notify its adapter; it is null until onViewCreated assigns
     * it.
     */
    public static RecyclerView napListView;

    public LinearLayout pathLayout = null, monthLayout = null, detailsLayout = null, backLayout = null;

    /**
     * Index into nightSummaries of the pressed nap's night, found in onCreateContextMenu and read
     * by the include and exclude actions; it keeps its last value when no night matches.
     */
    public int selectedMenuIndex = 0;

    public static Menu contextMenu;

    /**
     * Guards the one-time load of sessions, notes and night summaries in onViewCreated. It
     * survives recreation through the saved-state key, so a restored fragment skips that load.
     */
    public boolean firstLoadDone = false;

    /**
     * Static so deleteSelectedNap can hide it; it is hidden when there are no sessions or a nap is
     * selected.
     */
    public static FloatingActionButton addNapButton;

    /**
     * Host activity, cast in onAttach; the path link and the delete flow report back through it.
     */
    public static NapHistoryCallbacks callbacks;

    public LinearLayoutManager layoutManager = null;
    /**
     * True while the list is dragged or settling, false once the scroll state turns idle.
     */
    public boolean isScrolling;

    /**
     * onNapsDeleted fires only from a delete with restart true, so deleting a whole day reports
     * once.
     */
    public interface NapHistoryCallbacks {
        void onPathClicked();
        void onNapsDeleted();
    }

    /**
     * Returns the static list view, which is null before the first onViewCreated.
     */
    public RecyclerView getNapList() {
        return napListView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_nap_history, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // onCreate follows onAttach, so getContext is available for both lookups.
        preferences = getContext().getSharedPreferences("sleep", Context.MODE_PRIVATE);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Read back in onViewCreated, so a recreated fragment does not repeat its first load.
        outState.putBoolean("firstLoadComplete", firstLoadDone);
    }

    /**
     * Index 1 toggles the month panel and index 2 the details panel; any other index leaves both
     * unchanged. GONE also frees the panel's layout space.
     */
    public void setPanelVisible(boolean visible, int index) {
        switch (index) {
            case 1:
                if (visible) {
                    monthLayout.setVisibility(View.VISIBLE);
                } else {
                    monthLayout.setVisibility(View.GONE);
                }
                break;

            case 2:
                if (visible) {
                    detailsLayout.setVisibility(View.VISIBLE);
                } else {
                    detailsLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Delete a nap and all its data.
     *
     * @param context Context
     * @param restart Whether to refresh the badge, notify the callbacks and show a confirmation toast.
     */
    public static void deleteSelectedNap(Context context, boolean restart) {

        // Works on sessions.get(sessionCount), the stored nap, and on sessionIndex, its row in the
        // list, so the caller must set both first, as the touch listener and the delete menu do.
        // The steps detach the nap's notes, drop its data table, renumber the day's other naps and
        // drop its overview row. Then the store reloads and napList is rebuilt before the list is
        // notified.
        boolean isSpeech = false;

        // Naps whose creationDate has no audio file are handled as speech. Together with level 1 below,
        // this decides whether the whole night row is removed.
        if (!SleepDataView.hasAudioFile(SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).creationDate)) {
            isSpeech = true;
        }

        // Kept before the reloads below, which change what sessionCount points at; it reopens the
        // drilled-in day list after the deletion.
        long startTime = SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).startMs;

        // Notes attached to this nap have their nap id set to the negated id, so they no longer
        // match any nap.
        for (int i = 0; i < SleepStore.getInstance().notes.size(); i++) {
            if (SleepStore.getInstance().notes.get(i).napId
                    == SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).id) {
                SleepDatabase.getInstance(context)
                        .setDreamNapId(SleepStore.getInstance().notes.get(i).dreamId,
                                (SleepStore.getInstance().notes.get(i).napId * -1L));
            }
        }

        // Delete sleep data
        try {
            // Each database step sits in its own try block that ignores failures, so a failure in
            // one step does not stop the rest of the cleanup.
            SleepDatabase.getInstance(context).dropTable(
                    SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).path);

        } catch (Exception e) {}

        // The date and nap number are captured now because the renaming and reloads below change
        // the stored entries.
        String date = SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).creationDate;
        int level = SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).number;

        // If the deleted nap is before the selected one, then shift selected
        // to compensate for one less item in the recyclerview.
        if (SleepStore.getInstance().sessionIndex < SleepStore.getInstance().selectedLogIndex) {
            SleepStore.getInstance().selectedLogIndex--;
        }

        // Rename data file names for all naps that occurred on same day
        for (int i = SleepStore.getInstance().sessionCount - 1; i >= 0; i--) {
            // Scans from just above the deleted nap's index down to zero, so only entries listed
            // before it with the same date are renumbered; entries after it keep their numbers.
            if (SleepStore.getInstance().sessions.get(i).creationDate
                    .equals(SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).creationDate)) {
                // Example: a nap numbered 3 on the same date becomes 2, and its table is renamed
                // to "sd_" plus the date plus "_2", with every dot turned into an underscore by
                // the next line.
                String temp = "sd_" + date + "." + (SleepStore.getInstance().sessions.get(i).number - 1);
                temp = temp.replaceAll("\\.", "_");
                try {
                    SleepDatabase.getInstance(context).renameTable(
                            SleepStore.getInstance().sessions.get(i).path, temp);
                } catch (Exception e) {}

                try {
                    // The new number and table name are stored under the nap's id. setSessionName
                    // leaves the store's session name at the last table renamed, the one at the
                    // lowest index.
                    SleepDatabase.getInstance(context).updateSleepDataNumber(
                            SleepStore.getInstance().sessions.get(i).number - 1,
                            SleepStore.getInstance().sessions.get(i).id, temp);
                    SleepStore.getInstance().setSessionName(temp);
                } catch (Exception e) {}
            }
        }

        // Delete overview row
        try {
            SleepDatabase.getInstance(context).deleteRow("SleepDataOverview",
                    SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).id);
        } catch (Exception e) {}

        // When the deleted nap was number 1 and the speech case applies, the night's NightOverview
        // row is deleted and sessions reload; otherwise the day's stats are saved again with mode
        // 1.
        if (level == 1 && isSpeech) {
            // The date with dots replaced by underscores is the form stored in date_of_night, the
            // same form onCreateContextMenu compares against.
            SleepDatabase.getInstance(context).getWritableDatabase().execSQL("DELETE FROM  NightOverview "
                    + "WHERE date_of_night = ?", new Object[]{date.replace(".", "_")});

            SleepStore.getInstance().loadSessions(context);
        } else {
            SleepStore.getInstance().saveSessionStats(context, date, 1);
        }

        // Night summaries and logs reload after the row changes, so napList below is built from
        // the updated store.
        SleepStore.getInstance().loadNightSummaries(context);
        SleepStore.getInstance().loadLogs(context);

        // In the drilled-in day view, getLogs is given the deleted nap's start time to rebuild
        // that day, as a tap on an older day does; otherwise 0L rebuilds the full history.
        if (SleepStore.getInstance().repeatDaily) {
            NapHistoryAdapter.napList = SleepStore.getInstance().getLogs(startTime);
        } else {
            NapHistoryAdapter.napList = SleepStore.getInstance().getLogs(0L);
        }

        if (napListView != null) {
            // The removal is announced at the old row, then every row from 0 is rebound, because
            // renumbering changed the day's other rows as well.
            napListView.getAdapter().notifyItemRemoved(SleepStore.getInstance().sessionIndex);
        }

        if (napListView != null) {
            napListView.getAdapter().notifyItemRangeChanged(0, NapHistoryAdapter.napList.size());
        }

        // restart is false for every nap but the last when a whole day is deleted, so the badge
        // task, the callback and the toast run once per delete action.
        if (restart) {
            new BadgeCountTask().execute(context);

            if (callbacks != null) {
                callbacks.onNapsDeleted();
            }

            // Show deletion message
            Toast toast = Toast.makeText(context, context.getResources()
                            .getString(R.string.str_deleted),
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        // A final reload after the stats and badge work; the size check below reads its result.
        SleepStore.getInstance().loadSessions(context);

        // new Handler() binds to the calling thread's looper, so this method must run on a looper
        // thread such as the main thread. The runnable runs one second later.
        new Handler().postDelayed(new SharedPrefsTaskRunnable(), 1000);

        if (SleepStore.getInstance().sessions.size() == 0) {
            // With no sessions left, the add button is hidden, because the add dialog places a
            // manual nap after sessions.get(0) and needs that entry.
            addNapButton.hide();
        }

        // Filled here when no fragment has run onCreate yet, since this static method can be
        // called without one.
        if (preferences == null) {
            preferences = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        }

        // Restarts the wakefulness service when its preference is on.
        if (preferences.getBoolean("wakefulnessIndicator", false)) {
            context.startService(new Intent(context, WakefulnessService.class));
        }
    }

    /**
     * Take a position within the RecyclerView and return the corresponding index used when
     * interacting with the sessions List.
     */
    public static int toListIndex(int position) {

        // Returns 0 for a null list, for a list of zero or one rows, or for position -1, which
        // means no adapter position. In the drilled-in day view, rows already match napList
        // indices, so the position is returned as is.
        if (NapHistoryAdapter.napList == null) {
            return 0;
        }

        if (NapHistoryAdapter.napList.size() <= 1) {
            return 0;
        }

        if (position == -1) {
            return 0;
        }

        if (SleepStore.getInstance().repeatDaily) {
            return position;
        }

        // Check if nap was recorded within the max age
        long localMs = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(
                System.currentTimeMillis())) % (24 * 60 * 60 * 1000);
        // localMs is the number of milliseconds past local midnight now, so ageMs here is the
        // epoch time of today's local midnight.
        long ageMs = (System.currentTimeMillis() - localMs);
        // Reads sessions at index number + position - 1, with number taken from
        // sessions.get(position); that entry's start time dates the day being checked.
        long thisSessionStartMs =
                SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessions.get(position).number
                        + position - 1).startMs;
        long startLocalMs = (thisSessionStartMs + TimeZone.getDefault().getOffset(thisSessionStartMs)) % (24 * 60 * 60 * 1000);
        // Subtracting that day's own local midnight leaves whole days between the two midnights; a
        // nap from yesterday leaves one day's worth of milliseconds.
        ageMs = ageMs - (thisSessionStartMs - startLocalMs);
        // Days older than maxWeekStart are shown without the per-day reversal, so the row position
        // is already the list index.
        if (ageMs > SleepStore.getInstance().maxWeekStart * (24 * 60 * 60 * 1000)) {
            return position;
        }

        // Finds the first row with the same creationDate. Its number, the level, is used as the
        // row count of that day's group in the formula below.
        int start = 0;
        int level = 0;
        String kind = NapHistoryAdapter.napList.get(position).creationDate;
        for (int i = 0; i < NapHistoryAdapter.napList.size(); i++) {
            if (NapHistoryAdapter.napList.get(i).creationDate.equals(kind)) {
                start = i;
                level = NapHistoryAdapter.napList.get(i).number;
                break;
            }
        }

        // Mirrors the row inside the day's group: with start 4 and level 3, rows 4, 5 and 6 map to
        // indices 6, 5 and 4.
        return start + (level - 1) - (position - start);
    }

    /**
     * Each resume returns to the full history: selection and drill-in are cleared and napList is
     * rebuilt. Then a nap just saved by saveManualNap, which sets sleepActive and reminderEnabled,
     * is opened in the details panel.
     */
    @Override
    public void onResume() {

        super.onResume();

        SleepStore.getInstance().loadSessions(getContext());

        SleepStore.getInstance().selectedLogIndex = -1;

        SleepStore.getInstance().repeatDaily = false;

        NapHistoryAdapter.napList = SleepStore.getInstance().getLogs(0L);

        if (napListView != null) {
            napListView.getAdapter().notifyDataSetChanged();
        }

        if (NapHistoryAdapter.napList != null) {
            // sleepActive, set by saveManualNap, or an empty list triggers a second reload;
            // sleepActive is cleared so this runs once per saved nap.
            if (SleepStore.getInstance().sleepActive || NapHistoryAdapter.napList.size() == 0) {
                SleepStore.getInstance().loadSessions(getContext());

                NapHistoryAdapter.napList = SleepStore.getInstance().getLogs(0L);
                napListView.getAdapter().notifyDataSetChanged();
                SleepStore.getInstance().sleepActive = false;

                if (SleepStore.getInstance().reminderEnabled) {
                    if (SleepStore.getInstance().sessions.size() > 0) {
                        SleepStore.getInstance().reminderEnabled = false;
                        SleepStore.getInstance().loaded = true;
                        // For a recent day, sessions.get(0).number - 1 is the row where
                        // toListIndex places sessions.get(0): with start 0 and level n, row n - 1
                        // maps to index 0. selectLatest makes selectNap show sessions.get(0)
                        // directly.
                        selectNap(SleepStore.getInstance().sessions.get(0).number - 1, true);
                        // After selectNap the list holds one row, so toListIndex(0) returns 0 and
                        // the scroll below goes to the top.
                        backLayout.setVisibility(View.VISIBLE);

                        ((LinearLayoutManager) napListView.getLayoutManager()).scrollToPositionWithOffset(toListIndex(0), 0);
                        addNapButton.hide();
                    }
                }
            }
        }

        // Counts number 1 sessions, which are the first naps of their days, until reaching the
        // noiseIndex-th one. soundIndex is that nap's index plus one.
        if (SleepStore.getInstance().noiseIndex > 0) {
            int count = SleepStore.getInstance().noiseIndex;
            for (int i = 0; i < SleepStore.getInstance().sessions.size(); i++) {
                if (SleepStore.getInstance().sessions.get(i).number == 1) {
                    count--;

                    if (count == 0) {
                        SleepStore.getInstance().soundIndex =
                                SleepStore.getInstance().sessions.indexOf(SleepStore.getInstance()
                                        .sessions.get(i)) + 1;
                        break;
                    }
                }
            }
        }

        // selectedLogIndex is -1 here unless the block above selected the new nap, so the button
        // stays visible only on a history that is not empty and has no nap selected.
        if (SleepStore.getInstance().sessions.size() == 0) {
            addNapButton.hide();
        } else if (SleepStore.getInstance().selectedLogIndex != -1) {
            addNapButton.hide();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Stops playback only when stopAudio is set and the adapter's player is playing, clearing the
     * six track flags and rebinding the rows. Then it paints the highlight of every attached row
     * transparent.
     */
    public void clearSelection(boolean stopAudio) {
        if (napListView == null) {
            return;
        }

        if (stopAudio) {
            if (((NapHistoryAdapter) napListView.getAdapter()).mediaPlayer != null) {
                if (((NapHistoryAdapter) napListView.getAdapter()).mediaPlayer.isPlaying()) {
                    ((NapHistoryAdapter) napListView.getAdapter()).mediaPlayer.stop();
                    NapHistoryAdapter.isAudioPlaying = false;

                    NapHistoryAdapter.track1Playing = false;
                    NapHistoryAdapter.track2Playing = false;
                    NapHistoryAdapter.track3Playing = false;
                    NapHistoryAdapter.track4Playing = false;
                    NapHistoryAdapter.track5Playing = false;
                    NapHistoryAdapter.track6Playing = false;

                    napListView.getAdapter().notifyDataSetChanged();
                }
            }
        }

        for (int i = 0; i < napListView.getChildCount(); i++) {
            if (napListView == null) {
                break;
            }

            if (napListView.getChildAt(i) != null) {
                if (napListView.getChildAt(i).findViewById(R.id.llHighlight) != null) {
                    // getContext is null once the fragment is detached, and in that case the color
                    // lookup is skipped.
                    if (getContext() != null) {
                        napListView.getChildAt(i).findViewById(R.id.llHighlight).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                    }
                }
            }
        }
    }

    /**
     * Relies on sessionIndex and sessionCount, which the touch listener has already set for the
     * pressed row. It finds that row's night among nightSummaries by matching its creationDate,
     * with dots turned into underscores, against dateOfNight, then shows only the include item or
     * only the exclude item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        // The activity adds its own items first; this fragment's items are inflated into the same
        // menu after them.
        getActivity().onCreateContextMenu(menu, view, menuInfo);

        contextMenu = menu;

        getActivity().getMenuInflater().inflate(R.menu.context_menu_nap_history, menu);

        // Get current index
        for (int i = 0; i < SleepStore.getInstance().nightSummaries.size(); i++) {
            // In the drilled-in day, sessionIndex indexes napList directly; otherwise sessionCount
            // is the mapped index into sessions.
            if (SleepStore.getInstance().repeatDaily) {
                if (NapHistoryAdapter.napList.get(SleepStore.getInstance().sessionIndex).creationDate
                        .replace(".", "_").equals(
                        SleepStore.getInstance().nightSummaries.get(i).dateOfNight)) {
                    selectedMenuIndex = i;
                    break;
                }
            } else {
                if (SleepStore.getInstance().sessions
                        .get(SleepStore.getInstance().sessionCount).creationDate.replace(".", "_").equals(
                        SleepStore.getInstance().nightSummaries.get(i).dateOfNight)) {
                    selectedMenuIndex = i;
                    break;
                }
            }
        }

        // Disable the appropriate item
        switch (SleepStore.getInstance().nightSummaries.get(selectedMenuIndex).includeNight) {
            // includeNight 0 offers include and 1 offers exclude; any other value leaves both
            // items as the menu resource sets them.
            case 0:
                contextMenu.findItem(R.id.menu_include_night).setVisible(true);
                contextMenu.findItem(R.id.menu_exclude_night).setVisible(false);
                break;
            case 1:
                contextMenu.findItem(R.id.menu_include_night).setVisible(false);
                contextMenu.findItem(R.id.menu_exclude_night).setVisible(true);
                break;
        }
    }

    /**
     * Binds the views, restores the panels for the drilled-in and details states, and wires the
     * add dialog, the path link, and the scroll and touch listeners. The scroll-changed listener
     * built here is attached only later, by the touch listener's first intercepted event.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            firstLoadDone = savedInstanceState.getBoolean("firstLoadComplete");
        }

        if (!firstLoadDone) {
            // onResume reloads sessions and rebuilds napList on every resume, so of this one-time
            // step only the notes and night summaries are not loaded again there.
            SleepStore.getInstance().loadSessions(getActivity());

            NapHistoryAdapter.napList =
                    SleepStore.getInstance().getLogs(0L);

            SleepStore.getInstance().loadNotes(getActivity());

            SleepStore.getInstance().loadNightSummaries(getActivity());

            firstLoadDone = true;
        }

        addNapButton = (FloatingActionButton) view.findViewById(R.id.btnAddNap);
        napListView = (RecyclerView) view.findViewById(R.id.rvNapHistory);
        pathLayout = (LinearLayout) view.findViewById(R.id.llPath);
        backLayout = (LinearLayout) view.findViewById(R.id.llBack);

        // The back link reappears when the view is rebuilt while a day is drilled into or a nap is
        // selected.
        if (SleepStore.getInstance().repeatDaily || SleepStore.getInstance().selectedLogIndex != -1) {
            backLayout.setVisibility(View.VISIBLE);
        }

        // One typeface loaded from assets is applied to the path, title and delimiter texts.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/FuturaStd-Light.otf");

        TextView pathText = (TextView) view.findViewById(R.id.tvPath);
        pathText.setTypeface(font);

        TextView overviewTitleText = (TextView) view.findViewById(R.id.tvOverview);
        overviewTitleText.setTypeface(font);

        TextView napDetailsTitleText = (TextView) view.findViewById(R.id.tvMonth);
        napDetailsTitleText.setTypeface(font);

        TextView selectNapText = (TextView) view.findViewById(R.id.tvNapDetails);
        selectNapText.setTypeface(font);

        TextView overviewDelimiterText = (TextView) view.findViewById(R.id.tvDelimiter);
        overviewDelimiterText.setTypeface(font);

        TextView detailsDelimiterOneText = (TextView) view.findViewById(R.id.tvDelimiterOne);
        detailsDelimiterOneText.setTypeface(font);

        TextView detailsDelimiterTwoText = (TextView) view.findViewById(R.id.tvDelimiterTwo);
        detailsDelimiterTwoText.setTypeface(font);

        monthLayout = (LinearLayout) view.findViewById(R.id.llMonthView);
        detailsLayout = (LinearLayout) view.findViewById(R.id.llNapDetails);

        if (SleepStore.getInstance().repeatDaily) {
            setPanelVisible(true, 1);
        }

        if (SleepStore.getInstance().selectedLogIndex != -1) {
            setPanelVisible(true, 2);
        }

        // Opens a dialog for a nap entered by hand. The awake bar sets the start after the newest
        // session's finish, the duration bar sets the finish, and two percentage bars split the
        // nap into deep and REM; OK saves it through saveManualNap.
        addNapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View addNapView = inflater.inflate(R.layout.dialog_add_nap_manually, null);

                AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(addNapView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The chosen percentages become the defaults of the next dialog.
                                preferences.edit().putInt("napDeepPercentage", deepPercent).apply();
                                preferences.edit().putInt("napRemPercentage", remPercent).apply();

                                saveManualNap(getContext(), manualStartTime, manualEndTime, deepPercent, remPercent);

                                // onResume reloads the list and, through the flags saveManualNap
                                // sets, opens the new nap in the details panel.
                                onResume();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        })
                        .create();
                dialog.show();

                final SeekBar durationSeekBar = (SeekBar) addNapView.findViewById(R.id.sbNapDuration);
                final SeekBar awakeureTimeSeekBar = (SeekBar) addNapView.findViewById(R.id.sbAwakeTime);
                final SeekBar deepSleepSeekBar = (SeekBar) addNapView.findViewById(R.id.sbPercentageDeepSleep);
                final SeekBar remSleepSeekBar = (SeekBar) addNapView.findViewById(R.id.sbPercentageRemSleep);

                durationText = (TextView) addNapView.findViewById(R.id.tvNapDurationProgress);
                awakeTimeText = (TextView) addNapView.findViewById(R.id.tvAwakeTimeProgress);
                deepSleepText = (TextView) addNapView.findViewById(R.id.tvPercentageDeepSleepProgress);
                remSleepText = (TextView) addNapView.findViewById(R.id.tvPercentageRemSleepProgress);
                napStartText = (TextView) addNapView.findViewById(R.id.tvNapStart);
                napFinishText = (TextView) addNapView.findViewById(R.id.tvNapFinish);

                durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Each duration step is 5 minutes, counted from the start the awake bar
                        // set: progress 18 ends the nap 90 minutes after manualStartTime.
                        manualEndTime = manualStartTime + (progress *  5 * 1000 * 60);

                        napFinishText.setText(String.format(Locale.getDefault(), "%s\n%s", SleepFragment.shortDateFormat.format(manualEndTime),
                                SleepFragment.timeFormat.format(manualEndTime)));

                        // toHoursMinutes splits the duration; first is shown with the hour strings
                        // and second with the minute strings, using the singular only for exactly
                        // 1.
                        durationText.setText(String.format(Locale.getDefault(), "%d %s %d %s", NapHistoryAdapter.toHoursMinutes(progress * 5 * 1000 * 60).first, NapHistoryAdapter.toHoursMinutes(progress *
                                        5 * 1000 * 60).first == 1 ? getResources().getString(R.string.str_hour) :
                                getResources().getString(R.string.str_hours),
                                NapHistoryAdapter.toHoursMinutes(progress * 5 * 1000 * 60).second,
                                NapHistoryAdapter.toHoursMinutes(progress * 5 * 1000 * 60).second == 1 ? getResources().getString(R.string.str_minute) :
                                        getResources().getString(R.string.str_minutes)));
                    }
                });

                awakeureTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // The start time is sessions.get(0).finishMs rounded down to a 15 minute
                        // step, plus 15 minutes, plus 15 minutes per step of the awake bar. For
                        // example, 37 minutes gives 30 + 15 = 45 minutes at progress 0.
                        manualStartTime = (SleepStore.getInstance().sessions.get(0).finishMs / (15 * 60 * 1000))
                                * (15 * 60 * 1000) + (15 * 60 * 1000) + (progress *  15 * 1000 * 60);

                        // Re-trigger the duration listener so the finish time follows the new start
                        int tempProgress = durationSeekBar.getProgress();

                        // setProgress with the current value does not call the listener, so the
                        // bar moves to max and 0 first. The listener then runs with the new start,
                        // and the last step restores the original progress.
                        durationSeekBar.setProgress(durationSeekBar.getMax());
                        durationSeekBar.setProgress(0);
                        durationSeekBar.setProgress(tempProgress);

                        napStartText.setText(String.format(Locale.getDefault(), "%s\n%s", SleepFragment.shortDateFormat.format(manualStartTime), SleepFragment.timeFormat.format(manualStartTime)));

                        awakeTimeText.setText(String.format(Locale.getDefault(), "%d %s %d %s", NapHistoryAdapter.toHoursMinutes(progress * 15 * 1000 * 60).first, NapHistoryAdapter.toHoursMinutes(progress * 15 * 1000 * 60).first == 1 ? getResources().getString(R.string.str_hour) :
                                        getResources().getString(R.string.str_hours),
                                NapHistoryAdapter.toHoursMinutes(progress * 15 * 1000 * 60).second,
                                NapHistoryAdapter.toHoursMinutes(progress * 15 * 1000 * 60).second == 1 ? getResources().getString(R.string.str_minute) : getResources().getString(R.string.str_minutes)));
                    }
                });

                // The listeners fire only on a change, so each bar is nudged and then set to its
                // default. The awake bar ends at 0, the earliest start, and the duration bar ends
                // at 1, a 5-minute nap, so every text is filled before the user touches anything.
                awakeureTimeSeekBar.setProgress(1);
                awakeureTimeSeekBar.setProgress(0);
                durationSeekBar.setProgress(0);
                durationSeekBar.setProgress(1);

                deepSleepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        deepPercent = progress;
                        // Each percentage bar caps the other at 100 minus its own value, so deep
                        // plus REM never exceeds 100; deep at 20 limits REM to 80.
                        remSleepSeekBar.setMax(100 - progress);

                        deepSleepText.setText(String.format(Locale.getDefault(), "%d%%", progress));
                    }
                });

                deepSleepSeekBar.setProgress(preferences.getInt("napDeepPercentage", 20));
                // Read back instead of using the stored value, because setProgress clamps to the
                // bar's max and skips the listener when the value is unchanged.
                deepPercent = deepSleepSeekBar.getProgress();

                remSleepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        remPercent = progress;
                        deepSleepSeekBar.setMax(100 - progress);

                        remSleepText.setText(String.format(Locale.getDefault(), "%d%%", progress));
                    }
                });
                remSleepSeekBar.setProgress(preferences.getInt("napRemPercentage", 25));
                // Read back for the same reason; REM's max was already capped by the deep bar's
                // listener.
                remPercent = remSleepSeekBar.getProgress();
            }
        });

        // Add on scroll change listener
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

            // Offset seen on the previous callback; it starts at 0.
            public int lastOffset;
            // Count of consecutive callbacks in one direction; each direction resets the other
            // count, so brief jitter does not toggle the button.
            public int showCount = 0;
            public int hideCount = 0;

            @Override
            public void onScrollChanged() {
                // An offset that has not shrunk and is past 5 pixels counts toward hiding, and
                // more than 5 such callbacks in a row hide the button. Any other callback counts
                // toward showing, which needs more than 10 in a row and is skipped when there are
                // no sessions or a nap is selected.
                if (napListView.computeVerticalScrollOffset() >= lastOffset
                        && napListView.computeVerticalScrollOffset() > 5) {
                    hideCount++;
                    if (hideCount > 5) {
                        if (addNapButton.isShown()) {
                            addNapButton.hide();
                        }
                    }
                    showCount = 0;
                } else {
                    showCount++;
                    if (showCount > 10) {
                        if (!addNapButton.isShown()
                                && SleepStore.getInstance().sessions.size() > 0
                                && SleepStore.getInstance().selectedLogIndex ==-1) {
                            addNapButton.show();
                        }
                    }
                    hideCount = 0;
                }
                lastOffset = napListView.computeVerticalScrollOffset();
            }
        };

        pathLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Outside the drilled-in day and the details view there is nothing to go back to,
                // so only the back link is hidden.
                if (!SleepStore.getInstance().repeatDaily && SleepStore.getInstance().selectedLogIndex == -1) {
                    backLayout.setVisibility(View.INVISIBLE);
                    return;
                }

                callbacks.onPathClicked();

                // Checked after the host's handler, which can change repeatDaily; the link stays
                // only while a drilled-in day is still shown.
                if (!SleepStore.getInstance().repeatDaily) {
                    backLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Lets view.showContextMenu on a row, called from the long-press handler, build its menu
        // through this fragment's onCreateContextMenu.
        napListView.setOnCreateContextMenuListener(this);

        // Setup RecyclerView with the adapter
        napAdapter = new NapHistoryAdapter();

        napListView.setAdapter(napAdapter);
        napListView.setNestedScrollingEnabled(false);

        // Listener for scrolling
        napListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // When a drag or fling starts while recording and the ringing row is off screen,
                // quiet mode is left: the adapter is removed from EventHub's long listeners and
                // quietMode is cleared. layoutManager is assigned below, before the list can
                // scroll.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                } else {
                    isScrolling = true;
                    if (SleepStore.getInstance().alarmEnabled
                            && (SleepStore.getInstance().ringingIndex < layoutManager.findFirstVisibleItemPosition()
                            || SleepStore.getInstance().ringingIndex > layoutManager.findLastVisibleItemPosition())) {
                        if (SleepStore.getInstance().quietMode) {

                            EventHub.LongListener listener =
                                    (EventHub.LongListener) napListView.getAdapter();

                            EventHub.longListeners.remove(listener);

                            SleepStore.getInstance().quietMode = false;
                        }
                    }
                }
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        napListView.setLayoutManager(layoutManager);

        napListView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                napListView, new NapItemListener() {

            @Override
            public void onItemLongClick(View view, int position) {
                if (SleepStore.getInstance().selectedLogIndex == -1) {
                    // The pattern {0, 40} vibrates for 40 ms with no delay, and -1 means no
                    // repeat. While recording, a toast replaces the menu.
                    vibrator.vibrate(new long[]{0, 40}, -1);

                    if (SleepStore.getInstance().alarmEnabled) {
                        Toast toast = Toast.makeText(view.getContext(), getResources().getString(R.string.str_stop_recording_first), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        view.showContextMenu();
                    }
                }
            }

            @Override
            public void onItemClick(View view, int position) {

                // Hide the add button and show the back link
                addNapButton.hide();
                // These run even for position -1, the case where the row has no adapter position.
                backLayout.setVisibility(View.VISIBLE);

                if (position == -1) {
                    return;
                }

                // Find the main nap for this nap
                int napIndex = 0;
                // Walks forward from the tapped row until it reaches a session with number 1. This
                // loop has no upper bound, so the sessions list must contain such a row at or
                // after the position.
                for (int i = 0; ; i++) {
                    if (SleepStore.getInstance().sessions.get(position + i).number == 1) {
                        napIndex = i;
                        break;
                    }
                }

                // Check if nap was recorded within the max age
                boolean firstLevel = false;
                long localMs = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(
                        System.currentTimeMillis())) % (24 * 60 * 60 * 1000);
                // Days since the main nap are today's local midnight plus 36 hours minus its
                // start, truncated. A main nap that started 10 hours after today's midnight gives
                // 26 hours, so 1 day. Past maxWeekStart days, outside the drilled-in view, the tap
                // opens the whole day.
                long ageMs = (System.currentTimeMillis() - localMs) + (36 * 60 * 60 * 1000)
                        - SleepStore.getInstance().sessions.get(position + napIndex).startMs;

                if ((int) ((ageMs) / (24 * 60 * 60 * 1000)) > SleepStore.getInstance().maxWeekStart) {
                    firstLevel = true;
                }

                // Tapping the row already selected does nothing.
                if (position != SleepStore.getInstance().selectedLogIndex) {
                    if (SleepStore.getInstance().repeatDaily || !firstLevel) {
                        // View nap details
                        if (SleepStore.getInstance().alarmEnabled) {
                            // While recording, the nap being recorded cannot be opened. In the
                            // drilled-in day it is the row whose id equals sessions.get(0).id;
                            // otherwise it is the row that toListIndex maps to index 0.
                            if (SleepStore.getInstance().repeatDaily) {
                                if (NapHistoryAdapter.napList.get(SleepStore.getInstance().sessionIndex).id
                                        == SleepStore.getInstance().sessions.get(0).id) {
                                    Toast toast = Toast.makeText(getContext(),
                                            getResources().getString(R.string.str_stop_recording_first),
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                            } else {
                                if (toListIndex(position) == 0) {
                                    Toast toast = Toast.makeText(getContext(),
                                            getResources().getString(R.string.str_stop_recording_first),
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                            }
                        }
                        selectNap(position, false);
                    } else {
                        // Older days open as a drilled-in list: repeatDaily is set, the month
                        // panel is shown, and napList is rebuilt from that row's start time,
                        // scrolled to the top.
                        SleepStore.getInstance().repeatDaily = true;
                        setPanelVisible(true, 1);

                        NapHistoryAdapter.napList = SleepStore.getInstance().getLogs(
                                NapHistoryAdapter.napList.get(position).startMs);

                        napListView.getAdapter().notifyDataSetChanged();

                        ((LinearLayoutManager) napListView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                    }
                }
            }
        }) {

        });
    }

    /**
     * Another page hands over to the history after reloading the sessions (a saved comment or
     * dream, a finished night): the rows shown take the sessions as stored.
     */
    public static void showStoredRows() {
        // Each row is swapped for the sessions entry with the same id; rows with no match keep
        // their old object. The cost is the number of rows times the number of sessions.
        for (int i = 0; i < NapHistoryAdapter.napList.size(); i++) {
            for (DreamDetail session : SleepStore.getInstance().sessions) {
                if (session.id == NapHistoryAdapter.napList.get(i).id) {
                    NapHistoryAdapter.napList.set(i, session);
                }
            }
        }
        napListView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Open the details panel and show details for the
     * nap with the specified index.
     */
    public void selectNap(int index, boolean selectLatest) {

        // selectedLogIndex takes the row index first, then napList shrinks to that one nap.
        // toListIndex runs inside the add call, while napList still holds the full list it reads.
        SleepStore.getInstance().selectedLogIndex = index;
        setPanelVisible(true, 2);

        ArrayList<DreamDetail> tempSessions = new ArrayList<>();

        if (selectLatest) {
            tempSessions.add(SleepStore.getInstance().sessions.get(0));
        } else {
            tempSessions.add(NapHistoryAdapter.napList.get(toListIndex(index)));
        }

        NapHistoryAdapter.napList = tempSessions;

        if (napListView != null) {
            napListView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Records a nap entered by hand between start and end. It creates the session, fills it with a
     * generated movement curve, and stores a summary split into REM, light and deep time. Then it
     * sets the store flags that make onResume open the nap. It reads sessions.get(0) and
     * sessionName as SleepFragment.saveSleepSession leaves them.
     */
    public static void saveManualNap(Context context, long start, long end, int deepPercent, int remPercent) {

        SharedPreferences pref = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);

        // Set the nightly sleep debt start time
        if (pref.getLong("accuSleepMillis", 0) == 0) {
            // When no sleep has been accumulated yet, a nap longer than one hour marks the start
            // of the sleep debt period.
            if ((end - start) > 60 * 60 * 1000) {
                pref.edit().putLong("sleepDebtStartTime", start).apply();
            }
        }

        SleepFragment.saveSleepSession(context, true, start);

        // Set timestamp of first nap of night
        if (SleepStore.getInstance().sessionName.substring(13, 15).equals("_1")
                && SleepStore.getInstance().sessionName.length() == 15) {
            // substring(13, 15) is checked before the length, so sessionName must be at least 15
            // characters long. A 15-character name ending in "_1" is a day's first nap, and
            // characters 3 to 12 of it are taken as the date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SleepDatabase.getInstance(context).setNightTimestamp(SleepStore.getInstance().sessionName
                    .substring(3, 13).replace(".", "_"),
                    sdf.format(start));
        }

        try {
            // A single zero movement is written first; a failure is printed and the save goes on.
            SleepDatabase.getInstance(context).insertMovement(0.0F, SleepStore.getInstance().sessionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // sleepActive and reminderEnabled make the next onResume reload the list and select this
        // nap; selectedNapId records sessions.get(0), the newest entry.
        SleepStore.getInstance().alarmEnabled = false;
        SleepStore.getInstance().useVibration = false;
        SleepStore.getInstance().sleepActive = true;
        SleepStore.getInstance().repeatDaily = false;
        SleepStore.getInstance().reminderEnabled = true;
        SleepStore.getInstance().selectedNapId = SleepStore.getInstance().sessions.get(0).id;

        pref.edit().putBoolean("lastNapFinalized", true).apply();

        SleepDatabase.getInstance(context).fixStartTimes(start);

        // Both ends are cut to whole minutes before subtracting: 10:00:40 to 11:30:10 counts as 90
        // minutes, which is 5,400,000 ms.
        long duration = (end - (end % 60000)) - (start - (start % 60000));

        long remDuration = Math.round(((float) remPercent / 100) * (float) duration);
        long deepDuration = Math.round(((float) deepPercent / 100) * (float) duration);
        // Light time takes the remainder, so the three parts add up to the duration exactly: 90
        // minutes at 25 % REM and 20 % deep gives 22.5, 18 and 49.5 minutes.
        long lightDuration = duration - remDuration - deepDuration;

        float flaccidThreshold = 0;

        int samplesPerSecond;
        int durationSeconds = (int) (duration / 1000);
        // Under 12 minutes the divisor is 1, and under 18 minutes it is 2. Longer naps use 5 per
        // hour, rounded and held between 1 and 25; for 90 minutes, 1.5 hours times 5 is 7.5, which
        // rounds to 8.
        if (durationSeconds < 12 * 60) {
            samplesPerSecond = 1;
        } else if (durationSeconds < 18 * 60) {
            samplesPerSecond = 2;
        } else {
            int fivePerHour = (int) Math.round((float) durationSeconds / 3600 * 5);

            samplesPerSecond = Math.min(25, Math.max(1, fivePerHour));
        }
        // One sample per 10 seconds, divided by samplesPerSecond in integer steps: 90 minutes
        // gives 540 / 8 = 67 samples. A very short nap can give 0 samples and an empty curve.
        int sampleCount = (int) (duration / 10000 / samplesPerSecond);

        // Generate a cosine-shaped movement curve for the manual nap
        ArrayList<Float> randomFloats = new ArrayList<>();
        for (int i = 0; i < sampleCount; i++) {
            float progress = (float) i / sampleCount;
            // Values run between 0 and 100 and start at 100. The curve completes one cycle per
            // 5400 seconds of nap, so a 90-minute nap is back near 100 at its end.
            float value = (float) Math.cos(progress * ((float) (duration / 1000) / 5400) * 6.28F) * 50 + 50;

            randomFloats.add(value);
        }

        SleepDatabase.getInstance(context).saveMovements(
                SleepStore.getInstance().sessionName, randomFloats);

        // Thresholds
        flaccidThreshold = SleepStore.getInstance().computeThresholds(randomFloats,
                (long) durationSeconds).second;

        // The second value of computeThresholds and the point scale from computePointScale, which
        // depends on the screen width, feed the analysis below.
        Pair<Float, Float> scale = SleepDataView.computePointScale(randomFloats, (long) durationSeconds,
                SleepStore.getInstance().screenWidth);

        float pointMillis = scale.first;
        float xStep = scale.second;

        SleepDataView.SleepAnalysis analysis = SleepDataView.analyzeSleep(randomFloats, pointMillis, xStep,
                flaccidThreshold, SleepStore.getInstance().recentCount, context, start, end);

        SleepDatabase.getInstance(context).updateSleepDataSummary(
                SleepStore.getInstance().sessionName, analysis.getSummary(), analysis.getSummary(),
                duration, remDuration, lightDuration, 0L, deepDuration);

        long lastTimestamp = start;
        // sessionStart is set to the nap's start, and the finish times are fixed to end before the
        // day's stats are saved.
        SleepStore.getInstance().sessionStart = lastTimestamp;
        SleepDatabase.getInstance(context).fixFinishTimes(end);

        // The date comes from the "sleepDate" preference, or "" when it is unset.
        SleepStore.getInstance().saveSessionStats(context,
                pref.getString("sleepDate", ""), 2);

        if (pref.getBoolean("wakefulnessIndicator", false)) {
            // Android O and later restrict starting services from the background, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, WakefulnessService.class));
            } else {
                context.startService(new Intent(context, WakefulnessService.class));
            }
        }
    }

    /**
     * Feeds every intercepted event to a GestureDetector and never intercepts an event itself, so
     * the list keeps scrolling. On each event it also records the row under the finger in
     * sessionIndex and sessionCount, and it attaches the fragment's scroll-changed listener the
     * first time.
     */
    public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        public GestureDetector gestureDetector = null;
        public RecyclerView recyclerView = null;
        /**
         * Row highlighted gray on touch down; the highlight is cleared for all rows on ACTION_UP.
         */
        public View pressedView = null;
        /**
         * Observer that holds scrollListener; it is replaced once it is no longer alive.
         */
        public ViewTreeObserver observer = null;

        public RecyclerTouchListener(Context context, RecyclerView recyclerView, final NapItemListener napItemListener) {

            this.recyclerView = recyclerView;

            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onContextClick(MotionEvent e) {
                    return super.onContextClick(e);
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return super.onDoubleTapEvent(e);
                }

                // Set by a long press. The next single tap up still calls onItemClick, then clears
                // the flag and returns false.
                public boolean suppressOnClick = false;

                @Override
                public boolean onDoubleTap(MotionEvent e) {

                    super.onDoubleTap(e);

                    recyclerView.findChildViewUnder(e.getX(), e.getY());

                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    // Taps are ignored while a nap is open in the details view.
                    if (SleepStore.getInstance().selectedLogIndex != -1) {
                        return false;
                    }

                    if (e == null) {
                        return false;
                    } else {
                        if (recyclerView == null) {
                            return false;
                        } else {
                            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                            if (child == null) {
                                return false;
                            } else {

                                if (recyclerView.getChildCount() > 0) {

                                    // When the row's llRate strip is visible, a tap within the
                                    // strip's height from the row's top is left to the strip. With
                                    // a 48-pixel strip, a tap 30 pixels into the row is not
                                    // reported as a row click.
                                    if (recyclerView.getChildAt(
                                            recyclerView.indexOfChild(child)).findViewById(
                                            R.id.llRate).getVisibility() == View.VISIBLE) {

                                        if (e.getY() - child.getY() < recyclerView.getChildAt(
                                                recyclerView.indexOfChild(child)).findViewById(
                                                R.id.llRate).getHeight()) {
                                            return false;
                                        }
                                    }
                                }

                                if (napItemListener != null) {
                                    // getChildAdapterPosition gives the adapter position, or -1
                                    // when the row has none, which onItemClick treats as no row.
                                    int indexInList = recyclerView.getChildAdapterPosition(child);
                                    napItemListener.onItemClick(child, indexInList);
                                }

                                if (suppressOnClick) {
                                    suppressOnClick = false;
                                    return false;
                                }

                                return true;
                            }
                        }
                    }
                }

                @Override
                public void onLongPress(MotionEvent e) {

                    super.onLongPress(e);

                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (child != null && napItemListener != null) {
                        suppressOnClick = true;
                        int indexInList = recyclerView.getChildAdapterPosition(child);
                        napItemListener.onItemLongClick(child, indexInList);
                    }
                }

                @Override
                public boolean onDown(MotionEvent e) {

                    // Highlights the touched row only when no nap is selected. indexOfChild of a
                    // null child is -1, and getChildAt then returns null, which the check below
                    // skips.
                    if (SleepStore.getInstance().selectedLogIndex == -1) {
                        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                        pressedView = recyclerView.getChildAt(recyclerView.indexOfChild(child));

                        if (pressedView != null) {
                            pressedView.findViewById(R.id.llHighlight).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.highlight_gray));
                        }
                    }

                    return super.onDown(e);
                }

                @Override
                public void onShowPress(MotionEvent e) {

                    super.onShowPress(e);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {

                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {

                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Check if the gesture is finished
            if (e.getAction() == MotionEvent.ACTION_UP) {
                // Unhighlight all tiles
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    // Cleared before the gesture detector sees the UP event, so the highlight set
                    // in onDown disappears whether the gesture was a tap, a long press or a
                    // scroll.
                    recyclerView.getChildAt(i).findViewById(R.id.llHighlight).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                }
            }

            gestureDetector.onTouchEvent(e);

            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

            // Update global index
            int napPosition = toListIndex(recyclerView.getChildAdapterPosition(child));

            // Save re-mapped index
            SleepStore.getInstance().sessionIndex = recyclerView.getChildAdapterPosition(child);
            // sessionIndex keeps the raw adapter position and sessionCount its toListIndex
            // mapping. Both are written on every event, so the context menu and the delete actions
            // see the row touched last.
            SleepStore.getInstance().sessionCount = toListIndex(recyclerView.getChildAdapterPosition(child));

            // The scroll-changed listener is added on the first touch, and added again to a fresh
            // observer once the old one stops being alive; removing it first keeps it from being
            // registered twice.
            if (observer == null) {
                observer = napListView.getViewTreeObserver();
                observer.addOnScrollChangedListener(scrollListener);
            } else {
                if (!observer.isAlive()) {
                    observer = napListView.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(scrollListener);
                    observer.addOnScrollChangedListener(scrollListener);
                }
            }

            // Returning false leaves scrolling and child clicks to the RecyclerView.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
    }

    /**
     * Positions are adapter positions and can be -1.
     */
    public interface NapItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host must implement NapHistoryCallbacks; otherwise this cast throws
        // ClassCastException.
        callbacks = (NapHistoryCallbacks) context;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // After confirmation, deletes every nap that shares the pressed row's date.
            case R.id.menu_delete_all_of_day:
                new AlertDialog.Builder(getContext())
                        .setTitle(getResources().getString(R.string.str_confirmation_required))
                        .setMessage(getResources().getString(R.string.str_are_you_sure))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                // Count how many times date occurs
                                int index = SleepStore.getInstance().sessionIndex;
                                String date = NapHistoryAdapter.napList.get(index).creationDate;
                                int dateCount = 0;
                                // dateCount is the number of stored sessions with that date, so
                                // the last deletion below can be told apart from the others.
                                for (int i = SleepStore.getInstance().sessions.size() - 1; i >= 0; i--) {
                                    if (SleepStore.getInstance().sessions.get(i).creationDate.equals(date)) {
                                        dateCount++;
                                    }
                                }
                                // Moves sessionIndex to the day's first row, where each deletion
                                // below removes one row.
                                for (int i = NapHistoryAdapter.napList.size() - 1; i >= 0; i--) {
                                    if (NapHistoryAdapter.napList.get(i).creationDate.equals(date)) {
                                        SleepStore.getInstance().sessionIndex = i;
                                    }
                                }

                                // Delete all for that day
                                int count = 0;
                                // Goes from the highest index down, so deleting one entry never
                                // shifts the indices still to be visited. Each deletion points
                                // sessionCount at its entry, and only the last, when count reaches
                                // dateCount, passes restart true.
                                for (int i = SleepStore.getInstance().sessions.size() - 1; i >= 0; i--) {
                                    if (SleepStore.getInstance().sessions.get(i).creationDate.equals(date)) {
                                        SleepStore.getInstance().sessionCount = i;
                                        count++;

                                        if (count == dateCount) {
                                            deleteSelectedNap(getContext(), true);
                                        } else {
                                            deleteSelectedNap(getContext(), false);
                                        }
                                    }
                                }
                            }
                        })
                        .create().show();
                break;
            case R.id.menu_delete_one:
                new AlertDialog.Builder(getContext())
                        .setTitle(getResources().getString(R.string.str_confirmation_required))
                        .setMessage(getResources().getString(R.string.str_are_you_sure))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string
                                .yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // In the drilled-in day, the stored index is looked up by the
                                // row's id; outside it, the touch listener has already set
                                // sessionCount through toListIndex.
                                if (SleepStore.getInstance().repeatDaily) {
                                    // Search for id
                                    for (int i = 0; i < SleepStore.getInstance().sessions.size(); i++) {
                                        if (SleepStore.getInstance().sessions.get(i).id
                                                == NapHistoryAdapter.napList
                                                .get(SleepStore.getInstance().sessionIndex).id) {
                                            SleepStore.getInstance().sessionCount = i;
                                        }
                                    }
                                }

                                deleteSelectedNap(getContext(), true);
                            }
                        })
                        .create().show();
                break;
            case R.id.menu_exclude_night:
                // The flag changes both in memory and in the database under the night's id, so
                // onCreateContextMenu offers the opposite item next time.
                SleepStore.getInstance().nightSummaries
                        .get(selectedMenuIndex).includeNight = 0;
                SleepDatabase.getInstance(getContext())
                        .setNightIncluded(SleepStore.getInstance().nightSummaries
                                .get(selectedMenuIndex).id, 0);

                // The index passed back is the row position minus (number - 1), which points it at
                // the first row of that nap's day.
                if (SleepStore.getInstance().repeatDaily) {
                    napListView.getAdapter().notifyItemChanged(SleepStore.getInstance().sessionIndex
                            - (NapHistoryAdapter.napList.get(SleepStore.getInstance().sessionIndex).number - 1));
                } else {
                    // Outside the drilled-in day the number is read from the mapped sessions
                    // entry; row 6 of a nap numbered 3 refreshes row 4.
                    napListView.getAdapter().notifyItemChanged(SleepStore.getInstance().sessionIndex
                            - (SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).number - 1));
                }
                break;
            case R.id.menu_include_night:
                SleepStore.getInstance().nightSummaries
                        .get(selectedMenuIndex).includeNight = 1;
                SleepDatabase.getInstance(getContext())
                        .setNightIncluded(SleepStore.getInstance().nightSummaries
                                .get(selectedMenuIndex).id, 1);

                // Same refresh as for exclude, pointed at the day's first row.
                if (SleepStore.getInstance().repeatDaily) {
                    napListView.getAdapter().notifyItemChanged(
                            SleepStore.getInstance().sessionIndex
                                    - (NapHistoryAdapter.napList
                                    .get(SleepStore.getInstance().sessionIndex).number - 1));
                } else {
                    napListView.getAdapter().notifyItemChanged(SleepStore.getInstance().sessionIndex
                            - (SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessionCount).number - 1));
                }
                break;
        }
        // Returns false for every item, so the menu event is not marked as consumed here.
        return false;
    }
}
