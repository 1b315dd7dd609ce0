/*
 * Declares avatar reads and writes: the whole avatar list goes through IIndexedStorage and a
 * single avatar through IStructuredStorage. ISerializer inherits these, so its implementation must
 * supply them.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IAvatarSerializer {

    // MARK: - Reads

    IAvatarList readAvatarList(IIndexedStorage indexedStorage);

    IAvatar readAvatar(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeAvatarList(IAvatarList avatarList, IIndexedStorage indexedStorage);

    boolean writeAvatar(IAvatar avatarMessage, IStructuredStorage structuredStorage);

}
