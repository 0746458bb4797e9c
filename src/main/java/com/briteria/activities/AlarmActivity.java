/*
 * Runs the full-screen wake-up screen for one stored alarm and drives up to four elements: a
 * bright-light image behind a fading dark overlay, a nature sound, a ringtone and vibration.
 * onCreate either fires each element at once through EventHub or posts it on a Handler after its
 * offset. onIntEvent starts an element on a value of zero or more and stops it on -2, and each
 * start posts an end task that later sends that -2. run() is a frame loop on the root view that
 * moves the active fades forward and posts itself again while any fade flag is set. Alarm data is
 * shared through the SleepStore singleton and SleepDatabase, and onDestroy puts back the volume,
 * brightness and overlay it changed.
 */
package com.briteria.activities;

import app.util.WakeLocker;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.activities.AlarmClocksFragment;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;
import app.ui.handlers.AlarmEndTimeRunnable;
import app.ui.handlers.AlarmMidTimeRunnable;
import app.ui.handlers.AlarmPhaseOneRunnable;
import app.ui.handlers.AlarmPhaseThreeRunnable;
import app.ui.handlers.AlarmPhaseTwoRunnable;
import app.ui.handlers.AlarmPhaseZeroRunnable;
import app.ui.handlers.AlarmStartTimeRunnable;
import app.ui.handlers.AlarmStopTimeRunnable;
import app.util.EventHub;
import app.util.LocaleHelper;
import app.util.SoundHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.briteria.pro.R;
import com.briteria.services.OverlayService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Registers itself in EventHub.intListeners in onCreate and removes itself in onDestroy. The
 * callback arguments are ordered brightlight, nature sound, vibration, ringtone, so vibration is
 * the third argument and ringtone the fourth. As a Runnable it is the fade loop posted on
 * rootView.
 */
public class AlarmActivity extends Activity implements EventHub.IntListener, Runnable {
	public ImageView brightlightView     = null;
	public MediaPlayer mediaPlayer       = null;
	public TextView alarmNameView        = null;
	public TextView alarmTimeView        = null;
	public TextView amView               = null;
	public TextView pmView               = null;
	public TextView am2View              = null;
	public TextView pm2View              = null;
	public TextView snoozeInfoView       = null;
	public TextView currentTimeView      = null;
	public ImageButton offButton         = null;
	public BroadcastReceiver timeTickReceiver = null;

	/**
	 * Opened from the assets when the sound name has no slash. While it is non-null, playback goes
	 * through SoundHelper instead of mediaPlayer. Both descriptors are closed in onDestroy.
	 */
	public AssetFileDescriptor natureSoundFd = null;
	public AssetFileDescriptor ringtoneFd = null;
	public Vibrator vibrator             = null;
	public AudioManager audioManager     = null;
	/**
	 * Alarm-stream volume captured at the first start and carried across recreation. onDestroy
	 * writes it back unless volumeChanged is set.
	 */
	public int originalVolume            = 0;
	/**
	 * Set by a volume key or by the "userChangedVolume" extra after a snooze relaunch. While it is
	 * true, element starts do not overwrite the alarm-stream volume, and onDestroy does not
	 * restore it.
	 */
	public boolean volumeChanged         = false;

	public boolean vibrationEnabled      = false;
	public Handler handler               = null;
	/**
	 * Each task field holds the Runnable last posted for one element so it can be removed.
	 * onDestroy and a two-finger snooze remove all eight.
	 */
	public Runnable brightlightEndTask      = null;
	public Runnable ringtoneEndTask         = null;
	public Runnable vibrationEndTask     = null;
	public Runnable natureSoundEndTask         = null;
	public Runnable brightlightStartTask   = null;
	public Runnable ringtoneStartTask      = null;
	public Runnable vibrationStartTask   = null;
	public Runnable natureSoundStartTask   = null;
	/**
	 * A value of -1 means there is no saved playback position. Otherwise it holds the position
	 * read from the saved bundle, and starting a sound seeks to it.
	 */
	public int playerPosition = -1;

	/**
	 * Wall-clock milliseconds of the first start, kept across recreation. The restore path uses it
	 * to post pending exact starts for only their remaining delay.
	 */
	public long alarmStartTime = 0;
	public SharedPreferences sleepPrefs = null;
	public boolean snoozed               = false;
	public IntentFilter timeTickFilter   = null;
	public View rootView                 = null;
	/**
	 * True only during onCreate's restore path. While it is set, onIntEvent keeps the saved start
	 * timestamps, so fades resume from where they were instead of from now.
	 */
	public boolean restoringState        = false;
	/**
	 * Either zero or the most negative element offset minus 120. Every delay is computed as
	 * (offset-120-alarmTimeOffset)*10000 ms, so the earliest element gets zero delay and the rest
	 * shift later by the same amount.
	 */
	public int alarmTimeOffset           = 0;
	public long alarmId                  = -1;
	/**
	 * Position of the alarm in SleepStore.alarms. findAlarmIndex recomputes it after rescheduling,
	 * because rescheduling may reorder the list.
	 */
	public int alarmIndex                = 0;

	// Volume fade variables
	public int natureSoundProgress = -1;
	/**
	 * Fade progress in percent, from 0 to 100; -1 means the element has not started. onIntEvent
	 * seeds it and run() advances it.
	 */
	public int vibrationProgress = -1;
	public int ringtoneProgress = -1;

	/**
	 * Player volume from 0 to 1, taken from progress on a logarithmic curve in run() and
	 * onIntEvent.
	 */
	public float ringtoneVolume = 0;
	public float natureSoundVolume = 0;
	/**
	 * The prepared flags stop a repeat start from loading the source again. The -2 stop event
	 * clears them so the next start reloads.
	 */
	public boolean ringtonePrepared = false;
	public boolean vibrationStarted = false;
	public boolean natureSoundPrepared = false;
	public boolean brightlightLoaded = false;

	/**
	 * While any of these four flags is true, run() keeps posting itself on rootView.
	 */
	public boolean ringtoneFading = false;
	public boolean vibrationActive = false;
	public boolean natureSoundFading = false;
	public boolean brightlightFading = false;
	
	// IntEvent Variables
	public boolean ringtoneHandled = false;
	public boolean vibrationHandled = false;
	public boolean natureSoundHandled = false;
	public boolean brightlightHandled = false;

	/**
	 * A start timestamp of zero means the element is not running. onCreate's restore path starts
	 * again every element whose saved start is above zero.
	 */
	public long ringtoneElapsed = 0;
	public long vibrationElapsed = 0;
	public long natureSoundElapsed = 0;
	public long brightlightElapsed = 0;

	public long ringtoneStart = 0;
	public long vibrationStart = 0;
	public long natureSoundStart = 0;
	public long brightlightStart = 0;

	public boolean firstRun = true;

	// Overlay Variables
	public int originalOpacity = 0;
	/**
	 * Read from the launch intent. It decides whether restoreDisplay restarts the overlay at
	 * originalOpacity or stops it.
	 */
	public boolean wasOverlayActive = false;
	public int overlayAlpha = 0;
	/**
	 * System screen brightness on the 0 to 255 scale. restoreDisplay divides it by 255 to get a
	 * window brightness.
	 */
	public float originalBrightness = 0;
	public WindowManager.LayoutParams windowParams = null;
	
	public int frameCount = 0;
	/**
	 * The needs-start flags make run() start the overlay or a sound only on the first fade frame.
	 * The matching -2 stop sets them again.
	 */
	public boolean overlayNeedsStart = true;
	public boolean ringtoneNeedsStart = true;
	public boolean natureSoundNeedsStart = true;
	/**
	 * Period of the run() frame loop in milliseconds.
	 */
	public int frameDelayMs = 200;

