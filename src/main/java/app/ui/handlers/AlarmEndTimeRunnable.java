/*
 * Runnable that records the current time in the alarm activity's ringtoneStart, then notifies
 * EventHub's int listeners with 0 in the fourth slot and -1 in the other three.
 */
package app.ui.handlers;

import app.util.EventHub;

import com.briteria.activities.AlarmActivity;

public class AlarmEndTimeRunnable implements Runnable
{
    public final AlarmActivity activity;
    
    public AlarmEndTimeRunnable(AlarmActivity alarmActivity) { this.activity = alarmActivity; }
    
    @Override
    public void run()
    {
        this.activity.ringtoneStart = System.currentTimeMillis();
        EventHub.notifyIntListeners(-1, -1, -1, 0);
    }
}
