package app.util.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.dream.DreamRecord;
import app.sleep.alarm.SleepStore;

/**
 * Small shared helpers: string builders, single preference writes, a colour setter and the
 * stored alarm at an index.
 */
public final class TextBuilder {

    private TextBuilder() {
    }

    public static StringBuilder of(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder builder(String text) {
        return of(text);
    }

    public static StringBuilder newBuilder(String text) {
        return of(text);
    }

    public static StringBuilder beginWith(String text) {
        return of(text);
    }

    public static StringBuilder startKey(String key) {
        return of(key);
    }

    public static StringBuilder builderWith(String first, String second) {
        return of(first).append(second);
    }

    public static StringBuilder pathBuilder(String dir, String name) {
        return builderWith(dir, name);
    }

    public static StringBuilder startPath(String dir, String name) {
        return builderWith(dir, name);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putLong(SharedPreferences prefs, String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static void putPref(SharedPreferences prefs, String key, boolean value) {
        putBoolean(prefs, key, value);
    }

    public static void putPref(SharedPreferences prefs, String key, long value) {
        putLong(prefs, key, value);
    }

    /** Sets the background of the view to the colour resource. */
    public static void applyColor(Context context, int colorRes, View view) {
        view.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    /** The stored alarm at the index. */
    public static DreamRecord getRecord(int index) {
        return SleepStore.getInstance().getAlarms().get(index);
    }
}
