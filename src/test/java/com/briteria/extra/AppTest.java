/*
 * Checks that App.onCreate reads the "locale" value from the "sleep" preferences and applies it
 * both to LocaleHelper.locale and to the JVM's default locale.
 */
package com.briteria.extra;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.util.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void onCreateAppliesTheStoredLocale() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sleep", Context.MODE_PRIVATE).edit().putString("locale", "de").commit();

        // Called by hand a second time, because Robolectric already ran onCreate before the
        // preference held "de".
        app.onCreate();

        assertEquals("de", LocaleHelper.locale.getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());
    }
}
