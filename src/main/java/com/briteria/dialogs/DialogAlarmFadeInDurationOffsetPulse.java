/*
 * Dialog-style activity that edits one alarm timing value picked by the "type" extra and hands it
 * back through setResult. onCreate maps the incoming "time" extra onto a SeekBar whose range and
 * step size depend on the type. The change listener then recomputes the shared fields time,
 * minutes, seconds and sign from the progress and refreshes the label. The Set button builds the
 * returned "time" extra from whatever those fields last held.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briteria.pro.R;

import java.util.Locale;

public class DialogAlarmFadeInDurationOffsetPulse extends Activity {
	
	public SeekBar seekBar = null;
	public TextView timeText = null;
	public int time;
	public int seconds = 0, minutes = 0;
	public String type = "", sign = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.dialog_alarm_fade_in);
		
		seekBar = findViewById(R.id.sbTime);
		// The "type" extra is required: a switch on a null String throws NullPointerException.
		type = getIntent().getStringExtra("type");

		timeText = findViewById(R.id.tvTime);
		time = getIntent().getExtras().getInt("time");

		switch (type) {
			case "fade_in": {
				setTitle(R.string.str_dialog_alarm_fade_in_duration);

				seekBar.setMax(30);

				// Fade-in uses 10-second steps up to 30 (300 s). For example, 125 s becomes
				// progress 12 and shows "2 min : 0 sec"; the remainder of 5 s is dropped.
				time = time / 10;
				seekBar.setProgress(time);

				seconds = time * 10 % 60;
				minutes = time * 10 / 60;

				timeText.setText(String.format(Locale.getDefault(), "%d min : %d sec", minutes, seconds));
				break;
			}
			case "duration": {
				seekBar.setMax(600);

				// A stored 0 or 9999 means no limit and is shown at progress 0. Otherwise progress
				// is seconds, from 0 to 600.
				if (type.equals("duration") && (time == 0 || time == 9999)) {
					timeText.setText(getApplicationContext().getResources().getString(R.string.new_alarm_duration_not_limited));
					seekBar.setProgress(0);
				} else {
					seconds = time % 60;
					minutes = time / 60;
					timeText.setText(String.format(Locale.getDefault(), "%d min : %d sec", minutes, seconds));

					seekBar.setProgress(time);
				}

				setTitle(R.string.str_dialog_alarm_duration);
				break;
			}
			case "offset": {
				setTitle(R.string.str_dialog_alarm_offset);

				seekBar.setMax(240);

				seekBar.setProgress(time);

				// progress 120 is zero offset, each step is 10 seconds
				seconds = (time - 120) * 10 % 60;
				minutes = (time - 120) * 10 / 60;

				// Java division truncates toward zero, so progress 111 gives -90 s, which is
				// minutes -1 and seconds -30, shown as "-1 min : 30 sec". Progress 117 gives
				// minutes 0 and seconds -30, which is why either part being negative sets the
				// sign.
				if (minutes < 0 || seconds < 0) {
					seconds = Math.abs(seconds);
					minutes = Math.abs(minutes);
					sign = "-";
				} else {
					sign = "";
				}

				timeText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", sign, minutes, seconds));
				break;
			}
			case "vibration_pulse": {
				setTitle(R.string.str_dialog_alarm_vibration_pulse);

				seekBar.setMax(4);

				// Pulse and pause are stored as 1-based seconds, so progress is shifted down by
				// one.
				time = time - 1;
				seekBar.setProgress(time);

				seconds = time + 1; // 1 - 5 sec

				timeText.setText(String.format(Locale.getDefault(), "%d sec", seconds));
				break;
			}
			case "vibration_pause": {
				setTitle(R.string.str_dialog_alarm_vibration_pause);
				seekBar.setMax(29);

				time = time - 1;
				seekBar.setProgress(time);

				seconds = time + 1; // 1 - 30 sec

				timeText.setText(String.format(Locale.getDefault(), "%d sec", seconds));
				break;
			}
		}
		
		// Sizes the window to the screen width minus 40 px, with its height fitted to the content
		// and a small upward offset.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);			
		params.y = - 10;
		params.width = dm.widthPixels - 40;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.CENTER);

		findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Keeps time equal to the raw progress so the Set button can convert it with the
				// same rule per type.
				time = progress;

				if (type.equals("offset")) {
					DialogAlarmFadeInDurationOffsetPulse.this.seekBar.setProgress(time);

					seconds = (time - 120) * 10 % 60;
					minutes = (time - 120) * 10 / 60;

					if (minutes < 0 || seconds < 0) {
						seconds = Math.abs(seconds);
						minutes = Math.abs(minutes);
						sign = "-";
					} else {
						sign = "";
					}

					timeText.setText(String.format(Locale.getDefault(), "%s%d min : %d sec", sign, minutes, seconds));
				} else {
					if(type.equals("vibration_pulse") || type.equals("vibration_pause")) {
						seconds = time + 1;
					} else {
						if(type.equals("fade_in")) {
							seconds = time * 10 % 60; // 0 - 59
							minutes = time * 10/ 60;
						} else {
							seconds = time % 60; // 0 - 59
							minutes = time / 60;
						}
					}

					if (type.equals("vibration_pulse") || type.equals("vibration_pause")) {
						timeText.setText(String.format(Locale.getDefault(), "%d sec", seconds));
					} else {
						// Only progress 0 reads as unlimited here; the 9999 form is recognised
						// only when the dialog opens.
						timeText.setText(
								type.equals("duration") && time == 0 ? getApplicationContext().getResources().getString(
										R.string.new_alarm_duration_not_limited) : String.format(Locale.getDefault(), "%d min : %d sec", minutes, seconds));
					}
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			} 
		});
		findViewById(R.id.btSet).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				
				// Vibration types return seconds, which is progress plus one. Fade-in returns
				// seconds, which is progress times 10. Offset returns raw progress, where 120 is
				// zero. Duration returns progress as seconds, with 0 meaning unlimited.
				if(type.equals("vibration_pulse") || type.equals("vibration_pause")) {
					returnIntent.putExtra("time", seconds);
				} else if (type.equals("fade_in")){
					returnIntent.putExtra("time", time * 10);
				} else {
					returnIntent.putExtra("time", time);
				}
				setResult(RESULT_OK, returnIntent);
				finish();		
			}
		});	
	}
}
