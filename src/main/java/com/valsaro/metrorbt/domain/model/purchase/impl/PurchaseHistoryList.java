/*
 * Keeps purchase history entries in insertion order in an ArrayList, storing a clone of each entry
 * passed in so the list owns its own instances. Reads by position return null instead of throwing
 * for out-of-range indexes.
 */
package com.valsaro.metrorbt.domain.model.purchase.impl;

import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistory;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistoryList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PurchaseHistoryList implements IPurchaseHistoryList
{
    private List<IPurchaseHistory> mPurchaseHistories;

    public PurchaseHistoryList()
    {
        mPurchaseHistories = new ArrayList<IPurchaseHistory>();
    }

    public int getPurchaseHistoryCount()
    {
        return mPurchaseHistories.size();
    }

    public IPurchaseHistory getPurchaseHistory(int position)
    {
        if (position < 0 || position >= mPurchaseHistories.size())
            return null;

        return mPurchaseHistories.get(position);
    }

    /**
     * Null is rejected with false; otherwise a copy is appended, so the caller's object is never
     * the stored one.
     */
    public boolean addPurchaseHistory(IPurchaseHistory history)
    {
        if (history == null)
            return false;

        IPurchaseHistory h = history.clone();
        mPurchaseHistories.add(h);
        return true;
    }

    public void removeAllPurchaseHistory()
    {
        mPurchaseHistories.clear();
    }

    /**
     * Each entry goes through addPurchaseHistory, so the new list holds fresh clones in the same
     * order and shares no entries with this one.
     */
    @Override
    public IPurchaseHistoryList clone()
    {
        PurchaseHistoryList list = new PurchaseHistoryList();

        for (IPurchaseHistory history : mPurchaseHistories)
        {
            list.addPurchaseHistory(history);
        }

        return list;
    }

    @Override
    public Iterator<IPurchaseHistory> iterator()
    {
        return mPurchaseHistories.iterator();
    }
}
