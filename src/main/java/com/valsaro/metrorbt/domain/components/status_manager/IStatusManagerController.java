/*
 * Synchronous counterpart to the status manager's mutations: each operation returns a boolean
 * instead of reporting through a callback. open hands it the IStatusCache it works with, and close
 * pairs with open. Activation takes an IStatus plus a StatusType, while update-activation and
 * deactivation take an IActiveStatus.
 */
package com.valsaro.metrorbt.domain.components.status_manager;

import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;

public interface IStatusManagerController {
    public void open(IStatusCache statusCache);
    public void close();
    public boolean addStatus(IStatus status);
    public boolean removeStatusById(String statusId);
    public boolean updateStatus(IStatus status, StatusType statusType);
    public boolean updateStatusList(IStatusList favoriteStatusList);
    public boolean activateStatus(IStatus status, StatusType statusType);
    public boolean updateActivateStatus(IActiveStatus status);
    public boolean deactivateStatus(IActiveStatus status);

    /**
     * Recurring statuses can be changed one at a time or replaced as a whole list.
     */
    public boolean createRecurringStatus(IRecurringStatus recurringStatus);
    public boolean updateRecurringStatus(IRecurringStatus recurringStatus);
    public boolean updateRecurringStatusList(IRecurringStatusList recurringStatusList);
    public boolean deleteRecurringStatus(IRecurringStatus recurringStatus);
}
