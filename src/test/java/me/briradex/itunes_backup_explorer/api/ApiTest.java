/*
 * Calls the backup API directly, without the recovery window. The tests list the files of a
 * domain, decrypt one file to disk and compare its bytes with the source on the device. They check
 * that only the right password unlocks an encrypted backup, and that unlocking belongs to one
 * ITunesBackup instance. The last test checks that the tick box on a media tile adds the file to
 * the shared media selection and removes it again.
 */
package me.briradex.itunes_backup_explorer.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.briradex.itunes_backup_explorer.FxTest;
import me.briradex.itunes_backup_explorer.TestDevice;
import me.briradex.itunes_backup_explorer.ui.Backup;
import me.briradex.itunes_backup_explorer.ui.DataRecoveryController;
import me.briradex.itunes_backup_explorer.ui.ITunesBackupScanner;
import me.briradex.itunes_backup_explorer.ui.MediaItemRenderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiTest extends FxTest {
    private static final String PHOTO = "Media/DCIM/100APPLE/IMG_0001.JPG";

    @TempDir
    Path dir;

    /**
     * The photo is looked up by its path inside CameraRollDomain; orElseThrow fails the test if
     * the listing does not contain it.
     */
    private BackupFile photo(ITunesBackup backup) throws Exception {
        return backup.queryDomainFiles(false, "CameraRollDomain").stream()
                .filter(f -> f.getRelativePath().equals(PHOTO)).findFirst().orElseThrow();
    }

    /**
     * decryptToFile serves plain and encrypted backups alike. The output must match the original
     * device file byte for byte.
     */
    private void assertReadsBack(BackupFile file, ITunesBackup backup) throws Exception {
        File out = dir.resolve("out").toFile();
        DataRecoveryController.decryptToFile(file, backup, out);
        assertArrayEquals(Files.readAllBytes(dir.resolve("device/CameraRollDomain/" + PHOTO)), Files.readAllBytes(out.toPath()));
    }

    @Test
    void aPlainBackupListsItsFilesAndDirectoriesAndReadsThemBack() throws Exception {
        // The backup is created directly in the temporary folder, beside the "device" source
        // folder.
        File backupDir = TestDevice.backup(TestDevice.folder(dir.resolve("device")), dir, null);
        Backup row = ITunesBackupScanner.buildBackup(backupDir);
        assertFalse(row.isEncrypted());

        ITunesBackup backup = new ITunesBackup(backupDir);
        List<BackupFile> files = backup.queryDomainFiles(false, "CameraRollDomain");
        // Directories are listed too: the entry for Media/DCIM carries flags 2.
        assertTrue(files.stream().anyMatch(f -> f.flags == 2 && f.getRelativePath().equals("Media/DCIM")));
        assertEquals("IMG_0001.JPG", photo(backup).getFileName());
        assertReadsBack(photo(backup), backup);
    }

    @Test
    void anEncryptedBackupOpensOnlyWithItsPassword() throws Exception {
        File backupDir = TestDevice.backup(TestDevice.folder(dir.resolve("device")), dir, "secret");
        assertTrue(ITunesBackupScanner.buildBackup(backupDir).isEncrypted());
        ITunesBackup backup = new ITunesBackup(backupDir);
        DataRecoveryController controller = new DataRecoveryController();

        // A wrong password returns false and leaves the same instance locked. decryptDatabase then
        // throws NotUnlockedException.
        assertFalse(controller.verifyPassword(backup, "wrong"));
        assertTrue(backup.isLocked());
        assertThrows(NotUnlockedException.class, backup::decryptDatabase);

        // The right password unlocks this instance, after which the database can be decrypted and
        // files queried.
        assertTrue(controller.verifyPassword(backup, "secret"));
        assertFalse(backup.isLocked());
        backup.decryptDatabase();
        BackupFile photo = photo(backup);
        assertTrue(photo.isEncrypted());
        assertReadsBack(photo, backup);

        // A second instance opened on the same folder starts locked. Decrypting the photo found
        // through the unlocked instance must still fail with it.
        ITunesBackup locked = new ITunesBackup(backupDir);
        assertThrows(NotUnlockedException.class, () -> DataRecoveryController.decryptToFile(photo, locked, dir.resolve("x").toFile()));
    }

    @Test
    void untickingATileRemovesItFromTheSelection() throws Exception {
        ITunesBackup backup = new ITunesBackup(TestDevice.backup(TestDevice.folder(dir.resolve("device")), dir, null));
        BackupFile photo = photo(backup);
        // The selection is static and shared between tests, so it is emptied before counting.
        MediaItemRenderer.clearSelections();
        // Child 1 of the rendered tile is its tick box; the second argument is passed as null
        // here.
        CheckBox tick = fx(() -> (CheckBox) ((Parent) MediaItemRenderer.renderPhotoItem(photo, null, backup)).getChildrenUnmodifiable().get(1));
        fx(() -> {
            tick.setSelected(true);
            return null;
        });
        assertEquals("IMG_0001.JPG", MediaItemRenderer.getSelectedFiles().iterator().next().getFilePathName());
        fx(() -> {
            tick.setSelected(false);
            return null;
        });
        // Unticking removes the file, leaving the selection empty and not holding a stale entry.
        assertTrue(MediaItemRenderer.getSelectedFiles().isEmpty());
    }
}
