/*
 * Records movement during sleep as a foreground Android service and drives the wake-up actions
 * that follow from it. onCreate sets mode flags on the shared SleepStore singleton, posts the
 * notification, holds a partial wake lock, registers the light and accelerometer listeners and may
 * start a lullaby; onStartCommand reloads the session's saved samples. Each accelerometer event is
 * smoothed over five readings, and the change in the smoothed vector goes into a 500-slot ring;
 * about every ten seconds onSensorChanged turns the ring's mean into one short epoch value, stores
 * it, and runs sleep-onset detection, auto-stop, optional sound clips and a SleepStagingTask.
 * processEpoch takes a staging result, saves the summary and tests four wake actions, which
 * triggerAlarm, prepareAlarmExtras and launchAlarm turn into a single AlarmActivity start. State
 * is shared through SleepStore, the static MediaPlayer and the "sleep" SharedPreferences file.
 */
package com.briteria.services;

import androidx.core.app.NotificationCompat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Pair;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;
import app.badge.SleepStagingTask;
import app.util.EventHub;
import app.util.SoundHelper;
import app.util.text.TextBuilder;

import com.briteria.activities.AlarmActivity;
import com.briteria.activities.MainActivity;
import com.briteria.customviews.SleepDataView;
import com.briteria.pro.R;
import com.briteria.receivers.AlarmReceiver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * One object listens to both sensors; onSensorChanged tells light events from accelerometer events
 * by sensor type, and most fields below carry state from one event or epoch to the next.
 */
public class ActigraphService extends Service implements SensorEventListener {

    /**
     * Acquired without a timeout in onCreate and released in onDestroy, so it keeps the CPU
     * running for the whole life of the service.
     */
    public PowerManager.WakeLock wakeLock;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor lightSensor;
    /**
     * Created in onCreate only when the sleepAudio preference is set, otherwise on first use in
     * startAudioRecording; the same recorder serves both the amplitude meter and the kept clips.
     */
    public MediaRecorder mediaRecorder;
    /**
     * Time of the last epoch that failed the still-and-flat test during onset detection; a hit
     * needs 8 or 12 minutes since then.
     */
    public long lastActivityTime = 0;
    /**
     * Sign-coded: a positive value is the time of the last epoch inside the low-high band, a
     * negative value is minus the time of the last hit, which is why comparisons use Math.abs or
     * add it.
     */
    public long lightEventTime = 0;
    /**
     * Hits counted toward sleep onset; reset to 0 on any failing epoch, after a broadcast, or
     * three minutes after the last band or hit time.
     */
    public int hitCount = 0;
    public long startTime = 0;
    public long finishTime = 0;


    /**
     * Milliseconds between the minute floors of startTime and finishTime, always a multiple of
     * 60000. Example: start at 10:00:50 and finish at 10:02:10 give 10:02:00 minus 10:00:00, so
     * 120000.
     */
    public long durationMinuteChange = 0;


    // short moving windows for each accelerometer axis
    public float[] xBuffer = new float[5];
    public float[] yBuffer = new float[5];
    public float[] zBuffer = new float[5];

    /**
     * Next write slot of each axis buffer; it is reduced modulo 5 before each write, so it never
     * indexes past the array.
     */
    public int xIndex = 0;
    public int yIndex = 0;
    public int zIndex = 0;
    /**
     * Ring of movement magnitudes; an epoch averages all 500 slots, including slots still at 0
     * shortly after start, so early epochs come out smaller.
     */
    public float[] magnitudeHistory = new float[500];
    public int magnitudeIndex = 0;
    public float magnitude = 0;
    public float meanMagnitude = 0;
    /**
     * The epoch value: ring mean times 10000, capped at 32767 so the cast to short cannot wrap.
     */
    public short storeValue = 0;
    /**
     * Milliseconds since the last epoch; an epoch needs at least minElapsedMs, 9500.
     */
    public int elapsedMs = 0;
    public int audioElapsedMs = 0;
    public int minElapsedMs = 9500;
    /**
     * Float counter reused as a divisor by computeThresholds, which resets it before each use.
     */
    public float sampleCount = 0;
    /**
     * Counts the first accelerometer events so they stay out of the ring while the smoothing
     * buffers still hold zeros.
     */
    public int warmupCount = 0;
    public long now = 0;
    public long startMillis = System.currentTimeMillis();
    public long lastAudioCheckMillis = System.currentTimeMillis();
    /**
     * Static, so one player is shared by every instance; it plays the lullaby and the two beeps
     * and is created only when null.
     */
    public static MediaPlayer mediaPlayer;

    /**
     * Read from the currentTableName preference; characters 3 to 12 become the date with
     * underscores turned into dots, and the text from position 14 is parsed as the session number.
     */
    public String tableName = "";
    public String date = "";
    /**
     * Cycle events as "index,time;" pairs, built by processEpoch and passed to listeners and the
     * summary.
     */
    public String eventsString = "";

    //to save amplitude values
    public ArrayList<Short> samples = null;
    /**
     * Scratch copy for computeThresholds, so sorting never reorders samples.
     */
    public ArrayList<Short> sortedSamples = null;
    public ArrayList<Float> scoreList = null;

    /**
     * Smoothed axes of this event, of the previous event, and their absolute differences.
     */
    public AxisSample currentAxes;
    public AxisSample previousAxes;
    public AxisSample deltaAxes;

    /**
     * Sign of the smoothed z axis; a change from previousSign counts as one flip of the phone.
     */
    public float currentSign = 1;
    public float previousSign = 1;
    /**
     * Set by the second flip; handled on the next epoch check, or cleared once the 500 ms window
     * passes.
     */
    public boolean sessionStartPending = false;
    public int shakeCount = 0;
    /**
     * Wall-clock end of the flip window; each flip moves it 500 ms past that flip.
     */
    public long shakeWindowEnd = 0;
    public float scoreFirst = 0;
    public float scoreSecond = 0;
    public long durationSeconds = 0;
    /**
     * Chart size read from preferences in tracking mode and passed to the staging input;
     * plotHeight is chartHeight minus 90.
     */
    public int chartWidth = 0;
    public int chartHeight = 0;
    public int plotHeight = 0;
    public float sleepScore = 0f;
    public int sessionNumber = 0;

    /**
     * Set once the lullaby duration has passed; from then on flips are ignored.
     */
    public boolean lullabyStopped = false;

    /**
     * Milliseconds since each action's first trigger, measured from the matching SleepStore
     * marker.
     */
    public long brightlightElapsed = 0;
    public long naturesoundElapsed = 0;
    public long vibrationElapsed = 0;
    public long ringtoneElapsed = 0;
    public SharedPreferences prefs = null;

    /**
     * Moment smart mode first armed; every smart action's offset counts from it, and it is shared
     * by all four actions because paused is shared too.
     */
    public long promptTime = 0;

    /**
     * Starts at 100 lux, so a first reading of 1 lux counts as a drop of 99 and sets
     * darkeningDetected.
     */
    public float lightLux = 100f;
    public float previousLux = 100f;
    /**
     * When true, a hit needs 8 minutes of stillness instead of 12.
     */
    public boolean darkeningDetected = false;


    /**
     * Indexed by cycle count capped at 12 and matched with contains() against the cycle settings,
     * so entries must match that text exactly.
     */
    public String[] ordinalNames = new String[]{
            "Zero", "First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eigth",
            "Ninth", "Tenth", "Eleventh", "Twelfth"
    };

    /**
     * Set by prepareAlarmExtras outside day mode and consumed by launchAlarm.
     */
    public boolean alarmPending = false;
    /**
     * Built once in onCreate; extras from several triggers pile up on it until launchAlarm starts
     * it.
     */
    public Intent alarmIntent = null;
    /**
     * True means the next prepareAlarmExtras first resets all four action extras to "no".
     */
    public boolean extrasPending = true;

    /**
     * Scratch for computeMean, overwritten on every call.
     */
    public float meanValue = (float) 0;

    /**
     * Band limits from computeThresholds; mode 1 sets them for onset detection, mode 2 for
     * auto-stop.
     */
    public float lowThreshold = 0;
    public float highThreshold = 0;

    /**
     * True while a kept one-minute clip is being recorded; discardRecording is true while the
     * amplitude meter writes to "dev/null".
     */
    public boolean audioRecording = false;
    /**
     * Kept clips so far, from 0 to 6.
     */
    public int audioFileCount = 0;
    public boolean discardRecording = false;
    /**
     * dB level of each kept clip, indexed by file number minus one; used to choose which clip a
     * louder sound replaces.
     */
    public int[] audioLevels = new int[6];

