/*
 * Checked error when Manifest.plist or a file record cannot be read.
 */
package me.briradex.itunes_backup_explorer.api;

public class BackupReadException extends Exception {
    public BackupReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
