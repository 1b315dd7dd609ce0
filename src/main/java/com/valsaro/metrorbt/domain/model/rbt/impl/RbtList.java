/*
 * Ordered list of Rbts backed by an ArrayList that stores a clone of every Rbt added. Out-of-range
 * reads return null, and clone recopies each member, whose own clone in turn copies its contained
 * list, so nested lists are copied as well.
 */
package com.valsaro.metrorbt.domain.model.rbt.impl;

import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RbtList implements IRbtList
{
    private List<IRbt> mRbts;

    public RbtList()
    {
        mRbts = new ArrayList<IRbt>();
    }

    @Override
    public int getCount()
    {
        return mRbts.size();
    }

    @Override
    public IRbt getRbt(int position)
    {
        if (position < 0 || position >= mRbts.size())
            return null;

        return mRbts.get(position);
    }

    @Override
    public boolean addRbt(IRbt rbt)
    {
        if (rbt == null)
            return false;

        IRbt h = rbt.clone();
        mRbts.add(h);
        return true;
    }

    @Override
    public void removeAllRbt()
    {
        mRbts.clear();
    }

    /**
     * Returns a new list of ids in stored order, keeping duplicates as they are; changing it does
     * not affect this list.
     */
    @Override
    public List<String> getRbtIdList()
    {
        ArrayList<String> rbtIdList = new ArrayList<String>();

        for(IRbt rbt : mRbts)
        {
            rbtIdList.add(rbt.getId());
        }

        return rbtIdList;
    }

    @Override
    public IRbtList clone()
    {
        IRbtList list = new RbtList();

        for (IRbt rbt : mRbts)
        {
            list.addRbt(rbt);
        }

        return list;
    }

    @Override
    public Iterator<IRbt> iterator()
    {
        return mRbts.iterator();
    }
}
