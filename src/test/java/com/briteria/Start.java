/*
 * Opens MainActivity under Robolectric with native graphics and prints the visible view tree. It
 * then measures, lays out and draws the decor view into a 1080 by 1920 bitmap, which is written as
 * a PNG file. print walks the tree depth-first, two spaces deeper for each level.
 */
package com.briteria;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briteria.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as a user opens it (README: "Start the app"): App and MainActivity under Robolectric,
 * prints each visible view with its id and text, and saves the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Measuring and laying out at a fixed frame gives the drawing a known size whatever
        // display the runner emulates.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if no target folder exists there, opening
        // the stream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/start.png");
    }

    private static void print(View view, String indent) {
        // Returning here also skips every child, so nothing under a hidden or gone view is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            // A view without an id prints none; an id that has no resource entry makes the lookup
            // throw, and the raw number is printed instead.
            if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception unnamed) {
            id = String.valueOf(view.getId());
        }
        // Only TextView and its subclasses add their quoted text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
