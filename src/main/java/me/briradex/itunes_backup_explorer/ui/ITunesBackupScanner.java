/*
 * Finds iOS device backups under the configured backup roots, or under the operating system's
 * default location when no roots are configured, and turns each backup folder into a Backup row
 * for the UI. scanBackups walks the direct subfolders of each root and hands each one to
 * buildBackup. buildBackup reads the folder's Info.plist for device details and opens the folder
 * as an ITunesBackup to learn whether it is encrypted. A folder that fails any step is left out of
 * the result, so the list holds only backups that could be opened.
 */
package me.briradex.itunes_backup_explorer.ui;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.image.Image;

import me.briradex.itunes_backup_explorer.api.BackupReadException;
import me.briradex.itunes_backup_explorer.api.ITunesBackup;

public class ITunesBackupScanner {
    /**
     * Turns the plist's last backup date into 24-hour year-month-day hours:minutes:seconds text in
     * the JVM's default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static List<Backup> scanBackups() {
        List<Backup> backups = new ArrayList<>();
        // List.of gives an immutable list, so the fallback below replaces the variable rather than
        // adding to it.
        List<String> backupRoots = List.of(PreferencesController.getBackupRoots());
        // The default path can throw on an unsupported system or a missing APPDATA variable, and
        // that exception leaves scanBackups.
        if (backupRoots.isEmpty())
            backupRoots = Collections.singletonList(getDefaultBackupPath());
        for (String root : backupRoots) {
            File dir = new File(root);
            // A root that is not a directory is skipped; backups from the other roots stay.
            if (!dir.isDirectory()) {
                continue;
            }

            // Only direct child folders are candidates, and each one's folder name becomes its
            // backup id.
            File[] subDirs = dir.listFiles(File::isDirectory);
            // listFiles returns null on an I/O error, and that root is then skipped like a
            // non-directory.
            if (subDirs == null) {
                continue;
            }

            for (File subDir : subDirs) {
                Backup backup = buildBackup(subDir);
                if (backup != null) {
                    backups.add(backup);
                }
            }
        }

        return backups;
    }

    /**
     * Returns null when the folder has no Info.plist, the plist fails to parse or the backup cannot
     * be opened.
     */
    public static Backup buildBackup(File dir) {
        // A folder without Info.plist is not treated as a backup, and no trace is printed.
        File infoPlist = new File(dir, "Info.plist");
        if (!infoPlist.exists()) {
            return null;
        }

        NSObject rootDict;
        try {
            rootDict = PropertyListParser.parse(infoPlist);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        ITunesBackup backup;
        try {
            // The backup is opened here only to read the encryption flag from its manifest.
            backup = new ITunesBackup(dir);
        } catch (FileNotFoundException | BackupReadException e) {
            e.printStackTrace();
            return null;
        }
        // Keys missing from the plist give null fields, the last backup date included.
        Map<String, Object> plistMap = (Map<String, Object>) rootDict.toJavaObject();
        String deviceName = (String) plistMap.get("Device Name");
        String productType = (String) plistMap.get("Product Type");
        String productVersion = (String) plistMap.get("Product Version");
        String serialNumber = (String) plistMap.get("Serial Number");
        Date lastBackupDate = (Date) plistMap.get("Last Backup Date");
        String backupId = dir.getName();
        String imagePath = "/me/briradex/itunes_backup_explorer/tableNotImg.png";
        // The icon follows the encryption flag, and that flag is also stored on the row.
        if (backup.manifest.encrypted)
            imagePath = "/me/briradex/itunes_backup_explorer/tableImg.png";
        // requireNonNull turns a missing icon resource into an exception. The icon is loaded at
        // 20x25 without keeping its ratio or smoothing.
        Image image = new Image(Objects.requireNonNull(ITunesBackupScanner.class.getResource(imagePath)).toExternalForm(), 20, 25, false, false);
        return new Backup(
                image,
                deviceName,
                productType,
                lastBackupDate == null ? null : DATE_FORMAT.format(lastBackupDate),
                backupId,
                productVersion,
                serialNumber,
                dir.getPath(),
                backup.manifest.encrypted
        );
    }

    /**
     * 根据当前操作系统返回默认的 iTunes 备份路径
     *
     * @return 默认备份路径的绝对路径
     * @throws IllegalStateException 如果在 Windows 上找不到 APPDATA 环境变量
     * @throws UnsupportedOperationException 如果操作系统不被支持
     */
    public static String getDefaultBackupPath() {
        // Matching is by substring, so "mac os x" takes the first branch and "windows 10" the
        // second. The returned paths end with a separator.
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("mac")) {
            return System.getProperty("user.home") + "/Library/Application Support/MobileSync/Backup/";
        } else if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null) {
                return appData + "\\Apple Computer\\MobileSync\\Backup\\";
            } else {
                throw new IllegalStateException("Windows 环境变量 APPDATA 未找到");
            }
        } else {
            throw new UnsupportedOperationException("不支持的操作系统: " + os);
        }
    }

}
