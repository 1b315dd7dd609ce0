/*
 * Declares reads and writes for several kinds of status: plain, recurring, location and calendar.
 * Each kind has a list form on IIndexedStorage and a single-record form on IStructuredStorage,
 * plus a lone active status. ISerializer inherits every one of these calls, so its implementation
 * must handle all status kinds in both directions.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.ICalendarStatusList;
import com.valsaro.metrorbt.domain.model.status.ILocationStatus;
import com.valsaro.metrorbt.domain.model.status.ILocationStatusList;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IStatusSerializer {

    // MARK: - Reads

    IStatusList readStatusList(IIndexedStorage indexedStorage);

    IStatus readStatus(IStructuredStorage structuredStorage);

    IRecurringStatusList readRecurringStatusList(IIndexedStorage indexedStorage);

    IRecurringStatus readRecurringStatus(IStructuredStorage structuredStorage);

    ILocationStatusList readLocationStatusList(IIndexedStorage indexedStorage);

    ILocationStatus readLocationStatus(IStructuredStorage structuredStorage);

    ICalendarStatusList readCalendarStatusList(IIndexedStorage indexedStorage);

    /**
     * Unlike the other single status reads, this returns the concrete CalendarStatus class, and
     * writeCalendarStatus takes that class too, so calendar entries are not handled through a
     * calendar status interface here.
     */
    CalendarStatus readCalendarStatus(IStructuredStorage structuredStorage);

    /**
     * The active status has only single-record calls on structured storage, with no list form
     * among these methods.
     */
    IActiveStatus readActiveStatus(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeStatusList(IStatusList statusList, IIndexedStorage indexedStorage);

    boolean writeStatus(IStatus status, IStructuredStorage structuredStorage);

    /**
     * The write for each status list pairs with the matching list read above and takes the same
     * IIndexedStorage type.
     */
    boolean writeRecurringStatusList(IRecurringStatusList recurringStatusList,
            IIndexedStorage indexedStorage);

    boolean writeRecurringStatus(IRecurringStatus recurringStatus,
            IStructuredStorage structuredStorage);

    boolean writeLocationStatusList(ILocationStatusList locationStatusList,
            IIndexedStorage indexedStorage);

    boolean writeLocationStatus(ILocationStatus locationStatus,
            IStructuredStorage structuredStorage);

    boolean writeCalendarStatusList(ICalendarStatusList calendarStatusList,
            IIndexedStorage indexedStorage);

    boolean writeCalendarStatus(CalendarStatus calendarStatus, IStructuredStorage structuredStorage);

    boolean writeActiveStatus(IActiveStatus activeStatus, IStructuredStorage structuredStorage);

}
