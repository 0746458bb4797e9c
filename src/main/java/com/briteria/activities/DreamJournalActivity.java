/*
 * Shows the dream journal as a RecyclerView that is either a vertical list or a horizontal strip
 * with one entry per page, backed by the notes held in the shared SleepStore singleton. onCreate
 * loads the notes and builds a sort popup; each row of the popup writes a sort key into
 * SleepStore.filter and marks that row with an arrow. It also wires up the list, the background
 * image and the scroll tracking. The search box narrows the entries by title and summary, the menu
 * switches between list and page mode, and in page mode the entry the list rests on is saved under
 * "dreamJournalPage" so it can be scrolled back to. Adapter callbacks either delete a dream and
 * reload the store's data, or return the chosen dream id to the calling activity and close it.
 */
package com.briteria.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.DreamJournalAdapter;
import app.badge.BadgeCountTask;
import app.database.SleepDatabase;
import app.dream.DreamSorter;
import app.sleep.alarm.SleepStore;
import app.ui.handlers.DreamJournalBitmapCallback;
import app.util.LocaleHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DreamJournalActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, DreamJournalAdapter.DreamJournalListener {

    /**
     * Static, so it is shared by every instance. It mirrors the "dreamJournalAsList" preference:
     * true gives vertical list mode and false gives horizontal page mode, as applied in
     * onEntriesChanged.
     */
    public static boolean                   showAsList      = true;

    /**
     * Picasso holds its Target only weakly, so keeping the callback in this field keeps it
     * reachable until the background bitmap arrives.
     */
    public Target  imageTarget     = null;
    public RecyclerView                     recyclerView    = null;
    public DreamJournalAdapter              adapter         = null;

    public PopupWindow sortPopup           = null;
    public View        popupView           = null;
    /**
     * These seven arrow icons sit one beside each sort row of the popup. applySortIcon shows at
     * most one of them at a time.
     */
    public ImageView   sortTimeIcon;
    public ImageView   sortPleasantnessIcon;
    public ImageView   sortRecallIcon;
    public ImageView   sortLucidityIcon;
    public ImageView   sortControlIcon;
    public ImageView   sortVividnessIcon;
    public ImageView   sortSubjectiveDurationIcon;

    public LinearLayoutManager              layoutManager           = null;
    public Toolbar                          toolbar                 = null;
    public SimpleDateFormat                 dateFormat              = null;
    public SearchView                       searchView              = null;

    public SharedPreferences prefs                   = null;

    public View rootLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because this write happens before the read further down, showAsList always starts as
        // true and the journal always opens in list mode, whatever mode was chosen last time.
        prefs = getSharedPreferences("sleep", MODE_PRIVATE);
        prefs.edit().putBoolean("dreamJournalAsList", true).apply();

        // The view is inflated with no parent, so the popup takes its size from WRAP_CONTENT here
        // rather than from a containing layout.
        popupView = getLayoutInflater().inflate(R.layout.popup_sort, null);
        sortPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        RelativeLayout rlTime                   = (RelativeLayout)popupView.findViewById(R.id.rlTime);
        RelativeLayout rlPleasantness           = (RelativeLayout)popupView.findViewById(R.id.rlPleasantness);
        RelativeLayout rlRecall                 = (RelativeLayout)popupView.findViewById(R.id.rlRecall);
        RelativeLayout rlLucidity               = (RelativeLayout)popupView.findViewById(R.id.rlLucidity);
        RelativeLayout rlControl                = (RelativeLayout)popupView.findViewById(R.id.rlControl);
        RelativeLayout rlVividness              = (RelativeLayout)popupView.findViewById(R.id.rlVividness);
        RelativeLayout rlSubjectiveDuration     = (RelativeLayout)popupView.findViewById(R.id.rlSubjectiveDuration);

        sortTimeIcon                    = (ImageView)popupView.findViewById(R.id.ivSortTime);
        sortPleasantnessIcon            = (ImageView)popupView.findViewById(R.id.ivSortPleasantness);
        sortRecallIcon                  = (ImageView)popupView.findViewById(R.id.ivSortRecall);
        sortLucidityIcon                = (ImageView)popupView.findViewById(R.id.ivSortLucidity);
        sortControlIcon                 = (ImageView)popupView.findViewById(R.id.ivSortControl);
        sortVividnessIcon               = (ImageView)popupView.findViewById(R.id.ivSortVividness);
        sortSubjectiveDurationIcon      = (ImageView)popupView.findViewById(R.id.ivSortSubjectiveDuration);

        // Focusable plus outside-touchable lets a tap outside the popup dismiss it. The background
        // drawable is set alongside them, which older platform versions need for outside dismissal
        // to work.
        sortPopup.setFocusable(true);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getBaseContext(), R.color.even_darker_gray)));
        sortPopup.setAnimationStyle(android.R.style.Animation_Dialog);

        setContentView(R.layout.activity_dream_journal);
        rootLayout = findViewById(R.id.rootLayout);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Notes must be loaded into the store before the adapter below receives SleepStore.notes.
        SleepStore.getInstance().loadNotes(getApplicationContext());

        adapter  = new DreamJournalAdapter(this);

        // Clearing the filter leaves the initial order unsorted. It also means the first tap on
        // the time row picks ascending, because that row treats "" like "time_descending".
        SleepStore.getInstance().filter = "";

        adapter.setEntries(SleepStore.getInstance().notes);

        recyclerView = (RecyclerView)findViewById(R.id.rvDreamJournal);

        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);

            imageTarget = new DreamJournalBitmapCallback(DreamJournalActivity.this);

            Picasso.with(this).load("file:" + prefs.getString("backgroundImage", "standard:::///android_asset/tree.jpg").split(":::", 2)[1]).into(imageTarget);
        }

        // In page mode, remember the entry the list came to rest on
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Acts only once scrolling has stopped and the list is not empty. The first visible
            // position is clamped with Math.min to the last index, so the saved dreamId always
            // comes from an existing entry.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(newState == RecyclerView.SCROLL_STATE_IDLE && DreamJournalAdapter.entries.size() > 0) {
                    if (!prefs.getBoolean("dreamJournalAsList", true)) {
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putLong("dreamJournalPage", DreamJournalAdapter.entries.get(Math.min(DreamJournalAdapter.entries.size() - 1, layoutManager.findFirstVisibleItemPosition())).dreamId).apply();
                    }
                }
            }
        });

        // The layout manager is created after the scroll listener is attached. This works because
        // the listener only reads it when a scroll ends, and by then it is set.
        layoutManager  = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);

        // It runs before setLayoutManager, but in onCreate it never scrolls: the preference was
        // just forced to list mode, so the method returns at once.
        scrollToSavedPage();

        recyclerView.setLayoutManager(layoutManager);

        showAsList = prefs.getBoolean("dreamJournalAsList", true);

        // Applies the orientation for the current mode and rebinds every row.
        onEntriesChanged();

        registerForContextMenu(recyclerView);

        /* Sort popup */
        rlTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time row is the only one that also treats the empty filter as its descending
                // state. Starting from "", the first tap gives ascending, the next gives
                // descending, and taps keep alternating from there. Tapping time while another
                // row's sort is active gives descending.
                if(SleepStore.getInstance().filter.equals("time_descending") || SleepStore.getInstance().filter.matches("")) {
                    SleepStore.getInstance().filter = "time_ascending";
                    applySortIcon(DreamJournalActivity.this, "time_ascending");
                }
                else {
                    SleepStore.getInstance().filter = "time_descending";
                    applySortIcon(DreamJournalActivity.this, "time_descending");
                }

                ((DreamJournalAdapter)recyclerView.getAdapter()).setEntries(DreamJournalAdapter.entries);
            }
        });

        rlPleasantness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every row except time works the same way. Coming from any other key, including
                // "", the first tap gives descending, and a second tap on the same row switches to
                // ascending.
                if(SleepStore.getInstance().filter.equals("pleasantness_descending")) {
                    SleepStore.getInstance().filter = "pleasantness_ascending";
                    applySortIcon(DreamJournalActivity.this, "pleasantness_ascending");
                }
                else {
                    SleepStore.getInstance().filter = "pleasantness_descending";
                    applySortIcon(DreamJournalActivity.this, "pleasantness_descending");
                }

                ((DreamJournalAdapter)recyclerView.getAdapter()).setEntries(DreamJournalAdapter.entries);
            }
        });

        rlRecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SleepStore.getInstance().filter.equals("recall_descending")) {
                    SleepStore.getInstance().filter = "recall_ascending";
                    applySortIcon(DreamJournalActivity.this, "recall_ascending");
                }
                else {
                    SleepStore.getInstance().filter = "recall_descending";
                    applySortIcon(DreamJournalActivity.this, "recall_descending");
                }

                ((DreamJournalAdapter)recyclerView.getAdapter()).setEntries(DreamJournalAdapter.entries);
            }
        });

        rlLucidity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SleepStore.getInstance().filter.equals("lucidity_descending")) {
                    SleepStore.getInstance().filter = "lucidity_ascending";
                    applySortIcon(DreamJournalActivity.this, "lucidity_ascending");
                }
                else {
                    SleepStore.getInstance().filter = "lucidity_descending";
                    applySortIcon(DreamJournalActivity.this, "lucidity_descending");
                }

                ((DreamJournalAdapter)recyclerView.getAdapter()).setEntries(DreamJournalAdapter.entries);
            }
        });

        rlControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SleepStore.getInstance().filter.equals("control_descending")) {
                    SleepStore.getInstance().filter = "control_ascending";
                    applySortIcon(DreamJournalActivity.this, "control_ascending");
                }
                else {
                    SleepStore.getInstance().filter = "control_descending";
                    applySortIcon(DreamJournalActivity.this, "control_descending");
                }

                ((DreamJournalAdapter)recyclerView.getAdapter()).setEntries(DreamJournalAdapter.entries);
            }
        });

        rlVividness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SleepStore.getInstance().filter.equals("vividness_descending")) {
                    SleepStore.getInstance().filter = "vividness_ascending";
                    applySortIcon(DreamJournalActivity.this, "vividness_ascending");
                }
                else {
                    SleepStore.getInstance().filter = "vividness_descending";
                    applySortIcon(DreamJournalActivity.this, "vividness_descending");
                }

                ((DreamJournalAdapter)recyclerView.getAdapter()).setEntries(DreamJournalAdapter.entries);
            }
        });

        rlSubjectiveDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SleepStore.getInstance().filter.equals("subjective_duration_descending")) {
                    SleepStore.getInstance().filter = "subjective_duration_ascending";
                    applySortIcon(DreamJournalActivity.this, "subjective_duration_ascending");
                }
                else {
                    SleepStore.getInstance().filter = "subjective_duration_descending";
                    applySortIcon(DreamJournalActivity.this, "subjective_duration_descending");
                }

                ((DreamJournalAdapter)recyclerView.getAdapter()).setEntries(DreamJournalAdapter.entries);
            }
        });
    }

    /**
     * LocaleHelper runs at construction, before attachBaseContext, so no resource has been read
     * yet.
     */
    public DreamJournalActivity() {
        // The locale is applied before any resources are read: AppCompat reads them in
        // attachBaseContext, after which an override configuration is refused.
        LocaleHelper.applyLocaleToWrapper(this);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first, because the search item's action view only exists once the
        // menu holds it.
        getMenuInflater().inflate(R.menu.menu_dream_journal, menu);

        searchView =
                (SearchView)menu.findItem(R.id.action_search).getActionView();

        // Every keystroke in the search box now reaches onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch(id) {
            case R.id.action_sort:
                // The sort item's view exists only while it is shown as an action on the toolbar.
                // If it is in the overflow menu, findViewById returns null and the popup is not
                // shown.
                if (sortPopup != null && findViewById(R.id.action_sort) != null) {
                    sortPopup.showAsDropDown(findViewById(R.id.action_sort));
                }

                break;
            case R.id.action_toggle_view:
                // Flips the stored mode and showAsList together so that both stay in agreement.
                // Switching to page mode restores the saved page after the new orientation is
                // applied; switching to list mode keeps the current position.
                if (prefs.getBoolean("dreamJournalAsList", true)) {
                    prefs.edit().putBoolean("dreamJournalAsList", false).apply();
                    showAsList = false;

                    onEntriesChanged();

                    scrollToSavedPage();
                }
                else {
                    prefs.edit().putBoolean("dreamJournalAsList", true).apply();
                    showAsList = true;

                    onEntriesChanged();
                }

                break;
        }

        // Both handled items still go on to the superclass, so the method returns its result
        // rather than true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Has an effect only in page mode, and needs layoutManager to be assigned first because it
     * calls it directly.
     */
    public final void scrollToSavedPage() {
        if(!prefs.getBoolean("dreamJournalAsList", true)) {
            for (int i = 0; i < DreamJournalAdapter.entries.size(); i++) {
                // Ids are matched in the entries shown (sorted and searched), and the first match
                // wins. If nothing was saved, the default id 0 is compared. If no entry matches,
                // the position is left unchanged.
                if (DreamJournalAdapter.entries.get(i).dreamId == prefs.getLong("dreamJournalPage", 0)) {
                    layoutManager.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Static, and takes the activity explicitly. It hides all seven arrows and then shows only the
     * one that matches the sort key, using an up or down drawable. An unknown key leaves every
     * arrow hidden. It also scrolls the list back to position 0 on every sort change.
     */
    public static void applySortIcon(DreamJournalActivity activity, String sort) {
        activity.sortTimeIcon.setVisibility(View.INVISIBLE);
        activity.sortPleasantnessIcon.setVisibility(View.INVISIBLE);
        activity.sortRecallIcon.setVisibility(View.INVISIBLE);
        activity.sortLucidityIcon.setVisibility(View.INVISIBLE);
        activity.sortControlIcon.setVisibility(View.INVISIBLE);
        activity.sortVividnessIcon.setVisibility(View.INVISIBLE);
        activity.sortSubjectiveDurationIcon.setVisibility(View.INVISIBLE);

        activity.recyclerView.scrollToPosition(0);

        switch(sort) {
            case "time_ascending":
                activity.sortTimeIcon.setImageResource(R.drawable.sort_ascending);
                activity.sortTimeIcon.setVisibility(View.VISIBLE);
                break;
            case "time_descending":
                activity.sortTimeIcon.setImageResource(R.drawable.sort_descending);
                activity.sortTimeIcon.setVisibility(View.VISIBLE);
                break;
            case "pleasantness_ascending":
                activity.sortPleasantnessIcon.setImageResource(R.drawable.sort_ascending);
                activity.sortPleasantnessIcon.setVisibility(View.VISIBLE);
                break;
            case "pleasantness_descending":
                activity.sortPleasantnessIcon.setImageResource(R.drawable.sort_descending);
                activity.sortPleasantnessIcon.setVisibility(View.VISIBLE);
                break;
            case "recall_ascending":
                activity.sortRecallIcon.setImageResource(R.drawable.sort_ascending);
                activity.sortRecallIcon.setVisibility(View.VISIBLE);
                break;
            case "recall_descending":
                activity.sortRecallIcon.setImageResource(R.drawable.sort_descending);
                activity.sortRecallIcon.setVisibility(View.VISIBLE);
                break;
            case "lucidity_ascending":
                activity.sortLucidityIcon.setImageResource(R.drawable.sort_ascending);
                activity.sortLucidityIcon.setVisibility(View.VISIBLE);
                break;
            case "lucidity_descending":
                activity.sortLucidityIcon.setImageResource(R.drawable.sort_descending);
                activity.sortLucidityIcon.setVisibility(View.VISIBLE);
                break;
            case "control_ascending":
                activity.sortControlIcon.setImageResource(R.drawable.sort_ascending);
                activity.sortControlIcon.setVisibility(View.VISIBLE);
                break;
            case "control_descending":
                activity.sortControlIcon.setImageResource(R.drawable.sort_descending);
                activity.sortControlIcon.setVisibility(View.VISIBLE);
                break;
            case "vividness_ascending":
                activity.sortVividnessIcon.setImageResource(R.drawable.sort_ascending);
                activity.sortVividnessIcon.setVisibility(View.VISIBLE);
                break;
            case "vividness_descending":
                activity.sortVividnessIcon.setImageResource(R.drawable.sort_descending);
                activity.sortVividnessIcon.setVisibility(View.VISIBLE);
                break;
            case "subjective_duration_ascending":
                activity.sortSubjectiveDurationIcon.setImageResource(R.drawable.sort_ascending);
                activity.sortSubjectiveDurationIcon.setVisibility(View.VISIBLE);
                break;
            case "subjective_duration_descending":
                activity.sortSubjectiveDurationIcon.setImageResource(R.drawable.sort_descending);
                activity.sortSubjectiveDurationIcon.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returning false lets the SearchView carry out its default submit action. The filtering
     * itself already happens as the user types.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Always filters the full SleepStore.notes list, not the adapter's current entries. An
        // empty query is contained in every string, so it brings back every note.
        ArrayList<DreamSorter> filtered = new ArrayList<>();
        ArrayList<DreamSorter> current  = SleepStore.getInstance().notes;

        query = query.toLowerCase();

        for(DreamSorter note : current) {
            // Title and summary are joined with a space and lowercased, so matching ignores case
            // and can span both fields. For example, title "Flying" and summary "over sea" give
            // "flying over sea", which contains the query "g o".
            String combined = (note.title + " " + note.summary).toLowerCase();

            if(combined.contains(query)) {
                filtered.add(note);
            }
        }

        adapter.updateEntries(filtered);

        recyclerView.scrollToPosition(0);

        // In page mode the view jumps back to the saved entry if it is among the filtered results.
        // Otherwise it stays at position 0 from the line above.
        if(!showAsList) {
            scrollToSavedPage();
        }

        return true;
    }

    @Override
    public void onEntrySelected(int position) {
        // Called back by the adapter, which passes the position to bring into view.
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void onEntryAction(boolean delete, DreamSorter sorter) {
        if (delete) {
            // The position is taken before the entry is removed below, because notifyItemRemoved
            // needs the index the row had while it was still listed.
            int position = adapter.getEntries().indexOf(sorter);

            Locale locale = Resources.getSystem().getConfiguration().locale;

            // The dd_MM_yyyy pattern is only numbers and underscores. The system locale is passed
            // in as well.
            dateFormat = new SimpleDateFormat("dd_MM_yyyy", locale);

            int hour = 0;

            // There is no break in this loop, so if several sessions share the dream's napId, the
            // number of the last one wins.
            for (int i = 0; i < SleepStore.getInstance().sessions.size(); i++) {
                if (SleepStore.getInstance().sessions.get(i).id == sorter.napId) {
                    hour = SleepStore.getInstance().sessions.get(i).number;
                }
            }

            // Find the session whose day key belongs to the deleted dream
            int index = -1;

            // Hour 0 means no session had an id equal to the dream's napId. A matching
            // session whose hour is 0 is therefore treated the same as no match.
            if (hour != 0) {
                for (int i = 0; i < SleepStore.getInstance().sessions.size(); i++) {
                    // The key is "sd_" + its night (sleepTime - 12 h) as dd_MM_yyyy + "_" + hour. The hour
                    // is not zero-padded, so hour 7 ends the key in "_7", not "_07".
                    if (SleepStore.getInstance().sessions.get(i).path.equals("sd_" + dateFormat.format(sorter.sleepTime - 43200000L) + "_" + String.valueOf(hour))) {
                        // The first session whose path matches is taken. 43200000 ms is 12 hours,
                        // so a sleep time early in the morning is keyed to the previous calendar
                        // day.
                        index = i;
                        break;
                    }
                }
            }

            // The dream is deleted from the database first, and the store's notes are then
            // reloaded so they no longer contain it.
            SleepDatabase.getInstance(getBaseContext()).deleteDream(sorter.dreamId);
            SleepStore.getInstance().loadNotes(getBaseContext());

            adapter.removeEntry(sorter);

            recyclerView.getAdapter().notifyItemRemoved(position);

            if (index != -1) {
                // The session's creationDate has its dots replaced by underscores to form the key
                // passed to saveSessionStats, together with the value 1.
                SleepStore.getInstance().saveSessionStats(getBaseContext(), SleepStore.getInstance().sessions.get(index).creationDate.replace(".", "_"), 1);
            }

            // The badge count is refreshed and the logs are reloaded after the deletion, so both
            // reflect the dream being gone.
            new BadgeCountTask().execute(getBaseContext());
            SleepStore.getInstance().loadLogs(getBaseContext());

            Toast.makeText(getBaseContext(), getResources().getString(R.string.str_deleted), Toast.LENGTH_SHORT).show();
        }
        else {
            // When the action is not a delete, the chosen dream id goes back to the activity that
            // started this one, with RESULT_OK. SleepStore.journalDreamId is reset to -1 before
            // the activity closes.
            Intent data = new Intent();
            data.putExtra("dreamId", sorter.dreamId);

            setResult(Activity.RESULT_OK, data);

            SleepStore.getInstance().journalDreamId = -1;

            finish();
        }
    }

    @Override
    public void onEntriesChanged() {
        // List mode uses vertical scrolling and page mode uses horizontal scrolling. Both
        // recyclerView and layoutManager must already be assigned.
        if(showAsList) {
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }
        else {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }

        // Rebinds every row, so items redraw for the current mode.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onContentChanged() {
        // Forwards the framework's content-change callback to AppCompat's onSupportContentChanged.
        onSupportContentChanged();
    }

}
