/*
 * Shares one scanned plain backup between its tests. The registration dialog is loaded from its
 * FXML on its own stage and answered through alerts. A local registration server on port 18089
 * answers an activation attempt that must be refused. Export methods are reached by name through
 * call and field, and their output files are checked line by line. Because nothing activates the
 * program, ActivationStatusManager stays unactivated, and Recover and Register lead to the
 * registration dialog.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.briradex.itunes_backup_explorer.FxTest;
import me.briradex.itunes_backup_explorer.TestDevice;
import me.briradex.itunes_backup_explorer.api.BackupFile;
import me.briradex.itunes_backup_explorer.api.ITunesBackup;
import me.briradex.itunes_backup_explorer.stubs.RegistrationServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Recover and registration, and the exports that run once the licence check has passed; no test
 * activates the program.
 */
class RecoverTest extends FxTest {
    @TempDir
    static Path dir;
    static DataRecoveryController window;

    @BeforeAll
    static void scanAPlainBackup() throws Exception {
        // The "device" folder is built here once; a later test packs it again without rebuilding
        // it.
        window = openRecovery(TestDevice.backup(TestDevice.folder(dir.resolve("device")), dir, null));
        pressStart(window);
        waitForScan(window);
    }

    private static Parent registrationDialog() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            // The FXML is loaded on a new stage of its own, without the recovery window.
            stage.setScene(new Scene(new FXMLLoader(RecoverTest.class.getResource("/me/briradex/itunes_backup_explorer/register.fxml")).load()));
            stage.show();
            return stage.getScene().getRoot();
        });
    }

    private static String activate(Parent dialog, String email, String licenseKey) throws Exception {
        fx(() -> {
            ((TextField) dialog.lookup("#emailField")).setText(email);
            ((TextField) dialog.lookup("#licenseKeyField")).setText(licenseKey);
            return null;
        });
        // Fired through Platform.runLater and not fx, which leaves the test thread free to answer
        // the alert the button raises.
        Platform.runLater(((Button) dialog.lookup("#activateButton"))::fire);
        return answerAlert();
    }

    @Test
    void anEmptyFieldIsRefusedBeforeAnyServerIsAsked() throws Exception {
        // An empty key is refused before any request, so no server has to run for this test.
        assertEquals("Email or license key is empty.", activate(registrationDialog(), "user@example.com", ""));
    }

    @Test
    void theRegistrationServerRefusesAndTheProgramStaysUnactivated() throws Exception {
        // stop(0) sits in finally so the port is released even when the assertion fails.
        HttpServer server = RegistrationServer.start(18089);
        try {
            assertEquals("License not found.", activate(registrationDialog(), "user@example.com", "KEY-1"));
        } finally {
            server.stop(0);
        }
        assertFalse(ActivationStatusManager.isActivated());
    }

    @Test
    void recoverWithNothingOpenedAlerts() throws Exception {
        // The folder already holds the device files from the setup, so it is packed again and not
        // rebuilt. This window is never started, so no category is open.
        DataRecoveryController fresh = openRecovery(TestDevice.backup(dir.resolve("device"), dir, null));
        Platform.runLater(((Button) node(fresh, "#recoverButton"))::fire);
        assertEquals("Please select at least one label to recover.", answerAlert());
    }

    @Test
    void recoverAndRegisterOpenTheRegistrationDialogWhileNotActivated() throws Exception {
        // A category must be open, or Recover stops at the "select at least one label" alert and
        // never reaches the licence check.
        openCategory(window, "contacts");
        for (String button : List.of("#recoverButton", "#registerButton")) {
            Platform.runLater(((Button) node(window, button))::fire);
            // The test waits for a showing window with an activate button. It then hides every
            // such window, so that the next button's dialog has to appear anew.
            waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().lookup("#activateButton") != null));
            fx(() -> {
                Window.getWindows().stream().filter(w -> w.getScene().lookup("#activateButton") != null).toList().forEach(Window::hide);
                return null;
            });
        }
    }

    @Test
    void contactsExportWritesEachNameAndPhone() throws Exception {
        openCategory(window, "contacts");
        File file = dir.resolve("exported_contacts.txt").toFile();
        call(window, "exportContactsToText", field(window, "exportContacts"), file);
        String n = System.lineSeparator();
        // Each line ends with the platform line separator, but the blank line after each contact
        // is a literal "\n". On Windows the file therefore mixes "\r\n" and "\n".
        assertEquals("name:Alice" + n + "phone:+15550001" + n + "\nname:Bob" + n + "phone:+15550002" + n + "\n", Files.readString(file.toPath()));
    }

    @Test
    void messagesExportAsTextAndAsHtmlWithTheImageEmbedded() throws Exception {
        Parent senders = openCategory(window, "messages");
        fx(() -> {
            ((CheckBox) ((Parent) senders.getChildrenUnmodifiable().get(0)).getChildrenUnmodifiable().get(0)).fire();
            // Row 0 is the second handle, the sender whose first message is the latest, so ticking
            // it selects its one message.
            return null;
        });
        List<Message> chosen = List.copyOf(DataViewerFactory.getSelectedMessages().get("+15550002"));
        File file = dir.resolve("exported_sms.txt").toFile();
        call(window, "exportMessagesToText", chosen, file);
        // Date lines depend on the time zone and are dropped before comparing.
        assertEquals(List.of("Sender:+15550002", "Content:", "Hello Bob", ""),
                Files.readAllLines(file.toPath()).stream().filter(line -> !line.startsWith("Date:")).toList());

        String html = (String) call(window, "generateAllMessagesHtml",
                DataRecoveryController.groupMessagesBySender((List<Message>) field(window, "exportMessages")));
        assertTrue(html.contains("<h1>Messages - Test iPhone</h1>"));
        assertTrue(html.contains("<h2>Sender:+15550001</h2>") && html.contains("Hi Alice") && html.contains("Hello Bob"));
        assertTrue(html.contains("<img src='data:image/jpeg;base64,"));
    }

    @Test
    void callHistoryExportNamesEachCall() throws Exception {
        openCategory(window, "callHistory");
        File file = dir.resolve("exported_callhistory.txt").toFile();
        call(window, "exportCallHistoryToText", DataRecoveryController.getCallHistory((ITunesBackup)
                field(window, "exportBackup")), file);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(List.of("Contact：+15550099", "Contact：Smith", "Phone：+15550001"), List.of(lines.get(0), lines.get(4), lines.get(6)));
    }

    @Test
    void mediaExportCopiesTheTickedTilesUnderTheirOwnNames() throws Exception {
        // The media selection is static; it is emptied so that only the tile ticked below is
        // exported.
        MediaItemRenderer.clearSelections();
        Parent grid = openCategory(window, "cameraRoll");
        waitFor(() -> grid.getChildrenUnmodifiable().size() == 5);
        // Tile 1 is the PNG, and child 1 of a tile is its tick box.
        fx(() -> {
            ((CheckBox) ((Parent) grid.getChildrenUnmodifiable().get(1)).getChildrenUnmodifiable().get(1)).fire();
            return null;
        });
        File target = Files.createDirectories(dir.resolve("export")).toFile();
        for (BackupFile file : MediaItemRenderer.getSelectedFiles()) {
            ExportManager.exportToFile(file, target);
        }
        // Only the ticked file is written, under its own name, with the same bytes as the device
        // original.
        assertEquals(List.of("IMG_0002.PNG"), List.of(target.list()));
        assertArrayEquals(Files.readAllBytes(dir.resolve("device/" + TestDevice.DCIM + "IMG_0002.PNG")),
                Files.readAllBytes(target.toPath().resolve("IMG_0002.PNG")));
    }
}
