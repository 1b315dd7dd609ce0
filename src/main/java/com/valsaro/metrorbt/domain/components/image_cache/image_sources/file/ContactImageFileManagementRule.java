/*
 * Stores and finds per-phone-number contact images as PNG files in a ListenCache/ContactImageFiles
 * folder under the app's files directory, each wrapped as an ImageSourceFromFile. Load also checks
 * a second folder with the same layout under the cache directory. A file found only there is
 * decoded, saved into the files-directory folder and then removed from the cache. Remove clears
 * both places. File names embed the phone number as given, so "123" maps to contact_image_123.png.
 */
package com.valsaro.metrorbt.domain.components.image_cache.image_sources.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public abstract class ContactImageFileManagementRule
{
    private static final String TAG = ContactImageFileManagementRule.class.getSimpleName();

    public static ImageSourceFromFile saveImageForPhoneNumber(Context context, String phoneNumber, Bitmap bitmap)
    {
        if (phoneNumber == null || bitmap == null)
        {
            return null;
        }

        // Created before writing; the result is ignored because mkdirs also reports false when the
        // folder already exists.
        makeInternalDirPath(context);

        String strippedPhoneNumber = phoneNumber;
        if (strippedPhoneNumber.length() <= 0)
        {
            // An empty number gets a random UUID instead, so the saved file is named after that
            // UUID rather than the number.
            strippedPhoneNumber = UUID.randomUUID().toString();
        }
        if (strippedPhoneNumber.length() <= 0)
        {
            return null;
        }

        String fileName = getFileNameForPhoneNumber(context, strippedPhoneNumber);
        if (TextUtils.isEmpty(fileName))
        {
            return null;
        }

        File imageFile = new File(fileName);
        try
        {
            OutputStream outputStream = new FileOutputStream(imageFile);

            // A failed encode or write removes the partial file and returns null.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
            outputStream.close();
            if (!compressed)
            {
                imageFile.delete();
                return null;
            }
        }
        catch (IOException e)
        {
            imageFile.delete();
            return null;
        }

        // Null if the file does not exist after writing.
        ImageSourceFromFile imageSource = ImageSourceFromFile.create(imageFile);

        return imageSource;
    }

    public static ImageSourceFromFile loadImageForPhoneNumber(Context context, String phoneNumber)
    {
        if (phoneNumber == null)
        {
            return null;
        }

        ImageSourceFromFile imageSource = null;

        // An empty number yields no file name and so returns null.
        String fileName = getFileNameForPhoneNumber(context, phoneNumber);
        if (TextUtils.isEmpty(fileName))
        {
            return null;
        }

        File imageFile = new File(fileName);
        if (imageFile.exists())
        {
            imageSource = ImageSourceFromFile.create(imageFile);
        }
        else
        {
            fileName = getFileNameForPhoneNumberInCache(context, phoneNumber);
            if (TextUtils.isEmpty(fileName))
            {
                return null;
            }

            imageFile = new File(fileName);
            if (imageFile.exists())
            {
                // Moves the cached copy into the files-directory folder by decoding it and
                // re-saving it as PNG.
                Bitmap imageBitmap = BitmapFactory.decodeFile(fileName);
                if (imageBitmap != null)
                {
                    imageSource = saveImageForPhoneNumber(context, phoneNumber, imageBitmap);
                }
                // The cache copy is deleted even when decoding failed, so a copy that cannot be
                // decoded is dropped rather than retried. It is kept when saving failed.
                if (imageBitmap == null || imageSource != null)
                {
                    imageFile.delete();
                }
            }
        }

        return imageSource;
    }

    public static boolean removeImageForPhoneNumber(Context context, String phoneNumber)
    {
        if (phoneNumber == null)
        {
            return false;
        }

        // True when the files-directory image was deleted or never existed; the cache copy is
        // deleted without affecting the result.
        boolean retVal = false;

        String fileName = getFileNameForPhoneNumberInCache(context, phoneNumber);
        if (TextUtils.isEmpty(fileName))
        {
            return false;
        }

        File imageFile = new File(fileName);
        if (imageFile.exists())
        {
            imageFile.delete();
        }

        fileName = getFileNameForPhoneNumber(context, phoneNumber);
        if (TextUtils.isEmpty(fileName))
        {
            return false;
        }

        imageFile = new File(fileName);
        if (imageFile.exists())
        {
            retVal = imageFile.delete();
        }
        else
        {
            retVal = true;
        }

        return retVal;
    }

    // private

    private static String getCachePath(Context context)
    {
        // Both folders share the ListenCache/ContactImageFiles layout and differ only in the base
        // directory.
        File cacheDir = new File(context.getCacheDir(), "ListenCache");

        File cachePath = new File(cacheDir, "ContactImageFiles");

        return cachePath.getAbsolutePath();
    }

    private static void makeCachePath(Context context)
    {
        String cachePath = getCachePath(context);

        File _path = new File(cachePath);
        _path.mkdirs();
    }

    private static String getInternalDirPath(Context context)
    {
        File cacheDir = new File(context.getFilesDir(), "ListenCache");

        File cachePath = new File(cacheDir, "ContactImageFiles");

        return cachePath.getAbsolutePath();
    }

    private static boolean makeInternalDirPath(Context context)
    {
        String cachePath = getInternalDirPath(context);

        File _path = new File(cachePath);
        return _path.mkdirs();
    }

    private static String getFileNameForPhoneNumber(Context context, String phoneNumber)
    {
        if (TextUtils.isEmpty(phoneNumber))
        {
            return null;
        }

        String internalDirPath = getInternalDirPath(context);

        // The number is inserted verbatim, so any characters it holds become part of the file
        // name.
        return String.format("%s/contact_image_%s.png", internalDirPath, phoneNumber);
    }

    private static String getFileNameForPhoneNumberInCache(Context context, String phoneNumber)
    {
        if (TextUtils.isEmpty(phoneNumber))
        {
            return null;
        }

        String cachePath = getCachePath(context);

        return String.format("%s/contact_image_%s.png", cachePath, phoneNumber);
    }
}