    @Override
    public void onCreate() {
        super.onCreate();

        MainActivity.createNotificationChannel(this);

        // Set here and cleared in onDestroy, so SleepStore can tell that a tracking service is
        // running.
        SleepStore.getInstance().dirty = true;

        // initiate the all sample list
        samples = new ArrayList<>();
        sortedSamples = new ArrayList<>();
        // Preferences must be loaded before the lullaby, audio and session steps below read them.
        prefs = getSharedPreferences("sleep", Context.MODE_PRIVATE);


        // trackingMode is read once and reset below. "autoTracking" turns useVibration on and
        // alarmEnabled off; any other value does the opposite.
        switch (SleepStore.getInstance().trackingMode) {
            case "autoTracking":
                SleepStore.getInstance().useVibration = true;
                SleepStore.getInstance().alarmEnabled = false;
                break;
            case "sleepTracking":
            default:
                SleepStore.getInstance().useVibration = false;
                SleepStore.getInstance().alarmEnabled = true;
                break;
        }
        // Reset so a later start without a new mode falls to the default branch, tracking with the
        // alarm enabled.
        SleepStore.getInstance().trackingMode = "not set";


        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tab 0 of the main screen; the extra below is added only in auto-tracking mode.
        notificationIntent.putExtra("tab", 0);
        if (SleepStore.getInstance().useVibration) {
            notificationIntent.putExtra("fromAutoTrackingNotification", true);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
        // 1337, so the auto-tracking extra follows the current mode.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1337,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // show in status bar, that recording is active
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "BRITERIA_MAIN_CHANNEL");
        // Icon, title and text all depend on useVibration, which the switch above has just set.
        mBuilder.setSmallIcon(SleepStore.getInstance().useVibration ? R.drawable.autotracking_icon : R.drawable.asleep_icon_small);
        mBuilder.setContentTitle(SleepStore.getInstance().useVibration ? getResources().getString(R.string.str_auto_tracking) : getResources().getString(R.string.title_tracking_notification));
        mBuilder.setContentText(SleepStore.getInstance().useVibration ? getResources().getString(R.string.str_awake) : getResources().getString(R.string.text_tracking_notification));
        mBuilder.setContentIntent(pendingIntent);

        // Foreground with notification id 111, so the system keeps the service alive while the
        // screen is off.
        startForeground(111, mBuilder.build());

        // Only the target is set here; extras are added by prepareAlarmExtras when actions fire.
        alarmIntent = new Intent(this, AlarmActivity.class);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "briteria:actigraphing");
        wakeLock.acquire();


        // AxisSample is an inner class, so each instance needs this service as its outer object.
        currentAxes = this.new AxisSample();
        deltaAxes = this.new AxisSample();
        previousAxes = this.new AxisSample();

        sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

        // The recorder is made early only when sound recording is enabled; startAudioRecording
        // otherwise creates it on demand.
        if (prefs.getBoolean("sleepAudio", false)) {
            mediaRecorder = new MediaRecorder();
        }
        // The light sensor is optional; without it lightLux stays at 100, darkeningDetected stays
        // false, and the light rules of onset detection use 100 lux.
        if (sensorManager.getSensorList(Sensor.TYPE_LIGHT).size() > 0) {
            // Success! There's a light sensor.
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // stopSelf only requests the stop; the rest of onCreate still runs in this call.
        if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
            // Success! There's an accelerometer.
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } else {
            stopSelf();
        }

        // The accelerometer uses the faster SENSOR_DELAY_GAME rate, the light sensor
        // SENSOR_DELAY_NORMAL.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

        // Restarts the epoch clock, so the first epoch comes at least 9.5 seconds after setup.
        startMillis = System.currentTimeMillis();

