/*
 * Marker type for the account cache; it adds nothing to IDataCacheCommon.
 */
package com.valsaro.metrorbt.domain.components.authentication;

import com.valsaro.metrorbt.domain.components.data_cache.IDataCacheCommon;

public interface IAccountCache extends IDataCacheCommon
{
}
