/*
 * Notifies EventHub's int listeners with 0 in the third of four slots and -1 in the rest.
 */
package app.ui.handlers;

import app.util.EventHub;

import com.briteria.activities.AlarmActivity;

public class AlarmPhaseTwoRunnable implements Runnable
{
    public AlarmPhaseTwoRunnable(AlarmActivity alarmActivity) { }
    
    @Override
    public void run() { EventHub.notifyIntListeners(-1, -1, 0, -1); }
}
