/*
 * Builds an icon picker from the public fields of DrawableIds whose names contain "_white_36dp".
 * At bind time each field name is resolved to a drawable resource by name. A tap on a cell goes
 * through IconClickListener to the listener with the drawable and the field name.
 */
package app.alarm.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableIds;

import com.briteria.activities.ActivityConfigurationActivity;
import com.briteria.pro.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class IconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface IconSelectListener {
        void onIconSelected(Drawable icon, String name);
    }

    public ArrayList<Field> iconFields = new ArrayList<Field>();

    public Context context = null;

    public IconSelectListener listener = null;

    public IconAdapter(Context context, ActivityConfigurationActivity listenerActivity) {
        super();
        this.context = context;
        // Class.getFields returns fields in no particular order, so the grid shows the icons in
        // whatever order reflection gives. Only names containing the suffix are kept.
        Field[] fields = DrawableIds.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().contains("_white_36dp")) {
                iconFields.add(fields[i]);
            }
        }
        this.listener = listenerActivity;
    }

    @Override
    public int getItemCount() {
        return iconFields.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        IconViewHolder iconHolder = (IconViewHolder) holder;

        String drawable = "drawable/";
        drawable = drawable + iconFields.get(position).getName();
        // Only the field's name is used: "drawable/" plus that name is looked up with
        // getIdentifier in this package, so a drawable resource must exist under exactly that
        // name.
        int resource = iconHolder.context.getResources().getIdentifier(drawable, null, iconHolder.context.getPackageName());
        Drawable icon = ContextCompat.getDrawable(iconHolder.context, resource);
        iconHolder.iconView.setImageDrawable(icon);
        // A new click listener is made on each bind and carries the drawable just loaded, so the
        // selection callback gets the same Drawable the cell shows.
        iconHolder.itemView.setOnClickListener(new IconClickListener(this, icon, iconHolder));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the context given to the constructor, not the parent's context.
        View view = LayoutInflater.from(context).inflate(R.layout.item_icons, parent, false);
        return new IconViewHolder(view);
    }

    public class IconViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView = null;
        public Context context = null;

        public IconViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.ivIcon);
            this.context = view.getContext();
        }
    }

}
