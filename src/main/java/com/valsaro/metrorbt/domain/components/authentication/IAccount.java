/*
 * Read and update contract for a user's account: identity and phone number, subscription and
 * billing-plan state, credit counts, preference flags, and reservations. Getters dominate, while
 * the setters, credit methods and setMaxSlotCount change the account. clone lets holders take
 * their own IAccount instance.
 */
package com.valsaro.metrorbt.domain.components.authentication;

import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.ServiceBillingType;
import com.valsaro.metrorbt.domain.model.billing.UserBillingType;

import java.util.Date;

public interface IAccount
{
    String getId();
    String getPhoneNumber();
    String getPhoneNumberFormatted();
    boolean isSubscribed();
    Date getTrialEndDate();
    Date getUnsubscribeSchedule();
    boolean isFreeminumUser();
    boolean isFreeOfCharge();
    boolean isPreminumUser();
    boolean isStandardUser();
    Date getRegisterTime();
    /**
     * Remaining credit is exposed both as a total and as bonus, Mrc and purchased counts. How the
     * total relates to the parts is left to the implementation.
     */
    int getRemainingCredit();
    int getRemainingBonusCredit();
    int getRemainingMrcCredit();
    int getRemainingPurchasedCredit();
    /**
     * The credit changes and setMaxSlotCount return a boolean, so callers must check it to know
     * whether the change was applied.
     */
    boolean addCredit(int delta);
    boolean subtractCredit(int credit);

    SubscriptionStatus getSubscriptionStatus();
    UserBillingType getUserBillingType();
    String getDefaultTimezoneId();
    void setDefaultTimezoneId(String id);

    boolean isPushNotificationEnabled();
    void setPushNotificationEnabled(boolean enable);
    boolean isIntroGreetingEnabled();
    void setIntroGreetingEnabled(boolean enable);
    boolean isEulaConsent();
    void setEulaConsent(boolean consent);
    boolean isDefaultTimezoneIdNull();

    // billing
    int getBillingPlanId();
    BillingPlanType getBillingPlanType();
    void setBillingPlanType(BillingPlanType billingPlanType);
    float getBillingPlanPrice();
    String getBillingPlanCurrency();
    boolean isMrcConsented();
    int getMaxSlotCount();
    boolean setMaxSlotCount(int slots);
    boolean isUnsubscribingReserved();
    void setUnsubscribingReservation(boolean reserved);
    boolean isDowngradingReserved();
    void setDowngradingReservation(boolean reserved);
    String getMigrationSource();
    Date getLastBillingPlanUpdateTime();
    ServiceBillingType getServiceBillingType();
    boolean isCarrierBillingSupported();

    ICarrier getCarrier();

    IAccount clone();
}
