/*
 * Dialog-style activity that edits an alarm label received in the "label" extra. It returns the
 * typed text in a "label" extra with RESULT_OK. Cancel finishes without setting any result.
 */
package com.briteria.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.briteria.pro.R;

public class DialogAlarmLabel extends Activity {

    public String label = "";
    public EditText labelEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_alarm_label);

        labelEdit = findViewById(R.id.etLabel);
        // The "label" extra must be present, since equals is called on it. The "not set"
        // placeholder text is left out of the field so that editing starts empty.
        label = getIntent().getStringExtra("label");
        if (!label.equals(getResources().getString(R.string.str_not_set)))
            labelEdit.setText(label);

        // Fits the window to the screen width minus 40 px, with its height wrapped to the content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        params.y = -10;
        params.width = dm.widthPixels - 40;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);

        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btSet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Returns the field text exactly as typed, which may be empty.
                returnIntent.putExtra("label", labelEdit.getText().toString());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }
}
