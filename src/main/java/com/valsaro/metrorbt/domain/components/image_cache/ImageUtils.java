/*
 * Static helpers for the image cache: cache-key building, a matrix that reproduces ImageView scale
 * types for a bitmap inside a drawable's bounds, and two blurs. ImagePainter tries
 * getBlurImageByRenderScript first and falls back to getBlurImageByCalculation when that returns
 * null.
 */
package com.valsaro.metrorbt.domain.components.image_cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

import com.valsaro.metrorbt.ui.common.CheckingBuildVersionUtils;

public class ImageUtils {
    /**
     * Same result as makeKeyForImage(key, false): "abc" becomes "abc-C".
     */
    public static String makeKeyForImage(String key) {
        return String.format("%s-%s", key, "C");
    }

    /**
     * The suffix keeps color and gray versions of one image apart: "abc" gives "abc-G" when gray
     * and "abc-C" otherwise.
     */
    public static String makeKeyForImage(String key, boolean gray) {
        return String.format("%s-%s", key, gray ? "G" : "C");
    }

    /**
     * Returns null when no transform is needed or possible: null or recycled bitmap, non-positive
     * bitmap size, MATRIX scale type, a bitmap already matching the bounds, or an exception.
     */
    public static Matrix computeMatrixForScaleType(Drawable drawable, Bitmap bitmap, ImageView.ScaleType scaleType) {
        if (drawable == null || bitmap == null)
            return null;
        if (bitmap.isRecycled())
            return null;

        Matrix matrix = null;

        try {
            final Rect bounds = drawable.getBounds();

            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();
            final int drawableWidth = bounds.width();
            final int drawableHeight = bounds.height();

            boolean fits = (bitmapWidth < 0 || drawableWidth == bitmapWidth) && (bitmapHeight < 0 || drawableHeight == bitmapHeight);

            // Mimic the behavior of ImageView for the different ScaleTypes.
            if( bitmapWidth > 0 && bitmapHeight > 0) {
                if( ImageView.ScaleType.MATRIX == scaleType || fits) {
                    // No transform is needed for MATRIX or when the bitmap already matches the bounds.
                    matrix = null;
                } else if(ImageView.ScaleType.CENTER == scaleType) {
                    matrix = new Matrix();
                    // CENTER only translates: a 100x50 bitmap in 200x200 bounds moves by (50, 75).
                    matrix.setTranslate((drawableWidth- bitmapWidth) * 0.5f, (drawableHeight- bitmapHeight) * 0.5f);
                } else if(ImageView.ScaleType.CENTER_CROP == scaleType) {
                    matrix = new Matrix();

                    float scale;
                    float dx = 0, dy = 0;

                    // Cross-multiplying compares aspect ratios without division. A 400x200 bitmap
                    // in 100x100 bounds gives 40000 > 20000, so scale = 100/200 = 0.5 and dx =
                    // (100 - 200) * 0.5 = -50, cropping 50 pixels from each side.
                    if( bitmapWidth * drawableHeight > drawableWidth * bitmapHeight) {
                        scale = drawableHeight / (float)bitmapHeight;
                        dx = (drawableWidth- bitmapWidth * scale) * 0.5f;
                    }
                    else {
                        scale = drawableWidth / (float)bitmapWidth;
                        dy = (drawableHeight- bitmapHeight * scale) * 0.5f;
                    }

                    matrix.setScale(scale, scale);
                    matrix.postTranslate(dx, dy);
                } else if(ImageView.ScaleType.CENTER_INSIDE == scaleType) {
                    matrix = new Matrix();

                    float scale = 1;

                    // Limit to scale so the entire bitmap is visible.
                    if( bitmapWidth <= drawableWidth && bitmapHeight <= drawableHeight ) {
                        ;
                    }
                    else {
                        // Reached only when the bitmap overflows the bounds, so this branch
                        // shrinks and never enlarges: 400x200 in 100x100 takes min(0.25, 0.5) =
                        // 0.25, then centers with dx = 0, dy = 25.
                        float widthScale = drawableWidth / (float) bitmapWidth;
                        float heightScale = drawableHeight / (float) bitmapHeight;
                        scale = Math.min(widthScale, heightScale);
                    }

                    // Center bitmap in view, scaling if necessary.
                    float dx = (drawableWidth- bitmapWidth * scale) * 0.5f;
                    float dy = (drawableHeight- bitmapHeight * scale) * 0.5f;

                    matrix.setScale(scale, scale);
                    matrix.postTranslate(dx, dy);
                } else {
                    // Generate the required transform.
                    RectF source = new RectF(0, 0, bitmapWidth, bitmapHeight);
                    RectF dest = new RectF(0, 0, drawableWidth, drawableHeight);

                    // FIT_CENTER, FIT_START and FIT_END map to their Matrix.ScaleToFit
                    // counterparts; FIT_XY and any other type stretch to fill.
                    Matrix.ScaleToFit matrixScaleType = Matrix.ScaleToFit.FILL;
                    switch (scaleType) {
                        case FIT_CENTER:
                            matrixScaleType = Matrix.ScaleToFit.CENTER;
                            break;
                        case FIT_START:
                            matrixScaleType = Matrix.ScaleToFit.START;
                            break;
                        case FIT_END:
                            matrixScaleType = Matrix.ScaleToFit.END;
                            break;
                        case FIT_XY:
                            matrixScaleType = Matrix.ScaleToFit.FILL;
                            break;
                        default:
                            break;
                    }

                    matrix = new Matrix();
                    matrix.setRectToRect(source, dest, matrixScaleType);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return matrix;
    }



    /**
     * Returns null when the build check fails, the context is null, or any RenderScript step
     * throws, which lets the caller fall back.
     */
    public static Bitmap getBlurImageByRenderScript(Context context, Bitmap bitmap) {
        // RenderScript blur only works on JB MR1 and above
        if(CheckingBuildVersionUtils.hasJellyBeanMR1()) {
            if(context == null) {
                return null;
            }

            RenderScript rs = null;
            try {
                Bitmap blurImage;
                // The output copies the input's size and config so copyTo can fill it from the
                // blur allocation.
                blurImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

                rs = RenderScript.create(context);

                Allocation overlayAlloc = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

                Allocation blurOutput = Allocation.createTyped(rs, overlayAlloc.getType());

                // U8_4 is four 8-bit channels per pixel, the layout of ARGB_8888 bitmaps; the blur
                // radius is 20.
                ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                blur.setRadius(20);
                blur.setInput(overlayAlloc);
                blur.forEach(blurOutput);
                blurOutput.copyTo(blurImage);
                blur.destroy();
                blurOutput.destroy();
                overlayAlloc.destroy();

                return blurImage;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The RenderScript context is destroyed on every path, including after a failure.
                if (rs != null) {
                    rs.destroy();
                }
            }
        }

        return null;
    }

    /**
     * The kernel must be at least 5x5 and the bitmap non-null. Each written pixel costs 25
     * getPixel calls, and a bitmap narrower or shorter than 3 pixels comes back unwritten.
     */
    public static Bitmap getBlurImageByCalculation(Bitmap bitmap, int[][] kernal) {
        Bitmap blurImage;
        blurImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int mirrorWidth = bitmap.getWidth();
        int mirrorHeight = bitmap.getHeight();

        // Only pixels from 1 to size-2 on each axis are written; the outer one-pixel border stays
        // as created.
        for (int i = 1; i <= mirrorWidth - 2; i++) {
            for (int j = 1; j <= mirrorHeight - 2; j++) {
                int[][] buffer = new int[5][5];

                for (int t1 = 0; t1 < 5; t1++) {
                    for (int t2 = 0; t2 < 5; t2++) {
                        // The 5x5 window spans offsets -1 to +3 from (i, j); coordinates past the
                        // right or bottom edge clamp to the last column or row.
                        int w = i - 1 + t1;
                        int h = j - 1 + t2;

                        if (w < 0) w = 0;
                        else if (w >= mirrorWidth) w = mirrorWidth - 1;
                        if (h < 0) h = 0;
                        else if (h >= mirrorHeight) h = mirrorHeight - 1;

                        buffer[t1][t2] = bitmap.getPixel(w, h);
                    }
                }

                int a_value = 0;
                int r_value = 0;
                int g_value = 0;
                int b_value = 0;

                // Each channel becomes a kernel-weighted sum over the window.
                for (int m = 0; m < 5; m++)
                    for (int n = 0; n < 5; n++) {
                        a_value += Color.alpha(buffer[m][n]) * kernal[m][n];
                        r_value += Color.red(buffer[m][n]) * kernal[m][n];
                        g_value += Color.green(buffer[m][n]) * kernal[m][n];
                        b_value += Color.blue(buffer[m][n]) * kernal[m][n];
                    }

                // The sum is divided by 25 whatever the weights add to: an all-ones kernel over a
                // uniform red of 200 gives 5000 / 25 = 200.
                a_value /= 25;
                r_value /= 25;
                g_value /= 25;
                b_value /= 25;

                // Clamping keeps each channel in 0..255 for kernels with large or negative
                // weights.
                if (a_value < 0) a_value = 0;
                else if (a_value > 255) a_value = 255;
                if (r_value < 0) r_value = 0;
                else if (r_value > 255) r_value = 255;
                if (g_value < 0) g_value = 0;
                else if (g_value > 255) g_value = 255;
                if (b_value < 0) b_value = 0;
                else if (b_value > 255) b_value = 255;

                // set new data
                blurImage.setPixel(i, j, Color.argb(a_value, r_value, g_value, b_value));
            }
        }

        return blurImage;
    }
}
