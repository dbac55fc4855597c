package me.briradex.itunes_backup_explorer.ui;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * The backup roots, kept in java.util.prefs under the key BackupRoots of this package's user
 * node, as paths joined by the path separator.
 */
public class PreferencesController {

    public static String[] getBackupRoots() {
        String roots = Preferences.userNodeForPackage(PreferencesController.class).get("BackupRoots", "");
        return roots.isEmpty() ? new String[0] : roots.split(File.pathSeparator);
    }
}
