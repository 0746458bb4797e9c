/*
 * Dims and tints the screen with a full-screen see-through view that is added to the window
 * manager when the service is created and restyled on each start command. onCreate attaches the
 * view, or on API 23+ without overlay permission opens the permission screen instead.
 * onStartCommand stores the "alpha" and "redfilterValue" extras in fields, applies them to the
 * view's background and its red child layout, sets SleepStore's overlayActive and can promote the
 * service to the foreground. onDestroy clears that flag, cancels a notification and detaches the
 * view.
 */
package com.briteria.services;

import androidx.core.app.NotificationCompat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

public class OverlayService extends Service {
	public View overlayView = null;
	public int alpha = 0;
	public LinearLayout redfilterOverlay = null;
	public int redfilter = 0;
	public WindowManager windowManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		MainActivity.setupContext(this);

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		overlayView = View.inflate(this, R.layout.overlay, null);
		LinearLayout llOverlay = (LinearLayout) overlayView.findViewById(R.id.llOverlay);
		redfilterOverlay = (LinearLayout) overlayView.findViewById(R.id.llRedfilter);

		int screenType;
		// From API 23 the overlay needs the user-granted draw-over-apps permission, and from API
		// 26 apps must use TYPE_APPLICATION_OVERLAY instead of the system overlay types.
		if (Build.VERSION.SDK_INT >= 23) {
			if (Settings.canDrawOverlays(this)) {
				if (Build.VERSION.SDK_INT >= 26)
					screenType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				else
					screenType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
				// FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and key input reach the
				// apps underneath, while MATCH_PARENT and FLAG_LAYOUT_IN_SCREEN stretch the view
				// over the whole screen.
				WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, screenType,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				try {
					windowManager.addView(overlayView, localLayoutParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Without permission the view is not added; this package's settings screen opens
				// instead, and FLAG_ACTIVITY_NEW_TASK is required because a Service has no task to
				// start an activity in.
				Intent localIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
				localIntent.setData(Uri.parse("package:" + getPackageName()));
				localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(localIntent);
			}
		} else if (Build.VERSION.SDK_INT >= 19) {
			screenType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, screenType,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			windowManager.addView(overlayView, localLayoutParams);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		SleepStore.getInstance().overlayActive = false;

		NotificationManager mNotificationManager =
				(NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(2);

		// The view may never have been attached, for example without permission or below API 19,
		// and then removeView throws IllegalArgumentException, which is caught here.
		if (overlayView != null)
			try {
				windowManager.removeView(overlayView);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		if ((paramIntent != null) && (paramIntent.hasExtra("alpha")))
			alpha = paramIntent.getIntExtra("alpha", 0);
		// The tint depends on alpha, so it is recomputed when a new red value arrives, or when
		// only alpha changes while a tint is already active; in that second case getIntExtra falls
		// back to the current redfilter.
		if ((paramIntent != null) && (paramIntent.hasExtra("redfilterValue") || (paramIntent.hasExtra("alpha") && redfilter != 0))) {
			redfilter = paramIntent.getIntExtra("redfilterValue", redfilter);
			if (redfilterOverlay != null) {
				String str = "#";
				// Example: alpha 150 and redfilter 100 give (200/400)*100 = 50, hex "32", so the
				// color is #32FF0000, pure red at 50/255 opacity; a one-digit hex value such as
				// "a" is padded to "0A" to keep the #AARRGGBB form.
				float redFilterPower = ((float) (350 - alpha) / 400) * redfilter;
				str = str + ((Integer.toString((int) Math.floor(redFilterPower), 16).length() == 1) ? ("0" + Integer.toString((int) Math.floor(redFilterPower), 16)) : Integer.toString((int) Math.floor(redFilterPower), 16));
				str = str + "FF0000";
				redfilterOverlay.setBackgroundColor(Color.parseColor(str.toUpperCase()));
			}
		}
		overlayView.getBackground().setAlpha(alpha);

		SleepStore.getInstance().overlayActive = true;
		if (paramIntent != null && !paramIntent.hasExtra("noNotification")) {
			NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this, "BRITERIA_MAIN_CHANNEL");
			localBuilder.setSmallIcon(R.drawable.icon_eye);
			localBuilder.setContentTitle(getBaseContext().getResources().getString(R.string.str_night_mode));
			localBuilder.setContentText(getBaseContext().getResources().getString(R.string.str_night_mode_off));
			localBuilder.setOngoing(true);
			Intent localIntent = new Intent(getBaseContext(), MainActivity.class);
			localIntent.putExtra("eye", 1);
			localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			localBuilder.setContentIntent(PendingIntent.getActivity(getBaseContext(), 103, localIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			startForeground(144, localBuilder.build());
		}
		return START_STICKY;
	}
}
