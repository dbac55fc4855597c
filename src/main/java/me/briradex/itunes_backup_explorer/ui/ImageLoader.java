/*
 * Loads file thumbnails into ImageViews off the FX thread and caches them by absolute path. A
 * cached path is served at once. Otherwise a four-thread pool decodes the file with ImageIO and
 * works out a size that fits the target box. The FX thread then shrinks the bitmap by snapshot,
 * caches it and sets it. Files that cannot be decoded get a placeholder chosen by extension, and
 * that placeholder is cached under the file's key, so a failed file is not tried again.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

public class ImageLoader {
    /**
     * Read on the calling thread and written on both pool and FX threads, so it is a concurrent
     * map.
     */
    private static final Map<String, Image> cache = new ConcurrentHashMap<>();
    /**
     * At most four files decode at once, and further requests wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4); // 使用线程池提高并发能力
    private static final Map<String, Image> defaultImages = new ConcurrentHashMap<>(); // 默认图片缓存, one per image path

    public static void loadImageAsync(File file, ImageView imageView, double targetWidth, double targetHeight) {
        // 基于文件路径的唯一标识
        String cacheKey = file.getAbsolutePath();
        // Entries are never removed, so the get after containsKey finds the value. Two requests
        // for the same uncached file before either finishes both decode it.
        if (cache.containsKey(cacheKey)) {
            imageView.setImage(cache.get(cacheKey));
            return;
        }

        // 提交图片加载任务到后台线程池
        executor.submit(() -> {
            try {
                // ImageIO.read returns null when no installed reader handles the format, and that
                // leads to the else branch.
                BufferedImage bufferedImage = ImageIO.read(file);  // 读取图片文件

                if (bufferedImage != null) {
                    // 获取图片的原始尺寸
                    int originalWidth = bufferedImage.getWidth();
                    int originalHeight = bufferedImage.getHeight();

                    // 计算缩放比例，适应ImageView尺寸
                    double widthRatio = targetWidth / originalWidth;
                    double heightRatio = targetHeight / originalHeight;
                    // The smaller ratio keeps the whole image inside the box. For an 80x80 target,
                    // a 400x200 image gives ratios 0.2 and 0.4, so its scale is 0.2 and it becomes
                    // 80x40. A 40x20 image gives a scale of 2 and is enlarged to 80x40.
                    double scaleFactor = Math.min(widthRatio, heightRatio);

                    // 根据缩放比例计算新的宽度和高度
                    int newWidth = (int) (originalWidth * scaleFactor);
                    int newHeight = (int) (originalHeight * scaleFactor);

                    // 将图片转换为JavaFX的Image
                    Platform.runLater(() -> {
                        try {
                            WritableImage fxImage = SwingFXUtils.toFXImage(bufferedImage, null);
                            // 使用缩放比例生成缩略图
                            ImageView fxImageView = new ImageView(fxImage);
                            fxImageView.setFitWidth(newWidth);
                            fxImageView.setFitHeight(newHeight);
                            fxImageView.setPreserveRatio(true);

                            // 创建一个缩略图
                            WritableImage scaledImage = new WritableImage(newWidth, newHeight);
                            // The snapshot draws the ImageView at its fit size into a bitmap of
                            // exactly newWidth by newHeight pixels, and that smaller bitmap is
                            // what gets cached.
                            fxImageView.snapshot(null, scaledImage);

                            // 缓存缩略图
                            cache.put(cacheKey, scaledImage);

                            // 设置到ImageView
                            Platform.runLater(() -> imageView.setImage(scaledImage));

                        } catch (Exception e) {
                            e.printStackTrace();

                            // A failure while converting or snapshotting also caches the
                            // placeholder, so later calls for this path return it at once.
                            Image fallbackImage = loadDefaultImage(file.getName());
                            cache.put(cacheKey, fallbackImage);
                            Platform.runLater(() -> imageView.setImage(fallbackImage));
                        }
                    });
                } else {
                    // 无法解码图片时使用默认图片
                    Image fallbackImage = loadDefaultImage(file.getName());
                    cache.put(cacheKey, fallbackImage);
                    Platform.runLater(() -> imageView.setImage(fallbackImage));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 如果加载失败，使用默认图片
                Image defaultImage = loadDefaultImage(file.getName());
                cache.put(cacheKey, defaultImage);
                Platform.runLater(() -> imageView.setImage(defaultImage));
            }
        });
    }

    // 加载默认图片的方法，优化不重复加载
    private static Image loadDefaultImage(String fileName) {
        // The photo placeholder is the default; names ending in .mp4 or .m4a, in any case, get the
        // video or audio one instead.
        String imagePath = "/me/briradex/itunes_backup_explorer/photo.png";

        // 根据文件扩展名选择合适的默认图片
        if (fileName.toLowerCase().endsWith(".mp4")) {
            imagePath = "/me/briradex/itunes_backup_explorer/video.png";
        } else if (fileName.toLowerCase().endsWith(".m4a")) {
            imagePath = "/me/briradex/itunes_backup_explorer/audio.png";
        }
        // The check and the put are not atomic, so two threads may each build the same placeholder
        // and the last put wins.
        Image defaultImage = defaultImages.get(imagePath);
        if (defaultImage == null) {
            try {
                // 从资源文件读取默认图片
                BufferedImage bufferedImage = ImageIO.read(new File(Objects.requireNonNull(ImageLoader.class.getResource(imagePath)).getFile()));
                defaultImage = SwingFXUtils.toFXImage(bufferedImage, null);
            } catch (Exception e) {
                e.printStackTrace();
                defaultImage = new Image(Objects.requireNonNull(ImageLoader.class.getResourceAsStream(imagePath)));
            }
            defaultImages.put(imagePath, defaultImage);
        }
        return defaultImage;
    }
}
