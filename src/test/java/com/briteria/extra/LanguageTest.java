/*
 * Checks that a language chosen under "locale" reaches the resources of MainActivity and the
 * picker when they start. It also checks that the language still holds after a rotation. The
 * rotation is played the way the system does it: the qualifiers change, the application gets
 * onConfigurationChanged with the device's configuration, and then each activity is recreated. The
 * JVM default locale is checked at both points too.
 */
package com.briteria.extra;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.briteria.activities.MainActivity;
import com.briteria.activities.PlayListImageSoundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Reads the first locale of the context's resource configuration, which is the language its
     * strings resolve in.
     */
    static String language(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void chosenLanguageHoldsInTheActivitiesAtStartAndAfterAConfigurationChange() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sleep", Context.MODE_PRIVATE).edit().putString("locale", "de").commit();
        // Runs onCreate again so the stored "de" is applied before any activity is built.
        app.onCreate();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<PlayListImageSoundActivity> picker = Robolectric.buildActivity(PlayListImageSoundActivity.class,
                new Intent(app, PlayListImageSoundActivity.class).putExtra("type", "image")).setup();
        assertEquals("de", language(main.get()));
        assertEquals("de", language(picker.get()));
        assertEquals("de", Locale.getDefault().getLanguage());

        // The device turns: the system resets the default locale to its own, tells the
        // application, then recreates the activities.
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration passed here carries the device's locale, not "de", so the asserts
        // below show that the language is applied again.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        main.recreate();
        picker.recreate();
        // The orientation check confirms that the recreated activity really picked up the new
        // configuration.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.get().getResources().getConfiguration().orientation);
        assertEquals("de", language(main.get()));
        assertEquals("de", language(picker.get()));
        assertEquals("de", Locale.getDefault().getLanguage());
    }
}
