/*
 * Backs a searchable list of audio entries in a PlayListImageSoundActivity and previews one entry
 * at a time from its row's play button. Entries are strings of the form "title:::path", or
 * "id;;;title:::uri" for the "system" type. "music" plays the path with the adapter's MediaPlayer,
 * "sound" loads the asset "path.mp3" through SoundHelper, and "system" plays the uri with the id
 * appended. playingPosition and the static musicPlaying flag mark the active row, and each change
 * calls notifyDataSetChanged so every row redraws its play or stop icon. AudioFilter narrows
 * visibleItems from allItems and stops any preview before it matches.
 */
package app.alarm.list;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.SoundHelper;

import com.briteria.activities.PlayListImageSoundActivity;
import com.briteria.pro.R;

import java.io.IOException;
import java.util.ArrayList;

public class AudioListAdapter extends BaseAdapter implements Filterable
{
    public PlayListImageSoundActivity activity;
    
    /**
     * Every entry. Filtering reads from this list and never changes it.
     */
    public ArrayList<String> allItems = null;
    /**
     * The entries now shown, replaced by each filter result. Positions in getView and getItem
     * index this list.
     */
    public ArrayList<String> visibleItems = null;
    public Filter filter = null;
    public Context context = null;
    public MediaPlayer mediaPlayer = null;
    public Uri currentUri;
    public String currentPath;
    public String audioType = "";
    /**
     * Visible-list position of the row being previewed, or -1 for none.
     */
    public int playingPosition = -1;
    
    /**
     * Static, so the flag is shared by every adapter instance.
     */
    public static boolean musicPlaying = false;
    
    public AudioListAdapter(Context context, String type, ArrayList<String> startValues, PlayListImageSoundActivity playbackActivity) {
        // The activity comes from context, so the context passed in must be a
        // PlayListImageSoundActivity or the cast throws.
        this.activity = (PlayListImageSoundActivity) context;
        this.mediaPlayer = new MediaPlayer();
        
        this.audioType = type;
        this.context = context;
        // The clones keep the adapter's lists apart from the caller's list, so adding or removing
        // entries on either side does not affect the other.
        this.allItems = (ArrayList<String>) startValues.clone();
        this.visibleItems = (ArrayList<String>) startValues.clone();
    }
    
    public void setMusicPlaying(boolean playing) { musicPlaying = playing; }
    
    /**
     * For "music" and "system" this gives -1 unless the player is playing. For other types it
     * returns the player's position even when stopped.
     */
    public int getPlaybackPosition() {
        if (audioType.equals("music") || audioType.equals("system")) {
            return this.mediaPlayer.isPlaying() ? mediaPlayer.getCurrentPosition() : -1;
        }
        return this.mediaPlayer.getCurrentPosition();
    }
    
    public int getPlayingPosition() {
        try { return this.playingPosition; }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * If the MediaPlayer is playing, stops it and, unless the activity reports its own playback,
     * clears the playing row and the activity's preview position. Otherwise it stops and releases
     * the SoundHelper sounds used by the "sound" type.
     */
    public void stopPlayback() {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
            if (!this.activity.isPlaying()) {
                this.playingPosition = -1;
                this.activity.setPreviewPosition(-1);
                if (audioType.equals("sound") || audioType.equals("system")) {
                    this.activity.setPreviewPosition(-1);
                }
                musicPlaying = false;
            }
            // Redraws the rows so the stopped row returns to the play icon.
            notifyDataSetChanged();
            return;
        }
        SoundHelper.stopSound(0);
        SoundHelper.releaseSounds();
    }
    
