/*
 * Contract for one Rbt: identity by type and id, display metadata, audio URL, a nested list of
 * contained Rbts, an album image source with a drawing helper, an enabled flag, and copying.
 */
package com.valsaro.metrorbt.domain.model.rbt;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

public interface IRbt
{
    public boolean isEqual(IRbt rbt);

    public RbtType getType();

    public String getId();

    public String getTitle();

    public String getArtist();

    public String getAudioUrl();

    public String getLabel();

    public IRbtList getContainedRbtList();

    public IImageSource getImageSource();

    public void drawAlbumImage(ImageView imageView, boolean fadeIn);

    public boolean isRingRingRingRbt();

    public boolean isShuffleRbt();

    public boolean isEnable();

    public void setEnable(boolean isEnable);

    public boolean isEmpty();

    public IRbt clone();
}
