/*
 * Builds the files of a fake device under one folder and packs them into backups that the UI and
 * API tests open. Each relative path starts with a domain name followed by a path inside that
 * domain. For example, the photo path starts with "CameraRollDomain" followed by "Media/DCIM/...".
 * Each SQLite store is created through sqlite, and the counts the tests expect follow from the
 * rows inserted here. backup copies every backup with the same device metadata, so one folder can
 * be packed several times, plain or encrypted.
 */
package me.briradex.itunes_backup_explorer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import me.briradex.itunes_backup_explorer.stubs.BackupMaker;

/**
 * A device folder with contacts, messages with an image attachment, calls, notes, Safari history,
 * camera roll photos, videos and a thumbnail, Photos.sqlite assets and voice memos, packed into
 * backups by the backup maker in stubs/.
 */
public class TestDevice {
    /**
     * Domain prefix for the stores under the home library; tests elsewhere reuse it to replace
     * single databases.
     */
    public static final String HOME = "HomeDomain/Library/";
    public static final String DCIM = "CameraRollDomain/Media/DCIM/100APPLE/";

    /**
     * The folder must be new. CREATE TABLE fails on a database that already exists, so calling
     * this twice on one folder throws; sms avoids this by deleting its own file first. The method
     * returns dir so that a call can be passed straight to backup.
     */
    public static Path folder(Path dir) throws Exception {
        // Each person has one property-3 value, and the first person also has a property-4 value.
        // The contacts view is expected to list only one phone per person.
        sqlite(dir.resolve(HOME + "AddressBook/AddressBook.sqlitedb"),
                "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT)",
                "CREATE TABLE ABMultiValue (record_id INTEGER, property INTEGER, value TEXT)",
                "INSERT INTO ABPerson VALUES (1, 'Alice', 'Smith'), (2, 'Bob', 'Jones')",
                "INSERT INTO ABMultiValue VALUES (1, 3, '+15550001'), (2, 3, '+15550002'), (1, 4, 'alice@example.com')");
        // Dates of the nanosecond size; the date test builds a second folder with the same
        // instants in seconds.
        sms(dir, 700000000000000000L, 700000060000000000L, 710000000000000000L);
        // ZNAME is NULL in both rows. The first number matches a contact, so the caller is named
        // from the contacts. The second number, which is later, matches no one.
        sqlite(dir.resolve(HOME + "CallHistoryDB/CallHistory.storedata"),
                "CREATE TABLE ZCALLRECORD (ZNAME TEXT, ZADDRESS TEXT, ZDATE REAL, ZCALLTYPE INTEGER)",
                "INSERT INTO ZCALLRECORD VALUES (NULL, '+15550001', 700000000, 1), (NULL, '+15550099', 710000000, 1)");
        sqlite(dir.resolve(HOME + "Notes/notes.sqlite"),
                "CREATE TABLE ZNOTE (ZTITLE TEXT, ZBODY TEXT, ZCREATIONDATE TEXT)",
                "INSERT INTO ZNOTE VALUES ('Shopping', 'Milk', '700000000')");
        sqlite(dir.resolve(HOME + "Safari/Bookmarks.db"),
                "CREATE TABLE page_url (url TEXT)", "INSERT INTO page_url VALUES ('https://example.org/')");
        // Five camera roll files are counted; the .AAE sidecar is written but not counted.
        image(dir.resolve(DCIM + "IMG_0001.JPG"), "jpg", Color.RED);
        image(dir.resolve(DCIM + "IMG_0002.PNG"), "png", Color.BLUE);
        Files.writeString(dir.resolve(DCIM + "IMG_0002.AAE"), "<plist/>");
        // The movies hold plain text and not real video, so the tiles cannot decode a preview and
        // fall back to type icons.
        Files.writeString(dir.resolve(DCIM + "IMG_0003.MOV"), "movie");
        Files.writeString(dir.resolve(DCIM + "IMG_0004.MP4"), "movie");
        // A thumbnail under PhotoData shows up as a fifth camera roll tile, named 5005.JPG.
        image(dir.resolve("CameraRollDomain/Media/PhotoData/Thumbnails/V2/DCIM/100APPLE/IMG_0001.JPG/5005.JPG"), "jpg", Color.RED);
        // The PNG row has ZTRASHEDSTATE 1 and is left out of App Photos. The ZKIND 1 row is the
        // only entry under App Videos.
        sqlite(dir.resolve("CameraRollDomain/Media/PhotoData/Photos.sqlite"),
                "CREATE TABLE ZASSET (ZDIRECTORY TEXT, ZFILENAME TEXT, ZKIND INTEGER, ZTRASHEDSTATE INTEGER, ZCLOUDLOCALSTATE INTEGER)",
                "INSERT INTO ZASSET VALUES ('DCIM/100APPLE', 'IMG_0001.JPG', 0, 0, 1), ('DCIM/100APPLE', 'IMG_0002.PNG', 0, 1, 1), "
                        + "('DCIM/100APPLE', 'IMG_0003.MOV', 1, 0, 1)");
        // The attachment's file name matches transfer_name in sms.db, which is how message 4 gets
        // its image.
        image(dir.resolve("MediaDomain/Library/SMS/Attachments/ab/IMG_5000.jpeg"), "jpg", Color.GREEN);
        Path memos = dir.resolve("AppDomainGroup-group.com.apple.VoiceMemos.shared/Recordings");
        Files.createDirectories(memos);
        // The file names contain a space, and the voice memo tiles show them unchanged.
        Files.writeString(memos.resolve("20240101 101010.m4a"), "memo one");
        Files.writeString(memos.resolve("20240102 111111.m4a"), "memo two");
        return dir;
    }

