package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * This class convert the instance of {@link Drawable} into {@link Bitmap} instance
 * having special width, height and pixel format.
 */
public abstract class DrawableToBitmapConverter {

    /**
     * Converter class.
     *
     * @param drawable drawable instance to be converted
     * @param width    width of the created bitmap
     * @param height   height of the created bitmap
     * @param config   format of the bitmap
     * @return Bitmap instance.
     */
    public static Bitmap convert(Drawable drawable, int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;

        // Non-positive sizes or a null drawable return null without allocating.
        if (width <= 0 || height <= 0 || drawable == null) {
            return bitmap;
        }

        // If createBitmap fails, null is returned. A failure while drawing returns the partly
        // drawn bitmap.
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);
            // Stretches the drawable to fill the bitmap. The new bounds stay set on the drawable.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

}
