/*
 * Read-only view of a billing plan: its type, credit and slot counts, price and currency with
 * formatted forms, trial days, sign-up music count and free products, campaign texts, a music
 * search product and a Giab product id, plus copying.
 */
package com.valsaro.metrorbt.domain.model.billing;

import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;

public interface IBillingPlan {
    String getId();

    BillingPlanType getType();
    int getCredit();

    int getSlotCount();

    String getCurrencySymbol();
    String getCurrency();
    double getPrice();
    String getCurrencySymbolAndFormattedPrice();
    String getPrice2DigitBelowDecimalPoint();

    int getTrialDays();
    int getSignUpMusicCount();
    IRbtProductList getFreeProductList();
    String getCampaignType();
    String getMusicSearchMethod();
    IRbtProduct getMusicSearchProduct();

    String getCampaignTitle();
    String getCampaignContent();

    String getGiabProductId();

    IBillingPlan clone();
}
