/*
 * Keeps calendar statuses in a user-ordered list plus a map from calendar id to the same objects,
 * so lookups by id skip the scan. Each add and remove updates both structures to keep them in
 * step. Added statuses are clones, and duplicates, judged by calendar id ignoring case, are
 * rejected. findStatusByTime scans in list order, so the order set through changeOrder decides
 * which of two overlapping events wins.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import com.valsaro.metrorbt.domain.model.status.ICalendarStatusList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalendarStatusList implements ICalendarStatusList {
    private List<CalendarStatus> mStatuses;
    private Map<String, CalendarStatus> mStatusMap;

    public CalendarStatusList() {
        mStatuses = new ArrayList<CalendarStatus>();
        mStatusMap = new HashMap<String, CalendarStatus>();
    }

    @Override
    public int getStatusCount() {
        return mStatuses.size();
    }

    @Override
    public CalendarStatus getStatus(int index) {
        if (index < 0 || index >= mStatuses.size()) {
            return null;
        } else {
            return mStatuses.get(index);
        }
    }

    @Override
    public boolean addStatus(CalendarStatus status) {
        if (status == null)
            return false;

        if (indexOfStatus(status) >= 0)
            return false;

        CalendarStatus newStatus = status.clone();

        mStatuses.add(newStatus);
        mStatusMap.put(newStatus.getCalendarId(), newStatus);

        return true;
    }

    @Override
    public void removeAllStatus() {
        mStatuses.clear();
        mStatusMap.clear();
    }

    @Override
    public int indexOfStatus(CalendarStatus status) {
        for (int ii = 0; ii < mStatuses.size(); ii++) {
            if (mStatuses.get(ii).isEqual(status))
                return ii;
        }

        return -1;
    }

    @Override
    public CalendarStatus findStatusById(String statusId) {
        if (statusId == null)
            return null;
        return mStatusMap.get(statusId);
    }

    @Override
    public synchronized CalendarStatus findStatusByTime(long time) {

        for (CalendarStatus status : mStatuses) {
            if (status.isTimeOverlapped(time)) {
                return status;
            }
        }

        return null;
    }

    @Override
    public boolean removeStatusById(String statusId) {
        if (statusId == null)
            return false;

        CalendarStatus status = mStatusMap.get(statusId);

        if (status == null)
            return false;

        mStatuses.remove(status);
        mStatusMap.remove(statusId);

        return true;
    }

    @Override
    public boolean changeOrder(int oldIndex, int newIndex) {
        if (oldIndex < 0 || oldIndex >= mStatuses.size() || newIndex < 0 || newIndex >= mStatuses.size())
            return false;

        if (oldIndex == newIndex) return false;

        CalendarStatus status = mStatuses.get(oldIndex);
        mStatuses.remove(oldIndex);
        mStatuses.add(newIndex,status);

        return true;
    }

    @Override
    public ICalendarStatusList clone() {
        CalendarStatusList calendarList = new CalendarStatusList();
        for (CalendarStatus status : mStatuses) {
            calendarList.addStatus(status);
        }
        return calendarList;
    }

    @Override
    public Iterator<CalendarStatus> iterator() {
        return mStatuses.iterator();
    }
}
