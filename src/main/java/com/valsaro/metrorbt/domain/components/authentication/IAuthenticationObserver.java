/*
 * Receives the three authentication events; observers are added through
 * IAuthenticationCenter.registerObserver.
 */
package com.valsaro.metrorbt.domain.components.authentication;

public interface IAuthenticationObserver
{
    void onReadyToAuthenticate();
    void onAuthenticated();
    void onUnAuthenticated();
}
