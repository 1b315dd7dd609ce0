/*
 * Keeps downloaded images as PNG files in a subfolder of the app cache directory, with an
 * ImageFileList of their metadata persisted in shared preferences. The single instance comes from
 * getInstance, and initialize must run first so the context is set and the saved list restored.
 * put writes a file named from the URL hash, records it, saves and trims; remove deletes both file
 * and entry. isFileCached checks the entry, the file and, for old entries, the server, before
 * callers read the file with get.
 */
package com.valsaro.metrorbt.domain.components.image_cache.image_sources.url;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.valsaro.metrorbt.domain.components.image_cache.BitmapMemoryCalculator;
import com.valsaro.metrorbt.domain.components.image_cache.IImageFileCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.impl.cookie.DateUtils;

/**
 * File cache for images loaded from URLs, with a managed total cache size.
 */
public class ImageFileCache implements IImageFileCache {
    private static final String CACHE_DIR_TAG = "ListenCache";

    // The default maximum size.
    private static final int DEFAULT_CACHE_SIZE = 10 * 1024 * 1024;
    /**
     * Limit on bytes freed per trimToSize call: once more than 100 KB of recorded sizes is
     * removed, trimming stops even if the total is still above the maximum.
     */
    private static final int TO_BE_DELETED_CACHE_SIZE = 100 * 1024;

    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss 'GMT'";
    private static final String DATE_FORMAT_CONVERT = "EEE, d MMM yyyy HH:mm:ss z";

    private static File mCacheDir;
    private static Context gContext;
    /**
     * Created eagerly, before any context exists; the static context and cache directory are
     * filled in later.
     */
    private static ImageFileCache gImageFileCache = new ImageFileCache();

    private static final String TAG = "ImageFileCache";
    private static final String PREF_KEY = "ImageFileCache";

    /**
     * Static counter shared by every saveData call; it is not reset while the process runs.
     */
    private static int mOperationNumber = 0;
    private int mMaxSize = DEFAULT_CACHE_SIZE;
    private ImageFileList mImageFileList;

    private ImageFileCache() {
        mImageFileList = new ImageFileList();
    }

    public static ImageFileCache getInstance() {
        return gImageFileCache;
    }

    /**
     * Initialize the context.
     *
     * @param context the application context.
     */
    public static void initialize(Context context) {
        log("initialize()");
        gContext = context;
        // Restore the data from the shared preferences.
        gImageFileCache.restoreData();
    }

