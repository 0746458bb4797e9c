/*
 * Click listener whose handler does nothing. The adapter passed in is ignored.
 */
package app.alarm.list;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener{
    public NoOpClickListener(NapHistoryAdapter f){
        //Do-nothing Constructor
    }

    @Override
    public void onClick(View v) {
        //Do-nothing Method
    }
}
