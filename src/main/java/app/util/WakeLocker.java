package app.util;

import android.os.PowerManager;

/** Holds the wake lock that AlarmReceiver takes when an alarm rings. */
public class WakeLocker {

    public static PowerManager.WakeLock wakeLock;

    /** Releases the held wake lock, if any. */
    public static void release() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
    }
}
