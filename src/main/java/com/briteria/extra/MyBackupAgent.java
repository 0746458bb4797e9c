/*
 * Backup agent that registers the "sleep" preferences file under the helper key "prefBackup" for
 * platform backup.
 */
package com.briteria.extra;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
		super.onCreate();
			
		this.addHelper("prefBackup", new SharedPreferencesBackupHelper(this, "sleep"));
	}

}
