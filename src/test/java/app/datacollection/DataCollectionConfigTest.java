/*
 * Checks the order in which DataCollectionConfig decides whether data collection is on. With
 * nothing set it is enabled, the manifest meta-data flag applies when no preference is stored, and
 * a stored preference under the same key wins over the meta-data.
 */
package app.datacollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionConfigTest {

    private static final String KEY = "firebase_data_collection_default_enabled";
    private final Context context = RuntimeEnvironment.getApplication();

    private void setMetaData(boolean enabled) {
        Bundle metaData = new Bundle();
        metaData.putBoolean(KEY, enabled);
        // Writes the flag straight into the package info held by the package manager shadow, as if
        // the manifest had declared it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void defaultsToEnabled() {
        assertTrue(new DataCollectionConfig(context, "app", null).dataCollectionEnabled.get());
    }

    @Test
    public void manifestMetaDataIsUsedWithoutAPreference() {
        setMetaData(false);
        assertFalse(new DataCollectionConfig(context, "app", null).dataCollectionEnabled.get());
    }

    @Test
    public void storedPreferenceWinsOverMetaData() {
        setMetaData(false);
        // The preferences file name ends with "app", the same name passed to the constructor;
        // commit writes it before the config is built.
        context.getSharedPreferences("com.google.firebase.common.prefs:app", 0).edit().putBoolean(KEY, true).commit();
        assertTrue(new DataCollectionConfig(context, "app", null).dataCollectionEnabled.get());
    }
}
