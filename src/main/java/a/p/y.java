package a.p;

import android.os.PowerManager;

/** Holds the wake lock that AlarmReceiver takes when an alarm rings. */
public class y {

    public static PowerManager.WakeLock q;

    /** Releases the held wake lock, if any. */
    public static void f() {
        if (q != null) {
            if (q.isHeld()) q.release();
            q = null;
        }
    }
}
