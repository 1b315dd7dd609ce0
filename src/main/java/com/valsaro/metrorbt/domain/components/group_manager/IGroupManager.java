/*
 * Contract for a user's groups. It covers lookups by group id, checks on whether a tone or phone
 * number is already in use, and fixed limits. It also covers create, update and delete requests
 * that report through a callback, plus an updateGroup overload without one and restoreData for
 * reloading saved state.
 */
package com.valsaro.metrorbt.domain.components.group_manager;

import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;

import java.util.List;

public interface IGroupManager {
    List<IGroup> getGroupList();
    String getGroupName(String groudId);
    IRbt getAssignedRbt(String groudId);
    IRbtList getAssignedRbtList(String groudId);
    boolean checkRbtIsInUse(IRbt rbt);
    IPeopleList getPeopleList(String groupId);
    boolean isPeopleRegistered(String phoneNumber);
    IGroup getGroup(String groudId);
    void createGroup(IGroup group, IGroupManagerCallback callback);
    void updateGroup(IGroup group, IGroupManagerCallback callback);
    void updateGroup(IGroup group);
    void deleteGroup(IGroup group, IGroupManagerCallback callback);
    void restoreData();
    int getMaxCount();
    int getMaxPeopleCount();
}
