/*
 * Keeps purchased Rbts in an ArrayList for order and position, mirrored by a HashMap from a
 * type-and-id key to the same stored instance for lookup and removal. Every add stores a clone of
 * the given entry and writes it to both structures, and clear and remove update both, so the two
 * stay in step.
 */
package com.valsaro.metrorbt.domain.model.rbt.impl;

import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PurchasedRbtList implements IPurchasedRbtList
{
    private List<IPurchasedRbt> mPurchasedRbts;
    /**
     * Holds one entry per key; when two entries share type and id, only the most recently added
     * one is here, and lookup and removal reach only that one while the older copy stays in the
     * list.
     */
    private Map<String, IPurchasedRbt> mPurchagedRbtMap;

    public PurchasedRbtList()
    {
        mPurchasedRbts = new ArrayList<IPurchasedRbt>();
        mPurchagedRbtMap = new HashMap<String, IPurchasedRbt>();
    }

    /* key generator*/
    private String getKey(RbtType rbtType, String id)
    {
        // Keys take the form TYPE@id from RbtType's text name, for example Music with id "42"
        // gives "MUSIC@42"; a null type or id yields no key.
        if(rbtType==null || id==null)
            return null;

        try
        {
            String format = "%s@%s";
            String type = rbtType.toString();
            return String.format(format, type, id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    private String getKey(IRbt rbt)
    {
        if(rbt == null)
            return null;

        try
        {
            return getKey(rbt.getType(), rbt.getId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    public int getPurchasedRbtCount()
    {
        return mPurchasedRbts.size();
    }

    @Override
    public IPurchasedRbt getPurchasedRbt(int position)
    {
        if (position < 0 || position >= mPurchasedRbts.size())
            return null;

        return mPurchasedRbts.get(position);
    }

    @Override
    public boolean addPurchasedRbt(IPurchasedRbt rbt)
    {
        if (rbt == null)
            return false;

        IPurchasedRbt h = rbt.clone();
        mPurchasedRbts.add(h);

        String key = getKey(h.getRbt());
        mPurchagedRbtMap.put(key, h);
        return true;
    }

    @Override
    public boolean addPurchasedRbtToFirst(IPurchasedRbt rbt)
    {
        if (rbt == null)
            return false;

        IPurchasedRbt h = rbt.clone();
        // Inserting at index 0 shifts the existing entries back by one; the map entry is written
        // the same way as for an append.
        mPurchasedRbts.add(0, h);

        String key = getKey(h.getRbt());
        mPurchagedRbtMap.put(key, h);
        return true;
    }

    @Override
    public void removeAllPurchasedRbt()
    {
        mPurchasedRbts.clear();
        mPurchagedRbtMap.clear();
    }

    @Override
    public IPurchasedRbt findPurchasedRbtById(RbtType rbtType, String id)
    {
        if(id==null)
            return null;

        String key = getKey(rbtType, id);
        if(key==null)
            return null;

        return mPurchagedRbtMap.get(key);
    }

    @Override
    public boolean removePurchasedRbtById(RbtType rbtType, String id)
    {
        String key = getKey(rbtType, id);
        IPurchasedRbt rbt = mPurchagedRbtMap.get(key);

        if(rbt == null)
            return false;

        // List removal finds the instance the map returned, then the key is dropped from the map.
        mPurchasedRbts.remove(rbt);
        mPurchagedRbtMap.remove(key);

        return true;
    }

    /**
     * Rebuilds through addPurchasedRbt, so the copy has freshly cloned entries in the same order
     * and its own map.
     */
    @Override
    public IPurchasedRbtList clone()
    {
        PurchasedRbtList list = new PurchasedRbtList();

        for (IPurchasedRbt rbt : mPurchasedRbts)
        {
            list.addPurchasedRbt(rbt);
        }

        return list;
    }

    @Override
    public Iterator<IPurchasedRbt> iterator()
    {
        return mPurchasedRbts.iterator();
    }
}
