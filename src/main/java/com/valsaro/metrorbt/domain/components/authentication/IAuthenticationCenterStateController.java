/*
 * Services available to a state object: switching the current state, reaching the authenticator,
 * API, account, cache, serializer, phone and access-token preference, and notifying observers.
 */
package com.valsaro.metrorbt.domain.components.authentication;

import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;

public interface IAuthenticationCenterStateController
{
    public void changeState(IAuthenticationCenterState state);
    public String getRegion();
    public IAuthenticator getAuthenticator();
    public IAuthenticationApi getAuthApi();
    public IAccount getAccount();
    public IAccountCache getAccountCache();
    public ISerializer getSerializer();
    public IPhone getPhone();
    public IAuthenticationController getAuthenticationController();
    public IStringPreference getAccessTokenPreference();
    /**
     * The three notify methods map one-to-one onto IAuthenticationObserver's three callbacks.
     */
    public void notifyObserversThatAuthenticated();
    public void notifyObserversThatUnauthenticated();
    public void notifyObserversThatReadyToAuthenticate();
    public void clearUserData();
}
