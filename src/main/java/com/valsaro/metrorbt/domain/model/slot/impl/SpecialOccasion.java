/*
 * Holds a month and day with an RBT and an enabled flag, and is built only through create. The
 * constructor forces the flag off when the RBT is null or the date fails the month-length check.
 * isEnabled also requires, at call time, a non-null RBT with a non-empty id.
 */
package com.valsaro.metrorbt.domain.model.slot.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;

public class SpecialOccasion implements ISpecialOccasion {

    private int mMonth;
    private int mDay;
    private IRbt mRbt;
    private boolean mEnabled;

    private SpecialOccasion(int month, int day, IRbt rbt, boolean enabled) {
        mMonth = month;
        mDay = day;
        mRbt = rbt;
        mEnabled = enabled;

        if (mRbt == null)
            mEnabled = false;

        if (!isValidMonthAndDay(mMonth, mDay))
            mEnabled = false;
    }

    public static SpecialOccasion create(int month, int day, IRbt rbt, boolean enabled) {
        return new SpecialOccasion(month, day, rbt, enabled);
    }

    private static boolean isValidMonthAndDay(int month, int day) {
        // February allows 29, so 2/29 passes in any year. 2/30, 4/31, month 0 and month 13 all
        // fail.
        int[] days = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if (month <= 0 || month > 12)
            return false;
        if (day <= 0 || day > days[month - 1])
            return false;

        return true;
    }

    @Override
    public int getMonth() {
        return mMonth;
    }

    @Override
    public int getDay() {
        return mDay;
    }

    @Override
    public IRbt getRbt() {
        return mRbt;
    }

    @Override
    public void setRbt(IRbt rbt) {
        // Replacing the RBT re-checks neither the date nor the flag; isEnabled judges the new RBT
        // when it is next called.
        mRbt = rbt;
    }

    @Override
    public boolean isEnabled() {
        if (!mEnabled)
            return false;
        if (mRbt == null)
            return false;

        // if rbt id is empty, SO is not valid status
        if (mRbt != null && TextUtils.isEmpty(mRbt.getId())) {
            return false;
        }

        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
