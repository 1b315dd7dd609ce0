/*
 * Holds recurring statuses in a user-ordered list alongside a map from recurring status id to the
 * same stored instance, and keeps both in step on add, remove and clear. Each entry is stored as a
 * clone of what the caller passes in. Schedule conflicts are checked through isPossibleToAdd,
 * which asks every other stored status whether the candidate's window overlaps it.
 * findStatusByActivatedTime returns the first status in list order whose schedule covers an
 * instant, so changeOrder affects which one wins.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_recurring.RecurringDateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecurringStatusList implements IRecurringStatusList
{
    private List<IRecurringStatus> mStatuses = new ArrayList<>();
    private Map<String, IRecurringStatus> mStatusMap = new HashMap<>();

    @Override
    public int getStatusCount()
    {
        return mStatuses.size();
    }

    @Override
    public IRecurringStatus getStatus(int order)
    {
        return order >= 0 && order < mStatuses.size() ? mStatuses.get(order) : null;
    }

    @Override
    public boolean addStatus(IRecurringStatus recurringStatus) {
        // No conflict check happens here; isPossibleToAdd does that. A repeated id adds a second
        // list entry, while the map points only at the newest clone.
        IRecurringStatus status = recurringStatus.clone();
        mStatuses.add(status);
        mStatusMap.put(status.getRecurringStatusId(), status);
        return true;
    }

    private boolean isTimeAllocated(IRecurringStatus recurringStatus) {

        RecurringDateTime recurringDateTime = recurringStatus.getDateTime();
        for (IRecurringStatus status : mStatuses) {
            UiUtils.log("RecurringStatusList", "isTimeAllocated() recurringStatus = " + status.getRecurringStatusId() + " status = " + recurringStatus.getRecurringStatusId());
            // the status itself does not count as a conflict
            if(status.isEqual(recurringStatus)) { continue; }
            // The check runs from each stored status against the candidate's schedule, so a stored
            // all-day status conflicts on any shared weekday.
            if( status.isTimeAllocated(recurringDateTime)) { return true; }
        }
        return false;
    }

    @Override
    public void removeAllStatus() {
        mStatuses.clear();
        mStatusMap.clear();
    }

    public int indexOfStatus(IRecurringStatus recurringStatus) {

        for (int i = 0; i < mStatuses.size(); i++) {
            if (mStatuses.get(i).isEqual(recurringStatus))
                return i;
        }
        return -1;
    }

    @Override
    public IRecurringStatus findStatusByRbtId(String rbtId) {
        for (IRecurringStatus recurringStatus : mStatuses) {
            // Case-insensitive, first match in list order.
            if (recurringStatus.getRbtId().equalsIgnoreCase(rbtId)) {
                return recurringStatus;
            }
        }
        return null;
    }

    @Override
    public IRecurringStatus findStatusById(String recurringStatusId) {
        if (recurringStatusId == null) return null;
        return mStatusMap.get(recurringStatusId);
    }

    @Override
    public IRecurringStatus findStatusByActivatedTime(Date date) {
        for (IRecurringStatus recurringStatus : mStatuses) {
            if( recurringStatus.isTimeOverlapped(date)){
                return recurringStatus;
            }
        }
        return null;
    }

    @Override
    public boolean removeStatusById(String recurringStatusId) {
        if (recurringStatusId == null) return false;

        IRecurringStatus recurringStatus = mStatusMap.get(recurringStatusId);
        if (recurringStatus == null) return false;

        // Removes the exact instance the map held, which is the clone stored by addStatus.
        mStatuses.remove(recurringStatus);
        mStatusMap.remove(recurringStatusId);

        return true;
    }

    @Override
    public boolean changeOrder(int oldOrder, int newOrder)
    {
        if ( oldOrder < 0 || oldOrder >= mStatuses.size())
            return false;

        if ( newOrder < 0 || newOrder >= mStatuses.size() )
            return false;

        if ( oldOrder == newOrder )
            return false;

        // Remove then insert: for [A, B, C], moving 0 to 2 gives [B, C, A].
        IRecurringStatus recurringStatus = mStatuses.get(oldOrder);
        mStatuses.remove(oldOrder);
        mStatuses.add(newOrder, recurringStatus);

        return true;
    }

    public boolean isPossibleToAdd(IRecurringStatus recurringStatus){
        if (recurringStatus == null) return false;
        // Null is rejected, and any overlap with another stored status blocks the add; a stored
        // status with the same id is skipped, so an existing entry can be re-checked against the
        // rest.
        if (isTimeAllocated(recurringStatus)) return false;
        return true;
    }

    public IRecurringStatusList clone()
    {
        IRecurringStatusList otherStatusList = new RecurringStatusList();
        for (IRecurringStatus recurringStatus : mStatuses ){
            // Going through addStatus clones each entry once more and rebuilds the map.
            otherStatusList.addStatus(recurringStatus);
        }
        return otherStatusList;
    }

    public Iterator<IRecurringStatus> iterator()
    {
        return mStatuses.iterator();
    }
}
