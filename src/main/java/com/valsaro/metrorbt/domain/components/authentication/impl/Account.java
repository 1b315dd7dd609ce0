/*
 * Holds one user account's identity, carrier, billing-plan details, credit balances, subscription
 * flags, consents and timezone preference as mutable fields behind IAccount. A populated instance
 * comes only from create, which stores its 29 arguments as given, and createEmptyAccount yields
 * one with every field at its default. Most members read or write a single field. The derived
 * answers are the plan-type checks, isSubscribed, the formatted phone number and
 * getDefaultTimezoneId, which reads region checks and string-array resources. subtractCredit draws
 * on the MRC balance before the rest of the total, and clone rebuilds the account through create
 * with a cloned carrier.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.SubscriptionStatus;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.ServiceBillingType;
import com.valsaro.metrorbt.domain.model.billing.UserBillingType;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Fields are set once by the constructor and afterwards changed only through the setters and the
 * two credit methods.
 */
public class Account implements IAccount {

    private String mId;
    private String mPhoneNumber;
    private ICarrier mCarrier;
    private BillingPlanType mBillingPlanType;
    private int mBillingPlanId;
    private ServiceBillingType mServiceBillingType;
    private String mBillingPlanCurrency;
    private float mBillingPlanPrice;
    /**
     * Total spendable credit; subtractCredit lowers it and uses it as the upper bound for any
     * deduction.
     */
    private int mRemainingCredit;
    private int mRemainingBonusCredit;
    /**
     * MRC share of the credit, consumed first by subtractCredit before the rest of the total is
     * touched.
     */
    private int mRemainingMrcCredit;
    private int mRemainingPurchasedCredit;
    private int mMaxSlotCount;
    private boolean mNotificationEnabled;
    private Date mRegisterTime;
    private Date mLastBillingPlanUpdateTime;
    private boolean mUnsubscribingReservation;
    private Date mUnsubscribeSchedule;
    private boolean mDowngradingReservation;
    private Date mTrialEndDate;
    private SubscriptionStatus mSubscriptionStatus;
    private boolean mFreeOfCharge;
    private boolean mMrcConsented;
    private boolean mIntroGreetingEnabled;
    private boolean mIsCarrierBillingSupported;
    /**
     * May be null or empty; getDefaultTimezoneId replaces a null value with the device's default
     * zone id on its first call.
     */
    private String mDefaultTimezoneId;
    private UserBillingType mUserBillingType;
    private boolean mEulaConsent;
    private String mMigrationSource;

    /**
     * Used only by createEmptyAccount, so every reference field is null, every number 0 and every
     * boolean false.
     */
    private Account() {

    }

    private Account(final String id,
            final String phoneNumber,
            final ICarrier carrier,
            final BillingPlanType billingPlanType,
            final int billingPlanId,
            final ServiceBillingType serviceBillingType,
            final String billingPlanCurrency,
            final float billingPlanPrice,
            final int remainingCredit,
            final int remainingBonusCredit,
            final int remainingMrcCredit,
            final int remainingPurchasedCredit,
            final int maxSlotCount,
            final boolean notificationEnabled,
            final Date registerTime,
            final Date lastBillingPlanUpdateTime,
            final boolean unsubscribingReservation,
            final Date unsubscribeSchedule,
            final boolean downgradingReservation,
            final Date trialEndDate,
            final SubscriptionStatus subscriptionStatus,
            final boolean freeOfCharge,
            final boolean mrcConsented,
            final boolean introGreetingEnabled,
            final boolean isCarrierBillingSupported,
            final String defaultTimezoneId,
            final UserBillingType userBillingType,
            final boolean eulaConsent,
            final String migrationSource) {

        mId = id;
        mPhoneNumber = phoneNumber;
        mCarrier = carrier;
        mBillingPlanType = billingPlanType;
        mBillingPlanId = billingPlanId;
        mServiceBillingType = serviceBillingType;
        mBillingPlanCurrency = billingPlanCurrency;
        mBillingPlanPrice = billingPlanPrice;
        mRemainingCredit = remainingCredit;
        mRemainingBonusCredit = remainingBonusCredit;
        mRemainingMrcCredit = remainingMrcCredit;
        mRemainingPurchasedCredit = remainingPurchasedCredit;
        mMaxSlotCount = maxSlotCount;
        mNotificationEnabled = notificationEnabled;
        mRegisterTime = registerTime;
        mLastBillingPlanUpdateTime = lastBillingPlanUpdateTime;
        mUnsubscribingReservation = unsubscribingReservation;
        mUnsubscribeSchedule = unsubscribeSchedule;
        mDowngradingReservation = downgradingReservation;
        mTrialEndDate = trialEndDate;
        mSubscriptionStatus = subscriptionStatus;
        mFreeOfCharge = freeOfCharge;
        mMrcConsented = mrcConsented;
        mIntroGreetingEnabled = introGreetingEnabled;
        mIsCarrierBillingSupported = isCarrierBillingSupported;
        mDefaultTimezoneId = defaultTimezoneId;
        mUserBillingType = userBillingType;
        mEulaConsent = eulaConsent;
        mMigrationSource = migrationSource;

    }

