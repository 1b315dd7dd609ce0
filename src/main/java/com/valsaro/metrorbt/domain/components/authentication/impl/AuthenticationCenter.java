/*
 * Runs the app's authentication flow by keeping one current state object, which starts as
 * UNAUTHENTICATED_STATE, and handing it status queries and the authenticate, subscribe, PIN,
 * cancel and restart requests. Account-changing operations are built as one-shot Command objects
 * and executed at once; each gets the account cache, API, serializer where needed, and the access
 * token read at that moment. States call back through the controller interface to swap themselves
 * via changeState, read the shared collaborators and broadcast to the registered observers. Two
 * network-info checks parse the server reply and then move to an error state, notify observers of
 * authentication, or open the subscription screen.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig.Preference;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAccountCache;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenterState;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenterStateController;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationController;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationObserver;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.ICarrierListCallback;
import com.valsaro.metrorbt.domain.components.authentication.IPhone;
import com.valsaro.metrorbt.domain.components.authentication.IPhoneCallback;
import com.valsaro.metrorbt.domain.components.authentication.IPrecheckingAuthKeyCallback;
import com.valsaro.metrorbt.domain.components.authentication.SubscriptionStatus;
import com.valsaro.metrorbt.domain.components.authentication.impl.states.ERROR_STATE;
import com.valsaro.metrorbt.domain.components.authentication.impl.states.UNAUTHENTICATED_STATE;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.billing.ServiceBillingType;
import com.valsaro.metrorbt.domain.model.billing.UserBillingType;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * One object serves as the public entry point and as the controller handed to every state, so
 * states and callers share the same fields and observer list.
 */
public class AuthenticationCenter implements IAuthenticationCenter, IAuthenticationController, IAuthenticationCenterStateController {

    /**
     * Passed as the third argument of getNetworkUserInfo in both network checks; its value is
     * fixed at false.
     */
    private static final boolean DO_NOT_CARE_THIS_PARAMETER = false;

    /**
     * Never null once constructed, because the constructor enters UNAUTHENTICATED_STATE; only
     * changeState replaces it afterwards.
     */
    private IAuthenticationCenterState mState;
    private IAccountCache mAccountCache;
    private IAuthenticationApi mAuthApi;
    /**
     * Every command reads this preference's value when it is created, so a token stored by
     * checkMetroPCSAuthentication is used by commands issued after it.
     */
    private IStringPreference mPreferenceAccessToken;
    /**
     * Only touched by clearUserData, which removes it.
     */
    private IStringPreference mPreferenceSlotCache;
    private IPhone mPhone;
    private ISerializer mSerializer;
    /**
     * Stays null until authenticate is given a non-null authenticator; getAuthenticator exposes it
     * to the states.
     */
    private IAuthenticator mAuthenticator;
    /**
     * Kept in registration order; registerObserver keeps out null and duplicate entries.
     */
    private List<IAuthenticationObserver> mObservers;
    private static final String DATA_NETWORK_USER = "data_network_user";
    private static final String NONE_USER = "none_user";
    /**
     * Overwritten by each network check before its request is sent.
     */
    private String mPhoneNumber;
    private String mMCCMNC;

    /**
     * Private, so instances come only from create, which has already rejected null dependencies;
     * initializeState runs last so the first state sees every field set.
     */
    private AuthenticationCenter(
            IAccountCache accountCache,
            IStringPreference preferenceAccessToken,
            IStringPreference preferenceSlotCache,
            IPhone phone,
            IAuthenticationApi authApi,
            ISerializer serializer) {
        mAccountCache = accountCache;
        mAuthApi = authApi;
        mPreferenceAccessToken = preferenceAccessToken;
        mPreferenceSlotCache = preferenceSlotCache;
        mPhone= phone;
        mSerializer = serializer;
        mAuthenticator = null;
        mObservers = new ArrayList<IAuthenticationObserver>();
        initializeState();
    }

    private void initializeState() {
        // setController comes before onEnter so the entering state can already call back into this
        // controller.
        mState = new UNAUTHENTICATED_STATE();
        mState.setController(this);
        mState.onEnter();
    }

