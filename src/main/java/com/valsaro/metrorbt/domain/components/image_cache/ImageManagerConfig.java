/*
 * Constants for the image cache; ImageCache2 multiplies the screen's pixel size by
 * MAXIMUM_BITMAP_RATIO to bound decoded bitmaps, so 1.0 limits them to screen size.
 */
package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;

public class ImageManagerConfig {
    public static abstract class ImageCache
    {
        public static final String IMAGE_CACHE_PATH = "ListenCache";
        public static final String CONTACT_IMAGE_CACHE_PATH = "ContactImageFiles";

        public static final Bitmap.Config BITMAP_FORMAT = Bitmap.Config.ARGB_8888;

        public static final int THREAD_COUNT = 3;


        public static final float MAXIMUM_BITMAP_RATIO = (float)1.0;
    }
}
