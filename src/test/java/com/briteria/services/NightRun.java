package com.briteria.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.activities.Screens;
import app.database.SleepDatabase;
import app.util.EventHub;

import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * A night as the tests make it: the app's clock starts at T0 (the app's packages are instrumented, so
 * System.currentTimeMillis follows Robolectric's clock), the phone has an accelerometer and a light sensor,
 * and the sleep tab of MainActivity starts ActigraphService.
 */
@Config(instrumentedPackages = {"app.", "com.briteria."})
public abstract class NightRun {

    public static final long T0 = 1800000000000L; // Fri 15 Jan 2027, 08:00 UTC
    public Application ctx;
    public SharedPreferences prefs;
    public SensorManager sensors;
    public Sensor accelerometer, light;
    public ActivityController<MainActivity> main;
    public ServiceController<ActigraphService> tracker;
    public Random noise = new Random(7);
    public int stillCount;

    @Before
    public void freshNight() {
        Screens.reset(); // a fresh store and database for each night
        ActigraphService.mediaPlayer = null;
        EventHub.longListeners.clear(); // static: screens of earlier tests must not hear this night
        SystemClock.setCurrentTimeMillis(T0);
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("introShown", true).apply();
        sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(light);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the bundled beeps
    }

    public MainActivity openApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        return main.get();
    }

    /** Taps the sleep button and lets the system create the service it starts. */
    public void startTracking() {
        if (main == null) openApp();
        main.get().findViewById(R.id.btnSleep).performClick();
        ShadowLooper.idleMainLooper();
        createStartedService();
    }

    public void createStartedService() {
        Intent started = shadowOf(ctx).getNextStartedService();
        tracker = Robolectric.buildService(ActigraphService.class, started).create().startCommand(0, 1);
    }

    public String table() {
        return prefs.getString("currentTableName", "");
    }

    public void lux(float value) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[]{value}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    public void reading(float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Epochs of 10 s: four readings 2.5 s apart, the y axis swinging by the amplitude; the reading that opens an epoch is flat. */
    public void epochs(int count, float amplitude) {
        for (int epoch = 0; epoch < count; epoch++) {
            for (int i = 0; i < 4; i++) {
                reading(0, (i % 2) * amplitude, 9.8f);
                ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Epochs of 10 s of a phone lying still and flat: 500 readings with a faint tremor each,
     *  a little stronger every two minutes (breathing, a twitch), from the next 10 s mark. */
    public void stillEpochs(int count) {
        for (int epoch = 0; epoch < count; epoch++) lyingEpoch(++stillCount % 12 == 0 ? 0.2f : 0.1f);
    }

    public void lyingEpoch(float tremor) {
        ShadowLooper.idleMainLooper(10000 - ShadowSystem.currentTimeMillis() % 10000, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 500; i++) reading(0, tremor * noise.nextFloat(), 9.8f);
    }

    /** The stored epochs of a night: restless for the first 15 minutes, quiet afterwards. */
    public void storeNight(int fromMinute, int toMinute) {
        for (int epoch = fromMinute * 6; epoch < toMinute * 6; epoch++) {
            SleepDatabase.getInstance(ctx).insertMovement(epoch < 90 ? (epoch % 2) * 3000 : 100, table());
        }
    }

    public void addAlarm(long time, String brightlightBasis, int tolerance, String cycles) {
        SleepDatabase.getInstance(ctx).insertAlarm("wake", time, time, 0, 0, 0, 7, 0, 0, "one shot", 1, 0, 0,
                1, "", 100, 0, 60, 120, brightlightBasis, tolerance, 50, cycles,
                0, "", 50, 0, 60, 120, "exact", 30, 50, "",
                0, 0, 50, 0, 60, 120, "exact", 30, 50, "",
                0, "", 50, 0, 60, 120, "exact", 30, 50, "", 0);
    }

    /** A swipe on the stop switch from its left half to its right half. */
    public void swipeStop() {
        View stop = main.get().findViewById(R.id.stopSwitch);
        long t = SystemClock.uptimeMillis();
        stop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 5, 0));
        stop.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, stop.getWidth() - 2, 5, 0));
        ShadowLooper.idleMainLooper();
    }
}