    /**
     * Arguments follow the field order one for one and are stored without validation, so a swapped
     * pair of same-typed arguments (for example the four credit ints) compiles and silently lands
     * in the wrong fields.
     */
    public static Account create(final String id,
            final String phoneNumber,
            final ICarrier carrier,
            final BillingPlanType billingPlanType,
            final int billingPlanId,
            final ServiceBillingType serviceBillingType,
            final String billingPlanCurrency,
            final float billingPlanPrice,
            final int remainingCredit,
            final int remainingBonusCredit,
            final int remainingMrcCredit,
            final int remainingPurchasedCredit,
            final int maxSlotCount,
            final boolean notificationEnabled,
            final Date registerTime,
            final Date lastBillingPlanUpdateTime,
            final boolean unsubscribingReservation,
            final Date unsubscribeSchedule,
            final boolean downgradingReservation,
            final Date trialEndDate,
            final SubscriptionStatus subscriptionStatus,
            final boolean freeOfCharge,
            final boolean mrcConsented,
            final boolean introGreetingEnabled,
            final boolean isCarrierBillingSupported,
            final String defaultTimezoneId,
            final UserBillingType userBillingType,
            final boolean eulaConsent,
            final String migrationSource) {

        return new Account(id, phoneNumber, carrier, billingPlanType, billingPlanId,
                serviceBillingType, billingPlanCurrency, billingPlanPrice,
                remainingCredit, remainingBonusCredit, remainingMrcCredit, remainingPurchasedCredit,
                maxSlotCount, notificationEnabled, registerTime, lastBillingPlanUpdateTime,
                unsubscribingReservation, unsubscribeSchedule,
                downgradingReservation, trialEndDate, subscriptionStatus, freeOfCharge,
                mrcConsented, introGreetingEnabled, isCarrierBillingSupported,
                defaultTimezoneId, userBillingType, eulaConsent, migrationSource);
    }

