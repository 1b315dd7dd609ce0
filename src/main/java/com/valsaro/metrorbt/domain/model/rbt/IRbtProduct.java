/*
 * Purchasable offer for one Rbt: description, genre, usage period and credit cost, an image source
 * with a drawing helper, whether it can be bought, and its Rbt type.
 */
package com.valsaro.metrorbt.domain.model.rbt;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

public interface IRbtProduct
{
    public IRbtProduct clone();

    public String getId();

    public String getDescription();

    public String getGenre();

    public int getUsagePeriod();

    public int getCredit();

    public IRbt getRbt();

    public IImageSource getImageSource();

    public void drawImage(ImageView imageView, boolean fadeIn);

    public boolean canPurchase();

    public RbtType getType();
}
