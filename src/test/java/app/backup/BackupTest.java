/*
 * Checks both backup paths. First, the manifest names MyBackupAgent, and its helper registered
 * under "prefBackup" backs up only the "sleep" preferences group. Second, the main screen's import
 * and export menu items copy the database file to a BriteRia folder on external storage and back.
 * The agent test reads the framework's private dispatcher fields through reflection. The file test
 * runs in a fixed order: an import with nothing exported yet, an export, and then an import after
 * the live database has changed.
 */
package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Environment;

import app.database.SleepDatabase;

import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

import com.briteria.extra.MyBackupAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static database instance so that no instance from an earlier test carries
        // over into this one.
        SleepDatabase.instance = null;
    }

    @Test
    public void theSystemsBackupAgentBacksUpTheSleepPreferences() {
        assertEquals(MyBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);
        // Reaches into private framework fields: the agent's backup dispatcher and its map from
        // key to helper.
        Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        SharedPreferencesBackupHelper helper = (SharedPreferencesBackupHelper) helpers.get("prefBackup");
        // Any extra or renamed preference group would make this array comparison fail.
        assertArrayEquals(new String[]{"sleep"}, ReflectionHelpers.getField(helper, "mPrefGroups"));
    }

    /** The main screen's menu copies the database to external storage and back. */
    @Test
    public void databaseIsExportedToAndImportedFromExternalStorage() throws Exception {
        File database = app.getDatabasePath("sleepData.db");
        File backup = new File(Environment.getExternalStorageDirectory(), "BriteRia/sleepData.db");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        shadowOf(main.get()).clickMenuItem(R.id.action_import);
        // No backup file exists at this point, so the first import must fail.
        assertEquals("Import failed", ShadowToast.getTextOfLatestToast());

        // Adds a marker table so the exported file can later be shown to restore it.
        SleepDatabase.getInstance(app).getWritableDatabase().execSQL("CREATE TABLE sd_01_01_2020_1 (id INTEGER)");
        // Closing first makes the file on disk complete before its raw bytes are read and compared
        // with the export.
        SleepDatabase.getInstance(app).close();
        byte[] exported = Files.readAllBytes(database.toPath());
        shadowOf(main.get()).clickMenuItem(R.id.action_export);
        assertEquals("Export successful", ShadowToast.getTextOfLatestToast());
        // The export must be a byte-for-byte copy of the database file.
        assertArrayEquals(exported, Files.readAllBytes(backup.toPath()));

        // With the table dropped, only a successful import can bring it back.
        SleepDatabase.getInstance(app).getWritableDatabase().execSQL("DROP TABLE sd_01_01_2020_1");
        shadowOf(main.get()).clickMenuItem(R.id.action_import);
        assertEquals("Import successful", ShadowToast.getTextOfLatestToast());
        // The marker table returns, which shows that the backup copy replaced the live file.
        assertEquals(true, SleepDatabase.getInstance(app).tableExists("sd_01_01_2020_1"));
    }
}