    @Override
    public int getCount() {
        return this.visibleItems == null ? 0 : this.visibleItems.size();
    }
    
    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new AudioFilter();
        }
        return this.filter;
    }
    
    @Override
    public Object getItem(int position) { return this.visibleItems.get(position); }
    
    @Override
    public long getItemId(int position) { return position; }
    
    @Override
    public View getView(int position, View inflatedView, ViewGroup parentView) {
        final int pos = position;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final AudioRowHolder rowholder;
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.item_audio, parentView, false);
            rowholder = new AudioRowHolder(inflatedView);
            inflatedView.setTag(rowholder);
        } else {
            rowholder = (AudioRowHolder) inflatedView.getTag();
        }
        if (position == -1 || position > this.visibleItems.size() - 1) {
            return null;
        }
        // Restores the flag for a music row that setPlayingPosition marked, so a tap on it stops
        // rather than restarts.
        if (this.playingPosition == position && audioType.equals("music")) {
            musicPlaying = true;
            rowholder.playButton.setBackgroundResource(R.drawable.button_stop);
        }
        if (audioType.equals("system")) {
            // For "system", the title sits between ";;;" and ":::", so "5;;;Chime:::base" shows
            // "Chime".
            rowholder.titleView.setText(this.visibleItems.get(position).split(":::", 2)[0].split(";;;", 2)[1]);
        } else {
            rowholder.titleView.setText(this.visibleItems.get(position).split(":::", 2)[0]);
        }
        rowholder.playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // A second tap on the row already playing stops playback and turns its icon back
                // to play.
                if (musicPlaying && playingPosition == pos) {
                    activity.stopPlayback(true);
                    stopPlayback();
                    musicPlaying = false;
                    rowholder.playButton.setBackgroundResource(R.drawable.button_play);
                    return;
                }
                try {
                    // Stops any preview in the activity and in this adapter before starting a new
                    // one, so only one source plays.
                    activity.stopPlayback(false);
                    stopPlayback();
                    // reset returns the player to its idle state so that setDataSource can be
                    // called again.
                    mediaPlayer.reset();
                    mediaPlayer.setLooping(true);
                    // The path is everything after the first ":::".
                    currentPath = visibleItems.get(pos).split(":::", 2)[1];
                    switch (audioType) {
                        case "music":
                            mediaPlayer.setDataSource(currentPath);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            break;
                        case "sound":
                            // Sound entries name an asset without its extension. SoundHelper loads
                            // from the open descriptor, which is closed right after.
                            AssetFileDescriptor afd = context.getAssets().openFd(currentPath + ".mp3");
                            SoundHelper.loadSound(afd, false);
                            afd.close();
                            activity.setPreviewPosition(pos);
                            break;
                        case "system":
                            currentUri = Uri.parse(currentPath);
                            // The id before ";;;" becomes the last path segment, so
                            // "5;;;Chime:::base" plays base/5.
                            currentUri = Uri.withAppendedPath(currentUri, "" + visibleItems.get(pos).split(";;;", 2)[0]);
                            mediaPlayer.setDataSource(context, currentUri);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            activity.setPreviewPosition(pos);
                        }
                } catch (IOException exception) {
                    exception.printStackTrace();
                    musicPlaying = false;
                    playingPosition = -1;
                    notifyDataSetChanged();
                    return;
                }
                // Marks this row as playing and redraws, so any previously playing row shows play
                // again.
                musicPlaying = true;
                playingPosition = pos;
                rowholder.playButton.setBackgroundResource(R.drawable.button_stop);
                notifyDataSetChanged();
            }
        });
        // Binding the playing row of a "sound" or "system" list while nothing plays starts it by
        // simulating a tap. For example, setPlayingPosition(3) sets playingPosition to 3 and
        // redraws, so row 3 binds with musicPlaying false. The simulated click starts the preview
        // and sets musicPlaying to true, and the next redraw sees true and does not click again.
        if (position == this.playingPosition) {
            if ((audioType.equals("sound") || audioType.equals("system")) && !musicPlaying) {
                rowholder.playButton.performClick();
            }
            rowholder.playButton.setBackgroundResource(R.drawable.button_stop);
        } else {
            rowholder.playButton.setBackgroundResource(R.drawable.button_play);
        }
        return inflatedView;
    }
    
    /**
     * Only "music" sets musicPlaying here, so a tap on that row stops it. "sound" and "system"
     * rely on getView to start the preview on redraw, and -1 clears the row without touching the
     * flag.
     */
    public void setPlayingPosition(int position) {
        if (position != -1 && this.audioType.equals("music")) {
            musicPlaying = true;
        }
        this.playingPosition = position;
        notifyDataSetChanged();
    }
    
    /**
     * Gives the uri with its id for "system" entries once one has played. Otherwise it gives the
     * last path taken from an entry, which is null before any tap.
     */
    public String getCurrentSource() {
        if (this.audioType.equals("system") && this.currentUri != null) {
            return this.currentUri.toString();
        }
        return this.currentPath;
    }
    
    /**
     * Matches either on the whole query as a prefix of the title or word by word. Query and titles
     * are compared in lowercase with apostrophes removed.
     */
    public class AudioFilter extends Filter
    {
        public AudioFilter() { }
        
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Starting a search stops all playback, since row positions change with the new
            // result.
            activity.stopPlayback(true);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playingPosition = -1;
                if (audioType.equals("sound") || audioType.equals("system")) {
                    activity.setPreviewPosition(-1);
                }
            } else {
                SoundHelper.stopSound(0);
                SoundHelper.releaseSounds();
            }
            // A null or empty query returns allItems itself, so the full list shows again.
            if (constraint != null && constraint.length() != 0) {
                String filter = constraint.toString().replace("'", "").toLowerCase();
                // Only one trailing space is dropped before the query is split into words on
                // single spaces.
                if (filter.endsWith(" ")) {
                    filter = filter.substring(0, filter.length() - 1);
                }
                String[] filterByWords = filter.split(" ");
                ArrayList<String> unfiltered = AudioListAdapter.this.allItems;
                int unfilteredLength = unfiltered.size();
                ArrayList<String> filteredList = new ArrayList<>();
                String itemZero;
                for (int i = 0; i < unfilteredLength; i++) {
                    itemZero = unfiltered.get(i);
                    String origItem = itemZero;
                    if (audioType.equals("system")) {
                        itemZero = unfiltered.get(i).split(":::", 2)[0].split(";;;", 2)[1].toLowerCase();
                    } else {
                        itemZero = itemZero.split(":::", 2)[0].toLowerCase();
                    }
                    itemZero = itemZero.replace("'", "");
                    boolean match = false;
                    // This is the whole-query prefix case: "forest r" matches "Forest Rain".
                    if (itemZero.startsWith(filter)) {
                        filteredList.add(origItem);
                    } else {
                        // Every filter word has to start one of the item's words.
                        String[] comparisonByWords = itemZero.split(" ");
                        int comparisonWordsLength = comparisonByWords.length;
                        // This is the word-by-word case: query "rain for" matches "Forest Rain"
                        // because "rain" starts "rain" and "for" starts "forest". One unmatched
                        // word rejects the item.
                        for (int j = 0; j < filterByWords.length; j++) {
                            int flag = 0;
                            int k = 0;
                            while (true) {
                                if (k >= comparisonWordsLength) {
                                    break;
                                }
                                if (comparisonByWords[k].startsWith(filterByWords[j])) {
                                    flag = 1;
                                    break;
                                }
                                k++;
                            }
                            if (flag == 0) {
                                match = false;
                                break;
                            }
                            match = true;
                        }
                        if (match) {
                            filteredList.add(origItem);
                        }
                    }
                }
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
                return filterResults;
            }
            filterResults.values = AudioListAdapter.this.allItems;
            filterResults.count = AudioListAdapter.this.allItems.size();
            return filterResults;
        }
        
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the result. An empty result calls
            // notifyDataSetInvalidated instead of notifyDataSetChanged.
            visibleItems = (ArrayList<String>) results.values;
            if (results.count > 0) {
                AudioListAdapter.this.notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
    
    /**
     * Holder stored as the row view's tag, so reused rows skip the view lookups.
     */
    public class AudioRowHolder
    {
        public ImageButton playButton;
        public TextView titleView;
        
        public AudioRowHolder(View v) {
            this.playButton = (ImageButton) v.findViewById(R.id.ibPlay);
            this.titleView = (TextView) v.findViewById(R.id.tvTrack);
            LinearLayout row = (LinearLayout) v.findViewById(R.id.llRow);
        }
    }
    
    public interface AudioListener { }
}
