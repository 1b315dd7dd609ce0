/*
 * Looks up a contact in the Android contacts provider and wraps it as a Contact, attaching an
 * ImageSourceFromContact only when the contact has a photo. Two lookups go through the PhoneLookup
 * filter uri by phone number: one takes the first match, the other prefers a match whose name
 * equals a given display name. The third reads the phone data rows of a known contact id and picks
 * the row matching a given number. Each method closes its cursor, prints and swallows exceptions,
 * and returns null when nothing is found or the query fails.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact.ImageSourceFromContact;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.impl.Contact;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;
import com.valsaro.metrorbt.ui.common.UiUtils;

public class ContactFinder implements IContactFinder {

    private Context mContext;

    private ContactFinder(Context context){
        mContext = context;
    }

    /**
     * Returns null for a null context, so callers must check before use.
     */
    public static ContactFinder create(Context context) {
        if (context == null) {
            return null;
        }

        return new ContactFinder(context);
    }

    @Override
    public IContact findContactByPhoneNumber(String phoneNumber) {

        if (phoneNumber == null) return null;

        Contact contact = null;
        // The number is rewritten by PhoneUtil.get00RemovedPhoneNumber before it is url-encoded
        // into the filter uri path.
        phoneNumber = PhoneUtil.get00RemovedPhoneNumber(phoneNumber);

        // Column order here fixes the indexes 0 to 4 read from the cursor below.
        String[] projection = new String[] {
                    PhoneLookup._ID,
                    PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.PHOTO_ID,
                    PhoneLookup.STARRED,
                    PhoneLookup.NUMBER
        };

        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber)
            );

            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

            // Only the first row is used; an empty cursor leaves contact null.
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                String displayName = cursor.getString(1);
                // A null PHOTO_ID means the contact has no photo, so no image source is created.
                boolean hasImage = cursor.isNull(2) == false;
                boolean isStarred = cursor.getInt(3) == 0 ? false : true;
                String number = cursor.getString(4);

                // Numbers that PhoneUtil.verifyPhoneNumber rejects are rewritten with
                // get00RemovedPhoneNumber; accepted ones are kept as stored.
                if (!PhoneUtil.verifyPhoneNumber(number)) {
                    number = PhoneUtil.get00RemovedPhoneNumber(number);
                }


                contact =
                        Contact.create(
                                id,
                                displayName,
                                number,
                                hasImage == true ? ImageSourceFromContact.create(id) : null,
                                isStarred,
                                0
                        );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contact;
    }

   @Override
    public IContact findContactByPhoneNumberAndPhoneName(String phoneNumber, String displayName) {
        Contact contact = null;

        // Unlike findContactByPhoneNumber, an empty string is rejected here too, before any query.
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        phoneNumber = PhoneUtil.get00RemovedPhoneNumber(phoneNumber);

        String[] projection = new String[] {
                PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME,
                PhoneLookup.PHOTO_ID,
                PhoneLookup.STARRED,
                PhoneLookup.NUMBER
        };

        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(
                    PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber)
            );

            ContentResolver resolver = mContext.getContentResolver();

            UiUtils.log("ContactFinder", "findContactByPhoneNumberAndPhoneName() contactUri = " + uri);

            cursor = resolver.query(uri, projection, null, null, null);

            // Only contacts with an image count; the first one whose name matches wins,
            // otherwise the last one with an image is kept.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String returnedDisplayName = cursor.getString(1);
                boolean hasImage = cursor.isNull(2) == false;
                boolean isStarred = cursor.getInt(3) == 0 ? false : true;
                String number = cursor.getString(4);

                if (!hasImage) {
                    continue;
                }

                // Exact, case-sensitive comparison; a null displayName argument never matches, so
                // the last row with an image is returned.
                boolean isNameMatched = returnedDisplayName.equals(displayName);

                if (PhoneUtil.verifyPhoneNumber(number) == false) {
                    number = PhoneUtil.get00RemovedPhoneNumber(number);
                }

                contact =
                        Contact.create(
                                id,
                                returnedDisplayName,
                                number,
                                hasImage == true ? ImageSourceFromContact.create(id) : null,
                                isStarred,
                                0
                        );

                // Example: rows A (image, name Bo), B (no image), C (image, name Al); with
                // displayName Al the loop stops at C, and with displayName Cy it also ends holding
                // C, the last row with an image.
                if (isNameMatched) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contact;
    }

    @Override
    public IContact findContactByIdAndPhoneNumber(int id, String phoneNumber) {
        // Phone data rows are read by position: name 0, photo 1, starred 2, number 3.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.STARRED,
                ContactsContract.RawContacts.Data.DATA1};

        // Kept aside because phoneNumber is overwritten with each row's number inside the loop.
        String requestedNumber = phoneNumber;
        String displayName = null;
        String number = null;
        boolean hasImage = false;
        boolean isStarred = false;

        Contact contact = null;

        Cursor contactNameCur = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            // Selects every phone row of this contact id; the id is concatenated into the
            // selection text.
            String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =  "
                    + id;

            String orderBy = null;
            contactNameCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, selection, null, orderBy);
            if (contactNameCur.moveToFirst()) {
                // Each row overwrites the previous one; the scan stops at the row whose number
                // matches the requested one, otherwise the last phone row wins.
                do {
                    number = contactNameCur.getString(3);

                    if (PhoneUtil.verifyPhoneNumber(number)) {
                        phoneNumber = number;
                    } else {
                        phoneNumber = PhoneUtil.get00RemovedPhoneNumber(number);
                    }

                    displayName = contactNameCur.getString(0);
                    hasImage = contactNameCur.isNull(1) == false;
                    isStarred = contactNameCur.getInt(2) == 0 ? false : true;

                    // PhoneNumberUtils.compare matches loosely, ignoring formatting such as spaces
                    // or dashes, and checks the raw row number rather than the rewritten one
                    // returned.
                    if (PhoneNumberUtils.compare(requestedNumber, number)) {
                        break;
                    }
                } while (contactNameCur.moveToNext());
            }

            // Any row at all yields a contact, even when none matched the requested number; zero
            // rows return null.
            if (contactNameCur.getCount() > 0) {
                contact =
                        Contact.create(
                                id,
                                displayName,
                                phoneNumber,
                                hasImage == true ? ImageSourceFromContact.create(id) : null,
                                isStarred,
                                0
                        );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (contactNameCur != null) {
                contactNameCur.close();
            }
        }

        return contact;
    }
}
