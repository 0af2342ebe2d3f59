package com.belvodor.phwando.util.database;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class PrefBackup extends BackupAgentHelper {
    // An arbitrary string used within the BackupAgentHelper implementation to
    // identify the SharedPreference backup data that will be written to the
    // archive.
    static final String PREFS_BACKUP_KEY = "phwando";

    // Simply allocate a helper and install it
    public void onCreate() {
        // The file name must stay "phwando", the one PrefManager opens, or the backup would cover
        // a different preferences file.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                PrefBackup.PREFS);
        addHelper(PREFS_BACKUP_KEY, helper);
    }
    // The name of the SharedPreferences file
    static final String PREFS = "phwando";

}
