/*
 * Checks that the help menu items, the registration dialog's purchase button and the exported
 * message page all go to the desktop browser. The test registers a recorder application under
 * XDG_DATA_HOME that appends each URI it is opened with to browsed.txt. It then opens a recovery
 * window on a generated backup and fires the handlers. Last, it waits until the recorder holds as
 * many lines as expected and compares both lists sorted.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.briradex.itunes_backup_explorer.FxTest;
import me.briradex.itunes_backup_explorer.TestDevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The desktop browser is a recorder that the test registers for web pages and HTML files (the
 * README's test command gives it a session bus). Desktop.browse hangs when called on the FX thread
 * under Linux's GTK, so the handlers are called from the test thread.
 */
class WebPagesTest extends FxTest {
    @TempDir
    Path dir;

    @Test
    void eachPageIsHandedToTheDesktopBrowser() throws Exception {
        // XDG_DATA_HOME has to be set, since Path.of throws a NullPointerException when getenv
        // returns null.
        Path xdg = Path.of(System.getenv("XDG_DATA_HOME"));
        Path browsed = xdg.resolve("browsed.txt");
        Files.createDirectories(xdg.resolve("applications"));
        // Lines left from an earlier run would make the count in the wait below reach seven too
        // early, or make the comparison fail.
        Files.deleteIfExists(browsed);
        // sh -c binds the opened URI (%u) to $1, and >> appends, so each launch adds one line
        // rather than replacing the file.
        Files.writeString(xdg.resolve("applications/recorder.desktop"), "[Desktop Entry]\nType=Application\nName=Recorder\n"
                + "Exec=sh -c 'echo \"$1\" >> " + browsed + "' sh %u\nMimeType=x-scheme-handler/https;text/html;\n");
        Files.writeString(xdg.resolve("mimeapps.list"),
                "[Default Applications]\nx-scheme-handler/https=recorder.desktop\ntext/html=recorder.desktop\n");

        DataRecoveryController window = openRecovery(TestDevice.backup(TestDevice.folder(dir.resolve("device")), dir, null));
        ((Button) node(window, "#helpButton")).getOnAction().handle(null);
        for (MenuItem item : ((ContextMenu) field(window, "contextMenu")).getItems()) {
            // Every item except Register is fired.
            if (!item.getText().equals("Register")) {
                item.fire();
            }
        }
        Parent registration = fx(() -> new FXMLLoader(getClass().getResource("/me/briradex/itunes_backup_explorer/register.fxml")).load());
        ((Button) registration.lookup("#purchaseLicenseButton")).getOnAction().handle(null);
        pressStart(window);
        waitForScan(window);
        openCategory(window, "messages");
        // The returned string is used as the path of the exported page, and the same string is
        // expected among the recorded lines.
        String page = (String) call(window, "handleViewAllMessages");
        assertTrue(Files.readString(Path.of(page)).contains("Hello Bob"));

        // The user guide appears twice, so each launch has to be recorded, even for a repeated
        // URI.
        List<String> expected = List.of("https://www.vendor.example/user-guide.html",
                "https://www.vendor.example/itunes-backup-extractor.html", "https://www.vendor.example/support.html",
                "https://www.vendor.example/purchase/windows.html", "https://www.vendor.example/user-guide.html",
                "https://www.vendor-shop.example/purchase/any2extract-for-windows.html", page);
        // Launches finish at their own pace, so the test waits until there are seven lines before
        // it reads them.
        waitFor(() -> Files.exists(browsed) && Files.readAllLines(browsed).size() == expected.size());
        // Both lists are sorted, so the launch order doesn't matter but duplicates still count.
        assertEquals(expected.stream().sorted().toList(), Files.readAllLines(browsed).stream().sorted().toList());
    }
}
