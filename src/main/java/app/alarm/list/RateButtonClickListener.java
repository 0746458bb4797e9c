/*
 * Runs the first step of the in-list rating prompt. While the positive button still shows its
 * initial text, a click rewrites the message and button, hides the negative button and puts new
 * listeners on both buttons.
 */
package app.alarm.list;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.briteria.pro.R;

import app.util.text.TextBuilder;

public class RateButtonClickListener implements View.OnClickListener {

    public final NapHistoryAdapter adapter;
    public final NapHistoryAdapter.NapViewHolder holder;
    public final SharedPreferences preferences;

    public RateButtonClickListener(NapHistoryAdapter f, NapHistoryAdapter.NapViewHolder h, SharedPreferences p){
        adapter = f;
        holder = h;
        preferences = p;
    }

    @Override
    public void onClick(View v) {
        // Once the button text has been changed to the dialog-ok text, this check fails, so a
        // repeated call changes nothing.
        if (holder.ratePositiveButton.getText().equals(holder.context.getResources()
                .getString(R.string.str_ok_sure))) {
            holder.rateMain.setText(holder.context.getResources().getString(R.string.str_enjoy_yes_message));
            holder.ratePositiveButton.setText(holder.context.getResources().getString(R.string.rta_dialog_ok));
            holder.rateNegativeButton.setVisibility(View.GONE);
            holder.ratePositiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final String appPackageName = holder.context.getPackageName();
                    try {
                        // Tries the store app URI first. If no activity handles it, the click
                        // falls back to the web store page for the same package name.
                        holder.context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        holder.context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    // The clickedOnRate flag is stored before the section is hidden. The negative
                    // button's new listener only hides the section and stores nothing.
                    TextBuilder.putBoolean(preferences, "clickedOnRate", true);
                    adapter.hideRateSection(holder);
                }
            });
            holder.rateNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.hideRateSection(holder);
                }
            });
        }
    }
}
