/*
 * Loads the bundled placeholder images for audio and video items from classpath resources,
 * creating a new Image on every call.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.util.Objects;

import javafx.scene.image.Image;

public class AudioThumbnailExtractor {

    public static Image getDefaultAudioThumbnail() {

        // requireNonNull throws right away if the resource is missing from the classpath, instead
        // of passing null to Image.
        return new Image(Objects.requireNonNull(AudioThumbnailExtractor.class.getResourceAsStream("/me/briradex/itunes_backup_explorer/audio.png")));
    }
    public static Image getDefaultVideoThumbnail(){

        return new Image(Objects.requireNonNull(AudioThumbnailExtractor.class.getResourceAsStream("/me/briradex/itunes_backup_explorer/video.png")));
    }
}
