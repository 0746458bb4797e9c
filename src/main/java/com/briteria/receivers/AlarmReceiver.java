/*
 * Handles the app's broadcasts, choosing what to do by comparing the intent action with each known
 * action string. On shutdown and boot it records off-tracking sleep, saves it as a nap and
 * reschedules alarms. Two actions launch MainActivity, and two others post or remove the general
 * bedtime notification. NOTIFY_BEDTIME starts a bedtime countdown notification that polls once a
 * minute. RING_ALARM takes a wake lock, drops a repeat of the same alarm, and starts AlarmActivity
 * with extras for each enabled wake feature. State is shared through the SleepStore singleton, the
 * "sleep" preferences and the static handler and runnable pair.
 */
package com.briteria.receivers;

import androidx.core.app.NotificationCompat;
import app.util.WakeLocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import app.alarm.list.NapHistoryAdapter;
import app.sleep.alarm.SleepStore;
import app.database.SleepDatabase;
import app.util.EventHub;
import app.activities.AlarmClocksFragment;
import app.activities.NapHistoryFragment;

import com.briteria.activities.AlarmActivity;
import com.briteria.activities.MainActivity;
import com.briteria.pro.R;
import com.briteria.services.OverlayService;
import com.briteria.services.WakefulnessService;

import java.util.Locale;

