package com.briteria.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that writes its content description, a short word, across its placeholder picture:
 * bold black, which reads on every placeholder colour and on the accent of the floating buttons.
 */
public class WordButton extends AppCompatImageButton {
    private static final Paint WORD = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, canvas);
    }

    /** Writes the view's content description in its middle. */
    static void drawWord(View view, Canvas canvas) {
        WORD.setTextAlign(Paint.Align.CENTER);
        WORD.setTypeface(Typeface.DEFAULT_BOLD);
        WORD.setTextSize(11 * view.getResources().getDisplayMetrics().scaledDensity);
        canvas.drawText(String.valueOf(view.getContentDescription()), view.getWidth() / 2f, (view.getHeight() - WORD.ascent() - WORD.descent()) / 2f, WORD);
    }
}
