/*
 * Notifies EventHub's int listeners with 0 in the fourth of four slots and -1 in the rest.
 */
package app.ui.handlers;

import app.util.EventHub;

import com.briteria.activities.AlarmActivity;

public class AlarmPhaseThreeRunnable implements Runnable
{
    public AlarmPhaseThreeRunnable(AlarmActivity alarmActivity) { }
    
    @Override
    public void run() { EventHub.notifyIntListeners(-1, -1, -1, 0); }
}
