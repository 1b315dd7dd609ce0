/*
 * Supplies a contact's photo as an image stream for the image cache, keyed by contact id.
 * openImage builds the contact's content URI and first asks the contacts provider for the
 * full-size display photo. If opening that throws IOException, it falls back to querying the
 * contact's photo row and wrapping the stored thumbnail blob. All provider access goes through the
 * static context set by initialize, which must run before any image is opened.
 */
package com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageSourceFromContact implements IImageSource
{
    /**
     * Contact id used both in the provider URI and in the cache key; create refuses negative
     * values.
     */
    private int mContactId;

    /**
     * Shared by every instance and set only by initialize; openPhotoStream dereferences it, so it
     * must be set first.
     */
    private static Context gContext;

    public ImageSourceFromContact(int iContactId)
    {
        mContactId = iContactId;
    }

    public static IImageSource create(int iContactId)
    {
        if (iContactId < 0)
        {
            return null;
        }

        return new ImageSourceFromContact(iContactId);
    }

    public static void initialize(Context context)
    {
        gContext = context;
    }

    public int getContactId()
    {
        return mContactId;
    }

    @Override
    public String getKey()
    {
        // For contact id 42 the key is "contact_42".
        return String.format("contact_%d", mContactId);
    }

    @Override
    public InputStream openImage()
    {
        return openPhotoStream(true);
    }

    @Override
    public boolean closeImage(InputStream stream, Bitmap bitmap)
    {
        try
        {
            stream.close();
        }
        catch (Exception _e)
        {
            _e.printStackTrace();
            // False tells the caller the close threw; the exception is only printed.
            return false;
        }

        return true;
    }

    private InputStream openPhotoStream(boolean bHiRes)
    {
        InputStream inputStream = null;
        AssetFileDescriptor assetFileDescriptor = null;
        Cursor cursor = null;

        try
        {
            // Each URI below is derived from this one, for example the contacts content URI with
            // "/42" appended for id 42.
            Uri contentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);

            if (bHiRes)
            {
                Uri photoUri = Uri.withAppendedPath(contentUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

                try
                {
                    assetFileDescriptor = gContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                    inputStream = assetFileDescriptor.createInputStream();
                }
                catch (IOException e)
                {
                    // fall-back, try low-res
                    inputStream = null;
                }
            }

            // Still null here either when the low-res path was requested or when the display photo
            // could not be opened.
            if (inputStream != null)
            {
                return new BufferedInputStream(inputStream);
            }

            Uri photoUri = Uri.withAppendedPath(contentUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            if (photoUri == null)
            {
                return null;
            }

            cursor = gContext.getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (cursor == null)
            {
                return null;
            }

            // Only the first row is read; a missing row or a null blob ends at the final return
            // null.
            if (cursor.moveToNext())
            {
                byte[] data = cursor.getBlob(0);

                if (data != null)
                {
                    return new BufferedInputStream(new ByteArrayInputStream(data));
                }
            }
        }
        finally
        {
            // Runs on every exit, including the early returns inside the try.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return null;
    }
}
