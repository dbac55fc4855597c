/*
 * Stand-in for a phone and its desktop sync tool, neither of which can be had here: packs a folder
 * of device files into a backup folder in the format that the program reads, plain or encrypted
 * with a password. It writes with its own code and does not call the program's api package.
 *
 * The device folder's first level is the domains (HomeDomain, CameraRollDomain, MediaDomain, ...),
 * and below each lie the files at their relative paths. The new backup folder goes into the
 * backup root, and its path is printed.
 *
 * Usage: BackupMaker <device folder> <backup root> [--password P] [--iterations N] [--name N]
 *        [--type T] [--version V] [--serial S]
 * --iterations sets both key derivation counts (a real phone's 10000 and 10000000 otherwise).
 */
package me.briradex.itunes_backup_explorer.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

public class BackupMaker {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The protection class of every file, and that of Manifest.db. */
    private static final int FILE_CLASS = 3;
    private static final int MANIFEST_CLASS = 4;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 2; i + 1 < args.length; i += 2) {
            options.put(args[i].substring(2), args[i + 1]);
        }
        System.out.println(make(new File(args[0]), new File(args[1]), options));
    }

    public static File make(File deviceFolder, File backupRoot, Map<String, String> options) throws Exception {
        // The folder name is 40 random hex digits, while a real backup folder is named after the
        // device's identifier.
        File backup = new File(backupRoot, HexFormat.of().formatHex(random(20)));
        backup.mkdirs();

        // Info.plist gets only these five keys, while the one a real sync tool writes holds many
        // more.
        NSDictionary info = new NSDictionary();
        info.put("Device Name", options.getOrDefault("name", "iPhone"));
        info.put("Product Type", options.getOrDefault("type", "iPhone14,2"));
        info.put("Product Version", options.getOrDefault("version", "17.0"));
        info.put("Serial Number", options.getOrDefault("serial", "F2LXK0AAAAAA"));
        info.put("Last Backup Date", new Date());
        PropertyListParser.saveAsXML(info, new File(backup, "Info.plist"));

        String password = options.get("password");
        Map<Integer, byte[]> classKeys = new HashMap<>();
        NSDictionary manifest = new NSDictionary();
        manifest.put("IsEncrypted", password != null);
        if (password != null) {
            int iterations = Integer.parseInt(options.getOrDefault("iterations", "0"));
            manifest.put("BackupKeyBag", keyBag(password, iterations > 0 ? iterations : 10000,
                    iterations > 0 ? iterations : 10000000, classKeys));
        }

        File database = password == null ? new File(backup, "Manifest.db") : File.createTempFile("manifest_", ".db");
        database.delete();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath())) {
            connection.createStatement().execute(
                    "CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO Files VALUES (?, ?, ?, ?, ?)");
            for (File domainFolder : deviceFolder.listFiles(File::isDirectory)) {
                String domain = domainFolder.getName();
                List<Path> paths;
                try (Stream<Path> walk = Files.walk(domainFolder.toPath())) {
                    paths = walk.toList();
                }
                for (Path path : paths) {
                    String relativePath = domainFolder.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                    String fileID = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                            .digest((domain + "-" + relativePath).getBytes(StandardCharsets.UTF_8)));
                    boolean isFile = Files.isRegularFile(path);
                    byte[] encryptionKey = null;
                    if (isFile) {
                        File stored = new File(backup, fileID.substring(0, 2) + File.separator + fileID);
                        stored.getParentFile().mkdirs();
                        if (password == null) {
                            Files.copy(path, stored.toPath());
                        } else {
                            encryptionKey = encrypt(path.toFile(), stored, classKeys, FILE_CLASS);
                        }
                    }
                    insert.setString(1, fileID);
                    insert.setString(2, domain);
                    insert.setString(3, relativePath);
                    insert.setInt(4, isFile ? 1 : 2);
                    insert.setBytes(5, mbFile(relativePath, isFile ? Files.size(path) : 0, encryptionKey));
                    insert.executeUpdate();
                }
            }
        }
        if (password != null) {
            manifest.put("ManifestKey", encrypt(database, new File(backup, "Manifest.db"), classKeys, MANIFEST_CLASS));
            database.delete();
        }
        // Manifest.plist holds only IsEncrypted and, when a password is given, BackupKeyBag and
        // ManifestKey, while a real one also carries entries such as the backup version, date and
        // installed applications.
        BinaryPropertyListWriter.write(manifest, new File(backup, "Manifest.plist"));
        return backup;
    }

    /**
     * The keybag's entries, then a class key for each class 1 to 11, wrapped with the passcode
     * key that the password derives.
     */
    private static byte[] keyBag(String password, int iterations, int dataProtectionIterations, Map<Integer, byte[]> classKeys)
            throws Exception {
        byte[] salt = random(20);
        byte[] dataProtectionSalt = random(20);
        byte[] passcodeKey = pbkdf2("HmacSHA1",
                pbkdf2("HmacSHA256", password.getBytes(StandardCharsets.UTF_8), dataProtectionSalt, dataProtectionIterations),
                salt, iterations);
        ByteArrayOutputStream bag = new ByteArrayOutputStream();
        entry(bag, "VERS", number(3));
        entry(bag, "TYPE", number(1));
        entry(bag, "UUID", random(16));
        entry(bag, "HMCK", random(40));
        entry(bag, "WRAP", number(0));
        entry(bag, "SALT", salt);
        entry(bag, "ITER", number(iterations));
        entry(bag, "DPWT", number(1));
        entry(bag, "DPIC", number(dataProtectionIterations));
        entry(bag, "DPSL", dataProtectionSalt);
        for (int protectionClass = 1; protectionClass <= 11; protectionClass++) {
            byte[] classKey = random(32);
            classKeys.put(protectionClass, classKey);
            entry(bag, "UUID", random(16));
            entry(bag, "CLAS", number(protectionClass));
            entry(bag, "WRAP", number(2));
            entry(bag, "KTYP", number(0));
            entry(bag, "WPKY", wrap(passcodeKey, classKey));
        }
        return bag.toByteArray();
    }

    /**
     * Writes the source encrypted under a new key (AES-256-CBC, zero IV, PKCS#7 padding) and
     * returns that key wrapped with the class key, after the class as 4 little-endian bytes.
     */
    private static byte[] encrypt(File source, File destination, Map<Integer, byte[]> classKeys, int protectionClass)
            throws Exception {
        byte[] fileKey = random(32);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(new byte[16]));
        Files.write(destination.toPath(), cipher.doFinal(Files.readAllBytes(source.toPath())));
        byte[] wrapped = wrap(classKeys.get(protectionClass), fileKey);
        return ByteBuffer.allocate(4 + wrapped.length).order(ByteOrder.LITTLE_ENDIAN).putInt(protectionClass).put(wrapped).array();
    }

    /**
     * The Files row's record: a binary NSKeyedArchiver archive of an MBFile.
     */
    private static byte[] mbFile(String relativePath, long size, byte[] encryptionKey) throws Exception {
        NSDictionary file = new NSDictionary();
        file.put("$class", new UID("class", new byte[]{3}));
        file.put("RelativePath", new UID("path", new byte[]{2}));
        file.put("Size", size);
        // Each record has protection class 3 and only a path, size and key, while a real MBFile
        // record also carries timestamps, mode, owner and inode fields.
        file.put("ProtectionClass", FILE_CLASS);
        List<NSObject> objects = new ArrayList<>(List.of(NSObject.fromJavaObject("$null"), file,
                NSObject.fromJavaObject(relativePath), className("MBFile", "NSObject")));
        if (encryptionKey != null) {
            file.put("EncryptionKey", new UID("key", new byte[]{4}));
            NSDictionary key = new NSDictionary();
            key.put("NS.data", encryptionKey);
            key.put("$class", new UID("dataClass", new byte[]{5}));
            objects.add(key);
            objects.add(className("NSMutableData", "NSData", "NSObject"));
        }
        NSDictionary top = new NSDictionary();
        top.put("root", new UID("root", new byte[]{1}));
        NSDictionary archive = new NSDictionary();
        archive.put("$version", 100000);
        archive.put("$archiver", "NSKeyedArchiver");
        archive.put("$top", top);
        archive.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
        return BinaryPropertyListWriter.writeToArray(archive);
    }

    private static NSDictionary className(String... classes) {
        NSDictionary dict = new NSDictionary();
        dict.put("$classname", classes[0]);
        dict.put("$classes", classes);
        return dict;
    }

    private static byte[] wrap(byte[] keyEncryptionKey, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(keyEncryptionKey, "AES"));
        return cipher.wrap(new SecretKeySpec(key, "AES"));
    }

    private static byte[] pbkdf2(String algorithm, byte[] password, byte[] salt, int iterations) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(password, algorithm));
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        for (int block = 1; key.size() < 32; block++) {
            mac.update(salt);
            byte[] u = mac.doFinal(number(block));
            byte[] sum = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < sum.length; j++) {
                    sum[j] ^= u[j];
                }
            }
            key.write(sum);
        }
        return Arrays.copyOf(key.toByteArray(), 32);
    }

    private static void entry(ByteArrayOutputStream bag, String tag, byte[] value) {
        bag.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
        bag.writeBytes(number(value.length));
        bag.writeBytes(value);
    }

    private static byte[] number(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
