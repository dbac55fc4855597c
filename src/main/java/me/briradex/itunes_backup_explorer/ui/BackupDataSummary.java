/*
 * Plain mutable tally of how many items of each kind were found in a backup, covering messaging,
 * contacts, calls, notes, voicemail and several photo, video and audio sources. Every count is an
 * int that starts at zero and changes only through its setter, so a category never filled in reads
 * as zero rather than as missing. Nothing checks for negative values or keeps the counts
 * consistent with one another.
 */
package me.briradex.itunes_backup_explorer.ui;

public class BackupDataSummary {
    private int messageCount;
    private int messageAttachmentCount;
    private int contactCount;
    private int callHistoryCount;
    private int notesCount;
    private int voicemailCount;
    private int cameraRollCount;
    private int photosStreamCount;
    private int appPhotosCount;
    private int appVideosCount;
    /**
     * No count is summed into another. A grand total or a messages-plus-attachments figure has to
     * be computed by the caller.
     */
    private int appAudioCount;

    public int getNotesCount() {
        return notesCount;
    }

    public void setNotesCount(int notesCount) {
        this.notesCount = notesCount;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public int getMessageAttachmentCount() {
        return messageAttachmentCount;
    }

    public void setMessageAttachmentCount(int messageAttachmentCount) {
        this.messageAttachmentCount = messageAttachmentCount;
    }

    public int getContactCount() {
        return contactCount;
    }

    public void setContactCount(int contactCount) {
        this.contactCount = contactCount;
    }

    public int getCallHistoryCount() {
        return callHistoryCount;
    }

    public void setCallHistoryCount(int callHistoryCount) {
        this.callHistoryCount = callHistoryCount;
    }

    public int getVoicemailCount() {
        return voicemailCount;
    }

    public void setVoicemailCount(int voicemailCount) {
        this.voicemailCount = voicemailCount;
    }

    public int getCameraRollCount() {
        return cameraRollCount;
    }

    public void setCameraRollCount(int cameraRollCount) {
        this.cameraRollCount = cameraRollCount;
    }

    public int getPhotosStreamCount() {
        return photosStreamCount;
    }

    public void setPhotosStreamCount(int photosStreamCount) {
        this.photosStreamCount = photosStreamCount;
    }

    public int getAppPhotosCount() {
        return appPhotosCount;
    }

    public void setAppPhotosCount(int appPhotosCount) {
        this.appPhotosCount = appPhotosCount;
    }

    public int getAppVideosCount() {
        return appVideosCount;
    }

    public void setAppVideosCount(int appVideosCount) {
        this.appVideosCount = appVideosCount;
    }

    public int getAppAudioCount() {
        return appAudioCount;
    }

    public void setAppAudioCount(int appAudioCount) {
        this.appAudioCount = appAudioCount;
    }
}
