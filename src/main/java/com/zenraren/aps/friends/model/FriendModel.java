package com.zenraren.aps.friends.model;

/**
 * A friend who receives the user's position, by e-mail or by SMS. Id 0 makes a new row on save.
 */
public class FriendModel {

    private int id;
    private ContactType contactType = ContactType.EMAIL;
    private String name = "";
    private String contact = "";

    public FriendModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ContactType getContactType() {
        return contactType;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * The code is stored by ContactTypeConverter and is the spinner position plus one.
     */
    public enum ContactType {
        EMAIL(1), SMS(2);

        private int code;

        ContactType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
