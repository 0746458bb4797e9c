/*
 * Long press on a row's dream name opens the same dream popup menu as a long press on the date,
 * anchored to the given label.
 */
package app.alarm.list;

import android.view.View;
import android.widget.TextView;

import app.sleep.alarm.SleepStore;

public final class DreamNameLongClickListener implements View.OnLongClickListener {

    public final NapHistoryAdapter.NapViewHolder holder;
    public final TextView label;
    public final int index;

    public DreamNameLongClickListener(NapHistoryAdapter.NapViewHolder holder, int i, TextView label) {
        this.holder = holder;
        this.index = i;
        this.label = label;
    }

    @Override
    public boolean onLongClick(View v) {
        // The dream id comes from SleepStore's notes at the saved index when pressed. Returning
        // true consumes the event.
        NapHistoryAdapter.showDreamMenu(holder.context,
            SleepStore.getInstance().notes.get(index).dreamId,label);
        return true;
    }
}
