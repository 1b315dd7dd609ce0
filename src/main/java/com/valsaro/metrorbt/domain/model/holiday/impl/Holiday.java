/*
 * Holds one holiday, made of an id, name, date range, description text, enabled flag and IRbt,
 * built through the create factory, which rejects missing fields; clone goes back through create.
 */
package com.valsaro.metrorbt.domain.model.holiday.impl;

import com.valsaro.metrorbt.domain.model.holiday.IHoliday;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;

import java.util.Date;

public class Holiday implements IHoliday {
    private String mId;
    private String mName;
    private String mDescription;
    private boolean mIsEnabled;
    private Date mStartDate;
    private Date mEndDate;
    private IRbt mRbt;

    /**
     * Private, so only create builds instances; a null description is stored as an empty string,
     * so getPeriod never returns null.
     */
    private Holiday(String id, String name, Date startDate, Date endDate, String description, boolean isEnabled, IRbt rbt){
        mId = id;
        mName = name;

        if (description == null) mDescription = "";
        else mDescription = description;

        mIsEnabled = isEnabled;
        mStartDate = startDate;
        mEndDate = endDate;
        mRbt = rbt;
    }

    /**
     * Returns null, not an exception, when id, name, rbt or either date is null, so callers must
     * check. The period argument becomes the description read by getPeriod, the tone is kept as
     * rbt.clone(), and the Date objects are kept as passed.
     */
    public static Holiday create(String id, String name, Date startDate, Date endDate, String period, boolean isEnabled, IRbt rbt){
        if (id == null) return null;
        if (name == null) return null;
        if (rbt == null) return null;
        if (startDate == null) return null;
        if (endDate == null) return null;

        return new Holiday(id, name, startDate, endDate, period, isEnabled, rbt.clone());
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getPeriod() {
        return mDescription;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    @Override
    public IRbt getRbt() {
        // Returns the stored tone itself, unlike create, which clones on the way in.
        return mRbt;
    }

    @Override
    public Date getStartDate() {
        return mStartDate;
    }

    @Override
    public Date getEndDate() {
        return mEndDate;
    }

    @Override
    public IHoliday clone() {
        // Reuses create, so mRbt is cloned again while the same Date objects are shared; all
        // required fields were checked non-null at creation, so this does not return null.
        return create(mId, mName, mStartDate, mEndDate, mDescription, mIsEnabled, mRbt);
    }
}
