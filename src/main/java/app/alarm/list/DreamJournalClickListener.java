/*
 * Click handler for a dream journal row that switches the journal from list view to single-entry
 * view on the clicked dream. It stores that choice and the entry's dreamId in the adapter's
 * preferences, then tells the adapter's static listener that entries changed and which position
 * was selected. With no listener set, a click does nothing.
 */
package app.alarm.list;

import android.view.View;

import app.util.text.TextBuilder;

import com.briteria.activities.DreamJournalActivity;

public class DreamJournalClickListener implements View.OnClickListener
{
    public final DreamJournalAdapter journalList;
    public final DreamJournalAdapter.DreamViewHolder viewHolder;
    
    public DreamJournalClickListener(DreamJournalAdapter journal, DreamJournalAdapter.DreamViewHolder holder) {
        this.journalList = journal;
        this.viewHolder = holder;
    }
    
    @Override
    public void onClick(View view) {
        if (DreamJournalAdapter.listener != null) {
            TextBuilder.putBoolean(this.journalList.prefs, "dreamJournalAsList", false);
            DreamJournalActivity.showAsList = false;
            this.journalList.prefs.edit().putLong("dreamJournalPage", DreamJournalAdapter.entries.get(viewHolder.getAdapterPosition()).dreamId).apply();
            int selected = viewHolder.getAdapterPosition();
            DreamJournalAdapter.listener.onEntriesChanged();
            DreamJournalAdapter.listener.onEntrySelected(selected);
        }
    }
}
