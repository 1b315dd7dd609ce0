/*
 * Iterable list of purchase history entries with copy, count, read by position, append and clear;
 * PurchaseHistoryList stores a clone of each appended entry.
 */
package com.valsaro.metrorbt.domain.model.purchase;

public interface IPurchaseHistoryList extends Iterable<IPurchaseHistory>
{
    public abstract IPurchaseHistoryList clone();

    public abstract int getPurchaseHistoryCount();

    public abstract IPurchaseHistory getPurchaseHistory(int position);

    public abstract boolean addPurchaseHistory(IPurchaseHistory history);

    public abstract void removeAllPurchaseHistory();
}
