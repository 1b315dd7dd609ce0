package com.valsaro.metrorbt.domain.components.image_cache.image_sources.url;

import java.io.Serializable;
import java.util.Date;

/**
 * The shared preference value, so this class must be Serializable and the each values
 * modified date, url and saved file name, size.
 *
 */
public class ImageFile implements Serializable, Comparable<Integer> {
    // The date the image was last requested.
    private Date mLastRequestedDate;
    // The image file url.
    private String mImageFileUrl;
    // The cached file name on device.
    private String mCachedFileName;
    // The image file size. (if 1024x768 Bitmap ARGB, the memory size is 3MB)
    private int mImageFileSize;
    // The number of times the image was accessed.
    private int mAccessCount;

    /**
     * Create an empty instance.
     */
    public ImageFile() {
    }

    /**
     * Create an instance.
     *
     * @param modifiedDate       The date the image was last requested.
     * @param imageFileUrl       The image file url.
     * @param cachedFileName     The cached file name.
     * @param imageFileSize      The file size. (Byte size = if 1024x768 Bitmap ARGB 3MB)
     */
    public static ImageFile create(Date modifiedDate,
            String imageFileUrl, String cachedFileName, int imageFileSize) {

        // The access count is not set here, so it starts at 0. The size is the bitmap memory size,
        // not the file length: 1024 x 768 x 4 bytes = 3,145,728 bytes.
        ImageFile imageFile = new ImageFile();
        // The date the image was last requested.
        imageFile.putLastRequestedDate(modifiedDate);
        // The image file url.
        imageFile.putImageFileUrl(imageFileUrl);
        // The cached file name on device.
        imageFile.putCachedFileName(cachedFileName);
        // The image file size. (if 1024x768 Bitmap ARGB, the memory size is 3MB)
        imageFile.putImageFileSize(imageFileSize);
        return imageFile;
    }

    // The date the image was last requested.
    public void putLastRequestedDate(Date lastModified) {
        mLastRequestedDate = lastModified;
    }

    // The image file url.
    public void putImageFileUrl(String imageFileUrl) {
        mImageFileUrl = imageFileUrl;
    }

    // The cached file name on device.
    public void putCachedFileName(String cachedFileName) {
        mCachedFileName = cachedFileName;
    }

    // The image file size. (if 1024x768 Bitmap ARGB, the memory size is 3MB)
    public void putImageFileSize(int imageFileSize) {
        mImageFileSize = imageFileSize;
    }

    // The date the image was last requested.
    public Date getLastModifiedDate() {
        return mLastRequestedDate;
    }

    // The image file url.
    public String getImageFileUrl() {
        return mImageFileUrl;
    }

    // The cached file name on device.
    public String getCachedFileName() {
        return mCachedFileName;
    }

    // The image file size. (if 1024x768 Bitmap ARGB, the memory size is 3MB)
    public int getImageFileSize() {
        return mImageFileSize;
    }

    /**
     * Called by every ImageFileList.get, so each lookup counts as an access.
     */
    public void increaseAccessCount() {
        mAccessCount++;
    }

    public int getAccessCount() {
        return mAccessCount;
    }

    /**
     * Compares this entry's access count with a bare number, not with another ImageFile. With a
     * count of 5, comparing against 3 gives 1 and against 5 gives 0. A null argument throws
     * NullPointerException on unboxing.
     */
    @Override
    public int compareTo(Integer accessCount) {
        if (mAccessCount > accessCount) {
            return 1;
        } else if (mAccessCount == accessCount) {
            return 0;
        } else {
            return -1;
        }
    }
}
