/*
 * Keeps an ordered in-memory list of groups and answers lookups against it. It sends create,
 * update and delete requests to the remote api, applies each successful result to the list, then
 * writes the whole list to the group cache. restoreData loads the list from that cache, and the
 * list stays empty until it runs. Lookups match group ids ignoring case and return empty or null
 * values on a miss instead of throwing. Each request reports back through its callback with the
 * request kind and an error code mapped from the api status.
 */
package com.valsaro.metrorbt.domain.components.group_manager.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.GroupCaller;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.group_manager.GroupManagerError;
import com.valsaro.metrorbt.domain.components.group_manager.GroupManagerRequest;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupCache;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManager;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManagerCallback;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.group.impl.Group;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.persistent.ExceptionKeyIsNotExist;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class GroupManager
    implements IGroupManager
{

    /**
     * Returns null instead of throwing when any dependency is null, so callers must check the
     * result; the private constructor makes this the only way in.
     */
    public static GroupManager create(IListenApi api, ISerializer serializer, IStringPreference phoneNumber, IGroupCache groupCache)
    {
        if (api == null || serializer == null || phoneNumber == null || groupCache == null)
            return null;

        return new GroupManager(api, serializer, phoneNumber, groupCache);
    }

    private GroupManager(IListenApi api, ISerializer serializer, IStringPreference phoneNumber, IGroupCache groupCache)
    {
        this.api = api;
        this.serializer = serializer;
        // The phoneNumber preference is kept as accessToken; its value is read again at each
        // request and sent as the first api argument.
        this.accessToken = phoneNumber;
        this.groupCache = groupCache;

        // Starts empty so lookups work before restoreData runs.
        groupList = new LinkedList<>();
    }

    @Override
    public List<IGroup> getGroupList()
    {
        // Returns the live list, not a copy, so caller edits change managed state without being
        // cached until the next successful request.
        return groupList;
    }

    @Override
    public String getGroupName(String groudId)
    {
        // A null list, an empty id or an unknown group all yield an empty string, never null.
        if ( groupList == null ) return "";
        if ( TextUtils.isEmpty(groudId)) return "";

        IGroup target = findGroupById(groudId);
        if ( target == null ) return "";

        return target.getGroupName();
    }

    @Override
    public IRbt getAssignedRbt(String groudId)
    {
        // Unlike the neighbouring lookups, a miss here yields an empty Rbt from Rbt.createEmpty
        // rather than null.
        if ( groupList == null ) return Rbt.createEmpty();
        if ( TextUtils.isEmpty( groudId ) ) return Rbt.createEmpty();

        IGroup target = findGroupById(groudId);
        if ( target == null ) return Rbt.createEmpty();

        return target.getAssignedRbt();
    }

    @Override
    public IRbtList getAssignedRbtList(String groudId)
    {
        // A miss returns null, so callers must null-check.
        if ( groupList == null ) return null;
        if ( TextUtils.isEmpty(groudId) ) return null;

        IGroup target = findGroupById(groudId);
        if ( target == null ) return null;

        return target.getAssignedRbtList();
    }

    @Override
    public boolean checkRbtIsInUse(IRbt rbt)
    {
        if (rbt == null) return false;

        // Scans the plain, status and Ugc tone lists of every group; any exception during the scan
        // is printed and counts as not in use.
        try {
            if (groupList == null) return false;

            if (groupList.size() <= 0) return false;

            for (IGroup group : groupList) {
                for (IRbt item : group.getAssignedRbtList()) {
                    if (item.isEqual(rbt)) return true;
                }

                for (IRbt item : group.getAssignedStatusRbtList()) {
                    if (item.isEqual(rbt)) return true;
                }

                for (IRbt item : group.getAssignedUgcRbtList()) {
                    if (item.isEqual(rbt)) return true;
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public IPeopleList getPeopleList(String groupId)
    {
        if ( groupList == null ) return null;
        if ( TextUtils.isEmpty(groupId) ) return null;

        IGroup target = findGroupById(groupId);
        if ( target == null ) return null;

        return target.getPeopleList();
    }

    @Override
    public boolean isPeopleRegistered(final String phoneNumber)
    {
        if ( TextUtils.isEmpty(phoneNumber)) return false;

        //sanitize input phonenumber (just in case..)
        String cleanPhoneNumber = PhoneUtil.get00RemovedPhoneNumber(phoneNumber);

        // Compares the normalized number, ignoring case, with every person in every group; a match
        // returns true without consulting slots.
        for ( IGroup group : groupList ) {
            IPeopleList people = group.getPeopleList();

            for ( IPeople person : people ) {
                String eachPhone = person.getPhoneNumber();

                if ( eachPhone.equalsIgnoreCase(cleanPhoneNumber) ) return true;
            }
        }

        // When no group holds the number, falls back to the slot list of the app-wide slot
        // manager; a missing manager or slot list gives false.
        ISlotManager slotManager = ListenApp.instance().slotManager();
        if (slotManager != null) {
            ISlotList slotList = slotManager.getSlots();
            if (slotList != null) {
                return slotList.findSlotByPhoneNumber(cleanPhoneNumber) != null;
            }
        }
        return false;
    }

    @Override
    public IGroup getGroup(String groudId)
    {
        // Each miss returns a new empty Group rather than null.
        if ( groupList == null ) return new Group();
        if ( TextUtils.isEmpty(groudId)) return new Group();

        // Edits to the returned copy leave the stored group untouched; they reach the list only
        // through updateGroup.
        IGroup target = findGroupById(groudId);
        if ( target == null ) return new Group();

        // returns cloned object ..
        return target.clone();
    }

    @Override
    public void createGroup(IGroup group, final IGroupManagerCallback callback)
    {
        // Validation failures are reported through the callback before any api call is made.
        if ( !checkParameters(group, callback, GroupManagerRequest.CREATE) ) return;

        // Only the ids of the three tone lists are sent; people are sent as GroupCaller entries.
        List<String> assignRbt = group.getAssignedRbtList().getRbtIdList();
        List<String> assignStatusRbt = group.getAssignedStatusRbtList().getRbtIdList();
        List<String> assignUgcRbt = group.getAssignedUgcRbtList().getRbtIdList();
        api.createGroup(accessToken.getValue(), group.getGroupName(), buildGroupCallerList(group.getPeopleList()), assignRbt,
            group.isShuffleActivated(), assignStatusRbt, group.isShuffleStatusToneActivated(),
            assignUgcRbt, group.isShuffleUgcToneActivated(),
            new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(ListenApiStatus status, JSONObject jsonObject) {

                // On DONE, the response's result object is read into a new group, which is
                // appended to the end of the list before the list is cached.
                if ( status == ListenApiStatus.DONE ) {
                    try {
                        // create group object from returned data
                        IStructuredStorage structure = new StructuredStorageJSON(jsonObject);
                        // NONE is still reported when the result key is absent or the serializer
                        // returns null; the list is then unchanged.
                        if (structure.isExist("result")) {
                            IStructuredStorage groupData = structure.getStructure("result");
                            IGroup group = serializer.readGroup(groupData);
                            if (group != null) {
                                groupList.add(group);
                                cacheGroup();
                            }
                        }
                        callback.onComplete(GroupManagerRequest.CREATE, GroupManagerError.NONE);
                    } catch (ExceptionKeyIsNotExist exception) {
                        // A missing key while reading the response is reported as UNKNOWN, and
                        // nothing is added.
                        callback.onComplete(GroupManagerRequest.CREATE, GroupManagerError.UNKNOWN);
                    }
                } else if ( status == ListenApiStatus.ERROR_MISSING_PARAMS) {
                    // All three requests share this mapping: ERROR_MISSING_PARAMS becomes
                    // INVALID_PARAMETER, network or server connection errors become
                    // CAN_NOT_CONNECT_TO_SERVER, and any other status becomes UNKNOWN.
                    callback.onComplete(GroupManagerRequest.CREATE, GroupManagerError.INVALID_PARAMETER);
                } else if ( ( status == ListenApiStatus.ERROR_NETWORK )
                    || ( status == ListenApiStatus.ERROR_SERVER_CONNECTION )) {
                    callback.onComplete(GroupManagerRequest.CREATE, GroupManagerError.CAN_NOT_CONNECT_TO_SERVER);
                } else {
                    callback.onComplete(GroupManagerRequest.CREATE, GroupManagerError.UNKNOWN);
                }
            }
        });
    }

    private List<GroupCaller> buildGroupCallerList(IPeopleList peopleList)
    {
        // A missing or empty people list gives null rather than an empty list; each person becomes
        // one caller, with its msisdn set from the phone number.
        if ( peopleList == null || peopleList.getPeopleCount() <= 0 ) return null;

        List<GroupCaller> result = new ArrayList<>();

        for ( IPeople people : peopleList ) {
            GroupCaller caller = new GroupCaller();
            caller.setMsisdn(people.getPhoneNumber());
            caller.setName(people.getName());

            result.add(caller);
        }
        return result;
    }

    @Override
    public void deleteGroup(final IGroup group, final IGroupManagerCallback callback)
    {
        // Only a null group is rejected here; the checks in checkParameters are not applied to
        // deletes.
        if ( group == null ) {
            if ( callback != null ) callback.onComplete(GroupManagerRequest.DELETE, GroupManagerError.INVALID_PARAMETER);
            return;
        }

        // The server request carries only the group id.
        api.deleteGroup(accessToken.getValue(), group.getId(), new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(ListenApiStatus status, JSONObject jsonObject) {
                if (status == ListenApiStatus.DONE) {
                    // Looks the id up again in the current list; if no stored group matches,
                    // remove receives null and the list stays as it was, yet it is still cached
                    // and NONE is reported.
                    IGroup itemNeedToBeRemoved = findGroupById(group.getId());
                    groupList.remove(itemNeedToBeRemoved);
                    cacheGroup();
                    callback.onComplete(GroupManagerRequest.DELETE, GroupManagerError.NONE);
                } else if ( status == ListenApiStatus.ERROR_MISSING_PARAMS) {
                    callback.onComplete(GroupManagerRequest.DELETE, GroupManagerError.INVALID_PARAMETER);
                } else if ( ( status == ListenApiStatus.ERROR_NETWORK )
                    || ( status == ListenApiStatus.ERROR_SERVER_CONNECTION )) {
                    callback.onComplete(GroupManagerRequest.DELETE, GroupManagerError.CAN_NOT_CONNECT_TO_SERVER);
                } else {
                    callback.onComplete(GroupManagerRequest.DELETE, GroupManagerError.UNKNOWN);
                }
            }
        });
    }

    @Override
    public void updateGroup(final IGroup group, final IGroupManagerCallback callback)
    {
        if ( !checkParameters(group, callback, GroupManagerRequest.UPDATE) ) return;

        // The caller's group is changed in place by assignRbt(null) before its id lists are read,
        // and that same object is stored on success.
        group.assignRbt(null);

        List<String> assignRbt = group.getAssignedRbtList().getRbtIdList();
        List<String> assignStatusRbt = group.getAssignedStatusRbtList().getRbtIdList();
        List<String> assignUgcRbt = group.getAssignedUgcRbtList().getRbtIdList();
        api.updateGroup(accessToken.getValue(), group.getId(), group.getGroupName(),
            buildGroupCallerList(group.getPeopleList()), assignRbt,
            group.isShuffleActivated(),
            assignStatusRbt, group.isShuffleStatusToneActivated(),
            assignUgcRbt, group.isShuffleUgcToneActivated(),
            new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(ListenApiStatus status, JSONObject jsonObject) {

                if ( status == ListenApiStatus.DONE ) {
                    // On success the caller's own group object replaces the stored entry with the
                    // same id; nothing is read from the response.
                    updateGroup(group);
                    callback.onComplete(GroupManagerRequest.UPDATE, GroupManagerError.NONE);
                } else if ( status == ListenApiStatus.ERROR_MISSING_PARAMS) {
                    callback.onComplete(GroupManagerRequest.UPDATE, GroupManagerError.INVALID_PARAMETER);
                } else if ( ( status == ListenApiStatus.ERROR_NETWORK )
                    || ( status == ListenApiStatus.ERROR_SERVER_CONNECTION )) {
                    callback.onComplete(GroupManagerRequest.UPDATE, GroupManagerError.CAN_NOT_CONNECT_TO_SERVER);
                } else {
                    callback.onComplete(GroupManagerRequest.UPDATE, GroupManagerError.UNKNOWN);
                }
            }
        });
    }

    @Override
    public void updateGroup(IGroup group) {
        // Example: with list [A, B, C] and a group carrying B's id, B is removed at index 1 and
        // the new group is inserted there, giving [A, B', C]; an unknown id yields -1, so nothing
        // is added or cached.
        int index = getLocationAfterRemovingById(group.getId());
        if ( index < 0 ) return;

        groupList.add(index, group);
        cacheGroup();
    }

    @Override
    public void restoreData()
    {
        // Replaces the in-memory list with whatever the cache returns, dropping any entries that
        // were never cached.
        groupList = groupCache.getGroup();

        // fall back to an empty list when nothing is cached
        if ( groupList == null ) groupList = new LinkedList<>();
    }

    private boolean checkParameters(IGroup group, IGroupManagerCallback callback, GroupManagerRequest request)
    {
        // A null group fails with INVALID_PARAMETER when a callback is present.
        if ( group == null ) {
            if ( callback != null ) callback.onComplete(request, GroupManagerError.INVALID_PARAMETER);
            return false;
        }
        // Without a callback the remaining checks are skipped and the group is accepted.
        if ( callback == null ) return true;
        // Fails only when both the single assigned rbt and the rbt list are null; either one being
        // present passes.
        if ( ( group.getAssignedRbt() == null ) && (group.getAssignedRbtList() == null) ) {
            callback.onComplete(request ,GroupManagerError.INVALID_PARAMETER);
            return false;
        }

        if ( TextUtils.isEmpty(group.getGroupName()) ) {
            callback.onComplete(request , GroupManagerError.INVALID_PARAMETER);
            return false;
        }

        // At least one person is required.
        if ( ( group.getPeopleList() == null) || (group.getPeopleList().getPeopleCount() == 0) ) {
            callback.onComplete(request , GroupManagerError.INVALID_PARAMETER);
            return false;
        }
        return true;
    }

    private void cacheGroup()
    {
        // Writes the entire list each time, so after every successful change the cache holds the
        // full in-memory state.
        groupCache.putGroupList(groupList);
    }

    private IGroup findGroupById(final String id)
    {
        // Returns the first group whose id matches ignoring case; an empty id returns null without
        // scanning.
        if ( TextUtils.isEmpty(id) ) return null;

        for ( IGroup group : groupList ) {
            if ( group.getId().equalsIgnoreCase(id) ) return group;
        }
        return null;
    }

    private int getLocationAfterRemovingById(final String id)
    {
        // Skips null entries and returns the index the matched group held before it was removed,
        // or -1 when nothing matched or the id is empty.
        if ( TextUtils.isEmpty(id) ) return -1;

        IGroup cur;
        for ( int i = 0; i < groupList.size(); i++ ) {
            cur = groupList.get(i);
            if ( cur == null ) continue;

            if ( cur.getId().equalsIgnoreCase(id) ) {
                groupList.remove(cur);
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getMaxCount()
    {
        // Fixed value; nothing in this class reads it.
        return 3;
    }

    @Override
    public int getMaxPeopleCount() {
        return 5;
    }

    /**
     * Api client used for the create, update and delete requests.
     */
    private IListenApi api;
    private IStringPreference accessToken;
    /**
     * Turns the result object of a create response into a group.
     */
    private ISerializer serializer;
    /**
     * Persistent store written by cacheGroup and read by restoreData.
     */
    private IGroupCache groupCache;

    /**
     * Ordered groups held in memory; restoreData replaces the whole list, and the request
     * callbacks add, replace or remove entries.
     */
    private List<IGroup> groupList;
}
