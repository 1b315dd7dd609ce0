/*
 * Collects the distinct phone numbers of one contact from the contacts provider's phone data rows.
 * getPhoneNumberList queries rows by contact id, skips rows with an empty number or whose
 * normalized number matches one already kept, and wraps the rest as ContactPhoneNumberInfo in the
 * order the provider returns them. getPhoneNumber returns the first entry of that list.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ContactPhoneNumberFindingRule {

    /**
     * Returns the first phone number of the contact, or null if there is none.
     */
    public static String getPhoneNumber(ContentResolver resolver, int contactId) {
        List<ContactPhoneNumberInfo> phoneNumberList = getPhoneNumberList(resolver, contactId);
        if (phoneNumberList == null || phoneNumberList.size() <= 0) {
            return null;
        }

        return phoneNumberList.get(0).getPhoneNumber();
    }

    public static List<ContactPhoneNumberInfo> getPhoneNumberList(ContentResolver resolver, int contactId) {
        // A null resolver returns null, while a failed query returns the list built so far, so
        // callers can see either null or an empty list for a contact with no numbers.
        if (resolver == null) {
            return null;
        }

        List<ContactPhoneNumberInfo> phoneNumbers = new ArrayList<ContactPhoneNumberInfo>();

        Cursor cur = null;
        // Normalized forms of the numbers already kept, used only for de-duplication; it grows in
        // step with phoneNumbers.
        List<String> normalizedNumbers = new LinkedList<String>();

        try {
            cur = resolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.TYPE
                    },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                    null,
                    null);

            while (cur.moveToNext()) {
                // Column indexes are looked up by name on each row, so the projection order does
                // not matter here.
                int columnIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int contactPhoneNumberType = cur.getInt(columnIndex);
                columnIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String contactPhoneNumber = cur.getString(columnIndex);
                columnIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
                String normalizedNumber = cur.getString(columnIndex);
                columnIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String displayName = cur.getString(columnIndex);

                if (TextUtils.isEmpty(contactPhoneNumber)) {
                    continue;
                }

                // Rows whose normalized numbers compare equal under
                // PhoneUtil.is00RemovedDigitEqual collapse into the first one kept. A null
                // normalized number is still added below but never matches, so rows without one
                // are never dropped as duplicates.
                if (isPhoneNumberExistInList(normalizedNumbers, normalizedNumber)) {
                    continue;
                }

                phoneNumbers.add(ContactPhoneNumberInfo.create(contactPhoneNumberType,
                                                                contactId,
                                                                contactPhoneNumber,
                                                                displayName));

                normalizedNumbers.add(normalizedNumber);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return phoneNumbers;
    }

    /**
     * Returns false for a null list or number; otherwise scans the list in order and stops at the
     * first entry PhoneUtil.is00RemovedDigitEqual judges equal.
     */
    private static boolean isPhoneNumberExistInList(List<String> list, String phoneNumber) {
        if (list == null || phoneNumber == null) {
            return false;
        }

        for (String phoneNumberInList : list) {
            if (PhoneUtil.is00RemovedDigitEqual(phoneNumber, phoneNumberInList)) {
                return true;
            }
        }

        return false;
    }
}
