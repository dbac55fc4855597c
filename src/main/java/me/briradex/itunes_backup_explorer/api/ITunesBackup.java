package me.briradex.itunes_backup_explorer.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * A backup folder: Manifest.plist, and Manifest.db listing every stored file, each of which lies
 * under the first two characters of its fileID.
 */
public class ITunesBackup {
    final File directory;
    public final BackupManifest manifest;
    /**
     * Manifest.db itself, or once decryptDatabase has run, its decrypted copy.
     */
    private File database;

    public ITunesBackup(File directory) throws FileNotFoundException, BackupReadException {
        this.directory = directory;
        File manifestPlist = new File(directory, "Manifest.plist");
        database = new File(directory, "Manifest.db");
        if (!manifestPlist.isFile() || !database.isFile()) {
            throw new FileNotFoundException("No Manifest.plist and Manifest.db in " + directory);
        }
        manifest = new BackupManifest(manifestPlist);
    }

    public boolean isLocked() {
        return manifest.encrypted && !manifest.getKeyBag().get().isUnlocked();
    }

    /**
     * Decrypts Manifest.db with the key that ManifestKey wraps into a temporary file, which
     * queryDomainFiles reads from then on.
     */
    public void decryptDatabase() throws BackupReadException, IOException, NotUnlockedException,
            UnsupportedCryptoException, InvalidKeyException {
        if (isLocked()) {
            throw new NotUnlockedException();
        }
        if (manifest.manifestKey == null) {
            throw new BackupReadException("Manifest.plist has no ManifestKey", null);
        }
        int protectionClass = ByteBuffer.wrap(manifest.manifestKey, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        File decrypted = File.createTempFile("manifest_", ".db");
        decrypted.deleteOnExit();
        manifest.getKeyBag().get().decryptFile(protectionClass,
                Arrays.copyOfRange(manifest.manifestKey, 4, manifest.manifestKey.length), database, decrypted);
        database = decrypted;
    }

    /**
     * Every row of the domain, ordered by path; directories (flags 2) are left out only when
     * withoutDirectories is true.
     */
    public List<BackupFile> queryDomainFiles(boolean withoutDirectories, String domain) throws DatabaseConnectionException {
        String sql = "SELECT fileID, domain, relativePath, flags, file FROM Files WHERE domain = ?"
                + (withoutDirectories ? " AND flags != 2" : "") + " ORDER BY relativePath";
        List<BackupFile> files = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, domain);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                files.add(new BackupFile(this, rs.getString("fileID"), rs.getString("domain"), rs.getString("relativePath"),
                        rs.getInt("flags"), (NSDictionary) PropertyListParser.parse(rs.getBytes("file"))));
            }
        } catch (Exception e) {
            throw new DatabaseConnectionException("Cannot read the files of " + domain + " from " + database, e);
        }
        return files;
    }
}
