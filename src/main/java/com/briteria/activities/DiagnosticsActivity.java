/*
 * Shows a sleep diagnostics screen with yes/no questions on snoring and breathing gaps, and starts
 * a SleepAnalysisTask on the main layout. Each answer button unchecks its partner and colours the
 * yes button. A yes on snoring opens the gaps question, and a yes on gaps shows the medical remedy
 * texts. Before the task starts, the stored statistics date and period are copied into static
 * fields, and the preferences are reset to date 0 and period 2.
 */
package com.briteria.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.badge.SleepAnalysisTask;
import app.util.text.TextBuilder;

import com.briteria.pro.R;

public class DiagnosticsActivity extends Activity {

	public TableRow gapsRow = null;
	public TextView remedyMedicalText = null;
	public TextView remedyMedicalCountText = null;
	public Button okButton = null;
	public LinearLayout mainLayout = null;
	public RadioButton snoreYesButton = null;
	public RadioButton snoreNoButton = null;
	public RadioButton gapsYesButton = null;
	public RadioButton gapsNoButton = null;
	public SharedPreferences preferences = null;

	/**
	 * Holds the range copied from the preferences on a fresh start; the fields are static, so they
	 * outlive a recreated instance of this screen.
	 */
	public static long statDate;
	public static int statPeriod;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diagnostics);


		TextView bedtimeTime = (TextView) findViewById(R.id.tvCompBedtimeOptimal);
		TextView bedtimeScore = (TextView) findViewById(R.id.tvCompBedtimeAnalysis);
		TableRow bedtimeRow = (TableRow) findViewById(R.id.trBedtime);
		gapsRow = (TableRow) findViewById(R.id.trGaps);
		remedyMedicalText = (TextView) findViewById(R.id.tvRemedyMedical);
		remedyMedicalCountText = (TextView) findViewById(R.id.tvRemNumMedical);
		okButton = (Button) findViewById(R.id.btOk);
		mainLayout = (LinearLayout) findViewById(R.id.llMain);
		snoreYesButton = (RadioButton) findViewById(R.id.rbSnoreYes);
		snoreNoButton = (RadioButton) findViewById(R.id.rbSnoreNo);
		gapsYesButton = (RadioButton) findViewById(R.id.rbGapsYes);
		gapsNoButton = (RadioButton) findViewById(R.id.rbGapsNo);


		// The two buttons of each question uncheck each other by hand, so each pair acts as one
		// yes/no choice.
		snoreYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				snoreNoButton.setChecked(false);
				snoreYesButton.setBackgroundColor(ContextCompat.getColor(DiagnosticsActivity.this, R.color.dark_red));
				// Answering yes to snoring opens the follow-up gaps question.
				gapsRow.setVisibility(View.VISIBLE);
			}
		});
		snoreNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				snoreYesButton.setChecked(false);
				snoreYesButton.setBackgroundColor(ContextCompat.getColor(DiagnosticsActivity.this, R.color.dark_green));
				gapsRow.setVisibility(View.GONE);
				// The gaps answer, its colour and its remedy go with the gaps question.
				gapsYesButton.setChecked(false);
				gapsYesButton.setBackground(null);
				remedyMedicalText.setVisibility(View.GONE);
				remedyMedicalCountText.setVisibility(View.GONE);
			}
		});

		gapsYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gapsNoButton.setChecked(false);
				// Red marks a yes answer and green a no; in both cases the colour goes on the yes
				// button.
				gapsYesButton.setBackgroundColor(ContextCompat.getColor(DiagnosticsActivity.this, R.color.dark_red));
				remedyMedicalText.setVisibility(View.VISIBLE);
				remedyMedicalCountText.setVisibility(View.VISIBLE);
			}
		});
		gapsNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gapsYesButton.setChecked(false);
				gapsYesButton.setBackgroundColor(ContextCompat.getColor(DiagnosticsActivity.this, R.color.dark_green));
				remedyMedicalText.setVisibility(View.GONE);
				remedyMedicalCountText.setVisibility(View.GONE);
			}
		});


		preferences = getSharedPreferences("sleep",Context.MODE_PRIVATE);

		// The stored range is copied into the statics first, because the next steps overwrite the
		// preferences with defaults. A recreated screen keeps the statics, as the preferences may
		// still hold those defaults.
		if (savedInstanceState == null) {
			statDate = preferences.getLong("statDate",0);
			// The period defaults to 2 when none is stored, which is the same value the reset
			// below writes.
			statPeriod = preferences.getInt("statPeriod",2);
		}

		// Reset the stored statistics range before running the analysis
		TextBuilder.putLong(preferences, "statDate", 0L);
		preferences.edit().putInt("statPeriod",2).apply();


	    // Starts after the reset, so at this point the preferences hold date 0 and period 2, and
	    // only the statics keep the earlier range.
	    new SleepAnalysisTask(DiagnosticsActivity.this).execute(mainLayout);



		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes the screen without setting a result.
				finish();
			}
		});


	}
}
