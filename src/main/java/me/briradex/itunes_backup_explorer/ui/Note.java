/*
 * Immutable record of a note's title, body text and modification date, all plain strings kept as
 * given.
 */
package me.briradex.itunes_backup_explorer.ui;

public class Note {
    public final String title;
    public final String text;
    public final String modificationDate;

    public Note(String title, String text, String modificationDate) {
        this.title = title;
        this.text = text;
        this.modificationDate = modificationDate;
    }
}
