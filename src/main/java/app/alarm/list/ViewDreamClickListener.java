/*
 * A click on a dream row selects that dream in SleepStore and moves the main pager to page 3.
 */
package app.alarm.list;

import android.view.View;

import com.briteria.activities.MainActivity;

import app.dream.DreamDetail;
import app.sleep.alarm.SleepStore;

public class ViewDreamClickListener implements View.OnClickListener {
    public final DreamDetail dream;

    public ViewDreamClickListener(NapHistoryAdapter f, DreamDetail d){
        dream = d;
    }

    /**
     * Stores the dream's id in lastAlarmId, then switches to page 3.
     */
    @Override
    public void onClick(View v) {
        // selectedNapId is set before the page switch, so the selection is already stored when
        // page 3 is shown.
        SleepStore.getInstance().selectedNapId = dream.id;
        MainActivity.viewPager.setCurrentItem(3);
    }
}
