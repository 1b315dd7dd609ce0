/*
 * Combines the account, store, slot, status, group and common cache views into one contract, and
 * adds avatar storage, copying from another cache and clearing of personal data.
 */
package com.valsaro.metrorbt.domain.components.data_cache;

import com.valsaro.metrorbt.domain.components.authentication.IAccountCache;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupCache;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotCache;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusCache;
import com.valsaro.metrorbt.domain.components.store.IStoreCache;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;

public interface IDataCache extends
        IAccountCache,
        IStoreCache,
        ISlotCache,
        IStatusCache,
        IDataCacheCommon,
        IGroupCache{

    /**
     * Reports whether the copy ran; DataCache returns false only for a null argument and then
     * leaves its own fields untouched.
     */
    boolean copy(IDataCache current);

    void putAvatars(IAvatarList avatars);

    IAvatarList getAvatars();

    void removePersonalInfoCache();
}
