/*
 * Activity shown as a centred dialog that lets the user pick how an alarm time is calculated
 * (exact, smart, rem or cycle), whether it applies globally or per component, and the tolerance,
 * sensitivity and cycle choices that go with it. onCreate reads the current settings from the
 * launching intent's extras and fills the widgets. It then calls applyBasis once with initializing
 * cleared, so the tolerances passed in are kept. After that, each basis radio or row click goes
 * through selectBasis to applyBasis, which checks one radio, shows the matching option panels and
 * reconfigures the shared tolerance bar. The seek bar listeners write into the shared fields, and
 * the Set button packs them into the result intent under the same keys that were read.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briteria.pro.R;

/**
 * Allows to set the alarm calculation in a graphic way
 * <p> It returns the set options through the activity result
 */
public class DialogAlarmBasis extends Activity {

    /**
     * Current basis. applyBasis only ever assigns "exact", "smart", "rem" or "cycle", and both the
     * Set button and the seek bar listeners branch on it.
     */
    public String basisMode = "";

    public RadioButton globalRadio = null;
    public RadioButton componentRadio = null;
    public RadioButton exactRadio = null;
    public RadioButton smartRadio = null;
    public RadioButton remRadio = null;
    public RadioButton cycleRadio = null;
    public RelativeLayout exactLayout = null;
    public RelativeLayout smartLayout = null;
    public RelativeLayout remLayout = null;
    public RelativeLayout cycleLayout = null;
    /**
     * Cycle choices. Each box maps to one word that is searched for in the incoming cycles string
     * and appended to the outgoing one.
     */
    public CheckBox lastCheckBox = null;
    public CheckBox firstCheckBox = null;
    public CheckBox secondCheckBox = null;
    public CheckBox thirdCheckBox = null;
    public CheckBox fourthCheckBox = null;
    public CheckBox fifthCheckBox = null;
    public CheckBox sixthCheckBox = null;


    /**
     * One tolerance bar is shared by all bases. applyBasis sets its maximum and progress for the
     * active basis, and its listener writes to smartTolerance or cycleTolerance depending on
     * basisMode.
     */
    public SeekBar sensitivitySeekBar = null;
    public SeekBar toleranceSeekBar = null;
    public LinearLayout additionalOptionsLayout = null;
    public LinearLayout sensitivityLayout = null;
    public LinearLayout toleranceLayout = null;
    public LinearLayout cyclesLayout = null;
    public TextView toleranceText = null;
    public TextView sensitivityText = null;

    /**
     * Sensitivity percentage from 0 to 100, matching the bar's maximum; formatSensitivity turns it
     * into low, medium or high.
     */
    public int sensitivity = 0;
    /**
     * Comma-separated cycle words as built by the Set button, trailing separator included, e.g.
     * "Last, First, ".
     */
    public String cycles = "";
    /**
     * Smart tolerance is shown in minutes (1 to 60) and cycle tolerance in hours (1 to 24). Both
     * are held at once, so switching basis during initialization does not lose the other, and rem
     * also uses the cycle value.
     */
    public int smartTolerance = 0;
    public int cycleTolerance = 0;
    /**
     * 1 means global and 0 means component, kept in sync by the two radio listeners below.
     */
    public int globalBasis = 0;
    // When true, selecting a basis resets the tolerances to their defaults
    public boolean initializing = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set properties of the window
        this.setFinishOnTouchOutside(false);

        setContentView(R.layout.dialog_alarm_basis);

