/*
 * Two-tier bitmap cache: a BitmapLruCache in memory, sized at construction from the app's memory
 * class, backed by the shared ImageFileCache on disk. addBitmapToCache writes to both tiers and
 * removeCachedFile clears a key from both. Memory reads return the stored bitmap as is. File reads
 * open a stream and decode it, downsampling by a power of two when the image has more pixels than
 * a screen-derived bound set in the constructor.
 */
package com.valsaro.metrorbt.domain.components.image_cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageFileCache;

import java.io.InputStream;

public class ImageCache2 {
    private final static String TAG = "ImageCache2";

    private BitmapLruCache mMemoryCache;
    private ImageFileCache mFileCache;

    /**
     * Decode bounds set by setMaximumBitmapSize; decode skips downsampling when either one is 0.
     */
    private int mMaxBitmapWidth;
    private int mMaxBitmapHeight;

    public ImageCache2(Context context)
    {
        // With a null context both caches stay null; every public method checks for that, so the
        // instance then stores nothing and returns null on reads.
        if( context == null )
            return;

        mMemoryCache = createBitmapMemoryCache(context);
        mFileCache = ImageFileCache.getInstance();

        setMaximumBitmapSize(context, ImageManagerConfig.ImageCache.MAXIMUM_BITMAP_RATIO);
    }


    private BitmapLruCache createBitmapMemoryCache(Context context) {
        int cacheSize = computeCacheMemorySize(context);
        BitmapLruCache bitmapMemoryCache = new BitmapLruCache(cacheSize);

        return bitmapMemoryCache;
    }

    private int computeCacheMemorySize(Context context) {
        // memory cache gets 1/6 of the app's memory class.
        final int osMemoryPortion = 6;

        // The result is in bytes: a memory class of 192 gives 1024*1024*192/6 = 33554432 bytes
        // (32.0MB), because the multiplication runs before the integer division.
        int cacheSizeMB = 1024 * 1024 * ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / osMemoryPortion;

        Log.d(TAG, String.format("CacheSize = %d (%.1fMB)", cacheSizeMB, (float)cacheSizeMB / (1024*1024)) );

        return cacheSizeMB;
    }

    private void setMaximumBitmapSize(Context context, float ratio) {
        // Zeroing first means a missing WindowManager leaves no size limit rather than stale
        // values.
        mMaxBitmapWidth = 0;
        mMaxBitmapHeight = 0;

        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if( wm == null )
        {
            return;
        }
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // With the configured ratio of 1.0, a 1080x1920 screen gives bounds of 1080x1920 pixels.
        mMaxBitmapWidth = Math.round(metrics.widthPixels * ratio);
        mMaxBitmapHeight = Math.round(metrics.heightPixels * ratio);
    }

    /**
     * Only the four listed density buckets get names; any other densityDpi returns "unknown".
     */
    private static String getDpiName(DisplayMetrics displayMetrics) {
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            default:
                return "unknown";
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if( key == null || bitmap == null )
            return;
        // A recycled bitmap has no pixel data left to store, so it is skipped.
        if( bitmap.isRecycled() )
            return;

        if( mMemoryCache != null )
            mMemoryCache.put(key, bitmap);

        if( mFileCache != null )
            mFileCache.put(key, bitmap);
    }

    public void addBitmapToFileCache(String key, Bitmap bitmap) {
        if( key == null || bitmap == null )
            return;

        if( mFileCache != null )
            mFileCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        if( mMemoryCache != null )
        {
            return mMemoryCache.get(key);
        }

        return null;
    }

    public Bitmap getBitmapFromFileCache(String key) {
        Bitmap bitmap = null;

        if( mFileCache != null )
        {
            InputStream in = null;
            try {
                in = mFileCache.get(key);

                // The file-cache stream is decoded against the screen-derived bounds; a null
                // stream gives a null bitmap.
                bitmap = decode(in, mMaxBitmapWidth, mMaxBitmapHeight, ImageConfig.BITMAP_CONFIG);
            }
            finally {
                // Closing in finally releases the stream even when decoding fails; close errors
                // are printed, not thrown.
                if( in != null)
                {
                    try {
                        in.close();
                    }
                    catch(Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bitmap;
    }

    private Bitmap decode(InputStream is, int reqWidth, int reqHeight, Bitmap.Config inPreferredConfig) {
        if( is == null )
            return null;

        Bitmap bitmap = null;
        BitmapFactory.Options options;

        try {
            options = new BitmapFactory.Options();

            // Downsampling needs two passes over one stream, so it happens only when both bounds
            // are set and the stream supports mark/reset; otherwise the image decodes at full
            // size.
            if( reqWidth != 0 && reqHeight != 0 ) {
                if (is.markSupported()) {
                    // The read limit is the byte count available now, so the reset below depends
                    // on the bounds pass reading no further than that.
                    is.mark(is.available());

                    options.inJustDecodeBounds = true;
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    // rewind so the real decode below reads the image from the start
                    is.reset();

                    // Sampling depends on pixel count: a 4000x3000 image (12,000,000 pixels)
                    // against 1080x1920 bounds (2,073,600) qualifies.
                    if (options.outWidth * options.outHeight > reqWidth * reqHeight ) {
                        double sampleRatio = (double) reqWidth / Math.max(options.outHeight, options.outWidth);
                        // For that example sampleRatio = 1080/4000 = 0.27, and log(0.27)/log(0.5)
                        // is about 1.89, which rounds to 2, so inSampleSize = 2^2 = 4 and the
                        // image decodes at 1000x750.
                        int sampleSize = (int) Math.pow(2.0d, (int) Math.round(Math.log(sampleRatio) / Math.log(0.5d)));
                        options.inSampleSize = sampleSize;
                    }
                }
            }

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = inPreferredConfig;

            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            // Any failure is printed and null is returned, since the bounds pass never yields a
            // bitmap.
            e.printStackTrace();
        }

        return bitmap;
    }

    public void removeCachedFile(String key) {
        // Null or empty keys are ignored; otherwise the key leaves the memory tier, then the file
        // tier.
        if (!TextUtils.isEmpty(key)) {
            if (mMemoryCache != null)
                mMemoryCache.remove(key);

            if (mFileCache != null)
                mFileCache.remove(key);
        }
    }

}
