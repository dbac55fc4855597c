package me.briradex.itunes_backup_explorer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;

import me.briradex.itunes_backup_explorer.ui.DataRecoveryController;
import me.briradex.itunes_backup_explorer.ui.ITunesBackupScanner;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the JavaFX toolkit once and runs test steps on its thread; dialogs shown with showAndWait
 * are found among the open windows and answered.
 */
public abstract class FxTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> Platform.setImplicitExit(false));
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit serves every test class
        }
    }

    protected static <T> T fx(Callable<T> step) throws Exception {
        FutureTask<T> task = new FutureTask<>(step);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /**
     * The pane of the dialog or alert that is showing, once one is.
     */
    protected static DialogPane dialog() throws Exception {
        waitFor(() -> openDialog() != null);
        return fx(FxTest::openDialog);
    }

    private static DialogPane openDialog() {
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
    }

    /**
     * Presses the first button of the showing alert and returns the alert's text.
     */
    protected static String answerAlert() throws Exception {
        DialogPane pane = dialog();
        return fx(() -> {
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return pane.getContentText();
        });
    }

    /**
     * The texts of every labelled node under the node, in order.
     */
    protected static List<String> texts(Node node) {
        if (node instanceof ScrollPane) {
            return texts(((ScrollPane) node).getContent());
        }
        List<String> texts = new ArrayList<>();
        if (node instanceof Labeled) {
            texts.add(((Labeled) node).getText());
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                texts.addAll(texts(child));
            }
        }
        return texts;
    }

    protected static Object call(Object target, String name, Object... args) throws Exception {
        Method method = Arrays.stream(target.getClass().getDeclaredMethods())
                .filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    protected static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Opens the data recovery window on the backup as the main window does.
     */
    protected static DataRecoveryController openRecovery(File backupDir) throws Exception {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(FxTest.class.getResource("/me/briradex/itunes_backup_explorer/data_recovery.fxml"));
            Stage stage = new Stage(StageStyle.UNDECORATED);
            stage.setScene(new Scene(loader.load()));
            stage.show();
            DataRecoveryController controller = loader.getController();
            controller.initStage(stage, new Stage());
            controller.setBackup(ITunesBackupScanner.buildBackup(backupDir), null);
            return controller;
        });
    }

    /**
     * The names in the temp folder, where the program writes its decrypted copies.
     */
    protected static Set<String> tempFiles() {
        return Set.of(new File(System.getProperty("java.io.tmpdir")).list());
    }

    protected static List<String> tempFilesSince(Set<String> before) {
        return tempFiles().stream().filter(name -> !before.contains(name)).toList();
    }

    protected static <T extends Node> T node(DataRecoveryController controller, String id) throws Exception {
        return fx(() -> (T) ((Node) field(controller, "rootBox")).getScene().lookup(id));
    }

    /**
     * Presses Start; a password dialog, if any, is left for the caller to answer.
     */
    protected static void pressStart(DataRecoveryController controller) throws Exception {
        Button start = node(controller, "#startButton");
        Platform.runLater(start::fire);
    }

    protected static void waitForScan(DataRecoveryController controller) throws Exception {
        Labeled status = node(controller, "#statusLabel");
        waitFor(() -> status.getText().equals("Data scanning completed..."));
    }

    /**
     * Clicks a category row and returns the viewer that it puts into the content area.
     */
    protected static Parent openCategory(DataRecoveryController controller, String row) throws Exception {
        HBox hBox = node(controller, "#" + row + "HBox");
        Parent container = node(controller, "#virtualListViewContainer");
        return fx(() -> {
            hBox.getOnMouseClicked().handle(null);
            return (Parent) container.getChildrenUnmodifiable().get(0);
        });
    }
}
