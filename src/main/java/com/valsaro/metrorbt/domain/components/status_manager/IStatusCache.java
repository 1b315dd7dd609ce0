/*
 * Cache contract that pairs a getter with a put method for each of five status items: the active
 * status and the plain, calendar, recurring and location status lists. It extends
 * IDataCacheCommon, whose shared operations apply as well. IStatusManagerController.open receives
 * an instance of it.
 */
package com.valsaro.metrorbt.domain.components.status_manager;

import com.valsaro.metrorbt.domain.components.data_cache.IDataCacheCommon;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.ICalendarStatusList;
import com.valsaro.metrorbt.domain.model.status.ILocationStatusList;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatusList;

public interface IStatusCache extends IDataCacheCommon {
    public IActiveStatus getActiveStatus();
    public IStatusList getStatusList();
    public ICalendarStatusList getCalendarStatusList();
    public IRecurringStatusList getRecurringStatusList();
    public ILocationStatusList getLocationStatusList();

    public void putActiveStatus(IActiveStatus activeStatus);
    public void putStatusList(IStatusList statusList);
    public void putCalendarStatusList(ICalendarStatusList calendarStatusList);
    public void putRecurringStatusList(IRecurringStatusList recurringStatusList);
    public void putLocationStatusList(ILocationStatusList locationStatusList);
}
