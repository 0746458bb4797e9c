/*
 * Drives OptionsActivity as it is opened from the main screen, and checks that each option box
 * stores its preference and has its effect. The effects covered are the tracking mode and service
 * stop, rows hidden on the main screen, recording turned off without storage permission, the
 * 14-day wakefulness trial, the arming and disarming of the general bedtime notice alarms, and a
 * picked background image shown on the main screen. Setup grants audio and storage permissions,
 * stores a night three days ago and opens options through the main screen's options box. It keeps
 * the main controller so that tests can pause and resume it to make the main screen show the
 * stored changes.
 */
package com.briteria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;

import app.sleep.alarm.SleepStore;

import com.briteria.FreshApp;
import com.briteria.pro.R;
import com.briteria.services.ActigraphService;
import com.briteria.services.WakefulnessService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends FreshApp {
    private ActivityController<MainActivity> main;
    private OptionsActivity options;

    @Before
    public void openOptions() {
        // Granted before any click so that recording can be turned on; one test later denies
        // storage.
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A stored night gives the sleep tab's analysis something to arm the bedtime notice from,
        // which the notice test counts.
        storeNight(3, 5, 2, "");
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main.get().findViewById(R.id.cbOptions).performClick();
        // Builds the options screen from the intent the main screen started.
        options = Robolectric.buildActivity(OptionsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    private void click(int id) {
        options.findViewById(id).performClick();
    }

    @Test
    public void eachBoxStoresItsPreferenceAndActs() {
        click(R.id.cbNoiseRecording);
        click(R.id.cbOffTracking);
        click(R.id.cbAutoTracking);
        assertTrue(prefs.getBoolean("sleepAudio", false) && prefs.getBoolean("offTracking", false) && prefs.getBoolean("autoTracking", false));
        // Turning auto tracking on also sets the tracking mode held by SleepStore.
        assertEquals("autoTracking", SleepStore.getInstance().trackingMode);
        // Pausing and resuming lets the main screen read the stored preferences again.
        main.pause().resume();
        assertTrue(((CheckBox) main.get().findViewById(R.id.cbAutoTracking)).isChecked());
        // A second click turns auto tracking off, which is expected to stop ActigraphService.
        click(R.id.cbAutoTracking);
        assertFalse(prefs.getBoolean("autoTracking", true));
        assertEquals(ActigraphService.class.getName(), shadowOf(options).getNextStoppedService().getComponent().getClassName());

        click(R.id.cbHideCalendar);
        click(R.id.cbHideActivities);
        click(R.id.cbHideSleepDebt);
        // Options is finished before the main screen resumes, as when the user goes back.
        options.finish();
        main.pause().resume();
        for (int row : new int[]{R.id.llDate, R.id.llActivities, R.id.llSleepDebt}) {
            assertEquals(View.GONE, main.get().findViewById(row).getVisibility());
        }
        // the sleep tab's boxes show the options as stored
        assertTrue(((CheckBox) main.get().findViewById(R.id.cbSleepAudio)).isChecked() && ((CheckBox) main.get().findViewById(R.id.cbOffTracking)).isChecked());
        assertFalse(((CheckBox) main.get().findViewById(R.id.cbAutoTracking)).isChecked());
    }

    @Test
    public void recordingTurnsOffWithoutStorageAccess() {
        click(R.id.cbNoiseRecording);
        shadowOf((Application) context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This second click comes after storage access is denied, and sleepAudio must end up
        // false.
        click(R.id.cbNoiseRecording);
        assertFalse(prefs.getBoolean("sleepAudio", true));
    }

    @Test
    public void theWakefulnessTrialLastsFourteenDaysThenTheBoxIsRefused() {
        // Thirteen days is inside the 14-day trial, so the box turns on and starts
        // WakefulnessService.
        prefs.edit().putLong("wakefulnessTimestamp", System.currentTimeMillis() - 13 * DAY).commit();
        CheckBox box = options.findViewById(R.id.cbWakeBattery);
        box.performClick();
        assertTrue(prefs.getBoolean("wakefulnessIndicator", false));
        assertEquals(WakefulnessService.class.getName(), shadowOf(options).getNextStartedService().getComponent().getClassName());
        // This click turns the box off; the next one comes after the timestamp has moved to 15
        // days, outside the trial.
        box.performClick();
        prefs.edit().putLong("wakefulnessTimestamp", System.currentTimeMillis() - 15 * DAY).commit();
        box.performClick();
        assertFalse(box.isChecked() || prefs.getBoolean("wakefulnessIndicator", false));
        // The refusal ends with the purchase message as the latest toast.
        assertEquals(context.getString(R.string.purchase), ShadowToast.getTextOfLatestToast()); // unpaid
    }

    private int noticeAlarms() {
        int count = 0;
        // Counts every scheduled alarm whose saved action contains the general notice action; the
        // notice and its cancel both match.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().contains(".NOTIFY_BEDTIME_GENERAL")) count++;
        }
        return count;
    }

    @Test
    public void turningTheBedtimeNoticeOffStaysOff() {
        assertEquals(2, noticeAlarms()); // the notice and its end, armed by the sleep tab's analysis
        click(R.id.cbBedtimeNotification);
        assertEquals(0, noticeAlarms());
        // A new main screen runs the analysis again, and the stored off choice must keep it from
        // arming.
        Robolectric.buildActivity(MainActivity.class).setup(); // analyses the nights again
        assertEquals(0, noticeAlarms());
        // A fresh options screen must show the stored off state.
        assertFalse(Robolectric.buildActivity(OptionsActivity.class).setup().get().bedtimeNotificationCheckBox.isChecked());
        click(R.id.cbBedtimeNotification); // on again: a night is stored, no activity
        assertEquals(2, noticeAlarms());
    }

    @Test
    public void thePickedBackgroundShowsOnTheMainScreen() throws Exception {
        // A 4 by 4 image in the app's files; its width identifies it on the main screen later.
        File image = new File(context.getFilesDir(), "sky.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(R.id.btChangeBackground);
        ShadowActivity.IntentForResult picker = shadowOf(options).getNextStartedActivityForResult();
        assertEquals("image", picker.intent.getStringExtra("type"));
        // Simulates the picker returning a title and a path.
        shadowOf(options).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("title", "Sky").putExtra("path", image.getPath()));
        // Stored as the title, then ":::", then the path.
        assertEquals("Sky:::" + image.getPath(), prefs.getString("backgroundImage", ""));

        View root = main.get().findViewById(R.id.mainLayout);
        // Polls at most 100 times, sleeping 50 ms each time (about 5 s in all), until the
        // background is a bitmap of width 4.
        for (int wait = 0; wait < 100 && !(root.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) root.getBackground()).getBitmap().getWidth() == 4); wait++) {
            Thread.sleep(50); // Picasso decodes on its own threads
            // Runs what Picasso posted back to the main thread, such as setting the background.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(4, ((BitmapDrawable) root.getBackground()).getBitmap().getWidth());
    }
}
