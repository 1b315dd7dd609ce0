/*
 * Switches a slot's picture between three states: a custom bitmap saved as a file keyed by the
 * assigned person's phone number, a chosen avatar, or neither. Each changing method sets one
 * source and clears the other, so the file image source and the avatar are never both left set by
 * these calls. getBitmapFromContact reads a contact's photo from the Android contacts provider. It
 * tries the full-size display photo first and then falls back to the stored thumbnail blob.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.valsaro.metrorbt.domain.components.image_cache.image_sources.file.ContactImageFileManagementRule;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.file.ImageSourceFromFile;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.slot.ISlot;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class SlotImageChangeRule {

    /**
     * Returns false without saving when the slot is null or empty, the image is null, or no person
     * with a phone number is assigned. If the file save returns null, the person and slot are left
     * unchanged.
     */
    public static boolean changeSlotImage(Context context, ISlot slot, Bitmap image) {
        boolean isSuccess = false;
        if ((slot == null) || (slot.isEmpty()) || (image == null) ||
                (slot.getAssignedPeople() == null) ||
                TextUtils.isEmpty(slot.getAssignedPeople().getPhoneNumber())) {
            return isSuccess;
        }
        IPeople people = slot.getAssignedPeople();
        ImageSourceFromFile imageSource = ContactImageFileManagementRule
                .saveImageForPhoneNumber(context, people.getPhoneNumber(), image);
        if (imageSource == null) {
            return isSuccess;
        }
        people.setImageSource(imageSource);
        // The avatar is cleared so that the saved file is the slot's only image.
        slot.setAvatar(null);
        isSuccess = true;
        return isSuccess;
    }

    /**
     * Requires a non-null context but, unlike the bitmap overload, does not check slot.isEmpty().
     */
    public static boolean changeSlotImage(Context context, ISlot slot, IAvatar avatar) {
        boolean isSuccess = false;
        if ((slot == null) || (avatar == null)
                || (context == null) ||
                (slot.getAssignedPeople() == null) ||
                TextUtils.isEmpty(slot.getAssignedPeople().getPhoneNumber())) {
            return isSuccess;
        }
        IPeople people = slot.getAssignedPeople();
        // The person's saved image file is deleted before the avatar is set, so no custom file is
        // left for that phone number.
        removeContactImageFile(context, people.getPhoneNumber());
        people.setImageSource(null);
        slot.setAvatar(avatar);
        isSuccess = true;
        return isSuccess;
    }

    /**
     * Clears both the image file and the avatar. With a null context, the file deletion is skipped
     * but both in-memory references are still cleared.
     */
    public static boolean resetSlotImage(Context context, ISlot slot) {
        boolean isSuccess = false;
        if ((slot == null) || (slot.isEmpty()) ||
                (slot.getAssignedPeople() == null) ||
                TextUtils.isEmpty(slot.getAssignedPeople().getPhoneNumber())) {
            return isSuccess;
        }
        IPeople people = slot.getAssignedPeople();
        removeContactImageFile(context, people.getPhoneNumber());
        people.setImageSource(null);
        slot.setAvatar(null);
        isSuccess = true;
        return isSuccess;
    }

    private static void removeContactImageFile(Context context, String phoneNumber) {
        // A null context or empty phone number makes the deletion a no-op.
        if ((context == null) || TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        ContactImageFileManagementRule.removeImageForPhoneNumber(context, phoneNumber);
    }

    public static Bitmap getBitmapFromContact(Context context, int contactId) {
        // Only negative ids are rejected; zero passes through to the provider.
        if ((contactId < 0) || (context == null)) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        Bitmap bitmap = null;
        try {
            // When the contact has no full-size photo, this throws FileNotFoundException, which is
            // caught, and control moves on to the thumbnail lookup.
            AssetFileDescriptor fd =
                    context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            try {
                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            } finally {
                // Closing in finally releases the descriptor even when decoding throws.
                fd.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            return bitmap;
        }

        // Fall back to the thumbnail photo stored in the contact's data rows
        byte[] data = null;

        // The contact's photo subdirectory, queried for its PHOTO blob column.
        Uri u = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        if (u == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(u,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                null, null, null);
        try {
            // Only the first row is read. A null cursor, no rows or a null blob leave bitmap null.
            if (cursor != null && cursor.moveToNext()) {
                data = cursor.getBlob(0);
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when neither the display photo nor the thumbnail decodes.
        return bitmap;
    }
}
