package app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.ChartState;
import app.badge.SleepAnalysisTask;
import app.sleep.alarm.SleepStore;

import com.briteria.customviews.SleepPatternView;
import com.briteria.customviews.StatGraphView;
import com.briteria.dialogs.DialogStatisticsDreamsDatePicker;
import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class shows the statistics and opens the DialogStatisticsDreamsDatePicker to choose the date of the timespan.
 */
public class StatisticsFragment extends Fragment { // Stats Fragment
    private static final int REQUEST_TIME = 245786442;
    public static boolean layoutPending = true;
    public Spinner periodSpinner = null;
    public Button dateButton = null;
    public long selectedTimestamp = 0;
    public SharedPreferences prefs = null;
    public java.text.DateFormat dateFormat = null;
    public TextView cyclesText = null;
    public TextView dreamsText = null;
    public TextView asleepDurationText = null;
    public TextView deepSleepDurationText = null;
    public TextView deepSleepPercentageText = null;
    public RadioButton generalTabButton = null;
    public RadioButton activityTabButton = null;
    public RadioButton patternsTabButton = null;
    public LinearLayout mainLayout = null;
    public ScrollView generalTab = null;
    public ScrollView activityTab = null;
    public LinearLayout patternsTab = null;
    public RecyclerView sleepPatternsList = null;
    public SleepPatternView hourReference = null;
    public View rootView = null;
    public boolean hasData = false;

    public static int getRequestCode() {
        return REQUEST_TIME;
    }

    @Override
    public void onResume() { // Refresh when the user comes back to this fragment
        super.onResume();

        if (hasData) {
            new SleepAnalysisTask(getContext()).execute(rootView);
        }
    }

    public void refreshStatistics() {
        if (hasData) {
            new SleepAnalysisTask(getContext()).execute(rootView);
            // The flag is cleared only when an analysis was actually started.
            SleepStore.getInstance().sleepTooShort = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_statistics, container, false);

        mainLayout = rootView.findViewById(R.id.llMain);

        LinearLayout dateLayout = rootView.findViewById(R.id.llTimespanSelection); // Spinner and Date-Button for all tabs
        LinearLayout listLayout = rootView.findViewById(R.id.llButtons); // Tab buttons
        hourReference = rootView.findViewById(R.id.cvHourReference);
        hourReference.setBars(null, true, -1.0f);

        sleepPatternsList = (RecyclerView)rootView.findViewById(R.id.rvSleepPatterns); // Sleep Patterns
        sleepPatternsList.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
        sleepPatternsList.setAdapter(new ChartState());

        LinearLayout actInfLayout = rootView.findViewById(R.id.llActivityInfluence); //Influence

        asleepDurationText = rootView.findViewById(R.id.tvAsleepDuration); // Asleep Duration
        deepSleepDurationText = rootView.findViewById(R.id.tvDeepSleepDuration); // Deep Sleep Dur
        deepSleepPercentageText = rootView.findViewById(R.id.tvDeepSleepPercentage); // Deep Sleep%
        cyclesText = rootView.findViewById(R.id.tvCycles); // Sleep Cycles
        dreamsText = rootView.findViewById(R.id.tvDreams); // Dreams

        final StatGraphView asleepDuration = rootView.findViewById(R.id.cvStatGraphAsleepDuration); // Graph
        final StatGraphView deepSleepDuration = rootView.findViewById(R.id.cvStatGraphDeepSleepDuration); // Graph
        final StatGraphView cyclesGraph = rootView.findViewById(R.id.cvStatGraphCycles); // Graph
        final StatGraphView dreamsGraph = rootView.findViewById(R.id.cvStatGraphDreams); // Graph

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"fonts/FuturaStd-Light.otf");

        asleepDurationText.setTypeface(typeface);
        deepSleepDurationText.setTypeface(typeface);
        deepSleepPercentageText.setTypeface(typeface);
        cyclesText.setTypeface(typeface);
        dreamsText.setTypeface(typeface);

        generalTab = rootView.findViewById(R.id.svGeneralStatisticsTab);
        activityTab = rootView.findViewById(R.id.svActivityInfluenceTab);
        patternsTab = rootView.findViewById(R.id.llSleepPatternsTab);

