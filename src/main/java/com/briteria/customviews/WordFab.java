package com.briteria.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** A floating action button that writes its content description, a short word, across its placeholder icon. */
public class WordFab extends FloatingActionButton {

    public WordFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        WordButton.drawWord(this, canvas);
    }
}
