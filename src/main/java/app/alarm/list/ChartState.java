package app.alarm.list;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.briteria.customviews.StatGraphView;
import com.briteria.pro.R;

import java.util.ArrayList;

/**
 * Rows come from the static patterns list, one list of rectangles per row, so every instance shows
 * the same data. Only SleepPatternHolder is created, which keeps the cast in onBindViewHolder
 * valid.
 */
public class ChartState extends RecyclerView.Adapter {

    // Holds the graph view of a row
    public static class SleepPatternHolder extends RecyclerView.ViewHolder {

        //----------------------------------------
        // Properties of class SleepPatternHolder      
        //----------------------------------------        
        public StatGraphView graph = null;

       //----------------------------------------
        // SleepPatternHolder            
        //----------------------------------------
        public SleepPatternHolder(View v) {
            super(v);
            // item_sleep_patterns must contain this id; otherwise graph stays null and binding a
            // row fails.
            graph = (StatGraphView)v.findViewById (R.id.cvSleepPatternRepresentation);
        }
    }


    //----------------------------------------
    // Properties of class ChartState     
    //----------------------------------------
    static public ArrayList<ArrayList<Rect>> patterns = new ArrayList<> ();
    /**
     * Shared by every row and passed with the row position at bind time, so rows already bound
     * keep the old value until they are rebound.
     */
    static public long origin = 0;


    //----------------------------------------
    // getItemCount
    //----------------------------------------
    @Override
    public int getItemCount() {
        // The count reads the static list directly, so the adapter must be notified after the list
        // changes.
        return patterns.size();
    }

    //---------------------------------------------------
    // onCreateViewHolder
    //---------------------------------------------------
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Create a new item view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sleep_patterns, parent, false);

        // Return a new holder instance
        return new SleepPatternHolder(view);
    }

    //---------------------------------------------------
    // onBindViewHolder
    //---------------------------------------------------
    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder,
                                  int position)
    {
        // Get element from your dataset at this position and replace the contents of the view with that element
        ((SleepPatternHolder) holder).graph.setBars(patterns.get(position));
        ((SleepPatternHolder) holder).graph.setReferenceTime(origin,position);

    }

}
