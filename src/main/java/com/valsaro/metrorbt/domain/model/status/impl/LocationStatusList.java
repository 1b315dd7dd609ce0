/*
 * Keeps location statuses in an ordered list plus a map from status id to the same objects, and
 * updates both on add and remove. Lookups by place treat any stored point closer than 100 metres
 * to the given location as a match, scanning in list order so the first hit wins. isPossibleToAdd
 * combines the id and distance checks, while addStatus itself checks neither. clearUserOff resets
 * the deactivated flag on every entry.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import com.valsaro.metrorbt.domain.components.status_manager.Distance;
import com.valsaro.metrorbt.domain.components.status_manager.ListenLocation;
import com.valsaro.metrorbt.domain.model.status.ILocationStatus;
import com.valsaro.metrorbt.domain.model.status.ILocationStatusList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocationStatusList implements ILocationStatusList {
    private List<ILocationStatus> mStatuses;
    private Map<String, ILocationStatus> mStatusMap;

    public LocationStatusList() {
        mStatuses = new ArrayList<ILocationStatus>();
        mStatusMap = new HashMap<String, ILocationStatus>();
    }

    @Override
    public int getStatusCount() {
        return mStatuses.size();
    }

    @Override
    public ILocationStatus getStatus(int index) {
        if (index < 0 || index >= mStatuses.size())
            return null;
        else
            return mStatuses.get(index);
    }

    @Override
    public boolean addStatus(ILocationStatus status) {
        if (status == null)
            return false;

        ILocationStatus newStatus = status.clone();

        mStatuses.add(newStatus);
        mStatusMap.put(newStatus.getId(), newStatus);

        return true;
    }

    @Override
    public void removeAllStatus() {
        mStatuses.clear();
        mStatusMap.clear();
    }

    @Override
    public int indexOfStatus(ILocationStatus status) {
        for (int ii = 0; ii < mStatuses.size(); ii++) {
            if (mStatuses.get(ii).isEqual(status))
                return ii;
        }

        return -1;
    }

    @Override
    public ILocationStatus findStatusById(String statusId) {
        if (statusId == null)
            return null;
        return mStatusMap.get(statusId);
    }

    @Override
    public ILocationStatus findStatusByRbtId(String rbtId) {

        for (ILocationStatus status : mStatuses) {
            if (status.getRbtId().equalsIgnoreCase(rbtId)) {
                return status;
            }
        }

        return null;
    }

    @Override
    public ILocationStatus findStatusByLocation(ListenLocation location) {
        if (location == null)
            return null;

        for (ILocationStatus status : mStatuses) {
            double lat = status.getLocation().latitude;
            double lon = status.getLocation().longitude;
            if (Distance.distanceBetween(location, new ListenLocation(lat, lon)).toMetres() < 100) {
                return status;
            }
        }

        return null;
    }

    @Override
    public ILocationStatus findStatusForActiveStatus(ListenLocation location, String rbtId) {
        if (location == null)
            return null;
        if (rbtId == null)
            return null;

        for (ILocationStatus status : mStatuses) {
            double lat = status.getLocation().latitude;
            double lon = status.getLocation().longitude;
            if (Distance.distanceBetween(location, new ListenLocation(lat, lon)).toMetres() < 100) {
                if (status.getRbtId().equalsIgnoreCase(rbtId) && !status.isDeactivated()) {
                    return status;
                }
            }
        }

        return null;
    }

    @Override
    public void clearUserOff() {
        for (ILocationStatus status : mStatuses) {
            status.setDeactivated(false);
            mStatusMap.get(status.getId()).setDeactivated(false);
        }
    }

    @Override
    public boolean removeStatusById(String statusId) {
        if (statusId == null)
            return false;

        ILocationStatus status = mStatusMap.get(statusId);

        if (status == null)
            return false;

        mStatuses.remove(status);
        mStatusMap.remove(statusId);

        return true;
    }

    @Override
    public boolean isPossibleToAdd(ILocationStatus status) {
        if (mStatusMap.containsKey(status.getId())) {
            return false;
        } else {
            double lat = status.getLocation().latitude;
            double lon = status.getLocation().longitude;
            if (findStatusByLocation(new ListenLocation(lat, lon)) == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean changeOrder(int oldIndex, int newIndex) {
        if (oldIndex < 0 || oldIndex >= mStatuses.size() || newIndex < 0 || newIndex >= mStatuses.size())
            return false;

        if (oldIndex == newIndex) return false;

        ILocationStatus status = mStatuses.get(oldIndex);
        mStatuses.remove(oldIndex);
        mStatuses.add(newIndex,status);

        return true;
    }

    @Override
    public ILocationStatusList clone() {
        LocationStatusList list = new LocationStatusList();
        for (ILocationStatus status : mStatuses) {
            list.addStatus(status);
        }
        return list;
    }

    @Override
    public Iterator<ILocationStatus> iterator() {
        return mStatuses.iterator();
    }
}
