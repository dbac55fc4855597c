/*
 * Reads the text messages of a backup. It finds sms.db among the HomeDomain records, has
 * DataRecoveryController.decryptToFile write it into a temporary copy, and queries that copy with
 * SQLite. Each row becomes a Message, with its date rendered in local time. The copy is deleted
 * when extraction ends, whether it succeeded or failed.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.briradex.itunes_backup_explorer.api.BackupFile;
import me.briradex.itunes_backup_explorer.api.ITunesBackup;

public class MessageExtractor {
    /**
     * Seconds from 1970-01-01 to 2001-01-01 UTC, where iOS counts its dates from.
     */
    private static final long IOS_EPOCH = 978307200L;
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The rows that DataRecoveryController.getMessageCount counts: messages with text or an
     * attachment, with the sender's handle and the first attachment's transfer name.
     */
    public static List<Message> extractMessages(ITunesBackup backup) throws Exception {
        // Directories are included, and of the matching paths the first in path order wins, so
        // Library/SMS/sms.db comes before Library/SMS/sms.db-wal.
        BackupFile smsFile = backup.queryDomainFiles(false, "HomeDomain").stream()
                .filter(x -> x.getRelativePath().contains("sms.db"))
                .findFirst()
                .orElse(null);
        List<Message> messages = new ArrayList<>();
        // With no sms.db record the result is an empty list, and no temporary file is made.
        if (smsFile == null) {
            return messages;
        }
        File tempFile = File.createTempFile("sms_", ".db");
        try {
            DataRecoveryController.decryptToFile(smsFile, backup, tempFile);
            // The left join keeps messages without a handle, whose address is then null.
            String sql = "SELECT m.text, m.date, m.is_from_me, h.id AS address, " +
                    "(SELECT aa.transfer_name FROM attachment aa WHERE aa.ROWID = (SELECT aj.attachment_id FROM message_attachment_join aj " +
                    "WHERE aj.message_id = m.ROWID)) AS attach_file " +
                    "FROM message m LEFT JOIN handle h ON m.handle_id = h.ROWID " +
                    "WHERE (m.text IS NOT NULL OR attach_file IS NOT NULL)";
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + tempFile.getAbsolutePath());
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()) {
                    // Since iOS 11 the date counts nanoseconds, before that seconds.
                    long date = rs.getLong("date");
                    // A seconds count stays below this for millennia, while any nanosecond count
                    // more than 100 seconds after 2001 exceeds it; 600000000000000000 becomes
                    // 600000000 seconds, which is 2020-01-06 10:40:00 UTC.
                    if (date > 100_000_000_000L) {
                        date /= 1_000_000_000L;
                    }
                    messages.add(new Message(rs.getString("address"), convertFromIOSSecond(date), rs.getString("text"),
                            rs.getString("is_from_me"), rs.getString("attach_file")));
                }
            }
            return messages;
        } finally {
            // Runs after the return above as well, so the copy is removed on success and failure
            // alike; by then the rows are already in the list.
            tempFile.delete();
        }
    }

    /**
     * Seconds counted from 2001-01-01 UTC as yyyy-MM-dd HH:mm:ss in local time.
     */
    public static String convertFromIOSSecond(long seconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(IOS_EPOCH + seconds), ZoneId.systemDefault()).format(FORMATTER);
    }
}
