/*
 * Tests OverlayService's night mode. Starting it with an alpha and a red filter value adds a view
 * to the window manager. That view has a translucent background and a red layer whose strength is
 * worked out from both values. A start that carries only a new alpha works the red layer out
 * again. The service also runs in the foreground with a notification, and opening MainActivity
 * from that notification stops the service. Destroying it removes the view, clears the store's
 * overlay flag and cancels the notification.
 */
package com.briteria.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import app.sleep.alarm.SleepStore;

import com.briteria.FreshApp;
import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NightModeTest extends FreshApp {

    @Test
    public void overlayWithAlphaAndRedFilterUntilTheEyeTurnsItOff() {
        // Overlay permission is granted, so the service can add its view to the window.
        ShadowSettings.setCanDrawOverlays(true);
        Intent start = new Intent(context, OverlayService.class).putExtra("alpha", 150).putExtra("redfilterValue", 200);
        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        OverlayService service = controller.get();
        // The shadow of the service's window manager lists the views that were added, so the test
        // can check for the overlay.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.windowManager);
        assertTrue(windowManager.getViews().contains(service.overlayView));
        assertEquals(150, service.overlayView.getBackground().getAlpha());
        // (350 - 150) / 400 * 200 = 100 = 0x64
        assertEquals(0x64FF0000, ((ColorDrawable) service.overlayView.findViewById(R.id.llRedfilter).getBackground()).getColor());
        // a new dimming level alone sets the red layer anew: (350 - 250) / 400 * 200 = 50 = 0x32
        controller.withIntent(new Intent(context, OverlayService.class).putExtra("alpha", 250)).startCommand(0, 2);
        assertEquals(0x32FF0000, ((ColorDrawable) service.overlayView.findViewById(R.id.llRedfilter).getBackground()).getColor());

        // The notification of the foreground service holds the content intent that opens
        // MainActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(context.getString(R.string.str_night_mode), notification.extras.getString(Notification.EXTRA_TITLE));
        Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup(); // eye=1
        // Building MainActivity from that intent asks for OverlayService to be stopped.
        assertEquals(OverlayService.class.getName(), shadowOf(service.getApplication()).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(windowManager.getViews().contains(service.overlayView) || SleepStore.getInstance().overlayActive);
        // Notification id 144 is gone once the service is destroyed.
        assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(144));
    }
}
