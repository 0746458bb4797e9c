/*
 * Runnable that records the current time in the alarm activity's natureSoundStart, then notifies
 * EventHub's int listeners with 0 in the second slot and -1 in the rest.
 */
package app.ui.handlers;

import app.util.EventHub;

import com.briteria.activities.AlarmActivity;

public class AlarmStopTimeRunnable implements Runnable
{
    public final AlarmActivity activity;
    
    public AlarmStopTimeRunnable(AlarmActivity alarmActivity) { this.activity = alarmActivity; }
    
    @Override
    public void run()
    {
        this.activity.natureSoundStart = System.currentTimeMillis();
        EventHub.notifyIntListeners(-1, 0, -1, -1);
    }
}
