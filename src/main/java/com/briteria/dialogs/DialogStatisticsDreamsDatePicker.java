/*
 * Shows a date picker in a dialog-style activity so the user can choose a day. The picker starts
 * on the day of the "timestamp" intent extra, and its latest selectable day depends on whether a
 * "minTimestamp" extra is present. Set returns that day's local midnight in a "timestamp" extra
 * with RESULT_OK. Cancel finishes without setting a result, so the caller receives the platform
 * default, RESULT_CANCELED.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.briteria.pro.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DialogStatisticsDreamsDatePicker extends Activity {
	// Date picker
	public int year  = 0;
	/**
	 * Zero-based, as Calendar.MONTH and DatePicker use it, so 0 is January.
	 */
	public int month = 0;
	public int day   = 0;
	/**
	 * Assigned in onCreate and read again by the Set button's listener.
	 */
	public DatePicker datePicker = null;
		
	
	/**
	 * Builds a millisecond timestamp in the default time zone with seconds and milliseconds
	 * cleared.
	 */
	public long computeTimestamp(int year, int month, int day, int hour, int minute) {
		// Starts from the current time in the default zone, then every field from year to
		// millisecond is overwritten; only the zone is kept. With hour 0 and minute 0 the result
		// is local midnight at the start of the given day.
		Calendar result = Calendar.getInstance();
		result.set(Calendar.YEAR, year);		
		result.set(Calendar.MONTH, month);
		result.set(Calendar.DAY_OF_MONTH, day);
		result.set(Calendar.HOUR_OF_DAY, hour);
		result.set(Calendar.MINUTE, minute);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);		
		return result.getTimeInMillis();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);

        setContentView(R.layout.dialog_statistics_datepicker);        
        
        Calendar timestampCal = Calendar.getInstance();
        // If the extra is missing, 0 is used, which is the epoch instant shown in the local zone.
        timestampCal.setTime(new Date(getIntent().getLongExtra("timestamp", 0)));
        year  = timestampCal.get(Calendar.YEAR);
        month = timestampCal.get(Calendar.MONTH);
        day   = timestampCal.get(Calendar.DAY_OF_MONTH);        
        int hour = timestampCal.get(Calendar.HOUR_OF_DAY);
        int minute = timestampCal.get(Calendar.MINUTE);
        
        datePicker = (DatePicker)findViewById(R.id.dpDatePicker);
        
        // Set min/max
        int utcTime = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        if (this.getIntent().hasExtra("minTimestamp")) {
        	Calendar minTimestampCal = Calendar.getInstance();
        	minTimestampCal.setTimeInMillis(this.getIntent().getLongExtra("minTimestamp", 0));
        	// Truncates the minimum to local midnight of its day, so the whole first day stays
        	// selectable.
        	minTimestampCal.set(minTimestampCal.get(Calendar.YEAR), minTimestampCal.get(Calendar.MONTH), minTimestampCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        	datePicker.setMinDate(minTimestampCal.getTimeInMillis());
        	// The maximum is the later of the raw minimum and the last local half-day boundary
        	// before now. With a +1 h offset at local 15:00, (now + offset) mod day is 15 h; minus
        	// 12 h that is 3 h, so max = now − 3 h, which is local 12:00. At local 09:00 nothing
        	// is subtracted, 9 h is removed, and max is local 00:00 today.
        	datePicker.setMaxDate(Math.max(getIntent().getLongExtra("minTimestamp", 0), System.currentTimeMillis() - (((System.currentTimeMillis() + utcTime) - ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12) ? AlarmManager.INTERVAL_HALF_DAY : 0)) % AlarmManager.INTERVAL_DAY)));
    	}
    	else {
    		// Without a minimum, the picker is only capped at 12 hours past the current moment.
    		datePicker.setMaxDate(System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY);
    	}
        
        // Runs after the limits are set. There is no change listener; the values are read only
        // when Set is pressed.
        datePicker.init(year, month, day, null);
        
        // Set dialog layout
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Shifts the window 10 px up from centre and makes it 40 px narrower than the display,
        // with the height fitted to the content.
        layoutParams.y = -10;
        layoutParams.width  = metrics.widthPixels - 40;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);              
        getWindow().setGravity(Gravity.CENTER);
        
        // Init cancel and set buttons
        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogStatisticsDreamsDatePicker.this.finish();				
			}
        });
        findViewById(R.id.btSet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
        		year  = datePicker.getYear();
        		month = datePicker.getMonth();
        		day   = datePicker.getDayOfMonth();						        		
        		// Hour and minute are forced to 0, so the caller always receives the start of the
        		// chosen day.
        		long pickedTimestamp = computeTimestamp(year, month, day, 0, 0);
        		
        		// Pass it to the activity that called this dialog
        		Intent intent = new Intent();
        		// Uses the same key as the input extra, so a caller can feed the result back in as
        		// the next starting value.
        		intent.putExtra("timestamp", pickedTimestamp);
        		setResult(Activity.RESULT_OK, intent);
        		DialogStatisticsDreamsDatePicker.this.finish();
			}
		});
    }
}
