/*
 * Keeps a foreground notification showing a battery-style wakefulness level, refreshed whenever a
 * SleepDebtTask finishes. onCreate opens the "sleep" preferences, creates the handlers, schedules
 * a BedtimeRunnable and starts the first task, and each onStartCommand starts another. The task
 * calls back onDebtReady, which reads wakefulnessPercent, wakefulnessMillis and accuSleepMillis
 * from those preferences plus SleepStore's alarmEnabled flag, picks an icon and text, may add
 * vibration and reposts notification 234. lastPercent and alertShown persist between callbacks to
 * detect threshold crossings.
 */
package com.briteria.services;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.sleep.alarm.SleepStore;
import app.badge.SleepDebtTask;
import app.alarm.list.NapHistoryAdapter;
import app.sleep.timer.BedtimeRunnable;

import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

import java.util.Locale;

public class WakefulnessService extends Service implements SleepDebtTask.SleepDebtListener {
	/**
	 * Static, so each onCreate replaces it for every instance; onDebtReady clears its pending
	 * messages on each refresh.
	 */
	public static Handler notifyHandler = null;
	public Handler handler = null;
	public SharedPreferences sleepPrefs = null;
	/**
	 * onDebtReady resets this to -1, which selects the percent-based icon branch rather than the
	 * fixed alert icons.
	 */
	public int sleepState = -1;
	public boolean alertShown = false;
	public int lastPercent = 101;

	public final IBinder binder = new SleepBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		sleepPrefs = getSharedPreferences("sleep", Context.MODE_PRIVATE);
		handler = new Handler();
		notifyHandler = new Handler();

		// The bedtime check first runs 60000 ms (one minute) after creation; onDestroy removes it
		// along with anything else queued on handler.
		handler.postDelayed(new BedtimeRunnable(this), 60000);

