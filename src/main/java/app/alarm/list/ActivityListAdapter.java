/*
 * Binds a sorted list of RankedDream entries to RecyclerView rows, each with a group header, a
 * type label, score text, an optional icon and a selection checkbox. setActivities must run before
 * rows bind, because it builds the category labels and the sorted copy that onBindViewHolder
 * reads. onAttachedToRecyclerView must also run first, because the "day" filter reads the
 * preferences it opens. The shared SleepStore's typeFilter decides on each bind whether the
 * checkbox shows and which id list marks a row as selected. Each view holder can open the
 * fragment's context menu for its item by publishing the item's index in the store's logs.
 */
package app.alarm.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.activities.ActivitiesFragment;
import app.dream.RankedDream;
import app.sleep.alarm.SleepStore;

import com.briteria.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ActivityListAdapter extends RecyclerView.Adapter
{
    /**
     * Labels indexed by category, so a category must be 0, 1 or 2 or binding throws an
     * ArrayIndexOutOfBoundsException.
     */
    public String[] typeLabels = null;
    public ArrayList<RankedDream> activities = null;
    public SharedPreferences prefs = null;
    /**
     * Set to false only around the setChecked calls in onBindViewHolder and back to true after
     * them. It is one field shared by every row.
     */
    public boolean suppressCheckListener = true;
    public Context context = null;
    
    public ActivityListAdapter() { }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // Opens the "sleep" preferences that the "day" filter reads its stored ids from, so
        // binding a row under that filter before attachment would hit a null prefs.
        this.prefs = recyclerView.getContext().getSharedPreferences("sleep", Context.MODE_PRIVATE);
    }
    
    /**
     * Replaces the data with a sorted copy, so later additions or removals in the caller's list do
     * not show here, and rebuilds the category labels from resources. It does not notify the
     * RecyclerView itself.
     */
    public void setActivities(Context mainActivity, ArrayList<RankedDream> rankedDreams)
    {
        this.typeLabels = new String[] { mainActivity.getResources().getString(R.string.str_daytime_activity),
            mainActivity.getResources().getString(R.string.str_dreamsign),
            mainActivity.getResources().getString(R.string.str_lucid_goal) };
        this.activities = new ArrayList<RankedDream>(rankedDreams);
        // RankedDream doubles as the Comparator that sets the row order.
        Collections.sort(this.activities, new RankedDream());
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
        this.context = viewGroup.getContext();
        return new ActivityViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_activities, viewGroup, false));
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int n)
    {
        ActivityViewHolder activityViewHolder = (ActivityViewHolder) viewHolder;
        // Stores the bound entry on the holder so that openContextMenu can find it later.
        RankedDream activity = activityViewHolder.item = this.activities.get(n);
        // A header shows only when the category differs from the row above, so one header leads
        // each run of equal categories: with categories 0, 0, 1 the header shows on rows 0 and 2.
        if (n > 0 && this.activities.get(n - 1).category == activity.category) { activityViewHolder.headerLayout.setVisibility(View.GONE); }
        else { activityViewHolder.headerLayout.setVisibility(View.VISIBLE); }
        
        // Keywords show only for non-zero categories with non-empty keywords. INVISIBLE keeps the row
        // height stable.
        if (activity.category != 0 && !activity.keywords.equals("")) {
            activityViewHolder.keywordsView.setVisibility(View.VISIBLE);
            activityViewHolder.keywordsView.setText(activity.keywords);
        }
        else { activityViewHolder.keywordsView.setVisibility(View.INVISIBLE); }
        
        activityViewHolder.typeView.setText(this.typeLabels[activity.category]);
        activityViewHolder.titleView.setText(activity.title);
        activityViewHolder.descriptionView.setText(activity.detail);
        // Category 2 shows the magnitude out of ten and other categories show a count: rank -7 in
        // category 2 reads "7/10", and rank 3 in category 0 reads "3x".
        activityViewHolder.priorityView.setText(activity.category == 2
                ? String.format(Locale.getDefault(), "%d/10", Math.abs(activity.rank))
                : String.format(Locale.getDefault(), "%dx", activity.rank));
        
        Typeface fontFace = Typeface.createFromAsset(activityViewHolder.context.getAssets(), "fonts/FuturaStd-Light.otf");
        activityViewHolder.priorityView.setTypeface(fontFace);
        // A negative rank tints the row, while zero or a positive rank clears the tint, which
        // matters because holders are reused.
        activityViewHolder.activityLayout.setBackgroundColor(activity.rank < 0 ? 391773952 : 0);
        // icon names a drawable resource. An empty value clears the icon.
        if (!activity.icon.matches("")) {
            ImageView imageView = activityViewHolder.iconView;
            Context activityContext = activityViewHolder.context;
            imageView.setImageDrawable(ContextCompat.getDrawable(activityContext, activityContext.getResources()
                                                            .getIdentifier("drawable/" + activity.icon, null,
                                                                    activityViewHolder.context.getPackageName())));
        } else { activityViewHolder.iconView.setImageDrawable(null); }
        
        // Reset before the filter check, since a recycled holder may still carry the selected
        // background of another entry.
        activityViewHolder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
        // The store's typeFilter value picks the selection source, which is one of two
        // comma-separated id lists.
        switch (SleepStore.getInstance().typeFilter) {
            case "day":
                activityViewHolder.selectedCheckBox.setVisibility(View.VISIBLE);
                this.suppressCheckListener = false;
                // With a stored value of "3,7", the item with activityId 7 is checked. An empty value
                // matches no id.
                List<String> activityIds = Arrays.asList(this.prefs.getString("daytimeActivities", "").split(","));
                if (activityIds.contains(String.valueOf(activity.activityId))) {
                    activityViewHolder.selectedCheckBox.setChecked(true);
                    // A checked row also gets a translucent dark background.
                    activityViewHolder.mainLayout.setBackgroundColor(Color.parseColor("#66383838"));
                } else { activityViewHolder.selectedCheckBox.setChecked(false); }
                this.suppressCheckListener = true;
                break;
            case "dream":
                activityViewHolder.selectedCheckBox.setVisibility(View.VISIBLE);
                this.suppressCheckListener = false;
                // The ids come from the store's keyword string, in the same comma-separated form as
                // the stored value.
                List<String> smallerActivityIds = Arrays.asList(SleepStore.getInstance().keyword.split(","));
                if (smallerActivityIds.contains(String.valueOf(activity.activityId))) {
                    activityViewHolder.selectedCheckBox.setChecked(true);
                    activityViewHolder.mainLayout.setBackgroundColor(Color.parseColor("#66383838"));
                } else { activityViewHolder.selectedCheckBox.setChecked(false); }
                this.suppressCheckListener = true;
                break;
            default:
                // Any other filter value hides the checkbox but keeps its space, and leaves its
                // checked state and the flag as they were.
                activityViewHolder.selectedCheckBox.setVisibility(View.INVISIBLE);
                break;
            }
    }
    
    @Override
    public int getItemCount() {
        // Zero until setActivities has supplied a list.
        return this.activities != null ? this.activities.size() : 0;
    }
    
    /**
     * Caches the row's views and applies the asset font to the three header text views once per
     * inflated row.
     */
    public class ActivityViewHolder extends RecyclerView.ViewHolder
    {
        public TextView typeView = null;
        public TextView titleView = null;
        public TextView descriptionView = null;
        public TextView priorityView = null;
        public TextView keywordsView = null;
        public ImageView iconView = null;
        public LinearLayout headerLayout = null;
        public LinearLayout activityLayout = null;
        public LinearLayout mainLayout = null;
        public CheckBox selectedCheckBox = null;
        public Context context = null;
        public RankedDream item = null;
        public ActivityListAdapter adapter = ActivityListAdapter.this;
        
        public ActivityViewHolder(View v)
        {
            super(v);
            this.context = v.getContext();
            
            Typeface fontFace = Typeface.createFromAsset(this.context.getAssets(), "fonts/FuturaStd-Light.otf");
            ((TextView) v.findViewById(R.id.tvType)).setTypeface(fontFace);
            ((TextView) v.findViewById(R.id.tvTypeTitle)).setTypeface(fontFace);
            ((TextView) v.findViewById(R.id.tvColon)).setTypeface(fontFace);
            
            this.typeView = (TextView) v.findViewById(R.id.tvType);
            this.titleView = (TextView) v.findViewById(R.id.tvTitle);
            this.descriptionView = (TextView) v.findViewById(R.id.tvDescription);
            this.priorityView = (TextView) v.findViewById(R.id.tvPriority);
            this.keywordsView = (TextView) v.findViewById(R.id.tvKeywords);
            this.iconView = (ImageView) v.findViewById(R.id.ivIcon);
            this.headerLayout = (LinearLayout) v.findViewById(R.id.llHeader);
            this.activityLayout = (LinearLayout) v.findViewById(R.id.llActivity);
            this.mainLayout = (LinearLayout) v.findViewById(R.id.linearLayoutMain);
            this.selectedCheckBox = (CheckBox) v.findViewById(R.id.cbSelected);
        }
        
        /**
         * Looks the entry up by equality in the store's logs list, which gives -1 if it is not
         * there. It publishes that index through the fragment's static selectedIndex before
         * showing the menu on its visible list, so the menu handler can read which entry was
         * chosen.
         */
        public void openContextMenu() {
            int index = SleepStore.getInstance().logs.indexOf(this.item);
            getAdapterPosition();
            ActivitiesFragment.selectedIndex = index;
            ActivitiesFragment.visibleList.showContextMenu();
        }
    }
}
