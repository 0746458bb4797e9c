/*
 * Edits an alarm's repeat setting, which is stored as a single text string, in a dialog-sized
 * Android activity. onCreate reads the "repeat" extra and matches substrings in it to set seven
 * weekday checkboxes, a once-or-repeat choice, an auto-delete box and a week-parity mode, then
 * attaches click handlers. Pressing Set builds a new string from the current controls and returns
 * it under the same "repeat" key with RESULT_OK. setRepeatMode is the one routine that sets the
 * three week-mode radios, so that exactly one of them is checked.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import app.util.text.TextBuilder;

import com.briteria.pro.R;

public class DialogAlarmRepeat extends Activity {

	public CheckBox mondayBox = null;
	public CheckBox tuesdayBox = null;
	public CheckBox wednesdayBox = null;
	public CheckBox thursdayBox = null;
	public CheckBox fridayBox = null;
	public CheckBox saturdayBox = null;
	public CheckBox sundayBox = null;
	public RadioButton onlyOnceRadio = null;
	public RadioButton repeatRadio = null;
	public CheckBox autoDeleteBox = null;
	public RadioButton repeatEveryRadio = null;
	public RadioButton everyOtherThisWeekRadio = null;
	public RadioButton everyOtherNextWeekRadio = null;
	public LinearLayout weeksLayout = null;
	public LinearLayout weekDaysLayout = null;
	public LinearLayout onlyOnceLayout = null;

	/**
	 * Holds only the incoming string. It is not updated while the user edits; Set builds a fresh
	 * string from the controls instead.
	 */
	public String repeat = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras with a "repeat" string. Without them, getExtras()
		// or the first contains call below throws NullPointerException.
		repeat = getIntent().getExtras().getString("repeat");

		// The layout must be inflated before any findViewById call, or those lookups return null.
		setContentView(R.layout.dialog_alarm_repeat);

		onlyOnceLayout = (LinearLayout) findViewById(R.id.llOnlyOnce);
		weeksLayout = (LinearLayout) findViewById(R.id.llWeeks);
		weekDaysLayout = (LinearLayout) findViewById(R.id.llWeekDays);

		repeatRadio = (RadioButton) findViewById(R.id.rbRepeat);
		onlyOnceRadio = (RadioButton) findViewById(R.id.rbOnlyOnce);
		
		autoDeleteBox = (CheckBox) findViewById(R.id.cbAutoDelete);

		mondayBox = (CheckBox) findViewById(R.id.cbMonday);
		tuesdayBox = (CheckBox) findViewById(R.id.cbTuesday);
		wednesdayBox = (CheckBox) findViewById(R.id.cbWednesday);
		thursdayBox = (CheckBox) findViewById(R.id.cbThursday);
		fridayBox = (CheckBox) findViewById(R.id.cbFriday);
		saturdayBox = (CheckBox) findViewById(R.id.cbSaturday);
		sundayBox = (CheckBox) findViewById(R.id.cbSunday);

		// Matching is by case-sensitive substring, so "Mo" is found anywhere in the string, and
		// "every day" checks all seven days. Because it is case-sensitive, the "weeks" in a suffix
		// such as "Mo, Fr - even weeks only" does not match "We", and only Monday and Friday get
		// checked.
		if (repeat.contains("Mo") || repeat.contains("every day"))
			mondayBox.setChecked(true);
		else
			mondayBox.setChecked(false);
		
		if (repeat.contains("Tu") || repeat.contains("every day"))
			tuesdayBox.setChecked(true);
		else
			tuesdayBox.setChecked(false);

		if (repeat.contains("We") || repeat.contains("every day"))
			wednesdayBox.setChecked(true);
		else
			wednesdayBox.setChecked(false);

		if (repeat.contains("Th") || repeat.contains("every day"))
			thursdayBox.setChecked(true);
		else
			thursdayBox.setChecked(false);

		if (repeat.contains("Fr") || repeat.contains("every day"))
			fridayBox.setChecked(true);
		else
			fridayBox.setChecked(false);

		if (repeat.contains("Sa") || repeat.contains("every day"))
			saturdayBox.setChecked(true);
		else
			saturdayBox.setChecked(false);

		if (repeat.contains("Su") || repeat.contains("every day"))
			sundayBox.setChecked(true);
		else
			sundayBox.setChecked(false);

		// Only the one-shot case changes the panels here. In every other case the visibility and
		// radio states come from the layout as inflated.
		if (repeat.contains("one shot")) {
			weeksLayout.setVisibility(View.GONE);
			weekDaysLayout.setVisibility(View.GONE);
			onlyOnceLayout.setVisibility(View.VISIBLE);
			onlyOnceRadio.setChecked(true);
			repeatRadio.setChecked(false);
		}
		
		// The word "delete" appears only when Set has appended " auto delete", which it does only
		// in once mode.
		if (repeat.contains("delete"))
			autoDeleteBox.setChecked(true);
		else
			autoDeleteBox.setChecked(false);

		RelativeLayout mondayLayout = (RelativeLayout) findViewById(R.id.rlMonday);
		RelativeLayout tuesdayLayout = (RelativeLayout) findViewById(R.id.rlTuesday);
		RelativeLayout wednesdayLayout = (RelativeLayout) findViewById(R.id.rlWednesday);
		RelativeLayout thursdayLayout = (RelativeLayout) findViewById(R.id.rlThursday);
		RelativeLayout fridayLayout = (RelativeLayout) findViewById(R.id.rlFriday);
		RelativeLayout saturdayLayout = (RelativeLayout) findViewById(R.id.rlSaturday);
		RelativeLayout sundayLayout = (RelativeLayout) findViewById(R.id.rlSunday);
		RelativeLayout autoDeleteLayout = (RelativeLayout) findViewById(R.id.rlAutoDelete);

		repeatEveryRadio = (RadioButton) findViewById(R.id.rbRepeatEvery);
		everyOtherThisWeekRadio = (RadioButton) findViewById(R.id.rbRepeatEveryOtherThis);
		everyOtherNextWeekRadio = (RadioButton) findViewById(R.id.rbRepeatEveryOtherNext);
		// This is a lowercase match, and "odd" is tested before "even", with every week as the
		// fallback. setRepeatMode uses the three radios looked up just above, so those lookups
		// must stay before this call.
		if (repeat.toLowerCase().contains("odd")) {
			setRepeatMode("odd_only");
		}
		else if (repeat.toLowerCase().contains("even")) {
			setRepeatMode("even_only");
		}
		else {
			setRepeatMode("every_week");
		}

		RelativeLayout everyWeekLayout = (RelativeLayout) findViewById(R.id.rlRepeatEveryWeek);
		RelativeLayout everyOtherThisWeekLayout = (RelativeLayout) findViewById(R.id.rlRepeatEveryOtherWeekStartingThisWeek);
		RelativeLayout everyOtherNextWeekLayout = (RelativeLayout) findViewById(R.id.rlRepeatEveryOtherWeekStartingNextWeek);

		// Sizes the window as a dialog: screen width minus 40 pixels, height wrapped to content,
		// nudged 10 pixels up from centre.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		params.y = -10;
		params.width = metrics.widthPixels - 40;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.CENTER);
		
		// Switching to repeat turns on each unchecked weekday through performClick, which toggles
		// a CheckBox. It then resets the week mode to every week and shows the weekday and week
		// panels. The default result is therefore "every day".
		repeatRadio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (repeatRadio.isChecked())
					onlyOnceRadio.setChecked(false);
				
				if (!mondayBox.isChecked())
					mondayBox.performClick();
				if (!tuesdayBox.isChecked())
					tuesdayBox.performClick();
				if (!wednesdayBox.isChecked())
					wednesdayBox.performClick();
				if (!thursdayBox.isChecked())
					thursdayBox.performClick();
				if (!fridayBox.isChecked())
					fridayBox.performClick();
				if (!saturdayBox.isChecked())
					saturdayBox.performClick();
				if (!sundayBox.isChecked())
					sundayBox.performClick();
				repeatEveryRadio.performClick();
				onlyOnceLayout.setVisibility(View.GONE);
				weeksLayout.setVisibility(View.VISIBLE);
				weekDaysLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// Switching to once clears each checked weekday. That way Set sees all seven unchecked and
		// produces "one shot". The week mode is also reset to every week.
		onlyOnceRadio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (onlyOnceRadio.isChecked())
					repeatRadio.setChecked(false);
				
				if (mondayBox.isChecked())
					mondayBox.performClick();
				if (tuesdayBox.isChecked())
					tuesdayBox.performClick();
				if (wednesdayBox.isChecked())
					wednesdayBox.performClick();
				if (thursdayBox.isChecked())
					thursdayBox.performClick();
				if (fridayBox.isChecked())
					fridayBox.performClick();
				if (saturdayBox.isChecked())
					saturdayBox.performClick();
				if (sundayBox.isChecked())
					sundayBox.performClick();
				repeatEveryRadio.performClick();
				onlyOnceLayout.setVisibility(View.VISIBLE);
				weeksLayout.setVisibility(View.GONE);
				weekDaysLayout.setVisibility(View.GONE);
			}
		});
		
		// Tapping anywhere on the row toggles its checkbox, so the whole row works as a touch
		// target. The weekday rows below follow the same pattern.
		autoDeleteLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (autoDeleteBox.isChecked())
					autoDeleteBox.setChecked(false);
				else
					autoDeleteBox.setChecked(true);
			}
		});

		mondayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mondayBox.isChecked())
					mondayBox.setChecked(false);
				else
					mondayBox.setChecked(true);
			}
		});
		
		tuesdayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tuesdayBox.isChecked())
					tuesdayBox.setChecked(false);
				else
					tuesdayBox.setChecked(true);
			}
		});
		
		wednesdayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (wednesdayBox.isChecked())
					wednesdayBox.setChecked(false);
				else
					wednesdayBox.setChecked(true);
			}
		});
		
		thursdayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (thursdayBox.isChecked())
					thursdayBox.setChecked(false);
				else
					thursdayBox.setChecked(true);
			}
		});
		
		fridayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (fridayBox.isChecked())
					fridayBox.setChecked(false);
				else
					fridayBox.setChecked(true);
			}
		});
		
		saturdayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (saturdayBox.isChecked())
					saturdayBox.setChecked(false);
				else
					saturdayBox.setChecked(true);
			}
		});
		
		sundayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (sundayBox.isChecked())
					sundayBox.setChecked(false);
				else
					sundayBox.setChecked(true);
			}
		});

		// The week-mode rows and the radio buttons themselves both route through setRepeatMode, so
		// clicking either one gives the same exclusive state.
		everyWeekLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRepeatMode("every_week");
			}
		});

		everyOtherThisWeekLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRepeatMode("odd_only");
			}
		});

		everyOtherNextWeekLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRepeatMode("even_only");
			}
		});

		repeatEveryRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRepeatMode("every_week");
			}
		});

		everyOtherThisWeekRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRepeatMode("odd_only");
			}
		});

		everyOtherNextWeekRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRepeatMode("even_only");
			}
		});

		// Cancel finishes without calling setResult, so the caller receives the activity default,
		// RESULT_CANCELED, with no data.
		findViewById(R.id.btCancel).setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btSet).setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Days are appended in Monday-to-Sunday order, each followed by ", ". For example,
				// Monday and Friday give "Mo, Fr, ", which the trim below cuts at the last comma
				// to "Mo, Fr".
				String days = "";

				if (mondayBox.isChecked())
					days = TextBuilder.concat(days, "Mo, ").toString();
				if (tuesdayBox.isChecked())
					days = TextBuilder.concat(days, "Tu, ").toString();
				if (wednesdayBox.isChecked())
					days = TextBuilder.concat(days, "We, ").toString();
				if (thursdayBox.isChecked())
					days = TextBuilder.concat(days, "Th, ").toString();
				if (fridayBox.isChecked())
					days = TextBuilder.concat(days, "Fr, ").toString();
				if (saturdayBox.isChecked())
					days = TextBuilder.concat(days, "Sa, ").toString();
				if (sundayBox.isChecked())
					days = TextBuilder.concat(days, "Su, ").toString();

				// strip the trailing ", " separator
				if (!days.isEmpty()) {
					int lastComma = days.lastIndexOf(",");
					days = days.substring(0, lastComma);
				}

				boolean oneShot = false;

				// Seven checked days replace the list with "every day". Zero checked days give
				// "one shot", and oneShot then suppresses the week suffix further down.
				if (mondayBox.isChecked() && tuesdayBox.isChecked() && wednesdayBox.isChecked() && thursdayBox.isChecked() && fridayBox.isChecked() && saturdayBox.isChecked() && sundayBox.isChecked())
					days = "every day";
				else if (!mondayBox.isChecked() && !tuesdayBox.isChecked() && !wednesdayBox.isChecked() && !thursdayBox.isChecked() && !fridayBox.isChecked() && !saturdayBox.isChecked()
						&& !sundayBox.isChecked()) {
					days = "one shot";
					oneShot = true;
				}
				
				// The auto-delete marker is added only in once mode, so a repeating alarm never
				// carries it even if the box was left checked. Example: "one shot auto delete".
				if (onlyOnceRadio.isChecked() && autoDeleteBox.isChecked()) {
					days = TextBuilder.concat(days, " auto delete");
				}

				// The suffix is added only when a week-parity radio is chosen and at least one day
				// is set. The this-week radio gives odd; any other non-every-week state gives
				// even. For example, Tuesday with the next-week radio yields "Tu - even weeks
				// only", which onCreate reads back as even.
				if (!repeatEveryRadio.isChecked() && !oneShot) {
					if (everyOtherThisWeekRadio.isChecked())
						days = TextBuilder.concat(days, " - odd weeks only");
					else
						days = TextBuilder.concat(days, " - even weeks only");
				}

				// The result uses the same "repeat" key that onCreate reads, so the returned
				// string can be passed straight back into this dialog.
				Intent result = new Intent();
				result.putExtra("repeat", days);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	/**
	 * Checks exactly one of the three week-mode radios and clears the other two. Any value other
	 * than the three listed leaves all three radios unchanged.
	 */
	public final void setRepeatMode(String value) {
		switch (value) {
			case "every_week":
				repeatEveryRadio.setChecked(true);
				everyOtherNextWeekRadio.setChecked(false);
				everyOtherThisWeekRadio.setChecked(false);
				break;
			case "even_only":
				repeatEveryRadio.setChecked(false);
				everyOtherNextWeekRadio.setChecked(true);
				everyOtherThisWeekRadio.setChecked(false);
				break;
			case "odd_only":
				repeatEveryRadio.setChecked(false);
				everyOtherNextWeekRadio.setChecked(false);
				everyOtherThisWeekRadio.setChecked(true);
				break;
		}
	}

}
