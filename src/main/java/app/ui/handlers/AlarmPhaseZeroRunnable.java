/*
 * Notifies EventHub's int listeners with 0 in the first of four slots and -1 in the rest.
 */
package app.ui.handlers;

import app.util.EventHub;

import com.briteria.activities.AlarmActivity;

public class AlarmPhaseZeroRunnable implements Runnable
{
    public AlarmPhaseZeroRunnable(AlarmActivity alarmActivity) { }
    
    @Override
    public void run() { EventHub.notifyIntListeners(0, -1, -1, -1); }
}
