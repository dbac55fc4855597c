package me.briradex.itunes_backup_explorer.ui;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import me.briradex.itunes_backup_explorer.ITunesBackupExplorer;

/**
 * The main window: a table of the backups found under the backup roots. Opening the selected row
 * shows the data recovery window, which closes this one; its Back puts this view into the same
 * stage again through initStage.
 */
public class WindowController {
    @FXML
    private TableView<Backup> backupTable;
    @FXML
    private TableColumn<Backup, Image> iconColumn;

    private Stage stage;

    @FXML
    private void initialize() {
        iconColumn.setCellFactory(column -> new ImageCell<>());
    }

    /**
     * Shows the stage, then lists the backups; where no root is set and the system has no default
     * backup folder, the message is shown in an alert instead.
     */
    public void initStage(Stage stage) {
        this.stage = stage;
        stage.show();
        try {
            backupTable.getItems().setAll(ITunesBackupScanner.scanBackups());
        } catch (RuntimeException e) {
            DataRecoveryController.showAlert("No backups", e.getMessage());
        }
    }

    @FXML
    private void handleOpen() throws IOException {
        Backup backup = backupTable.getSelectionModel().getSelectedItem();
        if (backup == null) {
            return;
        }
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/me/briradex/itunes_backup_explorer/data_recovery.fxml"));
        Stage newStage = new Stage(StageStyle.UNDECORATED);
        newStage.setScene(new Scene(loader.load()));
        newStage.getIcons().add(ITunesBackupExplorer.APP_ICON);
        // Shown before setBackup closes this window, so that the program never has no window.
        newStage.show();
        DataRecoveryController controller = loader.getController();
        controller.initStage(newStage, stage);
        controller.setBackup(backup, backup.getBackupName());
    }
}