    // Save the data to the shared preferences.
    private void saveData() {
        log("saveData()");
        // With the counter at 1 to 9 nothing is written; at 10, 20, 30 and so on the whole list is
        // saved, so changes since the last multiple of ten exist only in memory.
        mOperationNumber++;
        // Only every tenth operation is persisted.
        if (mOperationNumber % 10 != 0) {
            log("skip!!");
            return;
        }
        SharedPreferences sp = gContext.getSharedPreferences(gContext.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The list is serialized to bytes first, then Base64-encoded so it can be stored as a
            // string preference under PREF_KEY.
            ObjectOutputStream ostream = new ObjectOutputStream(bos);
            ostream.writeObject(mImageFileList);
            byte[] objData = bos.toByteArray();
            ostream.close();
            bos.close();
            // A fresh buffer receives the Base64 text; closing the Base64 stream flushes its final
            // block before the bytes are read.
            bos = new ByteArrayOutputStream();
            OutputStream b64os = new Base64OutputStream(bos, Base64.DEFAULT);
            b64os.write(objData);
            b64os.close();
            bos.close();
            editor.putString(PREF_KEY, new String(bos.toByteArray()));
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Restore the data from the shared preferences.
    private void restoreData() {
        log("restoreData()");
        SharedPreferences sp = gContext.getSharedPreferences(gContext.getPackageName(),
                Context.MODE_PRIVATE);
        // A missing preference comes back empty, which leaves the constructor's empty list in
        // place.
        String str = sp.getString(PREF_KEY, "");
        byte[] objData = str.getBytes();
        if (objData.length == 0) {
            log("restoreData() bytes = 0");
            return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(objData);
        // Decoding mirrors saveData: the stream undoes Base64, then Java deserialization rebuilds
        // the list.
        InputStream b64is = new Base64InputStream(bis, Base64.DEFAULT);
        ObjectInputStream istream = null;
        try {
            istream = new ObjectInputStream(b64is);
        } catch (StreamCorruptedException e1) {
            e1.printStackTrace();
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            ImageFileList il = (ImageFileList) istream.readObject();
            // A list failing isValidated, such as one with no entries or with map and list counts
            // differing, is dropped and the empty list kept.
            if (il != null && il.isValidated()) {
                mImageFileList = il;
            }
        } catch (OptionalDataException e) {
            e.printStackTrace();
            return;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public boolean isFileCached(URL url) {
        if (url == null) {
            return false;
        }
        String strUrl = url.toString();
        // This lookup also counts an access and stamps the entry with the current date.
        ImageFile imageFile = mImageFileList.get(strUrl);
        if (imageFile == null) {
            return false;
        }

        String fileName = imageFile.getCachedFileName();
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        try {
            File file = new File(getCacheDir(), fileName);
            // A missing or zero-length file makes the entry stale, so it is removed and the image
            // will be reloaded.
            if (!file.exists() || file.length() == 0) {
                remove(strUrl);
                return false;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        try {
            // Only an HTTPS connection passes this cast; any exception in this block is logged and
            // the entry counts as cached.
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("HEAD");
            Date lastModifiedDate = imageFile.getLastModifiedDate();
            if (isIfModifiedSince(con, lastModifiedDate)) {
                remove(strUrl);
                return false;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
        return true;
    }

    private boolean isIfModifiedSince(HttpsURLConnection con, Date lastModified) {
        log("isIfModifiedSince() lastModified = " + lastModified);
        boolean isModified = true;
        if (con == null) {
            return isModified;
        }
        if (lastModified == null) {
            return isModified;
        }
        // The server is only asked once the entry is older than three days.
        if (!isModifiedDatePassedThreeDays(lastModified)) {
            return false;
        }
        // The conditional header lets the server answer 304 when its copy is unchanged; only that
        // code keeps the entry, and any other code or request error counts as modified.
        con.setRequestProperty("If-Modified-Since",
                DateUtils.formatDate(lastModified, DATE_FORMAT));
        try {
            int resCode = con.getResponseCode();
            String resMessage = con.getResponseMessage();
            log("isIfModifiedSince() resCode = " + resCode + " resMessage =  " + resMessage);
            if (HttpURLConnection.HTTP_NOT_MODIFIED == resCode) {
                isModified = false;
            }
        } catch (Exception e) {
            log("isIfModifiedSince() Exception: " + e.getMessage());
        }
        return isModified;
    }

    private boolean isModifiedDatePassedThreeDays(Date lastModified) {
        final long msPerDays = 24 * 60 * 60 * 1000;

        Date currentDate = new Date();
        long daysBetween;
        // Integer division drops partial days: 3 days and 23 hours gives 3, which is not above 3,
        // so four whole days must pass. A future date gives a negative count.
        daysBetween = (currentDate.getTime() - lastModified.getTime()) / msPerDays;
        log("daysBetween = " + daysBetween + " now = " + currentDate.toString()
                + " lastModified = " + lastModified.toString());
        if (daysBetween > 3) {
            return true;
        }
        return false;
    }

    @Override
    public InputStream get(String strUrl) {
        log("get() strUrl = " + strUrl);
        InputStream is = null;
        // Returns an unbuffered file stream, or null when the URL is unknown or its file is
        // missing.
        ImageFile imageFile = mImageFileList.get(strUrl);
        if (imageFile == null) {
            return null;
        }

        String fileName = imageFile.getCachedFileName();
        try {
            File file = new File(getCacheDir(), fileName);
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            log(e.getMessage());
        }
        return is;
    }

    @Override
    public synchronized void put(String strUrl, Bitmap bitmap) {
        log("put() strUrl = " + strUrl);
        if (TextUtils.isEmpty(strUrl) || bitmap == null) {
            return;
        }
        // Get saving filename
        String fileName = getCacheFileName(strUrl);
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        // Saving the file as bitmap
        try {
            File file = new File(getCacheDir(), fileName);
            // An existing file returns before any entry is recorded, so a second put for a URL
            // already on disk, such as after loading it from the file, changes nothing.
            if (file.exists()) {
                return;
            }
            if (file.createNewFile()) {
                FileOutputStream os = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, os);
                os.close();
            }
        } catch (Exception e) {
            log(e.getMessage());
            return;
        }
        // Save image file information.
        int imageSize = BitmapMemoryCalculator.computeBitmapMemorySize(bitmap);
        Date currentDate = new Date();
        ImageFile imageFile = ImageFile.create(currentDate, strUrl, fileName, imageSize);
        // ImageFileList ignores a URL already present, so the first record for a URL stays.
        mImageFileList.put(strUrl, imageFile);
        // Save data list.
        saveData();
        log("put() strUrl = " + strUrl + " modifiedDate = " + currentDate
                + " imageSize = " + imageSize + " totalSize = " + mImageFileList.getSize());
        // Trim to maximum cache size
        trimToSize();
    }

    @Override
    public synchronized void remove(String strUrl) {
        log("remove() strUrl = " + strUrl);

        ImageFile imageFile = mImageFileList.get(strUrl);
        if (imageFile == null) {
            return;
        }
        String fileName = imageFile.getCachedFileName();
        // The file is deleted before the entry, and persisting goes through saveData's
        // every-tenth-call counter.
        deleteFile(fileName);
        mImageFileList.remove(strUrl);
        saveData();
        log("remove() strUrl = " + strUrl + " totalSize = " + mImageFileList.getSize());
    }

    @Override
    public int getMaxSize() {
        return mMaxSize;
    }

    @Override
    public synchronized void trimToSize(int maxSize) {
        log("trimToSize() maxSize = " + maxSize);
        mMaxSize = maxSize;

        int deletedFileSize = 0;
        List<ImageFile> imageList = null;
        // Each pass sorts by last requested date and removes oldest first from a copy, so removals
        // do not disturb the loop. With entries of 60 KB, 50 KB and 40 KB, two removals free 110
        // KB, which exceeds 100 KB, so the method returns before the third.
        while (mImageFileList.isGreaterThanMaxCacheSize(mMaxSize)) {
            imageList = mImageFileList.getSortedList();
            log("trimToSize() imageList = " + imageList);
            for (ImageFile imageFile : imageList) {
                // The check runs before each removal, so the amount freed can pass the limit by up
                // to one entry's size.
                if (deletedFileSize > TO_BE_DELETED_CACHE_SIZE) {
                    return;
                }
                remove(imageFile.getImageFileUrl());
                deletedFileSize += imageFile.getImageFileSize();
                log("trimToSize() deleted name = " + imageFile.getImageFileUrl()
                        + " size = " + imageFile.getImageFileSize()
                        + " deletedFileSize = " + deletedFileSize);
            }
            log("trimToSize() imageList = " + imageList);
        }
        log("trimToSize() mMaxSize = " + mMaxSize + " totalSize = " + mImageFileList.getSize());
    }

    private void deleteFile(String fileName) {
        File file = new File(getCacheDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    private void trimToSize() {
        trimToSize(DEFAULT_CACHE_SIZE);
    }

    private String getCacheFileName(String strUrl) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(strUrl.getBytes());
            byte[] digestBytes = messageDigest.digest();
            // The 16-byte digest is read as a signed number and made non-negative, so the same URL
            // always maps to the same file name.
            BigInteger bi = new BigInteger(digestBytes);
            bi = bi.abs();
            // Base 36 keeps the file name short.
            String result = bi.toString(36);
            log("getCacheFileName()" + " url = " + strUrl + "\n" + "result = " + result);
            return result;
        } catch (NoSuchAlgorithmException e1) {
            // do nothing;
        }
        return null;
    }

    private static File getCacheDir() {
        // Created lazily on first use and kept in a static field for later calls.
        if (mCacheDir == null) {
            mCacheDir = new File(gContext.getCacheDir(), CACHE_DIR_TAG);
            log("CacheDir = " + mCacheDir.toString());
            mCacheDir.mkdir();
        }
        log("CacheDir = " + mCacheDir.toString());
        return mCacheDir;
    }

    /**
     * Empty body: every log call in this class discards its message.
     */
    private static void log(String msg) {
    }
}
