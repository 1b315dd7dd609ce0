/*
 * Read-only view of one recorded purchase: its id and time, the amount charged in money and in
 * credit, the currency code, symbol and formatted price, the product type, a credit flag, the
 * product, and a copy.
 */
package com.valsaro.metrorbt.domain.model.purchase;

import java.util.Date;

public interface IPurchaseHistory
{
    public abstract IPurchaseHistory clone();

    public abstract String getId();

    public abstract Date getPurchaseTime();

    public abstract String getCurrency();

    public abstract String getCurrencySymbol();

    public abstract double getChargedPrice();

    public abstract int getChargedCredit();

    public abstract String getCurrencySymbolAndFormattedPrice();

    public abstract String getProductType();

    public abstract boolean getIsPurchasedCredit();

    public abstract IPurchaseProduct getProduct();
}
