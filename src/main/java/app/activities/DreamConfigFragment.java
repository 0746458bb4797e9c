/*
 * Lets the user record a dream, or a comment on a night or nap, and save it through SleepDatabase.
 * Six seek bars fill the int rating fields, and the two text fields drive suggestActivities, which
 * asks about or lists activity logs whose ids collect in the shared SleepStore keyword string. A
 * date button and a nap spinner pick the night. Their results come back through onActivityResult,
 * and together with the mode and advanced toggle they are remembered in the "sleep" preferences.
 * The save handler resolves the nap session, writes the dream or comment, refreshes SleepStore and
 * calls the host's NavigationListener. onViewCreated must run before the other methods, since it
 * finds every widget and sets prefs and dayKeyFormat.
 */
package app.activities;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.sleep.alarm.SleepStore;
import app.badge.BadgeCountTask;
import app.database.SleepDatabase;
import app.util.text.TextBuilder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.briteria.activities.DreamJournalActivity;
import com.briteria.activities.MainActivity;
import com.briteria.dialogs.DialogStatisticsDreamsDatePicker;
import com.briteria.pro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DreamConfigFragment extends Fragment {
    /**
     * The "sleep" preferences, assigned in onViewCreated. Keys used here are "comment",
     * "advancedDreamSettings", "dreamDate", "dreamNap", "dreamJournalAsList" and
     * "dreamJournalPage".
     */
    public SharedPreferences prefs = null;
    public FloatingActionButton journalButton = null;

    public RadioButton dreamRadio = null;
    public RadioButton commentRadio = null;

    public LinearLayout lucidityGoalsLayout = null;
    public LinearLayout dreamsignsLayout = null;
    public LinearLayout activitiesLayout = null;
    public LinearLayout titleLayout = null;

    public SeekBar recallBar = null;
    public SeekBar pleasantnessBar = null;
    public SeekBar durationBar = null;
    public SeekBar vividnessBar = null;
    public SeekBar lucidityBar = null;
    public SeekBar controlBar = null;

    public TextView recallLabel = null;
    public TextView pleasantnessLabel = null;
    public TextView durationLabel = null;
    public TextView vividnessLabel = null;
    public TextView lucidityLabel = null;
    public TextView controlLabel = null;

    /**
     * Mirrors of the six seek bars, written by their change listeners and passed to insertDream or
     * updateDream on save; clearForm sets them back to 0.
     */
    public int recallValue = 0;
    public int pleasantnessValue = 0;
    public int durationValue = 0;
    public int vividnessValue = 0;
    public int lucidityValue = 0;
    public int controlValue = 0;

    public EditText titleEdit = null;
    public EditText contentEdit = null;

    public Button selectActivitiesButton = null;
    public Button saveButton = null;
    public Button resetButton = null;

    /**
     * Set by loadDream and cleared by clearForm. It chooses between updateDream and insertDream on
     * save and picks the save button label.
     */
    public boolean editingExisting = false;
    /**
     * Id of the stored dream to update. It comes from the journal's result or from
     * SleepStore.editDreamId.
     */
    public long dreamId = 0;

    public View rootView = null;

    public LinearLayout advancedLayout = null;
    public LinearLayout advancedToggleRow = null;
    public SwitchCompat advancedSwitch = null;
    public TextView advancedSwitchLabel = null;

    public ScrollView scrollView = null;
    public TextWatcher textWatcher = null;

    /**
     * Static, so the same popup and animator references are seen by every instance. Here they are
     * only read, to close a showing popup before the journal opens.
     */
    public static PopupWindow popupWindow= null;
    public static AnimatorSet popupAnimator = null;

    public Button dateButton = null;
    public Spinner napSpinner = null;

    public DateFormat dateFormat = null;

    /**
     * Millisecond time standing for the chosen night; the label and the date picker show the
     * following day. 0 means no date is set yet.
     */
    public long dreamDate = 0;
    /**
     * Filled by the save handler, either from the matched nap session or from local midnight of
     * dreamDate, and stored with the dream.
     */
    public long napStartTime = 0;
    /**
     * Builds the "dd_MM_yyyy" day keys that are compared with session paths, nightSummaries
     * dateOfNight values and creationDate strings.
     */
    public SimpleDateFormat dayKeyFormat = null;

    public NavigationListener listener = null;

    /**
     * Day and nap of the dream opened by loadDream, with -1 meaning none. Save uses them to find
     * the session the dream was linked to before, so that session's stats are saved again too.
     */
    public long editDate = -1;
    public int editNap = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement NavigationListener. A failing cast is rethrown with
            // a message naming the context, so attaching to any other host stops at once.
            listener = (NavigationListener) context;
        }catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dream_configuration, container, false);
        return rootView;
    }

    // contact the Activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The refresh request goes out before the result code is checked, so a cancelled journal
        // or picker also refreshes the nap history.
        if(listener!=null)
            listener.navigate("refreshNapHistoryAdapter",0);
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                // Request 0 is the dream journal; it returns the id of a dream to edit, which
                // loadDream puts into the form.
                case 0:
                    dreamId = intent.getLongExtra("dreamId", 0);
                    loadDream(dreamId);
                    break;
                case 1:
                    // Request 1 is the date picker, which returns the day after the night, as the
                    // date button sent it. Taking one day back restores the night; for example, a
                    // result of 172800000 gives dreamDate 86400000. The nap list depends on the
                    // date, so it is rebuilt.
                    dreamDate = intent.getLongExtra("timestamp", 0) - 86400000L;
                    updateDateButton();
                    populateNapSpinner();
                    break;
            }
    }

    public boolean isFormEmpty() {
        // matches("") is true only for an empty string. The form counts as empty when both text
        // fields are blank and no activity ids are in the keyword; slider values are not
        // considered.
        return (titleEdit.getText().toString().matches("") && contentEdit.getText().toString().matches("") && SleepStore.getInstance().keyword.matches(""));
    }

    /**
     * Clearing the content when leaving comment mode keeps comment text out of the dream. The mode
     * is stored under "comment" so onResume can restore it.
     */
    public final void setDreamMode(Context context) {
        if (commentRadio.isChecked())
            contentEdit.setText("");
        commentRadio.setChecked(false);
        dreamRadio.setChecked(true);
        TextBuilder.putPref(prefs, "comment", false);
        // The advanced block is only made visible here when the switch is on. When the switch is
        // off, its hiding is left to setAdvancedVisible.
        if (advancedSwitch.isChecked())
            advancedLayout.setVisibility(View.VISIBLE);
        advancedToggleRow.setVisibility(View.VISIBLE);
        activitiesLayout.setVisibility(View.VISIBLE);
        // Both activity lists are hidden on a mode change. suggestActivities makes them visible
        // again when it adds a row.
        dreamsignsLayout.setVisibility(View.GONE);
        lucidityGoalsLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        contentEdit.setHint(context.getResources().getString(R.string.str_dream_content));
    }

    /**
     * Comment mode keeps only the content field in view. The title is emptied, so from now on
     * isFormEmpty depends on the content and the keyword.
     */
    public final void setCommentMode(Context context) {
        dreamRadio.setChecked(false);
        commentRadio.setChecked(true);
        TextBuilder.putPref(prefs, "comment", true);
        advancedLayout.setVisibility(View.GONE);
        advancedToggleRow.setVisibility(View.GONE);
        activitiesLayout.setVisibility(View.GONE);
        dreamsignsLayout.setVisibility(View.GONE);
        lucidityGoalsLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.GONE);
        titleEdit.setText("");
        contentEdit.setHint(context.getResources().getString(R.string.str_dream_comment));
    }

    /**
     * Emptying pending lets suggestActivities ask again about logs it asked about before. Emptying
     * keyword detaches every activity from the form.
     */
    public final void clearForm(boolean resetTextViews) {
        SleepStore.getInstance().pending.clear();
        SleepStore.getInstance().keyword = "";
        editingExisting = false;
        saveButton.setText(getResources().getString(R.string.str_save));

        // With false, as the advanced toggle passes, the texts and listed activity rows stay in
        // view, but keyword and pending are still cleared above and the sliders are reset below.
        if(resetTextViews) {
            titleEdit.setText("");
            contentEdit.setText("");
            lucidityGoalsLayout.removeAllViews();
            dreamsignsLayout.removeAllViews();
            SleepStore.getInstance().keyword = "";
        }

        recallValue = 0;
        pleasantnessValue = 0;
        durationValue = 0;
        vividnessValue = 0;
        lucidityValue = 0;
        controlValue = 0;
        // setProgress also runs each bar's change listener when the progress changes. The labels
        // are set directly as well, so they read 0 even when a bar was already at 0.
        recallBar.setProgress(0);
        pleasantnessBar.setProgress(0);
        durationBar.setProgress(0);
        vividnessBar.setProgress(0);
        lucidityBar.setProgress(0);
        controlBar.setProgress(0);
        recallLabel.setText("0%");
        pleasantnessLabel.setText("0%");
        durationLabel.setText("0m");
        vividnessLabel.setText("0%");
        lucidityLabel.setText("0%");
        controlLabel.setText("0%");

        // The form is now empty, so the journal button comes back.
        if(!journalButton.isShown())
            journalButton.show();
    }

    /**
     * Changes only the block's visibility and the label. Callers set the switch and the
     * "advancedDreamSettings" preference themselves.
     */
    public final void setAdvancedVisible(boolean visible) {
        if (visible) {
            advancedLayout.setVisibility(View.VISIBLE);
            advancedSwitchLabel.setText(R.string.switch_state_on);
        } else {
            advancedLayout.setVisibility(View.GONE);
            advancedSwitchLabel.setText(R.string.switch_state_off);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        journalButton = (FloatingActionButton) view.findViewById(R.id.btOpenJournal);
        journalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any showing popup and its animation are stopped before the journal opens. The
                // journal's result arrives as request 0 in onActivityResult.
                if (popupWindow != null && popupAnimator != null) {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupAnimator.cancel();
                    }
                }

                Intent intent = new Intent(getActivity(), DreamJournalActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        dreamRadio = (RadioButton) view.findViewById(R.id.rbDream);
        commentRadio = (RadioButton) view.findViewById(R.id.rbComment);

        recallBar = (SeekBar) view.findViewById(R.id.sbRecall);
        pleasantnessBar = (SeekBar) view.findViewById(R.id.sbPleasantness);
        durationBar = (SeekBar) view.findViewById(R.id.sbDuration);
        vividnessBar = (SeekBar) view.findViewById(R.id.sbVividness);
        lucidityBar = (SeekBar) view.findViewById(R.id.sbLucidity);
        controlBar = (SeekBar) view.findViewById(R.id.sbControl);

        recallLabel = (TextView) view.findViewById(R.id.tvRecall);
        pleasantnessLabel = (TextView) view.findViewById(R.id.tvPleasantness);
        durationLabel = (TextView) view.findViewById(R.id.tvDuration);
        vividnessLabel = (TextView) view.findViewById(R.id.tvVividness);
        lucidityLabel = (TextView) view.findViewById(R.id.tvLucidity);
        controlLabel = (TextView) view.findViewById(R.id.tvControl);

        titleEdit = (EditText) view.findViewById(R.id.etTitle);
        contentEdit = (EditText) view.findViewById(R.id.etContent);

        selectActivitiesButton = (Button) view.findViewById(R.id.btSelectActivities);

        // The typeface is read from the assets each time the view is created and is applied only
        // to the activities button.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/FuturaStd-Light.otf");
        selectActivitiesButton.setTypeface(tf);

        saveButton = (Button) view.findViewById(R.id.btSave);

        resetButton = (Button) view.findViewById(R.id.btReset);

        scrollView = (ScrollView) view.findViewById(R.id.svDreamConfiguration);

        // Captured for the save handler, which passes it to BadgeCountTask and loadLogs.
        final Context context = getContext();

        commentRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode only changes when the other radio is still checked, so tapping the
                // radio that is already selected changes nothing.
                if (dreamRadio.isChecked())
                        setCommentMode(getContext());
            }
        });

        dreamRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentRadio.isChecked())
                        setDreamMode(getContext());
            }
        });

        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both fields are checked, so the button stays hidden while either one holds
                // focus. On losing focus it only returns when the form is empty.
                if (hasFocus || contentEdit.hasFocus()) {
                    if(journalButton.isShown())
                        journalButton.hide();
                } else {
                    if(!journalButton.isShown() && isFormEmpty())
                        journalButton.show();
                }
            }
        });
        textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int start,int count,int after) {
            }

            // s is the full text of whichever field changed. Each edit may open question dialogs
            // for logs whose keywords appear in it and that have not been asked about yet.
            public void onTextChanged(CharSequence s,int start,int before,int count) {
                suggestActivities(s, false);
            }

            public void afterTextChanged(Editable s) {
                // Focus on either field keeps the button hidden even when the form is empty.
                if(!isFormEmpty() || titleEdit.hasFocus() || contentEdit.hasFocus()) {
                    if(journalButton.isShown())
                        journalButton.hide();
                } else {
                    if(!journalButton.isShown())
                        journalButton.show();
                }
            }
        };

        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus || titleEdit.hasFocus()) {
                    if(journalButton.isShown())
                        journalButton.hide();
                } else {
                    if(!journalButton.isShown() && isFormEmpty())
                        journalButton.show();
                }
            }
        });

        // Debounces the journal button while the form scrolls. A scroll that moves up or ends
        // within 5 px of the top counts as still; any other change, including no movement below 5
        // px, counts as downward. More than 10 still events in a row on an empty form show the
        // button, and more than 5 downward events in a row hide it, so the 6th downward event
        // hides it. Each branch resets the other counter.
        final ViewTreeObserver.OnScrollChangedListener scrollViewListener = new ViewTreeObserver.OnScrollChangedListener() {
            public int lastScrollY = 0;
            public int stillCount = 0;
            public int scrollDownCount = 0;

            public void onScrollChanged() {
                if(scrollView.getScrollY()<lastScrollY || scrollView.getScrollY()<=5) {
                    stillCount++;
                    if(isFormEmpty() && stillCount>10)
                        if(!journalButton.isShown())
                            journalButton.show();
                    scrollDownCount = 0;
                } else {
                    scrollDownCount++;
                    if(scrollDownCount>5)
                        if(journalButton.isShown())
                            journalButton.hide();
                    stillCount = 0;
                }
                lastScrollY = scrollView.getScrollY();
            }
        };

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public ViewTreeObserver observer = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scroll listener is only registered on the first touch. If the stored
                // observer is no longer alive, a fresh one is fetched; removing before adding
                // keeps it registered once.
                if(observer==null) {
                    observer = scrollView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(scrollViewListener);
                } else if(!observer.isAlive()) {
                    observer = scrollView.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(scrollViewListener);
                    observer.addOnScrollChangedListener(scrollViewListener);
                }
                // Returning false leaves the touch to the ScrollView, so scrolling still works.
                return false;
            }
        });

        selectActivitiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form's activity id list and the "dream" filter are put into SleepStore
                // before the host is asked to switch screens, so they hold the form's state when
                // it does.
                SleepStore.getInstance().snapshotFile = SleepStore.getInstance().keyword;
                SleepStore.getInstance().typeFilter = "dream";
                if(listener!=null)
                    listener.navigate("selectActivities",0);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation is only asked when the form has content; an empty form is cleared
                // directly.
                if(!isFormEmpty()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getResources().getString(R.string.str_confirmation_required))
                            .setMessage(getResources().getString(R.string.str_are_you_sure))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    clearForm(true);
                                }
                            }).create().show();
                } else
                    clearForm(true);
            }
        });

        recallBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Also runs when loadDream or clearForm set the progress, which is how the value
                // field follows those changes. The label uses the default locale's digits with a
                // percent sign.
                recallValue = i;
                recallLabel.setText(String.format(Locale.getDefault(),"%d%%",i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        pleasantnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                pleasantnessValue = i;
                pleasantnessLabel.setText(String.format(Locale.getDefault(),"%d%%",i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The progress is minutes. Below 60 it is shown as minutes, for example 45 as
                // "45m"; 60 and above read ">1h".
                durationValue = i;
                if (i < 60)
                    durationLabel.setText(String.format(Locale.getDefault(),"%dm",i));
                else
                    durationLabel.setText(">1h");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        vividnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                vividnessValue = i;
                vividnessLabel.setText(String.format(Locale.getDefault(),"%d%%",i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        lucidityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                lucidityValue = i;
                lucidityLabel.setText(String.format(Locale.getDefault(),"%d%%",i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        controlBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                controlValue = i;
                controlLabel.setText(String.format(Locale.getDefault(),"%d%%",i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        lucidityGoalsLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutLucidityGoals);
        dreamsignsLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutDreamsigns);
        activitiesLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutDreamActivities);
        titleLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutDreamTitle);

        advancedLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutAdvancedDreamSettings);
        advancedToggleRow = (LinearLayout) view.findViewById(R.id.LinearLayoutAdvancedDreamSettingsSwitch);

        advancedSwitch = (SwitchCompat) view.findViewById(R.id.swAdvancedDreamSettings);
        advancedSwitchLabel = (TextView) view.findViewById(R.id.tvAdvancedDreamsSettingsSwitch);

        advancedToggleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling flips the switch, the block and the stored 1 or 0 together. Turning the
                // block off also calls clearForm(false), which resets the sliders and the activity
                // list but keeps the typed text.
                if (!advancedSwitch.isChecked()) {
                    advancedSwitch.setChecked(true);
                    setAdvancedVisible(true);
                    prefs.edit().putInt("advancedDreamSettings", 1).apply();
                } else {
                    advancedSwitch.setChecked(false);
                    setAdvancedVisible(false);
                    prefs.edit().putInt("advancedDreamSettings", 0).apply();
                    clearForm(false);
                }
            }
        });

        // Listeners set up above read prefs only when they fire, which is after this assignment.
        prefs = view.getContext().getSharedPreferences("sleep", Context.MODE_PRIVATE);

        // A locale date format for the date button labels, which show only the day.
        dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

        napSpinner = (Spinner) view.findViewById(R.id.spNap);
        // populateNapSpinner, called further down, replaces this selection with the last entry and
        // stores that index.
        napSpinner.setSelection(prefs.getInt("dreamNap", 0));

        dateButton = (Button) view.findViewById(R.id.btDate);
        // With no stored date, the hour picks the night. Before noon the night is the previous
        // day, so 09:00 gives now minus 86400000 and "last night". From noon on, dreamDate is the
        // current time and the label is "today", matching the cases in updateDateButton.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (prefs.getLong("dreamDate", 0) == 0) {
            if (hour < 12) {
                dreamDate = System.currentTimeMillis() - 86400000L;
                dateButton.setText(getResources().getString(R.string.str_last_night));
            } else {
                dreamDate = System.currentTimeMillis();
                dateButton.setText(getResources().getString(R.string.str_today));
            }
        } else {
            dreamDate = prefs.getLong("dreamDate", 0);
            // The label shows the day after the stored night, as updateDateButton does.
            dateButton.setText(dateFormat.format(prefs.getLong("dreamDate", 0) + 86400000L));
        }

        // Restores the advanced block from the stored 1 or 0; any other value counts as off.
        if (prefs.getInt("advancedDreamSettings", 0) == 1) {
            setAdvancedVisible(true);
            advancedSwitch.setChecked(true);
        } else {
            setAdvancedVisible(false);
            advancedSwitch.setChecked(false);
        }

        // The system locale is used, but the pattern holds only digits and underscores. Keys built
        // with it compare equal to session paths and night summary dates.
        Configuration config = Resources.getSystem().getConfiguration();
        Locale locale = config.locale;
        dayKeyFormat = new SimpleDateFormat("dd_MM_yyyy",locale);

        // Must come after dayKeyFormat is created, since populateNapSpinner formats dreamDate with
        // it.
        populateNapSpinner();

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DialogStatisticsDreamsDatePicker.class);
                // The current time is used only when neither a stored date nor the field has been
                // set.
                if(prefs.getLong("dreamDate", 0) == 0 && dreamDate == 0)
                    dreamDate = System.currentTimeMillis();
                // The picker gets the day after dreamDate, matching the one-day subtraction when
                // its result comes back. If dreamDate was never set, the current time is used as
                // the base.
                intent.putExtra("timestamp", dreamDate + 86400000L);
                startActivityForResult(intent, 1);
            }
        });

        napSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the position, which equals the nap number, with 0 for "not set". The save
                // handler reads this preference, not the spinner, when it builds the session path.
                prefs.edit().putInt("dreamNap", i).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only sliders set still counts as empty, so a toast is shown and nothing is
                // saved.
                if(isFormEmpty())
                    Toast.makeText(getContext(), getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                else {

                    int napIndex = -1;
                    long napId = 0;

                    // For nap number n, the session path looked up is "sd_" +
                    // dayKeyFormat(dreamDate) + "_" + n, for example "sd_<day key>_2". The first
                    // match supplies napId and napStartTime. With no match, napId stays 0.
                    if(prefs.getInt("dreamNap", 0)!=0) {
                        for(int i=0;i<SleepStore.getInstance().sessions.size();i++)
                            if (SleepStore.getInstance().sessions.get(i).path.equals(TextBuilder.beginWith("sd_").append(dayKeyFormat.format(dreamDate)).append("_").append(prefs.getInt("dreamNap",0)).toString())) {
                                napIndex = i;
                                napId = SleepStore.getInstance().sessions.get(i).id;
                                napStartTime = SleepStore.getInstance().sessions.get(i).startMs;
                                break;
                            }
                    }
                    if(napIndex == -1) {
                        // no nap chosen or matched: start of the local day of the dream date
                        TimeZone tz = TimeZone.getDefault();
                        // Start of the local day holding dreamDate: the zone offset in effect at
                        // dreamDate is added before taking the remainder of a day. Example:
                        // offset 3600000 (UTC+1, no DST in effect), dreamDate 36000000 (10:00 UTC).
                        // (3600000 + 36000000) % 86400000 = 39600000, so napStartTime = -3600000,
                        // which is local midnight.
                        napStartTime = dreamDate - (tz.getOffset(dreamDate) + dreamDate) % 86400000L;
                    }

                    // Looks up the session that loadDream recorded through editDate and editNap,
                    // so its stats are also saved again when an edited dream moves to another nap.
                    int editSessionIndex = -1;

                    if(editDate != -1 && editNap != -1)
                        for(int i=0;i<SleepStore.getInstance().sessions.size();i++)
                            if (SleepStore.getInstance().sessions.get(i).path.equals(TextBuilder.beginWith("sd_").append(dayKeyFormat.format(editDate)).append("_").append(editNap).toString())) {
                                editSessionIndex = i;
                                break;
                            }

                    // The comment branch turns this off because it refreshes and clears the form
                    // itself.
                    boolean statsRefreshNeeded = true;

                    // A dream is stored with the matched napId, or 0 if none matched, the two
                    // texts, two empty strings, the keyword id list, the six slider values and
                    // napStartTime.
                    if(!commentRadio.isChecked()) {
                        if(editingExisting)
                            SleepDatabase.getInstance(getContext()).updateDream(dreamId, napId, titleEdit.getText().toString(), contentEdit.getText().toString(), "", "", SleepStore.getInstance().keyword, durationValue, lucidityValue, recallValue, vividnessValue, controlValue, pleasantnessValue, napStartTime);
                        else
                            SleepDatabase.getInstance(getContext()).insertDream(napId, titleEdit.getText().toString(), contentEdit.getText().toString(), "", "",SleepStore.getInstance().keyword, durationValue, lucidityValue, recallValue, vividnessValue, controlValue, pleasantnessValue, napStartTime);
                        if (editingExisting)
                            Toast.makeText(getContext(), getResources().getString(R.string.str_dream_edited), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getContext(), getResources().getString(R.string.str_dream_saved), Toast.LENGTH_SHORT).show();
                    } else {

                        // Position 0 means no nap, so the comment belongs to the whole night. With
                        // no night summaries loaded, it returns at once without saving or showing
                        // a toast.
                        if(napSpinner.getSelectedItemPosition()==0) {
                            if(SleepStore.getInstance().nightSummaries.size()==0)
                                return;
                            boolean goalSet = false;
                            // The first summary whose dateOfNight equals the night's day key gets
                            // the content as its alias in memory before the database is written
                            // with the same day key.
                            for(int i=0;i<SleepStore.getInstance().nightSummaries.size();i++)
                                if(SleepStore.getInstance().nightSummaries.get(i).dateOfNight.equals(dayKeyFormat.format(dreamDate))) {
                                    goalSet = true;
                                    SleepStore.getInstance().nightSummaries.get(i).setAlias(contentEdit.getText().toString());
                                    break;
                                }
                            // With no summary for that day, a cancel toast is shown and the save
                            // stops; the form stays as typed.
                            if(!goalSet) {
                                Toast.makeText(getContext(), android.R.string.cancel, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            SleepDatabase.getInstance(getContext()).setDayComment(contentEdit.getText().toString(), dayKeyFormat.format(dreamDate));
                        } else {
                            // For a nap, the session with the resolved napId gets the comment in
                            // memory, then the database stores it under that id.
                            if(SleepStore.getInstance().sessions!=null)
                                for(int i=0;i<SleepStore.getInstance().sessions.size();i++)
                                    if(SleepStore.getInstance().sessions.get(i).id==napId) {
                                        SleepStore.getInstance().sessions.get(i).comment = contentEdit.getText().toString();
                                        break;
                                    }
                            SleepDatabase.getInstance(getContext()).setSleepComment(contentEdit.getText().toString(), napId);
                        }
                        if(listener!=null)
                            listener.navigate("refreshNapHistoryAdapter",0);
                        statsRefreshNeeded = false;
                        clearForm(true);
                        Toast.makeText(getContext(), android.R.string.ok, Toast.LENGTH_SHORT).show();
                    }

                    if(statsRefreshNeeded) {
                        // Notes are reloaded so SleepStore.notes holds the new or edited dream
                        // before anything reads it.
                        SleepStore.getInstance().loadNotes(getContext());

                        // creationDate with its dots turned into underscores is the same day key
                        // form that loadNapForId compares with dayKeyFormat. Stats are saved for
                        // the current nap and, when a dream was edited, for its earlier session.
                        if (napIndex != -1)
                            SleepStore.getInstance().saveSessionStats(getContext(), SleepStore.getInstance().sessions.get(napIndex).creationDate.replace(".", "_"), 1);
                        if (editSessionIndex != -1)
                            SleepStore.getInstance().saveSessionStats(getContext(), SleepStore.getInstance().sessions.get(editSessionIndex).creationDate.replace(".", "_"), 1);

                        if(listener!=null)
                            listener.navigate("refreshNapHistoryAdapter",0);
                        clearForm(true);

                        // The flag is set before the badge count task starts with the context
                        // captured in onViewCreated; the logs are then reloaded.
                        SleepStore.getInstance().sleepTooShort = true;
                        new BadgeCountTask().execute(context);

                        SleepStore.getInstance().loadLogs(context);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean hidden) {
        // The Fragment API passes true here when the page becomes visible to the user, so the
        // block runs each time the page is shown.
        super.setUserVisibleHint(hidden);
        if(hidden) {
            // "add dream" on a nap, and a finished recording, leave that nap's id: the form opens on it once.
            if(SleepStore.getInstance().selectedNapId!=-1) {
                // Each id handed over in SleepStore is reset to -1 after use, so it fills the form
                // only once.
                loadNapForId(SleepStore.getInstance().selectedNapId);
                SleepStore.getInstance().selectedNapId = -1;
            }
            if(SleepStore.getInstance().editDreamId!=-1) {
                // dreamId is set before loading, so the next save updates this dream.
                dreamId = SleepStore.getInstance().editDreamId;
                loadDream(SleepStore.getInstance().editDreamId);
                SleepStore.getInstance().editDreamId = -1;
            }
            if(SleepStore.getInstance().journalDreamId!=-1) {
                // The journal opens in page mode at the given dream. journalDreamId is set to -2
                // so onResume switches the pager once the user comes back.
                prefs.edit().putBoolean("dreamJournalAsList",false).commit();
                Intent intent = new Intent(getActivity(), DreamJournalActivity.class);
                prefs.edit().putLong("dreamJournalPage",SleepStore.getInstance().journalDreamId).commit();
                SleepStore.getInstance().journalDreamId = -2;
                startActivityForResult(intent, 0);
            }
            // The dreamsigns and goals picked on the activities page show when its button brings the user back.
            lucidityGoalsLayout.removeAllViews();
            dreamsignsLayout.removeAllViews();
            // With mandatory true, the typed text is not matched. Rows are rebuilt for every log
            // with a category whose id is already in the keyword.
            suggestActivities("", true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the mode stored by setDreamMode or setCommentMode, which also sets which
        // sections are visible.
        if(prefs.getBoolean("comment",false))
            setCommentMode(getContext());
        else
            setDreamMode(getContext());

        // The -2 comes from setUserVisibleHint opening the journal. Resetting to -1 makes the
        // pager switch to item 2 happen only once.
        if (SleepStore.getInstance().journalDreamId == -2) {
            SleepStore.getInstance().journalDreamId = -1;
            MainActivity.viewPager.setCurrentItem(2);
        }

        // The button is only hidden here; showing it is left to the focus, text and scroll
        // listeners.
        if(!isFormEmpty())
            journalButton.hide();

        // These are the same layouts as lucidityGoalsLayout and dreamsignsLayout, found again
        // through rootView. They are emptied so the rebuild below does not add duplicate rows.
        LinearLayout linearLayoutLucidityGoals = (LinearLayout) rootView.findViewById(R.id.LinearLayoutLucidityGoals);
        linearLayoutLucidityGoals.removeAllViews();
        LinearLayout linearLayoutDreamsigns = (LinearLayout) rootView.findViewById(R.id.LinearLayoutDreamsigns);
        linearLayoutDreamsigns.removeAllViews();
        // The text passed does not matter while mandatory is true, because the keyword test
        // accepts any text in that case.
        suggestActivities(titleEdit.getText().toString() + " " + contentEdit.getText().toString(), true);
        // The watchers are added here and removed in onPause(), so each field has only one watcher at a
        // time. They are attached after the mandatory rebuild, so that rebuild does not raise the
        // typing dialogs.
        titleEdit.addTextChangedListener(textWatcher);
        contentEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without the watchers, text set while paused does not raise the question dialogs. This
        // includes loadDream run from onActivityResult, which Android calls before onResume adds
        // the watchers back.
        titleEdit.removeTextChangedListener(textWatcher);
        contentEdit.removeTextChangedListener(textWatcher);
    }

    public void loadDream(long id) {
        // When no note has this dreamId, noteIndex stays 0 and the first note is loaded.
        int noteIndex = 0;
        for(int i=0;i<SleepStore.getInstance().notes.size();i++)
            if(SleepStore.getInstance().notes.get(i).dreamId==id) {
                noteIndex = i;
                break;
            }
        // Twelve hours are taken from the sleep time so the day key names the evening's day. For
        // example, sleepTime 93600000 (02:00 UTC) gives 50400000 (14:00 UTC the day before).
        dreamDate = SleepStore.getInstance().notes.get(noteIndex).sleepTime - 43200000L;
        editDate = dreamDate;
        updateDateButton();
        populateNapSpinner();
        // The nap resets to "not set" unless a session with the note's napId exists. That
        // session's number selects the matching spinner position and is kept in editNap for the
        // save's lookup.
        napSpinner.setSelection(0);
        for(int i=0;i<SleepStore.getInstance().sessions.size();i++)
            if(SleepStore.getInstance().sessions.get(i).id==SleepStore.getInstance().notes.get(noteIndex).napId) {
                napSpinner.setSelection(SleepStore.getInstance().sessions.get(i).number);
                editNap = SleepStore.getInstance().sessions.get(i).number;
            }

        // The dream's activities are marked before its text is set, so the text watchers ask about none of them.
        SleepStore.getInstance().keyword = SleepStore.getInstance().notes.get(noteIndex).dildTriggers;
        suggestActivities("", true);
        titleEdit.setText(SleepStore.getInstance().notes.get(noteIndex).title);
        contentEdit.setText(SleepStore.getInstance().notes.get(noteIndex).summary);
        // Each setProgress runs that bar's listener, which updates the value field and label to
        // match the stored dream.
        controlBar.setProgress(SleepStore.getInstance().notes.get(noteIndex).control);
        lucidityBar.setProgress(SleepStore.getInstance().notes.get(noteIndex).lucidity);
        vividnessBar.setProgress(SleepStore.getInstance().notes.get(noteIndex).vividness);
        durationBar.setProgress(SleepStore.getInstance().notes.get(noteIndex).subjectiveDuration);
        pleasantnessBar.setProgress(SleepStore.getInstance().notes.get(noteIndex).pleasantness);
        recallBar.setProgress(SleepStore.getInstance().notes.get(noteIndex).recall);

        // From here on, save calls updateDream with dreamId and the button reads as edit, until
        // clearForm resets both.
        editingExisting = true;
        saveButton.setText(getResources().getString(R.string.str_edit));
    }

    public void suggestActivities(CharSequence data, boolean mandatory) {
        // Logs with category 0 are skipped. Without mandatory, a log is also skipped when it is
        // already in pending or has no keywords.
        for(int index=0; index<SleepStore.getInstance().logs.size(); index++)
            if(SleepStore.getInstance().logs.get(index).category!=0)
                if(SleepStore.getInstance().pending.indexOf(SleepStore.getInstance().logs.get(index))==-1 || mandatory) {
                    if(!SleepStore.getInstance().logs.get(index).keywords.matches("") || mandatory) {
                        // Keywords are split on spaces and commas after ", " is turned into ",".
                        // So "flying, falling water" gives flying, falling and water, and each is
                        // matched in any case within the text.
                        List<String> keywords = new ArrayList<>(Arrays.asList(SleepStore.getInstance().logs.get(index).keywords.replace(", ", ",").split("( )|(,)")));
                        for (int i = 0; i < keywords.size(); i++) {
                            String keyword = keywords.get(i);
                            if (data.toString().toLowerCase().contains(keyword.toLowerCase()) || mandatory) {
                                // A final copy of the index is needed so the dialog's button
                                // callback can use it.
                                final int itemIndex = index;
                                String dialogMessage = "";
                                // Category 2 asks whether a lucidity goal was achieved and
                                // category 1 whether a dreamsign was encountered; any other
                                // category leaves the title empty.
                                switch(SleepStore.getInstance().logs.get(itemIndex).category) {
                                    case 2:
                                        dialogMessage = getResources().getString(R.string.str_question_lucidity_goal_achieved);
                                        break;
                                    case 1:
                                        dialogMessage = getResources().getString(R.string.str_question_dreamsign_encountered);
                                        break;
                                }
                                LayoutInflater inflater = LayoutInflater.from(getContext());
                                // Two views are built from the same log: one as the dialog's body,
                                // the other as the row added to a list once the activity is
                                // confirmed.
                                final View view = inflater.inflate(R.layout.item_activity_encountered,null);
                                TextView titleTextView = (TextView) view.findViewById(R.id.tvActivityTitle);
                                titleTextView.setText(SleepStore.getInstance().logs.get(itemIndex).title);
                                TextView descriptionTextView = (TextView) view.findViewById(R.id.tvActivityDescription);
                                descriptionTextView.setText(SleepStore.getInstance().logs.get(itemIndex).detail);
                                ImageView iconImageView = (ImageView) view.findViewById(R.id.ivActivityIcon);
                                // The icon is resolved by name as "drawable/" plus the log's icon
                                // within the app package.
                                iconImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), getResources().getIdentifier(TextBuilder.beginWith("drawable/").append(SleepStore.getInstance().logs.get(itemIndex).icon).toString(), null, getContext().getPackageName())));
                                final View addedView = inflater.inflate(R.layout.item_activity_added,null);
                                TextView addedTitleTextView = (TextView) addedView.findViewById(R.id.tvActivityTitle);
                                addedTitleTextView.setText(SleepStore.getInstance().logs.get(itemIndex).title);
                                TextView addedDescriptionTextView = (TextView) addedView.findViewById(R.id.tvActivityDescription);
                                addedDescriptionTextView.setText(SleepStore.getInstance().logs.get(itemIndex).detail);
                                ImageView addedIconImageView = (ImageView) addedView.findViewById(R.id.ivActivityIcon);
                                addedIconImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), getResources().getIdentifier(TextBuilder.beginWith("drawable/").append(SleepStore.getInstance().logs.get(itemIndex).icon).toString(), null, getContext().getPackageName())));
                                if(!mandatory) {
                                    // The log enters pending before the dialog shows, so later
                                    // keystrokes do not ask about it again whether the answer is
                                    // yes or no.
                                    SleepStore.getInstance().pending.add(SleepStore.getInstance().logs.get(itemIndex));
                                    new android.app.AlertDialog.Builder(getContext())
                                            .setTitle(dialogMessage)
                                            .setNegativeButton(getResources().getString(R.string.str_no), null)
                                            .setPositiveButton(getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The id is appended after a comma and a leading
                                                    // comma is stripped. From "" the keyword becomes
                                                    // ",7" and then "7"; from "7" it becomes "7,12".
                                                    SleepStore.getInstance().keyword = (String.format(Locale.getDefault(),"%s,%d",SleepStore.getInstance().keyword,SleepStore.getInstance().logs.get(itemIndex).activityId)).replaceAll("^,","");
                                                    switch(SleepStore.getInstance().logs.get(itemIndex).category) {
                                                        case 2:
                                                            rootView.findViewById(R.id.LinearLayoutLucidityGoals).setVisibility(View.VISIBLE);
                                                            ((LinearLayout) rootView.findViewById(R.id.LinearLayoutLucidityGoals)).addView(addedView);
                                                            break;
                                                        case 1:
                                                            rootView.findViewById(R.id.LinearLayoutDreamsigns).setVisibility(View.VISIBLE);
                                                            ((LinearLayout) rootView.findViewById(R.id.LinearLayoutDreamsigns)).addView(addedView);
                                                            break;
                                                    }
                                                }
                                            })
                                            .setView(view)
                                            .create()
                                            .show();
                                } else {
                                    // The test compares whole elements of the comma list. With
                                    // keyword "7,12", id 12 is found, while id 1 is not, even
                                    // though "12" contains it.
                                    boolean alreadySuggested = Arrays.asList(SleepStore.getInstance().keyword.split(",")).indexOf(String.valueOf(SleepStore.getInstance().logs.get(index).activityId)) != -1;
                                    if(alreadySuggested) {
                                        // One already in the dream is not asked about again while typing.
                                        SleepStore.getInstance().pending.add(SleepStore.getInstance().logs.get(index));
                                        switch(SleepStore.getInstance().logs.get(index).category) {
                                            case 2:
                                                rootView.findViewById(R.id.LinearLayoutLucidityGoals).setVisibility(View.VISIBLE);
                                                ((LinearLayout) rootView.findViewById(R.id.LinearLayoutLucidityGoals)).addView(addedView);
                                                break;
                                            case 1:
                                                rootView.findViewById(R.id.LinearLayoutDreamsigns).setVisibility(View.VISIBLE);
                                                ((LinearLayout) rootView.findViewById(R.id.LinearLayoutDreamsigns)).addView(addedView);
                                                break;
                                        }
                                    }
                                }
                                // Stops after the first matching keyword, so each call asks about
                                // or lists a log at most once.
                                break;

                            }
                        }

                    }
                }
    }

    public void updateDateButton() {
        // The label compares the day after dreamDate with today. If it is today, the label reads
        // "last night"; if it is tomorrow, "today". In both cases the stored date is reset to 0,
        // so the next start falls back to the noon rule in onViewCreated. Any other day is shown
        // as a date and dreamDate is stored.
        if (dateFormat.format(dreamDate + 86400000L).equals(dateFormat.format(System.currentTimeMillis()))) {
            dateButton.setText(rootView.getContext().getResources().getString(R.string.str_last_night));
            TextBuilder.putPref(prefs,"dreamDate", 0L);
        } else if (dateFormat.format(dreamDate + 86400000L).equals(dateFormat.format(System.currentTimeMillis()+86400000L))) {
            dateButton.setText(rootView.getContext().getResources().getString(R.string.str_today));
            TextBuilder.putPref(prefs,"dreamDate", 0L);
        } else {
            dateButton.setText(dateFormat.format(dreamDate + 86400000L));
            prefs.edit().putLong("dreamDate", dreamDate).apply();
        }
    }

    /**
     * This does nothing when getContext() is null. Nap entries come from the goal whose dayKey matches
     * dreamDate.
     */
    public void populateNapSpinner() {
        if(getContext()==null)
            return;
        // Entry 0 is "not set". The skip of j == 0 makes the naps start at 1, so the position in
        // the spinner equals the nap number used in session paths.
        ArrayList<String> naps = new ArrayList<>();
        naps.add(getContext().getResources().getString(R.string.str_not_set));
        int startIndex = 0;
        // For example, numberOfNaps 3 gives not set, 1, 2, 3. With no summary for the day, only
        // "not set" remains.
        for (int i = 0; i < SleepStore.getInstance().nightSummaries.size(); i++)
            if (SleepStore.getInstance().nightSummaries.get(i).dateOfNight.equals(dayKeyFormat.format(dreamDate))) {
                for (int j = startIndex; j <= SleepStore.getInstance().nightSummaries.get(i).numberOfNaps; j++)
                    if (j != 0)
                        naps.add(String.valueOf(j));
                break;
            }
        String[] napsArray = naps.toArray(new String[naps.size()]);
        ArrayAdapter<String> napsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, napsArray);
        napSpinner.setAdapter(napsAdapter);
        // The last entry, the latest nap or "not set" when there are none, is selected and stored
        // as "dreamNap".
        napSpinner.setSelection(napsArray.length-1);
        prefs.edit().putInt("dreamNap", napsArray.length-1).apply();
    }

    public void loadNapForId(long napId) {
        for (int i = 0; i < SleepStore.getInstance().sessions.size(); i++)
            if (SleepStore.getInstance().sessions.get(i).id == napId) {
                // Twelve hours before the nap start picks the night's day. If that day key differs
                // from the session's creationDate, one more day is taken off, so dreamDate falls
                // on the creation day. If no session has this id, nothing changes.
                dreamDate = SleepStore.getInstance().sessions.get(i).startMs - 43200000L;
                if(!SleepStore.getInstance().sessions.get(i).creationDate.replace(".", "_").equals(dayKeyFormat.format(dreamDate)))
                    dreamDate -= 86400000L;
                updateDateButton();
                populateNapSpinner();
                // Spinner positions equal nap numbers, so the session's number selects its entry;
                // it is stored so save finds the same session path.
                napSpinner.setSelection(SleepStore.getInstance().sessions.get(i).number);
                prefs.edit().putInt("dreamNap", SleepStore.getInstance().sessions.get(i).number).apply();
                break;
            }
    }

    /**
     * Callback the host must provide; onAttach enforces it. This fragment sends
     * "refreshNapHistoryAdapter" and "selectActivities", each with data 0.
     */
    public interface NavigationListener {
        void navigate(String screen,int data);
    }
}
