/*
 * Builds the settings screen and stores each choice as a boolean in the private "sleep"
 * preferences, which it also reads back to set each checkbox when the screen opens. Several
 * switches do more than save a flag. They start or stop ActigraphService or WakefulnessService,
 * update SleepStore, or call into the running MainActivity instance. Turning on sleep audio or
 * picking a background image may first need runtime permissions. The permission result handler
 * then replays the checkbox click or opens the picker. A picked image comes back through
 * onActivityResult and is saved as a single string.
 */
package com.briteria.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.activities.SleepFragment;
import app.activities.StatisticsFragment;
import app.sleep.alarm.SleepStore;

import com.briteria.pro.R;
import com.briteria.services.ActigraphService;
import com.briteria.services.WakefulnessService;

public class OptionsActivity extends Activity
{
/**
 * Opened in onCreate before any checkbox state is loaded or any listener can fire. Every setter
 * below writes to it.
 */
public SharedPreferences preferences;

/**
 * Each listener reacts to a click, not to a state change. Calls to setChecked from code therefore
 * never re-enter the setters, but performClick does.
 */
public CheckBox noiseCheckBox = null, autoTrackingCheckBox = null, offTrackingCheckBox = null, wakefulnessCheckBox = null, bedtimeNotificationCheckBox = null, hideCalendarCheckBox = null, hideActivitiesCheckBox = null, hideSleepDebtCheckBox = null;
public Button backButton = null, changeBackgroundButton = null;


@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_options);

	// This must come before the checkbox states are loaded, which read from it.
	preferences = getSharedPreferences("sleep", MODE_PRIVATE);

	// Initialize items
	noiseCheckBox = (CheckBox)this.findViewById(R.id.cbNoiseRecording);
	autoTrackingCheckBox = (CheckBox)this.findViewById(R.id.cbAutoTracking);
	offTrackingCheckBox = (CheckBox)this.findViewById(R.id.cbOffTracking);
	wakefulnessCheckBox = (CheckBox)this.findViewById(R.id.cbWakeBattery);
	bedtimeNotificationCheckBox = (CheckBox)this.findViewById(R.id.cbBedtimeNotification);
	changeBackgroundButton = (Button)this.findViewById(R.id.btChangeBackground);
	hideCalendarCheckBox = (CheckBox)this.findViewById(R.id.cbHideCalendar);
	hideActivitiesCheckBox = (CheckBox)this.findViewById(R.id.cbHideActivities);
	hideSleepDebtCheckBox = (CheckBox)this.findViewById(R.id.cbHideSleepDebt);
	// Every view must be bound before loadCheckBoxStates and the listeners below, since both use
	// these fields directly.
	backButton = (Button)this.findViewById(R.id.btBack);

	// Set checkbox states
	loadCheckBoxStates();

	// Set click listeners
	noiseCheckBox.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setSleepAudio(noiseCheckBox.isChecked());
		}
	});
	autoTrackingCheckBox.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setAutoTracking(autoTrackingCheckBox.isChecked());
		}
	});
	offTrackingCheckBox.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setOffTracking(offTrackingCheckBox.isChecked());
		}
	});
	wakefulnessCheckBox.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setWakefulnessIndicator(wakefulnessCheckBox.isChecked());
		}
	});
	bedtimeNotificationCheckBox.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setBedtimeNotification(bedtimeNotificationCheckBox.isChecked());
		}
	});
	hideCalendarCheckBox.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		   preferences.edit().putBoolean("hideCalendar", hideCalendarCheckBox.isChecked()).apply();
		}
	});
	hideActivitiesCheckBox.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		   preferences.edit().putBoolean("hideActivitiesSelector", hideActivitiesCheckBox.isChecked()).apply();
		}
	});
	hideSleepDebtCheckBox.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		   preferences.edit().putBoolean("hideSleepDebt", hideSleepDebtCheckBox.isChecked()).apply();
		}
	});
	changeBackgroundButton.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			chooseBackground();
		}
	});
	backButton.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	});
}

