/*
 * Keeps the status lists (general, calendar, recurring and location) and the single active status
 * in memory, and serves them through two interfaces on one object. The IStatusManager side hands
 * out clone() results, stores per-type ringer and SMS settings in preferences, and turns requests
 * into command objects that receive this manager, the API and the current access token. The
 * IStatusManagerController side changes the in-memory state, writes the changed piece to the
 * IStatusCache and notifies list or active-status observers. open() loads everything from the
 * cache and must succeed before the state-checked mutators accept changes. An active status that
 * is not keep-on is cleared by an alarm set for its end time.
 */
package com.valsaro.metrorbt.domain.components.status_manager.impl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.ListenAppConfig.Preference;
import com.valsaro.metrorbt.ListenAppConfig.Setting;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.serializer.IStatusSerializer;
import com.valsaro.metrorbt.domain.components.status_manager.IActiveStatusObserver;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusCache;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusListObserver;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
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
import com.valsaro.metrorbt.domain.model.status.impl.ActiveStatus;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.LocationStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.RecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.StatusList;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;
import com.valsaro.metrorbt.services.status.ManualStatusAlarm;
import com.valsaro.metrorbt.services.status.StatusConstants;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_calendar.StatusCalendarController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One object implements both interfaces, so the same fields back what callers read and what the
 * controller methods change.
 */
public class StatusManager implements IStatusManager, IStatusManagerController {
    private static final String TAG = "StatusManager";

    /**
     * Two-state lifecycle. The manager is CLOSED from construction and after close(), and OPEN
     * after a successful open(). Most controller mutators return false while CLOSED.
     */
    private enum StatusManagerState {
        CLOSED,
        OPEN;
    }

    /**
     * Passed to every command. The manager itself never calls the API directly.
     */
    private IListenApi mStatusApi;
    /**
     * Read with getValue() on each request, so a changed token applies to the next command without
     * rebuilding the manager.
     */
    private IStringPreference mAccessTokenPreference;
    private StatusManagerState mState;
    /**
     * Null means no status is active. The getters hand out clone() of it, never the field itself.
     */
    private IActiveStatus mActiveStatus;
    /**
     * Main status list, including UGC-tone entries. The plain getters filter those entries out.
     */
    private IStatusList mStatusList;
    private ICalendarStatusList mCalendarStatusList;
    private IRecurringStatusList mRecurringStatusList;
    private ILocationStatusList mLocationStatusList;
    /**
     * Observer lists. The register methods keep them free of null and duplicate entries.
     */
    private List<IStatusListObserver> mStatusListObservers;
    private List<IActiveStatusObserver> mActiveStatusObservers;
    /**
     * Tag-to-active-status registry filled by registerActiveStatus. An entry is replaced when its
     * tag is registered again, and this class never removes entries.
     */
    private HashMap<String, IActiveStatus> mActiveStatusMap;

    /**
     * Target of every cachingCurrent* call. While it is null those calls do nothing, so state then
     * lives only in memory.
     */
    private IStatusCache mStatusCache;

    /**
     * Handle returned by ManualStatusAlarm.set for the pending turn-off, kept so that a later
     * schedule or deactivation can cancel it.
     */
    private PendingIntent mManualStatusAlarmIntent;

    /**
     * Handed to the commands that take a serializer: status profile, UGC upload and
     * recurring-status creation.
     */
    private IStatusSerializer mSerializer;

    /**
     * Returns null instead of throwing when any dependency is missing, so callers must check the
     * result before use.
     */
    public static StatusManager create(IListenApi api, ISerializer serializer, IStringPreference accessTokenPreference) {
        if (api == null || serializer == null || accessTokenPreference == null) {
            return null;
        }

        return new StatusManager(api, serializer, accessTokenPreference);
    }

    private StatusManager(IListenApi api, ISerializer serializer, IStringPreference accessTokenPreference) {
        mStatusApi = api;
        mSerializer = serializer;
        mAccessTokenPreference = accessTokenPreference;

        // Starts CLOSED with empty lists and no active status. open() later replaces these with
        // the cache contents.
        mState = StatusManagerState.CLOSED;
        mActiveStatus = null;
        mStatusList = new StatusList();
        mCalendarStatusList = new CalendarStatusList();
        mRecurringStatusList = new RecurringStatusList();
        mLocationStatusList = new LocationStatusList();
        mStatusListObservers = new ArrayList<>();
        mActiveStatusObservers = new ArrayList<>();
        mActiveStatusMap = new HashMap<>();

        // Picks up the application's data cache only when the application instance and its cache
        // already exist. Otherwise the field stays null until open() supplies a cache.
        if(ListenApp.instance() != null && ListenApp.instance().dataCache() != null) {
            mStatusCache = ListenApp.instance().dataCache();
        }
    }

    public boolean isClosed() {
        return mState == StatusManagerState.CLOSED;
    }

    public boolean isOpen() {
        return mState == StatusManagerState.OPEN;
    }

