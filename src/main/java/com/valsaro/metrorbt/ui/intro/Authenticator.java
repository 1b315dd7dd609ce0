/*
 * Drives login from the splash screen. It registers itself as an observer of the app's
 * authentication component and asks that component to authenticate, then turns each callback into
 * a screen. Callbacks that need the subscription screen are posted with a delay so the splash
 * stays up for at least the minimum time counted from when it appeared, and a flag keeps that
 * screen from opening twice. Errors unregister the observer and route to an error activity, popup
 * or dialog. An unauthenticated callback that arrives before any error starts authentication
 * again.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationController;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationObserver;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.IPhone;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogUpdateApp;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.Date;

/**
 * Authenticate and notify UI depending on authentication-result.
 */
public class Authenticator implements IAuthenticator, IAuthenticationObserver {

    private SplashActivity mStartActivity;
    /**
     * Wall-clock milliseconds when the splash appeared; together with mMinimumSplashShowTime it
     * sets the delay in getRemainingSplashShowTime.
     */
    private long mSplashShownTime;
    private long mMinimumSplashShowTime;
    /**
     * Created in the constructor, so it binds to that thread's looper, and the delayed Runnables
     * run on that thread.
     */
    private Handler mHandler;
    /**
     * Set by either showSubscriptionActivity; pending Runnables check it, so only the first one to
     * run opens the screen.
     */
    private boolean mSubscriptionActivityShown;
    /**
     * Becomes true once onError runs; after that, onUnAuthenticated no longer retries.
     */
    private boolean mIsAuthenticationFailedByMe;

    private Authenticator(SplashActivity startActivity, long splashShownTime, long minimumSplashShowTime) {
        mStartActivity = startActivity;
        mSplashShownTime = splashShownTime;
        mMinimumSplashShowTime = minimumSplashShowTime;
        mIsAuthenticationFailedByMe = false;
        mHandler = new Handler();
    }

    /**
     * Returns null, without registering anything, when the minimum time is negative; otherwise the
     * returned instance is already registered and authenticating.
     */
    public static Authenticator start(SplashActivity startActivity, long splashShownTime, long minimumSplashShowTime) {
        if (minimumSplashShowTime < 0) return null;

        Authenticator authenticator = new Authenticator(startActivity, splashShownTime, minimumSplashShowTime);
        authenticator.start();

        return authenticator;
    }

    private void start() {
        ListenApp.instance().authentication().registerObserver(this);
        ListenApp.instance().authentication().authenticate(this);
    }

