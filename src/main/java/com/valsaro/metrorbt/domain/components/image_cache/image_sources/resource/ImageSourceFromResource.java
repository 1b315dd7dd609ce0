/*
 * Wraps an Android resource as an image source, identified by its entry name rather than its
 * numeric id. Both create overloads store a name: create(int) looks the name up through the shared
 * context, and openImage turns the name back into a drawable id before opening the raw stream.
 * initialize must run before create(int) or openImage, since both read the static context.
 * closeImage only closes the stream.
 */
package com.valsaro.metrorbt.domain.components.image_cache.image_sources.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The image source is resource image file.
 */
public class ImageSourceFromResource implements IImageSource {
    private String mResourceName;
    /**
     * Android resource lookups return 0 when nothing matches, so 0 marks both a rejected input and
     * a failed lookup.
     */
    private static final int INVALID_RESOURCE_ID = 0;
    private static Context gContext;

    private ImageSourceFromResource(String resourceName) {
        mResourceName = resourceName;
    }

    public static ImageSourceFromResource create(int resourceId) {
        String resourceName = getResourceNameFromId(resourceId);
        return new ImageSourceFromResource(resourceName);
    }

    public static ImageSourceFromResource create(String resourceName) {
        return new ImageSourceFromResource(resourceName);
    }

    /**
     * Initialize the static variable.
     *
     * @param context the application context.
     */
    public static void initialize(Context context) {
        gContext = context;
    }

    private static String getResourceNameFromId(int resourceId) {
        // An id of 0 gives a null name without touching the context, and a lookup that throws also
        // leaves the name null.
        if (resourceId == INVALID_RESOURCE_ID) {
            return null;
        }
        String resourceName = null;
        try {
            resourceName = gContext.getResources().getResourceEntryName(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resourceName;
    }

    private static int getResourceIdFromName(String resourceName) {
        int resourceId = INVALID_RESOURCE_ID;
        try {
            if (resourceName != null && resourceName.length() > 0) {
                // Only the drawable type in the app's own package is searched, so an unmatched
                // name gives 0 and openImage then returns null.
                resourceId = gContext.getResources().getIdentifier(
                        resourceName, "drawable", gContext.getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resourceId;
    }

    public String getResourceName() {
        return mResourceName;
    }

    @Override
    public String getKey() {
        // A null name formats as "resource_null", so every unresolved id shares one key.
        return String.format("resource_%s", mResourceName);
    }

    @Override
    public InputStream openImage() {
        int resourceId = getResourceIdFromName(mResourceName);
        if (resourceId == INVALID_RESOURCE_ID) {
            return null;
        }
        InputStream inputStream = gContext.getResources().openRawResource(resourceId);
        return new BufferedInputStream(inputStream);
    }

    @Override
    public boolean closeImage(InputStream is, Bitmap bitmap) {
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