	public int tickCount = 0;
	/**
	 * Vibration pulse timing. The next pulse fires once the time since the last pulse exceeds the
	 * previous pulse's run plus pause.
	 */
	public long vibrationPulseElapsed = 0;
	public long vibrationNextPulse = 0;
	public long vibrationLastPulse = 0;
	/**
	 * Starting percent of a sound fade, computed from the configured volume in onIntEvent. A lower
	 * configured volume gives a higher base.
	 */
	public int natureSoundBase = 0;
	public int ringtoneBase = 0;
	/**
	 * Created once on the first visible overlay frame, then re-sent with each new alpha value.
	 */
	public Intent overlayIntent = null;

	@Override
	public void attachBaseContext(Context base) {
		// apply the app's locale
		super.attachBaseContext(base);
		// Delegates to LocaleHelper after the base context is attached, so resources resolved
		// later use the app's locale.
		LocaleHelper.applyLocaleToWrapper(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// KILL PERSISTENT ALARM NOTIFICATION
        NotificationManager nm = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(3);

        // SET TRUE ALARM ID AND INDEX 
        if (getIntent().hasExtra("alarmId")) { // If alarmId is passed, initialize that ID instead
        	// Without this extra alarmId stays -1. findAlarmIndex then matches nothing and leaves
        	// alarmIndex at 0, so the first alarm in the list is used.
        	alarmId = getIntent().getLongExtra("alarmId", -1);
        }

        findAlarmIndex();

		// Volume keys adjust the alarm stream, which is the same stream mediaPlayer is routed to
		// below.
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		// requestWindowFeature has to be called before setContentView further down, otherwise the
		// platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Collect the start offsets of all elements; an early (negative) one shifts the whole alarm.
		ArrayList<Integer> offsets = new ArrayList<Integer>();
		// Each offset has 120 subtracted, and one unit is 10 seconds in the delay arithmetic used
		// throughout.
		offsets.add(SleepStore.getInstance().alarms.get(alarmIndex).brightlightOffset-120);
		offsets.add(SleepStore.getInstance().alarms.get(alarmIndex).natureSoundOffset-120);
		offsets.add(SleepStore.getInstance().alarms.get(alarmIndex).ringtoneOffset-120);
		offsets.add(SleepStore.getInstance().alarms.get(alarmIndex).vibrationOffset-120);

		// Example: offsets 100, 150, 120 and 200 give -20, 30, 0 and 80, so alarmTimeOffset is
		// -20. Brightlight then waits (100-120+20)*10000 = 0 ms and the nature sound waits 500000
		// ms. If every offset is 120 or more, the value is 0.
		alarmTimeOffset = Math.min(0, Collections.min(offsets));
		rootView = findViewById(android.R.id.content);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// These keys are written by onSaveInstanceState. A snoozed instance saves none of them, so
		// they read back as 0.
		if (savedInstanceState != null) {
			restoringState = true;

			originalOpacity   = savedInstanceState.getInt("oldOpacity");
			originalVolume    = savedInstanceState.getInt("musicVolumeOriginal");
			brightlightStart   = savedInstanceState.getLong("brightlightStart");
			playerPosition    = savedInstanceState.getInt("playerPosition");
			alarmStartTime    = savedInstanceState.getLong("alarmStartTime");
			natureSoundStart   = savedInstanceState.getLong("natureSoundStart");
			ringtoneStart     = savedInstanceState.getLong("ringtoneStart");
			vibrationStart    = savedInstanceState.getLong("vibrationStart");

		} else { // Not restoring state, app is starting fresh!
			alarmStartTime = System.currentTimeMillis();
			originalOpacity       = SleepStore.getInstance().sortMode;
			// Captured before any element changes the alarm stream, so onDestroy can put it back.
			originalVolume        = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		}

		// These flags let the window appear over the lock screen, turn the screen on and keep it
		// on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		sleepPrefs = getSharedPreferences("sleep", Context.MODE_PRIVATE);
		handler = new Handler();
		timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		windowParams = getWindow().getAttributes();
		wasOverlayActive = getIntent().getBooleanExtra("wasOverlayActive", false);
		try {
			// If the setting cannot be read, the value stays 0. restoreDisplay then turns 0/255
			// into its 0.005 floor.
			originalBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e1) {
			e1.printStackTrace();
		}

		// Registration comes before the notifyIntListeners calls below, which start elements
		// through the listener list.
		EventHub.intListeners.add(this);
		setContentView(R.layout.activity_alarm);
		
		Typeface.createFromAsset(getAssets(), "fonts/FuturaStd-Light.otf");
		Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/FuturaStd-Light.otf");
		offButton = (ImageButton) findViewById(R.id.ibOff);
		// The button takes no clicks itself. onTouchEvent dismisses the alarm when a finger lifts
		// inside the button's bounds.
		offButton.setClickable(false);
		offButton.setFocusable(false);
		FrameLayout flMain = (FrameLayout) findViewById(R.id.flMain);

		alarmNameView         = (TextView)findViewById(R.id.tvAlarmName);
		alarmNameView.setTypeface(lightFont);
		snoozeInfoView        = (TextView)findViewById(R.id.tvSnoozeInfo);
		snoozeInfoView.setTypeface(lightFont);
		alarmTimeView         = (TextView)findViewById(R.id.tvAlarmTime);
		alarmTimeView.setTypeface(lightFont);
		am2View               = (TextView)findViewById(R.id.tvAm2);
		am2View.setTypeface(lightFont);
		pm2View               = (TextView)findViewById(R.id.tvPm2);
		pm2View.setTypeface(lightFont);
		currentTimeView       = (TextView)findViewById(R.id.tvCurrentTime);
		currentTimeView.setTypeface(lightFont);

		amView                = (TextView)findViewById(R.id.tvAm);
		amView.setTypeface(lightFont);
		pmView                = (TextView)findViewById(R.id.tvPm);
		pmView.setTypeface(lightFont);
		brightlightView      = (ImageView)findViewById(R.id.ivBrightlight);

		// The MediaPlayer plays path and content-URI sources and the snooze sound, all on the
		// alarm stream.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		audioManager.setSpeakerphoneOn(true);

		// With true, updateClock paints the current time and its am/pm view. With false, it paints
		// the alarm time into the second set of views.
		updateClock(true);
		// This receiver is registered in onStart and unregistered in onStop. Each minute tick
		// refreshes the current time.
		timeTickReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context c, Intent i) {
				if (i.getAction().equals(Intent.ACTION_TIME_TICK)) {
					AlarmActivity.this.updateClock(true);
				}
			}
		};

		alarmNameView.setText(!SleepStore.getInstance().alarms.get(alarmIndex).label.equals("") ? SleepStore.getInstance().alarms.get(alarmIndex).label : "");
		updateClock(false);

