/*
 * Declares an ordered, iterable list of calendar statuses. It offers index access, add, removal by
 * id, reordering and cloning, and lookup by id, by epoch time or by instance. NOT_FOUND names the
 * value -1.
 */
package com.valsaro.metrorbt.domain.model.status;

import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;

public interface ICalendarStatusList extends Iterable<CalendarStatus> {
    static final int NOT_FOUND = -1;

    int getStatusCount();

    CalendarStatus getStatus(int index);

    boolean addStatus(CalendarStatus status);

    boolean removeStatusById(String id);

    void removeAllStatus();

    boolean changeOrder(int fromIndex, int toIndex);

    ICalendarStatusList clone();

    CalendarStatus findStatusById(String id);

    CalendarStatus findStatusByTime(long epoch);

    int indexOfStatus(CalendarStatus status);
}
