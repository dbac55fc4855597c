/*
 * Mutable holder for one device backup's display data: an image, a name, device and OS details, an
 * id, a date, the folder path and an encryption flag. The constructor sets every field, and each
 * field has a plain getter and setter. There is no validation and no derived value, so whatever a
 * caller passes, including null, is returned unchanged.
 */
package me.briradex.itunes_backup_explorer.ui;

import javafx.scene.image.Image;

public class Backup {
    private Image backupImg;
    private String backupName;
    private String productVersion;
    private String serialNumber;
    private String backupPath;
    private boolean encrypted;
    private String model;
    private String backupId;

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    /**
     * This only returns the stored flag; nothing here inspects the backup folder.
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }



    /**
     * The argument order differs from the field order: image, name, model, date, id, version,
     * serial, path, encrypted. Callers must match this order, because the seven string parameters
     * cannot be told apart by type.
     */
    public Backup(Image backupImg, String backupName, String model, String backupDate,  String backupId,String productVersion, String serialNumber, String backupPath, boolean encrypted) {
        this.backupImg = backupImg;
        this.backupName = backupName;
        this.model = model;
        this.backupDate = backupDate;
        this.backupId = backupId;
        this.productVersion = productVersion;
        this.serialNumber = serialNumber;
        this.backupPath = backupPath;
        this.encrypted = encrypted;
    }

    /**
     * Although declared after the constructor, this is an ordinary instance field, and the
     * constructor assigns it.
     */
    private String backupDate;

    // Getters and Setters
    public Image getBackupImg() {
        return backupImg;
    }

    public void setBackupImg(Image backupImg) {
        this.backupImg = backupImg;
    }

    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(String backupDate) {
        this.backupDate = backupDate;
    }

    public String getBackupId() {
        return backupId;
    }

    public void setBackupId(String backupId) {
        this.backupId = backupId;
    }
}
