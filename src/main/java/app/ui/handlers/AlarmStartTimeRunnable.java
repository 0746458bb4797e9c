/*
 * Runnable that records the current time in the alarm activity's brightlightStart, then notifies
 * EventHub's int listeners with 0 in the first slot and -1 in the other three.
 */
package app.ui.handlers;

import app.util.EventHub;

import com.briteria.activities.AlarmActivity;

public class AlarmStartTimeRunnable implements Runnable
{
    public final AlarmActivity activity;
    public AlarmStartTimeRunnable(AlarmActivity alarmActivity) { this.activity = alarmActivity; }
    
    @Override
    public void run()
    {
        activity.brightlightStart = System.currentTimeMillis();
        EventHub.notifyIntListeners(0, -1, -1, -1);
    }
}
