package me.briradex.itunes_backup_explorer.ui;

import java.util.ArrayList;
import java.util.List;

import me.briradex.itunes_backup_explorer.api.BackupFile;

/**
 * The camera roll files of a backup. Nothing fills the audio list, so App Audio stays empty.
 */
public class MediaSummary {
    public int photoCount;
    private List<BackupFile> photos = new ArrayList<>();
    private final List<BackupFile> audios = new ArrayList<>();

    public int getPhotoCount() {
        return photoCount;
    }

    public List<BackupFile> getPhotos() {
        return photos;
    }

    public void setPhotos(List<BackupFile> photos) {
        this.photos = photos;
    }

    public int getAudioCount() {
        return audios.size();
    }

    public List<BackupFile> getAudios() {
        return audios;
    }
}
