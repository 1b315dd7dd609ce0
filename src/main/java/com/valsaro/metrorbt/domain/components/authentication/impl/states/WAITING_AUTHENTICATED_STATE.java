/*
 * Holding state after a subscription that is not yet final. It rejects subscribe and PIN requests,
 * and ignores resume, cancel and restart. It is left only through unauthenticate or through its
 * own exit. The mIsUnauthenticating flag links unauthenticate to onExit, so leaving toward
 * UNAUTHENTICATED_STATE does not also request AUTHENTICATED_STATE.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;

public class WAITING_AUTHENTICATED_STATE extends AuthenticationCenterState {

    public static final String TAG = "WAITING_AUTHENTICATED_STATE";

    /**
     * Set only in unauthenticate and never cleared.
     */
    private boolean mIsUnauthenticating = false;

    private void transitionTo_UNAUTHENTICATED_STATE() {
        changeState(new UNAUTHENTICATED_STATE());
    }

    private void transitionTo_AUTHENTICATED_STATE() {
        changeState(new AUTHENTICATED_STATE());
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean isAuthenticating() {
        // While waiting, the state reports neither authenticated nor authenticating.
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
        doNothingInThisMethod();
    }

    @Override
    public void onExit() {//move to the finished state
        // Every exit requests AUTHENTICATED_STATE, except the exit started by unauthenticate.
        if (mIsUnauthenticating) return;
        transitionTo_AUTHENTICATED_STATE();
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
        // processing
        doNothingInThisMethod();
    }

    @Override
    public void getPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback callback) {
        // processing
        notifyCallerThatThisIsInvalidRequest(callback);
    }

    @Override
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String verificationId, boolean recovering, String carrierName, IAuthenticationCallback callback) {
        // processing
        notifyCallerThatThisIsInvalidRequest(callback);
    }

    @Override
    public void cancel() {// processing
        doNothingInThisMethod();
    }

    @Override
    public void restart(boolean waitingUI) {// processing
        doNothingInThisMethod();
    }

    /**
     * The flag is set before the transition so that onExit, if it runs during this move, returns
     * early instead of also requesting AUTHENTICATED_STATE.
     */
    @Override
    public boolean unauthenticate() {
        // move user to UNAUTHENTICATED state
        mIsUnauthenticating = true;
        transitionTo_UNAUTHENTICATED_STATE();

        return true;
    }

    @Override
    public boolean authenticate(IAuthenticator authenticator) {
        // we don't need the authenticator yet
        return false;
    }
}
