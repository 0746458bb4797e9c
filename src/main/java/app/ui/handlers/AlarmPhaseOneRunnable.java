/*
 * Notifies EventHub's int listeners with 0 in the second of four slots and -1 in the rest.
 */
package app.ui.handlers;

import app.util.EventHub;

import com.briteria.activities.AlarmActivity;

public class AlarmPhaseOneRunnable implements Runnable
{
    public AlarmPhaseOneRunnable(AlarmActivity alarmActivity) { }
    
    @Override
    public void run() { EventHub.notifyIntListeners(-1, 0, -1, -1); }
}
