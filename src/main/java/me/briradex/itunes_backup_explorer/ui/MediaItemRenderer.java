/*
 * Builds grid cards for the photo, video and audio entries of a backup and keeps a program-wide
 * set of the files the user has ticked. Each render method decrypts its entry into a temporary
 * file on the calling thread before returning the card. Photo cards also load a thumbnail
 * asynchronously and open a preview window on click. Ticking or unticking a card builds a new
 * BackupFile that points at the temporary copy, and toggleSelection updates the shared set and
 * passes that object to the callback.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import me.briradex.itunes_backup_explorer.ITunesBackupExplorer;
import me.briradex.itunes_backup_explorer.api.BackupFile;
import me.briradex.itunes_backup_explorer.api.BackupReadException;
import me.briradex.itunes_backup_explorer.api.ITunesBackup;

public class MediaItemRenderer {

    // 维护全局的选中文件集合
    private static Set<BackupFile> selectedFiles = new HashSet<>();

    // 渲染照片项的缩略图
    public static Node renderPhotoItem(BackupFile item, Consumer<BackupFile> callback, ITunesBackup backup) {
        // Starts empty; ImageLoader fills it later from the background pool or the cache.
        ImageView imageView = new ImageView();
        File file = null;
        try {
            // Takes the file name's text after its last dot as the suffix; all failures surface
            // unchecked.
            file = File.createTempFile("photo_", "." + item.getExtension());  // 例如 ".jpg"
            // The copy backs the preview and the export, so it lives until the program ends.
            file.deleteOnExit();
            // Decryption runs on the caller's thread, so each card costs a full decryption before
            // it is returned.
            DataRecoveryController.decryptToFile(item, backup, file);
        } catch (Exception e) {
            e.printStackTrace();
            // The checked failure is rethrown unchecked, so no card is built for this entry.
            throw new RuntimeException(e);
        }

        // 加载照片的异步加载
        ImageLoader.loadImageAsync(file, imageView, 80, 80);

        // The thumbnail is fitted to 80x80 by the loader, then the card enlarges it to its
        // 120-pixel fit box.
        MediaItemContainer container = new MediaItemContainer(imageView, item.getFileName());
        File finalFile = file;
        imageView.setOnMouseClicked(event -> {
            // The preview opens only for jpg, jpeg and png names of the temporary copy, whose
            // suffix comes from the entry's extension. Other photo types get no click action.
            if (finalFile.getName().toLowerCase().endsWith(".jpg") ||
                    finalFile.getName().toLowerCase().endsWith(".jpeg") ||
                    finalFile.getName().toLowerCase().endsWith(".png")) {
                MediaItemRenderer.showPreviewWindow(finalFile);  // 显示预览窗口
            }
        });
        // 监听选中事件
        container.addEventHandler(ItemSelectionEvent.ITEM_SELECTION_EVENT_TYPE, event -> {
            // Each event creates a new BackupFile, so removing it from the set later relies on
            // BackupFile equality rather than on the same object.
            boolean isSelected = event.isSelected();
            try {
                // 切换选中状态
                toggleSelection(new BackupFile(backup, item.fileID, item.domain, finalFile.getPath(), item.flags, item.nsDictionary), callback, item.getFileName(), finalFile, isSelected);
            } catch (BackupReadException e) {
                throw new RuntimeException(e);
            }
        });

        return container;
    }

    // 显示预览窗口
    private static void showPreviewWindow(File file) {
        // 创建一个Task来异步加载图片
        Task<Image> loadImageTask = new Task<Image>() {
            @Override
            protected Image call() throws Exception {
                // The file is read on the task's own thread, so a large image does not stall the
                // UI.
                try (FileInputStream in = new FileInputStream(file)) {
                    return new Image(in);  // 异步加载图片
                }
            }
        };

        // 在图片加载完成后更新UI
        loadImageTask.setOnSucceeded(event -> {
            // The success handler runs on the FX thread. No failure handler is set, so a read
            // error opens no window.
            Image image = loadImageTask.getValue();
            ImageView imageView = new ImageView(image);
            imageView.setPreserveRatio(true);

            // 获取图片的实际宽高
            double imageWidth = image.getWidth();
            double imageHeight = image.getHeight();

            // 获取屏幕的大小
            Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
            double screenWidth = primaryScreenBounds.getWidth();
            double screenHeight = primaryScreenBounds.getHeight();

            // 确定窗口大小，保证不超过屏幕的范围
            double windowWidth = imageWidth > screenWidth ? screenWidth : imageWidth;
            double windowHeight = imageHeight > screenHeight ? screenHeight : imageHeight;

            // 设置imageView的适应和预览图片大小
            imageView.setFitWidth(windowWidth * 0.6);  // 预览窗口的宽度为窗口宽度的60%
            imageView.setFitHeight(windowHeight * 0.6);  // 预览窗口的高度为窗口高度的60%

            StackPane imagePane = new StackPane(imageView);
            imagePane.setAlignment(Pos.CENTER);  // 图片居中

            // 使用ScrollPane允许图片超出窗口时滚动
            ScrollPane scrollPane = new ScrollPane(imagePane);
            scrollPane.setPannable(true);  // 通过鼠标拖动图片
            scrollPane.setFitToWidth(true);  // 图片宽度适应
            scrollPane.setFitToHeight(true);  // 图片高度适应

            // 创建场景
            Scene scene = new Scene(scrollPane, windowWidth * 0.6, windowHeight * 0.6);

            // 设置图标
            Stage stage = new Stage();
            stage.getIcons().add( ITunesBackupExplorer.APP_ICON );
            stage.setTitle("Image Preview - " + file.getName());
            stage.setScene(scene);
            stage.centerOnScreen();  // 居中显示
            stage.show();
        });

        // 启动异步加载任务
        new Thread(loadImageTask).start();
    }

    /**
     * The video card keeps its default thumbnail; the decrypted copy is used only for the selected
     * file's path.
     */
    public static Node renderVideoItem(BackupFile item, Consumer<BackupFile> callback, ITunesBackup backup) {
        ImageView imageView = new ImageView(AudioThumbnailExtractor.getDefaultVideoThumbnail());  // 默认视频缩略图

        MediaItemContainer container = new MediaItemContainer(imageView, item.getFileName());
        File file = null;
        try {
            // Every media type shares the "photo_" prefix, and only the suffix reflects the
            // entry's extension.
            file = File.createTempFile("photo_", "." + item.getExtension());
            file.deleteOnExit();
            DataRecoveryController.decryptToFile(item, backup, file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        File finalFile = file;
        // 监听选中事件
        container.addEventHandler(ItemSelectionEvent.ITEM_SELECTION_EVENT_TYPE, event -> {
            boolean isSelected = event.isSelected();
            try {
                // 切换选中状态
                toggleSelection(new BackupFile(backup, item.fileID, item.domain, finalFile.getPath(), item.flags, item.nsDictionary), callback, item.getFileName(), finalFile, isSelected);
            } catch (BackupReadException e) {
                throw new RuntimeException(e);
            }
        });
        container.setOnMouseClicked(event -> {

        });
        return container;
    }

    /**
     * The audio card uses the same default video thumbnail.
     */
    public static Node renderAudioItem(BackupFile item, Consumer<BackupFile> callback, ITunesBackup backup) {
        ImageView imageView = new ImageView(AudioThumbnailExtractor.getDefaultVideoThumbnail());
        MediaItemContainer container = new MediaItemContainer(imageView, item.getFileName());
        File file = null;
        try {
            file = File.createTempFile("photo_", "." + item.getExtension());
            file.deleteOnExit();
            DataRecoveryController.decryptToFile(item, backup, file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        File finalFile = file;
        container.addEventHandler(ItemSelectionEvent.ITEM_SELECTION_EVENT_TYPE, event -> {
            boolean isSelected = event.isSelected();
            try {
                // 切换选中状态
                toggleSelection(new BackupFile(backup, item.fileID, item.domain, finalFile.getPath(), item.flags, item.nsDictionary), callback, item.getFileName(), finalFile, isSelected);
            } catch (BackupReadException e) {
                throw new RuntimeException(e);
            }
        });
        return container;
    }

    // 切换选中状态
    private static void toggleSelection(BackupFile item, Consumer<BackupFile> callback, String fileName, File finalFile, boolean isSelected) {
        // The original file name is set on the fresh BackupFile before it joins the set or reaches
        // the callback.
        item.setFilePathName(fileName);  // 记录原始文件名
        // Unticking removes the matching entry by equality; ticking adds one, and a duplicate
        // equal entry is not added twice.
        if (!isSelected) {
            selectedFiles.remove(item);
        } else {
            selectedFiles.add(item);
        }

        // 如果有回调函数，执行回调
        if (callback != null) {
            callback.accept(item);
        }
    }

    // 获取选中的文件
    public static Set<BackupFile> getSelectedFiles() {
        // Returns the live set itself, so callers see later changes and can modify it.
        return selectedFiles;
    }

    // 清空选中状态
    public static void clearSelections() {
        // Iterating over a copy avoids ConcurrentModificationException while removing, leaving the
        // set empty.
        for (BackupFile item : new HashSet<>(selectedFiles)) {
            selectedFiles.remove(item);
        }
    }
}
