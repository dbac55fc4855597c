/*
 * Immutable holder of a contact's first name, last name and phone number, each stored as passed
 * with no checks and exposed only through getters.
 */
package me.briradex.itunes_backup_explorer.ui;

public class Contact {
    private final String firstName;
    private final String lastName;
    private final String phoneNumber;

    public Contact(String firstName, String lastName, String phoneNumber) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
