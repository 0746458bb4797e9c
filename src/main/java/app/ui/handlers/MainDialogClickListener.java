/*
 * Dialog click listener whose handler takes no action for any button, and whose constructor keeps
 * no reference to the activity.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.briteria.activities.MainActivity;

public class MainDialogClickListener implements DialogInterface.OnClickListener
{
    public MainDialogClickListener(MainActivity mainActivity) { }
    
    @Override
    public void onClick(DialogInterface dialogInterface, int which) { }
}
