/*
 * Checks the main window from start to finish. The test writes a backup root into the user
 * preferences, starts the application on a new Stage and reads the one backup from the table. It
 * then opens that backup in the recovery window and comes back with the Back button. It also
 * checks that the scanner skips a root entry that is a plain file and not a folder. Every JavaFX
 * object is created, read and fired inside fx, which returns the lambda's result to the test.
 */
package me.briradex.itunes_backup_explorer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.briradex.itunes_backup_explorer.ui.Backup;
import me.briradex.itunes_backup_explorer.ui.ITunesBackupScanner;
import me.briradex.itunes_backup_explorer.ui.PreferencesController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainWindowTest extends FxTest {
    @TempDir
    Path dir;

    /**
     * The value is written to the user preferences node of PreferencesController's package, so it
     * outlives the test. Several roots are joined with File.pathSeparator, as the second test
     * does.
     */
    private static void setBackupRoots(String roots) {
        Preferences.userNodeForPackage(PreferencesController.class).put("BackupRoots", roots);
    }

    @Test
    void startListsTheBackupsOpensOneAndComesBack() throws Exception {
        Path root = Files.createDirectories(dir.resolve("backups"));
        // A null password gives an unencrypted backup, so the table row opens without a password
        // prompt.
        TestDevice.backup(TestDevice.folder(dir.resolve("device")), root, null);
        setBackupRoots(root.toString());
        Stage main = fx(() -> {
            Stage stage = new Stage();
            new ITunesBackupExplorer().start(stage);
            return stage;
        });
        // The cast is unchecked: lookup returns a plain Node, found by its fx:id.
        TableView<Backup> table = fx(() -> (TableView<Backup>) main.getScene().lookup("#backupTable"));
        Backup row = fx(() -> table.getItems().get(0));
        // These four values are the name, type, version and serial that TestDevice.backup always
        // writes.
        assertEquals(List.of("Test iPhone", "iPhone14,2", "17.0", "SERIAL123"),
                List.of(row.getBackupName(), row.getModel(), row.getProductVersion(), row.getSerialNumber()));

        Stage recovery = fx(() -> {
            // The window list is copied before Open is fired. The recovery stage is then the one
            // window missing from that copy, and orElseThrow fails the test if no window appears.
            List<Window> before = List.copyOf(Window.getWindows());
            table.getSelectionModel().select(0);
            ((Button) main.getScene().lookup("#openButton")).fire();
            return (Stage) Window.getWindows().stream().filter(w -> !before.contains(w)).findFirst().orElseThrow();
        });
        // The main window is hidden while the recovery window is open.
        assertFalse(fx(main::isShowing));
        assertEquals(List.of("Test iPhone", "iPhone14,2", "17.0", "SERIAL123"), fx(() -> List.of("#deviceNameLabel",
                "#deviceTypeLabel", "#iosVersionLabel", "#serialNumberLabel").stream()
                .map(id -> ((Label) recovery.getScene().lookup(id)).getText()).toList()));

        fx(() -> {
            ((Button) recovery.getScene().lookup("#backButton")).fire();
            return null;
        });
        assertTrue(fx(main::isShowing));
        assertFalse(fx(recovery::isShowing));
        // After coming back, the table still holds exactly the one backup; it does not lose rows
        // or gain duplicates.
        assertEquals(1, fx(() -> ((TableView<?>) main.getScene().lookup("#backupTable")).getItems().size()));
        // The main stage is closed here so that it does not stay open into later tests.
        fx(() -> {
            main.close();
            return null;
        });
    }

    @Test
    void aRootThatIsNotAFolderIsSkipped() throws Exception {
        Path root = Files.createDirectories(dir.resolve("backups"));
        TestDevice.backup(TestDevice.folder(dir.resolve("device")), root, null);
        setBackupRoots(Files.writeString(dir.resolve("file"), "") + File.pathSeparator + root);
        assertEquals(List.of("Test iPhone"), ITunesBackupScanner.scanBackups().stream().map(Backup::getBackupName).toList());
    }
}
