package me.briradex.itunes_backup_explorer.api;

import java.io.File;
import java.util.Optional;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

/**
 * Manifest.plist: whether the backup is encrypted, its keybag, and the wrapped key of Manifest.db.
 */
public class BackupManifest {
    public final boolean encrypted;
    private final KeyBag keyBag;
    /**
     * ManifestKey: a 4-byte little-endian protection class, then the wrapped key; null in plain
     * backups.
     */
    final byte[] manifestKey;

    public BackupManifest(File file) throws BackupReadException {
        try {
            NSDictionary dict = (NSDictionary) PropertyListParser.parse(file);
            NSNumber isEncrypted = (NSNumber) dict.get("IsEncrypted");
            encrypted = isEncrypted != null && isEncrypted.boolValue();
            NSData keyBagData = (NSData) dict.get("BackupKeyBag");
            keyBag = keyBagData == null ? null : new KeyBag(keyBagData.bytes());
            NSData manifestKeyData = (NSData) dict.get("ManifestKey");
            manifestKey = manifestKeyData == null ? null : manifestKeyData.bytes();
        } catch (Exception e) {
            throw new BackupReadException("Cannot read " + file, e);
        }
    }

    public Optional<KeyBag> getKeyBag() {
        return Optional.ofNullable(keyBag);
    }
}
