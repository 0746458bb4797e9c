package app.activities;

import app.sleep.alarm.SleepStore;

/**
 * Refreshes the purchase state right before a licence check. The app has no purchase service,
 * so the refresh finds no purchase and the state stays unpaid; the check that follows the call
 * decides as before.
 */
public final class AlarmUtils {

    private AlarmUtils() {
    }

    public static void refresh() {
        SleepStore.getInstance().purchased = false;
    }
}
