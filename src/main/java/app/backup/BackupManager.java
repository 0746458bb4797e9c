/*
 * Copies the app's database file between its private database path and a fixed folder on external
 * storage, in either direction, and reports the outcome with a toast. The singleton from
 * getInstance holds the last context, database name and copyFailed flag in public fields.
 * importDatabase and exportDatabase overwrite those fields on each call. Both run the same steps:
 * create the folder, check that external storage is writable, copy through file channels, then
 * show a success or failure message.
 */
package app.backup;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import app.database.SleepDatabase;

import com.briteria.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Silences the warning for the boolean returned by mkdir, which is ignored below.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class BackupManager {
    public Context context = null;
    public String databaseName = "";
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    public static BackupManager instance;
    /**
     * Reset to false at the start of each import or export and set only when the channel copy
     * throws an IOException, so after a call it tells whether that copy failed.
     */
    public boolean copyFailed = false;

    public synchronized static BackupManager getInstance() {
        if (instance == null) {
            instance = new BackupManager();
        }
        return instance;
    }

    /**
     * Restore the database from the backup copy in the external storage directory.
     *
     * @param context Context instance of the calling activity;
     *                needed for the database name and the messages shown.
     */
    public void importDatabase(Context context) {
        this.context = context;
        copyFailed = false;
        databaseName = SleepDatabase.getInstance(this.context).getDatabaseName();

        // 'if' is required to guarantee that the external directory exists.
        File f = new File(Environment.getExternalStorageDirectory() + "/BriteRia");
        // mkdir creates only the last path segment. If it fails, the problem surfaces later as an
        // exception when the backup file is opened.
        if (!f.exists()) {
            f.mkdir();
        }

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // When external storage is not writable, the method returns without copying and
            // without any message.
            if (sd.canWrite()) {
                String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + databaseName;
                String backupDBPath = "/BriteRia/" + databaseName;

                // getDatabasePath resolves the live database file, which the import overwrites in
                // place.
                File currentDB = context.getDatabasePath(databaseName);
                File backupDB = new File(sd, backupDBPath);

                FileChannel src = null;
                FileChannel dst = null;

                try {
                    src = new FileInputStream(backupDB).getChannel();
                    dst = new FileOutputStream(currentDB).getChannel();
                    // transferFrom writes src.size() bytes from position 0 of the destination, and
                    // FileOutputStream truncates the target on opening, so the result is an exact
                    // copy of the backup.
                    dst.transferFrom(src, 0, src.size());
                } catch (IOException e) {
                    // A missing backup file ends here as a FileNotFoundException, so it marks the
                    // import failed rather than reaching the generic catch.
                    copyFailed = true;
                } finally {
                    // The nested finally closes the destination even if closing the source throws.
                    // An IOException from close goes to the outer catch and is shown as raw
                    // exception text.
                    try {
                        if (src != null) {
                            src.close();
                        }
                    } finally {
                        if (dst != null) {
                            dst.close();
                        }
                    }
                }

                // Notify recovery success/failure.
                if (!copyFailed) {
                    Toast.makeText(this.context, this.context.getResources().getString(R.string.str_import_successful), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this.context, this.context.getResources().getString(R.string.str_import_failed), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // Catches everything else, including close failures, and shows the exception text
            // instead of a localized message.
            Toast.makeText(this.context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Export the current database to a backup copy
     * in the external storage directory.
     *
     * @param context Context instance of the calling activity;
     *                needed for the database name and the messages shown.
     */
    public void exportDatabase(Context context) {
        this.context = context;
        copyFailed = false;
        databaseName = SleepDatabase.getInstance(this.context).getDatabaseName();

        // 'if' is required to guarantee that the folder exist.
        File f = new File(Environment.getExternalStorageDirectory() + "/BriteRia");
        if (!f.exists()) {
            f.mkdir();
        }

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + databaseName;
                String backupDBPath = "/BriteRia/" + databaseName;

                // Here the live database file is the source, read while it stays in place.
                File currentDB = context.getDatabasePath(databaseName);
                File backupDB = new File(sd, backupDBPath);

                FileChannel src = null;
                FileChannel dst = null;

                try {
                    src = new FileInputStream(currentDB).getChannel();
                    // Opening the output stream truncates any earlier backup of the same name
                    // before the copy.
                    dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                } catch (IOException e) {
                    copyFailed = true;
                } finally {
                    try {
                        if (src != null) {
                            src.close();
                        }
                    } finally {
                        if (dst != null) {
                            dst.close();
                        }
                    }
                }

                // Notify export success/failure.
                if (!copyFailed) {
                    Toast.makeText(this.context, this.context.getResources().getString(R.string.str_export_successful), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this.context, this.context.getResources().getString(R.string.str_export_failed), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // Close failures and other exceptions land here and show their raw text.
            Toast.makeText(this.context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
