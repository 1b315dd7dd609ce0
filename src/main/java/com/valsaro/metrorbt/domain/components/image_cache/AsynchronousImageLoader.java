package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;
import android.os.Handler;

import com.valsaro.metrorbt.ListenApp;

import java.io.InputStream;
import java.util.List;

/**
 * Decodes each source on a background thread and posts the callback to the thread that called
 * load. Once the processed count reaches the threshold, the callback is posted again for every
 * later source.
 */
class AsynchronousImageLoader {

    private static final String TAG = "AsynchronousImageLoader";

    private ImageLoadMonitoringTicket mMonitoringTicket;
    private List<IImageSource> mImageSources;
    private Runnable mCallback;
    private int mCallbackThreshold;
    private ImageRequestType mImageLoadType;

    /**
     * AsynchronousImageLoader Constructor.
     * Create new instance of AsynchronousImageLoader.
     *
     * @param imageSources   List of image source
     * @param callback       callback instance which will be called as specified callback timing
     * @param imageLoadType  image load type (colorImageOnly|grayImageOnly|colorAndGrayImage)
     * @param percentageOrNumber specify "float percentage or integer number of images".
     * @param isPercentage true:  value is percentage after images loading
     *                     false: value is number of images after images loading
     */
    private AsynchronousImageLoader(List<IImageSource> imageSources, ImageRequestType imageLoadType, float percentageOrNumber, boolean isPercentage, Runnable callback) {
        mImageSources = imageSources;
        mCallback = callback;
        mImageLoadType = imageLoadType;
        computeCallbackThreshold(imageSources, percentageOrNumber, isPercentage);
        createMonitoringTicket();
    }

    /**
     * Private helper method. Compute callback threshold.
     *
     * @param imageSources   List of image source
     * @param percentageOrNumber specify "float percentage or integer number of images".
     * @param isPercentage true:  value is percentage after images loading
     *                     false: value is number of images after images loading
     */
    private void computeCallbackThreshold(List<IImageSource> imageSources, float percentageOrNumber, boolean isPercentage) {
        if (isPercentage) {
            float ratio;
            // Percentages outside 0..100 mean all images. For example, 10 sources at 25% give
            // round(2.5) = 3.
            if (percentageOrNumber < 0f || percentageOrNumber > 100f) {
                ratio = 1f;
            } else {
                ratio = percentageOrNumber / 100f;
            }
            mCallbackThreshold = Math.round((float) imageSources.size() * ratio);
        } else {
            // A count is rounded, so 2.6 gives 3. A zero or negative count is reached as soon as
            // the first source is counted.
            mCallbackThreshold = Math.round(percentageOrNumber);
        }

        // Caps the threshold at the list size so it can still be reached.
        if (mCallbackThreshold > imageSources.size()) {
            mCallbackThreshold = imageSources.size();
        }
    }

    /**
     * Create monitoring ticket.
     */
    private void createMonitoringTicket() {
        mMonitoringTicket = ImageLoadMonitoringTicket.create(mImageSources.size(), mCallbackThreshold);
    }

    /**
     * Load images into the cache asynchronous.
     * @param imageSources   List of image source
     * @param callback       callback instance which will be called as specified callback timing
     * @param imageLoadType  image load type (colorImageOnly|grayImageOnly|colorAndGrayImage)
     * @param percentageOrNumber specify "float percentage or integer number of images".
     * @param isPercentage true:  value is percentage after images loading
     *                     false: value is number of images after images loading
     * @return               Reader interface for monitoring load progress.
     */
    public static IImageLoadMonitoringTicketReader load(List<IImageSource> imageSources, ImageRequestType imageLoadType, float percentageOrNumber, boolean isPercentage, Runnable callback) {

        // A null list starts nothing and never posts the callback. A failure while setting up also
        // returns null.
        if (imageSources == null) {
            return null;
        }

        IImageLoadMonitoringTicketReader ticket = null;

        try {
            AsynchronousImageLoader imageLoader =
                    new AsynchronousImageLoader(imageSources, imageLoadType, percentageOrNumber, isPercentage, callback);
            imageLoader.startCaching();
            ticket = imageLoader.getMonitoringTicket();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ticket;
    }

    /**
     * get Monitoring ticket instance.
     *
     * @return ticket reader for this load job.
     */
    public IImageLoadMonitoringTicketReader getMonitoringTicket() {
        return mMonitoringTicket;
    }

    /**
     * Start caching(asynchronous).
     */
    private void startCaching() {
        // The Handler binds to the caller's Looper, so load must run on a thread that has one.
        // Otherwise it throws here, and load returns null.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // With no sources the loop never runs, so the callback is posted exactly once
                // here.
                if (mImageSources.size() == 0) {
                    handler.post(mCallback);
                }

                int count = 0;
                for (IImageSource imageSource : mImageSources) {
                    // A null source still counts toward progress, so the threshold stays
                    // reachable.
                    if (imageSource == null) {
                        count++;
                        mMonitoringTicket.increment(1);
                        if (count >= mCallbackThreshold) {
                            handler.post(mCallback);
                        }
                        continue;
                    }

                    try {
                        String key = imageSource.getKey();

                        InputStream is = imageSource.openImage();
                        // The continue still runs the finally block below, so a source that fails
                        // to open is counted too.
                        if (is == null) {
                            continue;
                        }

                        Bitmap bmpOriginal;
                        // closeImage is paired with openImage on the failure path as well,
                        // receiving a null bitmap before the error is rethrown.
                        try {
                            // Passing 0 and 0 decodes at the original size.
                            bmpOriginal = BitmapDecoder.decode(imageSource, is, 0, 0, Bitmap.Config.ARGB_8888);
                        } catch (Throwable e) {
                            imageSource.closeImage(is, null);
                            throw e;
                        }
                        imageSource.closeImage(is, bmpOriginal);

                        if (bmpOriginal != null) {
                            addToCache(key, bmpOriginal);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Runs for every non-null source whatever the outcome, so each one
                        // increments the ticket exactly once.
                        count++;
                        mMonitoringTicket.increment(1);
                        if (count >= mCallbackThreshold) {
                            handler.post(mCallback);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Process a loaded bitmap according to the requested image load type.
     *
     * @param key cache key
     * @param bmpOriginal Bitmap object
     */
    private void addToCache(String key, Bitmap bmpOriginal) {
        // A null key or bitmap is ignored.
        if (bmpOriginal == null || key == null) {
            return;
        }

        try {
            ImageCache2 imageCache = ListenApp.instance().getImageCache2();
            // Generate Gray image
            if (mImageLoadType == ImageRequestType.grayImageOnly
                    || mImageLoadType == ImageRequestType.colorAndGrayImage) {
                imageCache.addBitmapToCache(ImageUtils.makeKeyForImage(key, true), GrayScaleImageConverter.convert(bmpOriginal));
            }

            if (mImageLoadType == ImageRequestType.colorImageOnly
                    || mImageLoadType == ImageRequestType.colorAndGrayImage) {
                imageCache.addBitmapToCache(ImageUtils.makeKeyForImage(key, false), bmpOriginal);
                if (mImageLoadType == ImageRequestType.grayImageOnly) {
                    bmpOriginal.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
