/*
 * Public contract for status management, with five groups of operations. Observer registration
 * covers list and active-status changes. Synchronous getters return the favorite, plain,
 * recurring, location and calendar lists and the active status. Server-bound operations return
 * void and report through IStatusManagerCallback with a StatusManagerRequest and a
 * StatusManagerError. The last group holds settings per StatusType for automatic SMS replies and
 * responses and for ringer mode.
 */
package com.valsaro.metrorbt.domain.components.status_manager;

import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.ICalendarStatusList;
import com.valsaro.metrorbt.domain.model.status.ILocationStatus;
import com.valsaro.metrorbt.domain.model.status.ILocationStatusList;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;

public interface IStatusManager {
    /**
     * Each register and unregister call returns a boolean outcome. Pair every registration with
     * the matching unregistration so an observer does not outlive its owner.
     */
    public boolean registerStatusListObserver(IStatusListObserver observer);
    public boolean unregisterStatusListObserver(IStatusListObserver observer);
    public boolean registerActiveStatusObserver(IActiveStatusObserver observer);
    public boolean unregisterActiveStatusObserver(IActiveStatusObserver observer);

    public boolean checkRbtIsInUse(IRbt rbtModel);
    public IStatusList getFavoriteStatusList();
    public IStatusList getFavoriteStatusWithUgcList();
    public void addStatusToStatusList(IStatus status);
    public IStatusList getStatusList();
    public IStatusList getStatusWithUgcList();

    public IRecurringStatusList getRecurringStatusList();
    /**
     * One callback type serves every asynchronous operation, so the StatusManagerRequest it
     * receives tells which one finished.
     */
    public void createRecurringStatus(IRecurringStatus recurringStatus, IStatusManagerCallback callback);
    public void updateRecurringStatus(IRecurringStatus recurringStatus, IStatusManagerCallback callback);
    public void deleteRecurringStatus(IRecurringStatus recurringStatus, IStatusManagerCallback callback);

    public ILocationStatusList getLocationStatusList();
    public void createLocationStatus(ILocationStatus locationStatus, IStatusManagerCallback callback);
    public void updateLocationStatus(ILocationStatus locationStatus, IStatusManagerCallback callback);
    public void deleteLocationStatus(ILocationStatus locationStatus, IStatusManagerCallback callback);
    public void clearLocationUserOff();

    public ICalendarStatusList getCalendarStatusList();
    /**
     * Takes the concrete CalendarStatus class instead of an interface and has no callback, unlike
     * the recurring and location mutations.
     */
    public void addCalendarStatus(CalendarStatus calendarStatus);
    public void resetCalendarStatusList();

    /**
     * Active statuses can be registered under a source string and read back with the same key
     * through getRegisteredActiveStatus. getActiveStatus also comes in a form narrowed by
     * StatusType.
     */
    public void registerActiveStatus(String source, IActiveStatus activeStatus);
    public IActiveStatus getRegisteredActiveStatus(String source);
    public IActiveStatus getActiveStatus();
    public IActiveStatus getActiveStatus(StatusType statusType);

    public void updateStatus(IStatus status, IStatusManagerCallback callback);
    public void uploadUgcRbt(String location, IStatusManagerCallback callback);
    public void activateStatus(IStatus status, IStatusManagerCallback callback);
    public void deactivateStatus(IStatusManagerCallback callback);

    public void updateStatusList(IStatusList statusList, IStatusManagerCallback callback);
    /**
     * Returns nothing, so callers read any refreshed state through the getters after the callback
     * fires.
     */
    public void getStatusProfile(IStatusManagerCallback callback);

    /**
     * Each StatusType has three reply settings, an enabled flag, a message text and an extra flag,
     * and the response family below mirrors them.
     */
    public boolean isEnabledAutoSmsReply(StatusType statusType);
    public void enableAutoSmsReply(StatusType statusType, boolean enable);
    public String getSmsReplyMsg(StatusType statusType);
    public void setSmsReplyMsg(StatusType statusType, String smsMssage);
    public boolean isEnabledAutoSmsReplyExtra(StatusType statusType);
    public void enableAutoSmsReplayExtra(StatusType statusType, boolean enable);

    public boolean isEnabledAutoSmsResponse(StatusType statusType);
    public void enableAutoSmsResponse(StatusType statusType, boolean enable);
    public String getSmsResponseMsg(StatusType statusType);
    public void setSmsResponseMsg(StatusType statusType, String smsMssage);
    public boolean isEnabledAutoSmsResponseExtra(StatusType statusType);
    public void enableAutoSmsResponseExtra(StatusType statusType, boolean enable);

    /**
     * The ringer mode is stored per StatusType, like the SMS settings.
     */
    public RingerMode getRingerMode(StatusType statusType);
    public void setRingerMode(StatusType statusType, RingerMode ringerMode);

    /**
     * Overloads of updateStatus and activateStatus that also take a StatusType; the last one adds
     * the requestFromSHS flag.
     */
    public void updateStatus(IStatus status, StatusType statusType, IStatusManagerCallback callback);
    public void activateStatus(IStatus status, StatusType statusType, IStatusManagerCallback callback);
    public void activateStatus(IStatus status, StatusType statusType, boolean requestFromSHS, IStatusManagerCallback callback);
}
