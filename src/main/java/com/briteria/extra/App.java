/*
 * Application subclass that, on start, opens the private "sleep" preferences, sets Roboto Medium
 * as the default font through Calligraphy, and applies the locale stored under "locale". If that
 * preference is missing, it falls back to the system language. On every configuration change the
 * locale is applied again, so the app keeps its chosen language.
 */
package com.briteria.extra;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.util.LocaleHelper;

import com.briteria.pro.R;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends Application {
	
	public SharedPreferences preferences = null;
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleHelper.applyLocaleToApplication(this, newConfig);
		LocaleHelper.setLocale(LocaleHelper.locale);
	}
	
	@Override
	public void onCreate() {
		// Read before super.onCreate, so the stored locale is available for the steps below.
		preferences = this.getSharedPreferences("sleep", Context.MODE_PRIVATE);
		
		// Create layout overwrite for setting a new font
		super.onCreate();		
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
			.setDefaultFontPath("fonts/Roboto-Medium.ttf")
			.setFontAttrId(R.attr.fontPath)
			.build()
		);	
						
		// Set the locale
		LocaleHelper.setLocale(new Locale(preferences.getString("locale", Resources.getSystem().getConfiguration().locale.getLanguage())));
		// Applies the locale to the base context's current configuration right after the stored
		// language is set.
		LocaleHelper.applyLocaleToApplication(this, this.getBaseContext().getResources().getConfiguration());
	}
	
}
