/*
 * Holds an avatar id and image source, and draws that image into an ImageView through the app-wide
 * image painter taken at construction. Replacing the source first evicts the cached file for the
 * new source's key, so the next draw loads it anew. clone() builds a new object with the same id
 * and the same image source reference.
 */
package com.valsaro.metrorbt.domain.model.avatar.impl;

import android.text.TextUtils;
import android.widget.ImageView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.image_cache.IImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.ImageCache2;
import com.valsaro.metrorbt.domain.components.image_cache.ImageUtils;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;

/**
 * Avatar built only through create() or clone(); create() gives a non-null id and image source.
 */
public class Avatar implements IAvatar {
    private String mId;
    private IImageSource mImageSource;

    /**
     * Fetched from the app singleton in the constructor; if it is null, drawImage does nothing.
     */
    private IImagePainter mImagePainter;

    /************************************************************************************
     * About Constructor
     ************************************************************************************/

    private Avatar(String id, IImageSource imageSource) {
        mId = id;
        mImageSource = imageSource;

        mImagePainter = ListenApp.instance().getImagePainter2();
    }

    public static Avatar create(String id, IImageSource imageSource) {
        if (id == null || imageSource == null) {
            // Returns null rather than throwing, so callers must check the result.
            return null;
        }

        return new Avatar(id, imageSource);
    }

    /************************************************************************************
     * About IAvatar
     ************************************************************************************/

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public IImageSource getImageSource() {
        return mImageSource;
    }


    @Override
    public void setImageSource(IImageSource imageSource) {
        if (imageSource == null) {
            // Null clears the source with no cache eviction, since there is no key to evict.
            mImageSource = null;

            return;
        }

        // Drop the cached file for the new source so it is loaded fresh
        String cacheKey = ImageUtils.makeKeyForImage(imageSource.getKey());

        ImageCache2 imageCache2 = ListenApp.instance().getImageCache2();

        // Eviction is skipped when the key comes out empty or no cache is available; the source is
        // still replaced.
        if (!TextUtils.isEmpty(cacheKey) && imageCache2 != null) {
            imageCache2.removeCachedFile(cacheKey);
        }

        mImageSource = imageSource;
    }

    @Override
    public void drawImage(ImageView imageView) {
        if (mImagePainter != null && imageView != null) {
            mImagePainter.drawImageTo(
                    imageView,
                    mImageSource,
                    false
            );
        }
    }

    @Override
    public IAvatar clone() {
        // The new instance reads the painter from the app again; the image source object is
        // shared, not copied.
        return new Avatar(
                mId,
                mImageSource
        );
    }
}
