/*
 * Table cell that shows its item as a graphic when the item is a JavaFX Image. It clears the
 * graphic for empty rows, null items and any other value, and reuses its one ImageView on every
 * update.
 */
package me.briradex.itunes_backup_explorer.ui;

import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ImageCell<S, T> extends TableCell<S, T> {
    private ImageView imageView = new ImageView();

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        if (empty || item == null) {
            setGraphic(null);
        } else {
            // 如果 item 是一个 Image
            if (item instanceof Image) {
                imageView.setImage((Image) item);
                setGraphic(imageView);
            } else {
                setGraphic(null); // 如果不是图片，清除图像
            }
        }
    }
}