public void loadCheckBoxStates()
{
	noiseCheckBox.setChecked(preferences.getBoolean("sleepAudio", false));
	autoTrackingCheckBox.setChecked(preferences.getBoolean("autoTracking", false));
	offTrackingCheckBox.setChecked(preferences.getBoolean("offTracking", false));
	wakefulnessCheckBox.setChecked(preferences.getBoolean("wakefulnessIndicator", false));
	// This key is spelled the same way in setBedtimeNotification, AlarmReceiver and SleepAnalysisTask;
	// the readers and the writer must keep the same spelling or the state is lost.
	bedtimeNotificationCheckBox.setChecked(preferences.getBoolean("bedtimeNotification", true));
	hideCalendarCheckBox.setChecked(preferences.getBoolean("hideCalendar", false));
	hideActivitiesCheckBox.setChecked(preferences.getBoolean("hideActivitiesSelector", false));
	hideSleepDebtCheckBox.setChecked(preferences.getBoolean("hideSleepDebt", false));
}

/**
 * Switching off is always saved. Switching on is saved only when no permission request was needed. Otherwise the box is unticked,
 * and onRequestPermissionsResult clicks it again once access is granted.
 */
public void setSleepAudio(boolean onOff)
{
	// Counts permission requests sent in this call. Any non-zero count means recording can't be
	// enabled yet.
	int permission_counter = 0;

	if (!onOff)
	{
		preferences.edit().putBoolean("sleepAudio", false).apply();
		return;
	}

	// Below API 23, audio access is granted at install, so only the storage check applies.
	if (Build.VERSION.SDK_INT >= 23)
	{
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO))
		{
			if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
			{
				Toast.makeText(this, "App required access to audio", Toast.LENGTH_SHORT).show();
			}
			// Request code 654 is matched in onRequestPermissionsResult, which re-ticks the box
			// through performClick when access is granted.
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 654);
			permission_counter++;
		}

	}

	// This check runs even after an audio request was sent. With both permissions missing, two
	// requests go out (654 and 543), and each grant replays the click separately.
	if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	{
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 543);
		permission_counter++;
	}

	// For example, if audio is granted but storage is not, the count is 1, the box is unticked and
	// code 543 is requested. After that grant, the replayed click finds a count of 0 and saves
	// true.
	if (permission_counter == 0)
	{
		if (onOff)
		{
			// A first start (targetMillis) more than seven days away from now, in either direction,
			// shows the full-screen ad, if one has loaded, before recording is enabled.
			if (Math.abs(System.currentTimeMillis()- SleepStore.getInstance().targetMillis) > AlarmManager.INTERVAL_DAY * 7) MainActivity.getInstance().maybeShowInterstitial(true);

			Bundle bundle = new Bundle();

			preferences.edit().putBoolean("sleepAudio", true).apply();
		}
		else
		{
			preferences.edit().putBoolean("sleepAudio", false).apply();
		}
	}
	else
	{
		// Keeps the box in step with the stored value, which stays unchanged until the replayed
		// click succeeds.
		noiseCheckBox.setChecked(false);
	}
}

public void setAutoTracking(boolean onOff)
{
	if (onOff)
	{
		// This is the same seven-day check on targetMillis that setSleepAudio makes before it
		// enables recording.
		if (Math.abs(System.currentTimeMillis() - SleepStore.getInstance().targetMillis) > AlarmManager.INTERVAL_DAY * 7) MainActivity.getInstance().maybeShowInterstitial(true);
		preferences.edit().putBoolean("autoTracking", true).apply();
		SleepStore.getInstance().trackingMode = "autoTracking";
		// Marks the store as changed after switching its trackingMode to "autoTracking".
		SleepStore.getInstance().dirty = true;
	}
	else
	{
		SleepStore.getInstance().trackingMode = "sleepTracking";
		// Turning off stops the actigraph service and cancels notification id 1337, then saves
		// false.
		stopService(new Intent(this, ActigraphService.class));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1337);
		preferences.edit().putBoolean("autoTracking", false).apply();
	}
}

public void setOffTracking(boolean onOff)
{
	if (onOff)
	{
		if (Math.abs(System.currentTimeMillis() - SleepStore.getInstance().targetMillis) > AlarmManager.INTERVAL_DAY * 7) MainActivity.getInstance().maybeShowInterstitial(true);
		preferences.edit().putBoolean("offTracking", true).apply();
	}
	else
	{
		preferences.edit().putBoolean("offTracking", false).apply();
	}
}

