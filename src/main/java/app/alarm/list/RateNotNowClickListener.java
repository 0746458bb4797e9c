/*
 * Handles a dismissal of the rating prompt while it is in its first step. The click records the
 * opt-out, counts the dismissal and hides the section.
 */
package app.alarm.list;

import android.content.SharedPreferences;
import android.view.View;

import com.briteria.pro.R;

import app.util.text.TextBuilder;
import app.sleep.alarm.SleepStore;

public class RateNotNowClickListener implements View.OnClickListener {

    public final NapHistoryAdapter.NapViewHolder holder;
    public final SharedPreferences preferences;

    /**
     * The adapter argument is not kept; only the holder and preferences are used.
     */
    public RateNotNowClickListener(NapHistoryAdapter f, NapHistoryAdapter.NapViewHolder h, SharedPreferences p){
        holder = h;
        preferences = p;
    }

    @Override
    public void onClick(View v) {
        if (holder.ratePositiveButton.getText().equals(holder.context.getResources()
                .getString(R.string.str_ok_sure))) {
            TextBuilder.putBoolean(preferences, "rateOptOut", true);
            // The counter defaults to 0 when unset, so the first dismissal stores 1 and the next
            // stores 2. apply writes asynchronously.
            int currentCounter = preferences.getInt("rateNotNowCounter", 0);
            preferences.edit().putInt("rateNotNowCounter", currentCounter + 1).apply();
            holder.rateLayout.setVisibility(View.GONE);
            // Hiding the section also resets noiseIndex to -1.
            SleepStore.getInstance().noiseIndex = -1;
        }
    }
}
