/*
 * Holds one completed purchase as a value with no setters, built only through a factory that
 * returns null instead of throwing when required fields are missing or amounts are negative.
 * Currency display text is not stored; each call hands the stored currency code, and for the
 * formatted form also the price, to CurrencyUtils. Copies made by clone share the original's Date
 * and product objects.
 */
package com.valsaro.metrorbt.domain.model.purchase.impl;

import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistory;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseProduct;
import com.valsaro.metrorbt.foundation.currency.CurrencyUtils;

import java.util.Date;

public class PurchaseHistory implements IPurchaseHistory
{
    private String mId;
    private Date mPurchaseTime;
    private String mCurrency;
    private double mChargedPrice;
    private int mChargedCredit;
    private boolean mIsPurchasedCredit;

    private String mProductType;
    private IPurchaseProduct mProduct;

    private PurchaseHistory(String id, Date purchaseTime, String currency, double chargedPrice, int chargedCredit, String productType, IPurchaseProduct product, boolean isPurchasedCredit)
    {
        mId = id;
        mPurchaseTime = purchaseTime;
        mCurrency = currency;
        mChargedPrice = chargedPrice;
        mChargedCredit = chargedCredit;
        mProductType = productType;
        mProduct = product;
        mIsPurchasedCredit = isPurchasedCredit;
    }

    /**
     * Returns null when id, purchase time or product type is null, or when either charged amount
     * is below zero; zero is accepted, so a credit purchase can carry price 0 and a paid one
     * credit 0. Currency and product may be null.
     */
    public static PurchaseHistory create(String id, Date purchaseTime, String currency, double chargedPrice, int chargedCredit, String productType, IPurchaseProduct product, boolean isPurchasedCredit)
    {
        if (id == null || purchaseTime == null || productType == null || chargedCredit < 0 || chargedPrice < 0)
            return null;

        return new PurchaseHistory(id, purchaseTime, currency,  chargedPrice, chargedCredit, productType, product, isPurchasedCredit);
    }

    @Override
    public String getId()
    {
        return mId;
    }

    @Override
    public Date getPurchaseTime()
    {
        return mPurchaseTime;
    }

    @Override
    public String getCurrencySymbol()
    {
        return CurrencyUtils.getCurrencySymbol(mCurrency);
    }

    @Override
    public String getCurrency()
    {
        return mCurrency;
    }

    @Override
    public double getChargedPrice()
    {
        return mChargedPrice;
    }

    @Override
    public int getChargedCredit()
    {
        return mChargedCredit;
    }

    @Override
    public String getCurrencySymbolAndFormattedPrice()
    {
        return CurrencyUtils.getCurrencySymbolAndFormattedPrice(mCurrency, mChargedPrice);
    }

    @Override
    public String getProductType()
    {
        return mProductType;
    }

    @Override
    public boolean getIsPurchasedCredit()
    {
        return mIsPurchasedCredit;
    }

    @Override
    public IPurchaseProduct getProduct()
    {
        return mProduct;
    }

    /**
     * Rebuilds through create with the same already-validated values, so the result is never null;
     * the purchase time and product references are shared, not copied.
     */
    @Override
    public IPurchaseHistory clone()
    {
        return create(mId, mPurchaseTime, mCurrency, mChargedPrice, mChargedCredit, mProductType, mProduct,
                mIsPurchasedCredit);
    }
}
