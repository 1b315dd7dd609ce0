/*
 * Concrete Rbt built only through static factories; the constructor swaps a null contained list
 * for an empty RbtList and takes its image painter from the ListenApp singleton, which must
 * already exist. isEqual matches ids exactly and ignores type, while equals needs the same type
 * and matches ids ignoring case.
 */
package com.valsaro.metrorbt.domain.model.rbt.impl;

import android.text.TextUtils;
import android.widget.ImageView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.image_cache.IImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.resource.ImageSourceFromResource;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;

public class Rbt implements IRbt
{
    private String mId;
    private RbtType mType;
    private String mTitle;
    private String mArtist;
    private IImageSource mAlbumImageSource;
    private String mAudioUrl;
    private String mLabel;
    private IRbtList mContainedRbtList;
    private boolean mIsEnabled;

    private IImagePainter mImagePainter;

    private Rbt(String id, RbtType type, String title, String artist, String label, IImageSource albumImageSource, String audioUrl, IRbtList containedRbtList)
    {
        mId = id;
        mType = type;
        mTitle = title;
        mArtist = artist;
        mAlbumImageSource =   albumImageSource;
        mAudioUrl = audioUrl;
        mLabel = label;
        mContainedRbtList = containedRbtList;
        mIsEnabled = false;

        // Guarantees getContainedRbtList never returns null, since no other code assigns this
        // field.
        if (mContainedRbtList == null)
        {
            mContainedRbtList = new RbtList();
        }

        mImagePainter = ListenApp.instance().getImagePainter2();
    }

    /**
     * Only a null id is rejected, returning null; every other argument, including type, may be
     * null.
     */
    public static Rbt create(String id, RbtType type, String title, String artist, String label, IImageSource albumImageSource, String audioUrl)
    {
        if(id==null)
            return null;

        return new Rbt(id, type, title, artist, label,  albumImageSource, audioUrl, null);
    }

    /**
     * The given contained list is stored as is, not copied, so changes the caller makes to it show
     * through this Rbt.
     */
    public static Rbt create(String id, RbtType type, String title, String artist, String label, IImageSource albumImageSource, String audioUrl, IRbtList containedRbtList)
    {
        if(id==null)
            return null;

        return new Rbt(id, type, title, artist, label, albumImageSource, audioUrl, containedRbtList);
    }

    /**
     * Unknown type makes isEmpty true, and the empty id makes isEqual false against any Rbt,
     * including another empty one.
     */
    public static Rbt createEmpty()
    {
        return new Rbt("", RbtType.Unknown, "", "", "", null, "", new RbtList());
    }

    /**
     * createShuffle and createAllShuffle share SHUFFLE_ID and the Shuffle type and differ only in
     * title, so equals treats them as the same Rbt.
     */
    public static Rbt createShuffle()
    {
        String title = ListenApp.instance().context().getString(R.string.shuffle);

        return new Rbt(SHUFFLE_ID, RbtType.Shuffle, title, "", "", ImageSourceFromResource.create(R.drawable.thumbnail_shuffle), "", new RbtList());
    }

    public static Rbt createAllShuffle()
    {
        String title = ListenApp.instance().context().getString(R.string.music_for_list_shuffle_all);

        return new Rbt(SHUFFLE_ID, RbtType.Shuffle, title, "", "", ImageSourceFromResource.create(R.drawable.thumbnail_shuffle), "", new RbtList());
    }

    /**
     * Null or empty ids on either side give false; otherwise ids are compared case-sensitively, so
     * ids "ab" and "AB" differ here even though equals would match them when the types agree.
     */
    @Override
    public boolean isEqual(IRbt rbt)
    {
        if(rbt == null)
            return false;

        if(!TextUtils.isEmpty(rbt.getId()) && !TextUtils.isEmpty(mId))
        {
            return mId.equals(rbt.getId());
        }

        return false;
    }

    @Override
    public RbtType getType()
    {
        return mType;
    }

    @Override
    public String getId()
    {
        return mId;
    }

    @Override
    public String getTitle()
    {
        return mTitle;
    }

    @Override
    public String getArtist()
    {
        return mArtist;
    }

    @Override
    public String getAudioUrl()
    {
        return mAudioUrl;
    }

    @Override
    public String getLabel()
    {
        return mLabel;
    }

    @Override
    public IRbtList getContainedRbtList()
    {
        return mContainedRbtList;
    }

    @Override
    public IImageSource getImageSource()
    {
        return mAlbumImageSource;
    }

    @Override
    public void drawAlbumImage(ImageView imageView, boolean fadeIn)
    {
        if(mImagePainter != null && imageView != null)
            mImagePainter.drawImageTo(imageView, mAlbumImageSource, fadeIn);
    }

    /**
     * Compares ids with the app-wide Rbt from ListenApp, which must be non-null, as must this
     * Rbt's id.
     */
    @Override
    public boolean isRingRingRingRbt()
    {
        IRbt ringRingRing = ListenApp.instance().getRingRingRing();
        return this.getId().equals(ringRingRing.getId());
    }

    @Override
    public boolean isShuffleRbt()
    {
        return mType == RbtType.Shuffle;
    }

    @Override
    public void setEnable(boolean isEnable)
    {
        mIsEnabled = isEnable;
    }

    @Override
    public boolean isEnable()
    {
        return mIsEnabled;
    }

    /**
     * Depends only on type, so an Rbt whose type text did not parse and fell back to Unknown
     * counts as empty even with a real id.
     */
    @Override
    public boolean isEmpty()
    {
        return mType == RbtType.Unknown;
    }

    /**
     * The contained list is copied through its own clone, while the image source is shared and the
     * enabled flag starts false again because the constructor sets it and the flag is not passed.
     */
    @Override
    public IRbt clone()
    {
        return new Rbt(mId, mType, mTitle, mArtist, mLabel, mAlbumImageSource, mAudioUrl, mContainedRbtList.clone());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        if (obj instanceof IRbt)
        {
            IRbt o = (IRbt)obj;

            return (o.getType() == this.mType  &&  o.getId().equalsIgnoreCase(this.mId));
        }
        else
            return false;
    }


    private static final String SHUFFLE_ID = "SHUFFLE_ID";
}