    /**
     * Returns null instead of throwing when any dependency is missing, so callers must check the
     * result before use.
     */
    public static AuthenticationCenter create(
            IAccountCache accountCache,
            IStringPreference preferenceAccessToken,
            IStringPreference preferenceSlotCache,
            IPhone phone,
            IAuthenticationApi authApi,
            ISerializer serializer) {
        if(preferenceAccessToken == null
                || preferenceSlotCache == null
                || phone == null
                || authApi == null
                || accountCache == null
                || serializer == null) {
            return null;
        }
        return new AuthenticationCenter(accountCache, preferenceAccessToken, preferenceSlotCache, phone, authApi, serializer);
    }


    // IAuthenticationCenter interface implementation

    @Override
    public boolean isAuthenticated() {
        return mState.isAuthenticated();
    }

    @Override
    public void refreshAuthStatus(IAuthenticationCallback callback) {
        // The token is read from the preference now; a token stored later does not affect a
        // command already created.
        CommandRefreshAuthStatus.create(
                mAccountCache, mSerializer, mAuthApi,
                mPreferenceAccessToken.getValue(),
                callback
        ).execute();
    }

    @Override
    public boolean isAuthenticating() {
        return mState.isAuthenticating();
    }

    @Override
    public boolean isRbtSubscriber() {
        return mState.isRbtSubscriber();
    }

    @Override
    public boolean isExistingUser() {
        return mState.isExistingUser();
    }

    @Override
    public boolean isCarrierBillingSupported() {
        return mState.isCarrierBillingSupported();
    }

    @Override
    public void resume() {
        mState.resume();
    }

