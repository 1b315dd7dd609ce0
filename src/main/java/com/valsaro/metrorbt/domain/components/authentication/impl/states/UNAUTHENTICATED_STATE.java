/*
 * Idle state for a user with no login. On entry it tells observers the user is unauthenticated.
 * Subscribe and PIN requests are refused through the invalid-request callback. Only resume,
 * restart and authenticate leave the state: resume goes to RECEIVING_SERVICE_INFO_STATE, while
 * restart and authenticate begin a new authentication flow.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;

public class UNAUTHENTICATED_STATE extends AuthenticationCenterState {

    public static final String TAG = "UNAUTHENTICATED_STATE";

    private void transitionTo_STARTING_AUTHENTICATION_STATE() {
        changeState(new STARTING_AUTHENTICATION_STATE());
    }

    private void transitionTo_WAITING_AUTHENTICATION_STATE() {
        changeState(new WAITING_AUTHENTICATION_STATE());
    }

    @Override
    public boolean isAuthenticated() {
        return false;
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
    public String getTag() {
        return TAG;
    }

    @Override
    public void onEnter() {
        // Observers are notified on each entry, so coming back here from any state repeats the
        // notification.
        notifyObserversThatUnauthenticated();
    }

    @Override
    public void onExit() {
        doNothingInThisMethod();
    }

    @Override
    public void subscribe(String billingPlanId,
                          String campaignMusicProductId,
                          IAuthenticationCallback subscriptionCallback) {
        // We are not authenticated yet
        notifyCallerThatThisIsInvalidRequest(subscriptionCallback);
    }

    @Override
    public void resume() {
        transitionTo_RECEVING_SERVICE_INFO_STATE();
    }

    private void transitionTo_RECEVING_SERVICE_INFO_STATE() {
        // The three flags are fixed as false, false, true; their meaning is defined by that
        // state's constructor.
        changeState(new RECEIVING_SERVICE_INFO_STATE(false, false, true));
    }

    @Override
    public void getPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback callback) {
        notifyCallerThatThisIsInvalidRequest(callback);
    }

    @Override
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String verificationId, boolean recovering, String carrierName, IAuthenticationCallback callback) {
        notifyCallerThatThisIsInvalidRequest(callback);
    }

    @Override
    public void cancel() {
        // we are not authenticated
        doNothingInThisMethod();
    }

    /**
     * waitingUI true goes to WAITING_AUTHENTICATION_STATE, which asks the authenticator for input;
     * false starts from STARTING_AUTHENTICATION_STATE.
     */
    @Override
    public void restart(boolean waitingUI) {
        // we are not authenticated
        if (waitingUI) {
            transitionTo_WAITING_AUTHENTICATION_STATE();
        }
        else {
            transitionTo_STARTING_AUTHENTICATION_STATE();
        }
    }

    @Override
    public boolean unauthenticate() {
        // we are not authenticated
        return false;
    }

    @Override
    public boolean authenticate(IAuthenticator authenticator) {
        // A null authenticator is refused with false and the state stays; any non-null one starts
        // authentication and returns true, though it is not stored here.
        if (authenticator == null)
            return false;

        transitionTo_STARTING_AUTHENTICATION_STATE();
        return true;
    }
}
