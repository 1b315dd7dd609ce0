/*
 * Storage for the group list, read and written as a whole list, extending the common data cache
 * contract.
 */
package com.valsaro.metrorbt.domain.components.group_manager;

import com.valsaro.metrorbt.domain.components.data_cache.IDataCacheCommon;
import com.valsaro.metrorbt.domain.model.group.IGroup;

import java.util.List;

public interface IGroupCache extends IDataCacheCommon {
    List<IGroup> getGroup();
    void putGroupList(List<IGroup> groupList);
}
