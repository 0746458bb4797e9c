/*
 * Picasso target that, once an image loads, makes it the background of the journal activity's root
 * layout and darkens it with a fixed multiply color filter. A failed or pending load leaves the
 * current background unchanged.
 */
package app.ui.handlers;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.briteria.activities.DreamJournalActivity;

public class DreamJournalBitmapCallback implements Target
{
    public final DreamJournalActivity activity;
    
    public DreamJournalBitmapCallback(DreamJournalActivity dreamJournalActivity) { this.activity = dreamJournalActivity; }
    
    @Override
    @TargetApi(16)
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom requestFrom)
    {
        this.activity.rootLayout.setBackground(new BitmapDrawable(this.activity.getResources(), bitmap));
        // The filter goes on the drawable just set, so this line has to follow setBackground.
        this.activity.rootLayout.getBackground().setColorFilter(-14013910, PorterDuff.Mode.MULTIPLY);
    }
    
    @Override
    public void onBitmapFailed(Drawable drawable) { }
    
    @Override
    public void onPrepareLoad(Drawable drawable) { }
}
