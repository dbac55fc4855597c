/*
 * Drives a JavaFX window that scans one device backup, shows a count for each data category, lets
 * the user browse a category and then export it. setBackup fills the device labels. handleStart
 * then asks for the password of an encrypted backup and keeps it in the static password field. A
 * background Task unlocks its own ITunesBackup and builds summaries with the static query helpers,
 * then attaches click handlers on the FX thread. Each click calls updateContent, which records the
 * category in selectedContentType and caches exportBackup, exportContacts and exportMessages;
 * handleRecover and the export handlers read that cached state, so a category must be opened
 * before Recover does anything. Every static helper finds one file in a backup domain, writes it
 * decrypted to a temp file through decryptToFile and reads it over JDBC SQLite.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import me.briradex.itunes_backup_explorer.ITunesBackupExplorer;
import me.briradex.itunes_backup_explorer.api.BackupFile;
import me.briradex.itunes_backup_explorer.api.BackupReadException;
import me.briradex.itunes_backup_explorer.api.DatabaseConnectionException;
import me.briradex.itunes_backup_explorer.api.ITunesBackup;
import me.briradex.itunes_backup_explorer.api.KeyBag;
import me.briradex.itunes_backup_explorer.api.NotUnlockedException;
import me.briradex.itunes_backup_explorer.api.UnsupportedCryptoException;

/**
 * FXML injects the annotated fields and then calls initialize. The window's opener must call
 * initStage and then setBackup before the user presses Start, because the handlers dereference
 * stage, mainStage and currentBackup. Until a scan finishes, the category rows have no click
 * handlers, so clicking them does nothing.
 */
public class DataRecoveryController {


    @FXML
    private Button minimizeButton;

    @FXML
    private Button closeButton;

    @FXML
    private Label deviceLabel;

    @FXML
    private Label deviceNameLabel;

    @FXML
    private Label deviceTypeLabel;

    @FXML
    private Label iosVersionLabel;

    @FXML
    private Label serialNumberLabel;


    /**
     * Each category label starts with whatever text the FXML gives it; the scan task later
     * rewrites it as "Name (count)".
     */
    @FXML
    private Label messagesLabel;
    @FXML
    private Label contactsLabel;
    @FXML
    private Label callHistoryLabel;
    @FXML
    private Label voicemailLabel;
    @FXML
    private Label notesLabel;
    @FXML
    private Label cameraRollLabel;
    @FXML
    private Label appPhotosLabel;
    @FXML
    private Label appVideosLabel;
    @FXML
    private Label appAudioLabel;
    @FXML
    private Label voiceMemosLabel;

    /**
     * Each row gets its click handler only inside the scan task's runLater block, and clicking the
     * row opens that category through updateContent.
     */
    @FXML
    private HBox messagesHBox;
    @FXML
    private HBox contactsHBox;
    @FXML
    private HBox callHistoryHBox;
    @FXML
    private HBox voicemailHBox;
    @FXML
    private HBox notesHBox;
    @FXML
    private HBox cameraRollHBox;
    @FXML
    private HBox appPhotosHBox;
    @FXML
    private HBox appVideosHBox;
    @FXML
    private HBox appAudioHBox;
    @FXML
    private HBox voiceMemosHBox;

    @FXML
    private Button backButton;
    @FXML
    private Button recoverButton;


    @FXML
    private VBox menuContainer;

    @FXML
    private StackPane contentContainer;

    @FXML
    private VBox defaultContentView;
    /**
     * Replaced on every updateContent call by a lookup on mediaScrollView, so any value injected
     * from FXML is only a starting value.
     */
    @FXML
    private ScrollBar customScrollBar;
    /**
     * updateContent clears this pane before it adds a viewer, so after any category click it holds
     * exactly one viewer node.
     */
    @FXML
    private FlowPane virtualListViewContainer;
    @FXML
    private ScrollPane mediaScrollView;
    @FXML
    private VBox messageDetailView;
    /**
     * Bound to the scan task's message property while a scan runs, and set directly at other
     * times.
     */
    @FXML
    private Label statusLabel;
    @FXML
    private Label timeLabel;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private StackPane rootBox;
    @FXML
    private Button startButton;
    @FXML
    private Button viewAllMessagesButton;


    /**
     * Replaced with a fresh set on every category change; handleRecover then refills it from
     * MediaItemRenderer's selection before it exports media.
     */
    private Set<BackupFile> selectedFiles = new HashSet<>();

    private Stage stage;

    /**
     * The window that opened this one; updateUIWithBackupInfo closes it and handleBack loads the
     * main view back into it.
     */
    private Stage mainStage;

    /**
     * Supplies the backup directory path that handleStart opens, plus the display name used in the
     * labels and in the HTML template.
     */
    private Backup currentBackup;

    /**
     * Remembers which category label was highlighted, so the next selection can clear the
     * highlight on that label's parent.
     */
    private Label currentSelectedLabel = null;

    /**
     * Holds the content-type key of the last opened category, such as "messages" or "camera".
     * handleRecover treats the empty string as "nothing selected yet".
     */
    private String selectedContentType = "";

    private LoadingOverlay loadingOverlay;

    /**
     * Written by showPasswordDialog on the FX thread and read later by the scan task to unlock its
     * own backup instance. Because the field is static, every instance of this controller shares
     * it.
     */
    private static String password;

    /**
     * The backup given to the most recent updateContent call. The contact, call history and HTML
     * exports all query it, so they only work after a category has been opened.
     */
    private ITunesBackup exportBackup;

    /**
     * Loaded only when the contacts or call history category is opened. exportCallHistoryToText
     * reads it to turn phone numbers into names.
     */
    private List<Contact> exportContacts;

    @FXML
    private Button menuButton;

    @FXML
    private Button registerButton;

    @FXML
    private Button helpButton;

    @FXML
    private ImageView menuButtonIcon;

    private ContextMenu contextMenu;

    /**
     * Both menu icons stay null if loading the resource fails in initialize; every place that
     * swaps the icon checks for null first.
     */
    private Image menuIcon;

    private Image menuHoverIcon;

    /**
     * Loaded when the messages category is opened. The message export handlers fall back to this
     * full list when nothing is selected in the viewer.
     */
    private List<Message> exportMessages;


    @FXML
    private void initialize() {
        // Runs after injection and before initStage, so stage is still null at this point. The
        // lambdas below read the field only when they fire, which is why they work once initStage
        // has run.
        loadingOverlay = new LoadingOverlay(rootBox);
        minimizeButton.setOnAction(event -> stage.setIconified(true));
        closeButton.setOnAction(event -> stage.close());

        recoverButton.setOnAction(event -> handleRecover());
        startButton.setOnAction(event -> handleStart());

        // A ProgressBar created without a progress value shows an indeterminate animation; setting
        // 0 makes it start empty instead.
        progressBar.setProgress(0);
        viewAllMessagesButton.setVisible(false);

        try {
            // requireNonNull turns a missing image into an exception that the catch below only
            // prints, leaving the icon field null.
            menuIcon = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/me/briradex/itunes_backup_explorer/menu.png")));
            menuHoverIcon = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/me/briradex/itunes_backup_explorer/menu_hover.png")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        initializeMenu();
    }

    /**
     * Builds the dropdown menu and wires the menu, register and help buttons. The menu button
     * toggles the dropdown and swaps in the hover icon while it is open.
     */
    private void initializeMenu() {
        contextMenu = new ContextMenu();

        MenuItem aboutItem = new MenuItem("About");
        MenuItem supportItem = new MenuItem("Support");
        MenuItem registerItem = new MenuItem("Register");
        MenuItem buyItem = new MenuItem("Buy Now");
        MenuItem helpItem = new MenuItem("Help");

        // Each informational item opens a fixed page in the system browser through openWebsite.
        aboutItem.setOnAction(event -> openWebsite("https://www.vendor.example/itunes-backup-extractor.html"));
        supportItem.setOnAction(event -> openWebsite("https://www.vendor.example/support.html"));
        registerItem.setOnAction(event -> register());
        // A lowercase os.name containing "mac" selects one purchase page; every other platform
        // gets the other one.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            buyItem.setOnAction(event -> openWebsite("https://www.vendor.example/purchase/mac.html"));
        } else {
            buyItem.setOnAction(event -> openWebsite("https://www.vendor.example/purchase/windows.html"));
        }
        helpItem.setOnAction(event -> openWebsite("https://www.vendor.example/user-guide.html"));

        contextMenu.getItems().addAll(aboutItem, supportItem, registerItem, buyItem, helpItem);


        // Puts back the normal icon however the menu closes, including a click outside it or the
        // choice of an item, which the toggle handler below never sees.
        contextMenu.setOnHidden(event -> {
            if (menuIcon != null) {
                ImageView graphic = (ImageView) menuButton.getGraphic();
                if (graphic != null) {
                    graphic.setImage(menuIcon);
                }
            }
        });


        // When the menu is showing, a second press hides it and restores the icon; otherwise the
        // press shows the menu under the button and switches to the hover icon.
        menuButton.setOnAction(event -> {
            if (contextMenu.isShowing()) {
                contextMenu.hide();
                if (menuIcon != null) {
                    menuButtonIcon.setImage(menuIcon);
                }
            } else {
                contextMenu.show(menuButton, Side.BOTTOM, 0, 0);
                if (menuHoverIcon != null) {
                    menuButtonIcon.setImage(menuHoverIcon);
                }
            }
        });


        registerButton.setOnAction(event -> register());


        helpButton.setOnAction(event -> openWebsite("https://www.vendor.example/user-guide.html"));
    }

