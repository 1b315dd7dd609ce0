/*
 * Read-only description of a purchasable item: id, title, artist, image URL, credit amount as
 * text, numeric price, and a copy.
 */
package com.valsaro.metrorbt.domain.model.purchase;

public interface IPurchaseProduct
{
    public abstract IPurchaseProduct clone();

    public abstract String getId();

    public abstract String getTitle();

    public abstract String getArtist();

    public abstract String getImageUrl();

    public abstract String getCreditAmount();

    public abstract double getPrice();
}
