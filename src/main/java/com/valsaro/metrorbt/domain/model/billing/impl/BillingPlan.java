/*
 * Holds one billing plan with no setters: every field is set once by the private constructor and
 * only read afterwards. create() is the only way to build a plan, and it validates the numeric
 * fields and required references. Price formatting is handed to CurrencyUtils with the stored
 * currency string and price. clone() feeds the current fields back through create(), giving a
 * fresh plan with the same values that shares the free product list and music search product
 * objects.
 */
package com.valsaro.metrorbt.domain.model.billing.impl;

import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.foundation.currency.CurrencyUtils;

public class BillingPlan implements IBillingPlan {
    private String mId;

    private BillingPlanType mType;
    private int mCredit;
    private int mSlotCount;

    /**
     * Not validated, so it may be null; it is passed as-is to CurrencyUtils.
     */
    private String mCurrency;
    private double mPrice;

    private int mTrialDays;

    /**
     * Not range-checked in create(), unlike credit, slot count, price and trial days, so a
     * negative value is kept.
     */
    private int mSignUpMusicCount;
    private IRbtProductList mFreeProductList;

    private String mCampaignType;

    private String mMusicSearchMethod;
    private IRbtProduct mMusicSearchProduct;

    private String mCampaignTitle;
    private String mCampaignContent;

    private String mGiabProductId;

    /************************************************************************************
     * About Constructor
     ************************************************************************************/

    private BillingPlan(String id, BillingPlanType billingPlanType, int credit, int slotCount,
                        String currency, double price, int trialDays,
                        int signUpMusicCount, IRbtProductList freeProductList, String campaignType,
                        String musicSearchMethod, IRbtProduct musicSearchProduct,
                        String campaignTitle, String campaignContent, String giabProductId) {
        mId = id;
        mType = billingPlanType;
        mCredit = credit;
        mSlotCount = slotCount;

        mCurrency = currency;
        mPrice = price;

        mTrialDays = trialDays;
        mSignUpMusicCount = signUpMusicCount;
        mFreeProductList = freeProductList;
        mCampaignType = campaignType;
        mMusicSearchMethod = musicSearchMethod;
        mMusicSearchProduct = musicSearchProduct;
        mCampaignTitle = campaignTitle;
        mCampaignContent = campaignContent;

        mGiabProductId = giabProductId;
    }

    public static BillingPlan create(String id, BillingPlanType billingPlanType,
                                     int credit, int slotCount, String currency, double price,
                                     int trialDays, int signUpMusicCount,
                                     IRbtProductList freeProductList, String campaignType,
                                     String musicSearchMethod, IRbtProduct musicSearchProduct,
                                     String campaignTitle, String campaignContent,
                                     String giabProductId) {
        // Rejects a null id or type and any negative credit, slot count, price or trial days, e.g.
        // credit -1 gives null, while zero passes. All other arguments, including null strings and
        // lists, are accepted unchecked.
        if (id == null || billingPlanType == null || credit < 0 || slotCount < 0 ||
                price < 0 || trialDays < 0) {
            return null;
        }

        return new BillingPlan(id, billingPlanType, credit, slotCount, currency, price,
                trialDays, signUpMusicCount, freeProductList, campaignType, musicSearchMethod,
                musicSearchProduct, campaignTitle, campaignContent, giabProductId);
    }

    /************************************************************************************
     * About IBillingPlan
     ************************************************************************************/

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public BillingPlanType getType() {
        return mType;
    }

    @Override
    public int getCredit() {
        return mCredit;
    }

    @Override
    public int getSlotCount() {
        return mSlotCount;
    }

    @Override
    public String getCurrencySymbol() {
        // The symbol is derived from the currency string on each call, not cached.
        return CurrencyUtils.getCurrencySymbol(mCurrency);
    }

    @Override
    public String getCurrency() {
        return mCurrency;
    }

    @Override
    public double getPrice() {
        return mPrice;
    }

    @Override
    public String getCurrencySymbolAndFormattedPrice() {
        // Symbol and formatted price come from one CurrencyUtils call, which decides the exact
        // format.
        return CurrencyUtils.getCurrencySymbolAndFormattedPrice(mCurrency, mPrice);
    }

    @Override
    public String getPrice2DigitBelowDecimalPoint() {
        // Formats the price alone; the currency string plays no part.
        return CurrencyUtils.getPrice2DigitBelowDecimalPoint(mPrice);
    }

    @Override
    public int getTrialDays() {
        return mTrialDays;
    }

    @Override
    public int getSignUpMusicCount() {
        return mSignUpMusicCount;
    }

    @Override
    public IRbtProductList getFreeProductList() {
        return mFreeProductList;
    }

    @Override
    public String getCampaignType() {
        return mCampaignType;
    }

    @Override
    public String getMusicSearchMethod() {
        return mMusicSearchMethod;
    }

    @Override
    public IRbtProduct getMusicSearchProduct() {
        return mMusicSearchProduct;
    }

    @Override
    public String getCampaignTitle() {
        return mCampaignTitle;
    }

    @Override
    public String getCampaignContent() {
        return mCampaignContent;
    }

    @Override
    public String getGiabProductId() {
        return mGiabProductId;
    }

    @Override
    public IBillingPlan clone() {
        // This instance already passed create()'s checks, so the same values pass again and the
        // result is never null. Object fields are passed by reference, not copied.
        return create(mId, mType, mCredit, mSlotCount, mCurrency, mPrice, mTrialDays,
                mSignUpMusicCount, mFreeProductList, mCampaignType, mMusicSearchMethod,
                mMusicSearchProduct, mCampaignTitle, mCampaignContent, mGiabProductId);
    }
}