    /**
     * @return Returns an empty Account object.
     */
    public static Account createEmptyAccount() {
        // Because mId and mPhoneNumber are null here, isSubscribed returns false for this account
        // whatever status is later set.
        return new Account();
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String getPhoneNumberFormatted() {
        // Formats from the raw stored number on every call; nothing is cached, so the result
        // follows whatever mPhoneNumber currently holds.
        return UiUtils.getPhoneNumberFormatted(mPhoneNumber);
    }

    @Override
    public ICarrier getCarrier() {
        return mCarrier;
    }

    @Override
    public BillingPlanType getBillingPlanType() {
        return mBillingPlanType;
    }

    @Override
    public int getBillingPlanId() {
        return mBillingPlanId;
    }

    @Override
    public ServiceBillingType getServiceBillingType() {
        return mServiceBillingType;
    }

    @Override
    public String getBillingPlanCurrency() {
        return mBillingPlanCurrency;
    }

    @Override
    public float getBillingPlanPrice() {
        return mBillingPlanPrice;
    }

    @Override
    public boolean isFreeminumUser() {
        // Reads the current mBillingPlanType, so the result changes after setBillingPlanType; at
        // most one of the three plan checks is true for a given value.
        return mBillingPlanType.equals(BillingPlanType.FREEMIUM);
    }

    @Override
    public boolean isStandardUser() {
        return mBillingPlanType.equals(BillingPlanType.STANDARD);
    }

    @Override
    public boolean isPreminumUser() {
        return mBillingPlanType.equals(BillingPlanType.PREMIUM);
    }

    @Override
    public boolean isFreeOfCharge() {
        return mFreeOfCharge;
    }

    @Override
    public int getRemainingCredit() {
        return mRemainingCredit;
    }

    @Override
    public int getRemainingBonusCredit() {
        return mRemainingBonusCredit;
    }

    @Override
    public int getRemainingMrcCredit() {
        return mRemainingMrcCredit;
    }

    @Override
    public int getRemainingPurchasedCredit() {
        return mRemainingPurchasedCredit;
    }

    @Override
    public int getMaxSlotCount() {
        return mMaxSlotCount;
    }

    @Override
    public boolean addCredit(final int credit) {
        // A negative amount is refused with false and no change; zero is accepted and returns
        // true.
        if (credit < 0) {
            return false;
        }

        mRemainingCredit += credit;
        return true;
    }

    @Override
    public boolean subtractCredit(final int credit) {
        // Negative amounts are refused before any balance is read.
        if (credit < 0) {
            return false;
        }

        final int remainingCreditTmp = mRemainingCredit;
        // A deduction larger than the total is refused and nothing changes; e.g. total 3 and
        // credit 5 gives 3 - 5 < 0, so false.
        if (remainingCreditTmp - credit < 0) {
            return false;
        }

        final int remainingMrcCreditTmp = mRemainingMrcCredit;
        // When MRC credit covers the whole amount, both balances drop by it; e.g. total 10, MRC 6,
        // credit 4 leaves MRC 2 and total 6.
        if (remainingMrcCreditTmp - credit >= 0) {
            mRemainingMrcCredit -= credit;
            mRemainingCredit = remainingCreditTmp - credit;
        } else {
            if (remainingMrcCreditTmp > 0) {
                mRemainingMrcCredit = 0;
                mRemainingCredit = remainingCreditTmp - (credit - remainingMrcCreditTmp);
            } else {
                // With no positive MRC balance only the total drops; e.g. total 10, MRC 0, credit
                // 4 leaves total 6.
                mRemainingCredit = remainingCreditTmp - credit;
            }
        }

        return true;
    }

    @Override
    public SubscriptionStatus getSubscriptionStatus() {
        return mSubscriptionStatus;
    }

    @Override
    public boolean isPushNotificationEnabled() {
        return mNotificationEnabled;
    }

    @Override
    public boolean isDowngradingReserved() {
        return mDowngradingReservation;
    }

    @Override
    public boolean isUnsubscribingReserved() {
        return mUnsubscribingReservation;
    }

    @Override
    public Date getRegisterTime() {
        return mRegisterTime;
    }

    @Override
    public Date getLastBillingPlanUpdateTime() {
        return mLastBillingPlanUpdateTime;
    }

    @Override
    public Date getUnsubscribeSchedule() {
        return mUnsubscribeSchedule;
    }

    @Override
    public Date getTrialEndDate() {
        return mTrialEndDate;
    }

    @Override
    public boolean isMrcConsented() {
        return mMrcConsented;
    }

    @Override
    public boolean isSubscribed() {

        // TextUtils.isEmpty treats null and "" alike, so an account needs a non-empty id and phone
        // number before its status is even checked.
        if (TextUtils.isEmpty(mId)) {
            return false;
        }

        if (TextUtils.isEmpty(mPhoneNumber)) {
            return false;
        }

        return mSubscriptionStatus == SubscriptionStatus.Subscribed;
    }

    @Override
    public void setPushNotificationEnabled(final boolean enabled) {
        mNotificationEnabled = enabled;
    }

    @Override
    public void setIntroGreetingEnabled(final boolean enabled) {
        mIntroGreetingEnabled = enabled;
    }

    @Override
    public boolean isIntroGreetingEnabled() {
        return mIntroGreetingEnabled;
    }

    @Override
    public boolean isCarrierBillingSupported() {
        return mIsCarrierBillingSupported;
    }

    @Override
    public void setBillingPlanType(final BillingPlanType billingPlanType) {
        mBillingPlanType = billingPlanType;
    }

    @Override
    public void setUnsubscribingReservation(final boolean reserved) {
        mUnsubscribingReservation = reserved;
    }

    @Override
    public void setDowngradingReservation(final boolean reserved) {
        mDowngradingReservation = reserved;
    }

    @Override
    public boolean isDefaultTimezoneIdNull() {
        // True for both null and "", whereas getDefaultTimezoneId only fills in a null value, so
        // an empty id keeps this returning true.
        return TextUtils.isEmpty(mDefaultTimezoneId);
    }

    @Override
    public String getDefaultTimezoneId() {

        // The device default is written back into the field, so after one call
        // isDefaultTimezoneIdNull turns false and clone copies this value.
        if (mDefaultTimezoneId == null) {
            mDefaultTimezoneId = TimeZone.getDefault().getID();
        }

        // Region checks win over the stored id: DE, UK and Korea each return the first entry of
        // their own resource array, and the stored id is left unchanged.
        if (UiUtils.isRegionDE()) {
            return ListenApp.instance().context().getResources().getStringArray(
                    R.array.timezone_de_ids_listen)[0];
        } else if (UiUtils.isRegionUK()) {
            return ListenApp.instance().context().getResources().getStringArray(
                    R.array.timezone_uk_ids_listen)[0];
        } else if (UiUtils.isRegionKorea()) {
            return ListenApp.instance().context().getResources().getStringArray(
                    R.array.timezone_kr_ids_listen)[0];
        }

        // Every other region goes through the US list, whose entry order the index mapping below
        // depends on.
        final String[] arrayUs = ListenApp.instance().context().getResources().getStringArray(
                R.array.timezone_us_ids_listen);

        // Keep the timezone if it is already one of the supported US ids
        for (String item : arrayUs) {
            // A case-insensitive match returns the stored id in its own casing, not the array
            // entry.
            if (item.equalsIgnoreCase(mDefaultTimezoneId)) {
                return mDefaultTimezoneId;
            }
        }

        // Known zone ids map to fixed positions in the US array, so that array needs at least nine
        // entries in a matching order; several ids share a slot, e.g. "America/Detroit" and
        // "America/New_York" both return arrayUs[8].
        if (mDefaultTimezoneId.equalsIgnoreCase("Pacific/Pago_Pago")) {
            /* samoa */
            return arrayUs[0];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/Adak")) {
            /* hawaii */
            return arrayUs[1];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("Pacific/Honolulu")) {
            /* hawaii */
            return arrayUs[2];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/Anchorage")) {
            /* alaska */
            return arrayUs[3];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/Los_Angeles")) {
            /* pacific */
            return arrayUs[4];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/Phoenix")) {
            /* arizona */
            return arrayUs[5];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/Denver")) {
            /* mountain */
            return arrayUs[6];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/Chicago")) {
            /* central */
            return arrayUs[7];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("US/Indiana-Starke")) {
            /* central */
            return arrayUs[7];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/Indiana/Knox")) {
            /* central */
            return arrayUs[7];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("US/East-Indiana")) {
            /* east */
            return arrayUs[8];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/Indiana/Indianapolis")) {
            /* east */
            return arrayUs[8];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/New_York")) {
            /* east */
            return arrayUs[8];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("US/Michigan")) {
            /* east */
            return arrayUs[8];
        } else if (mDefaultTimezoneId.equalsIgnoreCase("America/Detroit")) {
            /* east */
            return arrayUs[8];
        }

        // Any unmatched id, such as "Europe/Paris" outside the three regions, falls back to this
        // literal rather than an array entry.
        return "US/Pacific";
    }

    @Override
    public void setDefaultTimezoneId(final String timezoneId) {
        mDefaultTimezoneId = timezoneId;
    }

    @Override
    public boolean isEulaConsent() {
        return mEulaConsent;
    }

    @Override
    public void setEulaConsent(final boolean consent) {
        mEulaConsent = consent;
    }

    @Override
    public String getMigrationSource() {
        return mMigrationSource;
    }

    @Override
    public UserBillingType getUserBillingType() {
        return mUserBillingType;
    }

    @Override
    public boolean setMaxSlotCount(final int maxSlotCount) {
        mMaxSlotCount = maxSlotCount;
        // The value is stored unchecked and the call always reports success.
        return true;
    }

    @Override
    public IAccount clone() {
        // Only the carrier is cloned; the Date objects and other references are passed as stored,
        // so the copy shares them with this account, and the timezone id is copied raw rather than
        // resolved.
        return Account.create(mId, mPhoneNumber, mCarrier.clone(), mBillingPlanType,
                mBillingPlanId, mServiceBillingType, mBillingPlanCurrency,
                mBillingPlanPrice, mRemainingCredit, mRemainingBonusCredit, mRemainingMrcCredit,
                mRemainingPurchasedCredit, mMaxSlotCount, mNotificationEnabled, mRegisterTime,
                mLastBillingPlanUpdateTime, mUnsubscribingReservation, mUnsubscribeSchedule,
                mDowngradingReservation, mTrialEndDate, mSubscriptionStatus, mFreeOfCharge,
                mMrcConsented, mIntroGreetingEnabled, mIsCarrierBillingSupported,
                mDefaultTimezoneId, mUserBillingType, mEulaConsent, mMigrationSource);
    }
}