    private void saveAuthenticator(IAuthenticator authenticator) {
        if(authenticator != null) {
            mAuthenticator = authenticator;
        }
    }
    /**
     * Returns the state's own result only when region code and server address are ready; otherwise
     * it returns false at once and retries on a Handler, which the no-argument constructor binds
     * to the calling thread's Looper.
     */
    @Override
    public boolean authenticate(final IAuthenticator authenticator) {
        // if region code and server address are ready, authenticate right now.
        if (ListenApp.instance().isRegionCodeAndServerAddressReady()) {
            // Saving first lets the state read getAuthenticator during authenticate; a null
            // argument leaves any earlier authenticator in place.
            saveAuthenticator(authenticator);
            return mState.authenticate(authenticator);
        }
        // otherwise, wait until they are ready and then authenticate
        final Handler handler = new Handler();
        // The Runnable re-posts itself every 200 ms with no limit, so with readiness first seen
        // after 600 ms the deferred authenticate runs on the third check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // if region code and server address are ready, authenticate now
                if (ListenApp.instance().isRegionCodeAndServerAddressReady()) {
                    saveAuthenticator(authenticator);
                    // The boolean result of the deferred attempt is discarded; the caller only got
                    // false earlier.
                    mState.authenticate(authenticator);
                    return;
                }
                // otherwise, wait for them
                handler.postDelayed(this, 200);
            }
        }, 200);

        return false;
    }

    @Override
    public boolean unauthenticate() {
        return mState.unauthenticate();
    }

    @Override
    public boolean registerObserver(IAuthenticationObserver observer) {
        if(observer == null) {
            return false;
        }
        if(mObservers.contains(observer)) {
            return false;
        }
        mObservers.add(observer);

        // If authenticated, notify the new observer immediately
        if(this.isAuthenticated()) {
            notifyAuthenticated(observer);
        }

        return true;
    }

    @Override
    public boolean unregisterObserver(IAuthenticationObserver observer) {
        if (observer == null) { return false; }
        // False when the observer was not registered.
        return mObservers.remove(observer);
    }


    // Authentication commands
    @Override
    public void verifyGiabSubscription(IAuthenticationCallback callback) {
        CommandVerifyGiabSubscription.create(
                mAccountCache, mSerializer, mAuthApi,
                mPreferenceAccessToken.getValue(),
                callback
                ).execute();
    }

    @Override
    public String getStateTag() {
        return mState.getTag();
    }

    @Override
    public void subscribe(String oneClickToken, String inAppSubscribeId, IAuthenticationCallback callback) {
        // Handled by the current state, so the same call can behave differently, or do nothing,
        // depending on the state.
        mState.subscribe(oneClickToken, inAppSubscribeId, callback);
    }

    @Override
    public void resumeTrialSuspended(IAuthenticationCallback callback) {
        CommandResumeTrialSuspended.create(mAccountCache, mSerializer, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void resumeApplePassSuspended(IAuthenticationCallback callback) {
        CommandResumeApplePassSuspended.create(mAccountCache, mSerializer, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void unsubscribeNow(IAuthenticationCallback callback) {
        CommandUnsubscribeNow.create(mAccountCache, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void changePaidSubscribe(IAuthenticationCallback callback) {
        CommandChangePaidSubscribe.create(mAccountCache, mSerializer, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void unsubscribingReservation(IAuthenticationCallback callback) {
        // The same command reserves when given true and withdraws the reservation when given
        // false, as withdrawUnsubscribingReserved does.
        CommandUnsubscribingReservation.create(true, mAccountCache, mSerializer, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void withdrawUnsubscribingReserved(IAuthenticationCallback callback) {
        CommandUnsubscribingReservation.create(false, mAccountCache, mSerializer, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void downgradingReservation(IAuthenticationCallback callback) {
        // True reserves the downgrade; withdrawDowngradingReserved passes false to the same
        // command.
        CommandDowngradingReservation.create(true, mAccountCache, mSerializer, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void downgradeNow(IAuthenticationCallback callback) {
        CommandDowngradeNow.create(mAccountCache, mSerializer, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void withdrawDowngradingReserved(IAuthenticationCallback callback) {
        CommandDowngradingReservation.create(false, mAccountCache, mSerializer, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void enablePushNotification(boolean newValue, IAuthenticationCallback callback) {
        CommandEnablePushNotification.create(newValue, mAccountCache, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void enableIntroGreeting(boolean newValue, IAuthenticationCallback callback) {
        CommandEnableIntroGreeting.create(newValue, mAccountCache, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void enableMigration(boolean newValue, IAuthenticationCallback callback) {
        CommandEnableMigration.create(newValue, mAccountCache, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void updateDefaultTimeZoneId(String timeZoneId, IAuthenticationCallback callback) {
        CommandUpdateDefaultTimeZoneId.create(timeZoneId, mAccountCache, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void setMrcConsented(IAuthenticationCallback callback) {
        CommandSetMrcConsented.create(mAccountCache, mSerializer, mAuthApi, mPreferenceAccessToken.getValue(), callback).execute();
    }

    @Override
    public void requestPIN(String mdn, ICarrier carrier, IAuthenticationCallback callback) {
        // Forwarded to the state's getPIN, so whether a PIN is requested depends on the current
        // state.
        mState.getPIN(mdn, carrier, callback);
    }

    @Override
    public void verifyPIN(String mdn, ICarrier carrier, String pin, String tin, boolean tocChecked, String pushNotiId, IAuthenticationCallback callback) {
        mState.verifyPIN(mdn, carrier, pin, tin, tocChecked, pushNotiId, callback);
    }

    @Override
    public void requestToken(String msisdn, IPhoneCallback callback) {
        // Unlike most commands, this one is built without the access token or account cache.
        CommandRequestToken requester = CommandRequestToken.create(msisdn, mAuthApi, callback);
        requester.execute();
    }

    @Override
    public void precheckMSISDN(String msisdn, String countryCode3, IPrecheckingAuthKeyCallback callback) {
        CommandPrecheckMSISDN.create(msisdn, countryCode3, mAuthApi, callback).execute();
    }

    @Override
    public void registerAwaiter(String msisdn, ICarrier carrier, IAuthenticationCallback callback) {
        // The carrier must be non-null because its fields are read here without a check; getCC2
        // and getRegion supply the two country-code forms sent with the request.
        String countryCode2 = carrier.getCC2();
        String countryCode3 = carrier.getRegion();
        CommandRegisterAwaiter.create(
                msisdn,
                countryCode2,
                carrier.getId(),
                carrier.getName(),
                countryCode3,
                mAuthApi,
                mPreferenceAccessToken.getValue(),
                callback
        ).execute();
    }

    @Override
    public void getCarrierList(String mdn, ICarrierListCallback callback) {
        CommandGetCarrierList.create(mdn, mAuthApi, mSerializer, callback).execute();
    }

    @Override
    public void cancel() {
        mState.cancel();
    }

    @Override
    public void restart(boolean keepTelcoKeyAndMDN) {
        mState.restart(keepTelcoKeyAndMDN);
    }

    @Override
    public void exit() {
        // Logs the current tag and calls onExit, but leaves mState and its controller link in
        // place, unlike changeState.
        String stateTag = mState.getTag();
        UiUtils.log("dev_tag", "mState = " + stateTag);
        mState.onExit();
    }

    @Override
    public void changeState(IAuthenticationCenterState newState) {
        // mState is replaced before the old state's onExit runs, so any query the old state makes
        // during exit already sees the new state.
        IAuthenticationCenterState oldState = mState;
        mState = newState;

        oldState.onExit();
        // Detaching the old state stops it from driving this controller after it has been left.
        oldState.setController(null);

        mState.onEnter();
    }

    @Override
    public IAuthenticationApi getAuthApi() {
        return mAuthApi;
    }

    @Override
    public ISerializer getSerializer() {
        return mSerializer;
    }

    @Override
    public IStringPreference getAccessTokenPreference() {
        return mPreferenceAccessToken;
    }


    @Override
    public void clearUserData() {
        // Only the slot cache is removed; the access token and account cache are untouched, and
        // any exception is printed and swallowed so the method always returns normally.
        try {
            mPreferenceSlotCache.remove();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public IPhone getPhone() {
        return mPhone;
    }

    @Override
    public String getRegion() {
        return ListenApp.instance().getRegion();
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return mAuthenticator;
    }

    @Override
    public IAccount getAccount() {
        return mAccountCache.getAccount();
    }

    @Override
    public IAccountCache getAccountCache() {
        return mAccountCache;
    }

    @Override
    public void notifyObserversThatAuthenticated() {
        // Iterating over a copy lets an observer register or unregister during its callback
        // without disturbing the loop.
        List<IAuthenticationObserver> observers = new ArrayList<IAuthenticationObserver>();
        observers.addAll(mObservers);
        for(IAuthenticationObserver observer : observers) {
            notifyAuthenticated(observer);
        }
    }

    private void notifyAuthenticated(IAuthenticationObserver observer) {
        // Guards against a null observer passed directly by registerObserver's caller path as well
        // as the broadcast.
        if (observer == null) {
            return;
        }
        observer.onAuthenticated();
    }

    @Override
    public void notifyObserversThatUnauthenticated() {
        // Copy taken for the same reason as in notifyObserversThatAuthenticated.
        List<IAuthenticationObserver> observers = new ArrayList<IAuthenticationObserver>();
        observers.addAll(mObservers);
        for(IAuthenticationObserver observer : observers) {
            if(observer == null)
                continue;
            observer.onUnAuthenticated();
        }
    }

    @Override
    public void notifyObserversThatReadyToAuthenticate() {
        List<IAuthenticationObserver> observers = new ArrayList<IAuthenticationObserver>();
        observers.addAll(mObservers);
        for(IAuthenticationObserver observer : observers) {
            if(observer == null)
                continue;
            observer.onReadyToAuthenticate();
        }
    }

    private void saveDeviceNotiIdAndCheckWhetherDefaultRbtSettingPopupShows(String deviceNotiId) {
        // A null or empty id sets the flag to true and keeps the stored registration id; a
        // non-empty id replaces the stored id and sets the flag to false.
        if (TextUtils.isEmpty(deviceNotiId)) {
            Preference.NEED_TO_SHOW_DEFAULT_RBT_AGAIN.setValue(true);
        }
        else {
            Preference.GCM_REGISTRATION_ID.setValue(deviceNotiId);
            Preference.NEED_TO_SHOW_DEFAULT_RBT_AGAIN.setValue(false);
        }
    }

    protected boolean isIAPSuspended(IAccount account) {
        // Both the billing type and the status must match; a Suspended account with another
        // billing type falls through to isSuspended instead.
        return account.getServiceBillingType() == ServiceBillingType.APPLE_PASS
                && account.getSubscriptionStatus() == SubscriptionStatus.Suspended;
    }

    protected boolean isTrialSuspended(IAccount account) {
        // Requires the CARRIER_MRC billing type together with TrialSuspended status.
        return account.getServiceBillingType() == ServiceBillingType.CARRIER_MRC
                && account.getSubscriptionStatus() == SubscriptionStatus.TrialSuspended;
    }

    protected boolean isSuspended(IAccount account) {
        // Matches any billing type, so it must be tested after the two narrower checks.
        return account.getSubscriptionStatus() == SubscriptionStatus.Suspended;
    }

    protected void setExistingUser(boolean newValue) {
        Preference.AUTH_IS_EXISTING_USER.setValue(newValue);
    }

    protected void saveRegionCode(ICarrier carrier) {
        // A null carrier or an empty region code leaves the previously stored region unchanged.
        if (carrier == null) {
            return;
        }

        String countryCode3 = carrier.getRegion();
        if (TextUtils.isEmpty(countryCode3)) {
            return;
        }

        ListenApp.instance().setRegion(countryCode3);
    }

    @Override
    public void checkMetroPCSAuthentication(final Context context){
        // The phone number comes from the stored preference rather than a parameter; the context
        // argument is not read.
        mPhoneNumber = Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.getValue();
        // Send to AUTH API
        List<String> billingSource = new LinkedList<String>();
        billingSource.add("TMUSA");
        UiUtils.log("dev_tag", "checkMetroPCSAuthentication");
        // The request runs asynchronously and the whole outcome is handled in the listener below;
        // this method returns before any of it happens.
        getAuthApi().getNetworkUserInfo(mPhoneNumber, billingSource, DO_NOT_CARE_THIS_PARAMETER, new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(ListenApiStatus apiStatus, JSONObject result) {
                AuthenticationErrorState authError = new AuthenticationErrorState();
                // The transport status is parsed first; only when it reports NONE is it replaced
                // by the error detail parsed from the JSON body.
                authError.setAuthenticationError(ApiStatusParser.parseApiStatus(apiStatus));
                if (authError.getAuthenticationError() == AuthenticationError.NONE) {
                    authError = JSONResultParser.parseErrorDetail(result);
                }
                // Stored for every reply, including failed ones, before the error code is
                // examined.
                Preference.GIAB_IS_CARRIER_BILLING.setValue(JSONResultParser.isCarrierBillingSupported(result));
                UiUtils.log("dev_tag", "checkMetroPCSAuthentication + getNetworkUserInfo");
                switch (authError.getAuthenticationError()) {
                    // Only NONE is handled; any other error code leaves the state, observers and
                    // preferences other than the billing flag unchanged.
                    case NONE: {
                        boolean hasToConfirmSubscription = JSONResultParser.hasResultInResponse(result);
                        String accessToken = JSONResultParser.parseAccessToken(result);

                        // The token is saved even when it is empty or when the checks below are
                        // not met.
                        getAccessTokenPreference().setValue(accessToken);
                        String deviceNotiId = JSONResultParser.parseDeviceNotiId(result);
                        saveDeviceNotiIdAndCheckWhetherDefaultRbtSettingPopupShows(deviceNotiId);

                        ICarrier detectedCarrier = JSONResultParser.parseDetectedCarrier(result, getSerializer());
                        final IAccount account = getAccount();

                        // Both a result in the response and a non-empty token are required;
                        // otherwise nothing further happens.
                        if(hasToConfirmSubscription && !TextUtils.isEmpty(accessToken)) {

                            // 1. No cached account
                            if (account == null) {
                                // Without a cached account the error carries no object, since
                                // there is nothing to report.
                                transitionTo_ERROR_STATE(AuthenticationError.UNKNOWN, null);
                            }
                            // 2. IAP Suspended
                            else if (isIAPSuspended(account)) {
                                transitionTo_ERROR_STATE(AuthenticationError.IAP_SUSPENDED, account);
                            }
                            // 3. Trial Suspended
                            else if (isTrialSuspended(account)) {
                                transitionTo_ERROR_STATE(AuthenticationError.TRIAL_SUSPENDED, account);
                            }
                            // 4. Suspended
                            else if (isSuspended(account)) {
                                transitionTo_ERROR_STATE(AuthenticationError.ACCOUNT_IS_SUSPENDED, null);
                            }
                            // 5. Subscriber Is not MetroPCS
                            else if (account.getUserBillingType() != UserBillingType.METROPCS) {
                                transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR, null);
                            }
                            else {
                                // Success marks the user as existing, stores the detected region
                                // when present and the success flag, then notifies observers.
                                setExistingUser(true);
                                saveRegionCode(detectedCarrier);
                                Preference.METROPCS_SUBSCRIBE_IS_SUCCESS.setValue(true);
                                transitionTo_AUTHENTICATED_STATE();
                            }
                        }
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void getWebViewtoUpgrade(String phoneNumber, final Context context)	{

     // Stored in a field; the rest of this method does not read it.
     mMCCMNC = getPhone().getMCCMNC();

        mPhoneNumber = phoneNumber;

        // Send to AUTH API
        List<String> billingSource = new LinkedList<String>();
        billingSource.add("TMUSA");

        // Same asynchronous request as checkMetroPCSAuthentication, but the phone number comes
        // from the parameter.
        getAuthApi().getNetworkUserInfo(mPhoneNumber, billingSource, DO_NOT_CARE_THIS_PARAMETER, new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(ListenApiStatus apiStatus, JSONObject result) {
                AuthenticationErrorState authError = new AuthenticationErrorState();
                authError.setAuthenticationError(ApiStatusParser.parseApiStatus(apiStatus));
                // Error derivation matches checkMetroPCSAuthentication: the body's error detail is
                // used only when the transport status is NONE.
                if (authError.getAuthenticationError() == AuthenticationError.NONE) {
                    authError = JSONResultParser.parseErrorDetail(result);
                }

                switch (authError.getAuthenticationError()) {
                    // Only this error code leads to the detailed subscription screen; every other
                    // code, NONE included, goes to the default branch.
                    case LEGACY_CALLER_TUNES_SUBSCRIBER:
                        String authKey = JSONResultParser.parseSubscriptionAuthKey(result);
                        boolean rbtSubscription = JSONResultParser.parseRbtSubscriptionStatus(result);
                        boolean upgradable = JSONResultParser.parseUpgradable(result);
                        String phoneNumberLast4 = JSONResultParser.parseDetectedPhoneNumber(result);
                        ICarrier carrierFromResult = JSONResultParser.parseDetectedCarrier(result, getSerializer());
                        // An undetected carrier gives an empty name, so the error state still
                        // receives a non-null string.
                        String carrierName = carrierFromResult != null ? carrierFromResult.getName() : "";
                        IBillingPlanList listOfBillingPlans = JSONResultParser.parseBillingPlanList(result, getSerializer());
                        Date unsubscriptionDate = JSONResultParser.parseUnsubscriptionDate(result, getSerializer());

                        // save data
                        Preference.AUTH_IS_3G_USER.setValue(true);

                        // check mdn. if carrier subscriber
                        if(isSupportedCarrierSubscriber(rbtSubscription, authKey)) {
                            transitionTo_ERROR_STATE(AuthenticationError.SUPPORTED_CARRIER_SUBSCRIBER, carrierName);
                        }
                        else {
                            // The key and user type are stored before the screen opens so that
                            // code running from it can read them.
                            Preference.LEGACY_CT_SUBSCRIPTION_AUTH_KEY.setValue(authKey);
                            Preference.LEGACY_CT_SUBSCRIPTION_AUTH_TYPE.setValue(DATA_NETWORK_USER);
                            SubscriptionActivity.show(context, phoneNumberLast4, rbtSubscription, upgradable, carrierFromResult, listOfBillingPlans, unsubscriptionDate, authKey);
                        }
                        break;
                    default:
                        // Marks the user type as NONE_USER and opens the subscription screen with
                        // only the phone number.
                        Preference.LEGACY_CT_SUBSCRIPTION_AUTH_TYPE.setValue(NONE_USER);
                        SubscriptionActivity.show(context,mPhoneNumber);
                        break;
                }
            }
        });

    }

    /**
     * Example: rbtSubscription true with a null or empty key gives true; true with a non-empty
     * key, or false with any key, gives false.
     */
    private boolean isSupportedCarrierSubscriber(boolean rbtSubscription, String authKey) {
        return rbtSubscription
                && TextUtils.isEmpty(authKey);
    }

    // transition methods
    private void transitionTo_ERROR_STATE(AuthenticationError errorType, Object errorObject) {
        // The error object varies by caller: the cached account, a carrier name string, or null.
        changeState(new ERROR_STATE(errorType, errorObject));
    }

    /**
     * Only broadcasts to observers; it does not call changeState, so mState and isAuthenticated
     * are unchanged by it.
     */
    private void transitionTo_AUTHENTICATED_STATE() { notifyObserversThatAuthenticated(); }

    @Override
    public IAuthenticationController getAuthenticationController() {
        return this;
    }


}
