/*
 * Checked error when the Files table of Manifest.db cannot be queried.
 */
package me.briradex.itunes_backup_explorer.api;

public class DatabaseConnectionException extends Exception {
    public DatabaseConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
