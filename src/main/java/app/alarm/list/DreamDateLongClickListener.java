/*
 * Long press on a row's dream date opens the dream popup menu for one stored note, anchored to the
 * given label.
 */
package app.alarm.list;

import android.view.View;
import android.widget.TextView;

import app.sleep.alarm.SleepStore;

public final class DreamDateLongClickListener implements View.OnLongClickListener {

    public final NapHistoryAdapter.NapViewHolder holder;
    public final TextView label;
    public final int index;

    public DreamDateLongClickListener(NapHistoryAdapter.NapViewHolder holder, int i, TextView label) {
        this.holder = holder;
        this.index = i;
        this.label = label;
    }

    @Override
    public boolean onLongClick(View v) {
        // The note is looked up in SleepStore's notes by the saved index at press time. Returning
        // true consumes the long press.
        NapHistoryAdapter.showDreamMenu(holder.context,
                SleepStore.getInstance().notes.get(index).dreamId, label);
        return true;
    }
}
