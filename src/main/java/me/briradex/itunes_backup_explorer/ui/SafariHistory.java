/*
 * Immutable record of one visited URL from the Safari history.
 */
package me.briradex.itunes_backup_explorer.ui;

public class SafariHistory {
    public final String url;

    public SafariHistory(String url) {
        this.url = url;
    }
}
