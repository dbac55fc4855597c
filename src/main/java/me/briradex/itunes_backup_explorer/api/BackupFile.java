package me.briradex.itunes_backup_explorer.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.UID;

/**
 * One row of Manifest.db. nsDictionary is the row's NSKeyedArchiver archive of an MBFile, which
 * gives the protection class and, in encrypted backups, the file's wrapped key. Two BackupFiles
 * of the same fileID are equal.
 */
public class BackupFile {
    private final ITunesBackup backup;
    public final String fileID;
    public final String domain;
    private final String relativePath;
    public final int flags;
    public final NSDictionary nsDictionary;
    public final int protectionClass;
    /**
     * The wrapped file key without its 4-byte protection class; null when the file is stored
     * plain.
     */
    public final byte[] encryptionKey;
    private String filePathName;

    public BackupFile(ITunesBackup backup, String fileID, String domain, String relativePath, int flags, NSDictionary nsDictionary)
            throws BackupReadException {
        this.backup = backup;
        this.fileID = fileID;
        this.domain = domain;
        this.relativePath = relativePath;
        this.flags = flags;
        this.nsDictionary = nsDictionary;
        try {
            NSArray objects = (NSArray) nsDictionary.get("$objects");
            NSDictionary mbFile = (NSDictionary) object(objects, ((NSDictionary) nsDictionary.get("$top")).get("root"));
            protectionClass = ((NSNumber) mbFile.get("ProtectionClass")).intValue();
            NSDictionary key = (NSDictionary) object(objects, mbFile.get("EncryptionKey"));
            byte[] keyData = key == null ? null : ((NSData) key.get("NS.data")).bytes();
            encryptionKey = keyData == null ? null : Arrays.copyOfRange(keyData, 4, keyData.length);
        } catch (RuntimeException e) {
            throw new BackupReadException("Cannot read the file record of " + domain + "-" + relativePath, e);
        }
    }

    private static Object object(NSArray objects, Object uid) {
        return uid == null ? null : objects.objectAtIndex(new BigInteger(1, ((UID) uid).getBytes()).intValue());
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getFileName() {
        return relativePath.substring(relativePath.lastIndexOf('/') + 1);
    }

    /**
     * The file name's text after its last dot, lowercased; the whole name where it has no dot.
     */
    public String getExtension() {
        String fileName = getFileName();
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }

    public String getFilePathName() {
        return filePathName;
    }

    public void setFilePathName(String filePathName) {
        this.filePathName = filePathName;
    }

    public boolean isEncrypted() {
        return encryptionKey != null;
    }

    /**
     * The stored file in the backup folder.
     */
    public File getFile() {
        return new File(backup.directory, fileID.substring(0, 2) + File.separator + fileID);
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(getFile());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BackupFile && fileID.equals(((BackupFile) o).fileID);
    }

    @Override
    public int hashCode() {
        return fileID.hashCode();
    }
}
