/*
 * Represents the signed-in phase of the authentication state machine. Entering it notifies
 * observers and reports success to the current authenticator, and each later non-null authenticate
 * call reports success again with no network work. Subscribe and PIN requests are answered as
 * invalid through the caller's callback. Unauthenticate moves to UNAUTHENTICATED_STATE, and the
 * other lifecycle calls do nothing. isRbtSubscriber reports false here.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;

public class AUTHENTICATED_STATE extends AuthenticationCenterState {

    public static final String TAG = "AUTHENTICATED_STATE";

    public AUTHENTICATED_STATE() {
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public boolean isAuthenticating() {
        return false;
    }

    @Override
    public boolean isRbtSubscriber() {
        return false;
    }

    @Override
    public void onEnter() {
        // Observers hear of the sign-in before the authenticator's completion callback runs.
        notifyObserversThatAuthenticated();
        notifyAuthenticatorThatAuthenticationHasCompleted();
    }

    @Override
    public void onExit() {
        doNothingInThisMethod();
    }

    @Override
    public boolean authenticate(IAuthenticator authenticator) {

        // A null argument returns false with no notification; otherwise the authenticator held by
        // the base state, not the argument, receives onComplete(true).
        if (authenticator == null) {
            return false;
        }

        notifyAuthenticatorThatAuthenticationHasCompleted();
        return true;
    }

    @Override
    public boolean unauthenticate() {
        // Logging out is always accepted from this state.
        transitionTo_UNAUTHENTICATED_STATE();
        return true;
    }

    @Override
    public void subscribe(String notiId, String serialNumber, IAuthenticationCallback authenticatorCallback) {

        notifyCallerThatThisIsInvalidRequest(authenticatorCallback);
    }

    @Override
    public void resume() {
        doNothingInThisMethod();
    }

    @Override
    public void getPIN(String msisdn, ICarrier carrier, IAuthenticationCallback authenticatorCallback) {
        notifyCallerThatThisIsInvalidRequest(authenticatorCallback);
    }

    @Override
    public void verifyPIN(String msisdn, ICarrier carrier, String regCode, String phoneNumber, boolean isVerificationRequest, String pin, IAuthenticationCallback authenticatorCallback) {
        notifyCallerThatThisIsInvalidRequest(authenticatorCallback);
    }

    @Override
    public void cancel() {
        doNothingInThisMethod();
    }

    @Override
    public void restart(boolean isD2CListenUser) {
        doNothingInThisMethod();
    }

    private void notifyAuthenticatorThatAuthenticationHasCompleted() {
        // The completion goes to the base state's stored authenticator with a fixed true result.
        getAuthenticator().onComplete(true);
    }

    private void transitionTo_UNAUTHENTICATED_STATE() {
        changeState(new UNAUTHENTICATED_STATE());
    }
}
