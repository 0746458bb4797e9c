/*
 * Loads the device's audio library off the main thread and hands it to a
 * PlayListImageSoundActivity. doInBackground takes the activity from its first argument and
 * queries the MediaStore for each track's title, artist and file path. It keys each path by an
 * "artist - title" label and wraps a list adapter and that map in a MusicLoadResult. onPostExecute
 * then passes both to the activity on the main thread, using the activity field stored during the
 * background step.
 */
package app.badge;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.alarm.list.AudioListAdapter;

import com.briteria.activities.PlayListImageSoundActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MusicLoadTask extends AsyncTask {

    public PlayListImageSoundActivity activity = null;

    @Override
    public Object doInBackground(Object[] objects) {
        // The first argument must be the activity; it is kept in the field so onPostExecute can
        // reach it after the background step.
        activity = (PlayListImageSoundActivity) objects[0];

        // Insertion order keeps tracks in query order. Two tracks with the same artist and title
        // share one key, so the later path replaces the earlier one while the entry keeps its
        // first position.
        LinkedHashMap<String, String> nameToPath = new LinkedHashMap<>();

        ContentResolver resolver = activity.getContentResolver();

        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA // This gives the file path
        };

        Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
        );

        while (cursor.moveToNext()) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            String display = artist + " - " + title;
            nameToPath.put(display, path);
        }
        cursor.close();

        ArrayList<String> temp = new ArrayList<>();
        // each entry becomes "artist - title:::path"
        for (Map.Entry<String, String> entry : nameToPath.entrySet()) {
            temp.add(entry.getKey() + ":::" + entry.getValue());
        }

        // The adapter is built here on the worker thread and only attached to the activity in
        // onPostExecute.
        MusicLoadResult result = new MusicLoadResult(
                new AudioListAdapter(activity, "music", temp, activity),
                nameToPath
        );
        return result;
    }

    @Override
    public void onPostExecute(Object o) {
        super.onPostExecute(o);
        MusicLoadResult result = (MusicLoadResult) o;
        if (activity != null) {
            activity.setMusicAdapter(result.playlist);      // set adapter on main thread
            activity.onItemsLoaded(result.pathsByTitle);
        }
    }
    public class MusicLoadResult {
        public AudioListAdapter playlist;
        public LinkedHashMap<String, String> pathsByTitle;

        public MusicLoadResult(AudioListAdapter playlist, LinkedHashMap<String, String> pathsByTitle) {
            this.playlist = playlist;
            this.pathsByTitle = pathsByTitle;
        }
    }

}