    private void notifyStatusListIsChanged() {
        // Iterates over a snapshot, so an observer may register or unregister during its callback
        // without a ConcurrentModificationException on the live list. Exceptions are caught per
        // observer, so one failing observer does not stop the rest.
        List<IStatusListObserver> observers = new ArrayList<>();
        observers.addAll(mStatusListObservers);

        for (IStatusListObserver observer : observers) {
            try {
                observer.onStatusListChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void notifyActiveStatusIsChanged() {
        // Same snapshot-and-catch pattern as notifyStatusListIsChanged, applied to active-status
        // observers.
        List<IActiveStatusObserver> observers = new ArrayList<>();
        observers.addAll(mActiveStatusObservers);

        for (IActiveStatusObserver observer : observers) {
            try {
                observer.onActiveStatusChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setState(StatusManagerState state) {
        mState = state;
    }

    //// IStatusManager

    @Override
    public IStatusList getStatusList() {
        // Builds a fresh StatusList from clone() of each entry and skips entries whose tone type
        // is UGC. ToneType.UGC.equals is null-tolerant, so an entry with no tone type is kept.
        StatusList newList = new StatusList();
        for (IStatus status : mStatusList) {
            if (!ToneType.UGC.equals(status.getToneType())) {
                newList.addStatus(status.clone());
            }
        }
        return newList;
    }

    @Override
    public IStatusList getStatusWithUgcList() {
        // Unlike the other list getters, this returns clone() of the whole list, so UGC-tone
        // entries are kept.
        return mStatusList.clone();
    }

    @Override
    public IStatusList getFavoriteStatusList() {

        // Keeps only entries that are both favorite and not UGC-tone. For example, favorites A
        // (standard tone) and B (UGC tone) yield a list holding only A.
        StatusList newList = new StatusList();
        for (IStatus status : mStatusList) {
            if(status.isFavorite() && !ToneType.UGC.equals(status.getToneType())) {
                newList.addStatus(status.clone());
            }
        }
        return newList;
    }

    @Override
    public IStatusList getFavoriteStatusWithUgcList() {

        // Same favorite filter as above but without the UGC exclusion, so both A and B from the
        // previous example are returned.
        StatusList newList = new StatusList();
        for (IStatus status : mStatusList) {
            if(status.isFavorite()) {
                newList.addStatus(status.clone());
            }
        }
        return newList;
    }

    @Override
    public IRecurringStatusList getRecurringStatusList() {
        return mRecurringStatusList.clone();
    }

    @Override
    public ILocationStatusList getLocationStatusList() {
        return mLocationStatusList.clone();
    }

    @Override
    public ICalendarStatusList getCalendarStatusList() {
        return mCalendarStatusList.clone();
    }

    @Override
    public IActiveStatus getActiveStatus() {
        // Returns null when nothing is active, otherwise a clone, so callers cannot swap out the
        // manager's reference.
        if (mActiveStatus == null) {
            return null;
        }
        return mActiveStatus.clone();
    }

    @Override
    public IActiveStatus getActiveStatus(StatusType type) {
        if (mActiveStatus == null) {
            return null;
        }

        // Returns the active status only when its type matches. For example, asking for Location
        // while a Manual status is active gives null, the same result as when nothing is active.
        if (mActiveStatus.getStatusType() == type) {
            return mActiveStatus.clone();
        }

        return null;
    }

    @Override
    public void getStatusProfile(IStatusManagerCallback callback) {
        // The command runs at once with the token read at this moment. The outcome reaches the
        // caller only through the callback.
        CommandGetStatusProfile.create(
                this,
                mSerializer,
                mStatusApi,
                mAccessTokenPreference.getValue(),
                callback
        ).execute();
    }

    @Override
    public void updateStatus(IStatus status, IStatusManagerCallback callback) {
        // This form fixes the type to Manual. The overload below lets the caller choose the type.
        CommandUpdateStatus.create(
                this,
                status,
                StatusType.Manual,
                mStatusApi,
                mAccessTokenPreference.getValue(),
                callback
        ).execute();
    }

    @Override
    public void updateStatus(IStatus status, StatusType type, IStatusManagerCallback callback) {
        CommandUpdateStatus.create(
                this,
                status,
                type,
                mStatusApi,
                mAccessTokenPreference.getValue(),
                callback
        ).execute();
    }

    @Override
    public void activateStatus(IStatus status, IStatusManagerCallback callback) {
        // Manual always passes isStatusHigherPriority, so this form always builds and runs the
        // activation command.
        handleActivateStatus(status, StatusType.Manual, callback);
    }

    @Override
    public void activateStatus(IStatus status, StatusType type, IStatusManagerCallback callback) {
        // Subject to the priority policy. A rejected request reports PRIORITY_IS_LOWER through the
        // callback without any command being built.
        handleActivateStatus(status, type, callback);
    }

    /**
     * @param serverSync If true, the status is activated without checking the priority of the active status.
     */
    @Override
    public void activateStatus(IStatus status, StatusType type, boolean serverSync, IStatusManagerCallback callback) {
        // With serverSync false this behaves exactly like the three-argument overload.
        if (serverSync) {
            CommandActivateStatus.create(
                    this,
                    status,
                    type,
                    mStatusApi,
                    mAccessTokenPreference.getValue(),
                    callback
            ).execute();
        } else {
            handleActivateStatus(status, type, callback);
        }
    }

    private void handleActivateStatus(IStatus status, StatusType type, IStatusManagerCallback callback) {

        // The command is built only when the new type outranks or ties the active one.
        if (isStatusHigherPriority(type)) {

            CommandActivateStatus.create(
                    this,
                    status,
                    type,
                    mStatusApi,
                    mAccessTokenPreference.getValue(),
                    callback
            ).execute();
        } else {
            // The callback may be null here, in which case the rejection is silent.
            if (callback != null) {
                callback.onComplete(StatusManagerRequest.ACTIVATE_STATUS, StatusManagerError.PRIORITY_IS_LOWER);
            }
        }
    }

    /**
     * Status priority decision policy.
     * Manual ranks first, then Drive, Location and Recurring; the remaining types share the lowest level.
     */
    private boolean isStatusHigherPriority(StatusType newStatusType) {
        // Starts true, so any type may activate when no status is active.
        boolean isPriorityHigher = true;

        if (mActiveStatus != null) {

            StatusType currentStatusType = mActiveStatus.getStatusType();

            // Levels are tested in rank order, and at each level the new type is checked before
            // the current one, so ties go to the newcomer. For example, active Location with a new
            // Location stops at the Location test with true. Active Location with a new Recurring
            // reaches the current-is-Location test and gives false.
            if (newStatusType == StatusType.Manual) {
                isPriorityHigher = true;
            } else if (currentStatusType == StatusType.Manual) {
                isPriorityHigher = false;

            } else if (newStatusType == StatusType.Drive) {
                isPriorityHigher = true;

            } else if (currentStatusType == StatusType.Drive) {
                isPriorityHigher = false;

            } else if (newStatusType == StatusType.Location) {
                isPriorityHigher = true;

            } else if (currentStatusType == StatusType.Location) {
                isPriorityHigher = false;

            } else if (newStatusType == StatusType.Recurring) {
                isPriorityHigher = true;

            } else if (currentStatusType == StatusType.Recurring) {
                isPriorityHigher = false;
            }

        }

        // When neither type is Manual, Drive, Location or Recurring (for example Calendar
        // replacing Calendar), no branch matches and the initial true stands.
        UiUtils.log(TAG, "isStatusHigherPriority() isPriorityHigher = " + isPriorityHigher);
        return isPriorityHigher;
    }

    @Override
    public void deactivateStatus(IStatusManagerCallback callback) {
        UiUtils.log(TAG, "isNeededToActivateAnotherStatus() false");
        // Passes the field itself, which may be null, to the command together with the current
        // token.
        CommandDeactivateStatus.create(
                this,
                mActiveStatus,
                mStatusApi,
                mAccessTokenPreference.getValue(),
                callback
        ).execute();
    }

    private boolean isNeededToActivateAnotherStatus() {
        // Returns true exactly when the calendar controller's activateStatusIfNeeded() returns
        // true.
        if (StatusCalendarController.getInstance().activateStatusIfNeeded()) {
            return true;
        }

        return false;
    }

    @Override
    public void updateStatusList(IStatusList statusList, IStatusManagerCallback callback) {
        // The whole list goes to the command. In-memory state changes only through the controller
        // methods.
        CommandUpdateStatusList.create(
                this,
                statusList,
                mStatusApi,
                mAccessTokenPreference.getValue(),
                callback
        ).execute();
    }

    @Override
    public void uploadUgcRbt(String fullPath, IStatusManagerCallback callback) {
        // The file path, the serializer and the current token are handed to the command. Any
        // result arrives through the callback.
        CommandUploadUgcRbt.create(
                this,
                mSerializer,
                fullPath,
                mStatusApi,
                mAccessTokenPreference.getValue(),
                callback
        ).execute();
    }

    @Override
    public void createRecurringStatus(IRecurringStatus status, IStatusManagerCallback callback) {

        // Checks the local recurring list first. A status the list rejects never reaches a
        // command, and the callback gets ALREADY_REGISTERED at once.
        if(mRecurringStatusList.isPossibleToAdd(status)) {
            CommandCreateRecurringStatus.create(
                    this,
                    status,
                    mSerializer,
                    mStatusApi,
                    mAccessTokenPreference.getValue(),
                    callback
            ).execute();
        } else {
            callback.onComplete(StatusManagerRequest.CREATE_RECURRING_STATUS, StatusManagerError.ALREADY_REGISTERED);
        }
    }

    @Override
    public void updateRecurringStatus(IRecurringStatus status, IStatusManagerCallback callback) {
        // Same local isPossibleToAdd check as creation, applied before the update command. A
        // rejected update is reported as ALREADY_REGISTERED.
        if (mRecurringStatusList.isPossibleToAdd(status)) {
            CommandUpdateRecurringStatus.create(
                    this,
                    status,
                    mStatusApi,
                    mAccessTokenPreference.getValue(),
                    callback
            ).execute();
        } else {
            callback.onComplete(StatusManagerRequest.CREATE_RECURRING_STATUS, StatusManagerError.ALREADY_REGISTERED);
        }
    }

    @Override
    public void deleteRecurringStatus(IRecurringStatus status, IStatusManagerCallback callback) {
        // No local check is made; deletion always goes to the command.
        CommandDeleteRecurringStatus.create(
                this,
                status,
                mStatusApi,
                mAccessTokenPreference.getValue(),
                callback
        ).execute();
    }

    @Override
    public void createLocationStatus(final ILocationStatus status, IStatusManagerCallback callback) {
        // Location statuses are handled locally only, with no command built. A null status or
        // callback returns without any callback.
        if(status == null || callback == null) {
            return;
        }

        // The list changes before handleLocationStatus, so the count it reads includes the new
        // entry. Adding the first entry therefore turns the service flag on and starts the
        // listener.
        mLocationStatusList.addStatus(status);
        handleLocationStatus();
        cachingCurrentLocationStatusList();

        callback.onComplete(
                StatusManagerRequest.CREATE_LOCATION_STATUS,
                StatusManagerError.NONE
        );

        notifyStatusListIsChanged();
    }

    @Override
    public void updateLocationStatus(final ILocationStatus status, IStatusManagerCallback callback) {
        if (status == null || callback == null) {
            return;
        }

        // Replacement keeps the entry's position. For [A, B, C], updating B at index 1 works as
        // follows. The remove leaves [A, C]. The add gives [A, C, B']. Because the last index 2
        // differs from 1, changeOrder(2, 1) is called to move B' back to index 1. When B was
        // already last, no reorder is needed.
        int targetIndex = mLocationStatusList.indexOfStatus(status);

        if (targetIndex >= 0) {

            mLocationStatusList.removeStatusById(status.getId());
            mLocationStatusList.addStatus(status);
            if (mLocationStatusList.getStatusCount() - 1 != targetIndex) {
                mLocationStatusList.changeOrder(mLocationStatusList.getStatusCount() - 1, targetIndex);
            }

            // The count is unchanged, so the service flag and listener are not revisited. Only the
            // cache and observers are updated.
            cachingCurrentLocationStatusList();

            callback.onComplete(
                    StatusManagerRequest.UPDATE_LOCATION_STATUS,
                    StatusManagerError.NONE
            );

            notifyStatusListIsChanged();

        } else {
            // The status was not found: nothing changes and observers are not notified.
            callback.onComplete(
                    StatusManagerRequest.UPDATE_LOCATION_STATUS,
                    StatusManagerError.STATUS_NOT_FOUND
            );
        }
    }

    @Override
    public void deleteLocationStatus(ILocationStatus status, IStatusManagerCallback callback) {
        if (status == null || callback == null) {
            return;
        }

        // Removal is by id. When the id is absent, the list, flag, cache and observers are
        // untouched and the callback gets STATUS_NOT_FOUND.
        boolean result = mLocationStatusList.removeStatusById(status.getId());

        if (result) {

            // After the last location status is deleted, handleLocationStatus sees a count of 0,
            // clears the flag and broadcasts STOP to the listener.
            handleLocationStatus();
            cachingCurrentLocationStatusList();
            notifyStatusListIsChanged();

            callback.onComplete(
                    StatusManagerRequest.DELETE_LOCATION_STATUS,
                    StatusManagerError.NONE
            );
        } else {
            callback.onComplete(
                    StatusManagerRequest.DELETE_LOCATION_STATUS,
                    StatusManagerError.STATUS_NOT_FOUND
            );
        }
    }

    /**
     * Mirrors whether any recurring status exists into a preference. It runs only from
     * cachingCurrentRecurringStatusList, so it is skipped while the cache is null.
     */
    private void handleRecurringStatus() {
        if (mRecurringStatusList != null
                && mRecurringStatusList.getStatusCount() > 0) {
            ListenAppConfig.Preference.RECURRING_STATUS_ON.setValue(true);
        } else {
            ListenAppConfig.Preference.RECURRING_STATUS_ON.setValue(false);
        }
    }

    /**
     * Keeps the LOCATION_SERVICE_STATUS_ON preference and the listener in step with whether the
     * location list has entries.
     */
    private void handleLocationStatus() {
        if (mLocationStatusList != null
                && mLocationStatusList.getStatusCount() > 0) {

            ListenAppConfig.Preference.LOCATION_SERVICE_STATUS_ON.setValue(true);
            activateLocationListener();
        } else {
            ListenAppConfig.Preference.LOCATION_SERVICE_STATUS_ON.setValue(false);
            stopLocationListener();
        }
    }

    private void activateLocationListener() {
        // Sent through LocalBroadcastManager, so only receivers registered in this process for
        // this action get it. The category and command extras select the location listener and
        // START.
        final Intent intent = new Intent("com.realnetworks.listen.services.status.ACTION_COMMAND");
        intent.putExtra("extra_category", StatusConstants.CATEGORY.LOCATION_LISTENER);
        intent.putExtra("extra_command", StatusConstants.COMMAND.START);

        LocalBroadcastManager.getInstance(ListenApp.instance().context()).sendBroadcast(intent);
    }

    private void stopLocationListener() {
        // Same broadcast as activateLocationListener, but with the STOP command.
        final Intent intent = new Intent("com.realnetworks.listen.services.status.ACTION_COMMAND");
        intent.putExtra("extra_category", StatusConstants.CATEGORY.LOCATION_LISTENER);
        intent.putExtra("extra_command", StatusConstants.COMMAND.STOP);

        LocalBroadcastManager.getInstance(ListenApp.instance().context()).sendBroadcast(intent);
    }

    @Override
    public void clearLocationUserOff() {
        // Only user-off markers change, so the list size and the location service flag are left as
        // they are.
        mLocationStatusList.clearUserOff();
        cachingCurrentLocationStatusList();
        notifyStatusListIsChanged();
    }

    @Override
    public void setRingerMode(StatusType type, RingerMode ringerMode) {
        // Null and Unknown are ignored, so a stored mode is never overwritten with an unusable
        // value. The mode is saved as its toString() text, which getRingerMode reads back with
        // RingerMode.parse.
        if (ringerMode == null || ringerMode == RingerMode.Unknown) {
            return;
        }

        // type must be non-null, because a switch on a null enum throws NullPointerException.
        // Types without a slot are ignored.
        switch (type) {
            case Manual:
                Preference.STATUS_SETTING_MANUAL_RINGER_MODE.setValue(ringerMode.toString());
                break;
            case Calendar:
                Preference.STATUS_SETTING_CALENDAR_RINGER_MODE.setValue(ringerMode.toString());
                break;
            case Recurring:
                Preference.STATUS_SETTING_RECURRING_RINGER_MODE.setValue(ringerMode.toString());
                break;
            case Location:
                Preference.STATUS_SETTING_LOCATION_RINGER_MODE.setValue(ringerMode.toString());
                break;
            case Drive:
                Preference.STATUS_SETTING_DRIVE_RINGER_MODE.setValue(ringerMode.toString());
                break;
        }
    }

    @Override
    public RingerMode getRingerMode(StatusType type) {
        // The default is kept when the type has no preference slot or the stored text is empty.
        RingerMode ringerMode = Setting.DEFAULT_RINGER_MODE;

        String ringerModeStr = "";

        switch (type) {
            case Manual:
                ringerModeStr = Preference.STATUS_SETTING_MANUAL_RINGER_MODE.getValue();
                break;
            case Calendar:
                ringerModeStr = Preference.STATUS_SETTING_CALENDAR_RINGER_MODE.getValue();
                break;
            case Recurring:
                ringerModeStr = Preference.STATUS_SETTING_RECURRING_RINGER_MODE.getValue();
                break;
            case Location:
                ringerModeStr = Preference.STATUS_SETTING_LOCATION_RINGER_MODE.getValue();
                break;
            case Drive:
                ringerModeStr = Preference.STATUS_SETTING_DRIVE_RINGER_MODE.getValue();
                break;
        }

        if (!TextUtils.isEmpty(ringerModeStr)) {
            ringerMode = RingerMode.parse(ringerModeStr);

            // On API 23 and later, a stored Silent is downgraded to Vibrate when notification
            // policy access is not granted. The downgrade is written back through setRingerMode,
            // so later reads get Vibrate directly. Below API 23, Silent is returned as stored.
            NotificationManager manager = (NotificationManager) ListenApp.instance().context().getSystemService(Context.NOTIFICATION_SERVICE);
            if(ringerMode ==  RingerMode.Silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(!manager.isNotificationPolicyAccessGranted()){
                    ringerMode = RingerMode.Vibrate;
                    setRingerMode(type, ringerMode);
                }
            }
        }

        return ringerMode;
    }

    @Override
    public void enableAutoSmsReply(StatusType type, boolean enable) {
        // Only the five listed types have a slot; any other type is ignored.
        switch (type) {
            case Manual:
                Preference.STATUS_SETTING_MANUAL_AUTO_SMS_REPLY.setValue(enable);
                break;
            case Calendar:
                Preference.STATUS_SETTING_CALENDAR_AUTO_SMS_REPLY.setValue(enable);
                break;
            case Recurring:
                Preference.STATUS_SETTING_RECURRING_AUTO_SMS_REPLY.setValue(enable);
                break;
            case Location:
                Preference.STATUS_SETTING_LOCATION_AUTO_SMS_REPLY.setValue(enable);
                break;
            case Drive:
                Preference.STATUS_SETTING_DRIVE_AUTO_SMS_REPLY.setValue(enable);
                break;
        }
    }

    @Override
    public boolean isEnabledAutoSmsReply(StatusType type) {
        // Each listed type reads its own preference, passing true. Types outside the switch return
        // false without reading anything.
        boolean enable = false;

        switch (type) {
            case Manual:
                enable = Preference.STATUS_SETTING_MANUAL_AUTO_SMS_REPLY.getValue(true);
                break;
            case Calendar:
                enable = Preference.STATUS_SETTING_CALENDAR_AUTO_SMS_REPLY.getValue(true);
                break;
            case Recurring:
                enable = Preference.STATUS_SETTING_RECURRING_AUTO_SMS_REPLY.getValue(true);
                break;
            case Location:
                enable = Preference.STATUS_SETTING_LOCATION_AUTO_SMS_REPLY.getValue(true);
                break;
            case Drive:
                enable = Preference.STATUS_SETTING_DRIVE_AUTO_SMS_REPLY.getValue(true);
                break;
        }

        return enable;
    }

    @Override
    public void enableAutoSmsReplayExtra(StatusType type, boolean enable) {
        // Only Calendar and Recurring have an extra reply setting. Other types are ignored here
        // and read back as false.
        switch (type) {
            case Calendar:
                Preference.STATUS_SETTING_CALENDAR_AUTO_SMS_REPLY_EXTRA.setValue(enable);
                break;
            case Recurring:
                Preference.STATUS_SETTING_RECURRING_AUTO_SMS_REPLY_EXTRA.setValue(enable);
                break;
        }
    }

    @Override
    public boolean isEnabledAutoSmsReplyExtra(StatusType type) {
        // Mirrors enableAutoSmsReplayExtra: only Calendar and Recurring are read, and other types
        // give false.
        boolean enable = false;

        switch (type) {
            case Calendar:
                enable = Preference.STATUS_SETTING_CALENDAR_AUTO_SMS_REPLY_EXTRA.getValue(true);
                break;
            case Recurring:
                enable = Preference.STATUS_SETTING_RECURRING_AUTO_SMS_REPLY_EXTRA.getValue(true);
                break;
        }

        return enable;
    }

    @Override
    public void enableAutoSmsResponse(StatusType type, boolean enable) {
        // Same per-type slots as the auto-reply setting, but stored under separate response
        // preferences.
        switch (type) {
            case Manual:
                Preference.STATUS_SETTING_MANUAL_AUTO_SMS_RESPONSE.setValue(enable);
                break;
            case Calendar:
                Preference.STATUS_SETTING_CALENDAR_AUTO_SMS_RESPONSE.setValue(enable);
                break;
            case Recurring:
                Preference.STATUS_SETTING_RECURRING_AUTO_SMS_RESPONSE.setValue(enable);
                break;
            case Location:
                Preference.STATUS_SETTING_LOCATION_AUTO_SMS_RESPONSE.setValue(enable);
                break;
            case Drive:
                Preference.STATUS_SETTING_DRIVE_AUTO_SMS_RESPONSE.setValue(enable);
                break;
        }
    }

    @Override
    public boolean isEnabledAutoSmsResponse(StatusType type) {
        boolean enable = false;

        switch (type) {
            case Manual:
                enable = Preference.STATUS_SETTING_MANUAL_AUTO_SMS_RESPONSE.getValue(true);
                break;
            case Calendar:
                enable = Preference.STATUS_SETTING_CALENDAR_AUTO_SMS_RESPONSE.getValue(true);
                break;
            case Recurring:
                enable = Preference.STATUS_SETTING_RECURRING_AUTO_SMS_RESPONSE.getValue(true);
                break;
            case Location:
                enable = Preference.STATUS_SETTING_LOCATION_AUTO_SMS_RESPONSE.getValue(true);
                break;
            case Drive:
                enable = Preference.STATUS_SETTING_DRIVE_AUTO_SMS_RESPONSE.getValue(true);
                break;
        }

        return enable;
    }

    @Override
    public void enableAutoSmsResponseExtra(StatusType type, boolean enable) {
        // Like the reply extra, only Calendar and Recurring have a slot.
        switch (type) {
            case Calendar:
                Preference.STATUS_SETTING_CALENDAR_AUTO_SMS_RESPONSE_EXTRA.setValue(enable);
                break;
            case Recurring:
                Preference.STATUS_SETTING_RECURRING_AUTO_SMS_RESPONSE_EXTRA.setValue(enable);
                break;
        }
    }

    @Override
    public boolean isEnabledAutoSmsResponseExtra(StatusType type) {
        boolean enable = false;

        switch (type) {
            case Calendar:
                enable = Preference.STATUS_SETTING_CALENDAR_AUTO_SMS_RESPONSE_EXTRA.getValue(true);
                break;
            case Recurring:
                enable = Preference.STATUS_SETTING_RECURRING_AUTO_SMS_RESPONSE_EXTRA.getValue(true);
                break;
        }

        return enable;
    }

    @Override
    public void setSmsReplyMsg(StatusType type, String msg) {
        // A null message is ignored, so clearing a message needs a non-null value.
        if (msg == null) return;

        switch (type) {

            case Manual:
                Preference.STATUS_SETTING_MANUAL_SMS_REPLY_MSG.setValue(msg);
                break;
            case Calendar:
                Preference.STATUS_SETTING_CALENDAR_SMS_REPLY_MSG.setValue(msg);
                break;
            case Recurring:
                Preference.STATUS_SETTING_RECURRING_SMS_REPLY_MSG.setValue(msg);
                break;
            case Location:
                Preference.STATUS_SETTING_LOCATION_SMS_REPLY_MSG.setValue(msg);
                break;
            case Drive:
                Preference.STATUS_SETTING_DRIVE_SMS_REPLY_MSG.setValue(msg);
                break;
        }
    }

    @Override
    public String getSmsReplyMsg(StatusType type) {
        // Types outside the switch return the initial value without reading preferences.
        String msg = "";

        switch (type) {
            case Manual:
                msg = Preference.STATUS_SETTING_MANUAL_SMS_REPLY_MSG.getValue();
                break;
            case Calendar:
                msg = Preference.STATUS_SETTING_CALENDAR_SMS_REPLY_MSG.getValue();
                break;
            case Recurring:
                msg = Preference.STATUS_SETTING_RECURRING_SMS_REPLY_MSG.getValue();
                break;
            case Location:
                msg = Preference.STATUS_SETTING_LOCATION_SMS_REPLY_MSG.getValue();
                break;
            case Drive:
                msg = Preference.STATUS_SETTING_DRIVE_SMS_REPLY_MSG.getValue();
                break;
        }

        return msg;
    }

    @Override
    public void setSmsResponseMsg(StatusType type, String msg) {
        // Same null guard and per-type slots as setSmsReplyMsg, but for response messages.
        if (msg == null) return;

        switch (type) {
            case Manual:
                Preference.STATUS_SETTING_MANUAL_SMS_RESPONSE_MSG.setValue(msg);
                break;
            case Calendar:
                Preference.STATUS_SETTING_CALENDAR_SMS_RESPONSE_MSG.setValue(msg);
                break;
            case Recurring:
                Preference.STATUS_SETTING_RECURRING_SMS_RESPONSE_MSG.setValue(msg);
                break;
            case Location:
                Preference.STATUS_SETTING_LOCATION_SMS_RESPONSE_MSG.setValue(msg);
                break;
            case Drive:
                Preference.STATUS_SETTING_DRIVE_SMS_RESPONSE_MSG.setValue(msg);
                break;
        }
    }

    @Override
    public String getSmsResponseMsg(StatusType type) {
        String msg = "";

        switch (type) {
            case Manual:
                msg = Preference.STATUS_SETTING_MANUAL_SMS_RESPONSE_MSG.getValue();
                break;
            case Calendar:
                msg = Preference.STATUS_SETTING_CALENDAR_SMS_RESPONSE_MSG.getValue();
                break;
            case Recurring:
                msg = Preference.STATUS_SETTING_RECURRING_SMS_RESPONSE_MSG.getValue();
                break;
            case Location:
                msg = Preference.STATUS_SETTING_LOCATION_SMS_RESPONSE_MSG.getValue();
                break;
            case Drive:
                msg = Preference.STATUS_SETTING_DRIVE_SMS_RESPONSE_MSG.getValue();
                break;
        }

        return msg;
    }

    @Override
    public boolean registerStatusListObserver(IStatusListObserver observer) {
        // Rejects null and duplicates by returning false, so each observer is notified at most
        // once per change.
        if (observer == null) {
            return false;
        }

        if (mStatusListObservers.contains(observer)) {
            return false;
        }

        mStatusListObservers.add(observer);
        return true;
    }

    @Override
    public boolean unregisterStatusListObserver(IStatusListObserver observer) {
        if (observer == null) {
            return false;
        }

        // Returns false when the observer was never registered, which lets callers tell a no-op
        // from a removal.
        if (!mStatusListObservers.contains(observer)) {
            return false;
        }

        mStatusListObservers.remove(observer);
        return true;
    }

    @Override
    public boolean registerActiveStatusObserver(IActiveStatusObserver observer) {
        // Same null and duplicate rules as the list observer registration.
        if (observer == null) {
            return false;
        }

        if (mActiveStatusObservers.contains(observer)) {
            return false;
        }

        mActiveStatusObservers.add(observer);
        return true;
    }

    @Override
    public boolean unregisterActiveStatusObserver(IActiveStatusObserver observer) {
        // Same semantics as unregisterStatusListObserver, applied to active-status observers.
        if (observer == null) {
            return false;
        }

        if (!mActiveStatusObservers.contains(observer)) {
            return false;
        }

        mActiveStatusObservers.remove(observer);
        return true;
    }

    //// IStatusManagerController

    @Override
    public void registerActiveStatus(String tag, IActiveStatus activeStatus) {
        // Refuses null statuses and tags that TextUtils.isEmpty reports as empty, which covers
        // null. A repeated tag overwrites the previous entry.
        if (activeStatus == null) {
            return;
        }

        if (TextUtils.isEmpty(tag)) {
            return;
        }

        mActiveStatusMap.put(tag, activeStatus);
    }

    @Override
    public void addCalendarStatus(CalendarStatus calendarStatus) {
        // No open-state check is made: calendar entries are accepted and cached even while CLOSED,
        // and observers are not notified.
        if (calendarStatus == null) {
            return;
        }

        mCalendarStatusList.addStatus(calendarStatus);

        cachingCurrentCalendarStatusList();
    }

    @Override
    public void resetCalendarStatusList() {
        // Empties the calendar list and writes the empty list to the cache, again without
        // notifying observers.
        mCalendarStatusList.removeAllStatus();

        cachingCurrentCalendarStatusList();
    }

    @Override
    public void addStatusToStatusList(IStatus status) {
        // Adds to the main list in memory only. Unlike addStatus, there is no cache write, no
        // notification and no open-state check.
        if (status == null) {
            return;
        }

        mStatusList.addStatus(status);
    }

    @Override
    public IActiveStatus getRegisteredActiveStatus(String tag) {
        // Empty tags are never stored, so looking one up yields null.
        if (mActiveStatusMap.containsKey(tag)) {
            return mActiveStatusMap.get(tag);
        }

        return null;
    }

    @Override
    public void open(IStatusCache statusCache) {
        UiUtils.log(TAG, "open() cache = " + statusCache);
        // Ignored when already open or when no cache is given. In the second case the manager
        // stays CLOSED.
        if (isOpen()) {
            return;
        }

        if (statusCache == null) {
            return;
        }

        // Order matters. The cache is stored first, so the copy steps read from it. Lists and the
        // active status load before the expiry check. The turn-off alarm is scheduled only for an
        // active status that survives the check. The state becomes OPEN before observers are told.
        saveCache(statusCache);
        copyStatusListFromCache();
        copyCalendarStatusListFromCache();
        copyRecurringStatusListFromCache();
        copyLocationStatusListFromCache();
        copyActiveStatusFromCache();
        makeActiveStatusIsValid();
        scheduleToTurnOffActiveStatus();
        setState(StatusManagerState.OPEN);
        notifyStatusListIsChanged();
        notifyActiveStatusIsChanged();
    }

    private void saveCache(IStatusCache cache) {
        if (cache != null) {
            mStatusCache = cache;
        }
    }

    private void copyStatusListFromCache() {
        if (mStatusCache == null) {
            return;
        }

        // When the cache returns null, the in-memory list is kept, so a missing cached list leaves
        // the initial empty list in place. The three copy steps below follow the same rule.
        IStatusList statusList = mStatusCache.getStatusList();
        if (statusList == null) {
            return;
        }

        // Stores clone() of the cached list rather than the cached reference.
        mStatusList = statusList.clone();
    }

    private void copyCalendarStatusListFromCache() {
        if (mStatusCache == null) {
            return;
        }

        ICalendarStatusList calendarStatusList = mStatusCache.getCalendarStatusList();
        if (calendarStatusList == null) {
            return;
        }

        mCalendarStatusList = calendarStatusList.clone();
    }

    private void copyRecurringStatusListFromCache() {
        if (mStatusCache == null) {
            return;
        }

        IRecurringStatusList recurringStatusList = mStatusCache.getRecurringStatusList();
        if (recurringStatusList == null) {
            return;
        }

        mRecurringStatusList = recurringStatusList.clone();
    }

    private void copyLocationStatusListFromCache() {
        if (mStatusCache == null) {
            return;
        }

        ILocationStatusList locationStatusList = mStatusCache.getLocationStatusList();
        if (locationStatusList == null) {
            return;
        }

        mLocationStatusList = locationStatusList.clone();
    }

    private void copyActiveStatusFromCache() {
        if (mStatusCache == null) {
            return;
        }

        // Unlike the lists, the active status is taken exactly as returned, including null.
        mActiveStatus = mStatusCache.getActiveStatus();
    }

    private void makeActiveStatusIsValid() {
        if (mActiveStatus == null) {
            return;
        }

        // Drops an active status whose remaining time is zero or negative, and caches the null.
        // For example, a 30-minute status activated 45 minutes before opening is cleared here
        // rather than scheduled.
        if (mActiveStatus.getRemainingTime().inSeconds() <= 0) {
            mActiveStatus = null;
            cachingCurrentActiveStatus();
        }
    }

    @Override
    public void close() {
        UiUtils.log(TAG, "close() mActiveStatus = " + mActiveStatus);
        if (isClosed()) {
            return;
        }

        // Only the active status and the main status list are cleared. The calendar, recurring and
        // location lists, the cache contents and the tag map stay as they are. A turn-off alarm
        // that fires afterwards finds no active status and returns.
        mActiveStatus = null;
        mStatusList.removeAllStatus();
        setState(StatusManagerState.CLOSED);
        notifyStatusListIsChanged();
        notifyActiveStatusIsChanged();
    }

    @Override
    public boolean updateStatus(IStatus status, StatusType statusType) {
        UiUtils.log(TAG, "updateStatus() status = " + status);
        if (isClosed()) {
            return false;
        }

        if (status == null) {
            return false;
        }

        // Returns false when the manager is closed, when the argument is null, or when the status
        // is not in the main list.
        int index = mStatusList.indexOfStatus(status);
        if (index == -1) {
            return false;
        }

        // Only the duration is copied onto the stored entry; no other field of the argument is
        // applied.
        mStatusList.getStatus(index).setDuration(status.getDurationInMin());

        cachingCurrentStatusList();
        notifyStatusListIsChanged();
        return true;
    }

    @Override
    public boolean activateStatus(IStatus status, StatusType statusType) {
        UiUtils.log(TAG, "activateStatus() status = " + status);
        if (isClosed()) {
            return false;
        }

        if (status == null) {
            return false;
        }

        // statusType must be non-null, because a switch on a null enum throws
        // NullPointerException.
        switch (statusType) {
            case Calendar:
            case Recurring:
            case Location:
            case Drive:
                // Every status type except manual is added to the status list.
                mStatusList.addStatus(status);
                break;
        }

        // The activation time is the current clock, and scheduleToTurnOffActiveStatus adds the
        // duration to it. Both the active status and the list are cached before the alarm is set
        // and observers are told.
        mActiveStatus = ActiveStatus.create(status, new Date(), statusType);
        cachingCurrentActiveStatus();
        cachingCurrentStatusList();
        scheduleToTurnOffActiveStatus();
        notifyActiveStatusIsChanged();
        notifyStatusListIsChanged();
        return true;
    }

    @Override
    public boolean deactivateStatus(IActiveStatus activeStatus) {
        UiUtils.log(TAG, "deactivateStatus() activeStatus = " + activeStatus) ;
        if (isClosed()) {
            return false;
        }

        // Only the argument's nullness is checked. Whatever status is active gets cleared, not
        // necessarily the one passed in.
        if (activeStatus == null) {
            return false;
        }

        mActiveStatus = null;

        // The pending turn-off alarm is cancelled so that it cannot fire for a status that is
        // already gone.
        cancelActiveStatusTurnOffCheck();

        cachingCurrentActiveStatus();
        // Only active-status observers are notified; the status list is untouched.
        notifyActiveStatusIsChanged();
        return true;
    }

    @Override
    public boolean updateStatusList(IStatusList statusList) {
        UiUtils.log(TAG, "updateStatusList() statusList = " + statusList);
        if (isClosed()) {
            return false;
        }

        if (statusList == null) {
            return false;
        }

        // Replaces the whole main list with clone() of the argument.
        mStatusList = statusList.clone();

        cachingCurrentStatusList();
        notifyStatusListIsChanged();
        return true;
    }

    @Override
    public boolean updateRecurringStatusList(IRecurringStatusList recurringStatusList) {
        UiUtils.log(TAG, "updateRecurringStatusList() statusList = " + recurringStatusList);
        if (isClosed()) {
            return false;
        }

        if (recurringStatusList == null) {
            return false;
        }

        mRecurringStatusList = recurringStatusList.clone();

        // Caches through cachingCurrentRecurringStatusList, which also refreshes
        // RECURRING_STATUS_ON.
        cachingCurrentRecurringStatusList();
        notifyStatusListIsChanged();
        return true;
    }

    @Override
    public boolean updateActivateStatus(IActiveStatus activeStatus) {
        UiUtils.log(TAG, "updateActivateStatus() activeStatus = " + activeStatus);
        if (isClosed()) {
            return false;
        }

        if (activeStatus == null) {
            return false;
        }

        // Rebuilds the active status from the freshest matching entry so that its duration
        // reflects the time left. The original activation time is kept.
        StatusType statusType = activeStatus.getStatusType();
        IStatus currentStatus = activeStatus.getStatus();
        // activeStatus.getStatus() must be non-null, because getRbtId is called on it
        // unconditionally.
        String rbtId = currentStatus.getRbtId();

        IStatus updatedStatus = null;
        // Lookup depends on the type. Calendar searches by the current time, Recurring by the
        // original activation time, and Location by the last known device location plus the rbt
        // id. Manual and Drive leave updatedStatus null.
        switch (statusType) {

            case Calendar:
                if(mCalendarStatusList != null){
                    Date now = new Date();
                    updatedStatus = mCalendarStatusList.findStatusByTime(now.getTime());
                }
                break;

            case Recurring:
                if(mRecurringStatusList != null){
                    updatedStatus = mRecurringStatusList.findStatusByActivatedTime(
                            activeStatus.getActivatedTime()
                    );
                }
                break;

            case Location:
                if(mLocationStatusList != null){
                    updatedStatus = mLocationStatusList.findStatusForActiveStatus(
                            UiUtils.getLastKnownLocation(ListenApp.instance().context()),
                            rbtId
                    );
                }
                break;
        }

        if (mStatusList != null) {
            // The main list is searched using the rbt id as the status id. A typed match wins and
            // takes the list entry's duration when one exists. Otherwise the list entry is used,
            // which may be null.
            currentStatus = mStatusList.findStatusById(activeStatus.getStatus().getRbtId());
            if (updatedStatus != null) {
                if (currentStatus != null) {
                    updatedStatus.setDuration(currentStatus.getDurationInMin());
                }
                currentStatus = updatedStatus;
            }
        } else {
            currentStatus = updatedStatus;
        }

        // When no status is found anywhere, the passed active status is stored unchanged.
        if (currentStatus != null) {

            Date activatedTime = activeStatus.getActivatedTime();
            // Computes the remaining minutes. For example, a 90-minute status activated at 10:00
            // and checked at 10:30 ends at 11:30, giving 60 minutes. Integer division drops
            // partial minutes, so 59.9 becomes 59.
            long endTime = activatedTime.getTime() + (currentStatus.getDurationInMin() * 60 * 1000);
            long now = new Date().getTime();

            int convertedDurationInMin = (int) (endTime - now) / (60 * 1000);
            UiUtils.log(TAG, "activatedTime = " + activatedTime
                    + " status.getDurationInMin() = " + currentStatus.getDurationInMin()
            + " convertedDurationInMin = " + convertedDurationInMin);

            // Sets to 1 minimum in case of zero duration,
            // it means that the current active status was supposed to be expired.
            currentStatus.setDuration((convertedDurationInMin < 1) ? 1 : convertedDurationInMin);
            mActiveStatus = ActiveStatus.create(
                    currentStatus,
                    activeStatus.getActivatedTime(),
                    statusType
            );
        } else {
            mActiveStatus = activeStatus;
        }


        // Both pieces are cached and the alarm is rescheduled from the rebuilt status before
        // observers hear of the change.
        cachingCurrentActiveStatus();
        cachingCurrentStatusList();
        scheduleToTurnOffActiveStatus();
        notifyActiveStatusIsChanged();
        notifyStatusListIsChanged();
        return true;
    }

    @Override
    public boolean addStatus(IStatus status) {
        UiUtils.log(TAG, "addStatus() status = " + status);
        if (isClosed()) {
            return false;
        }

        if (status == null) {
            return false;
        }
        // Appends to the main list, then caches and notifies. addStatusToStatusList does neither.
        mStatusList.addStatus(status);

        cachingCurrentStatusList();
        notifyStatusListIsChanged();
        return true;
    }

    @Override
    public boolean removeStatusById(String statusId) {
        UiUtils.log(TAG, "removeStatusById() statusId = " + statusId);
        if (isClosed()) {
            return false;
        }

        // The status must be in the main list; otherwise nothing changes and false is returned.
        IStatus status = mStatusList.findStatusById(statusId);
        if (status == null) {
            return false;
        }

        if (mActiveStatus != null) {
            // When the status being removed is the active one, compared with isEqual, it is
            // deactivated first. That cancels its alarm and caches the null before the list entry
            // is removed.
            if (mActiveStatus.getStatus().isEqual(status)) {
                deactivateStatus(mActiveStatus);
            }
        }

        return removeStatusByIdAndUpdate(statusId);
    }

    @Override
    public boolean createRecurringStatus(IRecurringStatus recurringStatus) {
        // No open-state check and no observer notification. The argument must be non-null, because
        // its id is logged before anything else.
        UiUtils.log(TAG, "createRecurringStatus() RecurringStatusId = " + recurringStatus.getRecurringStatusId());
        mRecurringStatusList.addStatus(recurringStatus);
        cachingCurrentRecurringStatusList();
        return true;
    }

    @Override
    public boolean updateRecurringStatus(IRecurringStatus recurringStatus) {
        UiUtils.log(TAG, "updateRecurringStatus() RecurringStatusId = " + recurringStatus.getRecurringStatusId());
        // Uses the same replace-and-restore-position steps as updateLocationStatus, removing by
        // the recurring status id. Returns false when indexOfStatus finds nothing.
        int targetIndex = mRecurringStatusList.indexOfStatus(recurringStatus);

        if(targetIndex == -1) {
            return false;
        }

        mRecurringStatusList.removeStatusById(recurringStatus.getRecurringStatusId());
        mRecurringStatusList.addStatus(recurringStatus);
        if(mRecurringStatusList.getStatusCount() - 1 != targetIndex){
            mRecurringStatusList.changeOrder(mRecurringStatusList.getStatusCount() - 1, targetIndex);
        }

        cachingCurrentRecurringStatusList();
        return true;
    }

    @Override
    public boolean deleteRecurringStatus(IRecurringStatus recurringStatus) {
        UiUtils.log(TAG, "deleteRecurringStatus() statusId = " + recurringStatus.getRecurringStatusId());
        // Returns true whether or not an entry with that id existed.
        mRecurringStatusList.removeStatusById(recurringStatus.getRecurringStatusId());
        cachingCurrentRecurringStatusList();
        return true;
    }

    private boolean removeStatusByIdAndUpdate(String statusId) {
        // Shared tail of removeStatusById. It returns false when the list reports nothing removed;
        // otherwise it caches and notifies.
        if (!mStatusList.removeStatusById(statusId)) {
            return false;
        }

        cachingCurrentStatusList();
        notifyStatusListIsChanged();
        return true;
    }

    private void cachingCurrentStatusList() {
        if (mStatusCache == null) {
            return;
        }

        mStatusCache.putStatusList(mStatusList);
    }

    private void cachingCurrentRecurringStatusList() {
        if (mStatusCache == null) {
            return;
        }
        // The recurring flag update sits inside the cache guard, so with no cache the flag is not
        // refreshed either.
        handleRecurringStatus();
        mStatusCache.putRecurringStatusList(mRecurringStatusList);
    }

    private void cachingCurrentLocationStatusList() {
        if (mStatusCache == null) {
            return;
        }

        mStatusCache.putLocationStatusList(mLocationStatusList);
    }

    private void cachingCurrentCalendarStatusList() {
        if (mStatusCache == null) {
            return;
        }

        mStatusCache.putCalendarStatusList(mCalendarStatusList);
    }

    private void cachingCurrentActiveStatus() {
        if (mStatusCache == null) {
            return;
        }

        // Also called with null to record that nothing is active.
        mStatusCache.putActiveStatus(mActiveStatus);
    }

    private void cancelActiveStatusTurnOffCheck() {
        // Does nothing when no alarm was ever set. The stored handle is kept after cancelling.
        if (mManualStatusAlarmIntent != null) {
            ManualStatusAlarm.cancel(mManualStatusAlarmIntent);
        }
    }

    private void scheduleToTurnOffActiveStatus() {
        if (mActiveStatus == null) {
            return;
        }

        // Any earlier alarm is cancelled before the keep-on test, so switching to a keep-on status
        // also drops the old turn-off.
        cancelActiveStatusTurnOffCheck();

        if (mActiveStatus.keepOn()) {
            return;
        }

        int durationInMin = mActiveStatus.getStatus().getDurationInMin();
        long activatedTime = mActiveStatus.getActivatedTime().getTime();
        // End time is in epoch milliseconds. For example, a 30-minute status activated at time t
        // ends at t + 1,800,000.
        long endTime = activatedTime + (durationInMin * 60 * 1000);
        UiUtils.log(TAG, "scheduleToTurnOffActiveStatus() mActiveStatus = " + mActiveStatus
                + " activatedTime = " + activatedTime
                + " duration(min) = " + durationInMin + " endTime = " + endTime);

        // The alarm callback clears whatever status is active when it fires.
        ManualStatusAlarm.AlarmCallback callback = new ManualStatusAlarm.AlarmCallback() {
            @Override
            public void onFinished() {
                turnOffActiveStatus();
            }
        };
        mManualStatusAlarmIntent = ManualStatusAlarm.set(endTime, callback);
    }

    private void turnOffActiveStatus() {
        UiUtils.log(TAG, "turnOffActiveStatus() mActiveStatus = " + mActiveStatus);
        // Returns early if the status was already cleared, for example by close() or
        // deactivateStatus. Otherwise it clears the active status, caches the null and notifies;
        // the main status list is left alone.
        if (mActiveStatus == null) {
            return;
        }

        mActiveStatus = null;
        cachingCurrentActiveStatus();
        notifyActiveStatusIsChanged();
    }

    @Override
    public boolean checkRbtIsInUse(IRbt rbt) {
        // Checks location statuses, then recurring ones, then the status selected in the calendar
        // controller. Returns true at the first entry whose rbt isEqual to the argument.
        if(mLocationStatusList != null && mLocationStatusList.getStatusCount() >= 1){
            for(ILocationStatus status : mLocationStatusList){
                if(status.getRbt().isEqual(rbt)){
                    return true;
                }
            }
        }
        if( mRecurringStatusList != null &&mRecurringStatusList.getStatusCount() >= 1){
            for(IRecurringStatus status : mRecurringStatusList){
                if(status.getRbt().isEqual(rbt)){
                    return true;
                }
            }
        }
        StatusCalendarController controller = StatusCalendarController.getInstance();

        // The controller, its selected status and that status's rbt are each null-checked before
        // comparing; any null yields false.
        if(controller != null && controller.getSelectedStatus() != null && controller.getSelectedStatus().getRbt() != null){
            if(controller.getSelectedStatus().getRbt().isEqual(rbt)){
                return true;           }        }
        return false;
    }
}
