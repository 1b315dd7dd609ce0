package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

import java.util.Map;

/**
 * This class extends {@link LruCache} class and store key-value pair
 * (String, Bitmap).
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

    private static final String TAG = "LRU_BITMAP_CACHE";

    /**
     * Class Constructor.
     *
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    public BitmapLruCache(int maxSize) {
        // Because sizeOf is overridden, maxSize is a byte budget as counted by
        // BitmapMemoryCalculator.
        super(maxSize);
    }

    /**
     * {@inheritDoc}
     *
     * @param key   {@inheritDoc}
     * @param value {@inheritDoc}
     */
    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Entries are weighed in bytes. A bitmap must keep its size while cached, or the cache
        // totals drift.
        return BitmapMemoryCalculator.computeBitmapMemorySize(value);
    }

    /**
     * Print the cached status using {@link Log}
     *
     * @param isNeedToPrintKeys flag to print keys.
     */
    public void printCachedStatus(boolean isNeedToPrintKeys) {

        // copy data to avoid lock cached data.
        Map<String, Bitmap> snapshot;
        // Works on a copy so logging the keys does not hold the cache's lock.
        snapshot = snapshot();

        Log.e(TAG, "======================================");
        Log.e(TAG, String.format("Cache size  = (%d/%d)", size(), maxSize()));
        // maxSize is always positive for an LruCache, so this division is defined.
        Log.e(TAG, String.format("Cache ratio = (%f%%)", (float) size() / (float) maxSize() * 100f));

        if (isNeedToPrintKeys) {
            Log.e(TAG, "Cached keys");
        }

        Log.e(TAG, "======================================");

        if (!isNeedToPrintKeys) {
            return;
        }

        for (Map.Entry<String, Bitmap> entry : snapshot.entrySet()) {
            Log.e(TAG, String.format("key=[%s]", entry.getKey()));
        }

        Log.e(TAG, "======================================");
    }

}
