package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * This interface defines the image source of images, to be cached.
 *
 * the image sources must be wrapped by this interface.
 */
public interface IImageSource {
    /**
     * Get cache key identifying the image.
     *
     * @return cache key
     */
    String getKey();

    /**
     * Open image and return image data as stream.
     *
     * @return input stream
     */
    InputStream openImage();

    /**
     * Close image and release resource. This <b>MUST</b> be called for each
     * {@link IImageSource#openImage()} call to avoid resource leak.
     *
     * @param inputStream the stream object that is returned from openImage().
     * @param bmpImage    image in Bitmap instance.
     */
    boolean closeImage(InputStream inputStream, Bitmap bmpImage);
}
