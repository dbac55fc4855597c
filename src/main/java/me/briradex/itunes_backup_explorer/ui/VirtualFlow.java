package me.briradex.itunes_backup_explorer.ui;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.VBox;

/**
 * One-column list that renders its rows in batches of twenty and appends the next batch when the
 * external scroll bar nears its end; the list counterpart of MediaGridView.
 */
public class VirtualFlow<T> extends VBox {
    private final List<T> items;
    private final ItemRenderer<T> renderer;
    private final int batchSize = 20;
    private int offset = 0;

    public VirtualFlow(List<T> items, ItemRenderer<T> renderer, ScrollBar scrollBar) {
        this.items = items;
        this.renderer = renderer;
        loadMoreItems();
        if (scrollBar != null) {
            scrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal.doubleValue() >= scrollBar.getMax() - 0.1) {
                    loadMoreItems();
                }
            });
        }
    }

    private void loadMoreItems() {
        int end = Math.min(offset + batchSize, items.size());
        for (; offset < end; offset++) {
            getChildren().add(renderer.render(items.get(offset)));
        }
    }

    public interface ItemRenderer<T> {
        Node render(T item);
    }
}
