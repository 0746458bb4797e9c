package app.sleep.timer;

import com.briteria.services.WakefulnessService;

/**
 * Recomputes the wakefulness notification of the service, then runs again 60 s later on the
 * service's handler.
 */
public final class BedtimeRunnable implements Runnable {
    public final WakefulnessService service;

    public BedtimeRunnable(WakefulnessService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.startStatsTask();
        service.handler.postDelayed(this, 60000);
    }
}
