package com.welvirel.tl.ss.music.songCutter.models;

/**
 * One contact of the contact picker: its ContactsContract.Contacts id and display name.
 */
public class ContactItem {
    /**
     * Both fields are public and set directly. There is no constructor or check.
     */
    public String id;
    public String name;
}
