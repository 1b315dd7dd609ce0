package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;

/**
 * Settings of the image cache's decoding and blurring.
 */
public class ImageConfig {
    /** Format of decoded bitmaps: the cache's own format. */
    public static final Bitmap.Config BITMAP_CONFIG = ImageManagerConfig.ImageCache.BITMAP_FORMAT;

    /** 5x5 kernel for ImageUtils.getBlurImageByCalculation: all ones, a plain average. */
    public static final int[][] KERNAL_BLUR = {
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
    };
}
