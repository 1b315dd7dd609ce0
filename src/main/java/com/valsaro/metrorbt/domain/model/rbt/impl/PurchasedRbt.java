/*
 * Ties a private copy of an Rbt to its purchase and expiry dates. The factory clones the given
 * Rbt, so later changes to the caller's object do not reach this record; the Date objects are kept
 * as passed, and id and type are read from the stored Rbt.
 */
package com.valsaro.metrorbt.domain.model.rbt.impl;

import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;

import java.util.Calendar;
import java.util.Date;

public class PurchasedRbt implements IPurchasedRbt
{
    private IRbt mRbt;
    private Date mPurchasedDate;
    private Date mExpireDate;

    private PurchasedRbt(IRbt rbt, Date purchasedDate, Date expireDate)
    {
        mRbt = rbt;
        mPurchasedDate = purchasedDate;
        mExpireDate = expireDate;
    }

    public static PurchasedRbt create(IRbt rbt, Date purchasedDate, Date expireDate)
    {
        if (rbt == null)
            return null;

        return new PurchasedRbt(rbt.clone(), purchasedDate, expireDate);
    }

    @Override
    public String getId()
    {
        return mRbt.getId();
    }

    @Override
    public RbtType getType()
    {
        return mRbt.getType();
    }

    @Override
    public IRbt getRbt()
    {
        return mRbt;
    }

    @Override
    public Date getPurchasedDate()
    {
        return mPurchasedDate;
    }

    @Override
    public Date getExpireDate()
    {
        return mExpireDate;
    }

    /**
     * False, with no change, when there is no expiry or days is not positive; otherwise calendar
     * days are added, rolling into later months or years, and a new Date replaces the old one
     * instead of altering it.
     */
    @Override
    public boolean extendExpireDateBy(int days)
    {
        if (mExpireDate == null)
            return false;

        if (days <= 0)
            return false;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mExpireDate);
        calendar.add(Calendar.DAY_OF_MONTH, days);

        mExpireDate = calendar.getTime();
        return true;
    }

    @Override
    public IPurchasedRbt clone()
    {
        return create(mRbt, mPurchasedDate, mExpireDate);
    }
}
