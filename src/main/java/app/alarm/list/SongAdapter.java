/*
 * Backs a filterable song list whose items are strings packing a title and an image path, and
 * shows each as a title with a preview image. getView reads filteredItems, which the inner
 * SongFilter replaces after matching a typed prefix against the titles, while allItems keeps the
 * full list. Both fields start as the list object passed to the constructor.
 */
package app.alarm.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.briteria.pro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter implements Filterable {

    public ArrayList<String> allItems = null;
    public ArrayList<String> filteredItems = null;
    public Filter filter = null;

    public Context context = null;

    public SongAdapter(Context context, ArrayList<String> items) {
        super();
        this.context = context;
        // allItems and filteredItems refer to one list, so any change to it before filtering also
        // changes what is displayed.
        this.allItems = items;
        this.filteredItems = items;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on the first request and reused after that.
        if (filter == null) {
            filter = new SongFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position in filteredItems, so the same song can have different ids
        // before and after filtering.
        return position;
    }

    public class SongViewHolder {

        public ImageView previewView = null;
        public TextView titleView = null;

        public SongViewHolder(View view) {
            previewView = (ImageView) view.findViewById(R.id.ivPreview);
            titleView = (TextView) view.findViewById(R.id.songTitle);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SongViewHolder holder = null;

        View row = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row stores its holder as a tag, and a recycled convertView returns its holder
        // through getTag, so findViewById runs only when a row is first inflated.
        if (convertView == null) {

            row = inflater.inflate(R.layout.item_image, parent, false);
            holder = new SongViewHolder(row);

            row.setTag(holder);
        } else {

            holder = (SongViewHolder) convertView.getTag();
            row = convertView;
        }

        // A position of -1 returns the row without filling it.
        if (position == -1) {
            return row;
        }

        // items are stored as "title:::imagePath"
        CharSequence[] string = filteredItems.get(position).split(":::", 2);

        holder.titleView.setText(string[0]);
        // The app's shared Picasso instance loads the image path as a local file.
        // An item with no ":::" leaves string with one element, and string[1] throws.
        Picasso.with(context).load("file:" + string[1]).fit().centerCrop().into(holder.previewView);

        return row;
    }

    public class SongFilter extends Filter {

        /**
         * Filter runs this method off the main thread and hands the results to publishResults on
         * the main thread. An item matches if its lowercased title, or any space-separated word of
         * it, starts with the lowercased prefix. For example, "riv" matches "Moon River" through
         * the word "river" but does not match "Driver". A null or empty prefix returns allItems
         * itself.
         */
        @Override
        public FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (prefix != null && prefix.length() != 0) {

                String term = prefix.toString().toLowerCase();

                final ArrayList<String> list = allItems;

                int size = list.size();

                final ArrayList<String> result = new ArrayList<String>();

                for (int i = 0; i < size; i++) {

                    String item = list.get(i);

                    // Only the text before the first ":::" is searched, so image paths never
                    // produce matches. toLowerCase uses the default locale.
                    if (item.split(":::", 2)[0].toLowerCase().startsWith(term)) {

                        result.add(item);

                    } else {

                        String[] words = item.split(":::", 2)[0].toLowerCase().split(" ");

                        for (String word : words) {

                            if (word.startsWith(term)) {

                                result.add(item);
                                // The break stops at the first matching word, so each item is
                                // added at most once.
                                break;
                            }
                        }
                    }
                }

                results.values = result;
                results.count = result.size();

            } else {

                results.values = allItems;
                results.count = allItems.size();
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence prefix, FilterResults results) {

            filteredItems = (ArrayList<String>) results.values;

            // A non-empty result refreshes the list. An empty one calls notifyDataSetInvalidated,
            // which marks the data as no longer valid.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
