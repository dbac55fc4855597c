/*
 * Builds the display node for an audio backup file: a 120 by 120 default audio thumbnail inside a
 * MediaItemContainer labelled with the file name. render is static and returns a
 * MediaItemContainer, not an instance of this class.
 */
package me.briradex.itunes_backup_explorer.ui;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import me.briradex.itunes_backup_explorer.api.BackupFile;

public class AudioPlayerItem extends HBox {

    public static Node render(BackupFile file){
        ImageView imageView = new ImageView(AudioThumbnailExtractor.getDefaultAudioThumbnail());
        imageView.setFitWidth(120);  // 设置缩略图默认大小
        imageView.setFitHeight(120); // 设置缩略图默认大小

        // 使用 MediaItemContainer 和缩略图构建界面
        return new MediaItemContainer(imageView, file.getFileName());
    }
}
