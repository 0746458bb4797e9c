/*
 * Robolectric tests that reach the picker of sounds and pictures (PlayListImageSoundActivity) the
 * way a user does, from the sleep tab's lullaby box or from the options screen's background
 * button, and then use its tabs, search box, play buttons and row taps. The media queries of the
 * picker and of RingtoneManager are answered by a content provider registered under the "media"
 * authority, so the row counts are fixed. setUp clears static state, builds MainActivity, and
 * makes the picker's load task run inline. The helpers open the picker with the intent the
 * launcher started, find rows by adapter position, and idle the main looper after each action so
 * that list changes land before the asserts. Each chosen result is passed back to the launching
 * activity with receiveResult, so the test can check what that activity stores.
 */
package com.briteria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.alarm.list.AudioListAdapter;
import app.sleep.alarm.SleepStore;
import app.util.SoundHelper;

import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayListImageSoundActivityTest {

    /** The device's media store: 25 songs ("Band - Song n"), 2 pictures and 2 ringtones. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds a MatrixCursor over exactly the requested projection. The first path segment
         * ("internal" or "external") and whether the path contains "images" decide the row count
         * and the title prefix.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean internal = uri.getPathSegments().get(0).equals("internal");
            boolean images = uri.getPath().contains("images");
            // RingtoneManager asks for internal ringtones and for external ones with a selection.
            int count = images || internal ? 2 : selection != null ? 0 : 25;
            for (int i = 1; i <= count; i++) {
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    String column = projection[k];
                    // Each column is filled by its name, and _id is the 1-based row number, so row
                    // 2 holds _id 3 and "/sdcard/song3". Any column not named here gets the
                    // query's uri string, so no cell is left null.
                    row[k] = column.equals("_id") ? (Object) i
                            : column.equals("title") ? (images ? "Photo " : internal ? "Bell " : "Song ") + i
                            : column.equals("artist") ? "Band"
                            : column.equals("_data") ? "/sdcard/" + (images ? "photo" : "song") + i
                            : uri.toString();
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        /**
         * The write operations do nothing and report no change; the tests only read from this
         * provider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * MainActivity is built visible in setUp, and clickLullaby reads the next activity it started
     * for a result.
     */
    MainActivity main;

    @Before
    public void setUp() {
        // These statics would otherwise carry an earlier test's store singleton, its loaded sounds
        // or its playing flag into this test.
        SleepStore._object = null;
        SoundHelper.releaseSounds();
        AudioListAdapter.musicPlaying = false;
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() runs create, start and resume, and visible() attaches the window so that rows
        // get laid out and can take clicks and touches.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // the picker's MusicLoadTask runs at once, so the list is whole when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The sleep tab's lullaby box opens the picker, as the user does. */
    ShadowActivity.IntentForResult clickLullaby() {
        // Unchecked first so that the click always turns the box on, whatever state an earlier
        // preference left it in.
        main.sleepFragment.lullabyBox.setChecked(false);
        main.sleepFragment.lullabyBox.performClick();
        // The returned request holds the picker's intent. The caller needs it both to open the
        // picker and to deliver the picker's result back to main.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static PlayListImageSoundActivity open(Intent intent) {
        PlayListImageSoundActivity picker = Robolectric.buildActivity(PlayListImageSoundActivity.class, intent).setup().visible().get();
        // Idling lets the work posted during creation, including the load task's result, reach the
        // list before the caller counts its rows.
        ShadowLooper.idleMainLooper();
        return picker;
    }

    static View row(PlayListImageSoundActivity picker, int position) {
        ListView list = picker.getListView();
        // getChildAt indexes visible children, not adapter positions, so the first visible
        // position is subtracted; for example, position 18 with row 16 at the top gives child 2. A
        // position off screen yields null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String title(PlayListImageSoundActivity picker, int position) {
        return ((TextView) row(picker, position).findViewById(R.id.tvTrack)).getText().toString();
    }

    /** A finger lifted where it went down on a row. */
    static void tap(PlayListImageSoundActivity picker, int position) {
        View row = row(picker, position);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // Both events land on the centre of the row, 50 ms apart. The ListView treats this as a
        // tap on that row, not as a scroll or a long press.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        picker.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.getListView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tab(View button) {
        button.performClick();
        // Idling runs whatever the click posted, so the new tab's adapter is in place before the
        // test reads the list.
        ShadowLooper.idleMainLooper();
    }

    static void search(PlayListImageSoundActivity picker, String text) {
        // setText fires the text watchers; idling lets any filtering they post finish before the
        // count is read.
        picker.searchEditText.setText(text);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lullabyPickerShowsThreeTabsAndReturnsANatureSound() {
        // The request is kept because its intent is needed again to hand the result to main.
        ShadowActivity.IntentForResult request = clickLullaby();
        PlayListImageSoundActivity picker = open(request.intent);

        // Music is the first tab in lullaby mode: 20 songs at once, the other 5 from MusicLoadTask.
        assertEquals(View.VISIBLE, picker.buttonsLayout.getVisibility());
        assertEquals(25, picker.getListAdapter().getCount());
        tab(picker.ringtoneButton);
        // Only the two internal bells are listed, because RingtoneManager's external query carries
        // a selection and the provider returns no rows for it.
        assertEquals(2, picker.getListAdapter().getCount());
        assertEquals("Bell 1", title(picker, 0));
        tab(picker.natureSoundButton);
        // 14 nature sounds: the alarm clock is left out of lullabies.
        assertEquals(14, picker.getListAdapter().getCount());
        assertEquals("Nature sound birds", title(picker, 2));

        // Moving the seek bar saves the value at once; 15 is only getInt's default for a missing
        // key, so reading 30 proves the write happened.
        picker.lullabyDurationSeekBar.setProgress(6);
        assertEquals(30, picker.preferences.getInt("lullabyDuration", 15));
        assertEquals("Lullaby duration: 30 min", picker.lullabyDurationText.getText().toString());

        // Tapping a nature row picks it: the picker sets RESULT_OK and finishes with the title,
        // the sound's bare name as "path", and the "sound" extra.
        tap(picker, 2);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Nature sound birds", result.getStringExtra("title"));
        assertEquals("birds", result.getStringExtra("path"));
        assertEquals("yes", result.getStringExtra("sound"));

        // Delivering the result to main as though the picker had returned checks that the sleep
        // tab saves the path under lullabySound and shows the title on the box.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("birds", main.getSharedPreferences("sleep", Context.MODE_PRIVATE).getString("lullabySound", null));
        assertEquals("Nature sound birds", main.sleepFragment.lullabyBox.getText().toString());
    }

    @Test
    public void playButtonPreviewsSoundsMusicAndRingtones() throws Exception {
        PlayListImageSoundActivity picker = open(clickLullaby().intent);
        tab(picker.natureSoundButton);

        // A bundled sound plays from its asset through SoundHelper; a second tap stops it.
        row(picker, 2).findViewById(R.id.ibPlay).performClick();
        // The pool exists while a bundled sound plays, and the second tap on the same button
        // releases it back to null.
        assertNotNull(SoundHelper.soundPool);
        assertEquals(2, picker.soundAdapter.getPlayingPosition());
        row(picker, 2).findViewById(R.id.ibPlay).performClick();
        assertNull(SoundHelper.soundPool);

        // ShadowMediaPlayer prepares only the sources it has media info for. Row 2 of the music
        // tab is "/sdcard/song3", so that source gets 60 s of audio before its play button is
        // clicked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/song3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        tab(picker.musicButton);
        row(picker, 2).findViewById(R.id.ibPlay).performClick();
        assertTrue(picker.musicAdapter.mediaPlayer.isPlaying());
        assertEquals("/sdcard/song3", picker.musicAdapter.getCurrentSource());

        Uri bell = Uri.parse("content://media/internal/audio/media/1");
        // Bell 1 is the internal row with _id 1. Its content uri is registered with the context,
        // because that is how a content source is given to MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(picker, bell), new ShadowMediaPlayer.MediaInfo(3000, 0));
        tab(picker.ringtoneButton);
        // Switching tabs alone stops the music preview, before any ringtone is played.
        assertFalse(picker.musicAdapter.mediaPlayer.isPlaying());
        row(picker, 0).findViewById(R.id.ibPlay).performClick();
        assertTrue(picker.systemAdapter.mediaPlayer.isPlaying());
        assertEquals(bell.toString(), picker.systemAdapter.getCurrentSource());
    }

    @Test
    public void turningThePickerWhenThePlayingSongIsGoneClosesIt() {
        // song3 is playable at first, so row 2's preview starts normally before the recreate.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/song3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<PlayListImageSoundActivity> picker = Robolectric.buildActivity(PlayListImageSoundActivity.class, clickLullaby().intent).setup().visible();
        // The same steps as open(), but the controller is kept so the activity can be recreated
        // later.
        ShadowLooper.idleMainLooper();
        row(picker.get(), 2).findViewById(R.id.ibPlay).performClick();
        // From now on, preparing song3 throws IOException, so the rebuilt picker cannot resume the
        // song that was playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/song3"), new IOException());
        // recreate tears the activity down and builds it again from its saved state, as a rotation
        // does.
        picker.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void searchMatchesWordPrefixesAndStopsThePreview() {
        PlayListImageSoundActivity picker = open(clickLullaby().intent);
        // Row 0 of the music tab is "/sdcard/song1", so it needs media info before its play button
        // works.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/song1"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(picker, 0).findViewById(R.id.ibPlay).performClick();
        assertTrue(picker.musicAdapter.mediaPlayer.isPlaying());

        // Each word must start a word of the row: "so 2" is Song 2 and Song 20..25.
        search(picker, "so 2");
        assertEquals(7, picker.getListAdapter().getCount());
        // Changing the search text also stops the preview that was playing.
        assertFalse(picker.musicAdapter.mediaPlayer.isPlaying());
        // An empty search brings back all 25 songs.
        search(picker, "");
        assertEquals(25, picker.getListAdapter().getCount());

        tab(picker.natureSoundButton);
        // Among the nature sounds, only "birds" has a word starting with "bi".
        search(picker, "bi");
        assertEquals(1, picker.getListAdapter().getCount());
        assertEquals("Nature sound birds", title(picker, 0));
    }

    @Test
    public void backgroundPickerListsPicturesWithThumbnailsAndReturnsOne() throws Exception {
        // The options box opens OptionsActivity with a plain start, not for a result, so the test
        // builds that activity from the intent by hand.
        main.sleepFragment.optionsBox.performClick();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        options.changeBackgroundButton.performClick();
        // The background button starts the picker for a result; that request is kept to return the
        // chosen picture to options.
        ShadowActivity.IntentForResult request = shadowOf(options).getNextStartedActivityForResult();
        PlayListImageSoundActivity picker = open(request.intent);

        // 17 bundled pictures, then the device's.
        assertEquals(View.GONE, picker.buttonsLayout.getVisibility());
        // 17 + 2 = 19 rows, so item 18 is the device's second photo. Each item joins the title and
        // the _data path with ":::".
        assertEquals(19, picker.getListAdapter().getCount());
        assertEquals("Photo 2:::/sdcard/photo2", picker.getListAdapter().getItem(18));
        ImageView thumbnail = row(picker, 1).findViewById(R.id.ivPreview);
        // Thumbnails are loaded on a background thread, so the loop alternates real sleeps with
        // looper time, up to 100 rounds of about 10 ms each, until row 1 gets its drawable.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(thumbnail.getDrawable());
        // Rows share one Picasso: scrolling through the list starts no loader per row.
        long loaders = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
        // Selecting position 18 scrolls to the last row, so more rows are bound and load their
        // thumbnails.
        picker.getListView().setSelection(18);
        ShadowLooper.idleMainLooper();
        assertEquals(loaders, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count());
        // Scrolls back so that row 1 is on screen again for the tap; row() returns null for rows
        // that are not visible.
        picker.getListView().setSelection(0);
        ShadowLooper.idleMainLooper();

        tap(picker, 1);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Image canyon", result.getStringExtra("title"));
        // A bundled picture comes back as an asset path, not as a file on the device.
        assertEquals("///android_asset/canyon.jpg", result.getStringExtra("path"));
        // OptionsActivity stores the chosen picture as "title:::path" under backgroundImage.
        shadowOf(options).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("Image canyon:::///android_asset/canyon.jpg",
                options.getSharedPreferences("sleep", Context.MODE_PRIVATE).getString("backgroundImage", null));
    }
}
