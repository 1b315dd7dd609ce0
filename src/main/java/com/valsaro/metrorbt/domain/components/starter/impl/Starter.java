/*
 * Runs a two-stage startup: authentication first if it is still needed, then waiting for
 * initialization to end, and reports the result once through IStarterCallback. The static start
 * factory checks its inputs, builds the object and starts the sequence at once. While
 * authenticating, the object observes the authentication center and also serves as the
 * authenticator passed to it. On success it stops observing authentication and observes the
 * initializer instead. onEndInitialization reports true. The unauthenticated, subscription,
 * authentication-needed and error events all cancel and report false.
 */
package com.valsaro.metrorbt.domain.components.starter.impl;

import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationController;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationObserver;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.IPhone;
import com.valsaro.metrorbt.domain.components.initializer.IInitializationObserver;
import com.valsaro.metrorbt.domain.components.initializer.IInitializer;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;

import java.util.Date;

public class Starter implements IAuthenticator, IAuthenticationObserver, IInitializationObserver {
    private IAuthenticationCenter mAuthenticationCenter;
    private IInitializer mInitializer;
    private IStarterCallback mCallback;

    private Starter(IAuthenticationCenter authenticationCenter, IInitializer initializer, IStarterCallback callback) {
        mAuthenticationCenter = authenticationCenter;
        mInitializer = initializer;
        mCallback = callback;
    }

    /**
     * Returns null instead of throwing when any dependency is missing, so callers must check the
     * result; a non-null Starter has already begun its sequence.
     */
    public static Starter start(IAuthenticationCenter authenticationCenter, IInitializer initializer, IStarterCallback callback) {
        if (authenticationCenter == null ||
                initializer == null ||
                callback == null) {

            return null;
        }

        Starter starter = new Starter(authenticationCenter, initializer, callback);
        starter.start();

        return starter;
    }

    /**
     * The observer is registered before authenticate is called, so an event raised during that
     * call still reaches this object. When the center is already authenticated, the authentication
     * stage is skipped and the only completion path is onEndInitialization.
     */
    private void start() {
        if (!mAuthenticationCenter.isAuthenticated()) {
            mAuthenticationCenter.registerObserver(this);
            mAuthenticationCenter.authenticate(this);
        } else {
            mInitializer.registerObserver(this);
        }
    }

    @Override
    public void onReadyToAuthenticate() {

    }

    /**
     * Stops observing authentication before observing the initializer, so later authentication
     * events can no longer cancel a run that has moved on to initialization.
     */
    @Override
    public void onAuthenticated() {
        mAuthenticationCenter.unregisterObserver(this);
        mInitializer.registerObserver(this);
    }

    @Override
    public void onUnAuthenticated() {
        cancel();
    }

    /**
     * Needing a subscription counts as failure here; none of the parameters are used.
     */
    @Override
    public void onNeedSubscription(IAuthenticationController authenticationController, String subscriptionId, boolean isTrial, boolean isPremiumUser, ICarrier registeredCarrier, IBillingPlanList billingPlans, Date startDate, Date endDate, String mdn) {
        cancel();
    }

    @Override
    public void onNeedAuthentication(IAuthenticationController authenticationController, IPhone phone, String identityToken) {
        cancel();
    }

    @Override
    public void onError(AuthenticationError error, Object details) {
        cancel();
    }

    @Override
    public void onBeginInitialization() {

    }

    @Override
    public void onEndInitialization() {
        mInitializer.unregisterObserver(this);

        notifyCaller(true);
    }

    /**
     * Clears both registrations whichever stage is active, aborts the authentication attempt, then
     * reports false.
     */
    private void cancel() {
        mAuthenticationCenter.unregisterObserver(this);
        mInitializer.unregisterObserver(this);
        mAuthenticationCenter.cancel();

        notifyCaller(false);
    }

    /**
     * An exception thrown by the caller's callback is printed and swallowed, so it does not
     * propagate back into the component that raised the event.
     */
    private void notifyCaller(boolean result) {
        if (mCallback == null) {
            return;
        }

        try {
            mCallback.onComplete(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignored; the outcome is taken from the observer events above.
     */
    @Override
    public void onComplete(boolean result) {
    }
}
