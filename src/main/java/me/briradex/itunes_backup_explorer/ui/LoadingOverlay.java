/*
 * Centered "loading" text over an indeterminate spinner that adds itself to the given StackPane
 * when built and starts hidden. show and hide switch both visible and managed, so a hidden overlay
 * neither draws nor takes part in the pane's layout.
 */
package me.briradex.itunes_backup_explorer.ui;

import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class LoadingOverlay extends VBox {
    private final StackPane container;

    public LoadingOverlay(StackPane container) {
        this.container = container;
        initialize();
    }

    private void initialize() {
        setAlignment(Pos.CENTER);
        setSpacing(15);
        setVisible(false);
        setManaged(false);

        // 加载文本
        Text loadingText = new Text("加载中...");
        loadingText.setFont(Font.font(16));

        // 无限进度条
        ProgressIndicator progressBar = new ProgressIndicator();
        progressBar.getStyleClass().add("indeterminate-progress-bar");
        progressBar.setPrefSize(40, 40);
        // A value of -1 is the indeterminate setting, which shows a spinning indicator instead of
        // a fill level.
        progressBar.setProgress(-1); // 无限模式

        getChildren().addAll(loadingText, progressBar);
        // Being added after the pane's existing children, the overlay is drawn above them in the
        // StackPane.
        container.getChildren().add(this);
    }

    public void show() {
        setVisible(true);
        setManaged(true);
    }

    public void hide() {
        setVisible(false);
        setManaged(false);
    }
}
