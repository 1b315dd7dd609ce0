/*
 * Unlike the other list serializers here, the group list is a plain List of IGroup stored in
 * IStructuredStorage, the same storage type as a single group. ISerializer inherits these calls.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

import java.util.List;

public interface IGroupSerializer {

    // MARK: - Reads

    List<IGroup> readGroupList(IStructuredStorage structuredStorage);

    IGroup readGroup(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeGroupList(List<IGroup> groupList, IStructuredStorage structuredStorage);

    boolean writeGroup(IGroup group, IStructuredStorage structuredStorage);

}
