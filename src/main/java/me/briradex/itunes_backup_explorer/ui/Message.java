package me.briradex.itunes_backup_explorer.ui;

/**
 * One row of sms.db's message table. date and dateTime both hold the time as yyyy-MM-dd
 * HH:mm:ss; fromMe is "1" for a sent message; attachFile is the attachment's transfer name.
 */
public class Message {
    public final String sender;
    public final String date;
    public final String dateTime;
    public final String text;
    public final String fromMe;
    public final String attachFile;

    public Message(String sender, String dateTime, String text, String fromMe, String attachFile) {
        this.sender = sender;
        this.date = dateTime;
        this.dateTime = dateTime;
        this.text = text;
        this.fromMe = fromMe;
        this.attachFile = attachFile;
    }

    public String getSender() {
        return sender;
    }

    public String getDateTime() {
        return dateTime;
    }
}
