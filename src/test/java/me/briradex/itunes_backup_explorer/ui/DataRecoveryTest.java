/*
 * Checks the recovery window against the fake device. One plain backup is scanned once before all
 * tests, and that shared window serves most of them. Each test opens a category through
 * openCategory and reads back the texts of the list or grid it builds. A snapshot of temp files
 * taken before a step shows whether the step left decrypted copies behind. Tests that need their
 * own state open another window: an encrypted backup with its password dialog, and the window's
 * own buttons and dragging. Other tests call the extraction and grouping methods directly on new
 * backups.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.briradex.itunes_backup_explorer.FxTest;
import me.briradex.itunes_backup_explorer.TestDevice;
import me.briradex.itunes_backup_explorer.api.ITunesBackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataRecoveryTest extends FxTest {
    /**
     * The expected text for the first message and the first known call. The instant is rendered in
     * the system zone with the same pattern the views use, so the test passes in any time zone.
     */
    private static final String FIRST_DATE = LocalDateTime.ofInstant(Instant.parse("2023-03-08T20:26:40Z"), ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

    @TempDir
    static Path dir;
    static Path device;
    static DataRecoveryController window;
    /**
     * Temp files that the initial scan created and left behind; expected to be empty.
     */
    static List<String> leftByTheScan;

    @BeforeAll
    static void scanAPlainBackup() throws Exception {
        device = TestDevice.folder(dir.resolve("device"));
        window = openRecovery(TestDevice.backup(device, dir, null));
        // Taking the snapshot after the window opens counts only what pressing Start and scanning
        // leave behind.
        Set<String> before = tempFiles();
        pressStart(window);
        waitForScan(window);
        leftByTheScan = tempFilesSince(before);
    }

    /**
     * Tiles arrive after the grid is shown, so this waits until exactly count children are present
     * before reading the first text of each. With a count of 0, the wait passes as soon as the
     * grid is empty.
     */
    private static List<String> tiles(Parent grid, int count) throws Exception {
        waitFor(() -> grid.getChildrenUnmodifiable().size() == count);
        return fx(() -> grid.getChildrenUnmodifiable().stream().map(tile -> texts(tile).get(0)).toList());
    }

    @Test
    void theScanCountsEveryCategoryAndLeavesNoDecryptedCopy() throws Exception {
        Parent menu = node(window, "#menuContainer");
        // Messages 4 is five rows minus the empty one. Camera Roll 5 is four DCIM files plus the
        // thumbnail, without the .AAE. App Photos 1 leaves out the trashed PNG. Voicemail and App
        // Audio stay at 0 because the device has no such files.
        assertEquals(List.of("Messages (4)", "Contacts (2)", "Call History (2)", "Voicemail (0)", "Camera Roll (5)",
                "App Photos (1)", "App Videos (1)", "App Audio (0)", "Voice Memos (2)"), fx(() -> texts(menu)));
        assertEquals(List.of(), leftByTheScan);
    }

    @Test
    void contactsShowNameAndPhone() throws Exception {
        Set<String> before = tempFiles();
        Parent list = openCategory(window, "contacts");
        // Only names and phones are listed: the extra property-4 value on the first contact is not
        // shown.
        assertEquals(List.of("name: Alice", "phone: +15550001", "name: Bob", "phone: +15550002"), fx(() -> texts(list)));
        assertEquals(List.of(), tempFilesSince(before));
    }

    @Test
    void messagesListSendersAndShowAConversationWithItsImage() throws Exception {
        Parent list = openCategory(window, "messages");
        List<Node> rows = fx(list::getChildrenUnmodifiable);
        // Senders are ordered latest first by their earliest message. The second handle's only
        // message has the third, latest date, so it is row 0, and row 1 is the first handle. Its
        // text is the 9-character number, two spaces and the 10-character date, so the substring
        // is 21 characters.
        assertEquals("+15550001  " + FIRST_DATE.substring(0, 10), fx(() -> texts(rows.get(1)).get(1)).substring(0, 21));
        VBox detail = node(window, "#messageDetailView");
        Set<String> before = tempFiles();
        // The click handler is called with a null event, so it must not read the event. Firing the
        // tick box then selects the sender.
        List<String> conversation = fx(() -> {
            rows.get(1).getOnMouseClicked().handle(null);
            ((CheckBox) ((Parent) rows.get(1)).getChildrenUnmodifiable().get(0)).fire();
            return texts(detail);
        });
        // Newest first: "Fine, thanks" and the attachment-only message share the second date, and
        // the attachment shows an empty text.
        assertEquals(List.of("Fine, thanks", "", "Hi Alice"), conversation);
        assertEquals(List.of(), tempFilesSince(before));
        VBox bubbles = (VBox) ((ScrollPane) detail.getChildren().get(0)).getContent();
        // Bubble 1 is the attachment-only message; child 1 of its first child is the picture.
        ImageView attachment = fx(() -> (ImageView) ((Parent) ((Parent) bubbles.getChildren().get(1)).getChildrenUnmodifiable().get(0))
                .getChildrenUnmodifiable().get(1));
        assertEquals(40, attachment.getImage().getWidth());
        // Ticking the sender selects all three of its messages, including the one that carries
        // only the image.
        assertEquals(3, DataViewerFactory.getSelectedMessages().get("+15550001").size());
        // Built again, the row still shows its sender as ticked.
        openCategory(window, "contacts");
        // Switching to contacts and back rebuilds the sender list. The tick is kept because
        // DataViewerFactory keeps the selection.
        Parent again = openCategory(window, "messages");
        assertTrue(fx(() -> ((CheckBox) ((Parent) again.getChildrenUnmodifiable().get(1)).getChildrenUnmodifiable().get(0)).isSelected()));
    }

    @Test
    void callHistoryNamesTheCallersFromTheContacts() throws Exception {
        Parent list = openCategory(window, "callHistory");
        List<String> texts = fx(() -> texts(list));
        // The unknown number's call is the later one, so it comes first, with no contact name.
        assertTrue(texts.get(0).startsWith("Contact: +15550099  "));
        // The known call names the contact by its last name and shows the number on the next line.
        assertEquals(List.of("Contact: Smith  " + FIRST_DATE, "Phone: +15550001"), texts.subList(2, 4));
    }

    @Test
    void cameraRollShowsTheDcimFilesAndPreviewsAPhoto() throws Exception {
        Parent grid = openCategory(window, "cameraRoll");
        // The four DCIM files come in name order, and the thumbnail comes last.
        assertEquals(List.of("IMG_0001.JPG", "IMG_0002.PNG", "IMG_0003.MOV", "IMG_0004.MP4", "5005.JPG"), tiles(grid, 5));
        // The text the tile draws keeps the underscore that a mnemonic would take.
        waitFor(() -> grid.getChildrenUnmodifiable().get(0).lookup(".check-box .text") != null);
        // The tick box text would lose its underscore if it were read as a mnemonic; the full file
        // name is expected.
        assertEquals("IMG_0001.JPG", fx(() -> ((Text) grid.getChildrenUnmodifiable().get(0).lookup(".check-box .text")).getText()));
        fx(() -> {
            Node image = ((Parent) grid.getChildrenUnmodifiable().get(0)).getChildrenUnmodifiable().get(0);
            // Clicking the picture of the first tile opens a preview stage, which is matched by
            // the start of its title.
            image.getOnMouseClicked().handle(null);
            return null;
        });
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && w.isShowing()
                && String.valueOf(((Stage) w).getTitle()).startsWith("Image Preview - photo_")));
        // Opened again, files that cannot be decoded still get the icon of their own type.
        Parent again = openCategory(window, "cameraRoll");
        tiles(again, 5);
        List<ImageView> images = fx(() -> again.getChildrenUnmodifiable().stream()
                .map(tile -> (ImageView) ((Parent) tile).getChildrenUnmodifiable().get(0)).toList());
        // The .MOV and .MP4 tiles hold text and not video, so each falls back to an icon. They
        // must be different Image instances, one per file type.
        waitFor(() -> images.get(2).getImage() != null && images.get(3).getImage() != null);
        assertNotSame(images.get(2).getImage(), images.get(3).getImage());
    }

    @Test
    void appPhotosAndAppVideosShowThePhotosLibraryAssets() throws Exception {
        assertEquals(List.of("IMG_0001.JPG"), tiles(openCategory(window, "appPhotos"), 1));
        assertEquals(List.of("IMG_0003.MOV"), tiles(openCategory(window, "appVideos"), 1));
    }

    @Test
    void voiceMemosShowTheRecordings() throws Exception {
        assertEquals(List.of("20240101 101010.m4a", "20240102 111111.m4a"), tiles(openCategory(window, "voiceMemos"), 2));
    }

    @Test
    void voicemailAndAppAudioStayEmpty() throws Exception {
        assertEquals(List.of(), tiles(openCategory(window, "voicemail"), 0));
        assertEquals(List.of(), tiles(openCategory(window, "appAudio"), 0));
    }

    /**
     * The first answerAlert closes the password dialog with the typed text. Only a refused
     * password raises a second alert, and that alert's text is returned. For the right password
     * nothing more is awaited, and the result is null.
     */
    private static String answerPassword(String password) throws Exception {
        PasswordField field = (PasswordField) dialog().getContent();
        fx(() -> {
            field.setText(password);
            return null;
        });
        answerAlert();
        return password.equals("secret") ? null : answerAlert();
    }

    @Test
    void anEncryptedBackupAsksForItsPassword() throws Exception {
        DataRecoveryController encrypted = openRecovery(TestDevice.backup(device, dir, "secret"));
        pressStart(encrypted);
        // A lone space counts as no password at all.
        assertEquals("Please input password", answerPassword(" "));
        // Each refusal ends the attempt, so Start is pressed again before the next password.
        pressStart(encrypted);
        assertTrue(answerPassword("wrong").startsWith("The password is incorrect"));
        pressStart(encrypted);
        answerPassword("secret");
        waitForScan(encrypted);
        // The encrypted backup counts the same two contacts as the plain one once unlocked.
        assertEquals("Contacts (2)", ((Label) node(encrypted, "#contactsLabel")).getText());
        Parent contacts = openCategory(encrypted, "contacts");
        assertEquals(List.of("name: Alice", "phone: +15550001", "name: Bob", "phone: +15550002"), fx(() -> texts(contacts)));
    }

    @Test
    void sendersAreOrderedByTheirEarliestMessageLatestFirst() {
        // A's earliest message is at 10:00 and B's at 11:00. B is therefore listed first, and A's
        // messages come newest first: a2 at 12:00, then a1.
        Map<String, List<Message>> grouped = DataRecoveryController.groupMessagesBySender(List.of(
                new Message("A", "2024-01-01 10:00:00", "a1", "0", null),
                new Message("B", "2024-01-01 11:00:00", "b1", "0", null),
                new Message("A", "2024-01-01 12:00:00", "a2", "0", null)));
        assertEquals(List.of("B", "A"), List.copyOf(grouped.keySet()));
        assertEquals(List.of("a2", "a1"), grouped.get("A").stream().map(m -> m.text).toList());
    }

    @Test
    void messageDatesAreReadInNanosecondsAndInSeconds() throws Exception {
        // A second device with the same instants stored in seconds; the nanosecond device must
        // give the same result.
        Path seconds = TestDevice.folder(dir.resolve("old-device"));
        TestDevice.sms(seconds, 700000000L, 700000060L, 710000000L);
        for (Path folder : List.of(device, seconds)) {
            List<Message> messages = MessageExtractor.extractMessages(new ITunesBackup(TestDevice.backup(folder, dir, null)));
            assertEquals(4, messages.size());
            // Both scales must become the same local date text for the first message.
            assertEquals(FIRST_DATE, messages.get(0).getDateTime());
        }
    }

    @Test
    void notesAndSafariHistoryAreRead() throws Exception {
        Path oldNotes = TestDevice.folder(dir.resolve("notes-device"));
        // The notes store is replaced with an older schema whose table and column names differ;
        // getNotes must read either one.
        Files.delete(oldNotes.resolve(TestDevice.HOME + "Notes/notes.sqlite"));
        TestDevice.sqlite(oldNotes.resolve(TestDevice.HOME + "Notes/notes.sqlite"),
                "CREATE TABLE Note (title TEXT, text TEXT, modificationDate TEXT)", "INSERT INTO Note VALUES ('Old', 'Body', '1')");
        for (Path folder : List.of(device, oldNotes)) {
            ITunesBackup backup = new ITunesBackup(TestDevice.backup(folder, dir, null));
            Note note = DataRecoveryController.getNotes(backup).get(0);
            // Fields come back exactly as stored, including the raw date string.
            assertEquals(folder == device ? List.of("Shopping", "Milk", "700000000") : List.of("Old", "Body", "1"),
                    List.of(note.title, note.text, note.modificationDate));
            assertEquals("https://example.org/", DataRecoveryController.getSafariHistory(backup).get(0).url);
        }
    }

    /**
     * Only the screen coordinates matter for dragging; the scene coordinates are 0 and the pick
     * result is null.
     */
    private static MouseEvent mouse(EventType<MouseEvent> type, double screenX, double screenY) {
        return new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    @Test
    void theWindowMinimisesMovesWithTheMouseAndCloses() throws Exception {
        DataRecoveryController other = openRecovery(TestDevice.backup(device, dir, null));
        StackPane root = node(other, "#rootBox");
        Stage stage = fx(() -> (Stage) root.getScene().getWindow());
        fx(() -> {
            ((Button) root.lookup("#minimizeButton")).fire();
            // Starting at X 100, a press at 150 and a drag to 300 move the stage by the 150-pixel
            // delta, which gives the expected 250.
            stage.setX(100);
            root.getOnMousePressed().handle(mouse(MouseEvent.MOUSE_PRESSED, 150, 150));
            root.getOnMouseDragged().handle(mouse(MouseEvent.MOUSE_DRAGGED, 300, 150));
            return null;
        });
        assertTrue(fx(stage::isIconified));
        assertEquals(250, fx(stage::getX));
        fx(() -> {
            ((Button) root.lookup("#closeButton")).fire();
            return null;
        });
        // The close button hides the stage instead of only minimising it.
        assertFalse(fx(stage::isShowing));
    }
}
