/*
 * Ordered, iterable collection of purchased Rbts that can append at either end and look up or
 * remove an entry by the pair of Rbt type and id.
 */
package com.valsaro.metrorbt.domain.model.rbt;

public interface IPurchasedRbtList extends Iterable<IPurchasedRbt>
{
    public IPurchasedRbtList clone();

    public int getPurchasedRbtCount();

    public IPurchasedRbt getPurchasedRbt(int position);

    public boolean addPurchasedRbt(IPurchasedRbt rbt);

    public boolean addPurchasedRbtToFirst(IPurchasedRbt rbt);

    public void removeAllPurchasedRbt();

    public IPurchasedRbt findPurchasedRbtById(RbtType rbtType, String id);

    public boolean removePurchasedRbtById(RbtType rbtType, String id);
}
