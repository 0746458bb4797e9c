/*
 * Base for tests that launch the app. Before each test it resets the statics the app keeps between
 * tests, marks the intro as seen and clears the recorded analytics events. Subclasses then call
 * start() to bring up a visible MainActivity and storeNight() to put a finished night into the
 * database, and use the context and prefs set here.
 */
package com.briteria;

import android.content.Context;
import android.content.SharedPreferences;

import app.activities.Screens;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Base of the tests that start the app: the statics it keeps between tests are reset, the intro was seen. */
public abstract class FreshApp {
    /**
     * Durations in milliseconds, for example the 7 * DAY used by the ad tests.
     */
    public static final long HOUR = 3600000L, DAY = 24 * HOUR;
    protected Context context;
    protected SharedPreferences prefs;

    @Before
    public void freshApp() {
        Screens.reset();
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null); // it holds an earlier test's context
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        // commit writes synchronously, so an activity started afterwards already sees the intro as
        // shown.
        prefs.edit().putBoolean("introShown", true).commit();
        // Tests read events by their position, so events left over from an earlier test would
        // shift them.
        FirebaseAnalytics.getInstance(context).events.clear();
    }

    protected MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs the work the activity posted during startup before the test looks at it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Stores a night begun at 23:00 the given days ago, as tracking leaves it (1 h of REM). */
    protected void storeNight(int daysAgo, int lightHours, int deepHours, String activities) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -daysAgo);
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 0);
        // The end is the start plus the light, deep and one REM hour; for example, 5 light and 2
        // deep hours starting at 23:00 end at 07:00.
        long startMs = start.getTimeInMillis(), endMs = startMs + (lightHours + deepHours + 1) * HOUR;
        // The start day as dd_MM_yyyy names both the table and the night; the stored date uses
        // dots instead.
        String key = new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault()).format(startMs);
        SleepDatabase db = SleepDatabase.getInstance(context);
        db.createTable("sd_" + key + "_1");
        db.insertSleepData("sd_" + key + "_1", key.replace("_", "."), 1, startMs, endMs);
        // The session start is set before fixStartTimes is called with the asleep time 40 minutes
        // later.
        SleepStore.getInstance().sessionStart = startMs;
        db.fixStartTimes(startMs + 40 * 60000); // asleep after 40 min
        db.insertNightIfAbsent(key, activities);
        // The total, light, deep and REM durations are passed in milliseconds.
        db.updateNight(key, 1, 5, "", endMs - startMs, lightHours * HOUR, 0, 80, deepHours * HOUR, HOUR, 2, 1);
        // The night's timestamp is its end time written as a UTC date-time string.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        db.setNightTimestamp(key, utc.format(endMs));
    }
}