    /**
     * sms.db with three messages at the given dates: a sent text and a received text from
     * +15550001, then a text to +15550002; a fourth, from +15550001, holds only the image
     * attachment, and a fifth has neither text nor attachment.
     */
    public static void sms(Path dir, long first, long second, long third) throws Exception {
        Path file = dir.resolve(HOME + "SMS/sms.db");
        // The file is deleted first so that a folder already filled by folder can get new dates;
        // otherwise CREATE TABLE would fail.
        Files.deleteIfExists(file);
        sqlite(file,
                "CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT)",
                "CREATE TABLE message (ROWID INTEGER PRIMARY KEY, text TEXT, date INTEGER, is_from_me INTEGER, handle_id INTEGER)",
                "CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY, transfer_name TEXT)",
                "CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id INTEGER)",
                "INSERT INTO handle VALUES (1, '+15550001'), (2, '+15550002')",
                "INSERT INTO message VALUES (1, 'Hi Alice', " + first + ", 1, 1), (2, 'Fine, thanks', " + second + ", 0, 1), "
                        + "(3, 'Hello Bob', " + third + ", 1, 2), (4, NULL, " + second + ", 0, 1), (5, NULL, " + third + ", 1, 2)",
                "INSERT INTO attachment VALUES (1, 'IMG_5000.jpeg')",
                "INSERT INTO message_attachment_join VALUES (4, 1)");
    }

    /**
     * Each statement runs in order on one connection; the sqlite JDBC driver creates the file if
     * it is missing. Both resources are closed before returning, so the database is complete on
     * disk before it is packed.
     */
    public static void sqlite(Path file, String... statements) throws Exception {
        Files.createDirectories(file.getParent());
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static void image(Path file, String format, Color color) throws Exception {
        // A solid 40 by 30 picture; the message test checks the width of 40.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 40, 30);
        Files.createDirectories(file.getParent());
        ImageIO.write(image, format, file.toFile());
    }

    /**
     * Packs the folder into a new backup under root, encrypted when a password is given, with
     * few key derivation rounds so that tests stay quick.
     */
    public static File backup(Path folder, Path root, String password) throws Exception {
        // The map is copied into a HashMap because Map.of is immutable and a password may have to
        // be added. "iterations" of 3 sets the few key derivation rounds.
        Map<String, String> options = new HashMap<>(Map.of("name", "Test iPhone", "type", "iPhone14,2",
                "version", "17.0", "serial", "SERIAL123", "iterations", "3"));
        if (password != null) {
            options.put("password", password);
        }
        return BackupMaker.make(folder.toFile(), root.toFile(), options);
    }
}
