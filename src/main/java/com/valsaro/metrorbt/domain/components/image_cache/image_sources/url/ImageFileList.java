/*
 * Tracks cached image entries two ways: a map from URL to entry for lookup and a linked list whose
 * order drives eviction, plus a running total of recorded sizes. put, remove and get keep the map,
 * list and total in step under the object lock. ImageFileCache serializes it whole and checks
 * isValidated after loading.
 */
package com.valsaro.metrorbt.domain.components.image_cache.image_sources.url;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The list of cached image files with their total size.
 */
public class ImageFileList implements Serializable {
    private static final String TAG = "ImageFileList";

    /**
     * Map and list hold the same ImageFile objects; isValidated treats differing counts as a
     * broken list.
     */
    private HashMap<String, ImageFile> mImageFileMap = new HashMap<String, ImageFile>();
    private LinkedList<ImageFile> mImageList = new LinkedList<ImageFile>();
    /**
     * Sum of getImageFileSize over all entries, raised by put and lowered by remove.
     */
    private int mSize;

    public ImageFileList() {
    }

    public synchronized void put(String strUrl, ImageFile imageFile) {
        if (TextUtils.isEmpty(strUrl) || imageFile == null) {
            return;
        }
        // A duplicate URL is ignored, leaving the original entry and the total unchanged.
        if (mImageFileMap.containsKey(strUrl)) {
            return;
        }
        mImageFileMap.put(strUrl, imageFile);
        // New entries go to the head; this order only holds until getSortedList re-sorts the list
        // in place.
        mImageList.push(imageFile);
        mSize += imageFile.getImageFileSize();
    }

    /**
     * Locked like put and remove; the signature stays as it was, so saved lists still load. Each
     * lookup raises the access count and moves the date to now, which changes the order from
     * getSortedList.
     */
    public ImageFile get(String strUrl) {
        synchronized (this) {
            ImageFile imageFile = mImageFileMap.get(strUrl);
            if (imageFile == null) {
                return null;
            }
            imageFile.increaseAccessCount();
            imageFile.putLastRequestedDate(new Date());
            return imageFile;
        }
    }

    public synchronized ImageFile remove(String strUrl) {
        if (TextUtils.isEmpty(strUrl)) {
            return null;
        }
        if (!mImageFileMap.containsKey(strUrl)) {
            return null;
        }
        ImageFile imageFile = mImageFileMap.remove(strUrl);
        // ImageFile does not override equals, so removal from the linked list finds this same
        // object.
        mImageList.remove(imageFile);
        mSize -= imageFile.getImageFileSize();

        return imageFile;
    }

    public int getSize() {
        return mSize;
    }

    public boolean isGreaterThanMaxCacheSize(int maxCacheSize) {
        return mSize > maxCacheSize;
    }

    public boolean isValidated() {
        // An empty list fails this check too, so restoring a saved empty list keeps the fresh one
        // instead.
        if (mSize > 0 && mImageFileMap.size() > 0 &&
                mImageFileMap.size() == mImageList.size()) {
            return true;
        }
        return false;
    }

    public List<ImageFile> getSortedList() {
        synchronized (this) {
            log(printImageList());
            // Oldest requested first.
            Collections.sort(mImageList, new Comparator<ImageFile>() {
                @Override
                public int compare(ImageFile lhs, ImageFile rhs) {
                    if (lhs == null || rhs == null) {
                        return 0;
                    }
                    return lhs.getLastModifiedDate().compareTo(rhs.getLastModifiedDate());
                }
            });
            log(printImageList());
            // The clone is a shallow copy: callers may iterate it while remove changes the
            // internal list, but the ImageFile objects are shared.
            List<ImageFile> list = (List<ImageFile>) mImageList.clone();
            return list;
        }
    }

    private String printImageList() {
        StringBuilder sb = new StringBuilder();
        sb.append("ImageList\n");
        for (ImageFile imageFile : mImageList) {
            sb.append("url = " + imageFile.getImageFileUrl()
                    + " lastModifiedDate = " + imageFile.getLastModifiedDate()
                    + " size = " + imageFile.getImageFileSize() + "\n");
        }
        return sb.toString();
    }

    private static void log(String msg) {
    }
}
