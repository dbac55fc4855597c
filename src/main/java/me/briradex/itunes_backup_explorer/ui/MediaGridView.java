package me.briradex.itunes_backup_explorer.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.GridPane;

/**
 * Grid that renders items in batches of nine on a background thread and appends more when the
 * external scroll bar nears its end.
 */
public class MediaGridView<T> extends GridPane {
    private final List<T> items;  // 泛型数据集
    private final ItemRenderer<T> renderer; // 渲染器
    private ScrollBar scrollBar;  // 外部传入的滚动条
    private final int columnCount = 3; // 每行显示的列数
    private int offset = 0;  // 当前加载的偏移量
    private boolean isLoading = false;  // 是否正在加载
    private final int batchSize = 9;  // 每次加载的项数
    /**
     * A single worker keeps batches in order, so offset advances sequentially; it ends after a
     * second without work, so a discarded grid leaves no thread behind.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());  // 后台加载任务的线程池

    public MediaGridView(List<T> items, ItemRenderer<T> renderer, ScrollBar scrollBar) {
        this.items = items;
        this.renderer = renderer;
        this.scrollBar = scrollBar;  // 获取滚动条

        // 设置样式
        getStyleClass().add("media-grid-view");

        setupScrollBar();
        loadInitialItems();

    }

    // 设置滚动条
    private void setupScrollBar() {
        if (scrollBar != null) {
            // 配置滚动条初始值
            scrollBar.setMin(0);
            // Max is the item count minus one visible batch, never below zero; e.g. 30 items give
            // 21.
            scrollBar.setMax(Math.max(0, items.size() - batchSize));  // 设置最大值，基于数据集大小
            scrollBar.setVisibleAmount(batchSize);  // 可视部分为九项

            // 监听滚动条的值变化
            scrollBar.valueProperty().removeListener(scrollListener);
            scrollBar.valueProperty().addListener(scrollListener);
        }
    }

    // 初始加载
    private void loadInitialItems() {
        loadBatch(0);  // 从索引0开始加载第一批数据
    }

    // 加载更多项目
    private void loadMoreItems() {
        if (offset < items.size()) {
            loadBatch(offset);  // 从当前偏移量开始加载新一批项目
        }
    }

    // 批量加载项目
    private void loadBatch(int start) {
        // Set before submitting so scroll events during rendering do not start an overlapping
        // batch.
        isLoading = true;  // 设置加载状态为true

        executor.submit(() -> {
            // The last batch is clipped to the list size; e.g. start 27 of 30 items renders 27 to
            // 29.
            int end = Math.min(start + batchSize, items.size());  // 加载从 start 到 start + batchSize 的范围
            List<Node> nodes = new ArrayList<>();

            // 使用渲染器创建节点
            for (int i = start; i < end; i++) {
                T item = items.get(i);
                Node node = renderer.render(item);  // 渲染每个项
                nodes.add(node);
            }

            // 更新 UI
            Platform.runLater(() -> {
                addNodesToGrid(nodes, start);  // 将加载的节点添加到 GridPane 中
                offset = end;  // 更新偏移量
                isLoading = false;  // 完成加载后设置为 false
            });
        });
    }

    // 将加载的节点添加到 GridPane 中
    private void addNodesToGrid(List<Node> nodes, int start) {
        for (int i = 0; i < nodes.size(); i++) {
            // Index maps to row-major cells: with three columns, index 7 goes to row 2, column 1.
            int row = (start + i) / columnCount;  // 计算所在行
            int col = (start + i) % columnCount;  // 计算所在列
            add(nodes.get(i), col, row);  // 添加到 GridPane
        }
    }


    private final ChangeListener<Number> scrollListener = (obs, oldVal, newVal) -> {
        double newScrollValue = newVal.doubleValue();  // 获取滚动条位置

        // The 0.1 tolerance lets a value just short of max still count as the bottom.
        if (!isLoading && newScrollValue >= scrollBar.getMax() - 0.1) {  // 接近底部时加载更多
            loadMoreItems();
        }
    };

    // 渲染器接口
    public interface ItemRenderer<T> {
        Node render(T item);  // 渲染单个项目的接口
    }
}
