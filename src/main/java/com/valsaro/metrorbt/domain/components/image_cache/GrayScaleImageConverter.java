package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * This class draws an original Bitmap instance into a new Gray-Scale image,
 * and return that new instance.
 */
public abstract class GrayScaleImageConverter {

    /**
     * static converter method.
     *
     * @param bitmap original Bitmap instance to be converted.
     * @return new Bitmap instance holding the Gray-Scale image
     */
    public static Bitmap convert(Bitmap bitmap) {
        // create bitmap instance to be "gray" scaled.
        int bmp_w = bitmap.getWidth();
        int bmp_h = bitmap.getHeight();
        // The result has no alpha channel and uses 2 bytes per pixel. The source bitmap is left
        // unchanged.
        Bitmap grayed_bmp = Bitmap.createBitmap(bmp_w, bmp_h, Bitmap.Config.RGB_565);

        // Get canvas for the pseudo-monochromized bitmap
        Canvas c = new Canvas(grayed_bmp);

        // Get paint instance
        Paint paint = new Paint();

        // Set Saturation 0.0 to the paint as ColorFilter
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 reduces each pixel to a single gray level across its color channels.
        matrix.setSaturation(0.0f);
        ColorFilter filter = new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(filter);

        // Draw source bitmap data using new Paint
        c.drawBitmap(bitmap, 0, 0, paint);
        return grayed_bmp;
    }
}
