package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.net.URL;

/**
 * This interface defines API for accessing bitmap image caches and memory caches.
 */
public interface IImageFileCache {

    /**
     * Get the maximum size of this cache.
     *
     * @return the maximum size of this cache
     */
    int getMaxSize();

    /**
     * Trim this cache to maximum size.
     *
     * @param maxSize cache's max size.
     */
    void trimToSize(int maxSize);

    /**
     * Get cached item. the item is returned as {@link InputStream}.
     *
     * @param key cache key string
     * @return {@link InputStream} object, which is cached. if cache miss occurs, return null.
     */
    InputStream get(String key);

    /**
     * Save cache item.
     *
     * @param key    cache key
     * @param bitmap instance of {@link Bitmap}, which is to be cached
     */
    void put(String key, Bitmap bitmap);

    /**
     * Remove item from cached items.
     *
     * @param key cache key
     */
    void remove(String key);

    /**
     * Determine the file is already chached.
     *
     * @param url URL object
     * @return found cache or not
     */
    boolean isFileCached(URL url);
}