		startStatsTask();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startStatsTask();
		return super.onStartCommand(intent, flags, startId);
	}

	// Starts the background task that reports back via onDebtReady
	public void startStatsTask() {
		new SleepDebtTask(this).execute(sleepPrefs);
	}

	@Override
	public void onDebtReady() {
		int wakefulnessPercent = sleepPrefs.getInt("wakefulnessPercent", 0);

		// Going above 5% re-arms the one-shot vibration alert at 5%.
		if (sleepPrefs.getInt("wakefulnessPercent", 0) > 5)
			alertShown = false;

		sleepState = -1;
		notifyHandler.removeCallbacksAndMessages(null);

		int iconId = R.drawable.battery_alert;
		boolean alarmEnabled = SleepStore.getInstance().alarmEnabled;
		long awakePeriod = sleepPrefs.getLong("wakefulnessMillis", 0);
		// The minute part is printed unsigned, and awakePeriodMinutes becomes the padding prefix
		// "0" when it has one digit, so 7 prints as ":07" and 42 as ":42".
		String awakePeriodMinutes = "" + Math.abs(NapHistoryAdapter.toHoursMinutes(awakePeriod).second);
		awakePeriodMinutes = (awakePeriodMinutes.length() == 1) ? "0" : "";
		String remainingTime = String.format(Locale.getDefault(), "%d:%s%d", NapHistoryAdapter.toHoursMinutes(awakePeriod).first
				, awakePeriodMinutes, Math.abs(NapHistoryAdapter.toHoursMinutes(awakePeriod).second));
		// %d prints no minus sign for a zero first part, so a non-positive period whose text
		// starts with "0" gets "-" prepended, e.g. "0:20" becomes "-0:20" and a zero period gives
		// "-0:00".
		if (awakePeriod <= 0 && remainingTime.substring(0, 1).equals("0"))
			remainingTime = "-" + remainingTime;

		NotificationCompat.Builder state
				= new NotificationCompat.Builder(this, "BRITERIA_MAIN_CHANNEL");

		if (sleepState == -1 || alarmEnabled) {
			// With zero accuSleepMillis and no alarm the level is shown as unknown, or as the
			// charging-zero icon when an alarm is on, instead of a percent icon.
			if ((!(sleepPrefs.getLong("accuSleepMillis", 0) == 0)) || alarmEnabled) {
				if (wakefulnessPercent >= 0) {
					int roundedPercent = wakefulnessPercent;
					// The percent is floored to a step of 5 to match an icon, e.g. 47 becomes 45
					// and 3 becomes 0; 0 and 100 pass through and exactly 5 is forced to 0.
					if (wakefulnessPercent != 100 && wakefulnessPercent != 0)
						roundedPercent = Math.min(100, Math.max(0, (wakefulnessPercent / 5) * 5));
					if (wakefulnessPercent == 5)
						roundedPercent = 0;

					switch (roundedPercent) {
						// Without an alarm iconId keeps its initial battery_alert value here, so
						// any percent from 0 to 5 shows the alert icon.
						case 0:
							if (alarmEnabled)
								iconId = R.drawable.battery_charging_0;
							break;
						case 5:
							iconId = alarmEnabled ? R.drawable.battery_charging_5 : R.drawable.battery_5;
							break;
						case 10:
							iconId = alarmEnabled ? R.drawable.battery_charging_10 : R.drawable.battery_10;
							break;
						case 15:
							iconId = alarmEnabled ? R.drawable.battery_charging_15 : R.drawable.battery_15;
							break;
						case 20:
							iconId = alarmEnabled ? R.drawable.battery_charging_20 : R.drawable.battery_20;
							break;
						case 25:
							iconId = alarmEnabled ? R.drawable.battery_charging_25 : R.drawable.battery_25;
							break;
						case 30:
							iconId = alarmEnabled ? R.drawable.battery_charging_30 : R.drawable.battery_30;
							break;
						case 35:
							iconId = alarmEnabled ? R.drawable.battery_charging_35 : R.drawable.battery_35;
							break;
						case 40:
							iconId = alarmEnabled ? R.drawable.battery_charging_40 : R.drawable.battery_40;
							break;
						case 45:
							iconId = alarmEnabled ? R.drawable.battery_charging_45 : R.drawable.battery_45;
							break;
						case 50:
							iconId = alarmEnabled ? R.drawable.battery_charging_50 : R.drawable.battery_50;
							break;
						case 55:
							iconId = alarmEnabled ? R.drawable.battery_charging_55 : R.drawable.battery_55;
							break;
						case 60:
							iconId = alarmEnabled ? R.drawable.battery_charging_60 : R.drawable.battery_60;
							break;
						case 65:
							iconId = alarmEnabled ? R.drawable.battery_charging_65 : R.drawable.battery_65;
							break;
						case 70:
							iconId = alarmEnabled ? R.drawable.battery_charging_70 : R.drawable.battery_70;
							break;
						case 75:
							iconId = alarmEnabled ? R.drawable.battery_charging_75 : R.drawable.battery_75;
							break;
						case 80:
							iconId = alarmEnabled ? R.drawable.battery_charging_80 : R.drawable.battery_80;
							break;
						case 85:
							iconId = alarmEnabled ? R.drawable.battery_charging_85 : R.drawable.battery_85;
							break;
						case 90:
							iconId = alarmEnabled ? R.drawable.battery_charging_90 : R.drawable.battery_90;
							break;
						case 95:
							iconId = alarmEnabled ? R.drawable.battery_charging_95 : R.drawable.battery_95;
							break;
						case 100:
							iconId = alarmEnabled ? R.drawable.battery_charging_100 : R.drawable.battery_100;
							break;
						default:
							iconId = R.drawable.battery_50;
					}
				} // wakefulness below 0
				else {
					if (!alarmEnabled)
						iconId = R.drawable.battery_0;
					else
						iconId = R.drawable.battery_charging_0;
				}
			}
			else {
				if (alarmEnabled)
					iconId = R.drawable.battery_charging_0;
				else
					iconId = R.drawable.battery_unknown;
			}

			state.setSmallIcon(iconId);
		} else {
			if (sleepState == 0)
				state.setSmallIcon(R.drawable.battery_alert);
			else if (sleepState == 1)
				state.setSmallIcon(R.drawable.battery_alert_sleep);
		}

		state.setSubText(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.wakefulness),
				getResources().getString(R.string.battery)));

		if ((!(sleepPrefs.getLong("accuSleepMillis", 0) == 0)) || alarmEnabled) {
			// The title clamps the percent into 0..100, so -12 shows "0%"; at or below zero the
			// text is only the time, otherwise the time followed by the "remaining" string.
			state.setContentTitle(String.format(Locale.getDefault(), "%d%%", Math.min(100, Math.max(0, wakefulnessPercent))));
			if (wakefulnessPercent <= 0)
				state.setContentText(String.format(Locale.getDefault(), "%s", remainingTime));
			else
				state.setContentText(String.format(Locale.getDefault(), "%s %s", remainingTime
						, getResources().getString(R.string.remaining)));
		} else {
			state.setContentTitle(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.unknown)));
			state.setContentText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.title_section1)));
		}

		Intent bedTimeIntent = new Intent(getBaseContext(), MainActivity.class);
		bedTimeIntent.putExtra("tab", 0);
		bedTimeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Tapping opens MainActivity with tab=0, and FLAG_UPDATE_CURRENT keeps the PendingIntent
		// for request code 234 up to date.
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 234, bedTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		state.setContentIntent(pendingIntent);
		state.setPriority(NotificationCompat.PRIORITY_HIGH);
		Notification statusNotify = state.build();

		// Vibrates only when the percent reaches 5 from above, or drops exactly from 1 to 0, between calls.
		// lastPercent starts at 101, so the first call never vibrates.
		if (wakefulnessPercent == 5 && lastPercent > 5 && lastPercent != 101 && !alertShown && !alarmEnabled) {
			// Adding DEFAULT_VIBRATE to the notification's defaults makes this one posting
			// vibrate, and alertShown then blocks the 5% case until it is re-armed.
			statusNotify.defaults |= Notification.DEFAULT_VIBRATE;
			alertShown = true;
		}

		if (wakefulnessPercent == 0 && lastPercent == 1 && !alarmEnabled) {
			statusNotify.defaults |= Notification.DEFAULT_VIBRATE;
			alertShown = true;
		}

		// Reusing id 234 replaces the previous notification instead of adding another.
		startForeground(234, statusNotify);
		// Kept for the edge checks above on the next callback.
		lastPercent = wakefulnessPercent;
	}

	// Binder returned from onBind
	public class SleepBinder extends Binder {
	}

	public void bindActivity(MainActivity mainActivity) {
	}

}