        generalTabButton = rootView.findViewById(R.id.rbGeneralStatistics);
        activityTabButton = rootView.findViewById(R.id.rbActivityInfluence);
        patternsTabButton = rootView.findViewById(R.id.rbSleepPatterns);

        TextView nothingToShowText = rootView.findViewById(R.id.tvNothingToShow);

        dateFormat = android.text.format.DateFormat.getDateFormat(this.getContext());
        prefs = rootView.getContext().getSharedPreferences("sleep", Context.MODE_PRIVATE);

        periodSpinner = rootView.findViewById(R.id.spPeriod);

        layoutPending = true;

        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The flag makes the resize run once per view creation; setting layout
                        // params triggers another layout pass, which would otherwise call this
                        // listener again. It is static, so it is shared by every instance of this
                        // fragment.
                        if (layoutPending) {
                            int[] location = new int[2];
                            patternsTab.getLocationInWindow(location);

                            // The patterns tab height is the screen height minus its top position
                            // in the window, minus 50 scaled units when bedtimeNotify is set and
                            // the banner height when wakeNotify is set. It is only resized when
                            // the banner view exists in the host activity's layout.
                            if (getActivity() != null && getActivity().findViewById(R.id.llBannerAd) != null)
                                patternsTab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SleepStore.getInstance().screenHeight - location[1] - (SleepStore.getInstance().bedtimeNotify ? (int)(50.0f * SleepStore.getInstance().density) : 0) - (SleepStore.getInstance().wakeNotify ? getActivity().findViewById(R.id.llBannerAd).getHeight() : 0)));

                            layoutPending = false;
                        }
                    }
                });

        // Set Spinner Items

        String[] spinnerItems = {"1 " + getResources().getString(R.string.str_week), "2 " + getResources().getString(R.string.str_weeks), "1 " + getResources().getString(R.string.str_month), "3 " + getResources().getString(R.string.str_months), "6 " + getResources().getString(R.string.str_months), "1 " + getResources().getString(R.string.str_year), getResources().getString(R.string.str_all_data)};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerItems);
        periodSpinner.setAdapter(spinnerAdapter);

        // Index 2 of spinnerItems is the one month period, used when nothing has been saved yet.
        // The second argument false avoids an animated jump to the saved entry.
        periodSpinner.setSelection(prefs.getInt("statPeriod", 2), false);

        // Set Date for 1st start or specific date
        dateButton = rootView.findViewById(R.id.btDate);

        selectedTimestamp = System.currentTimeMillis();
        // A stored date of 0 means "today"; selectedTimestamp still starts at the current time
        // even when a fixed date is stored. A fixed date is the end of the picked day (its next
        // midnight), so the button shows the moment before it.
        if (prefs.getLong("statDate", 0) == 0)
            dateButton.setText(getResources().getString(R.string.str_today));
        else
            dateButton.setText(dateFormat.format(prefs.getLong("statDate", 0) - 1));

        // Open the date picker dialog
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // With no sessions there is no last timestamp to bound the picker, so the dialog
                // is not opened.
                if (SleepStore.getInstance().sessions.size() == 0) return;

                Intent i = new Intent(StatisticsFragment.this.getContext(), DialogStatisticsDreamsDatePicker.class); // Date picker for the timespan
                // Only in the "today" state is the picker's start refreshed to now; otherwise the
                // last picked timestamp is passed on.
                if (prefs.getLong("statDate", 0) == 0)
                    selectedTimestamp = System.currentTimeMillis();

                // The zone's offset, daylight time included, at the session's own date.
                long maxTimestamp = SleepStore.getInstance().sessions.get(SleepStore.getInstance().sessions.size() - 1).startMs;
                int timeZoneOffset = TimeZone.getDefault().getOffset(maxTimestamp);

                i.putExtra("timestamp", selectedTimestamp);
                // The lower bound is derived from the last stored session: rewind it to the most
                // recent local noon at or before it, then add 36 hours. Example: with offset 0 and
                // a session at 08:00 of day D, (ts - 43200000) % 86400000 gives 20 hours, so
                // subtracting lands on noon of D-1 and the result is midnight starting D+1.
                i.putExtra("minTimestamp", maxTimestamp - (maxTimestamp + timeZoneOffset - 43200000) % 86400000 + 129600000);
                // Request code 1 must match the check in the result handler, not REQUEST_TIME.
                StatisticsFragment.this.startActivityForResult(i, 1);
            }
        });

        // Save the selected period and refresh
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen position is saved as an index into spinnerItems, so reordering that
                // array changes the meaning of values that were already saved.
                prefs.edit().putInt("statPeriod", position).apply();
                refreshStatistics();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Check if data available
        hasData = false;
        // Data counts as available once any night has a nonzero numberOfNaps; with no nights, or all counts
        // zero, no analysis is started anywhere in this fragment.
        for (int i = 0; i < SleepStore.getInstance().nightSummaries.size(); i++) {
            if (SleepStore.getInstance().nightSummaries.get(i).numberOfNaps != 0) {
                hasData =  true;

                break;
            }
        }

        if (hasData) {
            new SleepAnalysisTask(this.getContext()).execute(rootView);
        }

        // Swap to general tab
        generalTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (generalTabButton.isChecked()) {
                    activityTabButton.setChecked(false);
                    patternsTabButton.setChecked(false);

                    activityTab.setVisibility(View.GONE);
                    patternsTab.setVisibility(View.GONE);
                    generalTab.setVisibility(View.VISIBLE);

                    prefs.edit().putString("statTab", "general").apply();
                }
            }
        });

        // Swap to sleep influence tab
        activityTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityTabButton.isChecked()) {
                    generalTabButton.setChecked(false);
                    patternsTabButton.setChecked(false);

                    generalTab.setVisibility(View.GONE);
                    patternsTab.setVisibility(View.GONE);
                    activityTab.setVisibility(View.VISIBLE);

                    prefs.edit().putString("statTab", "activities").apply();
                }
            }
        });

        // Swap to sleep patterns tab
        patternsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (patternsTabButton.isChecked()) {
                    generalTabButton.setChecked(false);
                    activityTabButton.setChecked(false);

                    generalTab.setVisibility(View.GONE);
                    activityTab.setVisibility(View.GONE);
                    patternsTab.setVisibility(View.VISIBLE);

                    prefs.edit().putString("statTab", "patterns").apply();
                    // The main layout is scrolled back to the top so the fixed-height patterns tab
                    // starts at the top of the screen.
                    mainLayout.scrollTo(0, 0);
                }
            }
        });

        // start on last selected tab
        switch (prefs.getString("statTab", "patterns"))
        {
            case "general":
                // performClick runs the listener only if the button is already checked, since
                // every listener tests isChecked first.
                generalTabButton.performClick();
                break;
            case "activities":
                activityTabButton.performClick();
                break;
            case "patterns":
                patternsTabButton.performClick();
                break;
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // If the dialog returns no timestamp, the current time is used, which leads to the
            // "today" branch below.
            selectedTimestamp = data.getLongExtra("timestamp", System.currentTimeMillis());
            new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

            // Only a past day other than today is saved as a fixed date; picking today or a future
            // moment resets to the "today" state, stored as 0.
            if (!dateFormat.format(selectedTimestamp).equals(dateFormat.format(System.currentTimeMillis())) &&
                    selectedTimestamp <= System.currentTimeMillis()) {
                dateButton.setText(dateFormat.format(selectedTimestamp));
                // The stored date is snapped to a local day boundary before saving. Subtracting
                // (ts + offset) % 86400000 moves the timestamp back to local midnight of the
                // picked day and the base adds 24 hours, at any time of day. Example: picking
                // 15:00 with offset 0 stores 24:00 of the picked day, i.e. the next midnight.
                prefs.edit().putLong("statDate", selectedTimestamp + 24 * 3600000 - (selectedTimestamp + TimeZone.getDefault().getOffset(selectedTimestamp)) % (24 * 3600000)).apply();
            } else {
                dateButton.setText(getResources().getString(R.string.str_today));
                prefs.edit().putLong("statDate", 0L).apply();
            }

            // Analysis is rerun after the date changes, only when data exists; with no data the
            // labels change but the statistics do not.
            if (hasData) {
                new SleepAnalysisTask(this.getContext()).execute(rootView);
            }
        }
    }
}
