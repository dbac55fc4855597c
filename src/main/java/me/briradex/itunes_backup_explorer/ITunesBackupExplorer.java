/*
 * Starts the JavaFX program: loads window.fxml into a 960 by 720 scene with the shared app icon,
 * then hands the stage to the WindowController, which shows it and lists the backups.
 */
package me.briradex.itunes_backup_explorer;

import java.io.IOException;
import java.util.Objects;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import me.briradex.itunes_backup_explorer.ui.WindowController;

public class ITunesBackupExplorer extends Application {
    public static final Image APP_ICON = new Image(Objects.requireNonNull(ITunesBackupExplorer.class.getResourceAsStream("icon.png")));

    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("window.fxml"));
        stage.setScene(new Scene(loader.load(), 960, 720));
        stage.getIcons().add(APP_ICON);
        WindowController controller = loader.getController();
        controller.initStage(stage);
    }

    public static void main(String[] args) {
        launch(args);
        // Reached once launch returns after the JavaFX toolkit exits, and ends the JVM.
        System.exit(0);
    }
}