    /**
     * When ActivationStatusManager already reports activation, only an alert is shown. Otherwise
     * the registration view opens in an application-modal window, and showAndWait blocks here
     * until that window closes. A failed FXML load is only printed.
     */
    private void register() {
        if (ActivationStatusManager.isActivated()) {
            showAlert("Success", "You are already a registered user!");
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/me/briradex/itunes_backup_explorer/register.fxml"));
            Scene scene = new Scene(loader.load());
            Stage stage = new Stage();
            stage.getIcons().add(ITunesBackupExplorer.APP_ICON);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the URL to the desktop browser; an I/O failure or a malformed URI is printed and also
     * shown to the user.
     */
    private void openWebsite(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
            showAlert("Error", "Unable to open website: " + url);
        }
    }

    /**
     * The offset between the window origin and the pointer at mouse press, kept so dragging
     * rootBox moves the window. Example: with the window at x=100 and a press at screen x=150,
     * xOffset is -50; dragging to x=300 puts the window at 250.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    /**
     * Takes this window's stage and the stage of the window that opened it. Must be called before
     * setBackup, because updateUIWithBackupInfo closes mainStage.
     */
    public void initStage(Stage stage, Stage mainStage) {
        this.stage = stage;

        rootBox.setOnMousePressed(event -> {
            xOffset = stage.getX() - event.getScreenX();
            yOffset = stage.getY() - event.getScreenY();
        });
        rootBox.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() + xOffset);
            stage.setY(event.getScreenY() + yOffset);
        });

        this.mainStage = mainStage;
    }

    /**
     * Stores the backup and copies its details into the labels at once.
     */
    public void setBackup(Backup backup, String deviceName) {
        this.currentBackup = backup;
        updateUIWithBackupInfo();
    }


    /**
     * Fills the device labels and then closes the opener window, so mainStage must already be
     * set by initStage. A null backup leaves everything untouched.
     */
    private void updateUIWithBackupInfo() {


        if (currentBackup != null) {
            deviceLabel.setText(currentBackup.getBackupName());
            // Clicking the device name goes back to the default overview through updateDevice.
            deviceLabel.setOnMouseClicked(mouseEvent -> updateDevice());
            deviceNameLabel.setText(currentBackup.getBackupName());
            deviceTypeLabel.setText(currentBackup.getModel());
            iosVersionLabel.setText(currentBackup.getProductVersion());
            serialNumberLabel.setText(currentBackup.getSerialNumber());
            mainStage.close();
        }


    }


    /**
     * Hides both content panes and shows the default view again. selectedContentType is left as it
     * is, so Recover still acts on the last category that was opened.
     */
    private void updateDevice() {
        if (currentSelectedLabel != null) {
            currentSelectedLabel.setStyle("");
        }

        mediaScrollView.setVisible(false);
        messageDetailView.setVisible(false);
        defaultContentView.setVisible(true);
    }


    /**
     * Switches the content area to one category. It highlights the clicked row, records
     * contentType for handleRecover, and caches the backup and any list the exports need. It then
     * sizes the panes for either a single column or the list-plus-detail layout and adds one
     * viewer from DataViewerFactory. photos is only used by the media categories; the rest load
     * their data here from the backup.
     */
    private void updateContent(Label titleLabel, String contentType, List<BackupFile> photos, ITunesBackup backup) {
        loadingOverlay.show();
        // The highlight was put on the label's parent, so that is where the previous style is
        // cleared.
        if (currentSelectedLabel != null) {
            currentSelectedLabel.getParent().setStyle("");
        }

        selectedContentType = contentType;

        titleLabel.getParent().setStyle("-fx-background-color: #e0e0e0; -fx-background-radius: 4px;");
        currentSelectedLabel = titleLabel;

        defaultContentView.setVisible(false);
        mediaScrollView.setVisible(true);
        viewAllMessagesButton.setVisible(false);
        virtualListViewContainer.getChildren().clear();
        messageDetailView.getChildren().clear();

        mediaScrollView.getStyleClass().add("custom-scrollbar");

        // Finds the scroll pane's vertical bar by CSS selector so that it can be handed to each
        // viewer below.
        customScrollBar = (ScrollBar) mediaScrollView.lookup(".scroll-bar:vertical");
        selectedFiles = new HashSet<>();

        // Cached here because the export handlers run later from the Recover button and have no
        // other route to the backup.
        this.exportBackup = backup;

        // Contacts are loaded for call history as well, because the call history viewer and
        // exportCallHistoryToText match call numbers against contact phone numbers.
        if ("contacts".equals(contentType) || "callHistory".equals(contentType)) {
            exportContacts = getContacts(backup);
            if (exportContacts == null || exportContacts.isEmpty()) {
                exportContacts = new ArrayList<>();
            }
        }

        // The keys handled here are the same strings that the scan task's click handlers pass in;
        // any other key falls through to the default overview.
        switch (contentType) {
            // Single-column layout: the list spans 630 px, and the detail pane is hidden with its
            // width forced to 0 so it takes no space.
            case "contacts":
                recoverButton.setVisible(true);

                messageDetailView.setVisible(false);
                messageDetailView.setPrefWidth(0);
                messageDetailView.setMaxWidth(0);
                mediaScrollView.setFitToWidth(true);
                mediaScrollView.setPrefWidth(630);
                mediaScrollView.setMaxWidth(630);
                virtualListViewContainer.setPrefWidth(630);
                virtualListViewContainer.setMaxWidth(630);

                virtualListViewContainer.getChildren().add(DataViewerFactory.createContactViewer(exportContacts, customScrollBar));

                break;
            // Split layout: a 300 px scroll pane with a 180 px sender list beside a 300 px detail
            // pane, which the message viewer fills when a conversation is chosen.
            case "messages":
                recoverButton.setVisible(true);
                mediaScrollView.setFitToWidth(false);
                messageDetailView.setVisible(true);
                viewAllMessagesButton.setVisible(false);
                mediaScrollView.setPrefWidth(300);
                mediaScrollView.setMaxWidth(300);
                messageDetailView.setPrefWidth(300);
                messageDetailView.setMaxWidth(300);
                virtualListViewContainer.setPrefWidth(180);
                virtualListViewContainer.setMaxWidth(180);

                exportMessages = getMessages(backup);
                if (exportMessages == null || exportMessages.isEmpty()) {
                    exportMessages = new ArrayList<>();
                }

                // The viewer receives senders already ordered by groupMessagesBySender, each with
                // its messages newest first.
                Map<String, List<Message>> map = groupMessagesBySender(exportMessages);
                virtualListViewContainer.getChildren().add(DataViewerFactory.createMessageViewer(map, messageDetailView, customScrollBar, backup));


                // Stays in the detail pane until the message viewer replaces the pane's content.
                Label placeholderLabel = new Label("Select a message to view details.");
                placeholderLabel.setStyle("-fx-font-style: italic; -fx-text-fill: gray;");
                messageDetailView.getChildren().add(placeholderLabel);

                break;
            case "callHistory":
                recoverButton.setVisible(true);
                mediaScrollView.setFitToWidth(true);
                messageDetailView.setVisible(false);
                mediaScrollView.setPrefWidth(630);
                mediaScrollView.setMaxWidth(630);
                messageDetailView.setPrefWidth(0);
                messageDetailView.setMaxWidth(0);
                virtualListViewContainer.setPrefWidth(630);
                virtualListViewContainer.setMaxWidth(630);
                // The checked database exception is rethrown unchecked because the mouse handler
                // that calls this method cannot declare it.
                try {
                    List<CallHistory> callHistories = getCallHistory(backup);
                    if (callHistories == null || callHistories.isEmpty()) {
                        callHistories = new ArrayList<>();
                    }
                    virtualListViewContainer.getChildren().add(DataViewerFactory.createCallHistoryViewer(callHistories, exportContacts, customScrollBar));
                } catch (DatabaseConnectionException e) {
                    throw new RuntimeException(e);
                }
                break;
            case "voicemail":
                recoverButton.setVisible(true);
                mediaScrollView.setFitToWidth(true);
                messageDetailView.setVisible(false);
                mediaScrollView.setPrefWidth(630);
                mediaScrollView.setMaxWidth(630);
                messageDetailView.setPrefWidth(0);
                messageDetailView.setMaxWidth(0);
                virtualListViewContainer.setPrefWidth(630);
                virtualListViewContainer.setMaxWidth(630);
                List<BackupFile> voiceDetails = new ArrayList<>();
                virtualListViewContainer.getChildren().add(DataViewerFactory.createAudioViewer(voiceDetails, customScrollBar, backup));
                break;

            // Camera roll files arrive already filtered by getCameraRollMediaSummary; a null list
            // becomes empty so the viewer always gets a list.
            case "camera":
                recoverButton.setVisible(true);
                mediaScrollView.setFitToWidth(true);
                messageDetailView.setVisible(false);
                mediaScrollView.setPrefWidth(630);
                mediaScrollView.setMaxWidth(630);
                messageDetailView.setPrefWidth(0);
                messageDetailView.setMaxWidth(0);
                virtualListViewContainer.setPrefWidth(630);
                virtualListViewContainer.setMaxWidth(630);

                if (photos == null || photos.isEmpty()) {
                    photos = new ArrayList<>();
                }

                virtualListViewContainer.getChildren().add(DataViewerFactory.createPhotoViewer(photos, customScrollBar, backup));
                break;
            // Uses the ZASSET-matched photo files that getAppPhotos found during the scan.
            case "photos":
                recoverButton.setVisible(true);
                mediaScrollView.setFitToWidth(true);
                messageDetailView.setVisible(false);
                mediaScrollView.setPrefWidth(630);
                mediaScrollView.setMaxWidth(630);
                messageDetailView.setPrefWidth(0);
                messageDetailView.setMaxWidth(0);
                virtualListViewContainer.setPrefWidth(630);
                virtualListViewContainer.setMaxWidth(630);

                if (photos == null || photos.isEmpty()) {
                    photos = new ArrayList<>();
                }

                virtualListViewContainer.getChildren().add(DataViewerFactory.createPhotoViewer(photos, customScrollBar, backup));
                break;
            // Same layout as photos, but the files come from getAppVideos and go to the video
            // viewer.
            case "videos":
                recoverButton.setVisible(true);
                mediaScrollView.setFitToWidth(true);
                messageDetailView.setVisible(false);
                mediaScrollView.setPrefWidth(630);
                mediaScrollView.setMaxWidth(630);
                messageDetailView.setPrefWidth(0);
                messageDetailView.setMaxWidth(0);
                virtualListViewContainer.setPrefWidth(630);
                virtualListViewContainer.setMaxWidth(630);

                if (photos == null || photos.isEmpty()) {
                    photos = new ArrayList<>();
                }

                virtualListViewContainer.getChildren().add(DataViewerFactory.createVideoViewer(photos, customScrollBar, backup));
                break;
            // App audio and voice memos share the audio viewer and differ only in the file list
            // that the scan supplies.
            case "audios":
                recoverButton.setVisible(true);
                mediaScrollView.setFitToWidth(true);
                messageDetailView.setVisible(false);
                mediaScrollView.setPrefWidth(630);
                mediaScrollView.setMaxWidth(630);
                messageDetailView.setPrefWidth(0);
                messageDetailView.setMaxWidth(0);
                virtualListViewContainer.setPrefWidth(630);
                virtualListViewContainer.setMaxWidth(630);

                if (photos == null || photos.isEmpty()) {
                    photos = new ArrayList<>();
                }

                virtualListViewContainer.getChildren().add(DataViewerFactory.createAudioViewer(photos, customScrollBar, backup));
                break;

            case "voiceMemos":
                recoverButton.setVisible(true);
                mediaScrollView.setFitToWidth(true);
                messageDetailView.setVisible(false);
                mediaScrollView.setPrefWidth(630);
                mediaScrollView.setMaxWidth(630);
                messageDetailView.setPrefWidth(0);
                messageDetailView.setMaxWidth(0);
                virtualListViewContainer.setPrefWidth(630);
                virtualListViewContainer.setMaxWidth(630);

                if (photos == null || photos.isEmpty()) {
                    photos = new ArrayList<>();
                }

                virtualListViewContainer.getChildren().add(DataViewerFactory.createAudioViewer(photos, customScrollBar, backup));
                break;
            // An unknown key shows the default overview and adds no viewer.
            default:
                mediaScrollView.setVisible(false);
                messageDetailView.setVisible(false);
                defaultContentView.setVisible(true);
                break;
        }
        loadingOverlay.hide();
    }

    /**
     * Any failure in ContactExtractor is printed and an empty list comes back. Callers still check
     * for null in case the extractor itself returns null.
     */
    private List<Contact> getContacts(ITunesBackup backup) {
        List<Contact> contacts = new ArrayList<>();
        try {
            contacts = ContactExtractor.extractContacts(backup);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Groups messages by getSender, sorts each group newest first, and returns a LinkedHashMap
     * whose iteration order is the sender order chosen below. getDateTime must match yyyy-MM-dd
     * HH:mm:ss; any other format throws DateTimeParseException. An empty input gives an empty map,
     * and a null sender becomes an ordinary HashMap key.
     */
    public static Map<String, List<Message>> groupMessagesBySender(List<Message> messagesList) {
        Map<String, List<Message>> messagesMap = new HashMap<>();

        for (Message message : messagesList) {
            List<Message> temp;
            // An existing list is updated in place. The put below is then a no-op for it, but it
            // is what stores the list for a new sender.
            if (messagesMap.containsKey(message.getSender())) {
                temp = messagesMap.get(message.getSender());
                temp.add(message);
            } else {
                temp = new ArrayList<>();
                temp.add(message);
            }
            messagesMap.put(message.getSender(), temp);
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        for (Map.Entry<String, List<Message>> entry : messagesMap.entrySet()) {
            entry.getValue().sort(Comparator.comparing(
                    (Message m) -> LocalDateTime.parse(m.getDateTime(), formatter)).reversed());
        }

        // Senders are ordered by the last element of each list, which after the descending sort is
        // that sender's earliest message, with later times first. Example: A has messages at 10:00
        // and 12:00, so its last is 10:00; B has one at 11:00; B comes before A. Every list holds
        // at least one message, so size()-1 is always a valid index.
        return messagesMap.entrySet()
                .stream()
                .sorted((entry1, entry2) -> {
                    LocalDateTime time1 = LocalDateTime.parse(entry1.getValue().get(entry1.getValue().size() - 1).getDateTime(), formatter);
                    LocalDateTime time2 = LocalDateTime.parse(entry2.getValue().get(entry2.getValue().size() - 1).getDateTime(), formatter);

                    return time2.compareTo(time1);
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
    }

    /**
     * Same contract as getContacts: an extraction failure is printed and an empty list is
     * returned.
     */
    private List<Message> getMessages(ITunesBackup backup) {
        List<Message> messages = new ArrayList<>();
        try {
            messages = MessageExtractor.extractMessages(backup);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Opens the backup on the FX thread only to check whether it is locked, because the password
     * dialog must run on this thread. The scan task then opens a second instance of its own, which
     * it unlocks with the static password. On cancel or a rejected password, the method restores
     * the Start button and returns before any task starts.
     */
    @FXML
    private void handleStart() {
        startButton.setVisible(false);
        // A bound progress property cannot be set directly, so the binding from an earlier scan is
        // removed before the bar is reset to 0.
        progressBar.progressProperty().unbind();
        progressBar.setProgress(0);
        ITunesBackup itb = null;
        try {
            // Failure to open the backup directory is rethrown unchecked and leaves the Start
            // button hidden.
            itb = new ITunesBackup(new File(currentBackup.getBackupPath()));
        } catch (FileNotFoundException | BackupReadException e) {
            throw new RuntimeException(e);
        }


        // Stays true for unencrypted backups, which skip the dialog.
        boolean passwordAccepted = true;
        int startNum = 0;
        if (itb.isLocked()) {
            passwordAccepted = showPasswordDialog(itb);
        }

        // The dialog was cancelled or the password was rejected, so the UI goes back to its
        // pre-scan state and the user can press Start again.
        if (!passwordAccepted) {
            statusLabel.setText("Erasing Data...");
            startButton.setVisible(true);
            progressBar.progressProperty().unbind();
            progressBar.setProgress(0);
            return;
        }


        // Runs off the FX thread, and its progress and message drive the bar and status label
        // through the bindings at the end of handleStart. Progress runs 0 to 10 and 10 to 30 in
        // paced steps, jumps to 60 after the media scan, to 95 when the labels are filled, and to
        // 100 in succeeded.
        Task<Void> task = new Task<Void>() {


            @Override
            protected Void call() {
                updateMessage("Scanning iTunes backup...");
                ITunesBackup backup = null;
                BackupDataSummary data = null;
                MediaSummary mediaSummary = null;
                try {
                    updateProgress(startNum, 100);
                    try {
                        // A fresh instance: a keybag unlocked in verifyPassword belongs to the
                        // FX-thread instance, not to this one.
                        backup = new ITunesBackup(new File(currentBackup.getBackupPath()));
                    } catch (FileNotFoundException | BackupReadException e) {
                        throw new RuntimeException(e);
                    }

                    // The keybag must be unlocked with the saved password, and decryptDatabase
                    // must run, before any queryDomainFiles call below.
                    if (backup.isLocked()) {
                        // Initialize backup's manifest with the right keys
                        KeyBag keyBag = backup.manifest.getKeyBag().get();
                        keyBag.unlock(password);
                        backup.decryptDatabase();
                    }


                    // Steps the bar from 0 to 10 at 50 ms per step, 11 steps or about half a
                    // second; this only paces the display.
                    for (int i = startNum; i <= 10; i++) {
                        Thread.sleep(50);
                        updateProgress(i, 100);
                    }

                    updateProgress(10, 100);
                    // Decrypts and queries the address book, messages and call history databases;
                    // this is the slow step between 10 and 30.
                    data = getBackupDataSummary(backup);

                    // Another 21 paced steps, from 10 to 30, take about one second.
                    for (int i = 10; i <= 30; i++) {
                        Thread.sleep(50);
                        updateProgress(i, 100);
                    }
                    updateProgress(30, 100);
                    mediaSummary = getCameraRollMediaSummary(backup);
                    updateProgress(60, 100);

                } catch (BackupReadException | DatabaseConnectionException | InterruptedException | IOException |
                         UnsupportedCryptoException | NotUnlockedException | InvalidKeyException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                // Copies into effectively final locals, since the runLater lambda cannot capture
                // the reassigned variables.
                ITunesBackup finalBackup = backup;
                BackupDataSummary finalData = data;
                MediaSummary finalMediaSummary = mediaSummary;
                // Touches scene nodes, so it runs on the FX thread. Runnables posted with runLater
                // execute in order, so this block runs before succeeded() and the bar moves to 95
                // before 100. The app photo, app video and voice memo queries also run here, on
                // the FX thread.
                Platform.runLater(() -> {
                    List<BackupFile> appFiles = getAppPhotos(finalBackup);
                    messagesLabel.setText("Messages (" + finalData.getMessageCount() + ")");
                    contactsLabel.setText("Contacts (" + finalData.getContactCount() + ")");
                    callHistoryLabel.setText("Call History (" + finalData.getCallHistoryCount() + ")");
                    voicemailLabel.setText("Voicemail (" + finalData.getVoicemailCount() + ")");
                    cameraRollLabel.setText("Camera Roll (" + finalMediaSummary.getPhotoCount() + ")");
                    appPhotosLabel.setText("App Photos (" + appFiles.size() + ")");

                    List<BackupFile> appVideoFiles = getAppVideos(finalBackup);
                    appVideosLabel.setText("App Videos (" + appVideoFiles.size() + ")");

                    appAudioLabel.setText("App Audio (" + finalMediaSummary.getAudioCount() + ")");

                    List<BackupFile> voiceMemos = getVoiceMemos(finalBackup);
                    voiceMemosLabel.setText("Voice Memos (" + voiceMemos.size() + ")");

                    // Each row passes its category key to updateContent. Message, contact, call
                    // history and voicemail rows pass null files because updateContent loads that
                    // data itself; the media rows pass the lists computed above.
                    messagesHBox.setOnMouseClicked(event -> updateContent(messagesLabel, "messages", null, finalBackup));
                    contactsHBox.setOnMouseClicked(event -> updateContent(contactsLabel, "contacts", null, finalBackup));
                    callHistoryHBox.setOnMouseClicked(event -> updateContent(callHistoryLabel, "callHistory", null, finalBackup));
                    voicemailHBox.setOnMouseClicked(event -> updateContent(voicemailLabel, "voicemail", null, finalBackup));
                    cameraRollHBox.setOnMouseClicked(event -> updateContent(cameraRollLabel, "camera", finalMediaSummary.getPhotos(), finalBackup));
                    appPhotosHBox.setOnMouseClicked(event -> updateContent(appPhotosLabel, "photos", appFiles, finalBackup));
                    appVideosHBox.setOnMouseClicked(event -> updateContent(appVideosLabel, "videos", appVideoFiles, finalBackup));
                    appAudioHBox.setOnMouseClicked(event -> updateContent(appAudioLabel, "audios", finalMediaSummary.getAudios(), finalBackup));
                    voiceMemosHBox.setOnMouseClicked(event -> updateContent(voiceMemosLabel, "voiceMemos", voiceMemos, finalBackup));
                    updateProgress(95, 100);
                });
                return null;
            }

            // Invoked on the FX thread after call returns normally; the message it sets reaches
            // statusLabel through the binding.
            @Override
            protected void succeeded() {
                super.succeeded();
                updateMessage("Data scanning completed...");
                updateProgress(100, 100);
            }
        };

        // The bar and status label stay bound to this task after it finishes, until the next
        // handleStart unbinds the bar.
        progressBar.progressProperty().bind(task.progressProperty());
        statusLabel.textProperty().bind(task.messageProperty());

        Thread thread = new Thread(task);
        thread.start();


    }

    /**
     * Returns true only when OK is pressed with a non-blank entry that unlocks the keybag; every
     * other outcome returns false, with an alert for blank or wrong input. The entered text goes
     * into the static password field even when it is rejected. Cancel yields an empty Optional,
     * because the result converter returns null for any button other than OK.
     */
    private boolean showPasswordDialog(ITunesBackup backup) {
        boolean accepted = false;
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Encrypted Backup");
        dialog.setHeaderText("This backup is encrypted. Please enter the password.");

        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText("Enter password");

        dialog.getDialogPane().setContent(passwordField);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // The dialog's window is reached through its pane's scene so the app icon can be added to
        // it.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/me/briradex/itunes_backup_explorer/icon.png"))));

        dialog.setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? passwordField.getText() : null);

        statusLabel.setText("Verifying password...");

        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            password = result.get();
            // Whitespace alone counts as blank, so "   " triggers the input alert and is never
            // tried against the keybag.
            if (passwordField.getText() == null || passwordField.getText().trim().isEmpty()) {
                showAlert("Error", "Please input password");
            } else if (verifyPassword(backup, password)) {
                accepted = true;
            } else {
                showAlert("Error", "The password is incorrect, please re-enter。");
            }
        }
        return accepted;
    }

    /**
     * Treats a successful keybag unlock as proof that the password is correct; any exception means
     * wrong. On success the keybag of the instance passed in stays unlocked.
     */
    public boolean verifyPassword(ITunesBackup backup, String password) {
        try {
            KeyBag keyBag = backup.manifest.getKeyBag().get();
            keyBag.unlock(password);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Acts on the category last opened in updateContent. The order of checks is: something
     * selected, then activation, then a type-specific action. Contacts, messages and call history
     * get their own exports; voicemail shows a notice; every media category copies the user's
     * selected files into a chosen folder on a background task.
     */
    @FXML
    private void handleRecover() {
        if (Objects.equals(selectedContentType, "")) {
            showAlert("No Selection Label", "Please select at least one label to recover.");
            return;
        }
        // Without activation, only the registration window opens, and the method returns even if
        // the user registers there, so Recover must be pressed again.
        if (!ActivationStatusManager.isActivated()) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/me/briradex/itunes_backup_explorer/register.fxml"));
                Scene scene = new Scene(loader.load());
                Stage stage = new Stage();
                stage.getIcons().add(ITunesBackupExplorer.APP_ICON);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setScene(scene);
                stage.showAndWait();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        if (Objects.equals(selectedContentType, "contacts")) {
            handleExportContacts();
            return;
        }

        if (Objects.equals(selectedContentType, "messages")) {
            // Offers three message actions. The event filters run the chosen action before the
            // dialog's own button handling closes it.
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Messages Options");
            dialog.setHeaderText("Select an action for the messages");

            ButtonType xlsButton = new ButtonType("Export Messages", ButtonBar.ButtonData.OTHER);
            ButtonType viewButton = new ButtonType("View in HTML", ButtonBar.ButtonData.OTHER);
            ButtonType htmlButton = new ButtonType("Export HTML", ButtonBar.ButtonData.OTHER);
            dialog.getDialogPane().getButtonTypes().setAll(xlsButton, viewButton, htmlButton);

            Label label = new Label("Choose an option:");
            dialog.getDialogPane().setContent(label);
            // Routes the window's close request to dialog.close, since the dialog has no
            // cancel-type button.
            dialog.getDialogPane().getScene().getWindow().setOnCloseRequest(e -> dialog.close());
            dialog.getDialogPane().lookupButton(xlsButton).addEventFilter(ActionEvent.ACTION, event -> {
                handleExportMessages();
            });

            dialog.getDialogPane().lookupButton(viewButton).addEventFilter(ActionEvent.ACTION, event -> {
                // The alert is modal, so the HTML is only built after the user dismisses it.
                showAlert("Extracting", "Please wait...");
                handleViewAllMessages();
            });

            dialog.getDialogPane().lookupButton(htmlButton).addEventFilter(ActionEvent.ACTION, event -> {
                handleExportHtmlMessages();
            });

            dialog.showAndWait();

            return;
        }

        if (Objects.equals(selectedContentType, "callHistory")) {
            handleExportCallHistory();
            return;
        }

        if (Objects.equals(selectedContentType, "voicemail")) {
            showAlert("No Records", "Records is not excited.");
            return;
        }

        // All media categories reach this point; the selection is read from MediaItemRenderer's
        // static state rather than from this controller.
        selectedFiles = MediaItemRenderer.getSelectedFiles();
        if (selectedFiles.isEmpty()) {
            showAlert("No Selection", "Please select at least one item to recover.");
            return;
        }

        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Choose Export Folder");
        var selectedDirectory = directoryChooser.showDialog(stage.getOwner());
        if (selectedDirectory == null) {
            return;
        }


        // Copies each selected file into the chosen folder off the FX thread. succeeded and failed
        // run on the FX thread, so the alerts they show are allowed; an exception from
        // ExportManager ends the loop and shows the failure alert.
        Task<Void> exportTask = new Task<Void>() {
            @Override
            protected Void call() {
                int progress = 0;
                for (BackupFile file : selectedFiles) {
                    // Reports the count before incrementing it, so three files report 0/3, 1/3 and
                    // 2/3.
                    updateProgress(progress++, selectedFiles.size());
                    ExportManager.exportToFile(file, selectedDirectory);
                }
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                showSuccessAlert("Export Complete", "Selected files have been exported successfully!");
            }

            @Override
            protected void failed() {
                super.failed();
                showErrorAlert("Export Failed", "An error occurred during export.");
            }
        };

        Thread exportThread = new Thread(exportTask);
        exportThread.start();


    }

    /**
     * Exports the messages selected in the viewer, or every loaded message when nothing is
     * selected, as one HTML page. The file is written to a chosen folder and named with a
     * yyyyMMdd_HHmmss timestamp, so each export gets a new file.
     */
    private void handleExportHtmlMessages() {
        Map<String, List<Message>> selected = DataViewerFactory.getSelectedMessages();
        List<Message> exportMessages = new ArrayList<>();
        if (selected == null || selected.isEmpty()) {
            exportMessages = this.exportMessages;
        } else {
            for (List<Message> values : selected.values()) {
                exportMessages.addAll(values);
            }
        }

        Map<String, List<Message>> map = groupMessagesBySender(exportMessages);

        if (exportMessages.isEmpty()) {
            showAlert("No Records", "Records is not excited.");
            return;
        }

        try {
            String allMessagesHtml = generateAllMessagesHtml(map);
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Select export directory");

            File selectedDirectory = directoryChooser.showDialog(stage);

            if (selectedDirectory != null) {
                String outputFileName = "messages_" + LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".html";

                File outputFile = new File(selectedDirectory, outputFileName);

                // Files.writeString encodes the page as UTF-8 by default.
                Files.writeString(outputFile.toPath(), allMessagesHtml);
                showSuccessAlert("Export successful", "HTML file saved to: " + outputFile.getAbsolutePath());
            }

        } catch (IOException e) {
            e.printStackTrace();
            showAlert("Error", "Failed to export HTML file: " + e.getMessage());
        }


    }

    /**
     * Writes plain text blocks of "name:" and "phone:" lines followed by a blank line, in UTF-8,
     * overwriting any existing file. The name is the first name, or the last name when the first
     * is null; if that is null or empty, the phone number is used. Any exception, including a null
     * value passed to write, is shown in an alert, and the blocks already written stay in the
     * file.
     */
    private boolean exportContactsToText(List<Contact> contacts, File outputFile) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8))) {
            for (Contact contact : contacts) {
                String contactName = Objects.equals(contact.getFirstName(), null) ? contact.getLastName() : contact.getFirstName();
                if (Objects.equals(contactName, null) || Objects.equals(contactName, "")) {
                    contactName = contact.getPhoneNumber();
                }
                String phoneNumber = contact.getPhoneNumber();

                writer.write("name:");
                writer.write(contactName);
                writer.write(System.lineSeparator());

                writer.write("phone:");
                writer.write(phoneNumber);
                writer.write(System.lineSeparator());

                writer.newLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Export failed", "Export Contacts Error Occurred: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Writes each message as sender, date and a content block, with the text split by
     * TextUtils.smartSplitText using width 80 and each piece on its own line. A message with null
     * text gets an empty content block. Write errors are shown in an alert.
     */
    private boolean exportMessagesToText(List<Message> messages, File outputFile) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8))) {
            for (Message message : messages) {
                writer.write("Sender:");
                writer.write(String.valueOf(message.sender));
                writer.write(System.lineSeparator());

                writer.write("Date:");
                writer.write(message.date);
                writer.write(System.lineSeparator());

                writer.write("Content:");
                writer.write(System.lineSeparator());
                if (!Objects.equals(message.text, null)) {
                    for (String splitText : TextUtils.smartSplitText(message.text, 80)) {
                        writer.write(splitText);
                        writer.write(System.lineSeparator());
                    }
                }

                writer.newLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Export failed", "Export Messages Error Occurred: " + e.getMessage());
            return false;
        }
        return true;
    }

    // Escapes text so message content cannot inject markup into the generated page
    private static String escapeHtml(String value) {
        // Null goes through unchanged; StringBuilder.append then writes it as the text "null".
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first: otherwise "<" would become "&lt;" and then
        // "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Fills the bundled template: {{PHONENAME}} receives the backup name and {{MESSAGES}} receives
     * one section per sender in map order. Each message is a timestamp plus a bubble,
     * right-aligned in green when fromMe is "1" and left-aligned in grey otherwise. A message with
     * an attachFile name gets the first MediaDomain file whose path contains that name, decrypted
     * to a temp file and embedded as a base64 data URI. exportBackup must be set, and a missing
     * template throws FileNotFoundException.
     */
    private String generateAllMessagesHtml(Map<String, List<Message>> allMessages) throws IOException {
        InputStream templateStream = getClass().getResourceAsStream("/me/briradex/itunes_backup_explorer/messages_template.html");
        if (templateStream == null) {
            throw new FileNotFoundException("Template file not found.");
        }
        String template = new String(templateStream.readAllBytes(), StandardCharsets.UTF_8);
        templateStream.close();
        StringBuilder messagesHtml = new StringBuilder();

        for (String sender : allMessages.keySet()) {
            List<Message> messages = allMessages.get(sender);
            messagesHtml.append("<h2>Sender:").append(escapeHtml(sender)).append("</h2>");
            messagesHtml.append("<hr>");  // 分隔线

            for (Message message : messages) {
                String textAlign;
                String bubbleStyles;
                // fromMe is compared as the string "1"; any other value, including null, gets the
                // left-hand style.
                if (Objects.equals("1", message.fromMe)) {
                    bubbleStyles = "background-color: #dcf8c6; border-radius: 10px; padding: 10px; margin: 5px 0; max-width: 70%; float: right; clear: both;";
                    textAlign = "text-align: right;overflow: auto;";
                } else {
                    bubbleStyles = "background-color: #e0e0e0; border-radius: 10px; padding: 10px; margin: 5px 0; max-width: 70%; float: left; clear: both;";
                    textAlign = "text-align: left;overflow: auto;";
                }
                String text = "";

                if (!Objects.equals(message.text, null)) {
                    text = message.text;
                }

                messagesHtml.append("<div style='").append(textAlign).append("'>");
                messagesHtml.append("<p style='font-size: 0.9em; color: gray;'>").append(message.dateTime).append("</p>");
                //ပျောက်နေတဲ့စာသားကိုဖျောက်ဖို့
                if (text.contains("\uFFFC")) {
                    text = text.replaceAll("\uFFFC", "");
                }
                messagesHtml.append("<div style='").append(bubbleStyles).append("'>");
                if (!Objects.equals(text, null) && !Objects.equals(text, "")) {
                    messagesHtml.append(escapeHtml(text));
                }

                String attachFile = message.attachFile;
                if (!Objects.equals(attachFile, null) && !Objects.equals(attachFile, "")) {
                    List<BackupFile> mediaFiles = null;
                    try {
                        // Queries the whole MediaDomain once for every message that has an
                        // attachment; a query failure is printed and the image is left out.
                        mediaFiles = exportBackup.queryDomainFiles(false, "MediaDomain");
                    } catch (DatabaseConnectionException e) {
                        e.printStackTrace();
                    }
                    if (mediaFiles != null && !mediaFiles.isEmpty()) {
                        BackupFile mediaFile = mediaFiles.stream().filter(x -> x.getRelativePath().contains(attachFile))
                                .findFirst()
                                .orElse(null);

                        try {
                            if (mediaFile != null) {
                                // The extension is the part of the file name after its last dot,
                                // lowercased: "Library/SMS/Attachments/ab/IMG_1.HEIC" gives ".heic".
                                File tempFile = File.createTempFile("photo_", "." + mediaFile.getExtension());
                                decryptToFile(mediaFile, exportBackup, tempFile);
                                String base64Image = Base64.getEncoder().encodeToString(Files.readAllBytes(tempFile.toPath()));
                                String mimeType = Files.probeContentType(tempFile.toPath());
                                tempFile.delete();

                                messagesHtml.append("<div style='margin-top: 5px;'>")
                                        .append("<img src='data:").append(mimeType).append(";base64,").append(base64Image)
                                        .append("' alt='Attachment' style='max-width: 200px; height: auto;'/>")
                                        .append("</div>");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }


                    }
                }
                // Closes the bubble div first and then the alignment wrapper that was opened
                // before the timestamp.
                messagesHtml.append("</div>");  // consatnt end
                messagesHtml.append("</div>");  // end
            }
        }
        String str = template.replace("{{PHONENAME}}", currentBackup.getBackupName());
        return str.replace("{{MESSAGES}}", messagesHtml.toString());
    }

    /**
     * Opens the file's URI in the default browser when the desktop supports BROWSE; otherwise, or
     * on failure, it shows an alert.
     */
    private void openInBrowser(String htmlFilePath) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                URI uri = new File(htmlFilePath).toURI();
                Desktop.getDesktop().browse(uri);
            } else {
                showAlert("Error", "The current environment does not support opening a browser。");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Unable to open browser：" + e.getMessage());
        }
    }

    /**
     * Uses the same selection rule as the HTML export, but writes the page to a new temp file and
     * opens it in the browser. Returns the temp file's absolute path, or an empty string when
     * there is nothing to show or writing fails.
     */
    @FXML
    private String handleViewAllMessages() {
        String htmlFilePath = "";
        Map<String, List<Message>> selected = DataViewerFactory.getSelectedMessages();
        List<Message> exportMessages = new ArrayList<>();
        if (selected == null || selected.isEmpty()) {
            exportMessages = this.exportMessages;
        } else {
            for (List<Message> values : selected.values()) {
                exportMessages.addAll(values);
            }
        }

        Map<String, List<Message>> map = groupMessagesBySender(exportMessages);


        if (exportMessages.isEmpty()) {
            showAlert("No Records", "Records is not excited.");
            return htmlFilePath;
        }


        try {
            String allMessagesHtml = generateAllMessagesHtml(map);


            File tempHtmlFile = File.createTempFile("all_messages_", ".html");
            Files.writeString(tempHtmlFile.toPath(), allMessagesHtml);

            htmlFilePath = tempHtmlFile.getAbsolutePath();
            openInBrowser(tempHtmlFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            showAlert("Error", "Failed to generate HTML file：" + e.getMessage());
        }
        return htmlFilePath;
    }

    /**
     * Writes one block per call: contact name, date and phone number. The name comes from the
     * first cached contact whose phone number equals the call's exactly: its last name, or its
     * phone number when the last name is null. An unmatched call uses the call's number. Relies on
     * exportContacts, which updateContent loads for the call history category.
     */
    private boolean exportCallHistoryToText(List<CallHistory> callHistories, File outputFile) {

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8))) {
            for (CallHistory callHistory : callHistories) {
                // The match is an exact string comparison, so the same number written in two
                // formats does not match.
                Contact contact = exportContacts.stream().filter(x -> Objects.equals(x.getPhoneNumber(), callHistory.getPhoneNumber())).findFirst().orElse(null);
                String contactName = "";
                if (contact != null) {
                    contactName = !Objects.equals(contact.getLastName(), null) ? contact.getLastName() : contact.getPhoneNumber();
                } else {
                    contactName = callHistory.getPhoneNumber();
                }
                String phoneNumber = callHistory.getPhoneNumber();
                String date = callHistory.getDate();
                writer.write("Contact：");
                writer.write(String.valueOf(contactName));
                writer.write(System.lineSeparator());
                writer.write("Date：");
                writer.write(date);
                writer.write(System.lineSeparator());
                writer.write("Phone：");
                writer.write(String.valueOf(phoneNumber));
                writer.write(System.lineSeparator());
                writer.newLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Export failed", "Export CallHistory Error Occurred: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Extracts contacts again from exportBackup instead of using the cached list, and writes them
     * to exported_contacts.txt in the chosen folder, replacing any earlier export there.
     */
    @FXML
    private void handleExportContacts() {
        List<Contact> contacts = getContacts(exportBackup);
        if (contacts == null || contacts.isEmpty()) {
            showAlert("No Records", "Records is not excited.");
            return;
        }


        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Select export directory");
        File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
            File output = new File(selectedDirectory, "exported_contacts.txt");
            if (!exportContactsToText(contacts, output)) return;
            showSuccessAlert("Export successful", "Contacts Saved to: " + output.getAbsolutePath());
        }

    }

    /**
     * Writes the selected messages, or all loaded ones, to exported_sms.txt. A selection is merged
     * across senders and sorted newest first by dateTime; the full list keeps the order
     * MessageExtractor returned.
     */
    @FXML
    private void handleExportMessages() {
        Map<String, List<Message>> selected = DataViewerFactory.getSelectedMessages();
        List<Message> exportMessages = new ArrayList<>();
        if (selected == null || selected.isEmpty()) {
            exportMessages = this.exportMessages;
        } else {
            for (List<Message> values : selected.values()) {
                exportMessages.addAll(values);
            }

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            exportMessages.sort(Comparator.comparing(
                    (Message m) -> LocalDateTime.parse(m.getDateTime(), formatter)).reversed());
        }

        if (exportMessages == null || exportMessages.isEmpty()) {
            showAlert("No Records", "Records is not excited.");
            return;
        }

        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Select export directory");
        File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
            File output = new File(selectedDirectory, "exported_sms.txt");
            if (!exportMessagesToText(exportMessages, output)) return;
            showSuccessAlert("Export successful", "Messages Saved to: " + output.getAbsolutePath());
        }
    }

    /**
     * Reads the call records again from exportBackup. A database failure and an empty result both
     * lead to the same notice.
     */
    @FXML
    private void handleExportCallHistory() {
        List<CallHistory> callHistoryList = null;
        try {
            callHistoryList = getCallHistory(exportBackup);
        } catch (DatabaseConnectionException e) {
            e.printStackTrace();
            showAlert("No Records", "Records is not excited.");
            return;
        }
        if (callHistoryList == null || callHistoryList.isEmpty()) {
            showAlert("No Records", "Records is not excited.");
            return;
        }


        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Select export directory");
        File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
            File output = new File(selectedDirectory, "exported_callhistory.txt");
            if (!exportCallHistoryToText(callHistoryList, output)) return;
            showSuccessAlert("Export successful", "CallHistory Saved to: " + output.getAbsolutePath());
        }

    }


    /**
     * Static so other classes can show a blocking information dialog; showAndWait must be called
     * on the FX thread.
     */
    public static void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * A CONFIRMATION alert shows OK and Cancel, but the result is ignored, so either button simply
     * closes it.
     */
    private void showSuccessAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private void showErrorAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }


    /**
     * Loads the main view into the opener window at 960 by 720, hands that stage to
     * WindowController and closes this window. Any failure is only printed, and this window stays
     * open.
     */
    @FXML
    private void handleBack() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/me/briradex/itunes_backup_explorer/window.fxml"));
            mainStage.setScene(new Scene(loader.load(), 960, 720));
            WindowController controller = loader.getController();
            controller.initStage(mainStage);
            stage.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void main(String[] args) {
    }


    /**
     * Counts CameraRollDomain files whose lowercased path contains "dcim" and ends in .jpg, .jpeg,
     * .png, .heic, .mp4 or .mov, skipping entries whose flags equal 2. Example:
     * "Media/DCIM/100APPLE/IMG_0001.HEIC" is counted, but a .aae file in the same folder is not.
     * Photos and videos both go into the photo list and the photo count.
     */
    public static MediaSummary getCameraRollMediaSummary(ITunesBackup backup) throws DatabaseConnectionException {
        MediaSummary summary = new MediaSummary();
        List<BackupFile> fileList = backup.queryDomainFiles(false, "CameraRollDomain");
        List<BackupFile> photos = new ArrayList<>();
        for (BackupFile file : fileList) {
            String path = file.getRelativePath().toLowerCase();

            if (file.flags == 2 || !path.contains("dcim") || (
                    !path.endsWith(".jpg") && !path.endsWith(".jpeg") &&
                            !path.endsWith(".png") && !path.endsWith(".heic") &&
                            !path.endsWith(".mp4") && !path.endsWith(".mov"))
            ) {
                continue;
            }

            summary.photoCount++;
            photos.add(file);
        }
        summary.setPhotos(photos);
        return summary;
    }

    /**
     * Each count is computed on its own. The helpers turn decrypt and SQL errors into 0 or an
     * empty list, so only a DatabaseConnectionException from a domain query escapes this method.
     */
    public static BackupDataSummary getBackupDataSummary(ITunesBackup backup) throws DatabaseConnectionException {
        BackupDataSummary summary = new BackupDataSummary();
        summary.setContactCount(getContactCount(backup));
        summary.setMessageCount(getMessageCount(backup));
        summary.setMessageAttachmentCount(getMessageAttachmentCount(backup));
        summary.setCallHistoryCount(getCallHistory(backup).size());
        summary.setVoicemailCount(getVoicemailCount(backup));
        return summary;
    }

    /**
     * Takes the first HomeDomain path containing "AddressBook.sqlitedb", in the order the query
     * returns. Because this is a substring test, a companion file whose name extends that one
     * would also match if it came first. Returns 0 when the file is missing or any step fails.
     */
    public static int getContactCount(ITunesBackup backup) throws DatabaseConnectionException {
        List<BackupFile> fileList = backup.queryDomainFiles(false, "HomeDomain");
        BackupFile addressBookFile = fileList.stream()
                .filter(x -> x.getRelativePath().contains("AddressBook.sqlitedb"))
                .findFirst()
                .orElse(null);
        if (addressBookFile == null) {
            return 0;
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("AddressBook_", ".sqlitedb");
            decryptToFile(addressBookFile, backup, tempFile);
            String sql = "SELECT COUNT(*) FROM ABPerson";
            String absolutePath = tempFile.getAbsolutePath();
            return queryIntFromSQLite(absolutePath, sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tempFile != null) tempFile.delete();
        }
        return 0;
    }

    /**
     * Counts message rows that have text or a linked attachment transfer name; rows with neither
     * are left out. For a message with several attachments, SQLite's scalar subquery uses the
     * first matching row. Returns 0 on a missing file or any failure.
     */
    public static int getMessageCount(ITunesBackup backup) throws DatabaseConnectionException {
        List<BackupFile> fileList = backup.queryDomainFiles(false, "HomeDomain");
        BackupFile smsFile = fileList.stream()
                .filter(x -> x.getRelativePath().contains("sms.db"))
                .findFirst()
                .orElse(null);
        if (smsFile == null) {
            return 0;
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("sms_", ".db");
            decryptToFile(smsFile, backup, tempFile);
            String sql = "select count(1) from (SELECT m.*, h.id AS address ," +
                    "(SELECT aa.transfer_name FROM attachment aa WHERE aa.ROWID = (SELECT aj.attachment_id FROM message_attachment_join aj " +
                    "WHERE aj.message_id = m.ROWID)) as attach_file \n" +
                    "                     FROM message m " +
                    "                     LEFT JOIN handle h ON m.handle_id = h.ROWID " +
                    "                      WHERE (m.text is not null or attach_file is not null)) " +
                    "ww ";
            String absolutePath = tempFile.getAbsolutePath();
            return queryIntFromSQLite(absolutePath, sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tempFile != null) tempFile.delete();
        }
        return 0;
    }

    /**
     * Decrypts Photos.sqlite and selects ZASSET rows with ZTRASHEDSTATE 0, ZCLOUDLOCALSTATE 1 and
     * ZKIND 0. Each row's ZDIRECTORY/ZFILENAME is matched by suffix against every CameraRollDomain
     * path, keeping files whose flags equal 1. Example: "DCIM/100APPLE" plus "IMG_0002.JPG"
     * matches "Media/DCIM/100APPLE/IMG_0002.JPG". The work is rows times files, and any failure
     * returns what was collected so far.
     */
    public static List<BackupFile> getAppPhotos(ITunesBackup backup) {
        List<BackupFile> result = new ArrayList<>();
        List<BackupFile> fileList;

        BackupFile photosFile = null;
        try {
            fileList = backup.queryDomainFiles(false, "CameraRollDomain");
        } catch (DatabaseConnectionException e) {
            e.printStackTrace();
            return result;
        }
        photosFile = fileList.stream()
                .filter(x -> x.getRelativePath().contains("Photos.sqlite"))
                .findFirst()
                .orElse(null);
        if (photosFile == null) {
            return result;
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("photos_", ".sqlite");
            decryptToFile(photosFile, backup, tempFile);
            String absolutePath = tempFile.getAbsolutePath();
            printAllTablesInSQLiteDB(absolutePath);

            String sql = "SELECT * FROM ZASSET WHERE ZTRASHEDSTATE = 0 AND ZCLOUDLOCALSTATE = 1 AND ZKIND = 0";
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + tempFile);
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    String relativePath = rs.getString("ZDIRECTORY");
                    String fileName = rs.getString("ZFILENAME");
                    for (BackupFile file : fileList) {
                        if (file.getRelativePath().endsWith(relativePath + "/" + fileName)) {
                            if (file.flags != 1) {
                                continue;
                            }

                            result.add(file);
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tempFile != null) tempFile.delete();
        }
        return result;
    }

    /**
     * Identical to getAppPhotos except that it selects ZKIND = 1.
     */
    public static List<BackupFile> getAppVideos(ITunesBackup backup) {
        List<BackupFile> result = new ArrayList<>();
        List<BackupFile> fileList;
        BackupFile photosFile = null;
        try {
            fileList = backup.queryDomainFiles(false, "CameraRollDomain");
        } catch (DatabaseConnectionException e) {
            e.printStackTrace();
            return result;
        }
        photosFile = fileList.stream()
                .filter(x -> x.getRelativePath().contains("Photos.sqlite"))
                .findFirst()
                .orElse(null);
        if (photosFile == null) {
            return result;
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("photos_", ".sqlite");
            decryptToFile(photosFile, backup, tempFile);
            String absolutePath = tempFile.getAbsolutePath();
            printAllTablesInSQLiteDB(absolutePath);

            String sql = "SELECT * FROM ZASSET WHERE ZTRASHEDSTATE = 0 AND ZCLOUDLOCALSTATE = 1 AND ZKIND = 1";
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + tempFile);
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    String relativePath = rs.getString("ZDIRECTORY");
                    String fileName = rs.getString("ZFILENAME");
                    for (BackupFile file : fileList) {
                        if (file.getRelativePath().endsWith(relativePath + "/" + fileName)) {
                            if (file.flags != 1) {
                                continue;
                            }

                            result.add(file);
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tempFile != null) tempFile.delete();
        }
        return result;
    }

    /**
     * Keeps voice memo domain files whose path contains "m4a" anywhere, not only as the extension.
     * A query failure returns an empty list.
     */
    public static List<BackupFile> getVoiceMemos(ITunesBackup backup) {
        List<BackupFile> fileList = new ArrayList<>();
        try {
            fileList = backup.queryDomainFiles(false, "AppDomainGroup-group.com.apple.VoiceMemos.shared");
        } catch (DatabaseConnectionException e) {
            e.printStackTrace();
            return fileList;
        }
        if (fileList.isEmpty()) {
            return fileList;
        }
        return fileList.stream().filter(x -> x.getRelativePath().contains("m4a")).collect(Collectors.toList());
    }


    /**
     * Counts every row of the attachment table in sms.db, whether or not a message links to it;
     * returns 0 on any failure.
     */
    public static int getMessageAttachmentCount(ITunesBackup backup) throws DatabaseConnectionException {
        List<BackupFile> fileList = backup.queryDomainFiles(false, "HomeDomain");
        BackupFile smsFile = fileList.stream()
                .filter(x -> x.getRelativePath().contains("sms.db"))
                .findFirst()
                .orElse(null);
        if (smsFile == null) {
            return 0;
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("sms_", ".db");
            decryptToFile(smsFile, backup, tempFile);
            String sql = "SELECT COUNT(*) FROM attachment";
            String absolutePath = tempFile.getAbsolutePath();
            return queryIntFromSQLite(absolutePath, sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tempFile != null) tempFile.delete();
        }
        return 0;
    }

    /**
     * Returns the call records themselves, newest ZDATE first, built as
     * CallHistory(ZNAME, converted date, ZADDRESS). ZDATE is converted with
     * MessageExtractor.convertFromIOSSecond, and a NULL ZDATE is read as 0 by getLong. Only a
     * domain query failure propagates; any other error leaves the list empty or partly filled.
     */
    public static List<CallHistory> getCallHistory(ITunesBackup backup) throws DatabaseConnectionException {
        List<BackupFile> fileList = backup.queryDomainFiles(false, "HomeDomain");
        List<CallHistory> callHistories = new ArrayList<>();
        BackupFile callHistoryFile = fileList.stream()
                .filter(x -> x.getRelativePath().contains("CallHistory.storedata"))
                .findFirst()
                .orElse(null);
        if (callHistoryFile == null) {
            return callHistories;
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("CallHistory_", ".storedata");
            decryptToFile(callHistoryFile, backup, tempFile);
            String absolutePath = tempFile.getAbsolutePath();
            String url = "jdbc:sqlite:" + absolutePath;
            try (Connection connection = DriverManager.getConnection(url);
                 Statement statement = connection.createStatement()) {
                String query = "SELECT * FROM ZCALLRECORD order by ZDATE desc";
                try (ResultSet resultSet = statement.executeQuery(query)) {
                    while (resultSet.next()) {
                        String ZNAME = resultSet.getString("ZNAME");
                        String address = resultSet.getString("ZADDRESS");
                        long ZDATE = resultSet.getLong("ZDATE");
                        Integer ZCALLTYPE = resultSet.getInt("ZCALLTYPE");
                        String timeStr = MessageExtractor.convertFromIOSSecond(ZDATE);
                        CallHistory callHistory = new CallHistory(ZNAME, timeStr, address);
                        callHistories.add(callHistory);

                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tempFile != null) tempFile.delete();
        }
        return callHistories;
    }

    /**
     * Reads notes from the first HomeDomain file ending in "notes.sqlite". A ZNOTE table selects
     * the Z-prefixed columns; otherwise the Note table is used, and hasZNote picks the matching
     * column names for each row. Unlike the other helpers, a decrypt failure here is rethrown
     * unchecked.
     */
    public static List<Note> getNotes(ITunesBackup backup) throws DatabaseConnectionException {
        List<Note> result = new ArrayList<>();
        List<BackupFile> fileList = backup.queryDomainFiles(false, "HomeDomain");
        BackupFile notesFile = fileList.stream()
                .filter(x -> x.getRelativePath().endsWith("notes.sqlite"))
                .findFirst()
                .orElse(null);
        if (notesFile == null) {
            return result;
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("notes_", ".sqlite");
            decryptToFile(notesFile, backup, tempFile);
        } catch (Exception e) {
            if (tempFile != null) tempFile.delete();
            throw new RuntimeException(e);
        }
        String absolutePath = tempFile.getAbsolutePath();
        printAllTablesInSQLiteDB(absolutePath);
        boolean hasZNote = doesTableExist(absolutePath, "ZNOTE");
        String exeSQL = "";
        if (hasZNote) {
            exeSQL = "SELECT z.ZTITLE,z.ZBODY,z.ZCREATIONDATE FROM ZNOTE z ";
        } else {
            exeSQL = "SELECT text, title, modificationDate FROM Note";
        }

        String url = "jdbc:sqlite:" + absolutePath;

        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(exeSQL)) {

            while (resultSet.next()) {
                String title = resultSet.getString(hasZNote ? "ZTITLE" : "title");
                String text = resultSet.getString(hasZNote ? "ZBODY" : "text");
                String modificationDate = resultSet.getString(hasZNote ? "ZCREATIONDATE" : "modificationDate");

                Note note = new Note(title, text, modificationDate);
                result.add(note);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        tempFile.delete();
        return result;
    }

    public static List<SafariHistory> getSafariHistory(ITunesBackup backup) throws DatabaseConnectionException {
        List<SafariHistory> result = new ArrayList<>();
        List<BackupFile> fileList = backup.queryDomainFiles(false, "HomeDomain");
        List<BackupFile> bookmarksFiles = fileList.stream()
                .filter(x -> x.getRelativePath().endsWith("Bookmarks.db"))
                .toList();
        for (BackupFile bookmarksFile : bookmarksFiles) {
            File tempFile = null;
            try {
                tempFile = File.createTempFile("Bookmarks_", ".db");
                decryptToFile(bookmarksFile, backup, tempFile);
            } catch (Exception e) {
                if (tempFile != null) tempFile.delete();
                throw new RuntimeException(e);
            }
            String absolutePath = tempFile.getAbsolutePath();
            printAllTablesInSQLiteDB(absolutePath);
            String exeSQL = "SELECT * FROM page_url";
            String url = "jdbc:sqlite:" + absolutePath;

            try (Connection connection = DriverManager.getConnection(url);
                 Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(exeSQL)) {

                while (resultSet.next()) {
                    result.add(new SafariHistory(resultSet.getString("url")));
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
            tempFile.delete();


        }


        return result;
    }

    /**
     * The count is simply the number of files that queryDomainFiles returns for the domain name
     * "voicemail".
     */
    public static int getVoicemailCount(ITunesBackup backup) throws DatabaseConnectionException {
        List<BackupFile> fileList = backup.queryDomainFiles(false, "voicemail");
        return fileList.size();
    }

    /**
     * An unencrypted file is copied as is; REPLACE_EXISTING is needed because File.createTempFile
     * has already created the target, and a plain copy would fail with FileAlreadyExistsException.
     * An encrypted file needs an unlocked backup, otherwise NotUnlockedException is thrown, and is
     * decrypted with its own protection class and key.
     */
    public static void decryptToFile(BackupFile backupFile, ITunesBackup backup, File outputFile) throws Exception {
        if (!backupFile.isEncrypted()) {
            try (InputStream in = backupFile.getInputStream()) {
                Files.copy(in, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            if (backup.isLocked()) throw new NotUnlockedException();
            KeyBag keyBag = backup.manifest.getKeyBag().get();
            keyBag.decryptFile(backupFile.protectionClass, backupFile.encryptionKey, backupFile.getFile(), outputFile);
        }
    }

    /**
     * Returns the first column of the first row as an int, or 0 when there is no row or the query
     * fails, so a real count of 0 and an error look the same to callers.
     */
    public static int queryIntFromSQLite(String dbPath, String sql) {
        String url = "jdbc:sqlite:" + dbPath;
        try (Connection connection = DriverManager.getConnection(url)) {
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            System.err.println("Error querying database: " + dbPath);
            e.printStackTrace();
        }
        return 0;
    }

    public static void printAllTablesInSQLiteDB(String dbPath) {
        String url = "jdbc:sqlite:" + dbPath;
        String tableQuery = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name;";

        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(tableQuery);
            if (rs != null) {
                rs.close();
            }

        } catch (SQLException e) {
            System.err.println("Error querying database for tables: " + dbPath);
            e.printStackTrace();
        }
    }

    /**
     * Checks sqlite_master with a bound parameter for the table name. It returns false on any SQL
     * error as well as when the table is missing, which makes getNotes fall back to the Note
     * query.
     */
    public static boolean doesTableExist(String dbPath, String tableName) {
        String url = "jdbc:sqlite:" + dbPath;
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";

        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {

            preparedStatement.setString(1, tableName);
            ResultSet rs = preparedStatement.executeQuery();

            return rs.next();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
