/*
 * Reads contacts out of a backup. findAddressBookDB picks the address book database from the
 * HomeDomain files. extractContacts decrypts it into a temporary file through
 * DataRecoveryController.decryptToFile and queries it with SQLite over JDBC, and
 * extractPhoneNumber gathers each person's numbers. The temporary copy is deleted in a finally
 * block whether the work succeeds or throws. A backup without the database yields an empty list.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import me.briradex.itunes_backup_explorer.api.BackupFile;
import me.briradex.itunes_backup_explorer.api.DatabaseConnectionException;
import me.briradex.itunes_backup_explorer.api.ITunesBackup;

public class ContactExtractor {

    public static List<Contact> extractContacts(ITunesBackup backup) throws Exception {

        BackupFile addressBookFile = findAddressBookDB(backup);
        if (addressBookFile == null) {
            return new ArrayList<>(); // Return empty list if no AddressBook.sqlitedb is found
        }

        // Decrypt AddressBook.sqlitedb and store it in a temporary file
        File decryptedFile = File.createTempFile("contact_", ".sqlitedb");
        // createTempFile gives a fresh name on each call. The try starts immediately afterwards,
        // so the file is deleted even if decryption or a query fails.
        try {
            DataRecoveryController.decryptToFile(addressBookFile, backup, decryptedFile);

            // List to store contacts
            List<Contact> contacts = new ArrayList<>();
            // Fetch contacts from the decrypted SQLite database
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + decryptedFile.getAbsolutePath());
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT ROWID, First, Last FROM ABPerson")) {
                // One Contact is built per ABPerson row. First or Last can be null in the database
                // and are passed through as null.
                while (rs.next()) {
                    int recordID = rs.getInt("ROWID");
                    String firstName = rs.getString("First");
                    String lastName = rs.getString("Last");

                    // This runs a separate query per person on the same connection, so the
                    // connection must stay open until the loop ends.
                    String phoneNumber = extractPhoneNumber(connection, recordID);
                    contacts.add(new Contact(firstName, lastName, phoneNumber));
                }
            }

            // Return the extracted contacts
            return contacts;
        } finally {
            // The result of delete is ignored. The file is only needed while querying, so it can
            // be removed after the list is built.
            decryptedFile.delete();
        }
    }

    private static String extractPhoneNumber(Connection connection, int recordID) throws SQLException {
        StringBuilder phoneNumber = new StringBuilder();
        // Only rows with property 3 are read and treated as phone numbers. A person with no such
        // rows gets an empty string.
        try (PreparedStatement contactStatement = connection.prepareStatement("SELECT * FROM ABMultiValue WHERE record_id = ? and property = '3' ")) {
            contactStatement.setInt(1, recordID);
            ResultSet contactResult = contactStatement.executeQuery();

            while (contactResult.next()) {
                String currentPhone = contactResult.getString("value");
                // A separator is added before every number except the first, so the values
                // 555-1234 and 555-9876 produce "555-1234, 555-9876".
                if (phoneNumber.length() > 0) {
                    phoneNumber.append(", ");
                }
                phoneNumber.append(currentPhone);
            }
        }
        return phoneNumber.toString();
    }

    public static BackupFile findAddressBookDB(ITunesBackup backup) {
        List<BackupFile> files = null;
        try {
            // A DatabaseConnectionException from the domain query is rethrown unchecked, so
            // callers of extractContacts see it as a runtime failure.
            files = backup.queryDomainFiles(false, "HomeDomain");
        } catch (DatabaseConnectionException e) {
            throw new RuntimeException(e);
        }

        // Matches a substring of the relative path, so the first file whose path contains the name
        // is taken, in the order the query returned.
        return files.stream()
                .filter(file -> file.getRelativePath().contains("AddressBook.sqlitedb"))
                .findFirst()
                .orElse(null);
    }
}
