/*
 * Keeps an ordered list of status clones plus a map from status id to the stored instance, and
 * places UGC tone statuses at the head when they are added. Lookups and removals by id go through
 * the map, while index lookup, the UGC check and reordering walk the list.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatusList implements IStatusList
{
    private List<IStatus> mStatuses = new ArrayList<>();
    private Map<String, IStatus> mStatusMap = new HashMap<>();

    @Override
    public int getStatusCount()
    {
        return mStatuses.size();
    }

    @Override
    public IStatus getStatus(int order)
    {
        return order >= 0 && order < mStatuses.size() ? mStatuses.get(order) : null;
    }

    @Override
    public boolean addStatus(IStatus status)
    {
        if (status == null) return false;

        IStatus clonedStatus = status.clone();

        // UGC statuses go to the front of the list
        if( ToneType.UGC.equals(clonedStatus.getToneType()) ){
            // Worked example: with [A, B] stored, adding UGC status U gives [U, A', B'], where
            // each existing entry is replaced by a fresh clone and its map entry is repointed to
            // that clone.
            List<IStatus> list = new ArrayList<>(mStatuses);

            mStatuses = new ArrayList<>();
            mStatuses.add(clonedStatus);

            for(int i=0; i<list.size();i++){
                IStatus movedStatus = list.get(i).clone();
                mStatuses.add(movedStatus);
                mStatusMap.put(movedStatus.getId(), movedStatus);
            }
        }
        else {
            mStatuses.add(clonedStatus);
        }

        // Put last, so if the new status shares an id with an existing one, the map points at the
        // new one.
        mStatusMap.put(clonedStatus.getId(), clonedStatus);

        return true;
    }

    @Override
    public void removeAllStatus()
    {
        mStatuses.clear();
        mStatusMap.clear();
    }

    public int indexOfStatus(IStatus status)
    {
        for (int i = 0; i < mStatuses.size(); i++)
        {
            // Matching uses isEqual, so for base statuses the first entry with the same rbt and
            // favorite flag wins.
            if (mStatuses.get(i).isEqual(status))
                return i;
        }
        return -1;
    }

    public boolean isContainUgc() {
        for (int i = 0; i < mStatuses.size(); i++)
        {
            if (mStatuses.get(i).getToneType() == ToneType.UGC)
                return true;
        }
        return false;
    }

    @Override
    public IStatus findStatusById(String id)
    {
        if (id == null) return null;

        return mStatusMap.get(id);
    }

    @Override
    public boolean removeStatusById(String id)
    {
        if (id == null) return false;

        IStatus status = mStatusMap.get(id);
        if (status == null) return false;

        // Removes the instance the map held; another list entry with the same id stays in the
        // list.
        mStatuses.remove(status);
        mStatusMap.remove(id);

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

        IStatus status = mStatuses.get(oldOrder);
        // For [A, B, C], moving 2 to 0 gives [C, A, B].
        mStatuses.remove(oldOrder);
        mStatuses.add(newOrder, status);

        return true;
    }

    /**
     * Copies the statuses in the same order, with the map pointing at the matching copies.
     */
    public IStatusList clone()
    {
        StatusList otherStatusList = new StatusList();
        for (IStatus status : mStatuses )
        {
            IStatus clonedStatus = status.clone();
            // Written straight into the copy's fields instead of through addStatus, so the order
            // is kept and UGC entries are not moved to the front.
            otherStatusList.mStatuses.add(clonedStatus);
            // An entry whose id maps to a different instance gets a list slot in the copy but no
            // map entry.
            if (mStatusMap.get(status.getId()) == status)
                otherStatusList.mStatusMap.put(clonedStatus.getId(), clonedStatus);
        }
        return otherStatusList;
    }

    public Iterator<IStatus> iterator()
    {
        return mStatuses.iterator();
    }

}
