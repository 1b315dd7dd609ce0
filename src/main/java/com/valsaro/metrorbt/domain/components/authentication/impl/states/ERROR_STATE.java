/*
 * Reports a failed authentication and then falls back. On entry it passes the stored error and
 * optional parameter to the authenticator's onError, reports completion with false through
 * onComplete, and then changes to a new UNAUTHENTICATED_STATE. While this state is current,
 * subscribe, getPIN and verifyPIN are answered as invalid requests, the other actions are ignored,
 * and authenticate and unauthenticate return false.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;

/**
 * If some crucial event has occurred, this 'ERROR_STATE' should be made.
 * This state does not do anything - except immediate 'notifying error' to authenticator and falling back to UNAUTHENTICATED_STATE.
 */
public class ERROR_STATE extends AuthenticationCenterState {

    public static final String TAG = "ERROR_STATE";

    private AuthenticationError mError;
    /**
     * Extra detail passed to onError. It is null with the one-argument constructor; the PIN states
     * pass an account, a carrier name string or a detail error object here.
     */
    private Object mParam;

    public ERROR_STATE(AuthenticationError error) {
        mError = error;
        mParam = null;
    }

    public ERROR_STATE(AuthenticationError error, Object param) {
        mError = error;
        mParam = param;
    }

    private void notifyAuthenticatorThatErrorOccured() {
        getAuthenticator().onError(mError, mParam);
    }

    private void notifyAuthenticatorThatAuthenticationHasCompletedWithFailure() {
        getAuthenticator().onComplete(false);
    }

    private void transitionTo_UNAUTHENTICATED_STATE() {
        UNAUTHENTICATED_STATE state = new UNAUTHENTICATED_STATE();
        changeState(state);
    }

    /**
     * The order is fixed. The authenticator hears the error before the failed completion, and the
     * change to UNAUTHENTICATED_STATE comes only after both notifications.
     */
    @Override
    public void onEnter() {
        notifyAuthenticatorThatErrorOccured();
        notifyAuthenticatorThatAuthenticationHasCompletedWithFailure();
        transitionTo_UNAUTHENTICATED_STATE();
    }

    @Override
    public void onExit() {
        doNothingInThisMethod();
    }

    @Override
    public void subscribe(String phoneNumber, String authKey, IAuthenticationCallback subscribeCallback) {
        notifyCallerThatThisIsInvalidRequest(subscribeCallback);
    }

    @Override
    public void resume() {
        doNothingInThisMethod();
    }

    @Override
    public void getPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback requestPINCallback) {
        notifyCallerThatThisIsInvalidRequest(requestPINCallback);
    }

    @Override
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String authKey, boolean purchasedPreviouslyOnRoot, String addonKey, IAuthenticationCallback verifyPINCallback) {
        notifyCallerThatThisIsInvalidRequest(verifyPINCallback);
    }

    @Override
    public void cancel() {
        doNothingInThisMethod();
    }

    @Override
    public void restart(boolean forceToLogout) {
        doNothingInThisMethod();
    }

    @Override
    public boolean authenticate(IAuthenticator authenticator) {
        return false;
    }

    @Override
    public boolean unauthenticate() {
        return false;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    /**
     * Returns true, like the PIN states, even though the other query methods here all return
     * false.
     */
    @Override
    public boolean isAuthenticating() {
        return true;
    }

    @Override
    public boolean isRbtSubscriber() {
        return false;
    }
}
