package me.briradex.itunes_backup_explorer.api;

/**
 * Thrown when an encrypted backup is read before its keybag is unlocked with the password.
 */
public class NotUnlockedException extends Exception {
    public NotUnlockedException() {
        super("The backup is encrypted and has not been unlocked");
    }
}
