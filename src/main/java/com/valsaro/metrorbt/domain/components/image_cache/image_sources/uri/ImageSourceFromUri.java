/*
 * Opens images behind a content URI through the content resolver of a context set once by
 * initialize. create refuses a null URI, openImage buffers the resolver stream, and closeImage
 * only closes it.
 */
package com.valsaro.metrorbt.domain.components.image_cache.image_sources.uri;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The image source is a content URI.
 */
public class ImageSourceFromUri implements IImageSource {
    private Uri mImageUri;

    private static Context gContext;

    private ImageSourceFromUri(Uri imageUri) {
        mImageUri = imageUri;
    }

    public static ImageSourceFromUri create(Uri imageUri) {
        if (imageUri == null) {
            return null;
        }
        ImageSourceFromUri source = new ImageSourceFromUri(imageUri);
        return source;
    }

    /**
     * Initialize the static variable.
     *
     * @param context the application context.
     */
    public static void initialize(Context context) {
        gContext = context;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    @Override
    public String getKey() {
        return String.format("uri_%s", mImageUri.toString());
    }

    @Override
    public InputStream openImage() {
        try {
            // Any failure, including a missing target or an unset context, becomes a null return
            // rather than an exception.
            InputStream inputStream = gContext.getContentResolver().openInputStream(mImageUri);
            return new BufferedInputStream(inputStream);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean closeImage(InputStream is, Bitmap bitmap) {
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The bitmap is ignored, and the result is true even when closing failed.
        return true;
    }
}