		// Snooze relaunch branch. maxBedtimeHours holds the snooze length in minutes; the
		// two-finger gesture sets it to 10.
		if (getIntent().hasExtra("snooze")) {
			snoozed = true;
			// New waking time is now plus the snooze minutes plus alarmTimeOffset steps of 10 s.
			// Example: now 1000030000, 10 minutes, offset -3 gives 1000030000+600000-30000 =
			// 1000600000.
			SleepStore.getInstance().alarms.get(alarmIndex).wakingTime = System.currentTimeMillis()+SleepStore.getInstance().maxBedtimeHours*60*1000+alarmTimeOffset*10000;
			// The value is truncated to the whole minute and stored negated. For 1000600000 the
			// remainder 40000 is removed, giving -1000560000. updateClock and onDestroy read it
			// back through Math.abs.
			SleepStore.getInstance().alarms.get(alarmIndex).wakingTime = (SleepStore.getInstance().alarms.get(alarmIndex).wakingTime - (SleepStore.getInstance().alarms.get(alarmIndex).wakingTime%60000L))*-1;
			SleepDatabase.getInstance(getBaseContext()).setAlarmWakingTime(alarmId, SleepStore.getInstance().alarms.get(alarmIndex).wakingTime);
			SleepStore.getInstance().setRecording(false);
			// Rescheduling may reorder the alarm list, so the index is found again before the
			// alarm is read further.
			SleepStore.getInstance().rescheduleAlarms(getBaseContext());
			findAlarmIndex();
			// In this branch no element is started. If any EventHub event arrives while snoozed,
			// onIntEvent finishes the activity.
			alarmNameView.setText(getResources().getString(R.string.str_snoozing));
			updateClock(false);
		} else {
			SleepStore.getInstance().setRecording(true);

			//  RESTORING STATE SECTION
			//  Restart the elements that were already running and re-schedule the pending exact ones.
			if (restoringState) {
				// Elements that were running before recreation are started again. restoringState
				// is still true here, so onIntEvent keeps their saved start times.
				if (brightlightStart > 0) 		EventHub.notifyIntListeners(0, -1, -1, -1);
				if (natureSoundStart > 0)    	EventHub.notifyIntListeners(-1, 0, -1, -1);
				if (ringtoneStart > 0)    		EventHub.notifyIntListeners(-1, -1, -1, 0);
				if (vibrationStart > 0)   		EventHub.notifyIntListeners(-1, -1, 0, -1);

				// Cleared before scheduling, so any later event stamps a fresh start time.
				restoringState = false;
				// Only exact-basis elements that are not yet due are posted again, with the
				// remaining delay. Example: offset 150 and alarmTimeOffset 0 make it due at 300000
				// ms; with 120000 ms already elapsed, it is posted for 180000 ms.
				long elapsed = System.currentTimeMillis() - alarmStartTime;
				if (SleepStore.getInstance().alarms.get(alarmIndex).brightlightBasis.equals("exact") && elapsed < ((SleepStore.getInstance().alarms.get(alarmIndex).brightlightOffset-120-alarmTimeOffset)*10000)) {
					brightlightStartTask = new AlarmStartTimeRunnable(this);
					handler.postDelayed(brightlightStartTask, ((SleepStore.getInstance().alarms.get(alarmIndex).brightlightOffset-120-alarmTimeOffset)*10000)-elapsed);
				}
				if (SleepStore.getInstance().alarms.get(alarmIndex).natureSoundBasis.equals("exact") && elapsed < ((SleepStore.getInstance().alarms.get(alarmIndex).natureSoundOffset-120-alarmTimeOffset)*10000)) {
					natureSoundStartTask = new AlarmStopTimeRunnable(this);
					handler.postDelayed(natureSoundStartTask, ((SleepStore.getInstance().alarms.get(alarmIndex).natureSoundOffset-120-alarmTimeOffset)*10000)-elapsed);
				}
				if (SleepStore.getInstance().alarms.get(alarmIndex).ringtoneBasis.equals("exact") && elapsed < ((SleepStore.getInstance().alarms.get(alarmIndex).ringtoneOffset-120-alarmTimeOffset)*10000)) {
					ringtoneStartTask = new AlarmEndTimeRunnable(this);
					handler.postDelayed(ringtoneStartTask, ((SleepStore.getInstance().alarms.get(alarmIndex).ringtoneOffset-120-alarmTimeOffset)*10000)-elapsed);
				}
				if (SleepStore.getInstance().alarms.get(alarmIndex).vibrationBasis.equals("exact") && elapsed < ((SleepStore.getInstance().alarms.get(alarmIndex).vibrationOffset-120-alarmTimeOffset)*10000)) {
					vibrationStartTask = new AlarmMidTimeRunnable(this);
					handler.postDelayed(vibrationStartTask, ((SleepStore.getInstance().alarms.get(alarmIndex).vibrationOffset-120-alarmTimeOffset)*10000)-elapsed);
				}
			} else { // This is a new alarm that did not restore.
				// Brightlight is first section
				if (getIntent().getStringExtra("brightlight").equals("yes")) {
					// The element starts at once when alarmEnabled is set and dayMode is not. It
					// also starts at once when its basis is not "exact" and it is not sharing the
					// ringtone's basis under a global basis. Otherwise a positive offset delays
					// it, and a zero or negative offset starts it immediately.
					if (SleepStore.getInstance().alarmEnabled && !SleepStore.getInstance().dayMode || (!SleepStore.getInstance().alarms.get(alarmIndex).brightlightBasis.equals("exact") && !(SleepStore.getInstance().alarms.get(alarmIndex).basisGlobal == 1 && SleepStore.getInstance().alarms.get(alarmIndex).brightlightBasis.equals(SleepStore.getInstance().alarms.get(alarmIndex).ringtoneBasis)))) {
						EventHub.notifyIntListeners(0, -1, -1, -1);
					} else if (SleepStore.getInstance().alarms.get(alarmIndex).brightlightOffset > 0) {
						brightlightStartTask = new AlarmPhaseZeroRunnable(this);
						handler.postDelayed(brightlightStartTask, ((SleepStore.getInstance().alarms.get(alarmIndex).brightlightOffset-120-alarmTimeOffset)*10000));
					} else {
						EventHub.notifyIntListeners(0, -1, -1, -1);
					}
				}

				// Nature sound is the second element.
				if (getIntent().getStringExtra("naturesound").equals("yes")) {
					if (SleepStore.getInstance().alarmEnabled && !SleepStore.getInstance().dayMode || (!SleepStore.getInstance().alarms.get(alarmIndex).natureSoundBasis.equals("exact") && !(SleepStore.getInstance().alarms.get(alarmIndex).basisGlobal == 1 && SleepStore.getInstance().alarms.get(alarmIndex).natureSoundBasis.equals(SleepStore.getInstance().alarms.get(alarmIndex).ringtoneBasis)))) {
						// On the immediate path, the nature sound is left out entirely when the
						// basis is global and its offset equals the ringtone's. In that case the
						// ringtone plays alone.
						if (SleepStore.getInstance().alarms.get(alarmIndex).basisGlobal != 1 || SleepStore.getInstance().alarms.get(alarmIndex).ringtoneOffset != SleepStore.getInstance().alarms.get(alarmIndex).natureSoundOffset) {
							EventHub.notifyIntListeners(-1, 0, -1, -1);
						}
					} else if (SleepStore.getInstance().alarms.get(alarmIndex).natureSoundOffset > 0) {
						natureSoundStartTask = new AlarmPhaseOneRunnable(this);
						handler.postDelayed(natureSoundStartTask, ((SleepStore.getInstance().alarms.get(alarmIndex).natureSoundOffset-120-alarmTimeOffset)*10000));
					} else {
						EventHub.notifyIntListeners(-1, 0, -1, -1);
					}
				}
				// Then it's the ringtone
				if (getIntent().getStringExtra("ringtone").equals("yes")) {
					// The ringtone has no basis test. It starts now only when alarmEnabled is set
					// and dayMode is not.
					if (SleepStore.getInstance().alarmEnabled && !SleepStore.getInstance().dayMode) {
						EventHub.notifyIntListeners(-1, -1, -1, 0);
					} else if (SleepStore.getInstance().alarms.get(alarmIndex).ringtoneOffset > 0) {
						ringtoneStartTask = new AlarmPhaseThreeRunnable(this);
						handler.postDelayed(ringtoneStartTask, ((SleepStore.getInstance().alarms.get(alarmIndex).ringtoneOffset-120-alarmTimeOffset)*10000));
					} else {
						EventHub.notifyIntListeners(-1, -1, -1, 0);
					}
				}
				// Then Finally the vibration
				if (getIntent().getStringExtra("vibration").equals("yes")) {
					if (SleepStore.getInstance().alarmEnabled && !SleepStore.getInstance().dayMode || (!SleepStore.getInstance().alarms.get(alarmIndex).vibrationBasis.equals("exact") && !(SleepStore.getInstance().alarms.get(alarmIndex).basisGlobal == 1 && SleepStore.getInstance().alarms.get(alarmIndex).vibrationBasis.equals(SleepStore.getInstance().alarms.get(alarmIndex).ringtoneBasis)))) {
						EventHub.notifyIntListeners(-1, -1, 0, -1);
					} else if (SleepStore.getInstance().alarms.get(alarmIndex).vibrationOffset > 0) {
						vibrationStartTask = new AlarmPhaseTwoRunnable(this);
						handler.postDelayed(vibrationStartTask, ((SleepStore.getInstance().alarms.get(alarmIndex).vibrationOffset-120-alarmTimeOffset)*10000));
					} else {
						EventHub.notifyIntListeners(-1, -1, 0, -1);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the stored last-started id so it no longer points at this alarm.
		sleepPrefs.edit().putLong("lastStartedAlarmId", -1).apply();
		findAlarmIndex();
		// The alarm is looked up again and its waking time is written as an absolute value, so a
		// negated snooze time is stored positive.
		SleepDatabase.getInstance(this.getBaseContext()).setAlarmWakingTime(alarmId, Math.abs(SleepStore.getInstance().alarms.get(alarmIndex).wakingTime));
		// All pending start and end tasks are removed so none of them fires after the activity is
		// gone.
		handler.removeCallbacks(brightlightEndTask);
		handler.removeCallbacks(natureSoundEndTask);
		handler.removeCallbacks(ringtoneEndTask);
		handler.removeCallbacks(vibrationEndTask);
		handler.removeCallbacks(brightlightStartTask);
		handler.removeCallbacks(natureSoundStartTask);
		handler.removeCallbacks(ringtoneStartTask);
		handler.removeCallbacks(vibrationStartTask);
		if (SleepStore.getInstance().alarmEnabled) {
			SleepStore.getInstance().alarmFired = true;
		}

		SleepStore.getInstance().lightSleep = false;
		SleepStore.getInstance().dreaming = false;
		SleepStore.getInstance().deepSleep = false;
		SleepStore.getInstance().awake = false;
		// The snoozed flag comes from the snooze extra. Only a real dismissal stops recording and
		// restores the display here.
		if (!snoozed) {
			SleepStore.getInstance().setRecording(false);
			restoreDisplay();
		}
		// Stops the run() frame loop.
		rootView.removeCallbacks(this);
		EventHub.intListeners.remove(this);
		SoundHelper.stopSound(0);
		SoundHelper.releaseSounds();
		try {
			if (natureSoundFd != null) natureSoundFd.close();
			if (ringtoneFd != null) ringtoneFd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.stop();
		mediaPlayer.release();
		vibrator.cancel();
		// A snooze sets dayMode before finishing, so the old instance skips rescheduling here. The
		// relaunched instance reschedules in its own onCreate.
		if (!SleepStore.getInstance().dayMode) {
			SleepStore.getInstance().rescheduleAlarms(this);
			AlarmClocksFragment.refreshAlarmList();
		}

		// The original alarm volume is put back only if the user never touched the volume keys.
		if (!volumeChanged) {
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
		}

		WakeLocker.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Marking the change stops later element starts from overriding the user's volume. The key
		// is still passed to super so it takes effect.
		if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
			volumeChanged = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateClock(true);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// The snooze and volume state are taken from the intent, because a snooze relaunch carries
		// them as extras rather than in fields.
		if (getIntent().hasExtra("snooze")) {
			snoozed = true;
		}
		if (getIntent().hasExtra("userChangedVolume")) {
			volumeChanged = getIntent().getBooleanExtra("userChangedVolume", false);
		}
		// A snoozed instance saves nothing, so its recreation reads zeros and goes through the
		// snooze branch again.
		if (!snoozed)
		{
			bundle.putInt("oldOpacity", originalOpacity);
			bundle.putInt("musicVolumeOriginal", originalVolume);
			bundle.putLong("brightlightStart", brightlightStart);
			bundle.putLong("natureSoundStart", natureSoundStart);
			bundle.putLong("ringtoneStart", ringtoneStart);
			bundle.putLong("vibrationStart", vibrationStart);
			bundle.putLong("alarmStartTime", alarmStartTime);
			// Saves the current playback position, so the restored sound seeks back to it.
			bundle.putInt("playerPosition", mediaPlayer.getCurrentPosition());
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop. The receiver and filter are both built in
		// onCreate, which runs before onStart.
		registerReceiver(timeTickReceiver, timeTickFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(timeTickReceiver);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        int action = event.getAction();
        // Masking removes the pointer-index bits, so a second finger reports ACTION_POINTER_DOWN
        // or ACTION_POINTER_UP.
        int actionCode = action & MotionEvent.ACTION_MASK;
        // Index of the pointer that changed. The first extra finger has index 1.
        int index = event.getActionIndex();
		switch (actionCode){
		    case MotionEvent.ACTION_UP:
				// Dismissal happens only when the finger lifts within the off button's left,
				// right, top and bottom bounds.
				if (event.getX()>=offButton.getLeft()&&event.getX()<=offButton.getRight()&&event.getY()>=offButton.getTop()&&event.getY()<=offButton.getBottom())
				{
				    brightlightView.setImageDrawable(null);
					
					// The alarm is switched off in memory and in the database if it is one-shot
					// without sleep notes, or if it has been snoozed at least once.
					if ((SleepStore.getInstance().alarms.get(alarmIndex).repetition.contains("one shot") && !SleepStore.getInstance().hasSleepNotes) || SleepStore.getInstance().snoozeCount > 0) {
						SleepStore.getInstance().alarms.get(alarmIndex).powerOn = 0;
						SleepDatabase.getInstance(this).setAlarmWakingState(SleepStore.getInstance().alarms.get(alarmIndex).id, 0);
					}
					// Scheduling runs before the delete, while the alarm is already switched off.
					if (SleepStore.getInstance().alarms.get(alarmIndex).repetition.contains("auto delete") && !SleepStore.getInstance().hasSleepNotes)
					{
						// switched off above, so the scheduler cancels its pending alarm
						SleepStore.getInstance().scheduleAlarms(this);
						SleepDatabase.getInstance(this).deleteAlarm(SleepStore.getInstance().alarms.get(alarmIndex).id);
					}
					// Clears the weekly statistics lists and the day-mode and sleep-notes flags
					// before the screen finishes.
					SleepStore.getInstance().weekHours.clear();
					SleepStore.getInstance().weekMinutes.clear();
					SleepStore.getInstance().weekScores.clear();
					SleepStore.getInstance().weekCycles.clear();
					snoozed = false;
					SleepStore.getInstance().dayMode = false;
					SleepStore.getInstance().hasSleepNotes = false;
					SleepStore.getInstance().setRecording(false);
					restoreDisplay();
					finish();
					ret = true;
				}
		        break;
		    case MotionEvent.ACTION_POINTER_DOWN:
		    	// Sets the snooze length in minutes: index 1 gives 10 and index 2 gives 15. The
		    	// snooze branch of onCreate reads this value.
		    	SleepStore.getInstance().maxBedtimeHours = (index+1)*5;
		    	// Only the second finger plays the snooze sound and cancels every pending element
		    	// task. Clearing both fade flags stops run() from overwriting the player volume.
		    	if (index==1) {
		    		try {
						natureSoundFading = false;
						ringtoneFading = false;
						mediaPlayer.stop();
						mediaPlayer.reset();
						mediaPlayer.setLooping(false);
						AssetFileDescriptor afd = getAssets().openFd("snooze.mp3");
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						mediaPlayer.prepare();
						// The snooze sound plays at 0.2 volume, and the completion listener raises
						// the player back to full volume.
						mediaPlayer.setVolume(0.2f, 0.2f);
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						    @Override public void onCompletion(MediaPlayer mp) {
						    	boolean thisVar = volumeChanged;
						        mediaPlayer.setVolume(1, 1);
						    }
						});
						mediaPlayer.start();
						handler.removeCallbacks(brightlightEndTask);
						handler.removeCallbacks(natureSoundEndTask);
						handler.removeCallbacks(ringtoneEndTask);
						handler.removeCallbacks(vibrationEndTask);
						handler.removeCallbacks(brightlightStartTask);
						handler.removeCallbacks(natureSoundStartTask);
						handler.removeCallbacks(ringtoneStartTask);
						handler.removeCallbacks(vibrationStartTask);
					} catch (IOException e) {
						e.printStackTrace();
					}
		    	}
		        break;
		    case MotionEvent.ACTION_POINTER_UP:
		    	Intent intent = getIntent();
				// Relaunches the same intent with the snooze extra and the user's volume choice.
				// dayMode is set so this instance's onDestroy skips rescheduling.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("snooze", true);
				intent.putExtra("userChangedVolume", volumeChanged);
				SleepStore.getInstance().dayMode = true;
				finish();
				startActivity(intent);
				ret = true;
				break;
		}
	    // If this handler did not consume the event, it falls through to the default handling.
	    return ret||super.onTouchEvent(event);
	}

	@Override
	public void run() {
		// The vibration fade plays one pulse at a time. Each pulse runs for progress percent of
		// vibrationType seconds and then pauses vibrationIntensity seconds. Example: type 2,
		// intensity 1, fadeIn 10 and 5000 ms elapsed give progress 50, a 1000 ms pulse, a 1000 ms
		// pause, and the next pulse after 2000 ms.
		if (vibrationActive) {
			vibrationElapsed = System.currentTimeMillis() - vibrationStart;
			vibrationPulseElapsed = System.currentTimeMillis() - vibrationLastPulse;

			// Once progress reaches 100, the single pulses are replaced by a pattern that repeats
			// from index 0. At progress 100 the integer math gives a run of vibrationType*1000 ms.
			if (vibrationProgress >= 100) {
				vibrator.cancel();
				long[] pattern = {0,SleepStore.getInstance().alarms.get(alarmIndex).vibrationType*vibrationProgress/100*1000,SleepStore.getInstance().alarms.get(alarmIndex).vibrationIntensity*1000};
				vibrator.vibrate(pattern, 0);
				vibrationActive = false;
			} else if (vibrationPulseElapsed > vibrationNextPulse) {
				vibrationProgress = (int) Math.min(100.0f, (float) (100 * vibrationElapsed) / Math.max(1, SleepStore.getInstance().alarms.get(alarmIndex).vibrationFadeIn*1000));

				vibrator.cancel();
				float pulseMS = SleepStore.getInstance().alarms.get(alarmIndex).vibrationType*1000;
				int pulseRunMS = Math.round((vibrationProgress/100.0f)*pulseMS);
				int pulsePauseMS = SleepStore.getInstance().alarms.get(alarmIndex).vibrationIntensity*1000;
				long[] pattern = {0,pulseRunMS,pulsePauseMS};
				vibrator.vibrate(pattern, -1);
				vibrationNextPulse = (long)(pulseRunMS+pulsePauseMS);
				vibrationLastPulse = System.currentTimeMillis();
			}
		}

		if (brightlightFading) {
			tickCount++;
			brightlightElapsed = System.currentTimeMillis() - brightlightStart;

			// Percent of alarm completion
			float x = Math.min(100.0f, (100*brightlightElapsed)/Math.max(1.0f, SleepStore.getInstance().alarms.get(alarmIndex).brightlightFadeIn*1000.0f));
			// Overlay opacity, falling exponentially as the fade progresses
			float brightness = 255 - (int)((((Math.pow(5,(x/100.0f)))-1)/4.0)*255);
			overlayAlpha = (int)brightness;

			frameCount++;

			// The brightlight fade ends only when the overlay is fully clear and the image has
			// been loaded.
			if (overlayAlpha <= 0 && brightlightLoaded) {
				brightlightFading = false;
			} else {
				// The first frame with visible alpha starts OverlayService once.
				if (overlayNeedsStart) {
					if (overlayAlpha > 0) {
						overlayNeedsStart = false;
						overlayIntent = new Intent(this, OverlayService.class);
						overlayIntent.putExtra("alpha", overlayAlpha);
						overlayIntent.putExtra("noNotification", 1);
						overlayIntent.putExtra("redfilterValue", 0);
						startService(overlayIntent);
					}
				}

				// Later frames resend the alpha while SleepStore reports the overlay as active.
				// When the alpha hits 0 before the image loads, this branch is still entered so
				// the image loads.
				if (SleepStore.getInstance().overlayActive || (overlayAlpha <= 0&&!brightlightLoaded)) {
					if (overlayAlpha > 0) {
						overlayIntent.putExtra("alpha", overlayAlpha);
						startService(overlayIntent);
					}

					if (!brightlightLoaded) {
						// The brightness percent becomes a window brightness; for example, 80
						// gives 0.8. Zero is raised to 0.005, the same floor restoreDisplay uses.
						float targetBrightness = SleepStore.getInstance().alarms.get(alarmIndex).brightlightBrightness/100.0f;
						windowParams.screenBrightness = targetBrightness;
						if (windowParams.screenBrightness == 0.0f) {
							windowParams.screenBrightness = 0.005f;
						}
						getWindow().setAttributes(windowParams);
						
						// The image string must hold ":::". The text after the first ":::" is used
						// as the file path.
						RequestCreator request = Picasso.with(this).load("file:"+SleepStore.getInstance().alarms.get(alarmIndex).brightlightImage.split(":::", 2)[1]);
						request.fit();
						request.centerCrop();
						request.into(brightlightView, null);

						brightlightLoaded = true;
					}
				}
			}
		}

		if (ringtoneFading) {
			ringtoneElapsed = System.currentTimeMillis() - ringtoneStart;
			// Progress rises linearly from ringtoneBase to 100 over fadeIn seconds. Example: base
			// 20, fadeIn 30 and 15000 ms elapsed give 80*15000/30000+20 = 60.
			ringtoneProgress = (int)Math.min(100, ((100-ringtoneBase)*ringtoneElapsed)/Math.max(1, SleepStore.getInstance().alarms.get(alarmIndex).ringtoneFadeIn*1000)+ringtoneBase);
			// Volume is 1 - ln(100-p)/ln(100), so progress 60 gives 1 - ln40/ln100 ≈ 0.2. Capping
			// p at 99 keeps the log argument at 1 or more, so volume reaches exactly 1 at 99.
			ringtoneVolume = 1 - (float) (Math.log(100-Math.min(99, Math.max(ringtoneBase,ringtoneProgress)))/Math.log(100));
			mediaPlayer.setVolume(ringtoneVolume,ringtoneVolume);
			SoundHelper.setStreamVolume(0, ringtoneVolume);
			// The fade ends only at exactly 100, which the Math.min cap guarantees is reached.
			if (ringtoneProgress==100) {
				ringtoneFading = false;
			}
			// Playback starts on the first fade frame: MediaPlayer for path sources, or a
			// SoundHelper loop for an asset descriptor.
			if (ringtoneNeedsStart) {
				if (ringtoneFd==null) {
					mediaPlayer.start();
					if (playerPosition != -1) {
						mediaPlayer.seekTo(playerPosition);
					}
				} else {
					SoundHelper.loadSound(ringtoneFd, true);
					SoundHelper.setStreamVolume(0,ringtoneVolume);
				}
				ringtoneNeedsStart = false;
			}
		}
		if (natureSoundFading) {
			natureSoundElapsed = System.currentTimeMillis() - natureSoundStart;
			// Uses the same linear-from-base progress and log volume curve as the ringtone fade.
			natureSoundProgress = (int)Math.min(100, ((100-natureSoundBase)*natureSoundElapsed)/Math.max(1, SleepStore.getInstance().alarms.get(alarmIndex).natureSoundFadeIn*1000)+natureSoundBase);
			natureSoundVolume = 1 - (float) (Math.log(100-Math.min(99, Math.max(natureSoundBase,natureSoundProgress)))/Math.log(100));

			mediaPlayer.setVolume(natureSoundVolume,natureSoundVolume);
			SoundHelper.setStreamVolume(0,natureSoundVolume);
			if (natureSoundProgress==100) {
				natureSoundFading = false;
			}

			if (natureSoundNeedsStart) {
				if (natureSoundFd==null) {
					mediaPlayer.start();
					if (playerPosition != -1) {
						mediaPlayer.seekTo(playerPosition);
					}
				} else {
					SoundHelper.loadSound(natureSoundFd, true);
					SoundHelper.setStreamVolume(0, natureSoundVolume);
				}
				natureSoundNeedsStart = false;
			}
		}
		// The loop posts itself again only while some fade is active; otherwise any pending copy
		// is removed.
		if (natureSoundFading||vibrationActive||brightlightFading||ringtoneFading) {
			rootView.postDelayed(this, frameDelayMs);
		}	else {
				rootView.removeCallbacks(this);
			}
	}

	/**
	 * Called on dismissal and when the brightlight stops, to undo this screen's overlay and
	 * brightness changes.
	 */
	public final void restoreDisplay() {
		// Restore state
		if (wasOverlayActive) {
			Intent overlayIntent = new Intent(this, OverlayService.class);
			// The overlay comes back at the opacity saved in onCreate, with the red filter value
			// only if that switch is on in the prefs.
			overlayIntent.putExtra("alpha", originalOpacity);
			overlayIntent.putExtra("noNotification", 1);
			if (sleepPrefs.getBoolean("redfilterSwitch", false)) {
				overlayIntent.putExtra("redfilterValue", sleepPrefs.getInt("redfilterValue",0));
			}
			startService(overlayIntent);
		} else {
			Intent overlayIntent = new Intent(this, OverlayService.class);
			stopService(overlayIntent);
			SleepStore.getInstance().overlayActive = false;
		}
		// Example: a stored system brightness of 128 gives 0.502. A stored 0 is raised to 0.005.
		windowParams.screenBrightness = originalBrightness / 255.0f;
		if (windowParams.screenBrightness == 0.0f) {
			windowParams.screenBrightness = 0.005f;
		}
		getWindow().setAttributes(windowParams);
	}


	@Override
	public void onIntEvent(int brightlightEvent, int natureSoundEvent, int vibrationEvent, int ringtoneEvent) {
		// Snoozing forces end of alarm activity...
		if (snoozed) {
			finish();
		}

		// Brightlight Events
		if (!brightlightHandled && brightlightEvent >= 0) {
			if (!restoringState) {
				brightlightStart = System.currentTimeMillis();
			}
				// A non-zero fadeIn starts the overlay fade loop. A zero fadeIn shows the image at
				// once and applies the target brightness 200 ms later.
				if (SleepStore.getInstance().alarms.get(alarmIndex).brightlightFadeIn!=0) {
				brightlightFading = true;
				run();
			} else { // No fade, show immediately!
				if (!brightlightLoaded) {
					RequestCreator request = Picasso.with(this).load("file:"+SleepStore.getInstance().alarms.get(alarmIndex).brightlightImage.split(":::", 2)[1]);
					request.fit();
					request.centerCrop();
					request.into(brightlightView, null);
					brightlightLoaded = true;
					
					// Apply the target brightness after a short delay
					Handler h = new Handler();
				    h.postDelayed(new Runnable()
				    {
				        @Override
						public void run() {
				        	float targetBrightness = SleepStore.getInstance().alarms.get(alarmIndex).brightlightBrightness/100.0f;
							windowParams.screenBrightness = targetBrightness;
							if (windowParams.screenBrightness == 0.0f) {
								windowParams.screenBrightness = 0.005f;
							}
							getWindow().setAttributes(windowParams);
				        }
				    }, 200L);
				}
			}

			// When it fires, the end task sets SleepStore flags according to the basis and sends
			// this element's -2.
			brightlightEndTask = new Runnable() {

				@Override
				public void run() {
					SleepStore.getInstance().brightlightActive = false;
					if (SleepStore.getInstance().alarms.get(alarmIndex).brightlightBasis.equals("exact")|| SleepStore.getInstance().alarms.get(alarmIndex).brightlightBasis.equals("smart")) {
						SleepStore.getInstance().deepSleep = true;
					}
					EventHub.notifyIntListeners(-2, -1, -1, -1);
				}
			};
			// The task fires after brightlightDuration seconds. A duration of 0 uses 9999 seconds,
			// which is 9999000 ms.
			handler.postDelayed(brightlightEndTask, (SleepStore.getInstance().alarms.get(alarmIndex).brightlightDuration==0 ? 9999 : SleepStore.getInstance().alarms.get(alarmIndex).brightlightDuration)*1000);
		} else if (brightlightEvent == -2) {
			// A zero start means a later recreation will not start this element again. Setting
			// overlayNeedsStart again lets the next start recreate the overlay.
			brightlightStart = 0;
			if (SleepStore.getInstance().alarms.get(alarmIndex).brightlightBasis.equals("rem") || SleepStore.getInstance().alarms.get(alarmIndex).brightlightBasis.equals("cycle")) {
				SleepStore.getInstance().markerStart = 0;
				SleepStore.getInstance().deepSleep = false;
			}
			brightlightFading = false;
			brightlightView.setImageDrawable(null);
			brightlightLoaded = false;
			overlayNeedsStart = true;
			restoreDisplay();
		}

		// Nature Sound Events

		if (!natureSoundHandled && natureSoundEvent >= 0) {
			natureSoundProgress = natureSoundEvent;

			if (!restoringState) {
				natureSoundStart = System.currentTimeMillis();
			}

			// Initial progress is 500000 divided by the fade length in ms, capped at 100. fadeIn
			// 10 gives 50; fadeIn 0 is treated as 1 ms and gives 100.
			natureSoundProgress = Math.min(100, 500000/Math.max(1, SleepStore.getInstance().alarms.get(alarmIndex).natureSoundFadeIn*1000));

			// The nature sound and the ringtone share mediaPlayer, so starting one sends a stop
			// for the other's fade.
			if (ringtoneFading) {
				ringtoneFading = false;
				EventHub.notifyIntListeners(-1, -1, -1, -2);
			}

			try {
				if (!natureSoundPrepared) {
					if (!volumeChanged) {
						// Sets the alarm stream to a percent of its maximum. Example: volume 50
						// with a maximum of 7 gives (int)3.5 = 3.
						audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * SleepStore.getInstance().alarms.get(alarmIndex).natureSoundVolume / 100.0f), 0);
					}

					// The MediaPlayer is reset first, because setDataSource is only valid on a
					// player in its idle state.
					if (natureSoundFd == null) {
						mediaPlayer.stop();
						mediaPlayer.reset();
						mediaPlayer.setLooping(true);
					} else {
						SoundHelper.stopSound(0);
						SoundHelper.releaseSounds();
					}
					// The part after ":::" is the sound source. If it contains "/" it is a file
					// path or content URI for MediaPlayer; otherwise it is an asset name opened
					// with ".mp3" added, for SoundHelper.
					if (SleepStore.getInstance().alarms.get(alarmIndex).natureSound.split(":::", 2)[1].contains("/")) {
						if (SleepStore.getInstance().alarms.get(alarmIndex).natureSound.split(":::", 2)[1].contains("content://")) {
							mediaPlayer.setDataSource(this, Uri.parse(SleepStore.getInstance().alarms.get(alarmIndex).natureSound.split(":::", 2)[1]));
						} else {
							mediaPlayer.setDataSource(SleepStore.getInstance().alarms.get(alarmIndex).natureSound.split(":::", 2)[1]);
						}
						mediaPlayer.prepare();
					} else {
						if (natureSoundFd != null) natureSoundFd.close();
						natureSoundFd = getAssets().openFd(SleepStore.getInstance().alarms.get(alarmIndex).natureSound.split(":::", 2)[1] + ".mp3");
					}
					natureSoundPrepared = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// On an I/O failure, playback and the end task are skipped and natureSoundPrepared
				// stays false.
				return;
			}

			if (SleepStore.getInstance().alarms.get(alarmIndex).natureSoundFadeIn != 0) {
				natureSoundFading = true;
				// The base is (100^(1.1-v/100)-1)/99*100, truncated. Volume 100 gives 0. Volume 50
				// gives 14.99, truncated to 14, so the fade begins near volume 0.03.
				natureSoundBase = (int)((((Math.pow(100.0, (((SleepStore.getInstance().alarms.get(alarmIndex).natureSoundVolume / 100.0f) - 1.1) * -1))) - 1) / 99.0) * 100.0);
				run();
			} else {
				// On the no-fade path progress is 100, which is capped to 99, so the sound plays
				// at volume 1.
				natureSoundVolume = 1 - (float) (Math.log(100-Math.min(99, Math.max(4,natureSoundProgress)))/Math.log(100));
				mediaPlayer.setVolume(natureSoundVolume, natureSoundVolume);
				if (natureSoundFd ==null) {
					mediaPlayer.start();
				} else {
					SoundHelper.loadSound(natureSoundFd, true);
					SoundHelper.setStreamVolume(0, natureSoundVolume);
				}
				if (playerPosition != -1) {
					mediaPlayer.seekTo(playerPosition);
				}
			}

			natureSoundEndTask = new Runnable() {
				@Override
				public void run() {
					SleepStore.getInstance().wokeUp = false;
					if (SleepStore.getInstance().alarms.get(alarmIndex).natureSoundBasis.equals("exact") || SleepStore.getInstance().alarms.get(alarmIndex).natureSoundBasis.equals("smart")) {
						SleepStore.getInstance().awake = true;
					}
					EventHub.notifyIntListeners(-1, -2, -1, -1);
				}
			};
			// Like the brightlight, a duration of 0 keeps the sound for 9999 seconds.
			handler.postDelayed(natureSoundEndTask, (SleepStore.getInstance().alarms.get(alarmIndex).natureSoundDuration==0 ? 9999 : SleepStore.getInstance().alarms.get(alarmIndex).natureSoundDuration)*1000);
		}
		else if (natureSoundEvent == -2) {
			// Stopping sets the needs-start and prepared flags back, so the next start loads and
			// starts the source again.
			natureSoundFading = false;
			if (natureSoundFd ==null) {
				mediaPlayer.stop();
			} else {
				SoundHelper.stopSound(0);
				SoundHelper.releaseSounds();

			}
			natureSoundNeedsStart = true;
			natureSoundStart = 0;
			if (SleepStore.getInstance().alarms.get(alarmIndex).natureSoundBasis.equals("rem") || SleepStore.getInstance().alarms.get(alarmIndex).natureSoundBasis.equals("cycle")) {
				SleepStore.getInstance().markerEnd = 0;
				SleepStore.getInstance().awake = false;
			}
			natureSoundPrepared = false;
		}

		// Vibration Events
		if (!vibrationHandled && vibrationEvent >= 0) {
			vibrationProgress = vibrationEvent;
			if (!restoringState) {
				vibrationStart = System.currentTimeMillis();
			}
			if (vibrationEvent == 0) {
				// Only a zero event is turned into the initial progress. fadeIn of 5 seconds or
				// less gives 100 at once, so run() goes straight to the repeating pattern.
				vibrationProgress = Math.min(100, 500000/Math.max(1, SleepStore.getInstance().alarms.get(alarmIndex).vibrationFadeIn*1000));
			}

			if (!vibrationStarted) {
				if (!vibrationEnabled) {
					vibrationStarted = true;
				}
			}
			if (SleepStore.getInstance().alarms.get(alarmIndex).vibrationFadeIn!=0) {
				vibrationActive = true;
				run();
			} else {
				// The pattern repeats from index 0: no delay, vibrationType seconds on, then
				// vibrationIntensity seconds off.
				long[] pattern = {0,SleepStore.getInstance().alarms.get(alarmIndex).vibrationType*1000,SleepStore.getInstance().alarms.get(alarmIndex).vibrationIntensity*1000};
				vibrator.vibrate(pattern, 0);
			}

			vibrationEndTask = new Runnable() {
				@Override
				public void run() {
					SleepStore.getInstance().napped = false;
					if (SleepStore.getInstance().alarms.get(alarmIndex).vibrationBasis.equals("exact") || SleepStore.getInstance().alarms.get(alarmIndex).vibrationBasis.equals("smart")) {
						SleepStore.getInstance().dreaming = true;
					}
					EventHub.notifyIntListeners(-1, -1, -2, -1);
				}
			};

			handler.postDelayed(vibrationEndTask, (SleepStore.getInstance().alarms.get(alarmIndex).vibrationDuration==0 ? 9999 : SleepStore.getInstance().alarms.get(alarmIndex).vibrationDuration)*1000);
		} else if (vibrationEvent == -2) {
			// Cancels any pattern and stops the pulse loop. A zero start keeps a recreation from
			// starting it again.
			vibrator.cancel();
			vibrationStart = 0;
			vibrationActive = false;
			if (SleepStore.getInstance().alarms.get(alarmIndex).vibrationBasis.equals("rem") || SleepStore.getInstance().alarms.get(alarmIndex).vibrationBasis.equals("cycle")) {
				SleepStore.getInstance().markerPause = 0;
				SleepStore.getInstance().dreaming = false;
			}
			vibrationStarted = false;
		}


		// Ringtone Events
		if (!ringtoneHandled && ringtoneEvent >= 0) {
			ringtoneProgress = ringtoneEvent;

			if (!restoringState) {
				ringtoneStart = System.currentTimeMillis();
			}
			if (ringtoneEvent == 0) {
				// Computed the same way as the nature sound's initial progress: 500000 divided by
				// the fade length in ms, capped at 100.
				ringtoneProgress = Math.min(100, 500000/Math.max(1, SleepStore.getInstance().alarms.get(alarmIndex).ringtoneFadeIn*1000));
			}

			// Stops the nature sound's fade, because the two sounds share mediaPlayer.
			if (natureSoundFading) {
				natureSoundFading = false;
				EventHub.notifyIntListeners(-1, -2, -1, -1);
			}


			try {
				if (!ringtonePrepared) {
					if (!volumeChanged) {
						// The alarm stream is set to ringtoneVolume percent of its maximum, unless
						// the user has used the volume keys.
						audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) ((SleepStore.getInstance().alarms.get(alarmIndex).ringtoneVolume / 100.0f) * (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)), 0);
					}
					if (ringtoneFd == null) {
						mediaPlayer.stop();
						mediaPlayer.reset();
						mediaPlayer.setLooping(true);
					} else {
						SoundHelper.stopSound(0);
						SoundHelper.releaseSounds();
					}

					// The source is parsed the same way as the nature sound: a path or content URI
					// for MediaPlayer, or an asset name with ".mp3" for SoundHelper.
					if (SleepStore.getInstance().alarms.get(alarmIndex).ringtone.split(":::", 2)[1].contains("/")) {
						if (SleepStore.getInstance().alarms.get(alarmIndex).ringtone.split(":::", 2)[1].contains("content://")) {					
							mediaPlayer.setDataSource(this, Uri.parse(SleepStore.getInstance().alarms.get(alarmIndex).ringtone.split(":::", 2)[1]));
						} else {
							mediaPlayer.setDataSource(SleepStore.getInstance().alarms.get(alarmIndex).ringtone.split(":::", 2)[1]);						
						}
						mediaPlayer.prepare();
					} else {
						if (ringtoneFd != null) ringtoneFd.close();
						ringtoneFd = getAssets().openFd(SleepStore.getInstance().alarms.get(alarmIndex).ringtone.split(":::", 2)[1] + ".mp3");
					}
					ringtonePrepared = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			if (SleepStore.getInstance().alarms.get(alarmIndex).ringtoneFadeIn != 0) {
				ringtoneFading = true;
				// Uses the same base formula as the nature sound, with ringtoneVolume as the
				// percent.
				ringtoneBase = (int)((((Math.pow(100.0, (((SleepStore.getInstance().alarms.get(alarmIndex).ringtoneVolume / 100.0f) - 1.1) * -1))) - 1) / 99.0) * 100.0);
				run();
			} else {
				// Here fadeIn is 0, so progress is 100 and is capped to 99, giving volume 1.
				ringtoneVolume = 1 - (float) (Math.log(100-Math.min(99, Math.max(4,ringtoneProgress)))/Math.log(100));
				mediaPlayer.setVolume(ringtoneVolume, ringtoneVolume);
				if (ringtoneFd == null) {
					mediaPlayer.start();
					if (playerPosition != -1) {
						mediaPlayer.seekTo(playerPosition);
					}
				} else {
					SoundHelper.loadSound(ringtoneFd, true);
					SoundHelper.setStreamVolume(0, ringtoneVolume);
				}
			}

			ringtoneEndTask = new Runnable() {

				@Override
				public void run() {
					SleepStore.getInstance().paused = false;
					if (SleepStore.getInstance().alarms.get(alarmIndex).ringtoneBasis.equals("exact") || SleepStore.getInstance().alarms.get(alarmIndex).ringtoneBasis.equals("smart")) {
						SleepStore.getInstance().lightSleep = true;
					}
					EventHub.notifyIntListeners(-1, -1, -1, -2);
				}
			};
			// A duration of 0 uses 9999 seconds.
			handler.postDelayed(ringtoneEndTask, (SleepStore.getInstance().alarms.get(alarmIndex).ringtoneDuration==0 ? 9999 : SleepStore.getInstance().alarms.get(alarmIndex).ringtoneDuration)*1000);

		} else if (ringtoneEvent == -2) {
			// Stops through whichever path played the ringtone and resets the flags, so the next
			// start loads the source again.
			ringtoneFading = false;
			if (ringtoneFd ==null) {
				mediaPlayer.stop();
			} else {
				SoundHelper.stopSound(0);
				SoundHelper.releaseSounds();
			}
			ringtoneNeedsStart = true;
			ringtoneStart = 0;
			if (SleepStore.getInstance().alarms.get(alarmIndex).ringtoneBasis.equals("rem") || SleepStore.getInstance().alarms.get(alarmIndex).ringtoneBasis.equals("cycle")) {
				SleepStore.getInstance().markerResume = 0;
				SleepStore.getInstance().lightSleep = false;
			}
			ringtonePrepared = false;
		}


		if (firstRun) {
			firstRun = false;
		}
	}

	/** Finds the index of the alarm we're waking for; rescheduling alarms sorts them anew. */
	public final void findAlarmIndex() {
		// If no id matches, alarmIndex keeps its previous value. If ids repeat, the last match
		// wins.
		for (int i = 0; i < SleepStore.getInstance().alarms.size(); i++) {
			if (SleepStore.getInstance().alarms.get(i).id == alarmId) {
				alarmIndex = i;
			}
		}
	}

	public final void updateClock(boolean current) {
		SimpleDateFormat sdf = null;
		// The pattern follows the system's 12/24-hour setting. In 12-hour mode the am/pm marker
		// goes into a separate view.
		if (DateFormat.is24HourFormat(AlarmActivity.this)) {
			sdf = new SimpleDateFormat("H:mm", Locale.getDefault());
		} else {
			sdf = new SimpleDateFormat("h:mm", Locale.getDefault());
			SimpleDateFormat h = new SimpleDateFormat("aa", Locale.getDefault());
			// The AM test formats with the US locale so the comparison with "AM" holds in any
			// locale. The text shown uses the default locale, in lower case.
			if (new SimpleDateFormat("a", Locale.US).format(current ? System.currentTimeMillis() : Math.abs(SleepStore.getInstance().alarms.get(alarmIndex).wakingTime)).equals("AM")) {
				if (current) {
					amView.setText(h.format(System.currentTimeMillis()).toLowerCase());
					pmView.setText("");
				} else {
					// The am/pm choice and text come from the alarm time, whose absolute value
					// undoes the snooze negation.
					am2View.setText(h.format(Math.abs(SleepStore.getInstance().alarms.get(alarmIndex).wakingTime)).toLowerCase());
					pm2View.setText("");
				}
			} else {
				if (current) {
					amView.setText("");
					pmView.setText(h.format(System.currentTimeMillis()).toLowerCase());
				} else {
					am2View.setText("");
					pm2View.setText(h.format(Math.abs(SleepStore.getInstance().alarms.get(alarmIndex).wakingTime)).toLowerCase());
				}
			}
		}
		if (current) {
			currentTimeView.setText(sdf.format(System.currentTimeMillis()));
		} else {
			// The shown alarm time moves later by the early offset. Example: an offset of -30 adds
			// 300000 ms, so 7:00 shows as 7:05.
			alarmTimeView.setText(sdf.format(Math.abs(SleepStore.getInstance().alarms.get(alarmIndex).wakingTime)-(alarmTimeOffset*10000)));
		}
	}
}
