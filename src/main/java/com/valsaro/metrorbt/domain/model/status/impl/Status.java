/*
 * Base status that wraps an rbt with a tone type, a duration in minutes and a favorite flag, and
 * hands title, description and image over to the rbt. The factory, and clone through it, reject a
 * null rbt or a negative duration and store a cloned rbt. Equality compares the rbt and the
 * favorite flag only.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.status.IStatus;

public class Status implements IStatus
{
    protected IRbt mRbt;
    protected int mDuration;
    protected boolean mIsFavorite;
    protected ToneType mToneType;

    protected Status(IRbt rbt, ToneType tone, int duration, boolean isFavorite)
    {
        mRbt = rbt;
        mDuration = duration;
        mIsFavorite = isFavorite;
        mToneType = tone;
    }

    public static Status create(IRbt rbt, ToneType tone, int duration, boolean isFavorite)
    {
        // A null tone is allowed.
        if ( rbt == null || duration < 0 )
            return null;

        return new Status(rbt.clone(), tone, duration, isFavorite);
    }

    // IStatus interfaces
    public String getId()
    {
        // getId and getRbtId both return the rbt id, so two statuses for one rbt share an id in
        // lists keyed by it.
        return mRbt.getId();
    }

    public String getRbtId(){ return mRbt.getId(); }

    public boolean isEqual(IStatus rhs)
    {
        if (rhs == null)
            return false;

        if (!mRbt.isEqual(rhs.getRbt()))
            return false;

        // Duration and tone type are ignored, so statuses that differ only there compare equal.
        if ( mIsFavorite != rhs.isFavorite() )
            return false;

        return true;
    }

    public IRbt getRbt()
    {
        return mRbt;
    }

    public void setRbt(IRbt rbt)
    {
        mRbt = rbt;
    }

    @Override
    public ToneType getToneType() {
        return mToneType;
    }

    @Override
    public String getTitle()
    {
        return mRbt.getTitle();
    }

    @Override
    public String getDescription()
    {
        return mRbt.getArtist();
    }

    @Override
    public int getDurationInMin()
    {
        return mDuration;
    }

    @Override
    public boolean setDuration(int minute)
    {
        // A negative value is refused and the previous duration is kept.
        if ( minute < 0 )
            return false;

        mDuration = minute;
        return true;
    }

    public void drawImage(ImageView imageView, boolean isAnimated)
    {
        mRbt.drawAlbumImage(imageView, isAnimated);
    }

    @Override
    public IImageSource getImageSource()
    {
        if (mRbt == null)
            return null;

        return mRbt.getImageSource();
    }

    @Override
    public boolean isFavorite()
    {
        return mIsFavorite;
    }

    @Override
    public boolean setFavorite(boolean checked)
    {
        mIsFavorite = checked;

        return true;
    }

    public IStatus clone()
    {
        // Goes through create, so the rbt is cloned again.
        return create(mRbt, mToneType, mDuration, mIsFavorite);
    }

    @Override
    public String getStatusPlayingInfo() {
        // The base returns empty text; RecurringStatus forwards here unchanged.
        return "";
    }

    @Override
    public String getSubStatusPlayingInfo() {
        return "";
    }
}
