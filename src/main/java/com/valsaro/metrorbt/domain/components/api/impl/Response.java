/*
 * Collects the string keys used to look up response fields, grouped into nested classes by the
 * kind of object that holds them. Every class is abstract and holds only constants, so each acts
 * as a namespace rather than something to instantiate. The same key string often appears in
 * several groups, so a value's owning group says where it is looked up, not what it contains.
 */
package com.valsaro.metrorbt.domain.components.api.impl;

public abstract class Response
{
    /**
     * RESULT and ERROR are the two top-level section keys, and the Result and Error groups below
     * name keys of the same names. OK stands on its own here and is not tied to any nested group.
     */
    public static final String RESULT = "result";
    public static final String ERROR = "errorStat";
    public static final String OK = "ok";

    /**
     * ACCESSTOKEN has the same value as Account.ACCESS_TOKEN, so both constants read the same key
     * wherever they are used.
     */
    public abstract static class Result {
        public static final String REMAINING_TRIAL_DAYS = "remainingTrialDays";
        public static final String BILLING_PLAN_LIST = "billingPlanList";
        public static final String TRIAL_END_DATE = "trialEndDate";
        public static final String UPGRADABLE = "upgradable";
        public static final String CARRIER_BILLING_SUPPORTED = "carrierBillingSupported";
        public static final String SUBSCRIPTION_AUTH_KEY = "subscriptionAuthKey";
        public static final String ALREADY_SUBSCRIBER = "alreadySubscriber";
        public static final String ENCRYPT_MSISDN = "encryptMsisdn";
        public static final String CARRIER_ID_LIST = "carrierIdList";
        public static final String RBT_SUBSCRIBER = "rbtSubscriber";
        public static final String USER_BILLING_TYPE = "userBillingType";
        public static final String ACCESSTOKEN = "accessToken";
        public static final String DETECTED_DATA = "detectedData";
        public static final String UNSUBSCRIPTION_DATE = "unsubscriptionDate";
        public static final String SERVICE_INFO = "serviceInfo";
        public static final String DEVICE_NOTI_ID = "deviceNotiId";
    }

    /**
     * PLAY_TO_LIST holds "peopleStatusOptionList", a value that does not follow from the
     * constant's name. When tracing where this key is read, search by the constant rather than by
     * the string.
     */
    public abstract static class StatusProfile {
        public static final String ACTIVE_STATUS_ID = "activeStatusId";
        public static final String ACTIVATED = "activated";
        public static final String ACTIVATED_TIME = "activatedTime";
        public static final String PLAY_TO_LIST = "peopleStatusOptionList";
        public static final String STATUS_LIST = "statusList";
    }

    public abstract static class AutoHoliday {
        public static final String PEOPLE_HOLIDAY_OPTION_LIST = "peopleHolidayOptionList";
        public static final String HOLIDAY_LIST = "holidayList";
    }

    /**
     * PeopleHolidayOption and PlayTo declare the same three keys with identical values. Changing a
     * value in one group does not change the other.
     */
    public abstract static class PeopleHolidayOption {
        public static final String MSISDN = "msisdn";
        public static final String NAME = "name";
        public static final String ENABLED = "enabled";
    }

    public abstract static class AvatarImage {
        public static final String URL = "url";
        public static final String ID = "id";
    }

    public abstract static class PlayTo {
        public static final String MSISDN = "msisdn";
        public static final String NAME = "name";
        public static final String ENABLED = "enabled";
    }

    /**
     * Keys of an error entry; code and reason are separate keys, so both can be read from the same
     * entry.
     */
    public abstract static class Error {
        public static final String TYPE = "type";
        public static final String MESSAGE = "message";
        public static final String CODE = "code";
        public static final String REASON = "reason";
    }

    /**
     * Keys of an account object. MSISDN and CARRIER share their values with DetectedData, and ID
     * shares its value with Carrier and AvatarImage.
     */
    public abstract static class Account {
        public static final String REGISTER_TIME = "registerTime";
        public static final String ID = "id";
        public static final String SUBSCRIPTION_STATUS = "subscriptionStatus";
        public static final String PUSH_NOTIFICATION_ENABLED = "pushNotificationEnabled";
        public static final String MSISDN = "msisdn";
        public static final String CARRIER = "carrier";
        public static final String REMAINING_CREDIT = "remainingCredit";
        public static final String BILLING_PLAN = "billingPlan";
        public static final String ACCESS_TOKEN = "accessToken";
        public static final String LAST_BILLING_PLAN_UPDATE_TIME = "lastBillingPlanUpdateTime";
        public static final String FACEBOOK_ACCOUNT = "facebookAccount";
        public static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
        public static final String GCM_ID = "gcmId";
        public static final String SLOT_COUNT_FROM_INVITATION = "slotCountFromInvitation";
    }

    /**
     * Same key values as Account.MSISDN and Account.CARRIER, grouped separately because they are
     * read from a different object.
     */
    public abstract static class DetectedData {
        public static final String MSISDN = "msisdn";
        public static final String CARRIER = "carrier";
    }

    /**
     * ID and NAME here share their values with AvatarImage.ID and the NAME keys of the option
     * groups.
     */
    public abstract static class Carrier {
        public static final String ID = "id";
        public static final String NAME = "name";
    }
}