    @Override
    public void onNeedSubscription(final IAuthenticationController iAuthenticationController,
                                   final String phoneNumber, final boolean isRbtSubscriber, final boolean upgradable,
                                   final ICarrier detectedCarrier, final IBillingPlanList billingPlans,
                                   final Date unsubscriptionDate, Date remainingDate, final String subscriptionAuthKey) {

        // Waits only for what is left of the minimum splash time: with a minimum of 2000 ms and a
        // splash shown 1500 ms ago the delay is 500 ms, and it is 0 once the minimum has passed.
        long delayedTime = getRemainingSplashShowTime();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSubscriptionActivityShown) return;
                showSubscriptionActivity(mStartActivity, phoneNumber, isRbtSubscriber, upgradable,
                        detectedCarrier, billingPlans, unsubscriptionDate, subscriptionAuthKey);
            }
        }, delayedTime);
    }

    @Override
    public void onNeedAuthentication(IAuthenticationController iAuthenticationController, final IPhone phone, String region) {
        // Cleared here, unlike in onNeedSubscription, so a new authentication request can open the
        // screen again even after one was shown.
        mSubscriptionActivityShown = false;

        long delayedTime = getRemainingSplashShowTime();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSubscriptionActivityShown) return;
                showSubscriptionActivity(mStartActivity, phone.getNumber());
            }
        }, delayedTime);
    }

    private void showSubscriptionActivity(Context context, String phoneNumber,
                                          boolean isRbtSubscriber, boolean upgradable, ICarrier detectedCarrier,
                                          IBillingPlanList billingPlans, Date unsubscriptionDate, String subscriptionAuthKey) {
        // Set before the activity starts, so any other queued Runnable returns early.
        mSubscriptionActivityShown = true;
        SubscriptionActivity.show(context, phoneNumber, isRbtSubscriber, upgradable,
                detectedCarrier, billingPlans, unsubscriptionDate, subscriptionAuthKey);
    }

    private void showSubscriptionActivity(Context context, String phoneNumber) {
        mSubscriptionActivityShown = true;
        SubscriptionActivity.show(context, phoneNumber);
    }

    @Override
    public void onError(AuthenticationError authenticationError, Object detailInfo) {

        // Every error stops further callbacks to this object and sets the flag that blocks retries
        // in onUnAuthenticated.
        ListenApp.instance().authentication().unregisterObserver(this);
        mIsAuthenticationFailedByMe = true;

        // Some cases finish the splash activity after opening their error screen. Others leave it
        // running: network, billing token, suspended MSISDN, app update, invalid product, IAP and
        // trial suspension, and auth not supported. User cancel ends the whole app.
        switch(authenticationError){
            case CAN_NOT_CONNECT_TO_SERVER:
                NetworkErrorPopup.show(mStartActivity);
                break;

            case SUPPORTED_CARRIER_SUBSCRIBER:
                ExceptionCasesActivity.supportedCarrierSubscriberException(mStartActivity);
                mStartActivity.finish();
                break;

            case UNSUPPORTED_CARRIER:
                ExceptionCasesActivity.supportedCarrierSubscriberException(mStartActivity);
                mStartActivity.finish();
                break;

            case PAYMENT_NOT_SUPPORTED:
            case NOT_SUPPORTED_USER_TYPE:
                // A detailInfo of any other type becomes null, and that null is passed on as it
                // is.
                AuthenticationErrorState authenticationErrorState = detailInfo instanceof AuthenticationErrorState ? (AuthenticationErrorState) detailInfo : null;
                ExceptionCasesActivity.notSupportedUserTypeException(mStartActivity, authenticationErrorState);
                mStartActivity.finish();
                break;

            case ACCOUNT_IS_SUSPENDED:
                ExceptionCasesActivity.suspendedCustomerException(mStartActivity);
                mStartActivity.finish();
                break;

            case INVALID_BILLING_TOKEN:
                // Which failure screen opens depends on the region that UiUtils reports.
                if(UiUtils.isRegionKorea()){
                    ExceptionCasesActivity.invalidBillingTokenException(mStartActivity);
                } else { // other than Korea
                    ExceptionCasesActivity.subscribeFailureException(mStartActivity);
                }
                break;

            case SUSPENDED_MSISDN:
                ExceptionCasesActivity.suspendedMsisdnException(mStartActivity);
                break;

            case INVALID_APP_VERSION:
                DialogUpdateApp.forceUpdate(mStartActivity);
                break;

            case USER_CANCELED:
                ListenApp.instance().finish();
                break;
            case INVALID_PRODUCT:
                showInvalidProductErrorAndRestartIfClickOk();
                break;
            case IAP_SUSPENDED:
                // detailInfo is read as an IAccount; if it is not one, a null plan type is passed
                // here, and a null currency with a price of -1 for trial suspension.
                IAPSuspendedUserActivity.show(mStartActivity, getBillingPlanTypeFromAccount(detailInfo));
                break;
            case TRIAL_SUSPENDED:
                TrialSuspendedActivity.show(mStartActivity, getBillingPlanCurrency(detailInfo), getBillingPlanPrice(detailInfo));
                break;
            case AUTH_NOT_SUPPORTED_USER_ERROR:
                AuthNotSupportedUserActivity.show(mStartActivity);
                break;
            case USER_BLOCK_CONTENT_DOWNLOAD:
                ExceptionCasesActivity.userBlockContentDownloadException(mStartActivity);
                mStartActivity.finish();
                break;
            case INSUFFICIENT_DEPOSIT:
            case MCS_CHARGE_FAIL:
                // These two cases pass the error's name to the failure screen; the default case
                // opens the screen without it.
                ExceptionCasesActivity.subscribeFailureException(mStartActivity, authenticationError.toString());
                mStartActivity.finish();
                break;
            default:
                ExceptionCasesActivity.subscribeFailureException(mStartActivity);
                mStartActivity.finish();
                break;
        }
    }

    /**
     * Null for a null or non-IAccount detailInfo; getBillingPlanPrice uses -1 in the same cases.
     */
    private String getBillingPlanCurrency(Object detailInfo) {
        if(detailInfo == null) {
            return null;
        }

        return detailInfo instanceof IAccount ? ((IAccount) detailInfo).getBillingPlanCurrency() : null;
    }

    private float getBillingPlanPrice(Object detailInfo) {
        if(detailInfo == null) {
            return -1;
        }

        return detailInfo instanceof IAccount ? ((IAccount) detailInfo).getBillingPlanPrice() : -1;
    }
    
    private String getBillingPlanTypeFromAccount(Object detailInfo) {
        if(detailInfo == null) {
            return null;
        }

        // The account's plan type must be non-null here, because toString is called on it.
        return detailInfo instanceof IAccount ? ((IAccount) detailInfo).getBillingPlanType().toString() : null;
    }

    private void showInvalidProductErrorAndRestartIfClickOk() {
        String title = mStartActivity.getString(R.string.error_subscribe_invalid_product_title);
        String msg = mStartActivity.getString(R.string.error_subscribe_invalid_product_msg);
        String btnOk = mStartActivity.getString(R.string.common_btn_ok_title);

        DialogMessage.show(mStartActivity, title, msg, btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK ends the whole app through ListenApp.
                ListenApp.instance().finish();
            }
        });
    }

    @Override
    public void onReadyToAuthenticate() {
        // do nothing here.
    }

    @Override
    public void onAuthenticated() {
        // Success needs no screen from this class; the observer is only removed.
        ListenApp.instance().authentication().unregisterObserver(this);
    }

    @Override
    public void onUnAuthenticated() {
        // True until onError has run; after an error, unauthenticated notices are ignored.
        if (autoAuthenticationIsStartedButFailed()) {
            itLooksLikeTheUserInteractionIsRequiredSoLetsTryItAgainWithUI();
        }
    }

    @Override
    public void onComplete(boolean success) {
    }

    private boolean autoAuthenticationIsStartedButFailed() {

        return !mIsAuthenticationFailedByMe;
    }

    private void itLooksLikeTheUserInteractionIsRequiredSoLetsTryItAgainWithUI() {
        // Starts authentication again with this object; the observer registration from start()
        // stays in place.
        ListenApp.instance().authentication().authenticate(this);
    }

    private long getRemainingSplashShowTime() {
        long splashShownTime = mSplashShownTime;
        long splashShownDuration = System.currentTimeMillis() - splashShownTime;

        long remainingTime = mMinimumSplashShowTime - splashShownDuration;
        // Clamped at 0 so postDelayed never gets a negative delay when the splash has already been
        // up longer than the minimum.
        return remainingTime < 0 ? 0 : remainingTime;
    }
}
