/*
 * Lets the user pick a picture, music track, nature sound or ringtone and returns the chosen
 * item's title and path to the caller as an activity result. onCreate builds one adapter per
 * source, with each item encoded as a "title:::path" string. The three source buttons, or fast
 * horizontal swipes, change mediaType and install the matching adapter through refreshList. A
 * touch listener maps each tap to a list position and, while the list is not scrolling, calls
 * returnSelection, which decodes the tapped item and finishes. onSaveInstanceState stores the
 * preview's position, type and path so onCreate and onItemsLoaded can restore the preview after
 * recreation.
 */
package com.briteria.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.alarm.list.AudioListAdapter;
import app.alarm.list.SongAdapter;
import app.badge.MusicLoadTask;
import app.sleep.alarm.SleepStore;
import app.util.LocaleHelper;
import app.util.SoundHelper;

import com.briteria.pro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Passes itself as the listener to each AudioListAdapter it creates, and holds all picker state in
 * public fields that the adapters and the other callbacks can read.
 */
public class PlayListImageSoundActivity extends ListActivity implements AudioListAdapter.AudioListener {

    /**
     * pressedPosition is the adapter position under the last touch-down, or -1 when the touch hit
     * no row. playerPosition is the saved playback offset, with -1 meaning nothing to resume.
     * previewPosition is the list row of the item being previewed.
     */
    public int pressedPosition = -1, playerPosition = -1, previewPosition;
    /**
     * Maps the display key of each item in the active source to its path; returnSelection looks
     * the tapped item up here for music and ringtones.
     */
    public LinkedHashMap<String, String> currentItems = new LinkedHashMap<String, String>();
    /**
     * Holds the map handed to onItemsLoaded; refreshList reuses it instead of querying again when
     * the user switches back to music.
     */
    public LinkedHashMap<String, String> musicItems = new LinkedHashMap<String, String>();
    /**
     * Search text carried over from saved state; onItemsLoaded writes it into the search box once
     * and then clears it.
     */
    public String searchString = "";
    public Context context;
    /**
     * One of "image", "music", "sound" or "system"; nearly every method switches on it, so it must
     * hold one of these before any of them runs.
     */
    public String mediaType = "";
    /**
     * Set when the intent carries a "lullaby" extra; it shows the duration bar, leaves the
     * alarm-clock sound out, and makes loadMediaItems query audio for every non-ringtone type.
     */
    public boolean lullabyMode = false;
    /**
     * Parallel lists: index i of natureSoundFiles belongs to index i of natureSoundTitles, and
     * returnSelection translates between them by index.
     */
    public ArrayList<String> natureSoundFiles = new ArrayList<String>();
    public ArrayList<String> natureSoundTitles = new ArrayList<String>();
    public LinearLayout lullabyDurationLayout = null;
    public TextView lullabyDurationText = null;
    public SeekBar lullabyDurationSeekBar = null;
    public SharedPreferences preferences = null;
    public LinearLayout buttonsLayout = null;
    public Button natureSoundButton = null;
    public Button musicButton = null;
    public Button ringtoneButton = null;
    public AudioListAdapter musicAdapter = null;
    public AudioListAdapter soundAdapter = null;
    public AudioListAdapter systemAdapter = null;
    public SongAdapter imageAdapter = null;
    public ListView listView = null;
    /**
     * Horizontal coordinates at touch-down and touch-up, compared to detect a swipe between
     * sources.
     */
    public float touchDownX, lastTouchX;
    public long touchDownTime;
    /**
     * False while the list is being dragged or flung, so a finger lifted at the end of a scroll
     * does not select a row.
     */
    public boolean scrollIdle = true;
    public android.media.MediaPlayer mediaPlayer = null;
    /**
     * Type and path of the track being resumed, read back from the saved bundle.
     */
    public String playerType, playerPath;
    public EditText searchEditText = null;
    /**
     * True when onCreate received a saved bundle; it stops the default source buttons from being
     * clicked a second time on recreation.
     */
    public boolean restoringState;
    /**
     * Set just before onItemsLoaded writes restored text into the search box, so afterTextChanged
     * drops focus from the box once.
     */
    public boolean hideKeyboardPending = false;
    /**
     * Forces the next onTextChanged to filter even when the character count did not change, as
     * when restored text replaces text of the same length.
     */
    public boolean skipNextFilter = false;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LocaleHelper.applyLocaleToWrapper(this);
    }

    /**
     * Returns false when no player has been created yet; otherwise it reports the player's own
     * state.
     */
    public boolean isPlaying() {
        if (mediaPlayer == null)
            return false;
        else {
            if (mediaPlayer.isPlaying()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Does nothing unless a player exists and is playing. With newItemChosen it also clears the
     * previewed row and the active audio adapter's playing marker; pictures have no audio adapter.
     * stop followed by reset returns the player to idle so a new data source can be set on it.
     */
    public void stopPlayback(boolean newItemChosen) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                if (newItemChosen) {
                    previewPosition = -1;
                    switch (mediaType) {
                        case "image":
                            break;
                        case "music":
                            musicAdapter.setPlayingPosition(-1);
                            break;
                        case "sound":
                            soundAdapter.setPlayingPosition(-1);
                            break;
                        case "system":
                            systemAdapter.setPlayingPosition(-1);
                            break;
                    }
                }
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        }
    }

    /**
     * Swaps the list to the adapter for the current mediaType and refreshes currentItems for it.
     * Music reuses musicItems, which stays empty until onItemsLoaded fills it; every other type is
     * queried again through loadMediaItems.
     */
    public final void refreshList() {
        if (listView != null) {
            if (listView.getAdapter() != null) {
                // Only the audio adapters have stopPlayback; the picture list uses a SongAdapter,
                // so the cast is skipped for it.
                if (!mediaType.equals("image")) {
                    ((AudioListAdapter) listView.getAdapter()).stopPlayback();
                }
            }
        }
        switch (mediaType) {
            case "image":
                setListAdapter(imageAdapter);  // Picture adapter
                break;
            case "music":
                setListAdapter(musicAdapter);  // Music adapter
                break;
            case "sound":
                setListAdapter(soundAdapter);  // Sound adapter
                break;
            case "system":
                setListAdapter(systemAdapter);  // Ringtone adapter
                break;
        }
        if (mediaType.equals("music")) {
            if (musicItems != null) {
                currentItems = musicItems;
            }
        } else {
            currentItems = loadMediaItems();
        }
    }

    /**
     * Builds every list and listener, then decides which source to open first from the intent
     * extras, the stored lullaby choice and any saved state, and finally restores the previewed
     * row.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            searchString = savedInstanceState.getString("searchString");
            restoringState = true;
            mediaType = SleepStore.getInstance().alarmType;
        } else {
            // A fresh start resets the shared store's type to "sound" before any source button
            // runs.
            SleepStore.getInstance().alarmType = "sound";
            restoringState = false;
        }
        preferences = getSharedPreferences("sleep", Context.MODE_PRIVATE);
        // The intent must carry a "type" extra, since mediaType is compared with equals throughout
        // the class.
        mediaType = getIntent().getStringExtra("type");
        // While this screen is open the volume keys adjust the music stream, which previews play
        // on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ArrayList<String> items = new ArrayList<String>();
        setContentView(R.layout.activity_playlist);
        searchEditText = (EditText) findViewById(R.id.etSearchMusic);
        // On recreation the search box gives up focus and the soft input is toggled.
        if (savedInstanceState != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            searchEditText.clearFocus();
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        listView = (ListView) findViewById(android.R.id.list);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Handles both row selection and swipes between sources; it returns false on most paths so
        // the list still gets its normal touch handling.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Time and position of the touch-down, used on lift to tell a swipe from a
                        // tap.
                        touchDownTime = Calendar.getInstance().getTimeInMillis();
                        touchDownX = event.getX();
                        pressedPosition = getPositionForEvent(event);
                        // Highlight currently-pressed view
                        if (listView != null) {
                            // Tints the pressed row dark grey while the finger is down; the lift
                            // below clears the tint.
                            View currentView = getViewForPosition(pressedPosition, listView);
                            if (currentView != null) {
                                View lastView = getViewForPosition(pressedPosition, listView);
                                lastView.setBackgroundColor(Color.parseColor("#383838"));
                            }
                        }
                        break;
                    }
                    // A touch outside the window is handled the same way as a lift.
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP: {
                        if (listView != null) {
                            // Counts the rows on screen, for example first 3 and last 8 gives 6,
                            // so every visible row loses its pressed tint.
                            int numVisible = listView.getLastVisiblePosition() -
                                    listView.getFirstVisiblePosition() + 1;
                            for (int i = 0; i < numVisible; i++) {
                                View currentView = getViewForPosition(listView.getFirstVisiblePosition()
                                        + i, listView);
                                currentView.setBackgroundColor(Color.parseColor("#00000000"));
                            }
                        }
                        long touchUpTime = Calendar.getInstance().getTimeInMillis();
                        long eventDuration = touchUpTime - touchDownTime; //duration between up & down
                        lastTouchX = event.getX();
                        // A swipe is more than 300 pixels sideways in under 100 ms: down at x=500
                        // and up at x=120 after 80 ms is a left swipe. The sources run nature
                        // sound, music, ringtone, so a right swipe moves one step toward nature
                        // sound and a left swipe one step toward ringtone.
                        if ((Math.abs(lastTouchX - touchDownX)) > 300f && eventDuration < 100) {
                            // Swiping selection tab
                            if (mediaType.equals("image")) {
                                // Don't change selection
                                return false;
                            } else if (lastTouchX > touchDownX) {
                                // Swiping Right
                                if (mediaType.equals("system"))
                                    musicButton.performClick();
                                else natureSoundButton.performClick();
                            } else {
                                // Swiping Left
                                if (mediaType.equals("sound"))
                                    musicButton.performClick();
                                else ringtoneButton.performClick();
                            }
                            // The swipe consumes the event and clears the pressed row so the lift
                            // selects nothing.
                            pressedPosition = -1;
                            return true;
                        } else {
                            // A plain tap on a row returns that row as the result, but only while
                            // the list is at rest.
                            if (pressedPosition != -1) {
                                if (scrollIdle) {
                                    returnSelection(pressedPosition);
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Tracks whether the list is at rest for the touch listener's tap check.
                if (scrollState == SCROLL_STATE_IDLE) {
                    scrollIdle = true;
                } else {
                    scrollIdle = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Must be set before the adapters are built, since loadMediaItems passes context to
        // RingtoneManager.
        context = this;
        buttonsLayout = (LinearLayout) findViewById(R.id.llButtons);
        natureSoundButton = (Button) findViewById(R.id.btNatureSound);
        musicButton = (Button) findViewById(R.id.btMusic);
        ringtoneButton = (Button) findViewById(R.id.btRingtone);
        // Hidden until it is known the screen is not picking a picture.
        buttonsLayout.setVisibility(View.GONE);
        lullabyDurationLayout = (LinearLayout) findViewById(R.id.llLullabyDuration);
        lullabyDurationText = (TextView) findViewById(R.id.tvLullabyDuration);
        lullabyDurationSeekBar = (SeekBar) findViewById(R.id.sbLullabyDuration);
        // Only the presence of the extra counts; its value is never read.
        if (getIntent().hasExtra("lullaby")) {
            lullabyMode = true;
        }
        lullabyDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is pushed back to 1, which calls this listener again, so the stored
                // value is at least 5.
                if (progress == 0) {
                    lullabyDurationSeekBar.setProgress(1);
                    return;
                }
                // Stores five times the progress, so progress 3 stores 15, then writes the stored
                // number into the label in place of the "xxx" placeholder.
                preferences.edit().putInt("lullabyDuration", progress * 5).apply();
                lullabyDurationText.setText(getResources().getString(R.string.str_lullaby_duration).replace("xxx",
                        String.valueOf(preferences.getInt("lullabyDuration", 15))));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        if (!lullabyMode) {
            lullabyDurationLayout.setVisibility(View.GONE);
        } else {
            lullabyDurationLayout.setVisibility(View.VISIBLE);
            // Converts the stored value back to progress by integer division, so 15 gives 3.
            lullabyDurationSeekBar.setProgress(preferences.getInt("lullabyDuration", 15) / 5);
            lullabyDurationText.setText(getResources().getString(R.string.str_lullaby_duration).replace("xxx",
                    String.valueOf(preferences.getInt("lullabyDuration", 15))));
        }

        // List image options
        ArrayList<String> imageTitles = new ArrayList<>();
        // Picture titles are added in the same order as imageFiles below, and onCreate pairs the
        // two lists by index.
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_beach));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_canyon));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_leaves));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_neighborhood));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_newyork));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_palm));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_earth));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_sky));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_sunrise));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_tree));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_island));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_winter));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_red));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_yellow));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_green));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_blue));
        imageTitles.add(getBaseContext().getResources().getString(R.string.str_image_white));

        ArrayList<String> imageFiles = new ArrayList<>();
        // These strings are returned unchanged as the "path" extra when a built-in picture is
        // chosen.
        imageFiles.add("///android_asset/beach.jpg");
        imageFiles.add("///android_asset/canyon.jpg");
        imageFiles.add("///android_asset/leaves.jpg");
        imageFiles.add("///android_asset/neighborhood.jpg");
        imageFiles.add("///android_asset/newyork.jpg");
        imageFiles.add("///android_asset/palm.jpg");
        imageFiles.add("///android_asset/earth.jpg");
        imageFiles.add("///android_asset/sky.jpg");
        imageFiles.add("///android_asset/sunrise.jpg");
        imageFiles.add("///android_asset/tree.jpg");
        imageFiles.add("///android_asset/island.jpg");
        imageFiles.add("///android_asset/winter.jpg");
        imageFiles.add("///android_asset/red.jpg");
        imageFiles.add("///android_asset/yellow.jpg");
        imageFiles.add("///android_asset/green.jpg");
        imageFiles.add("///android_asset/blue.jpg");
        imageFiles.add("///android_asset/white.jpg");

        // Add sound items
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_airconditioning));
        // Titles follow the same order as natureSoundFiles; the alarm-clock entry is added to both
        // lists only outside lullaby mode, which keeps their sizes equal.
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_angels));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_birds));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_crickets));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_fire));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_fishtank));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_rainstorm));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_relaxation));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_restaurant));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_rooster));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_seashore));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_train));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_creek));
        natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_dreaming));
        if (!lullabyMode)
            natureSoundTitles.add(getBaseContext().getResources().getString(R.string.str_nature_sound_alarmclock));
        // Bare names without extension; onItemsLoaded adds ".mp3" when it opens one as an asset.
        natureSoundFiles.add("airconditioning");
        natureSoundFiles.add("angels");
        natureSoundFiles.add("birds");
        natureSoundFiles.add("crickets");
        natureSoundFiles.add("fire");
        natureSoundFiles.add("fishtank");
        natureSoundFiles.add("rainstorm");
        natureSoundFiles.add("relaxation");
        natureSoundFiles.add("restaurant");
        natureSoundFiles.add("rooster");
        natureSoundFiles.add("seashore");
        natureSoundFiles.add("train");
        natureSoundFiles.add("creek");
        natureSoundFiles.add("dreaming");
        if (!lullabyMode)
            natureSoundFiles.add("alarmclock");
        // Build the music, system and nature sound adapters
        if (!mediaType.equals("image")) {
            // mediaType is switched for a moment because loadMediaItems reads it to choose what to
            // load; the caller's type is put back once all three audio adapters are built.
            String oldMediaType = mediaType;
            mediaType = "music";
            // In music mode loadMediaItems stops after 20 rows, so this first music list holds at
            // most 20 entries until onItemsLoaded supplies musicItems.
            currentItems = loadMediaItems();
            for (Map.Entry<String, String> entry : currentItems.entrySet()) {
                // Each entry becomes "key:::path", the form returnSelection splits on the first
                // ":::".
                items.add(entry.getKey() + ":::" + entry.getValue());
            }
            if (oldMediaType.equals("music")) {
                // The scroll bar stays hidden in music mode until setMusicAdapter turns it back
                // on.
                listView.setVerticalScrollBarEnabled(false);
            }
            musicAdapter = new AudioListAdapter(this, "music", items, this);
            new MusicLoadTask().execute(this);
            // Ringtone keys have the form "id;;;title", as built in loadMediaItems.
            mediaType = "system";
            currentItems = loadMediaItems();
            items.clear();
            for (Map.Entry<String, String> entry : currentItems.entrySet()) {
                items.add(entry.getKey() + ":::" + entry.getValue());
            }
            systemAdapter = new AudioListAdapter(this, "system", items, this);
            items.clear();
            // Nature sound entries are "title:::file", pairing the two parallel lists by index.
            for (int i = 0; i < natureSoundTitles.size(); i++) {
                String item = natureSoundTitles.get(i) + ":::" + natureSoundFiles.get(i);
                items.add(item);
            }
            soundAdapter = new AudioListAdapter(this, "sound", items, this);
            mediaType = oldMediaType;
        } else {
            // For pictures only the device's stored images are loaded, unless lullaby mode makes
            // the load query audio.
            currentItems = loadMediaItems();
        }
        // The picture list shows the built-in pictures first, then every image from currentItems.
        if (mediaType.equals("image")) {
            items.clear();
            for (int i = 0; i < imageTitles.size(); i++) {
                String item = imageTitles.get(i) + ":::" + imageFiles.get(i);
                items.add(item);
            }
            for (Map.Entry<String, String> entry : currentItems.entrySet()) {
                items.add(entry.getKey() + ":::" + entry.getValue());
            }
            imageAdapter = new SongAdapter(context, items);
        }
        // Music is installed later, by the music button's click or by setMusicAdapter.
        if (!mediaType.equals("music")) {
            refreshList();
        }
        listView.setTextFilterEnabled(true);
        listView = getListView();
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence searchText, int start, int before, int count) {
                // Typing one character gives count 1 and before 0, a difference of 1; replacing
                // one character with another gives 0 and is ignored unless skipNextFilter is set.
                boolean characterAddedOrRemoved = Math.abs(count - before) >= 1;
                if (!skipNextFilter) {
                    if (!characterAddedOrRemoved) {
                        return;
                    }
                } else {
                    // skipNextFilter is consumed by a single call.
                    skipNextFilter = false;
                }
                switch (mediaType) {
                    case "image":
                        imageAdapter.getFilter().filter(searchText);
                        imageAdapter.notifyDataSetChanged();
                        break;
                    case "sound":
                        soundAdapter.getFilter().filter(searchText);
                        // Filtering the sound list also clears its playing marker.
                        soundAdapter.setMusicPlaying(false);
                        soundAdapter.setPlayingPosition(-1);
                        soundAdapter.notifyDataSetChanged();
                        break;
                    case "system":
                        systemAdapter.getFilter().filter(searchText);
                        systemAdapter.notifyDataSetChanged();
                        break;
                    case "music":
                        // No music adapter exists when the screen was opened for pictures.
                        if (musicAdapter != null) {
                            musicAdapter.getFilter().filter(searchText);
                            musicAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText calls the watcher straight away, so this runs for the text written by
                // onItemsLoaded.
                if (hideKeyboardPending) {
                    hideKeyboardPending = false;
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    searchEditText.clearFocus();
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });
        // Each source button clears the preview, sets mediaType and the shared store's type,
        // records the choice in lullaby mode, swaps the adapter, shows itself at full opacity with
        // the other two at half, and empties the search box.
        natureSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewPosition = -1;
                soundAdapter.setPlayingPosition(-1);
                mediaType = "sound";
                // Save as current selection
                SleepStore.getInstance().alarmType = "sound";
                if (getIntent().hasExtra("lullaby")) {
                    // Stored choices: 0 nature sound, 1 music, 2 ringtone; onCreate reads them
                    // back on the next lullaby start.
                    preferences.edit().putInt("soundTypeSelection", 0).apply();
                }
                refreshList();
                natureSoundButton.setAlpha(1F);
                musicButton.setAlpha(0.5F);
                ringtoneButton.setAlpha(0.5F);
                clearSearch(PlayListImageSoundActivity.this);
            }
        });
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewPosition = -1;
                musicAdapter.setPlayingPosition(-1);
                mediaType = "music";
                // Save as current selection
                SleepStore.getInstance().alarmType = "music";
                if (getIntent().hasExtra("lullaby")) {
                    preferences.edit().putInt("soundTypeSelection", 1).apply();
                }
                // Without a music adapter the click only records the choice and leaves the list as
                // it is.
                if (musicAdapter == null)
                    return;
                refreshList();
                musicButton.setAlpha(1F);
                natureSoundButton.setAlpha(0.5F);
                ringtoneButton.setAlpha(0.5F);
                clearSearch(PlayListImageSoundActivity.this);
            }
        });
        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewPosition = -1;
                systemAdapter.setPlayingPosition(-1);
                mediaType = "system";
                // Save as current selection
                SleepStore.getInstance().alarmType = "system";
                if (getIntent().hasExtra("lullaby")) {
                    preferences.edit().putInt("soundTypeSelection", 2).apply();
                }
                refreshList();
                ringtoneButton.setAlpha(1F);
                natureSoundButton.setAlpha(0.5F);
                musicButton.setAlpha(0.5F);
                clearSearch(PlayListImageSoundActivity.this);
            }
        });
        // Show the source buttons unless picking a picture
        if (!mediaType.equals("image")) {
            buttonsLayout.setVisibility(View.VISIBLE);
            if (getIntent().hasExtra("lullaby")) {
                if (!restoringState) {
                    // The stored choice defaults to 1, music. Without saved state a stored 0 opens
                    // nature sounds here, and the switch further down opens the stored source
                    // again.
                    int selectionNumber = preferences.getInt("soundTypeSelection", 1);
                    if (selectionNumber == 0) {
                        // Initiate nature sound choice
                        natureSoundButton.performClick();
                    }
                }
            }
            if (!getIntent().hasExtra("lullaby")) {
                // Get originating source
                mediaType = getIntent().getStringExtra("type");
                // Open nature sound list by default
                if (mediaType.equals("sound") && !restoringState) {
                    natureSoundButton.performClick();
                }
                if (mediaType.equals("music")) {
                    musicButton.performClick();
                }
            }
        }
        if (getIntent().hasExtra("lullaby")) {
            // Every lullaby start, restored or not, opens the stored source, music by default.
            int selectionNumber = preferences.getInt("soundTypeSelection", 1);
            // Open selected source
            switch (selectionNumber) {
                case 0:
                    natureSoundButton.performClick();
                    break;
                case 1:
                    musicButton.performClick();
                    break;
                case 2:
                    ringtoneButton.performClick();
                    break;
            }
        }
        // After recreation with a playback offset, only the ringtone and nature sound lists have
        // their previewed row highlighted and scrolled into view here; music is resumed in
        // onItemsLoaded once its items arrive.
        if (savedInstanceState != null) {  // Restore playing music
            playerPosition = savedInstanceState.getInt("playerPosition");
            if (!mediaType.equals("image")) {
                // Play music
                if (playerPosition != -1) {
                    mediaPlayer = new MediaPlayer();
                    playerType = savedInstanceState.getString("playerType");
                    playerPath = savedInstanceState.getString("playerPath");
                    previewPosition = savedInstanceState.getInt("previewPosition");
                    switch (mediaType) {
                        case "system":
                            // Posted so the selection is applied after the list has been laid out
                            // with the new adapter.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(previewPosition);
                                }
                            });
                            systemAdapter.setMusicPlaying(false);
                            systemAdapter.setPlayingPosition(previewPosition);
                            systemAdapter.notifyDataSetChanged();
                            break;
                        case "sound":
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(previewPosition);
                                }
                            });
                            soundAdapter.setMusicPlaying(false);
                            soundAdapter.setPlayingPosition(previewPosition);
                            soundAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stops the active audio adapter's playback and releases this activity's own player, if one
     * was created.
     */
    public void onDestroy() {
        super.onDestroy();
        if (listView != null) {
            if (!mediaType.equals("image")) {
                ((AudioListAdapter) listView.getAdapter()).stopPlayback();
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * For each saved value it prefers this activity's player when it is playing, else asks the
     * adapter of the active source, falling back to the ringtone adapter and finally to -1 or an
     * empty string when no adapter exists, as in picture mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        searchEditText.clearFocus();
        // These locals shadow the fields of the same names; only the bundle receives them.
        int previewPosition;
        int playbackPosition;
        String playerType;
        String playerPath;
        if (mediaType.equals("music") && musicAdapter != null) {
            previewPosition = musicAdapter.getPlayingPosition();
        } else if (mediaType.equals("sound") && soundAdapter != null) {
            previewPosition = soundAdapter.getPlayingPosition();
        } else {
            if (systemAdapter == null) {
                previewPosition = -1;
            } else {
                previewPosition = systemAdapter.getPlayingPosition();
            }
        }
        outState.putInt("previewPosition", previewPosition);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // A playing player reports its position in milliseconds, which onItemsLoaded later
            // passes to seekTo.
            playbackPosition = mediaPlayer.getCurrentPosition();
        } else if (mediaType.equals("music") && musicAdapter != null) {
            playbackPosition = musicAdapter.getPlaybackPosition();
        } else if (mediaType.equals("sound") && soundAdapter != null) {
            playbackPosition = soundAdapter.getPlaybackPosition();
        } else {
            if (systemAdapter != null) {
                playbackPosition = systemAdapter.getPlaybackPosition();
            } else {
                playbackPosition = -1;
            }
        }
        outState.putInt("playerPosition", playbackPosition);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playerType = this.playerType;
        } else if (mediaType.equals("music") && musicAdapter != null) {
            playerType = musicAdapter.audioType;
        } else if (mediaType.equals("sound") && soundAdapter != null) {
            playerType = soundAdapter.audioType;
        } else {
            if (systemAdapter == null) {
                playerType = "";
            } else {
                playerType = systemAdapter.audioType;
            }
        }
        outState.putString("playerType", playerType);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playerPath = this.playerPath;
        } else if (mediaType.equals("music") && musicAdapter != null) {
            playerPath = musicAdapter.getCurrentSource();
        } else if (mediaType.equals("sound") && soundAdapter != null) {
            playerPath = soundAdapter.getCurrentSource();
        } else {
            if (systemAdapter == null) {
                playerPath = "";
            } else {
                playerPath = systemAdapter.getCurrentSource();
            }
        }
        outState.putString("playerPath", playerPath);
        // onCreate reads this back into searchString, and onItemsLoaded writes it into the box.
        outState.putString("searchString", searchEditText.getText().toString());
        if (mediaPlayer != null) {
            // The player is stopped only after its position, type and path have been captured
            // above.
            mediaPlayer.stop();
        }
        super.onSaveInstanceState(outState);
    }

    public void setPreviewPosition(int previewPosition) {
        this.previewPosition = previewPosition;
    }

    /**
     * position indexes the filtered list currently shown, not the full list. The result always
     * carries RESULT_OK, even if no title or path was found for the row.
     */
    public final void returnSelection(int position) {
        Intent intent = new Intent();
        switch (mediaType) {
            case "image":
                // Splitting with a limit of 2 breaks only at the first ":::", so a path that
                // contains ":::" stays whole.
                String title = imageAdapter.filteredItems.get(position).toString().split(":::", 2)[0];
                String path = imageAdapter.filteredItems.get(position).toString().split(":::", 2)[1];
                intent.putExtra("title", title);
                intent.putExtra("path", path);
                break;
            case "music":
                // Keys are unique in the map, so at most one entry matches the tapped title; no
                // match leaves the intent without extras.
                for (Map.Entry<String, String> entry : currentItems.entrySet()) {
                    if (entry.getKey().equals(musicAdapter.visibleItems.get(position).toString().split(":::", 2)[0])) {
                        intent.putExtra("title", entry.getKey());
                        intent.putExtra("path", entry.getValue());
                    }
                }
                break;
            case "system":
                for (Map.Entry<String, String> entry : currentItems.entrySet()) {
                    // The tapped key is "id;;;title": the title extra is the part after ";;;", and
                    // the path is the ringtone cursor's URI with the id appended, so a base U and
                    // key "42;;;Chime" give U/42.
                    if (entry.getKey().equals(systemAdapter.visibleItems.get(position).toString().split(":::", 2)[0])) {
                        intent.putExtra("title", entry.getKey().split(";;;", 2)[1]);
                        Uri baseUri = Uri.parse(entry.getValue());
                        Uri newUri = Uri.withAppendedPath(baseUri, "" + entry.getKey().split(";;;", 2)[0]);
                        intent.putExtra("path", newUri.toString());
                    }
                }
                break;
            case "sound":
                // The file name is written as the title first, then replaced by the matching
                // display title when a nature sound file equals it.
                intent.putExtra("title", soundAdapter.visibleItems.get(position).split(":::", 2)[1]);  // Item path
                for (int i = 0; i < natureSoundFiles.size(); i++) {
                    if (natureSoundFiles.get(i).equals(soundAdapter.visibleItems.get(position).split(":::", 2)[1])) {
                        intent.putExtra("title", natureSoundTitles.get(i));  // Item title
                    }
                }
                // Marks the result as a built-in nature sound rather than a file or content path.
                intent.putExtra("sound", "yes");
                // The path is found by looking up the tapped title's index in natureSoundTitles
                // and reading the same index in natureSoundFiles.
                intent.putExtra("path", natureSoundFiles.get(natureSoundTitles.indexOf(soundAdapter.visibleItems.get(position).split(":::", 2)[0])));
                break;
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Builds a key-to-path map in cursor order. Ringtones use "id;;;title" keys with the cursor's
     * URI column as value. Every other load queries the media store, audio for music or lullaby
     * mode and images otherwise, keyed by "artist - title" or by image title.
     */
    public LinkedHashMap<String, String> loadMediaItems() {  // Load media items
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        Cursor cursor;
        if (mediaType.equals("system")) {  // System sound
            RingtoneManager ringtoneMgr = new RingtoneManager(context);
            cursor = ringtoneMgr.getCursor();
            while (cursor.moveToNext()) {
                items.put(cursor.getString(0) + ";;;" + cursor.getString(1), cursor.getString(2));
            }
        } else {
            // In lullaby mode every non-ringtone load queries audio, whatever mediaType says.
            cursor = getContentResolver().query(
                    mediaType.equals("music") || lullabyMode ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mediaType.equals("music") || lullabyMode ? new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA}
                            : new String[]{MediaStore.Images.Media.TITLE, MediaStore.Audio.Media.DATA}, null, null, null);
            int musicCount = 0;
            while (cursor.moveToNext()) {
                if (mediaType.equals("music") || lullabyMode) {
                    musicCount++;
                    // Two tracks with the same artist and title share one key, so the later path
                    // replaces the earlier one while the entry keeps its first place in the order.
                    items.put(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)) + " - " + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                    // Only music loads stop after 20 rows; lullaby loads of other types read every
                    // row.
                    if (mediaType.equals("music") && musicCount == 20)
                        break;
                } else {
                    // Images with equal titles also collapse into a single entry.
                    items.put(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                }
            }
        }
        cursor.close();
        return items;
    }

    /**
     * Converts the touch's screen coordinates into list coordinates, then hit-tests each visible
     * child. With the list at screen (0, 200) a touch at (50, 350) becomes (50, 150). The matching
     * child's adapter position is returned, or -1 when the touch falls between or below the rows.
     */
    public int getPositionForEvent(MotionEvent event) {  // Get list position for touch
        Rect rc = new Rect();
        int listChildCount = listView.getChildCount();
        int[] listCoords = new int[2];
        listView.getLocationOnScreen(listCoords);
        int x = (int) event.getRawX() - listCoords[0];
        int y = (int) event.getRawY() - listCoords[1];
        View clickedView = null;
        for (int i = 0; i < listChildCount; i++) {
            View listItem = listView.getChildAt(i);
            listItem.getHitRect(rc);
            if (rc.contains(x, y)) {
                clickedView = listItem;
                break;
            }
        }
        if (clickedView != null) {
            event.getRawX();
            return listView.getPositionForView(clickedView);
        } else {
            return -1;
        }
    }

    /**
     * Replaces the music adapter; when music is the active source it installs the new adapter at
     * once and shows the scroll bar that onCreate hid.
     */
    public void setMusicAdapter(AudioListAdapter musicAdapter) {
        this.musicAdapter = musicAdapter;
        if (mediaType.equals("music")) {
            refreshList();
            listView.setVerticalScrollBarEnabled(true);
        }
    }

    /**
     * Stores the music map and applies any saved search text once. When music is active and a
     * playback offset was saved, it rebuilds the player on the saved path, loops it, seeks to the
     * offset and highlights the saved row.
     */
    public void onItemsLoaded(LinkedHashMap<String, String> result) {
        if (searchString != null && !searchString.equals("")) {
            // Both flags must be set before setText, because setText runs the text watcher at
            // once.
            hideKeyboardPending = true;
            skipNextFilter = true;
            searchEditText.setText(searchString);
            searchString = "";
        }
        musicItems = result;
        if (mediaType.equals("music")) {
            currentItems = result;
        }
        if (mediaType.equals("music")) {
            if (playerPosition != -1) {
                if (mediaPlayer != null) {
                    // A player left over from an earlier restore is released before a new one
                    // replaces it.
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setLooping(true);
                    Uri uri;
                    switch (mediaType) {
                        case "system":  // Play ringtone
                            uri = Uri.parse(playerPath);
                            mediaPlayer.setDataSource(context, uri);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            break;
                        case "music":  // Play audio
                            try {
                                // A path that cannot be opened finishes the screen without setting
                                // a result, so the caller gets a cancelled result.
                                mediaPlayer.setDataSource(this.playerPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                finish();
                                return;
                            }
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            break;
                        case "sound":  // Play nature sound
                            AssetFileDescriptor afd = context.getAssets().openFd(this.playerPath + ".mp3");
                            SoundHelper.loadSound(afd, false);
                            afd.close();
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // Runs after the try block, which returns early when setDataSource or prepare
                // failed.
                mediaPlayer.seekTo(playerPosition);  // Continue playback where left off
                // Highlights the previewed row in the music list and scrolls to it.
                musicAdapter.setPlayingPosition(previewPosition);
                setSelection(previewPosition);
            }
        }
    }

    /**
     * Emptying the text runs the watcher, which filters the active list with an empty string; the
     * keyboard is then hidden if any view still has focus.
     */
    public static void clearSearch(PlayListImageSoundActivity host) {
        if (host.searchEditText != null) {
            host.searchEditText.setText("");
            host.searchEditText.clearFocus();
        }
        if (host.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(host.getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    /**
     * Returns the on-screen child for a visible position; with the first visible position 10 and 4
     * children, position 12 gives child 2. Any other position gets a fresh view built by the
     * adapter, which is not attached to the list, so changes to it do not show on screen.
     */
    public View getViewForPosition(int position, ListView listView) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = firstVisiblePosition + listView.getChildCount() - 1;
        if (position < firstVisiblePosition || position > lastVisiblePosition) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            return listView.getChildAt(position - firstVisiblePosition);
        }
    }
}