/**
 * Instance fields live only as long as this receiver object. The static handler and runnable
 * outlive it, so a later broadcast can stop the polling that an earlier one started.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Built lazily by updateBedtimeCountdown or showGeneralBedtimeNotification, whichever runs
     * first on this instance. The title and tap intent are set only when it is created, and later
     * calls change only the text and flags.
     */
    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Created lazily by either notification method and reused for each notify call.
     */
    public NotificationManager notificationManager = null;

    /**
     * Cleared on boot and set just before the ring condition in RING_ALARM, so it is true whenever
     * that condition is tested.
     */
    public boolean alarmRinging = false;
    // polling bedtime countdown
    public static Handler checkHandler = null;
    /**
     * Set and cleared together with checkHandler. The runnable reposts itself only while
     * checkHandler is non-null, so nulling the pair ends the once-a-minute loop.
     */
    public static Runnable checkRunnable = null;

    /**
     * Updates the bedtime countdown notification for the given alarm
     */
    public void updateBedtimeCountdown (Context ctx, long alarmId) {

        // Looked up once per instance; later calls reuse it.
        if (notificationManager == null)
            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only the first call on an instance sets the title, icon and tap target.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(ctx, "BRITERIA_MAIN_CHANNEL");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setContentTitle(ctx.getResources().getString(R.string.str_alarm_notification)); // content title

            notificationBuilder.setSmallIcon(R.drawable.info);
            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.putExtra("tab", 1);
            notificationIntent.putExtra("bedtimeNotification", 1);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent;
            // Request code 999 with FLAG_UPDATE_CURRENT means a repeat call updates the extras of
            // the same PendingIntent instead of creating a second one. The request code 20 used by
            // the general notification keeps the two apart.
            pendingIntent = PendingIntent.getActivity(ctx, 999, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }

        // find index of the current alarm
        int currentAlarm = 0;
        // Keeps the last matching index. If no alarm has this id, index 0 stays, so the first
        // alarm in the list drives the countdown.
        for (int j = 0; j < SleepStore.getInstance().alarms.size(); j++) {
            if (SleepStore.getInstance().alarms.get(j).id == alarmId) currentAlarm = j;
        }

        // Minutes until bedtime are the alarm time minus bedtimeNotificationFullCycles × 90 min minus now, using
        // integer division. For example, 5 cycles means 27,000,000 ms before the alarm. If that
        // point is 125,000 ms away, the result is 2. The product is computed in int, so it
        // overflows above roughly 397 cycles.
        long countdownMinutes = (SleepStore.getInstance().alarms.get(currentAlarm).wakingTime - (SleepStore.getInstance().alarms.get(currentAlarm).bedtimeNotificationFullCycles * 90 * 60 * 1000) - System.currentTimeMillis()) / 60000;
        // Java division truncates toward zero. A bedtime 30,000 ms in the past gives -30000/60000
        // = 0, so for up to a minute after bedtime the text still reads 0 minutes to go.
        if (countdownMinutes >= 0) {
            notificationBuilder.setContentText(String.format(Locale.getDefault(), "%d %s", (SleepStore.getInstance().alarms.get(currentAlarm).wakingTime - (SleepStore.getInstance().alarms.get(currentAlarm).bedtimeNotificationFullCycles * 90 * 60 * 1000) - System.currentTimeMillis())/60000, ctx.getResources().getString(R.string.str_minutes_to_go_to_bed))); // content text
            // Defaults value 1 is Notification.DEFAULT_SOUND. Together with setOnlyAlertOnce, the
            // sound plays only when notification 3 is first posted and not on each minute's
            // update.
            notificationBuilder.setDefaults(1);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOngoing(true);
        }
        else {
            // Once bedtime has passed, the notification is no longer ongoing and clears when
            // tapped.
            notificationBuilder.setContentText(String.format(Locale.getDefault(), ctx.getResources().getString(R.string.str_bedtime))); // content text
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(false);
            // turn off polling handler
            if (checkHandler != null && checkRunnable != null) {
                // remove handlers
                checkHandler.removeCallbacks(checkRunnable);
                // Nulling checkHandler here makes the running runnable skip its repost, so this is
                // the update that ends polling.
                checkHandler = null;
                checkRunnable = null;
                WakeLocker.release();
            }
        }

        Notification bedtimeNotification = notificationBuilder.build();
        // Id 3 is fixed, so each minute's update replaces the previous countdown.
        notificationManager.notify(3, bedtimeNotification);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Each action is tested with its own if and equals against a different string, so a
        // broadcast runs exactly one block, or none when a condition fails.
        Log.w("test", new StringBuilder("in onReceive ").append(intent.getAction()).toString());
        // The same "sleep" preferences hold the off-tracking flags, timestamps and alarm
        // de-duplication state used below.
        SharedPreferences mainSharedPreferences = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);

        // Shutdown is recorded only while off-tracking is on. The timestamp is the start of the
        // nap that boot later saves.
        if (intent.getAction().equals(Intent.ACTION_SHUTDOWN) && mainSharedPreferences.getBoolean("offTracking", false)) {

            mainSharedPreferences.edit().putLong("shutdownTimestamp", System.currentTimeMillis()).apply();

            // A start time that is zero or negative is replaced by the negated current time, and
            // boot turns it back with Math.abs. For example, shutdown at 1,000,000 ms stores
            // -1,000,000, and boot restores 1,000,000.
            if (mainSharedPreferences.getLong("sleepDebtStartTime", 0) <= 0) { // switch sleep debt
                mainSharedPreferences.edit().putLong("sleepDebtStartTime", -System.currentTimeMillis()).apply();
            }
        }

        // AlarmManager alarms do not survive a reboot, so boot reschedules them and also restores
        // off-tracking state.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // update sleep debt if "off-tracking" and boot complete previously to call
            if (mainSharedPreferences.getBoolean("offTracking", false) && // tracking turn off
                    mainSharedPreferences.getLong("accuSleepMillis", 0) == 0 && // not accumulated sleep
                    (System.currentTimeMillis() - Math.abs(mainSharedPreferences.getLong("sleepDebtStartTime", 0))) > 3600000) { // more than one hour passed after sleep debt start time
                // Restored to positive only when off-tracking is on, no sleep has accumulated, and
                // more than 3,600,000 ms (one hour) has passed since the absolute start time.
                // Otherwise it stays negative.
                mainSharedPreferences.edit().putLong("sleepDebtStartTime", Math.abs(mainSharedPreferences.getLong("sleepDebtStartTime", 0))).apply();
            }
            // No alarm is ringing right after a boot.
            alarmRinging = false;
            SleepStore.getInstance().rescheduleAlarms(context);
            // The off-track nap runs from shutdownTimestamp to the bootTimestamp just written. It
            // uses default deep and REM shares of 20% and 25% when none are saved. If no shutdown
            // was recorded, no nap is saved.
            if (mainSharedPreferences.getBoolean("offTracking", false) && mainSharedPreferences.getLong("shutdownTimestamp", 0) > 0) {
                // apply() updates the in-memory preferences at once, so the reads that follow
                // already see this bootTimestamp.
                mainSharedPreferences.edit().putLong("bootTimestamp", System.currentTimeMillis()).apply();
                NapHistoryFragment.saveManualNap(context, mainSharedPreferences.getLong("shutdownTimestamp", 0), mainSharedPreferences.getLong("bootTimestamp", 0), mainSharedPreferences.getInt("napDeepPercentage", 20), mainSharedPreferences.getInt("napRemPercentage", 25));
                // show message to user
                long sleepMillis = mainSharedPreferences.getLong("bootTimestamp", 0) - mainSharedPreferences.getLong("shutdownTimestamp", 0);
                // A singular word is chosen when the hour or minute part is exactly 1, and the
                // plural for any other value, including 0.
                Toast.makeText(context, String.format(Locale.getDefault(), "%s: %d %s %d %s", context.getResources().getString(R.string.str_sleep_time), NapHistoryAdapter.toHoursMinutes(sleepMillis).first, ((int)NapHistoryAdapter.toHoursMinutes(sleepMillis).first) == 1 ? context.getResources().getString(R.string.str_hour) : context.getResources().getString(R.string.str_hours), NapHistoryAdapter.toHoursMinutes(sleepMillis).second, ((int)NapHistoryAdapter.toHoursMinutes(sleepMillis).second) == 1 ? context.getResources().getString(R.string.str_minute) : context.getResources().getString(R.string.str_minutes)), Toast.LENGTH_LONG).show();
                // Removing the shutdown time stops a later boot with no recorded shutdown from
                // saving the same nap again.
                mainSharedPreferences.edit().remove("shutdownTimestamp").apply();
            }
            if (mainSharedPreferences.getBoolean("wakefulnessIndicator", false)) {
                // From Android O on, a background start has to use startForegroundService, and
                // older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.getApplicationContext().startForegroundService(new Intent(context.getApplicationContext(), WakefulnessService.class));
                } else {
                    context.getApplicationContext().startService(new Intent(context.getApplicationContext(), WakefulnessService.class));
                }
            }
        }

        // Passes the broadcast's timing extras on to MainActivity, using 0 or null when one is
        // absent.
        if (intent.getAction().equals(context.getPackageName() + ".AUTOSTOPPING_HIT")) {
            Intent i = new Intent(context, MainActivity.class);
            i.putExtra("tab", 0);
            i.putExtra("autoStoppingHit", true);
            i.putExtra("startTime", intent.getLongExtra("startTime", 0));
            i.putExtra("finishTime", intent.getLongExtra("finishTime", 0));
            i.putExtra("durationMinuteChange", intent.getLongExtra("durationMinuteChange", 0));
            i.putExtra("storeValue", intent.getShortExtra("storeValue", (short) 0));
            i.putExtra("date", intent.getStringExtra("date"));
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP and
            // SINGLE_TOP reuse an existing MainActivity.
            context.startActivity(i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        if (intent.getAction().equals(context.getPackageName() + ".AUTOTRACKING_HIT")) {
            // Vibration in the store is switched off before MainActivity opens for auto-tracking.
            SleepStore.getInstance().useVibration = false;
            // start MainActivity
            Intent i = new Intent(context, MainActivity.class);
            i.putExtra("tab", 0);
            i.putExtra("autoTrackingHit", true);
            context.startActivity(i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // general bedtime notification
        if (intent.getAction().equals(context.getPackageName() + ".NOTIFY_BEDTIME_GENERAL") && !SleepStore.getInstance().alarmEnabled  && !SleepStore.getInstance().dayMode && !SleepStore.getInstance().hasSleepNotes) {
            // send notification
            showGeneralBedtimeNotification(context);
            // if necessary load from the database
            if (SleepStore.getInstance().sessions == null || SleepStore.getInstance().sessions.size() == 0)
                SleepStore.getInstance().loadSessions(context);
            // restart
            SleepStore.getInstance().scheduleBedtimeNotification(context, mainSharedPreferences.getBoolean("bedtimeNotification", true));
        }

        // the cancel armed with the general bedtime notification removes it (id 4)
        if (intent.getAction().equals(context.getPackageName() + ".NOTIFY_BEDTIME_GENERAL_CANCEL")) {
            // cancel notification
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
        }

        // update bedtime countdown notification
        if (intent.getAction().equals(context.getPackageName() + ".NOTIFY_BEDTIME") && !SleepStore.getInstance().alarmEnabled  && !SleepStore.getInstance().dayMode && !SleepStore.getInstance().hasSleepNotes){
            // Defaults to 0 when the broadcast carries no alarm id. updateBedtimeCountdown then
            // falls back to the first alarm unless one has id 0.
            long alarmId = intent.getLongExtra("alarmId", 0);
            // if necessary load from the database
            if (SleepStore.getInstance().alarms == null || SleepStore.getInstance().alarms.size() == 0)
                SleepStore.getInstance().loadAlarms(context);

            // remove handler , if handler exists
            if (checkHandler != null && checkRunnable != null) {
                // remove previous handlers
                checkHandler.removeCallbacks(checkRunnable);
                // Clearing the old pair first keeps at most one polling loop alive when
                // NOTIFY_BEDTIME arrives again.
                checkHandler = null;
                checkRunnable = null;
            }

            // polling every 1 minute to check time to go to bed
            checkHandler = new Handler();

            // Captures context and alarmId from this broadcast. The handler has no explicit
            // looper, so it posts to the thread running onReceive.
            checkRunnable = new Runnable() {
                @Override
                public void run() {
                    if (SleepStore.getInstance().alarms != null && SleepStore.getInstance().alarms.size() > 0) {
                        updateBedtimeCountdown(context, alarmId);
                    }
                    // checkHandler is null after updateBedtimeCountdown has reached bedtime, and
                    // then the runnable stops without reposting.
                    if (checkHandler != null)
                        checkHandler.postDelayed(this, 60000L);
                }
            };
            // Runs at once so the notification appears immediately instead of one minute later.
            checkRunnable.run();
        }

        if (intent.getAction().equals(context.getPackageName() + ".RING_ALARM")) { // alarm ringing

            // wake up device
            if (WakeLocker.wakeLock != null) WakeLocker.wakeLock.release();
            // Any previous lock is released first so only one is held. ACQUIRE_CAUSES_WAKEUP turns
            // the screen on, and ON_AFTER_RELEASE keeps it on briefly after release.
            WakeLocker.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "briteria:wakelocker");
            // acquire() has no timeout, so the lock is held until it is released again here or
            // elsewhere.
            WakeLocker.wakeLock.acquire();

            Intent alarmIntent = new Intent(context, AlarmActivity.class);
            // Stays -1 when the broadcast has no alarm id.
            long alarmId = -1;
            if (intent.hasExtra("alarmId")) {
                alarmIntent.putExtra("alarmId", intent.getLongExtra("alarmId", -1));
                alarmId = intent.getLongExtra("alarmId", -1);
            }

            // if the same alarm was started less than 1 minute ago, just return
            long lastStartedAlarmId = mainSharedPreferences.getLong("lastStartedAlarmId", -1);

            // Drops a repeat of the same alarm within 60,000 ms of the last one. For example, a
            // start at 10:00:00 followed by the same id at 10:00:45 gives 45,000 ≤ 60,000 and
            // returns.
            if (lastStartedAlarmId == alarmId && (System.currentTimeMillis() - mainSharedPreferences.getLong("lastAlarmTimestamp", -1)) <= 60000) return;

            // else update last alarm timestamp
            mainSharedPreferences.edit().putLong("lastAlarmTimestamp", System.currentTimeMillis()).apply();

            // The timestamp was stored before this point, so the one-minute window counts from
            // this attempt even if nothing ends up ringing.
            alarmRinging = true;
            // reload and sort alarms
            if (!SleepStore.getInstance().hasSleepNotes){
                // The checks below read only alarms.get(0), so they depend on the order sortAlarms
                // leaves.
                SleepStore.getInstance().loadAlarms(context);
                SleepStore.getInstance().sortAlarms();
            }
            // start ringing only if the alarm time passed less than 1 minute ago, or in day mode
            if (SleepStore.getInstance().alarms.size() > 0 && (alarmRinging && (System.currentTimeMillis() - SleepStore.getInstance().alarms.get(0).wakingTime) < 60000 && !SleepStore.getInstance().alarmEnabled &&  !SleepStore.getInstance().ringingBlocked || SleepStore.getInstance().dayMode)) {
                // If powerOn is not 1 outside day mode, nothing rings. A "one shot" alarm is
                // switched off in memory and in the database so it is not treated as armed again.
                if (SleepStore.getInstance().alarms.get(0).powerOn != 1 && !SleepStore.getInstance().dayMode) {
                    // One-shot alarms are turned off in memory and in the database, and the list
                    // view is refreshed.
                    if (SleepStore.getInstance().alarms.get(0).repetition.contains("one shot")) { // deactivate one-shot alarm
                        SleepStore.getInstance().alarms.get(0).powerOn = 0;
                        SleepDatabase.getInstance(context).setAlarmWakingState(SleepStore.getInstance().alarms.get(0).id, 0);
                        AlarmClocksFragment.refreshAlarmList();
                    }
                }
                else if (SleepStore.getInstance().alarms.get(0).powerOn == 1 || SleepStore.getInstance().dayMode) {
                    // NEW_TASK is needed when starting AlarmActivity from a receiver.
                    alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Each feature extra starts as "no" and is set to "yes" below only if that
                    // feature is enabled on the first alarm.
                    alarmIntent.putExtra("ringtone", "no");
                    alarmIntent.putExtra("naturesound", "no");
                    alarmIntent.putExtra("brightlight", "no");
                    alarmIntent.putExtra("vibration", "no");
                    // Passes on whether the overlay was active before ringing.
                    alarmIntent.putExtra("wasOverlayActive", SleepStore.getInstance().overlayActive);

                    // Each enabled feature turns recording on if it is off, then notifies
                    // listeners with 0 in its own position and -1 elsewhere: bright light first,
                    // nature sound second, vibration third, ringtone fourth.
                    if (SleepStore.getInstance().alarms.get(0).ringtoneOn == 1) { // ringtone
                        alarmIntent.putExtra("ringtone", "yes");
                        if (!SleepStore.getInstance().recording) SleepStore.getInstance().setRecording(true);
                        EventHub.notifyIntListeners(-1, -1, -1, 0);
                    }

                    // Nature sound is added when it is enabled and either the ringtone is off or
                    // the two offsets differ. Ringtone on with equal offsets gives no nature
                    // sound; offsets 5 and 10 give both.
                    if ((SleepStore.getInstance().alarms.get(0).ringtoneOn != 1 || SleepStore.getInstance().alarms.get(0).ringtoneOffset != SleepStore.getInstance().alarms.get(0).natureSoundOffset) && SleepStore.getInstance().alarms.get(0).natureSoundOn == 1) { // natural sounds
                        alarmIntent.putExtra("naturesound", "yes");
                        if (!SleepStore.getInstance().recording) SleepStore.getInstance().setRecording(true);
                        EventHub.notifyIntListeners(-1, 0, -1, -1);
                    }
                    if (SleepStore.getInstance().alarms.get(0).vibrationOn == 1) { // vibration
                        alarmIntent.putExtra("vibration", "yes");
                        if (!SleepStore.getInstance().recording) SleepStore.getInstance().setRecording(true);
                        EventHub.notifyIntListeners(-1, -1, 0, -1);
                    }
                    if (SleepStore.getInstance().alarms.get(0).brightlightOn == 1) { // bright light mode on
                        alarmIntent.putExtra("brightlight", "yes");
                        if (!SleepStore.getInstance().recording) SleepStore.getInstance().setRecording(true);
                        // add overlay alpha
                        if (SleepStore.getInstance().alarms.get(0).brightlightFadeIn != 0) {
                            // The overlay service starts at alpha 0, and only when the fade-in
                            // value is non-zero.
                            Intent s = new Intent(context.getApplicationContext(), OverlayService.class);
                            s.putExtra("alpha", 0);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.getApplicationContext().startForegroundService(s);
                            } else {
                                context.getApplicationContext().startService(s);
                            }
                        }
                        EventHub.notifyIntListeners(0, -1, -1, -1);
                    }

                    // lastStartedAlarmId is written only after this launch, so the repeat check
                    // compares against alarms that actually started.
                    context.startActivity(alarmIntent);
                    // store
                    mainSharedPreferences.edit().putLong("lastStartedAlarmId", alarmId).apply();
                }

                // reload all alarms
                SleepStore.getInstance().rescheduleAlarms(context);
                // Reschedule and refresh run whenever the ring condition held, including the path
                // that only disables a one-shot alarm.
                AlarmClocksFragment.refreshAlarmList();
            }
        }
    }

    /**
     * Posts the general bedtime reminder as notification id 4, the id the
     * NOTIFY_BEDTIME_GENERAL_CANCEL action removes.
     */
    public void showGeneralBedtimeNotification (Context ctx) {
        if (notificationManager == null)
            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(ctx, "BRITERIA_MAIN_CHANNEL");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setContentTitle(ctx.getResources().getString(R.string.general_bedtime_notification_title)); // content title

            notificationBuilder.setSmallIcon(R.drawable.info);
            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.putExtra("tab", 0);
            notificationIntent.putExtra("bedtimeNotificationGeneral", 1);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent;
            // Request code 20 gives this tap target its own PendingIntent, separate from the
            // countdown's 999.
            pendingIntent = PendingIntent.getActivity(ctx, 20, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }

        notificationBuilder.setContentText(String.format(Locale.getDefault(), "%s", ctx.getResources().getString(R.string.general_bedtime_notification_text))); // content text
        notificationBuilder.setDefaults(1);
        notificationBuilder.setAutoCancel(false);
        // Neither ongoing nor auto-cancel: tapping it leaves it in place, and it goes only when
        // swiped away or removed by the cancel broadcast.
        notificationBuilder.setOngoing(false);

        Notification bedtimeNotification = notificationBuilder.build();
        // Reposting with id 4 replaces any general reminder still shown.
        notificationManager.notify(4, bedtimeNotification);
    }
}
