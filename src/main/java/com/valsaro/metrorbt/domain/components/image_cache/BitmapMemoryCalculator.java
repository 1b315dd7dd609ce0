package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;

/**
 * This class calculate the size of Bitmap.
 */
public abstract class BitmapMemoryCalculator {
    /**
     * Compute size of bitmap memory using given {@link Bitmap} instance.
     *
     * @param bitmap the Bitmap instance to be computed
     * @return memory size (byte)
     */
    public static int computeBitmapMemorySize(Bitmap bitmap) {
        return computeBitmapMemorySize(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }

    /**
     * Compute size of bitmap memory using given parameters.
     *
     * @param width         width of the Bitmap
     * @param height        height of the Bitmap
     * @param bitmapConfig  format of the Bitmap
     * @return memory size (byte)
     */
    public static int computeBitmapMemorySize(int width, int height, Bitmap.Config bitmapConfig) {
        // Uncompressed size. For example, 100x50 ARGB_8888 is 100 * 50 * 4 = 20000 bytes. The
        // product is computed in int.
        return width * height * getBytePerPixel(bitmapConfig);
    }

    /**
     * Get the memory size (byte) of one bitmap pixel.
     *
     * @param bitmapConfig format of bitmap
     * @return byte count per pixel
     */
    public static int getBytePerPixel(Bitmap.Config bitmapConfig) {
        switch (bitmapConfig) {
            case ALPHA_8:
                return 1;
            case ARGB_4444:
                return 2;
            case ARGB_8888:
                return 4;
            case RGB_565:
                return 2;
            // Any other config counts as 0 bytes, so such bitmaps add nothing to a cache's size.
            default:
                return 0;
        }
    }
}
