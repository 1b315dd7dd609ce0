/*
 * Stores the descriptive and pricing fields of a purchasable item with no setters. Unlike
 * PurchaseHistory, its factory performs no checks, so any field may be null and the price may be
 * negative.
 */
package com.valsaro.metrorbt.domain.model.purchase.impl;

import com.valsaro.metrorbt.domain.model.purchase.IPurchaseProduct;

public class PurchaseProduct implements IPurchaseProduct
{
    private String mId;
    private String mTitle;
    private String mArtist;
    private String mImageUrl;
    /**
     * Kept as text, separate from the numeric price, and returned unchanged by its getter.
     */
    private String mCreditAmount;
    private double mPrice;

    private PurchaseProduct(String id, String title, String artist, String imageUrl, String creditAmount, double price)
    {
        mId = id;
        mTitle = title;
        mArtist = artist;
        mImageUrl = imageUrl;
        mCreditAmount = creditAmount;
        mPrice = price;
    }

    public static IPurchaseProduct create(String id, String title, String artist, String imageUrl, String creditAmount,  double price)
    {
        return new PurchaseProduct(id, title, artist, imageUrl, creditAmount, price);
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
    public String getImageUrl()
    {
        return mImageUrl;
    }

    /**
     * Calls the constructor directly with the same values; every field is a String or a double, so
     * the copy shares no mutable state with the original.
     */
    @Override
    public IPurchaseProduct clone()
    {
        return new PurchaseProduct(mId, mTitle, mArtist, mImageUrl, mCreditAmount, mPrice);
    }

    @Override
    public String getCreditAmount()
    {
        return mCreditAmount;
    }

    @Override
    public double getPrice()
    {
        return mPrice;
    }
}
