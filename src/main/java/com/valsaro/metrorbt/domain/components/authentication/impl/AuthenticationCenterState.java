/*
 * Base class for the states of the authentication center, built as a state pattern. Each state
 * gets its controller through setController and reaches the auth API, account, phone, serializer,
 * cache and observer notifications only through that controller. changeState gives the incoming
 * state the same controller before the controller switches to it. The existing-user,
 * carrier-billing, notification-id and default-RBT flags are kept in app preferences, not in the
 * state object, so they outlast state changes. Until a non-null controller is set, helpers that
 * call it directly throw NullPointerException. The access-token helpers and changeState catch that
 * instead.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAccountCache;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenterState;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenterStateController;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationController;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.IPhone;
import com.valsaro.metrorbt.domain.components.authentication.SubscriptionStatus;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.model.billing.ServiceBillingType;
import com.valsaro.metrorbt.ui.common.UiUtils;

public abstract class AuthenticationCenterState implements IAuthenticationCenterState {

    private final static String TAG = AuthenticationCenterState.class.getSimpleName();

    /**
     * Null means disconnected, as isDisconnectedState reports. Only setController assigns it.
     */
    private IAuthenticationCenterStateController mController = null;

    protected IAuthenticationApi getAuthApi() {
        return mController.getAuthApi();
    }

    /**
     * Clears the user data through the controller before writing the token, so nothing from the
     * previous session stays next to the new token. Returns the preference's setValue result, or
     * false if either step throws.
     */
    protected boolean saveAccessToken(String accessToken) {
        UiUtils.log(TAG, "saveAccessToken()");
        boolean result = false;

        try {
            mController.clearUserData();

            result = mController.getAccessTokenPreference().setValue(accessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike. In both cases the stored GCM id is kept and the
     * popup flag is set to show again. A real id replaces the stored one and clears the flag.
     */
    protected void saveDeviceNotiIdAndCheckWhetherDefaultRbtSettingPopupShows(String deviceNotiId) {
        if (TextUtils.isEmpty(deviceNotiId)) {
            // Do not update the old preference value
            ListenAppConfig.Preference.NEED_TO_SHOW_DEFAULT_RBT_AGAIN.setValue(true);
        } else {
            ListenAppConfig.Preference.GCM_REGISTRATION_ID.setValue(deviceNotiId);

            ListenAppConfig.Preference.NEED_TO_SHOW_DEFAULT_RBT_AGAIN.setValue(false);
        }
    }

    /**
     * Both conditions must hold: billing type APPLE_PASS and status Suspended. isSuspended below
     * checks the status alone. account must not be null.
     */
    protected boolean isIAPSuspended(IAccount account) {
        return (account.getServiceBillingType() == ServiceBillingType.APPLE_PASS && account.getSubscriptionStatus() == SubscriptionStatus.Suspended);
    }

    /**
     * Matches only CARRIER_MRC accounts whose status is TrialSuspended. A Suspended CARRIER_MRC
     * account gives false.
     */
    protected boolean isTrialSuspended(IAccount account) {
        return (account.getServiceBillingType() == ServiceBillingType.CARRIER_MRC && account.getSubscriptionStatus() == SubscriptionStatus.TrialSuspended);
    }

    protected boolean isSuspended(IAccount account) {
        return (account.getSubscriptionStatus() == SubscriptionStatus.Suspended);
    }

    /**
     * Returns null when reading the preference throws, including when no controller is set.
     */
    protected String getAccessToken() {
        try {
            return mController.getAccessTokenPreference().getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True only for a stored token of length one or more. Null, "" or a failing read all give
     * false.
     */
    protected boolean isAccessTokenExist() {
        try {
            final String temp = mController.getAccessTokenPreference().getValue();
            return !TextUtils.isEmpty(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    protected IPhone getPhone() {
        return mController.getPhone();
    }

    protected String getRegion() {
        return mController.getRegion();
    }

    protected ISerializer getSerializer() {
        return mController.getSerializer();
    }

    protected IAuthenticator getAuthenticator() {
        return mController.getAuthenticator();
    }

    protected IAccountCache getAccountCache() {
        return mController.getAccountCache();
    }

    protected IAuthenticationController getAuthenticationController() {
        return mController.getAuthenticationController();
    }

    /**
     * A null caller is ignored. Otherwise the caller completes once with INVALID_REQUEST.
     */
    protected void notifyCallerThatThisIsInvalidRequest(IAuthenticationCallback caller) {
        if (caller == null) {
            return;
        }

        caller.onComplete(AuthenticationError.INVALID_REQUEST);
    }

    protected void notifyObserversThatAuthenticated() {
        mController.notifyObserversThatAuthenticated();
    }

    protected void notifyObserversThatUnauthenticated() {
        mController.notifyObserversThatUnauthenticated();
    }

    protected void notifyObserversThatReadyToAuthenticate() {
        mController.notifyObserversThatReadyToAuthenticate();
    }

    protected IAccount getAccount() {
        return mController.getAccount();
    }

    /**
     * True until setController receives a non-null controller, and true again if it is later set
     * to null.
     */
    protected boolean isDisconnectedState() {
        return (mController == null);
    }

    /**
     * The new state receives the controller before the switch, so its helpers work as soon as it
     * becomes current. When disconnected, nothing changes. Exceptions from either call are printed
     * and swallowed, so the caller is not told that the switch failed.
     */
    protected void changeState(IAuthenticationCenterState newState) {
        try {
            if (isDisconnectedState()) {
                doNotTryToChangeState();
            } else {
                newState.setController(mController);
                mController.changeState(newState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null carrier or an empty region leaves the app region unchanged.
     */
    protected void saveRegionCode(ICarrier carrier) {
        if (carrier == null) {
            return;
        }

        if (TextUtils.isEmpty(carrier.getRegion())) {
            return;
        }

        ListenApp.instance().setRegion(carrier.getRegion());
    }

    @Override
    public boolean isExistingUser() {
        // Reads false when the preference was never written.
        return ListenAppConfig.Preference.AUTH_IS_EXISTING_USER.getValue(false);
    }

    protected void setCarrierBillingSupported(boolean isCarrierBillingSupported) {
        ListenAppConfig.Preference.GIAB_IS_CARRIER_BILLING.setValue(isCarrierBillingSupported);
    }

    @Override
    public boolean isCarrierBillingSupported() {
        // Reads true when the preference was never written.
        return ListenAppConfig.Preference.GIAB_IS_CARRIER_BILLING.getValue(true);
    }

    protected void setExistingUser(boolean isExistingUser) {
        ListenAppConfig.Preference.AUTH_IS_EXISTING_USER.setValue(isExistingUser);
    }

    /**
     * Empty hook that subclasses can call where a state ignores an event.
     */
    protected void doNothingInThisMethod() { }
    private void doNotTryToChangeState() { }

    @Override
    public void setController(IAuthenticationCenterStateController controller) {
        this.mController = controller;
    }
}