        // Defaults to global when the extra is absent.
        globalBasis = getIntent().getIntExtra("basis_global", 1);
        globalRadio = (RadioButton) findViewById(R.id.rbGlobal);
        componentRadio = (RadioButton) findViewById(R.id.rbComponent);
        globalRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener unchecks the other radio itself and records the choice in
                // globalBasis.
                if (globalRadio.isChecked()) {
                    componentRadio.setChecked(false);
                    globalBasis = 1;
                }
            }
        });

        componentRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (componentRadio.isChecked()) {
                    globalRadio.setChecked(false);
                    globalBasis = 0;
                }
            }
        });

        // performClick checks the radio and runs its listener, so the initial state and
        // globalBasis go through the same path as a user click.
        if (globalBasis == 1) {
            globalRadio.performClick();
        } else {
            componentRadio.performClick();
        }

        firstCheckBox = (CheckBox) findViewById(R.id.cbFirst);
        secondCheckBox = (CheckBox) findViewById(R.id.cbSecond);
        thirdCheckBox = (CheckBox) findViewById(R.id.cbThird);
        fourthCheckBox = (CheckBox) findViewById(R.id.cbFourth);
        fifthCheckBox = (CheckBox) findViewById(R.id.cbFifth);
        sixthCheckBox = (CheckBox) findViewById(R.id.cbSixth);
        lastCheckBox = (CheckBox) findViewById(R.id.cbLast);

        sensitivitySeekBar = (SeekBar) findViewById(R.id.sbSensitivity);
        toleranceSeekBar = (SeekBar) findViewById(R.id.sbTolerance);
        toleranceText = (TextView) findViewById(R.id.tvTolerance);
        sensitivityText = (TextView) findViewById(R.id.tvSensitivity);

        additionalOptionsLayout = (LinearLayout) findViewById(R.id.llAdditionalOptions);
        sensitivityLayout = (LinearLayout) findViewById(R.id.llSensitivity);
        toleranceLayout = (LinearLayout) findViewById(R.id.llTolerance);
        cyclesLayout = (LinearLayout) findViewById(R.id.llCycles);

        EditText etLabel = (EditText) findViewById(R.id.etLabel);

        // Sensitivity is a percentage, so the bar runs from 0 to 100.
        sensitivitySeekBar.setMax(100);

        // Default values for the alert basis, with put extras from previous activity
        basisMode = getIntent().getStringExtra("basis");
        // The intent must carry a "basis" string extra. The single "tolerance" extra belongs to
        // whichever family the basis uses, and the other family takes its default of 30 min or 18
        // h.
        if (basisMode.equals("smart")) {
            smartTolerance = getIntent().getIntExtra("tolerance", 30);
            toleranceText.setText(formatTolerance(smartTolerance, "smart"));
            cycleTolerance = 18;
        } else {
            cycleTolerance = getIntent().getIntExtra("tolerance", 18);
            toleranceText.setText(formatTolerance(cycleTolerance, "cycle"));
            smartTolerance = 30;
        }

        sensitivity = getIntent().getIntExtra("sensitivity", 50);
        sensitivityText.setText(formatSensitivity(getBaseContext(), sensitivity));
        sensitivitySeekBar.setProgress(sensitivity);

        // The "cycles" extra must be present. Each box is checked when its word occurs anywhere in
        // the string, so order and separators do not matter.
        cycles = getIntent().getStringExtra("cycles");
        if (cycles.contains("First"))
            firstCheckBox.setChecked(true);
        else
            firstCheckBox.setChecked(false);

        if (cycles.contains("Second"))
            secondCheckBox.setChecked(true);
        else
            secondCheckBox.setChecked(false);

        if (cycles.contains("Third"))
            thirdCheckBox.setChecked(true);
        else
            thirdCheckBox.setChecked(false);

        if (cycles.contains("Fourth"))
            fourthCheckBox.setChecked(true);
        else
            fourthCheckBox.setChecked(false);

        if (cycles.contains("Fifth"))
            fifthCheckBox.setChecked(true);
        else
            fifthCheckBox.setChecked(false);

        if (cycles.contains("Sixth"))
            sixthCheckBox.setChecked(true);
        else
            sixthCheckBox.setChecked(false);

        if (cycles.contains("Last"))
            lastCheckBox.setChecked(true);
        else
            lastCheckBox.setChecked(false);

        /* Parameters of the dialog window */
        DisplayMetrics dm;
        // Widen the dialog to the screen width less 40 pixels, let its height follow the content,
        // and give it a y offset of -10 while centred.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        params.y = -10;
        params.width = dm.widthPixels - 40;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);

        // Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED and no
        // extras.
        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogAlarmBasis.this.finish();
            }
        });

        findViewById(R.id.btSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("basis", basisMode);

                // Rebuild the cycle string from the boxes, with Last first; e.g. Last and Second
                // checked gives "Last, Second, ".
                cycles = "";
                cycles = cycles + (lastCheckBox.isChecked() ? "Last, " : "");
                cycles = cycles + (firstCheckBox.isChecked() ? "First, " : "");
                cycles = cycles + (secondCheckBox.isChecked() ? "Second, " : "");
                cycles = cycles + (thirdCheckBox.isChecked() ? "Third, " : "");
                cycles = cycles + (fourthCheckBox.isChecked() ? "Fourth, " : "");
                cycles = cycles + (fifthCheckBox.isChecked() ? "Fifth, " : "");
                cycles = cycles + (sixthCheckBox.isChecked() ? "Sixth, " : "");
                // Only the tolerance of the active family is returned, matching the single key
                // read in onCreate.
                if (basisMode.equals("smart"))
                    intent.putExtra("tolerance", smartTolerance);
                else
                    intent.putExtra("tolerance", cycleTolerance);
                intent.putExtra("sensitivity", sensitivity);
                intent.putExtra("cycles", cycles);
                // Rem and cycle need at least one cycle; otherwise a toast is shown and the dialog
                // stays open with no result set. Exact and smart accept an empty cycle string.
                if ((basisMode.equals("rem") || basisMode.equals("cycle")) && cycles.equals("")) {
                    Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
                    return;
                }

                intent.putExtra("basis_global", globalBasis);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        exactRadio = (RadioButton) findViewById(R.id.rbExact);
        smartRadio = (RadioButton) findViewById(R.id.rbSmart);
        remRadio = (RadioButton) findViewById(R.id.rbRem);
        cycleRadio = (RadioButton) findViewById(R.id.rbCycle);

        exactLayout = (RelativeLayout) findViewById(R.id.rlExact);
        smartLayout = (RelativeLayout) findViewById(R.id.rlSmart);
        remLayout = (RelativeLayout) findViewById(R.id.rlRem);
        cycleLayout = (RelativeLayout) findViewById(R.id.rlCycle);

        // Apply the incoming basis with initializing cleared so applyBasis keeps the tolerances
        // just read from the intent. The flag is then set, so later user selections reset them to
        // 30 min and 18 h.
        initializing = false;
        applyBasis(basisMode);
        initializing = true;

        // The radio and its surrounding row select the same basis, so tapping anywhere on a row
        // works.
        exactRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBasis(DialogAlarmBasis.this, "exact");
            }
        });
        exactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBasis(DialogAlarmBasis.this, "exact");
            }
        });
        smartRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBasis(DialogAlarmBasis.this, "smart");
            }
        });
        smartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBasis(DialogAlarmBasis.this, "smart");
            }
        });
        remRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBasis(DialogAlarmBasis.this, "rem");
            }
        });
        remLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBasis(DialogAlarmBasis.this, "rem");
            }
        });
        cycleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBasis(DialogAlarmBasis.this, "cycle");
            }
        });
        cycleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBasis(DialogAlarmBasis.this, "cycle");
            }
        });

        // Progress is zero-based, so the stored tolerance is progress plus one; e.g. progress 29
        // in smart mode gives 30 and "30 min". The listener can also fire when applyBasis changes
        // max or progress, which keeps the field and label in step.
        toleranceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rem falls into the default branch, so it shares cycleTolerance with cycle.
                switch (basisMode) {
                    case "smart":
                        smartTolerance = progress + 1;
                        toleranceText.setText(formatTolerance(smartTolerance, "smart"));
                        break;
                    default:
                        cycleTolerance = progress + 1;
                        toleranceText.setText(formatTolerance(cycleTolerance, "cycle"));
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sensitivity only changes in smart mode, the only basis whose panel shows this
                // bar.
                switch (basisMode) {
                    case "smart":
                        sensitivity = progress;
                        sensitivityText.setText(formatSensitivity(seekBar.getContext(), sensitivity));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * @param tolerance tolerance parsed to text
     * @param basis     current alert calculation basis reference
     * @return current tolerance formatted as text
     */
    public final String formatTolerance(int tolerance, String basis) {

        String text = "";
        // Any basis other than cycle or smart yields an empty string.
        switch (basis) {
            case "cycle":
                text = String.valueOf(tolerance) + " h";
                break;
            case "smart":
                text = String.valueOf(tolerance) + " min";
                break;
        }
        return text;
    }

    /**
     * @param contextTemp Dialog context
     * @param percentage  Obtained percentage of sensitivity
     * @return Return a textual scale from low to high as a text format
     */
    public static String formatSensitivity(Context contextTemp,
                                           int percentage) {
        String text;
        // The thresholds split 0 to 100 into thirds: below 34 is low, 34 to 66 is medium, and 67
        // and above is high; e.g. 50 gives medium.
        if (percentage < 34)
            text = contextTemp.getResources().getString(R.string.str_low);
        else if (percentage < 67)
            text = contextTemp.getResources().getString(R.string.str_medium);
        else
            text = contextTemp.getResources().getString(R.string.str_high);

        return text;
    }

    /**
     * @param dialog    Dialog whose basis is changed
     * @param basis     Requested alarm calculation alarm algorithm mode
     */
    public static void selectBasis(DialogAlarmBasis dialog, String basis) {
        // Called by every basis radio and row click listener set up in onCreate.
        dialog.applyBasis(basis);
    }

    /**
     * Checks one basis radio, records the basis, and shows the option panels it needs: none for
     * exact, tolerance and sensitivity for smart, and cycles for rem and cycle. An unrecognised
     * basis changes nothing, and basisMode keeps its old value.
     */
    public final void applyBasis(String basis) {
        switch (basis) {
            case "exact":
                exactRadio.setChecked(true);
                smartRadio.setChecked(false);
                remRadio.setChecked(false);
                cycleRadio.setChecked(false);
                basisMode = "exact";
                // Hiding the parent panel is enough for exact; the inner panels keep whatever
                // visibility they had before.
                additionalOptionsLayout.setVisibility(View.GONE);
                break;

            case "smart":
                exactRadio.setChecked(false);
                smartRadio.setChecked(true);
                remRadio.setChecked(false);
                cycleRadio.setChecked(false);
                basisMode = "smart";
                additionalOptionsLayout.setVisibility(View.VISIBLE);
                toleranceLayout.setVisibility(View.VISIBLE);
                sensitivityLayout.setVisibility(View.VISIBLE);
                cyclesLayout.setVisibility(View.GONE);
                // Max 59 gives tolerances of 1 to 60 minutes. Progress is set after any reset, so
                // the bar shows the value the Set button will return.
                toleranceSeekBar.setMax(59);
                if (initializing) {
                    smartTolerance = 30;
                    cycleTolerance = 18;
                }
                toleranceSeekBar.setProgress(smartTolerance - 1);
                break;
            case "rem":
                exactRadio.setChecked(false);
                smartRadio.setChecked(false);
                remRadio.setChecked(true);
                cycleRadio.setChecked(false);
                basisMode = "rem";
                additionalOptionsLayout.setVisibility(View.VISIBLE);
                toleranceLayout.setVisibility(View.GONE);
                sensitivityLayout.setVisibility(View.GONE);
                cyclesLayout.setVisibility(View.VISIBLE);
                // Max 23 gives 1 to 24 hours, and the bar is set from cycleTolerance, which the
                // Set button returns for rem and cycle.
                toleranceSeekBar.setMax(23);
                if (initializing) {
                    smartTolerance = 30;
                    cycleTolerance = 18;
                }
                toleranceSeekBar.setProgress(cycleTolerance - 1);
                break;
            case "cycle":
                exactRadio.setChecked(false);
                smartRadio.setChecked(false);
                remRadio.setChecked(false);
                cycleRadio.setChecked(true);
                basisMode = "cycle";
                additionalOptionsLayout.setVisibility(View.VISIBLE);
                toleranceLayout.setVisibility(View.GONE);
                sensitivityLayout.setVisibility(View.GONE);
                cyclesLayout.setVisibility(View.VISIBLE);
                // Same settings as rem apart from the checked radio and the stored basisMode.
                toleranceSeekBar.setMax(23);
                if (initializing) {
                    smartTolerance = 30;
                    cycleTolerance = 18;
                }
                toleranceSeekBar.setProgress(cycleTolerance - 1);
                break;
        }
    }
}
