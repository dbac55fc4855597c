/*
 * Checked error when a needed cipher or Mac algorithm is unavailable.
 */
package me.briradex.itunes_backup_explorer.api;

public class UnsupportedCryptoException extends Exception {
    public UnsupportedCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
