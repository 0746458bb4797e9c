/*
 * Runnable that passes its stored MainActivity to the static MainActivity.runDeferredTask when
 * run.
 */
package app.ui.handlers;

import com.briteria.activities.MainActivity;

public class MainActivityRunnable implements Runnable
{
    public final MainActivity activity;
    
    public MainActivityRunnable(MainActivity mainActivity) { this.activity = mainActivity; }
    
    @Override
    public void run() { MainActivity.runDeferredTask(activity); }
}
