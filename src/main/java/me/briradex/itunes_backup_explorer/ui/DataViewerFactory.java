/*
 * Builds the JavaFX list and grid views for contacts, call history, message conversations and
 * media files. Each view works by handing a per-item renderer lambda to VirtualFlow or
 * MediaGridView, together with the caller's ScrollBar. The message view shows one row per
 * conversation. Clicking a row rebuilds the given right-hand VBox with that conversation's
 * bubbles, decrypting any matched MediaDomain attachment into a temporary image file. Checkbox
 * ticks on message rows go into a static map keyed by sender, which getSelectedMessages exposes
 * and which outlives any single viewer.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import me.briradex.itunes_backup_explorer.api.BackupFile;
import me.briradex.itunes_backup_explorer.api.DatabaseConnectionException;
import me.briradex.itunes_backup_explorer.api.ITunesBackup;

public class DataViewerFactory {

    /**
     * Static, so every message viewer built by this class shares it. An entry holds the sender's
     * full message list as it was when the box was ticked, and unticking removes the entry.
     */
    private static Map<String, List<Message>> selectedMessages = new HashMap<>(); // 用 HashMap 存储选中的用户和消息

    // 创建通用数据展示框
    public static <T> Node createViewer(List<T> dataList, VirtualFlow.ItemRenderer<T> renderItem, ScrollBar scrollBar) {
        return new VirtualFlow<T>(dataList, renderItem,scrollBar);
    }

    // 创建通用数据展示框（网格）
    public static <T> Node createViewerGrid(List<T> dataList, MediaGridView.ItemRenderer<T> renderItem, ScrollBar scrollBar) {
        // Same contract as createViewer but laid out by MediaGridView; the photo, video and audio
        // viewers at the end build on it.
        return new MediaGridView<T>(dataList, renderItem,scrollBar);
    }

    // 创建联系人展示框
    public static Node createContactViewer(List<Contact> contactList, ScrollBar scrollBar) {
        return createViewer(contactList, (contact) -> {
            // 头像
            ImageView imageView = buildImage();
            // A null first name falls back to the last name, but an empty first name is kept here.
            // It is only replaced by the phone number in the next check, so first "" with last
            // "Li" shows the phone number, not "Li".
            String name = Objects.equals(contact.getFirstName(), null)?contact.getLastName():contact.getFirstName();
            // 姓名为空时使用电话号码
            if(Objects.equals(name, null) || Objects.equals(name, "")){
                name = contact.getPhoneNumber();
            }
            Label nameLabel = new Label("name: " + name);
            nameLabel.setStyle("-fx-font-weight: bold;");

            // 电话号码
            Label phoneLabel = new Label("phone: " + contact.getPhoneNumber());
            phoneLabel.setWrapText(true);

            // 添加一个固定的最大宽度，避免标签过长时布局混乱
            phoneLabel.setPrefWidth(500); // 设置固定的宽度，或根据需要调整
            phoneLabel.setMaxWidth(500); // 确保不超过该宽度

            // 垂直布局 姓名 与 电话号码
            VBox nameAndPhoneBox = new VBox(5, nameLabel, phoneLabel);
            // 设置 VBox 的 fillWidth 为 true，子节点填充 VBox 的宽度
            nameAndPhoneBox.setFillWidth(true);
            // 头像和姓名电话号码水平布局
            HBox pane = new HBox(10, imageView, nameAndPhoneBox);
            pane.setStyle("-fx-padding: 10px; -fx-border-color: #eee;");
            // 设置 HBox 的内容为左对齐
            pane.setAlignment(Pos.CENTER_LEFT); // 使内容向左对齐
            // 返回视图
            return pane;
        }, scrollBar);
    }

    // 创建通话记录展示框

    public static Node createCallHistoryViewer(List<CallHistory> callHistoryList, List<Contact> contactList, ScrollBar scrollBar) {
        // Each row scans contactList in order for the first contact whose phone number equals the
        // call's number exactly, so the same line written in another format finds no contact.
        return createViewer(callHistoryList,  (callHistory) -> {
            // 头像
            ImageView imageView = buildImage();
            // Find the contact by phone number
            Contact contact = contactList.stream()
                    .filter(c -> Objects.equals(c.getPhoneNumber(), callHistory.getPhoneNumber()))
                    .findFirst()
                    .orElse(null);
            String name = "";
            if (contact != null) {
                // A matched contact shows its last name, or its own phone number when the last
                // name is null; an empty last name is shown as is, leaving only the date after the
                // label prefix.
                name = Objects.equals(contact.getLastName(),null)?contact.getPhoneNumber():contact.getLastName();
            }else {
                name = callHistory.getPhoneNumber();
            }


            // Display contact information
            Label contactLabel = new Label("Contact: " + name + "  " + callHistory.getDate());
            contactLabel.setStyle("-fx-font-weight: bold;");

            // The second line repeats the call's own number, even when the first line already fell
            // back to it.
            Label phoneLabel = new Label("Phone: " + callHistory.getPhoneNumber());
            phoneLabel.setWrapText(true);

            // 添加一个固定的最大宽度，避免标签过长时布局混乱
            phoneLabel.setPrefWidth(500); // 设置固定的宽度，或根据需要调整
            phoneLabel.setMaxWidth(500); // 确保不超过该宽度

            // 垂直布局 姓名 与 电话号码
            VBox infoBox = new VBox(5, contactLabel, phoneLabel);
            // 设置 VBox 的 fillWidth 为 true，子节点填充 VBox 的宽度
            infoBox.setFillWidth(true);

            // 头像和姓名电话号码水平布局
            HBox pane = new HBox(10, imageView, infoBox);
            pane.setStyle("-fx-padding: 10px; -fx-border-color: #eee;");
            // 设置 HBox 的内容为左对齐
            pane.setAlignment(Pos.CENTER_LEFT); // 使内容向左对齐
            // 返回视图
            return pane;
        }, scrollBar);
    }
    /**
     * Loads the bundled default avatar from the classpath on every call, so each row gets its own
     * Image and ImageView; requireNonNull throws NullPointerException if the resource is absent.
     */
    private static ImageView buildImage(){
        // 头像
        Image avatar = new Image(Objects.requireNonNull(DataViewerFactory.class.getResource("/me/briradex/itunes_backup_explorer/default_contact.png")).toExternalForm());
        ImageView imageView = new ImageView(avatar);
        // Both fit sizes are set and preserveRatio stays at its default of false, so a non-square
        // avatar is stretched to 28 by 28.
        imageView.setFitWidth(28);
        imageView.setFitHeight(28);
        imageView.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 8, 0.5, 0, 1);");
        return imageView;
    }

    // 创建消息展示框
    public static Node createMessageViewer(Map<String, List<Message>> groupedMessages,VBox rightContent,ScrollBar scrollBar,ITunesBackup backup) {
        // 真实消息记录数据结构： Map<聊天对象,消息列表>
        // 每个聊天对象只取消息列表中的第一条消息用于列表展示
        List<Message> firstMessages = new ArrayList<>();
        // Every list in groupedMessages must be non-empty, because get(0) throws
        // IndexOutOfBoundsException on an empty one. Rows follow the map's iteration order, with
        // no sorting here.
        for (List<Message> messageList : groupedMessages.values()) {
            firstMessages.add(messageList.get(0));
        }
        return createViewer(firstMessages, (message) -> {
            // 创建自定义项：复选框 + 头像 + 对方的名字 消息时间 + 消息内容前 12 个字
            // 创建复选框
            CheckBox checkBox = new CheckBox();
            // Initial state comes from selectedMessages, so a rebuilt row shows whether its sender
            // is still selected.
            checkBox.setSelected(selectedMessages.containsKey(message.getSender()));
            // The handler reads the box state after the click has toggled it. It stores the
            // sender's whole conversation, or an empty list when groupedMessages has no entry
            // under that sender.
            checkBox.setOnAction(e -> {
                boolean isSelected = checkBox.isSelected();
                toggleSelection(message.getSender(), groupedMessages.getOrDefault(message.getSender(), new ArrayList<>()), isSelected);
            });

            // 联系人 头像
            ImageView imageView = buildImage();


            // 姓名和消息时间
            Label nameAndTimeLabel = new Label(message.sender + "  " + message.date);
            nameAndTimeLabel.setStyle("-fx-font-weight: bold;");

            // 消息内容
            String record = "";
            // Null text gives an empty preview. Longer text keeps its first 12 UTF-16 chars plus
            // "...", so a 20-char message shows 12 chars and the ellipsis, while exactly 12 chars
            // stays whole.
            if(!Objects.equals(message.text, null)){
                record = message.text;
                if (record.length() > 12) {
                    record = record.substring(0, 12) + "...";
                }
            }
            Label recordLabel = new Label(record);
            recordLabel.setWrapText(true);

            // 添加一个固定的最大宽度，避免标签过长时布局混乱
            recordLabel.setPrefWidth(200); // 设置固定的宽度，或根据需要调整
            recordLabel.setMaxWidth(200); // 确保不超过该宽度

            // 垂直布局 姓名时间 与 消息内容
            VBox messageVbox = new VBox(5, nameAndTimeLabel, recordLabel);
            // 设置 VBox 的 fillWidth 为 true，子节点填充 VBox 的宽度
            messageVbox.setFillWidth(true);

            // 复选框、头像和消息信息水平布局
            HBox pane = new HBox(10,checkBox, imageView, messageVbox);
            pane.setStyle("-fx-padding: 10px; -fx-border-color: #eee;");
            // 设置 HBox 的内容为左对齐
            pane.setAlignment(Pos.CENTER_LEFT); // 使内容向左对齐
            // 点击一行后在右侧区域显示该聊天对象的消息记录
            List<Message> records = groupedMessages.get(message.getSender());
            // The conversation list is looked up once, when the row is rendered, and captured by
            // the handler, so replacing the map entry later does not reach an already built row.
            pane.setOnMouseClicked(event -> showSelectedMessage(records, rightContent,backup));
            // 返回视图
            return pane;
        }, scrollBar);
    }
    // 管理消息选择
    private static void toggleSelection(String sender,  List<Message> records, boolean isSelected) {
        // Ticking a sender again overwrites the stored list, so the map holds at most one entry
        // per sender.
        if(!isSelected) {
            // 如果是取消选中 那就把 selectedMessages 对应的 项 删除掉
            selectedMessages.remove(sender);
        }else{
            selectedMessages.put(sender, records);
        }
    }

    // 点击某个好友把消息记录显示在右侧区域
    private static void showSelectedMessage(List<Message> records,VBox rightContent,ITunesBackup backup) {
        // 右侧清空
        rightContent.getChildren().clear();
        // 设置右区域默认高度 和 最大高度
        rightContent.setPrefHeight(600);
        rightContent.setMaxHeight(600);
        // 右侧消息记录展示（用类似微信的 HBox 方式）
        VBox messageListVbox = new VBox();
        messageListVbox.setSpacing(5); // 设置各个 HBox 之间的间距
        // fitToWidth stretches the message column to the viewport width, which lets each row's
        // HBox alignment push sent bubbles to the right edge.
        ScrollPane scrollPane = new ScrollPane(messageListVbox);
        scrollPane.setFitToWidth(true);
        // 设置右区域默认高度 和 最大高度
        scrollPane.setPrefHeight(600);
        scrollPane.setMaxHeight(600);
        // 设置 ScrollPane 只有垂直滚动条
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED); // 垂直滚动条根据需要显示
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER); // 禁用水平滚动条
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-width: 0;");

        // 遍历所有消息记录
        for (Message record : records) {
            // 将每一条消息记录创建一个 HBox 类似于微信消息记录那样的聊天记录显示风格
            // 消息内容处理
            String content = "";
            if (!Objects.equals(record.text, null)) {
                content = record.text;
            }

            // 创建消息文本 并且去掉 消息记录中的自带特殊字符：￼
            Label messageLabel = new Label();
            if(!"\uFFFC".equals(content)){
                if(content.contains("\uFFFC")){
                   content = content.replaceAll("\uFFFC","");
                }
                messageLabel = new Label(content);
            }
            messageLabel.setWrapText(true);

            // 创建消息气泡
            VBox messageBubble = new VBox(messageLabel);
            messageBubble.setSpacing(5);
            // The 200-pixel cap bounds the wrapped text, and the attached image below is fitted to
            // the same width.
            messageBubble.setMaxWidth(200); // 限制气泡宽度
            messageBubble.setPadding(new Insets(10));

    
            // 设置左右消息的样式
            if ("1".equals(record.fromMe)) { // 自己发送的消息
                // 样式示例 (绿色样式)
                messageBubble.setAlignment(Pos.CENTER_RIGHT);
                messageBubble.setStyle("""
                        -fx-background-color: #dcf8c6;
                        -fx-border-radius: 10px;
                        -fx-background-radius: 10px;
                        """);
            } else { // 接收到的消息
                // 样式示例 (灰色样式)
                messageBubble.setAlignment(Pos.CENTER_LEFT);
                messageBubble.setStyle("""
                        -fx-background-color: #e0e0e0;
                        -fx-border-radius: 10px;
                        -fx-background-radius: 10px;
                        """);
            }
            // 检查是否有附件
            String attachment = record.attachFile;
            // A null or empty attachFile skips the lookup; otherwise the MediaDomain file list is
            // queried for each message that has an attachment.
            if (!Objects.equals(attachment, null)
                    && !Objects.equals(attachment, "")){
                // 在消息气泡中追加附件图片
                List<BackupFile> allPhotos = null;
                try {
                    // A failed query is only printed; allPhotos stays null and the bubble shows
                    // its text alone.
                    allPhotos = backup.queryDomainFiles(false,"MediaDomain");
                } catch (DatabaseConnectionException e) {
                    e.printStackTrace();
                }
                if (allPhotos != null && !allPhotos.isEmpty()) {
                    // 过滤 allPhotos 获取 相对路径中 包含 attachment 的 第一个 BackupFile
                    BackupFile targetFile = allPhotos.stream()
                            .filter(photo -> photo.getRelativePath().contains(attachment))
                            .findFirst()
                            .orElse(null);
                    // The file is matched by a substring test on its relative path, taking the
                    // first in query order. Any failure while creating, decrypting or reading the
                    // temp file is rethrown as RuntimeException, which leaves the click handler
                    // before scrollPane is added, so the right pane stays empty.
                    try {
                        // 获取附件的扩展名 并且解密成文件
                        if ( targetFile != null) {
                            // Takes the text after the last dot of the file name.
                            String tailFormat = targetFile.getExtension();
                            // 创建临时文件
                            File photoFile = File.createTempFile("photo_", "." + tailFormat);

                            // The temp file's suffix follows the backup file's extension, so an
                            // attachment ending in .jpeg is written to a photo_ file ending in
                            // .jpeg before Image reads it through its file URI.
                            DataRecoveryController.decryptToFile(targetFile, backup, photoFile);
                            // 创建 ImageView 显示图片
                            Image image = new Image(photoFile.toURI().toString());
                            // The image is loaded by now, so the decrypted copy can go.
                            photoFile.delete();
                            ImageView photoView = new ImageView(image);
                            // Only the width is fixed and preserveRatio scales the height to
                            // match, so a 400 by 300 image shows at 200 by 150.
                            photoView.setFitWidth(200); // 设置压缩后的宽度
                            photoView.setPreserveRatio(true); // 保持比例
                            // 将图片添加到消息气泡
                            messageBubble.getChildren().add(photoView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }
            }
            // 创建 HBox 容器，类似微信的左右气泡
            HBox messageHBox = new HBox();
            messageHBox.setPadding(new Insets(10));

            // Same test as the bubble style: only the string "1" counts as sent, while null or any
            // other fromMe value goes to the received side. Both branches add the bubble, and only
            // the alignment differs.
            if ("1".equals(record.fromMe)) {
                // 发送消息靠右
                messageHBox.setAlignment(Pos.CENTER_RIGHT);
                messageHBox.getChildren().add(messageBubble);
            } else {
                // 接收消息靠左
                messageHBox.setAlignment(Pos.CENTER_LEFT);
                messageHBox.getChildren().add(messageBubble);
            }

            // 将消息气泡添加到消息列表中
            messageListVbox.getChildren().add(messageHBox);
        }
        // 最后将 scrollPane 滚动显示区域 添加到右侧消息的区域
        // 右侧清空
        rightContent.getChildren().clear();
        // 右侧添加 消息记录
        rightContent.getChildren().add(scrollPane);
    }

    // 获取选中的消息
    public static Map<String, List<Message>> getSelectedMessages() {
        // Returns the static map itself, not a copy, so callers see later ticks and unticks and
        // can change the selection.
        return selectedMessages;
    }

    // 创建照片展示视图
    public static Node createPhotoViewer(List<BackupFile> photoList, ScrollBar scrollBar,ITunesBackup backup) {
        // Each media viewer passes null as the renderer's second argument and lets
        // MediaItemRenderer build the grid cell from the backup file.
        return createViewerGrid(photoList, (photo) -> MediaItemRenderer.renderPhotoItem(photo, null,backup), scrollBar);
    }

    // 创建视频展示视图
    public static Node createVideoViewer(List<BackupFile> videoList, ScrollBar scrollBar,ITunesBackup backup) {
        return createViewerGrid(videoList, (video) -> MediaItemRenderer.renderVideoItem(video, null,backup), scrollBar);
    }

    // 创建音频展示视图
    public static Node createAudioViewer(List<BackupFile> audioList, ScrollBar scrollBar,ITunesBackup backup) {
        return createViewerGrid(audioList, (audio) -> MediaItemRenderer.renderAudioItem(audio, null,backup), scrollBar);
    }
}
