/*
 * Reports a tapped icon cell to the adapter's listener, passing the cell's drawable and the
 * DrawableIds field name at the holder's adapter position at click time, and does nothing when no
 * listener is set.
 */
package app.alarm.list;

import android.graphics.drawable.Drawable;
import android.view.View;

public class IconClickListener implements View.OnClickListener{
    public final IconAdapter adapter;
    public final Drawable drawable;
    public final IconAdapter.IconViewHolder holder;

    public IconClickListener(IconAdapter adapter, Drawable drawable, IconAdapter.IconViewHolder holder) {
        this.adapter = adapter;
        this.drawable = drawable;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (adapter.listener != null) {
            adapter.listener.onIconSelected(drawable, adapter.iconFields.get(holder.getAdapterPosition()).getName());
        }
    }

}