public void setWakefulnessIndicator(boolean onOff)
{
	if (onOff)
	{
		if (Math.abs(System.currentTimeMillis() - SleepStore.getInstance().targetMillis) > AlarmManager.INTERVAL_DAY * 7) MainActivity.getInstance().maybeShowInterstitial(true);
		// A stored 0 means the indicator has never been enabled. Only the first enable records a
		// timestamp, and later toggles keep it.
		if (preferences.getLong("wakefulnessTimestamp", 0l) == 0) preferences.edit().putLong("wakefulnessTimestamp", System.currentTimeMillis()).apply();

		// This is the product of SleepStore.selectedIndex and SleepFragment.sessionFactor,
		// compared with a fixed value below.
		int unlockCode = SleepStore.getInstance().selectedIndex * SleepFragment.sessionFactor;
		StatisticsFragment.getRequestCode();

		// Without the unlock code the indicator is free only for two weeks after first use
		if (unlockCode == 245786442 || System.currentTimeMillis() - preferences.getLong("wakefulnessTimestamp", 0l) <= AlarmManager.INTERVAL_DAY * 14)
		{
			preferences.edit().putBoolean("wakefulnessIndicator", true).apply();
			startService(new Intent(this, WakefulnessService.class));
			// The service is started first and then bound through MainActivity, so it keeps
			// running apart from that binding.
			MainActivity.getInstance().bindWakefulnessService();
		}
		else
		{
			wakefulnessCheckBox.setChecked(false);
			Toast.makeText(this, getResources().getString(R.string.purchase), Toast.LENGTH_LONG).show();
			// On refusal the box is unticked, so the stored value stays false, and MainActivity
			// gets a "launchPurchase" event.
			MainActivity.getInstance().onSleepEvent("launchPurchase", 0);
		}
	}
	else
	{
		preferences.edit().putBoolean("wakefulnessIndicator", false).apply();
		// The MainActivity instance serves as the context here. Stopping and unbinding happen
		// without any check.
		stopService(new Intent(MainActivity.getInstance(), WakefulnessService.class));
		MainActivity.getInstance().unbindWakefulnessService();
	}
}

public void setBedtimeNotification(boolean onOff)
{
	preferences.edit().putBoolean("bedtimeNotification", onOff).apply();
	// Saves the flag first, then passes the same flag to SleepStore's scheduler, so the stored
	// value and the scheduling agree.
	SleepStore.getInstance().scheduleBedtimeNotification(this, onOff);
}

public void chooseBackground()
{
	// Below API 23, storage read access comes with install, so the picker opens at once.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	{
		if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
		{
			openImagePicker();
		}
		else
		{
			//no permission
			ActivityCompat.requestPermissions(this,
					new String[]
							{ android.Manifest.permission.READ_EXTERNAL_STORAGE }, 12);
		}
	}
	else
	{
		openImagePicker();
	}
}

public final void openImagePicker()
{
	Intent intent = new Intent(this, PlayListImageSoundActivity.class);
	intent.putExtra("type", "image");
	// Request code 100 is the only one onActivityResult acts on.
	startActivityForResult(intent, 100);
}

//------------------------------------------------
// Handle permission request results
@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
{
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	if (requestCode == 12)
	{
		// An empty grantResults array, such as from a dismissed dialog, counts as a refusal and
		// shows the toast.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			openImagePicker();
		else
		{
			Toast.makeText(getBaseContext(), getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
		}
	}
	// The box is unticked first so that performClick toggles it back to ticked. The listener then
	// calls setSleepAudio(true), which checks the permissions again.
	if ((requestCode == 543) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	{
		noiseCheckBox.setChecked(false);
		noiseCheckBox.performClick();
	}

	if ((requestCode == 654) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	{
		noiseCheckBox.setChecked(false);
		noiseCheckBox.performClick();
	}
}

//------------------------------------------------
// Image was selected, now applying chosen image.

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	super.onActivityResult(requestCode, resultCode, data);
	// Other request codes and cancelled picks fall through with nothing stored.
	if (resultCode == RESULT_OK && requestCode == 100)
	{
		//Success getting image
		if (data.getExtras().containsKey("title") && data.getExtras().containsKey("path"))
		{
			// Title and path are joined with ":::", so any reader of "backgroundImage" must split
			// on that separator.
			String playlistvalue = data.getStringExtra("title") + ":::" + data.getStringExtra("path");
			// commit writes synchronously, before applyBackgroundImage is called on the next line.
			preferences.edit().putString("backgroundImage", playlistvalue).commit();
			// The main screen applies the new background image
			MainActivity.getInstance().applyBackgroundImage();
		}
	}
}
}
