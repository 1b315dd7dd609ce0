/*
 * Record of one phone number of a contact: its phone type code, contact id, number and display
 * name, set once at construction and read through getters.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

public class ContactPhoneNumberInfo {
    private String mPhoneNumber;
    private int mType;
    private int mContactId;
    private String mDisplayName;

    private ContactPhoneNumberInfo(int type, int contactId, String phoneNumber, String displayName){
        mType = type;
        mContactId = contactId;
        mPhoneNumber = phoneNumber;
        mDisplayName = displayName;
    }

    /**
     * Returns null when phoneNumber is null, so a null number never becomes an entry; type, id and
     * name are not checked.
     */
    public static ContactPhoneNumberInfo create(int type, int contactId, String phoneNumber, String displayName){
        if (phoneNumber == null){
            return null;
        }
        return new ContactPhoneNumberInfo(type, contactId, phoneNumber, displayName);
    }

    public int getType() {
        return mType;
    }

    public int getContactId() {
        return mContactId;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getName(){
        return mDisplayName;
    }
}
