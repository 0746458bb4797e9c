/*
 * Works out whether Firebase data collection starts enabled for one named app instance and holds
 * that flag. The constructor picks an application context, switching to device protected storage
 * on API 24 and later when the given context is not already one. It then reads the preferences
 * file named after the instance and seeds dataCollectionEnabled from the stored preference, then
 * the manifest meta-data, then true.
 */
package app.datacollection;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.events.Publisher;

import java.util.concurrent.atomic.AtomicBoolean;

public class DataCollectionConfig {
    public final SharedPreferences prefs;
    public final Context appContext;
    public final AtomicBoolean dataCollectionEnabled;
    
    public DataCollectionConfig(Context context, String name, Publisher events) {
        this.appContext = (Build.VERSION.SDK_INT >= 24 && !ContextCompat.isDeviceProtectedStorage(context) ? getContentProviderContext(context) : context);
        // Preferences come from the passed context, not from appContext, while the meta-data
        // lookup uses appContext.
        this.prefs = context.getSharedPreferences("com.google.firebase.common.prefs:" + name, 0);
        boolean enabled = this.getIsDataCollectionByDefaultEnabled();
        // The AtomicBoolean lets other threads read and update the flag without locking.
        this.dataCollectionEnabled = new AtomicBoolean(enabled);
    }
    
    @TargetApi(24)
    private Context getContentProviderContext(Context context) {
        return context.createDeviceProtectedStorageContext();
    }
    
    // A stored preference wins over the manifest meta-data; both default to enabled.
    private boolean getIsDataCollectionByDefaultEnabled() {
        if (this.prefs.contains("firebase_data_collection_default_enabled")) {
            return this.prefs.getBoolean("firebase_data_collection_default_enabled", true);
        }
        
        try {
            PackageManager packageManager = this.appContext.getPackageManager();
            
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.appContext.getPackageName(), PackageManager.GET_META_DATA);
                
                // A missing meta-data bundle or key, or an unknown package, falls through to true.
                if (!(applicationInfo == null || applicationInfo.metaData == null) && applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
                    return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            ;
        }
        
        return true;
    }
}
