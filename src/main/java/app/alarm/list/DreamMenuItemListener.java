/*
 * Handles picks from the dream popup menu. Each known item stores this dream id in its own
 * SleepStore field and then switches the main pager to page 3.
 */
package app.alarm.list;

import androidx.appcompat.widget.PopupMenu;

import android.view.MenuItem;

import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

import app.sleep.alarm.SleepStore;

public final class DreamMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final long dreamId;

    public DreamMenuItemListener(long dreamId) {
        this.dreamId = dreamId;
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Edit and journal differ only in the field that receives the id. Any other item id
        // returns false, so the menu treats the pick as unhandled.
        switch (item.getItemId()) {
            case R.id.menu_edit_dream:
                SleepStore.getInstance().editDreamId = this.dreamId;
                MainActivity.viewPager.setCurrentItem(3);
                return true;

            case R.id.menu_dream_journal:
                SleepStore.getInstance().journalDreamId = this.dreamId;
                MainActivity.viewPager.setCurrentItem(3);
                return true;

            default:
                return false;
        }
    }
}
