/*
 * Fixed-size card that shows a media thumbnail above a checkbox labelled with the file name. Each
 * change of the checkbox is turned into an ItemSelectionEvent fired from the card itself, which
 * renderers listen for to track selection.
 */
package me.briradex.itunes_backup_explorer.ui;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class MediaItemContainer extends VBox {

    private CheckBox checkBox = new CheckBox();

    public MediaItemContainer(Node item, String name) {
        // 设置图片的显示尺寸和样式
        ImageView imageView = new ImageView();
        // Any node other than an ImageView is ignored, and an empty ImageView is shown in its
        // place.
        if (item instanceof ImageView) {
            imageView = (ImageView) item;
        }
        // The fit box and kept ratio scale the thumbnail up or down. An 80x40 image shows at
        // 120x60.
        imageView.setFitWidth(120);
        imageView.setFitHeight(120);
        imageView.setPreserveRatio(true);
        imageView.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 8, 0.5, 0, 1);");

        // 使用CheckBox显示文件名
        CheckBox fileNameCheckBox = new CheckBox(name);
        fileNameCheckBox.setMnemonicParsing(false); // 文件名中的下划线照原样显示
        fileNameCheckBox.setWrapText(true); // 文本换行
        fileNameCheckBox.setMaxWidth(120); // 与图片宽度一致
        fileNameCheckBox.setStyle("-fx-alignment: center; -fx-text-alignment: center;"); // 居中文本

        // 将图片和CheckBox添加到容器中
        getChildren().addAll(imageView, fileNameCheckBox);


        // 设置CheckBox事件监听
        fileNameCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // 手动触发Event
            fireEvent(new ItemSelectionEvent(this, newValue));
        });

        // 设置容器样式
        setStyle("""
                    -fx-alignment: center;
                    -fx-spacing: 8;
                    -fx-padding: 10px;
                    -fx-border-color: #eee;
                    -fx-border-width: 1px;
                    -fx-border-radius: 8px;
                    -fx-background-radius: 8px;
                    -fx-background-color: white;
                """);

        // Setting min, max and preferred to the same size keeps the parent layout from stretching
        // or shrinking the card.
        setMaxSize(140, 180); // 最大尺寸
        setMinSize(140, 180); // 最小尺寸
        setPrefSize(140, 180); // 首选尺寸


        getStyleClass().add("media-item-container");
    }

}
