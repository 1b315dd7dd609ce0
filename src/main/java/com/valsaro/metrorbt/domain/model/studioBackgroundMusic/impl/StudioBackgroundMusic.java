/*
 * Holds one background-music entry whose fields are fixed at construction, since there are no
 * setters. The static create factory is the only way in, and it refuses a null id. The private
 * constructor copies the strings and, when an image URL is present, prepares an image source for
 * it and picks up the app-wide image painter. drawAlbumImage hands that source to the painter, and
 * clone rebuilds the entry through create.
 */
package com.valsaro.metrorbt.domain.model.studioBackgroundMusic.impl;

import android.widget.ImageView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.image_cache.IImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageSourceFromUrl;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusic;

public class StudioBackgroundMusic implements IStudioBackgroundMusic {

    //================================================================================================================================
    // private variables
    //================================================================================================================================

    private String mId;
    private String mTitle;
    private String mArtist;
    private String mImageUrl;
    private String mPreviewUrl;
    private String mVCode;
    private String mToneStatus;

    /**
     * Taken from ListenApp at construction, so each entry keeps whichever painter the app returned
     * then; drawAlbumImage does nothing while it is null.
     */
    private IImagePainter mImagePainter;
    /**
     * Null when the image URL is null or empty, in which case no album image is ever drawn for
     * this entry.
     */
    private IImageSource mAlbumImageSource;

    //================================================================================================================================
    // constructors
    //================================================================================================================================

    public static StudioBackgroundMusic create(String id, String title, String artist, String imageUrl, String previewUrl, String vCode, String toneStatus) {
        // A null id yields null rather than an entry, so callers of create must check the result;
        // all other fields may be null.
        if (id == null) {
            return null;
        }

        return new StudioBackgroundMusic(id, title, artist, imageUrl, previewUrl, vCode, toneStatus);
    }

    private StudioBackgroundMusic(String id, String title, String artist, String imageUrl, String previewUrl, String vCode, String toneStatus) {
        mId = id;
        mTitle = title;
        mArtist = artist;
        mImageUrl = imageUrl;
        mPreviewUrl = previewUrl;
        mVCode = vCode;
        mToneStatus = toneStatus;

        // Example: an imageUrl that is null or has length 0 leaves no image source, while any
        // other string is wrapped by ImageSourceFromUrl.
        if (imageUrl == null || imageUrl.length() == 0) {
            mAlbumImageSource = null;
        } else {
            mAlbumImageSource = ImageSourceFromUrl.create(imageUrl);
        }
        mImagePainter = ListenApp.instance().getImagePainter2();
    }

    //================================================================================================================================
    // getters
    //================================================================================================================================

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getArtist() {
        return mArtist;
    }

    @Override
    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    @Override
    public String getVCode() {
        return mVCode;
    }

    @Override
    public String getToneStatus() {
        return mToneStatus;
    }

    //================================================================================================================================
    // other methods
    //================================================================================================================================

    @Override
    public void drawAlbumImage(ImageView view, boolean animate) {
        // Any missing piece (painter, target view or image source) makes the call a silent no-op
        // rather than an error.
        if (mImagePainter != null && view != null && mAlbumImageSource != null) {
            mImagePainter.drawImageTo(view, mAlbumImageSource, animate);
        }
    }

    //================================================================================================================================
    // clone
    //================================================================================================================================

    @Override
    public IStudioBackgroundMusic clone() {
        // Goes through create again, so the copy gets a new image source and the painter current
        // at copy time; because create already checked mId for null, this never returns null.
        return create(mId, mTitle, mArtist, mImageUrl, mPreviewUrl, mVCode, mToneStatus);
    }
}
