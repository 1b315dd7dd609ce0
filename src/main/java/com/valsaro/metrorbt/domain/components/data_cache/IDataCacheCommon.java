/*
 * Declares the account and latest app version get and put pairs that the full data cache inherits
 * beside its other cache views.
 */
package com.valsaro.metrorbt.domain.components.data_cache;

import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.LatestAppVersion;

public interface IDataCacheCommon {

    IAccount getAccount();

    void putAccount(IAccount accountArg);

    LatestAppVersion getLatestAppVersion();

    void putLatestAppVersion(LatestAppVersion latestAppVersion);
}
