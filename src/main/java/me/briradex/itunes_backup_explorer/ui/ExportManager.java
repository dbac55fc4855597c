/*
 * Copies one backup file's bytes into a target directory under its getFilePathName name, replacing
 * any file already there.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import me.briradex.itunes_backup_explorer.api.BackupFile;

public class ExportManager {

    // 导出文件到指定路径
    public static void exportToFile(BackupFile backupFile, File targetDir) {
        // The source is opened at getRelativePath as a plain filesystem path, so a relative value
        // resolves against the process working directory. The bytes are copied as stored, without
        // the decryptToFile step used for message attachments.
        try {
            // 获取目标文件名
            String fileName = backupFile.getFilePathName();
            // 目标文件路径
            File targetFile = new File(targetDir, fileName);
            // 创建输入流，读取源文件（相对路径）
            try (FileInputStream fis = new FileInputStream(backupFile.getRelativePath())) {
                // 复制并保存文件
                Files.copy(fis, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Rethrown, so the caller's export task fails and reports it.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
