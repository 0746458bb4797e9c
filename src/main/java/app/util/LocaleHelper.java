/*
 * Keeps one chosen locale in a static field and applies it in the way each API level allows.
 * setLocale stores it and makes it the JVM default. applyLocaleToWrapper overrides a context
 * wrapper's configuration on API 17 and later, while applyLocaleToApplication updates the
 * application resources only below API 17. With a null locale, both apply methods do nothing.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public class LocaleHelper
{
  // ______ FIELDS ___________________________________________________
  public static Locale locale;

  // ______ METHODS __________________________________________________
  public static void setLocale(Locale locale)
  {
    LocaleHelper.locale = locale;
    if (LocaleHelper.locale != null)
    {
      Locale.setDefault(LocaleHelper.locale);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public static void applyLocaleToWrapper(ContextThemeWrapper wrapper)
  {
    if (locale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
      return;

    Configuration configuration = new Configuration();
    configuration.setLocale(locale);
    // applyOverrideConfiguration must run before the wrapper's resources are first used, or the
    // platform throws an IllegalStateException.
    wrapper.applyOverrideConfiguration(configuration);
  }

  public static void applyLocaleToApplication(Application application, Configuration configuration)
  {
    if (locale != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      // The incoming configuration is copied so that the caller's object is left unchanged.
      configuration = new Configuration(configuration);
      configuration.locale = locale;

      Resources resources = application.getBaseContext().getResources();
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
  }
}