        if (ActigraphService.mediaPlayer == null) {
            ActigraphService.mediaPlayer = new MediaPlayer();
        }
        // A lullaby plays only when one is chosen and the session is a tracked one, not
        // auto-tracking.
        if (!prefs.getString("lullaby", "none").equals("none") && SleepStore.getInstance().alarmEnabled) {
            try {

                // Stop and reset return the shared player to idle, since it may still hold an
                // earlier source.
                ActigraphService.mediaPlayer.stop();
                ActigraphService.mediaPlayer.reset();

                if (!prefs.getString("lullabyPath", "none").equals("none")) {
                    if (prefs.getString("lullabyPath", "none").contains("content://")) {
                        ActigraphService.mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(prefs.getString("lullabyPath", "none")));
                        ActigraphService.mediaPlayer.prepare();
                        ActigraphService.mediaPlayer.setLooping(true);
                        // With the autoTracking preference set, the lullaby is prepared but not
                        // started; a double flip can start it later.
                        if (!prefs.getBoolean("autoTracking", false)) {
                            ActigraphService.mediaPlayer.start();
                        }
                    } else {
                        ActigraphService.mediaPlayer.setDataSource(prefs.getString("lullabyPath", "none"));
                        ActigraphService.mediaPlayer.prepare();
                        ActigraphService.mediaPlayer.setLooping(true);
                        if (!prefs.getBoolean("autoTracking", false)) {
                            ActigraphService.mediaPlayer.start();
                        }
                    }
                } else {
                    // With no lullabyPath, a bundled asset named lullabySound plus ".mp3" plays
                    // through SoundHelper; loop -1 makes SoundPool repeat it until stopped.
                    AssetFileDescriptor lullabyDescriptor = getAssets().openFd(prefs.getString("lullabySound", "none") + ".mp3");
                    SoundHelper.loadSound(lullabyDescriptor, false);
                    lullabyDescriptor.close();
                    SoundHelper.soundPool.play(SoundHelper.streamIds[0], 1, 1, 1, -1, 1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        hitCount = 0;
        lastActivityTime = 0;

        lastActivityTime = 0;
        new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", Locale.getDefault());
        // Session values come from preferences only in tracking mode; in auto-tracking they stay
        // empty or 0.
        if (SleepStore.getInstance().alarmEnabled) {
            tableName = prefs.getString("currentTableName", "");
            SleepStore.getInstance().setSessionName(tableName);
            // Needs currentTableName to be at least 15 characters long with digits from position
            // 14, or substring and parseInt throw here.
            date = tableName.substring(3, 13);
            date = date.replace("_", ".");
            startTime = prefs.getLong("startTime", 0);
            if (prefs.getBoolean("sleepAudio", false)) {
                // Stores the audio start time so saved clips can be placed against the session
                // start.
                prefs.edit().putLong("sleepAudioStartTime", startTime).apply();
            }
            chartWidth = prefs.getInt("width", 0);
            chartHeight = prefs.getInt("height", 0);
            sessionNumber = Integer.parseInt(tableName.substring(14));
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup service when destroyed
        super.onDestroy();

        // Reset before release returns the recorder to idle whether or not a recording is running.
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // Close the notification
        NotificationManager nMgr = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(1337);
        // Pairs with the acquire in onCreate.
        wakeLock.release();
        alarmPending = false;
        // Clearing the shared flags keeps a later service start from inheriting this session's
        // mode.
        SleepStore.getInstance().dirty = false;
        SleepStore.getInstance().useVibration = false;
        SleepStore.getInstance().alarmEnabled = false;
        // Unregisters both the light and the accelerometer listener.
        sensorManager.unregisterListener(this);
        // release MediaPlayer
        try {
            // Cleanup follows the path onCreate used: a lullabyPath means the MediaPlayer,
            // otherwise SoundHelper; the catch absorbs errors from a player that never started.
            if (!prefs.getString("lullabyPath", "none").equals("none")) {
                ActigraphService.mediaPlayer.pause();
                ActigraphService.mediaPlayer.stop();
                ActigraphService.mediaPlayer.reset();
            } else {
                SoundHelper.stopSound(0);
                SoundHelper.releaseSounds();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Light events only update the lux state and return, so they never reach the motion code
        // below.
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            previousLux = lightLux;
            lightLux = event.values[0];
            // A rise of more than 20 lux from 2 lux or less clears the darkening flag, for example
            // 1 lux to 30 lux.
            if (previousLux <= 2 && (lightLux - previousLux) > 20) {
                boolean alarmEnabled = SleepStore.getInstance().alarmEnabled;
                darkeningDetected = false;
            }
            // A fall of more than 20 lux to 2 lux or less sets it, for example 50 lux to 1 lux.
            if (lightLux <= 2 && (lightLux - previousLux) < -20) {
                darkeningDetected = true;
            }
            return;
        }

        // smoothed x,y,z
        currentAxes.valueX = computeMean(pushXSample(event.values[0]));
        currentAxes.valueY = computeMean(pushYSample(event.values[1]));
        currentAxes.valueZ = computeMean(pushZSample(event.values[2]));

        // flipping the phone twice within 0.5 seconds toggles the lullaby and restarts the session
        currentSign = Math.signum(currentAxes.valueZ);
        // A flip counts only while the lullaby has not been stopped, outside auto-tracking, and
        // with the raw z reading above 5 in size, so small tilts near the sign change are ignored.
        if (currentSign != previousSign && !lullabyStopped && Math.abs(event.values[2]) > 5 && !SleepStore.getInstance().useVibration) {
            previousSign = currentSign;
            shakeCount++;
            shakeWindowEnd = System.currentTimeMillis() + 500;
            // Only the exact count of 2 acts; a third flip inside the window raises the count to 3
            // and toggles nothing.
            if (shakeCount == 2) {
                sessionStartPending = true;
                try {
                    // The player may not be prepared, for example when the lullaby plays through
                    // SoundHelper, so these calls are guarded.
                    if (ActigraphService.mediaPlayer.isPlaying()) {
                        ActigraphService.mediaPlayer.pause();
                    } else {
                        ActigraphService.mediaPlayer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // reset shake detection after the 500ms window
        if (shakeCount > 0 && (System.currentTimeMillis() > shakeWindowEnd)) {
            shakeCount = 0;
            sessionStartPending = false;
        }

        now = System.currentTimeMillis();
        // Time since the last epoch, which startMillis marks.
        elapsedMs = (int) (now - startMillis);
        // Sound checks run every 500 ms, and only with sleepAudio set during a tracked session.
        if (prefs.getBoolean("sleepAudio", false) && SleepStore.getInstance().alarmEnabled) {
            audioElapsedMs = (int) (now - lastAudioCheckMillis);
            if (audioElapsedMs >= 500) {
                lastAudioCheckMillis = System.currentTimeMillis();

                // durationMinuteChange is a multiple of 60000, so above 30 means a minute boundary
                // has passed since the start; the meter starts once nothing is recording.
                if (durationMinuteChange > 30 && !audioRecording && !discardRecording) {
                    startAudioRecording(false, -1, -1);
                }
                if (discardRecording) {
                    if (mediaRecorder != null) {
                        // estimate the sound pressure level from the recorder's max amplitude
                        double ampTest = mediaRecorder.getMaxAmplitude();
                        double ampMaxium = 51805.1336;
                        double ampReference = 0.000020;
                        // Worked number: an amplitude of about 3276 gives 20 × log10(3276 /
                        // 51805.1336 / 0.00002) ≈ 70 dB, the trigger level; an amplitude of 0
                        // gives negative infinity and never triggers.
                        double db = 20.0 * Math.log10(ampTest / ampMaxium / ampReference);
                        if (db > 70) {
                            mediaRecorder.stop();
                            mediaRecorder.reset();
                            // The meter run is stopped before startAudioRecording prepares the
                            // same recorder for a kept clip.
                            startAudioRecording(true, (int) db, durationMinuteChange);
                        }
                    }
                }
            }
        }

        // Differences of the smoothed axes, so a phone resting in any orientation gives a
        // magnitude near 0 whatever gravity reads.
        deltaAxes.valueX = Math.abs(currentAxes.valueX - previousAxes.valueX);
        deltaAxes.valueY = Math.abs(currentAxes.valueY - previousAxes.valueY);
        deltaAxes.valueZ = Math.abs(currentAxes.valueZ - previousAxes.valueZ);

        magnitude = (float) Math.sqrt(deltaAxes.valueX * deltaAxes.valueX + deltaAxes.valueY * deltaAxes.valueY + deltaAxes.valueZ * deltaAxes.valueZ);

        // Saved for the next event's difference.
        previousAxes.valueX = currentAxes.valueX;
        previousAxes.valueY = currentAxes.valueY;
        previousAxes.valueZ = currentAxes.valueZ;

        // skip the first events as warmup
        if (warmupCount <= 10) {
            warmupCount++;
        }
        if (warmupCount > 10) {
            // circular buffer
            magnitudeIndex = magnitudeIndex % magnitudeHistory.length;
            magnitudeHistory[magnitudeIndex] = Math.abs(magnitude);
            magnitudeIndex++;
        }

        // one epoch roughly every 10 seconds, or right away after a restart gesture
        if (((elapsedMs >= (minElapsedMs / 1)) && ((System.currentTimeMillis() % 10000L) <= 1000L)) || (sessionStartPending && !SleepStore.getInstance().useVibration)) {
            // stop after 23 hours
            if ((samples.size() > 100) && (durationMinuteChange > 82800000 && !SleepStore.getInstance().useVibration)) {
                EventHub.notifyLongListeners(startTime, finishTime, durationMinuteChange, storeValue, date, "stop");
                return;
            }
            // the flip gesture starts a new session
            else if (sessionStartPending) {
                // only within the first 15 minutes
                if ((durationMinuteChange < 900000) && SleepStore.getInstance().alarmEnabled) {
                    // clear the samples list and clear the database table
                    startTime = System.currentTimeMillis();
                    finishTime = System.currentTimeMillis();

                    SleepStore.getInstance().sessionStart = startTime;
                    SleepDatabase.getInstance(getApplicationContext()).fixStartTimes(startTime);
                    // audio may still be recording, restart it
                    if (prefs.getBoolean("sleepAudio", false) && SleepStore.getInstance().alarmEnabled) {
                        // A running meter or clip is stopped first; stop throws a RuntimeException
                        // when nothing was recorded yet, so it is caught.
                        if (mediaRecorder != null && (audioRecording || discardRecording)) {

                            try {
                                mediaRecorder.stop();
                                mediaRecorder.reset();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                        // Deletes sleepAudio1.mp3 upward; a deleted file skips the limit check,
                        // and the loop ends at the first missing file past number 6, then clears
                        // all clip state and preferences.
                        int counter = 0;
                        while (true) {
                            counter++;
                            String path = TextBuilder.startPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRia/", "sleepAudio").append(String.valueOf(counter)).append(".mp3").toString();
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                                continue;
                            }
                            if (counter > 6) {
                                audioRecording = false;
                                audioFileCount = 0;
                                discardRecording = false;
                                audioLevels = new int[6];
                                prefs.edit().putLong("sleepAudioStartTime", startTime).apply();
                                prefs.edit().putInt("sleepAudioNumberOfAudioFiles", 0).apply();
                                break;
                            }
                        }
                    }

                    // clear database table
                    try {
                        // A null where clause deletes every row of the session table.
                        SQLiteDatabase sqLiteDatabase = SleepDatabase.getInstance(getApplicationContext()).getWritableDatabase();
                        sqLiteDatabase.delete(tableName, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    EventHub.notifyLongListeners(startTime, finishTime, durationMinuteChange, storeValue, date, "clear");
                    // Cleared after the table, so memory and database both start empty for the
                    // next epoch.
                    samples.clear();
                    if (SleepStore.getInstance().useVibration || SleepStore.getInstance().alarmEnabled) {
                        SleepDatabase.getInstance(getApplicationContext()).updateSleepDataSummary(tableName, "", "", 0, 0, 0, 0, 0);
                    }
                }
                // Cleared whether or not the restart rules held, so a gesture after 15 minutes
                // only toggles the lullaby.
                sessionStartPending = false;
            }
            sampleCount++;
            finishTime = System.currentTimeMillis();
            // Minute floors make the duration move in whole minutes; durationSeconds below keeps
            // exact seconds.
            durationMinuteChange = (finishTime - (finishTime % 60000)) - (startTime - (startTime % 60000));

            SleepStore.getInstance().lastMovementTime = durationMinuteChange;

            durationMinuteChange *= 1L;
            durationSeconds = (finishTime - startTime) / 1000L;
            durationSeconds *= 1L;
            // Saved on every epoch, so the last duration survives a stop of the service.
            prefs.edit().putLong("lastDurationInSeconds", durationSeconds).apply();

            if (SleepStore.getInstance().alarmEnabled) {
                SleepDatabase.getInstance(getApplicationContext()).fixFinishTimes(finishTime);
            }
            // Marks this epoch, so the next one needs another 9.5 seconds.
            startMillis = System.currentTimeMillis();
            meanMagnitude = 0;
            for (int i = 0; i < magnitudeHistory.length; i++) {
                meanMagnitude += magnitudeHistory[i];
            }
            meanMagnitude /= magnitudeHistory.length;
            // Example: a ring mean of 0.0012 stores 12; a mean of 4 would give 40000 and is capped
            // at 32767.
            storeValue = (short) (Math.min(meanMagnitude * 10000, 32767));
            samples.add(storeValue);

            // Onset detection runs only while auto-tracking waits for sleep, with no tracked
            // session open.
            if (SleepStore.getInstance().useVibration && !SleepStore.getInstance().alarmEnabled) {

                // The add comes first, so the list drops back to 599 once it reaches 600; at about
                // ten seconds per epoch that holds about 100 minutes.
                if (samples.size() >= 600) {
                    samples.remove(0);
                }

                // Mode 1 sets the band from the quietest samples, with the high limit at four
                // times the low one.
                computeThresholds(1);

                // After five minutes with no band or hit time, an in-band epoch starts a fresh run
                // and drops any hits.
                if (System.currentTimeMillis() - Math.abs(lightEventTime) > 300000) {
                    if (storeValue > lowThreshold && storeValue < highThreshold) {
                        lightEventTime = System.currentTimeMillis();
                        hitCount = 0;
                    }
                } else if (System.currentTimeMillis() + lightEventTime > 22000) {
                    if (storeValue > lowThreshold && storeValue < highThreshold) {
                        lightEventTime = System.currentTimeMillis();
                    }
                }
                // phone lying still and flat, and not too bright for the time of day
                boolean resetHitCount = true;
                // Uses the raw reading of this event: z above 7 in size and x, y below 5 mean the
                // phone lies flat. Light rules: lux at most 40; lux at most 6 outside 04:00 to
                // 21:59; lux at most 15 from 19:00 to 21:59.
                if (storeValue < highThreshold && Math.abs(event.values[2]) > 7 && Math.abs(event.values[0]) < 5 && Math.abs(event.values[1]) < 5
                        && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 22 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 3 || !(lightLux > 6))
                        && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 19 || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 21 || !(lightLux > 15))
                        && !(lightLux > 40)) {
                    // After a hit lightEventTime is negative, so now minus it is huge and this
                    // fails until a band epoch sets a fresh positive time; each hit therefore
                    // needs a new band epoch first.
                    if (System.currentTimeMillis() - lastActivityTime > (darkeningDetected ? 480000 : 720000) && System.currentTimeMillis() - lightEventTime < 300000) {
                        hitCount++;
                        lightEventTime = -System.currentTimeMillis();
                        // At 0 lux two hits are enough; up to 40 lux three are needed.
                        if (hitCount >= ((lightLux == 0) ? 2 : (lightLux <= 40) ? 3 : 4)) {
                            hitCount = 0;
                            // An explicit broadcast to AlarmReceiver; clearing useVibration below
                            // ends onset detection and frees the flip gesture.
                            Intent intent = new Intent(getApplicationContext().getPackageName() + ".AUTOTRACKING_HIT");
                            sendBroadcast(intent.setClass(getApplicationContext(), AlarmReceiver.class));
                            // The beep plays five seconds later on the notification stream; the
                            // stream is set before prepare, and STREAM_MUSIC is set again
                            // afterward.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ActigraphService.mediaPlayer.stop();
                                        ActigraphService.mediaPlayer.reset();
                                        AssetFileDescriptor descriptor = getAssets().openFd("beep.mp3");
                                        ActigraphService.mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                                        ActigraphService.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                        descriptor.close();
                                        ActigraphService.mediaPlayer.prepare();
                                        ActigraphService.mediaPlayer.setLooping(false);
                                        ActigraphService.mediaPlayer.start();
                                        ActigraphService.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 5000);
                            SleepStore.getInstance().useVibration = false;
                        }
                    }
                    // A still epoch keeps lastActivityTime, so the stillness period keeps growing.
                    resetHitCount = false;
                }

                // Hits expire three minutes after the last band or hit time.
                if (hitCount > 0 && System.currentTimeMillis() - Math.abs(lightEventTime) > 180000) {
                    hitCount = 0;
                }
                // Any epoch that fails the still test restarts the 8 or 12 minute stillness wait.
                if (resetHitCount) {
                    lastActivityTime = System.currentTimeMillis();
                    hitCount = 0;
                }

            }

            // Auto-stop applies to a tracked session when the autoTracking pref is set. It fires
            // when an epoch is at or above three times the mean of the highest values, unless the
            // first alarm has basisGlobal 0 and powerOn 1. alarmEnabled is cleared at once, so later
            // epochs stop writing and this block cannot fire again.
            if (((samples.size() > 1)) && prefs.getBoolean("autoTracking", false) && SleepStore.getInstance().alarmEnabled && !SleepStore.getInstance().useVibration) {
                // Mode 2 sets highThreshold to three times the mean of up to 30 of the largest
                // samples.
                computeThresholds(2);
                if (storeValue >= highThreshold && (SleepStore.getInstance().alarms.size() == 0 || (SleepStore.getInstance().alarms.get(0).basisGlobal != 0 || SleepStore.getInstance().alarms.get(0).powerOn != 1))) {

                    // NEW_TASK is needed to start an activity from a service context.
                    Intent stopIntent = new Intent(getApplicationContext(), MainActivity.class);
                    stopIntent.putExtra("tab", 0);
                    stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getApplicationContext().startActivity(stopIntent);

                    SleepStore.getInstance().alarmEnabled = false;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Runs one second later, inside the delayed task, so the broadcast
                            // below still carries this epoch's values.
                            samples.clear();

                            Intent intent = new Intent(getApplicationContext().getPackageName() + ".AUTOSTOPPING_HIT");
                            intent.putExtra("startTime", startTime);
                            intent.putExtra("finishTime", finishTime);
                            intent.putExtra("durationMinuteChange", durationMinuteChange);
                            intent.putExtra("storeValue", storeValue);
                            intent.putExtra("date", date);
                            sendBroadcast(intent.setClass(getApplicationContext(), AlarmReceiver.class));
                            try {
                                ActigraphService.mediaPlayer.stop();
                                ActigraphService.mediaPlayer.reset();
                                // beep2.mp3 marks auto-stop and beep.mp3 marks sleep onset; both
                                // use the same stream switch.
                                AssetFileDescriptor descriptor = getAssets().openFd("beep2.mp3");
                                ActigraphService.mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                                ActigraphService.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                descriptor.close();
                                ActigraphService.mediaPlayer.prepare();
                                ActigraphService.mediaPlayer.setLooping(false);
                                ActigraphService.mediaPlayer.start();
                                ActigraphService.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000);
                }
            }

            // Rows are written only while tracking; after auto-stop clears alarmEnabled, nothing
            // more is stored.
            if (SleepStore.getInstance().alarmEnabled) {
                try {
                    SleepDatabase.getInstance(getApplicationContext()).insertMovement(storeValue, tableName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Recomputed from the whole sample list on every epoch, so staging always sees the
            // full night.
            scoreList = SleepStore.getInstance().computeSmoothedMovement(durationSeconds, samples);

            ((Float) SleepStore.getInstance().computeThresholds(scoreList, durationSeconds).first).floatValue();

            // Only the second value of the pair is used here, as the sleep score.
            sleepScore = SleepStore.getInstance().computeThresholds(scoreList, durationSeconds).second;

            // Scales the scores to the chart width; the pair becomes the two scale values passed
            // to staging.
            Pair<Float, Float> result = SleepDataView.computePointScale(scoreList, durationSeconds, chartWidth);

            scoreFirst = result.first;
            scoreSecond = result.second;
            plotHeight = Math.round(chartHeight - 90);
            if (SleepStore.getInstance().alarmEnabled) {
                // SleepInput is an inner class of SleepStagingTask, so one task instance is needed
                // to create it; a second instance runs it.
                SleepStagingTask.SleepInput sleepInput = new SleepStagingTask().new SleepInput(ActigraphService.this, scoreList, date, sessionNumber, scoreFirst, scoreSecond, plotHeight, sleepScore, chartWidth, chartHeight, getApplicationContext(), startTime, finishTime);
                new SleepStagingTask().execute(sleepInput);
            }

            try {
                // lullabyDuration is in minutes, 15 by default, so the lullaby stops after 900
                // seconds; the stop path matches onDestroy and also runs on later epochs.
                if (durationSeconds > (prefs.getInt("lullabyDuration", 15) * 60)) {
                    if (!prefs.getString("lullabyPath", "none").equals("none")) {
                        ActigraphService.mediaPlayer.pause();
                        ActigraphService.mediaPlayer.stop();
                        ActigraphService.mediaPlayer.reset();
                    } else {
                        SoundHelper.stopSound(0);
                        SoundHelper.releaseSounds();
                    }
                    // From now on flips are ignored, so the gesture cannot start the lullaby
                    // again.
                    lullabyStopped = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; there is no binding interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A fresh start clears the movement time in SleepStore and the clip count.
        SleepStore.getInstance().lastMovementTime = 0;
        audioFileCount = 0;

        if (SleepStore.getInstance().alarmEnabled) {
            // Reloads the session's stored movements, so a restarted service goes on with the same
            // night.
            samples = SleepStore.getInstance().loadSleepSamples(this, prefs.getString("currentTableName", ""));
        }
        eventsString = "";

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Writes one value into the ring and returns the whole buffer for computeMean, not the value
     * just written.
     */
    public float[] pushXSample(float x) {
        xIndex = xIndex % xBuffer.length;
        xBuffer[xIndex] = x;
        xIndex++;
        return xBuffer;
    }

    /**
     * Same ring logic as pushXSample, for the y axis.
     */
    public float[] pushYSample(float y) {
        yIndex = yIndex % yBuffer.length;
        yBuffer[yIndex] = y;
        yIndex++;
        return yBuffer;
    }

    /**
     * Same ring logic as pushXSample, for the z axis.
     */
    public float[] pushZSample(float z) {
        zIndex = zIndex % zBuffer.length;
        zBuffer[zIndex] = z;
        zIndex++;
        return zBuffer;
    }

    /**
     * Plain mean of every slot; the result also stays in meanValue. The axis buffers always have
     * five slots.
     */
    public float computeMean(float[] a) {
        meanValue = 0;
        for (int i = 0; i < a.length; i++) {
            meanValue += a[i];
        }
        meanValue /= a.length;
        return meanValue;
    }

    /**
     * @param mode 1 while waiting for sleep, 2 while tracking
     */
    public final void computeThresholds(int mode) {

        // Both limits are rebuilt from scratch on each call, using a sorted copy of samples.
        highThreshold = 0;
        lowThreshold = 0;

        sortedSamples.clear();
        for (int i = 0; i < samples.size(); i++) {
            sortedSamples.add(samples.get(i));
        }
        // Ascending order, so the first entries are the quietest epochs.
        Collections.sort(sortedSamples);

        float lowSigma = 0;
        sampleCount = 0;

        // Mean of up to the 30 smallest samples.
        for (short i = 0; i <= Math.min(30 - 1, sortedSamples.size() - 1); i++) {
            lowSigma += (float) sortedSamples.get(i);
            sampleCount++;
        }
        if (sampleCount > 0) {
            lowSigma /= sampleCount;
        }

        sampleCount = 0;
        float lowSigmaDeviation = 0;
        // The square root of a square is the absolute difference, so this gives the mean absolute
        // deviation with an n minus 1 divisor. Example: 10, 12 and 14 have mean 12, deviations 2,
        // 0 and 2, and 4 / 2 = 2.
        for (short i = 0; i <= Math.min(30 - 1, sortedSamples.size() - 1); i++) {
            sampleCount++;
            lowSigmaDeviation += Math.sqrt((sortedSamples.get(i) - lowSigma) * (sortedSamples.get(i) - lowSigma));
        }

        if (sampleCount > 1) {
            lowSigmaDeviation /= (sampleCount - 1);
        }
        sampleCount = 0;
        // mean of the lowest samples
        for (short i = 0; i < Math.min(sortedSamples.size(), 30); i++) {
            lowThreshold += (float) sortedSamples.get(i);
            sampleCount++;
        }
        lowThreshold /= sampleCount;
        lowThreshold *= mode == 1 ? 1.1 : 1.05;

        // Continuing the example in mode 1: 12 × 1.1 + 2 = 15.2, so highThreshold becomes 60.8.
        lowThreshold += lowSigmaDeviation;

        if (mode == 1) {
            highThreshold = (float) (lowThreshold * 4);


        } else if (mode == 2) {

            // Descending now, so the loop below reads the largest samples first.
            Collections.reverse(sortedSamples);

            sampleCount = 0;
            // mean of the highest samples
            for (short i = 0; i < Math.min(sortedSamples.size() - 1, 30); i++) {
                if (highThreshold != sortedSamples.get(i)) {
                    highThreshold += (float) sortedSamples.get(i);
                    sampleCount++;
                }
            }
            // If no sample was counted, sampleCount is 0 and the float division gives NaN or
            // infinity; a NaN limit makes the caller's storeValue >= highThreshold test false.
            highThreshold /= sampleCount;
            // Example: counted values 100, 80 and 60 give a mean of 80 and a limit of 240.
            highThreshold *= 3;
        }

    }

    /**
     * restart true records a kept clip at dB level level and minute offset audioUpdate; false
     * starts an amplitude meter writing nowhere useful.
     */
    public final void startAudioRecording(final boolean restart, int level, long audioUpdate) {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        int audioFileCounter = -1;
        boolean overwrite = false;
        // at most six clips are kept, a louder one replaces the quietest
        if (audioFileCount >= 6 && restart) {
            // The first minimum wins. Example: levels 75, 72, 80, 71, 90, 74 make slot 3 the one
            // to replace, which is file sleepAudio4.mp3.
            int possibleAudioFileCounter = 0;
            int smallestLevel = audioLevels[0];
            for (int counter = 1; counter < audioLevels.length; counter++) {
                if (audioLevels[counter] < smallestLevel) {
                    smallestLevel = audioLevels[counter];
                    possibleAudioFileCounter = counter;
                }
            }
            if (level > smallestLevel) {
                overwrite = true;
                audioFileCounter = possibleAudioFileCounter;
            } else {
                // Not louder than the quietest kept clip: nothing is kept, and the next check
                // starts a new meter recording.
                discardRecording = false;
                return;
            }
            // Paths use numbers from 1, so slot n is file n plus 1.
            String path = TextBuilder.startPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRia/", "sleepAudio").append(audioFileCounter + 1).append(".mp3").toString();
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        String audioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRia/";
        File filePath = new File(audioPath);
        // mkdirs creates the clip folder and any missing parents.
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        if (restart) {
            // At six clips the count stays at 6, and an overwrite reuses the chosen slot.
            audioFileCount++;
            audioFileCount = Math.min(6, audioFileCount);
            prefs.edit().putInt("sleepAudioNumberOfAudioFiles", audioFileCount).apply();
            // Both preference keys carry the same 1-based file number, new or reused, as the clip
            // file name.
            prefs.edit().putLong(TextBuilder.startKey("sleepAudioDurationMinuteChange").append(!overwrite ? String.valueOf(audioFileCount) : audioFileCounter + 1).toString(), audioUpdate).apply();
            prefs.edit().putInt(TextBuilder.startKey("sleepAudioSoundPressureLevel").append(!overwrite ? String.valueOf(audioFileCount) : audioFileCounter + 1).toString(), level).apply();
            audioLevels[!overwrite ? audioFileCount - 1 : audioFileCounter] = level;
            audioPath = TextBuilder.startPath(audioPath, "sleepAudio").append(!overwrite ? String.valueOf(audioFileCount) : audioFileCounter + 1).append(".mp3").toString();
            audioRecording = true;
            discardRecording = false;
        } else {
            // only used to measure the amplitude, nothing is kept
            audioPath = "dev/null";
            discardRecording = true;
        }
        try {
            // MediaRecorder needs this order of source, format, encoder, output file, prepare and
            // start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(audioPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure both flags are cleared, so the next 500 ms check may start a new meter
            // run.
            mediaRecorder.reset();
            discardRecording = false;
            audioRecording = false;
            return;
        }
        if (restart) {
            // A kept clip stops after 61 seconds if tracking still runs; with both flags then
            // false, the next check starts the meter again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SleepStore.getInstance().alarmEnabled && audioRecording && mediaRecorder != null) {
                        mediaRecorder.stop();
                        mediaRecorder.reset();
                        audioRecording = false;
                    }
                }
            }, 61 * 1000);
        }
    }

    public void processEpoch(SleepDataView.SleepAnalysis sleepAnalysis) {
        // The events text is rebuilt only when the analysis has at least one cycle; otherwise the
        // previous text is kept.
        if (sleepAnalysis != null && sleepAnalysis.getCycleIndices().size() >= 1) {
            eventsString = "";
            for (int z = 0; z < sleepAnalysis.getCycleIndices().size(); z++) {
                if (sleepAnalysis.getCycleIndices().get(z) != -1) {
                    // Stops at the first index of -1. Example: indices 2, 5 and -1 with times a
                    // and b give "2,a;5,b;".
                    eventsString += String.valueOf(sleepAnalysis.getCycleIndices().get(z)) + "," + String.valueOf(sleepAnalysis.getCycleTimes().get(z)) + ";";
                } else {
                    break;
                }
            }
        }

        if (sleepAnalysis != null) {
            if (SleepStore.getInstance().alarmEnabled) {
                // The summary is written only during a tracked session.
                SleepDatabase.getInstance(getApplicationContext()).updateSleepDataSummary(tableName, eventsString, sleepAnalysis.getSummary(), durationMinuteChange, sleepAnalysis.getRemMillis(), sleepAnalysis.getLightMillis(), sleepAnalysis.getAwakeMillis(), sleepAnalysis.getDeepMillis());
            }
        }

        // wake-up actions within the day before and a few minutes after the alarm
        if (sleepAnalysis != null && !SleepStore.getInstance().getAlarms().isEmpty() && TextBuilder.getRecord(0).getPowerOn() == 1) {
            // The window opens 24 hours (86400000 ms) before the first alarm's start time and
            // closes 6 minutes (360000 ms) after it. showTips being true suppresses every wake
            // action.
            if (!SleepStore.getInstance().showTips && TextBuilder.getRecord(0).getWakingTime() - System.currentTimeMillis() < 86400000L && TextBuilder.getRecord(0).getWakingTime() - System.currentTimeMillis() > -360000L) {
                // triggerAlarm sets deepSleep after an exact or smart bright-light trigger, so
                // this block then closes; with exact, that means one trigger.
                if (TextBuilder.getRecord(0).getBrightlightOn() == 1 && !SleepStore.getInstance().deepSleep) {
                    switch (TextBuilder.getRecord(0).getBrightlightBasis()) {
                        case "exact":
                            // Each offset step is 10 seconds and 120 means zero. Example: offset
                            // 90 fires 300 seconds before the start time, and offset 126 fires 60
                            // seconds after.
                            if (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() + (TextBuilder.getRecord(0).getBrightlightOffset() - 120) * 10000) {
                                triggerAlarm("brightlight");
                            }
                            break;
                        case "smart":
                            // Smart mode opens getBrightlightTolerance() minutes before the start time. Inside
                            // the analysis' sleep window, efficiency must exceed (100 -
                            // getBrightlightSensitivity()) * 0.03 + 1; outside it, + 2. With getBrightlightSensitivity() at
                            // 50, that is 2.5 and 3.5. The first pass sets paused and promptTime;
                            // later epochs then only wait for the offset.
                            if (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - TextBuilder.getRecord(0).getBrightlightTolerance() * 60 * 1000) {
                                if (System.currentTimeMillis() > sleepAnalysis.getSleepEndMillis() && System.currentTimeMillis() < sleepAnalysis.getWakeAlarmMillis()) {
                                    if (sleepAnalysis.getEfficiency() > (100 - TextBuilder.getRecord(0).getBrightlightSensitivity()) * 0.03f + 1 || SleepStore.getInstance().paused) {
                                        if (!SleepStore.getInstance().paused) {
                                            promptTime = System.currentTimeMillis();
                                            SleepStore.getInstance().paused = true;
                                        }
                                        // Offset counts from promptTime, the moment smart mode
                                        // armed, not from the start time.
                                        if (System.currentTimeMillis() >= promptTime + (TextBuilder.getRecord(0).getBrightlightOffset() - 120) * 10000) {
                                            triggerAlarm("brightlight");
                                        }
                                    }
                                } else {
                                    if (sleepAnalysis.getEfficiency() > (100 - TextBuilder.getRecord(0).getBrightlightSensitivity()) * 0.03f + 2 || SleepStore.getInstance().paused) {
                                        if (!SleepStore.getInstance().paused) {
                                            promptTime = System.currentTimeMillis();
                                            SleepStore.getInstance().paused = true;
                                        }
                                        if (System.currentTimeMillis() >= promptTime + (TextBuilder.getRecord(0).getBrightlightOffset() - 120) * 10000) {
                                            triggerAlarm("brightlight");
                                        }
                                    }
                                }
                            }
                            // If smart never armed, the action still fires once the start time has
                            // passed, and paused then blocks the repeat.
                            if (!SleepStore.getInstance().paused && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()) {
                                triggerAlarm("brightlight");
                                SleepStore.getInstance().paused = true;
                            }
                            break;
                        case "rem":
                            // Each cycle count fires at most once, because it is added to
                            // getWeekMinutes() when the action fires. getBrightlightCycles() must name the cycle
                            // by its ordinal, or contain "Last" within the final hour. The REM
                            // start plus the offset must also have passed. The window opens
                            // getBrightlightTolerance() hours before the start time. Past the start time with
                            // nothing recorded yet, the action fires regardless.
                            if ((!SleepStore.getInstance().getWeekMinutes().contains(sleepAnalysis.getCycleCount()) && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    - TextBuilder.getRecord(0).getBrightlightTolerance() * 60 * 60 * 1000
                                    || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekMinutes().size() == 0)
                                    && ((TextBuilder.getRecord(0).getBrightlightCycles().contains(ordinalNames[Math.min(12, sleepAnalysis.getCycleCount())]) || TextBuilder.getRecord(0).getBrightlightCycles().contains("Last")
                                    && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - 3600000L)
                                    && System.currentTimeMillis() > sleepAnalysis.getOnsetMillis() + (TextBuilder.getRecord(0).getBrightlightOffset() - 120) * 10000
                                    || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekMinutes().size() == 0)) {
                                // Recording the cycle count first keeps that count from firing
                                // again; once the list is not empty, the past-start-time fallback
                                // can no longer fire.
                                SleepStore.getInstance().getWeekMinutes().add(sleepAnalysis.getCycleCount());
                                triggerAlarm("brightlight");
                            }
                            break;
                        // Like rem, but it measures from getCycleLengthMillis() instead of onset,
                        // uses 40 minutes for "Last", and may fire up to 600000 ms early when
                        // efficiency is above 3.
                        case "cycle":
                            if (((!SleepStore.getInstance().getWeekMinutes().contains(sleepAnalysis.getCycleCount()) && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    - (TextBuilder.getRecord(0).getBrightlightTolerance()) * 60 * 60 * 1000)
                                    || (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekMinutes().size() == 0))
                                    && ((TextBuilder.getRecord(0).getBrightlightCycles().contains(ordinalNames[Math.min(12, sleepAnalysis.getCycleCount())]) || (TextBuilder.getRecord(0).getBrightlightCycles().contains("Last")
                                    && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - 2400000))
                                    && (System.currentTimeMillis() > sleepAnalysis.getCycleLengthMillis() + (TextBuilder.getRecord(0).getBrightlightOffset() - 120) * 10000
                                    || System.currentTimeMillis() > sleepAnalysis.getCycleLengthMillis() + (TextBuilder.getRecord(0).getBrightlightOffset() - 120) * 10000 - 600000L
                                    && sleepAnalysis.getEfficiency() > 3) || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekMinutes().size() == 0)) {
                                // Stored before the trigger, so later epochs with the same count
                                // are skipped.
                                SleepStore.getInstance().getWeekMinutes().add(sleepAnalysis.getCycleCount());
                                triggerAlarm("brightlight");
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Nature sound uses the same four modes, taken from getNatureSoundBasis(), with the
                // getNatureSoundOffset() offset, the getNatureSoundTolerance() window, names in getNatureSoundCycles(), and
                // getWeekScores() recording fired cycles; "Last" uses 40 minutes in both cases.
                if (TextBuilder.getRecord(0).getNatureSoundOn() == 1 && !SleepStore.getInstance().awake) {
                    // awake closes this block; triggerAlarm sets it after an exact or smart nature
                    // sound, and also after a ringtone trigger once snoozed is set.
                    switch (TextBuilder.getRecord(0).getNatureSoundBasis()) {

                        case "exact":
                            if (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() + (TextBuilder.getRecord(0).getNatureSoundOffset() - 120) * 10000) {
                                triggerAlarm("naturesound");
                            }
                            break;
                        case "smart":
                            if (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - TextBuilder.getRecord(0).getNatureSoundTolerance() * 60 * 1000) {
                                if (System.currentTimeMillis() > sleepAnalysis.getSleepEndMillis() && System.currentTimeMillis() < sleepAnalysis.getWakeAlarmMillis()) {
                                    // paused and promptTime are shared, so if bright light armed
                                    // first, this action skips its efficiency test and counts its
                                    // offset from that same moment.
                                    if (sleepAnalysis.getEfficiency() > (100 - TextBuilder.getRecord(0).getNatureSoundSensitivity()) * 0.03f + 1 || SleepStore.getInstance().paused) {
                                        if (!SleepStore.getInstance().paused) {
                                            promptTime = System.currentTimeMillis();
                                            SleepStore.getInstance().paused = true;
                                        }
                                        if (System.currentTimeMillis() >= promptTime + (TextBuilder.getRecord(0).getNatureSoundOffset() - 120) * 10000) {
                                            triggerAlarm("naturesound");
                                        }
                                    }
                                } else {
                                    if (sleepAnalysis.getEfficiency() > (100 - TextBuilder.getRecord(0).getNatureSoundSensitivity()) * 0.03f + 2 || SleepStore.getInstance().paused) {
                                        if (!SleepStore.getInstance().paused) {
                                            promptTime = System.currentTimeMillis();
                                            SleepStore.getInstance().paused = true;
                                        }
                                        if (System.currentTimeMillis() >= promptTime + (TextBuilder.getRecord(0).getNatureSoundOffset() - 120) * 10000) {
                                            triggerAlarm("naturesound");
                                        }
                                    }
                                }
                            }
                            // Fallback once past the start time, as for bright light, sharing the
                            // same paused flag.
                            if (!SleepStore.getInstance().paused && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()) {
                                triggerAlarm("naturesound");
                                SleepStore.getInstance().paused = true;
                            }
                            break;
                        case "rem":
                            if ((!SleepStore.getInstance().getWeekScores().contains(sleepAnalysis.getCycleCount()) && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    - TextBuilder.getRecord(0).getNatureSoundTolerance() * 60 * 60 * 1000
                                    || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekScores().size() == 0)
                                    && ((TextBuilder.getRecord(0).getNatureSoundCycles().contains(ordinalNames[Math.min(12, sleepAnalysis.getCycleCount())]) || TextBuilder.getRecord(0).getNatureSoundCycles().contains("Last")
                                    && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - 2400000L)
                                    && System.currentTimeMillis() > sleepAnalysis.getOnsetMillis() + (TextBuilder.getRecord(0).getNatureSoundOffset() - 120) * 10000
                                    || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekScores().size() == 0)) {
                                // getWeekScores() keeps fired nature-sound cycles apart from the
                                // other actions' lists.
                                SleepStore.getInstance().getWeekScores().add(sleepAnalysis.getCycleCount());
                                triggerAlarm("naturesound");
                            }
                            break;
                        case "cycle":
                            if (((!SleepStore.getInstance().getWeekScores().contains(sleepAnalysis.getCycleCount()) && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    - (TextBuilder.getRecord(0).getNatureSoundTolerance()) * 60 * 60 * 1000)
                                    || (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekScores().size() == 0))
                                    && ((TextBuilder.getRecord(0).getNatureSoundCycles().contains(ordinalNames[Math.min(12, sleepAnalysis.getCycleCount())]) || (TextBuilder.getRecord(0).getNatureSoundCycles().contains("Last")
                                    && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - 2400000))
                                    && (System.currentTimeMillis() > sleepAnalysis.getCycleLengthMillis() + (TextBuilder.getRecord(0).getNatureSoundOffset() - 120) * 10000
                                    || System.currentTimeMillis() > sleepAnalysis.getCycleLengthMillis() + (TextBuilder.getRecord(0).getNatureSoundOffset() - 120) * 10000 - 600000L
                                    && sleepAnalysis.getEfficiency() > 3) || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekScores().size() == 0)) {
                                // Stored before the trigger, so this cycle count cannot fire again
                                // for nature sound.
                                SleepStore.getInstance().getWeekScores().add(sleepAnalysis.getCycleCount());
                                triggerAlarm("naturesound");
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Vibration uses the same four modes, taken from getVibrationBasis(), with the getVibrationOffset()
                // offset, the getVibrationTolerance() window, names in getVibrationCycles(), and getWeekCycles()
                // recording fired cycles.
                if (TextBuilder.getRecord(0).getVibrationOn() == 1 && !SleepStore.getInstance().isDreaming()) {
                    // The block checks isDreaming(); triggerAlarm sets dreaming after an exact or
                    // smart vibration.
                    switch (TextBuilder.getRecord(0).getVibrationBasis()) {
                        case "exact":
                            if (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() + (TextBuilder.getRecord(0).getVibrationOffset() - 120) * 10000) {
                                triggerAlarm("vibration");
                            }
                            break;
                        case "smart":
                            if (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - TextBuilder.getRecord(0).getVibrationTolerance() * 60 * 1000) {
                                if (System.currentTimeMillis() > sleepAnalysis.getSleepEndMillis() && System.currentTimeMillis() < sleepAnalysis.getWakeAlarmMillis()) {
                                    // Same shared paused and promptTime as the other smart
                                    // actions.
                                    if (sleepAnalysis.getEfficiency() > (100 - TextBuilder.getRecord(0).getVibrationSensitivity()) * 0.03f + 1 || SleepStore.getInstance().paused) {
                                        if (!SleepStore.getInstance().paused) {
                                            promptTime = System.currentTimeMillis();
                                            SleepStore.getInstance().paused = true;
                                        }
                                        if (System.currentTimeMillis() >= promptTime + (TextBuilder.getRecord(0).getVibrationOffset() - 120) * 10000) {
                                            triggerAlarm("vibration");
                                        }
                                    }
                                } else {
                                    if (sleepAnalysis.getEfficiency() > (100 - TextBuilder.getRecord(0).getVibrationSensitivity()) * 0.03f + 2 || SleepStore.getInstance().paused) {
                                        if (!SleepStore.getInstance().paused) {
                                            promptTime = System.currentTimeMillis();
                                            SleepStore.getInstance().paused = true;
                                        }
                                        if (System.currentTimeMillis() >= promptTime + (TextBuilder.getRecord(0).getVibrationOffset() - 120) * 10000) {
                                            triggerAlarm("vibration");
                                        }
                                    }
                                }
                            }
                            // Fallback once past the start time, using the shared paused flag.
                            if (!SleepStore.getInstance().paused && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()) {
                                triggerAlarm("vibration");
                                SleepStore.getInstance().paused = true;
                            }
                            break;
                        case "rem":
                            if ((!SleepStore.getInstance().getWeekCycles().contains(sleepAnalysis.getCycleCount()) && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    - TextBuilder.getRecord(0).getVibrationTolerance() * 60 * 60 * 1000
                                    || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekCycles().size() == 0)
                                    && ((TextBuilder.getRecord(0).getVibrationCycles().contains(ordinalNames[Math.min(12, sleepAnalysis.getCycleCount())]) || TextBuilder.getRecord(0).getVibrationCycles().contains("Last")
                                    && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - 2400000L)
                                    && System.currentTimeMillis() > sleepAnalysis.getOnsetMillis() + (TextBuilder.getRecord(0).getVibrationOffset() - 120) * 10000
                                    || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekCycles().size() == 0)) {
                                // getWeekCycles() holds fired vibration cycles.
                                SleepStore.getInstance().getWeekCycles().add(sleepAnalysis.getCycleCount());
                                triggerAlarm("vibration");
                            }
                            break;
                        case "cycle":
                            if (((!SleepStore.getInstance().getWeekCycles().contains(sleepAnalysis.getCycleCount()) && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    - (TextBuilder.getRecord(0).getVibrationTolerance()) * 60 * 60 * 1000)
                                    || (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekCycles().size() == 0))
                                    && ((TextBuilder.getRecord(0).getVibrationCycles().contains(ordinalNames[Math.min(12, sleepAnalysis.getCycleCount())]) || (TextBuilder.getRecord(0).getVibrationCycles().contains("Last")
                                    && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - 2400000))
                                    && (System.currentTimeMillis() > sleepAnalysis.getCycleLengthMillis() + (TextBuilder.getRecord(0).getVibrationOffset() - 120) * 10000
                                    || System.currentTimeMillis() > sleepAnalysis.getCycleLengthMillis() + (TextBuilder.getRecord(0).getVibrationOffset() - 120) * 10000 - 600000L
                                    && sleepAnalysis.getEfficiency() > 3) || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekCycles().size() == 0)) {
                                // Stored before the trigger, so this cycle count cannot fire again
                                // for vibration.
                                SleepStore.getInstance().getWeekCycles().add(sleepAnalysis.getCycleCount());
                                triggerAlarm("vibration");
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Ringtone uses the same four modes, taken from getRingtoneBasis(), with the
                // getRingtoneOffset() offset, the getRingtoneTolerance() window, names in getRingtoneCycles(), and
                // getWeekHours() recording fired cycles.
                if (TextBuilder.getRecord(0).getRingtoneOn() == 1 && !SleepStore.getInstance().lightSleep) {
                    // lightSleep closes this block; triggerAlarm sets it after an exact or smart
                    // ringtone, and after a nature sound once wokeUp is set.
                    switch (TextBuilder.getRecord(0).getRingtoneBasis()) {
                        case "exact":
                            if (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() + (TextBuilder.getRecord(0).getRingtoneOffset() - 120) * 10000) {
                                triggerAlarm("ringtone");
                            }
                            break;
                        case "smart":
                            if (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - TextBuilder.getRecord(0).getRingtoneTolerance() * 60 * 1000) {
                                if (System.currentTimeMillis() > sleepAnalysis.getSleepEndMillis() && System.currentTimeMillis() < sleepAnalysis.getWakeAlarmMillis()) {
                                    // Same shared paused and promptTime as the other smart
                                    // actions.
                                    if (sleepAnalysis.getEfficiency() > (100 - TextBuilder.getRecord(0).getRingtoneSensitivity()) * 0.03f + 1 || SleepStore.getInstance().paused) {
                                        if (!SleepStore.getInstance().paused) {
                                            promptTime = System.currentTimeMillis();
                                            SleepStore.getInstance().paused = true;
                                        }
                                        if (System.currentTimeMillis() >= promptTime + (TextBuilder.getRecord(0).getRingtoneOffset() - 120) * 10000) {
                                            triggerAlarm("ringtone");
                                        }
                                    }
                                } else {
                                    if (sleepAnalysis.getEfficiency() > (100 - TextBuilder.getRecord(0).getRingtoneSensitivity()) * 0.03f + 2 || SleepStore.getInstance().paused) {
                                        if (!SleepStore.getInstance().paused) {
                                            promptTime = System.currentTimeMillis();
                                            SleepStore.getInstance().paused = true;
                                        }
                                        if (System.currentTimeMillis() >= promptTime + (TextBuilder.getRecord(0).getRingtoneOffset() - 120) * 10000) {
                                            triggerAlarm("ringtone");
                                        }
                                    }
                                }
                            }
                            // Fallback once past the start time, using the shared paused flag.
                            if (!SleepStore.getInstance().paused && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()) {
                                triggerAlarm("ringtone");
                                SleepStore.getInstance().paused = true;
                            }
                            break;
                        case "rem":
                            if ((!SleepStore.getInstance().getWeekHours().contains(sleepAnalysis.getCycleCount()) && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    - TextBuilder.getRecord(0).getRingtoneTolerance() * 60 * 60 * 1000
                                    || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekHours().size() == 0)
                                    && ((TextBuilder.getRecord(0).getRingtoneCycles().contains(ordinalNames[Math.min(12, sleepAnalysis.getCycleCount())]) || TextBuilder.getRecord(0).getRingtoneCycles().contains("Last")
                                    && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - 2400000L)
                                    && System.currentTimeMillis() > sleepAnalysis.getOnsetMillis() + (TextBuilder.getRecord(0).getRingtoneOffset() - 120) * 10000
                                    || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekHours().size() == 0)) {
                                // getWeekHours() holds fired ringtone cycles.
                                SleepStore.getInstance().getWeekHours().add(sleepAnalysis.getCycleCount());
                                triggerAlarm("ringtone");
                            }
                            break;
                        case "cycle":
                            if (((!SleepStore.getInstance().getWeekHours().contains(sleepAnalysis.getCycleCount()) && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    - (TextBuilder.getRecord(0).getRingtoneTolerance()) * 60 * 60 * 1000)
                                    || (System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekHours().size() == 0))
                                    && ((TextBuilder.getRecord(0).getRingtoneCycles().contains(ordinalNames[Math.min(12, sleepAnalysis.getCycleCount())]) || (TextBuilder.getRecord(0).getRingtoneCycles().contains("Last")
                                    && System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime() - 2400000))
                                    && (System.currentTimeMillis() > sleepAnalysis.getCycleLengthMillis() + (TextBuilder.getRecord(0).getRingtoneOffset() - 120) * 10000
                                    || System.currentTimeMillis() > sleepAnalysis.getCycleLengthMillis() + (TextBuilder.getRecord(0).getRingtoneOffset() - 120) * 10000 - 600000L
                                    && sleepAnalysis.getEfficiency() > 3) || System.currentTimeMillis() > TextBuilder.getRecord(0).getWakingTime()
                                    && SleepStore.getInstance().getWeekHours().size() == 0)) {
                                // Stored before the trigger, so this cycle count cannot fire again
                                // for the ringtone.
                                SleepStore.getInstance().getWeekHours().add(sleepAnalysis.getCycleCount());
                                triggerAlarm("ringtone");
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // launchAlarm sets recording on, so the alarm screen starts at most once while
            // recording stays set.
            if (!SleepStore.getInstance().isRecording()) {
                launchAlarm();
            }

        }
        if (SleepStore.getInstance().alarmEnabled) {

            // Listeners get the session values and cycle events on every epoch of a tracked
            // session.
            EventHub.notifyLongListeners(startTime, finishTime, durationMinuteChange, storeValue, date, eventsString);
            prefs.edit().putLong("finishTime", System.currentTimeMillis()).apply();
        }

    }

    /**
     * Collects on alarmIntent which actions fired; several triggers before one launch all end up
     * marked "yes".
     */
    public final void prepareAlarmExtras(String triggerMode) {
        // The first call after a launch clears all four marks and records whether the overlay was
        // active.
        if (extrasPending) {
            alarmIntent.putExtra("ringtone", "no");
            alarmIntent.putExtra("naturesound", "no");
            alarmIntent.putExtra("brightlight", "no");
            alarmIntent.putExtra("vibration", "no");
            alarmIntent.putExtra("wasOverlayActive", SleepStore.getInstance().overlayActive);
        }

        switch (triggerMode) {
            case "ringtone":
                alarmIntent.putExtra("ringtone", "yes");
                break;
            case "naturesound":
                alarmIntent.putExtra("naturesound", "yes");
                break;
            case "brightlight":
                alarmIntent.putExtra("brightlight", "yes");
                if (SleepStore.getInstance().alarms.get(0).brightlightFadeIn != 0) {
                    // Bright light with a non-zero fade-in (brightlightFadeIn) also starts OverlayService at
                    // alpha 0, without a notification.
                    Intent i = new Intent(this, OverlayService.class);
                    i.putExtra("noNotification", 1);
                    i.putExtra("alpha", 0);
                    startService(i);
                }
                break;
            case "vibration":
                alarmIntent.putExtra("vibration", "yes");
                break;
        }

        // Later calls add marks without clearing, until launchAlarm sets this flag again.
        extrasPending = false;
        if (!SleepStore.getInstance().dayMode) {
            alarmPending = true;
        }
    }

    /**
     * Each action keeps its first-trigger time in a SleepStore marker and acts only for its
     * duration in seconds after that. Progress is elapsed time over fade-in, capped at 100: with a
     * 60 s fade-in and 30 s elapsed it is 50, and a fade-in of 0 divides by 1 ms, which gives 100
     * at once.
     */
    public final void triggerAlarm(String triggerMode) {

        // Day mode returns before any marker, flag or extra is set.
        if (SleepStore.getInstance().dayMode) {
            return;
        }
        switch (triggerMode) {

            case "ringtone":
                // markerResume marks the ringtone's first trigger; later calls keep it, so the
                // elapsed time grows.
                if (SleepStore.getInstance().markerResume == 0) {
                    SleepStore.getInstance().markerResume = System.currentTimeMillis();
                }
                ringtoneElapsed = System.currentTimeMillis() - SleepStore.getInstance().markerResume;
                if (ringtoneElapsed < SleepStore.getInstance().alarms.get(0).ringtoneDuration * 1000) {
                    // A ringtone after a snooze sets awake, which closes the nature-sound block in
                    // processEpoch.
                    if (SleepStore.getInstance().snoozed) {
                        SleepStore.getInstance().awake = true;
                    }
                    if (!SleepStore.getInstance().wokeUp) {
                        SleepStore.getInstance().wokeUp = true;
                    }
                    // Extras are prepared only while the alarm screen is not yet recording.
                    if (!SleepStore.getInstance().recording) {
                        prepareAlarmExtras(triggerMode);
                    }
                    // The percent goes in the fourth slot; the slots are bright light, nature
                    // sound, vibration and ringtone, with -1 meaning unchanged.
                    EventHub.notifyIntListeners(-1, -1, -1, (int) Math.min(100, ringtoneElapsed * 100 / Math.max(1, SleepStore.getInstance().alarms.get(0).ringtoneFadeIn * 1000)));
                    // Exact and smart ringtones close their block after this trigger; rem and
                    // cycle use getWeekHours() instead.
                    if (SleepStore.getInstance().alarms.get(0).ringtoneBasis.equals("exact") || SleepStore.getInstance().alarms.get(0).ringtoneBasis.equals("smart")) {
                        SleepStore.getInstance().lightSleep = true;
                    }
                }
                break;
            case "vibration":
                // markerPause marks the vibration's first trigger.
                if (SleepStore.getInstance().markerPause == 0) {
                    SleepStore.getInstance().markerPause = System.currentTimeMillis();
                }
                vibrationElapsed = System.currentTimeMillis() - SleepStore.getInstance().markerPause;
                if (vibrationElapsed < SleepStore.getInstance().alarms.get(0).vibrationDuration * 1000) {
                    if (!SleepStore.getInstance().vibrationOn) {
                        SleepStore.getInstance().vibrationOn = true;
                    }
                    if (!SleepStore.getInstance().recording) {
                        prepareAlarmExtras(triggerMode);
                    }
                    EventHub.notifyIntListeners(-1, -1, (int) Math.min(100, vibrationElapsed * 100 / Math.max(1, SleepStore.getInstance().alarms.get(0).vibrationFadeIn * 1000)), -1);
                    if (SleepStore.getInstance().alarms.get(0).vibrationBasis.equals("exact") || SleepStore.getInstance().alarms.get(0).vibrationBasis.equals("smart")) {
                        // Closes the vibration block for exact and smart modes.
                        SleepStore.getInstance().dreaming = true;
                    }
                }
                break;
            case "naturesound":
                // markerEnd marks the nature sound's first trigger.
                if (SleepStore.getInstance().markerEnd == 0) {
                    SleepStore.getInstance().markerEnd = System.currentTimeMillis();
                }
                naturesoundElapsed = System.currentTimeMillis() - SleepStore.getInstance().markerEnd;
                if (naturesoundElapsed < SleepStore.getInstance().alarms.get(0).natureSoundDuration * 1000) {
                    // A nature sound after wokeUp sets lightSleep, which closes the ringtone
                    // block.
                    if (SleepStore.getInstance().wokeUp) {
                        SleepStore.getInstance().lightSleep = true;
                    }
                    if (!SleepStore.getInstance().snoozed) {
                        SleepStore.getInstance().snoozed = true;
                    }
                    if (!SleepStore.getInstance().recording) {
                        prepareAlarmExtras(triggerMode);
                    }
                    EventHub.notifyIntListeners(-1, (int) Math.min(100, naturesoundElapsed * 100 / Math.max(1, SleepStore.getInstance().alarms.get(0).natureSoundFadeIn * 1000)), -1, -1);
                    if (SleepStore.getInstance().alarms.get(0).natureSoundBasis.equals("exact") || SleepStore.getInstance().alarms.get(0).natureSoundBasis.equals("smart")) {
                        // Closes the nature-sound block for exact and smart modes.
                        SleepStore.getInstance().awake = true;
                    }
                }
                break;
            case "brightlight":
                // markerStart marks the bright light's first trigger.
                if (SleepStore.getInstance().markerStart == 0) {
                    SleepStore.getInstance().markerStart = System.currentTimeMillis();
                }
                brightlightElapsed = System.currentTimeMillis() - SleepStore.getInstance().markerStart;
                if (brightlightElapsed < SleepStore.getInstance().alarms.get(0).brightlightDuration * 1000) {
                    if (!SleepStore.getInstance().inBed) {
                        SleepStore.getInstance().inBed = true;
                    }
                    if (!SleepStore.getInstance().recording) {
                        prepareAlarmExtras(triggerMode);
                    }
                    EventHub.notifyIntListeners((int) Math.min(100, brightlightElapsed * 100 / Math.max(1, SleepStore.getInstance().alarms.get(0).brightlightFadeIn * 1000)), -1, -1, -1);
                    if (SleepStore.getInstance().alarms.get(0).brightlightBasis.equals("exact") || SleepStore.getInstance().alarms.get(0).brightlightBasis.equals("smart")) {
                        // Closes the bright-light block for exact and smart modes.
                        SleepStore.getInstance().deepSleep = true;
                    }
                }
                break;
        }
    }

    /**
     * Starts the alarm screen only when prepareAlarmExtras has marked it pending.
     */
    public final void launchAlarm() {

        if (alarmPending) {
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A playing lullaby or beep is stopped before the alarm screen starts.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The screen gets the id of the first alarm, the same alarm whose settings chose the
            // actions.
            alarmIntent.putExtra("alarmId", SleepStore.getInstance().alarms.get(0).id);
            startActivity(alarmIntent);

            // Resetting these lets the next trigger begin a new set of extras; recording set to
            // true stops processEpoch from launching again.
            extrasPending = true;
            SleepStore.getInstance().setRecording(true);
            alarmPending = false;
        }
    }

    /**
     * Inner class holding one three-axis reading; created with this.new in onCreate.
     */
    public class AxisSample {
        public float valueX;
        public float valueY;
        public float valueZ;
    }
}
