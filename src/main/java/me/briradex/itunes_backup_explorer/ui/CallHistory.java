package me.briradex.itunes_backup_explorer.ui;

/**
 * Immutable call-history entry holding a name, a date string and a phone number, all stored
 * exactly as passed in.
 */
public class CallHistory {
    private final String firstName;
    private final String date;
    private final String phoneNumber;

    public CallHistory(String firstName, String date,String phoneNumber) {
        this.firstName = firstName;
        this.date = date;
        this.phoneNumber = phoneNumber;
    }


    public String getFirstName() {
        return firstName;
    }



    public String getDate() {
        return date;
    }

    /**
     * Returns firstName unchanged, because there is no separate last name to append.
     */
    public String getFullName() {
        return firstName;
    }
    // Getter for PhoneNumber


    public String getPhoneNumber() {
        return phoneNumber;
    }

}
