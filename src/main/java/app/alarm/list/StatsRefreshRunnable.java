/*
 * Reports a dream's elapsed time to the adapter's onLongEvent, with -1 passed as the short
 * argument.
 */
package app.alarm.list;

import app.dream.DreamDetail;

public class StatsRefreshRunnable implements Runnable {

    public final NapHistoryAdapter adapter;
    public final DreamDetail dream;

    public StatsRefreshRunnable(NapHistoryAdapter f, DreamDetail d) {
        adapter = f;
        dream = d;
    }

    @Override
    public void run() {
        // Time since the start, both rounded down to whole minutes
        long offset = System.currentTimeMillis() - (System.currentTimeMillis() % 60000) -
                (dream.startMs - dream.startMs % 60000);
        // The clock is read three times, so values can differ by a few ms. For example, a start at
        // 10:03:25 and now at 10:07:10 give an offset of 240000 ms.
        adapter.onLongEvent(dream.startMs, System.currentTimeMillis(), offset, (short)-1,
                dream.creationDate, dream.cycleOnsets);
    }
}
