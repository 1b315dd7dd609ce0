/*
 * Turns GCM push messages into notifications and local preference updates for the signed-in user.
 * onReceive first requires a stored, non-empty access token and an enabled push setting, saves the
 * context in mContext, then posts the real work to a Handler so it runs after onReceive returns.
 * The posted Runnable passes plain data messages to recvMsgProc, which picks one handler by the
 * payload's "type" code. Every handler except the general alert first checks that the payload's
 * userId matches the current account, then reads alert text, links or timing fields and, where it
 * notifies at all, ends in one of the sendNotification overloads.
 */
package com.valsaro.metrorbt.services.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.ui.common.NotificationReceiveGCM;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.people.PeopleDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "GcmBroadcastReceiver";

    // payload type
    private static final String GCM_TYPE = "type";
    /**
     * Codes matched against the payload's "type" field in recvMsgProc; each one routes to a single
     * handler.
     */
    private static final String GCM_TYPE_LET_THEM_PICK = "201";
    private static final String GCM_TYPE_UPGRADE_BILLING_PLAN = "202";
    private static final String GCM_TYPE_TOP_MUSIC = "203";
    private static final String GCM_TYPE_SPECIAL_EVENT_CAMPAIGN = "204";
    private static final String GCM_TYPE_EVENT_ITEM_STATUS_ACTIVATED = "205";
    private static final String GCM_TYPE_CHARGE_MRC = "206";
    private static final String GCM_TYPE_CHANGE_PAID_SUBSCRIBE = "207";
    private static final String GCM_TYPE_GENERAL_ALERT = "101";
    private static final String GCM_TYPE_USER_ALERT = "102";
    private static final String GCM_TYPE_TRIAL_SUSPENDED_NOTICE = "311";

    // common attributes
    private static final String GCM_USER_ID = "userId";
    private static final String GCM_ALERT_MESSAGE = "alertMessage";
    /**
     * Fallback key for the alert text: getAlertMsg reads "alertMessage" first and uses "msg" only
     * when that key is absent.
     */
    private static final String GCM_ALERT_MESSAGE_FOR_B2198 = "msg";
    private static final String GCM_URL = "linkUrl";

    // let them pick
    private static final String GCM_MSISDN = "peopleMsisdn";
    private static final String GCM_TONE_TYPE = "toneType";
    private static final String GCM_TONE_ID = "toneId";
    private static final String GCM_TONE_TITLE = "toneTitle";
    private static final String GCM_LET_THEM_PICK_DATE = "letThemPickDate";

    // upgrade
    private static final String GCM_BILLING_PLAN_ID = "billingPlanId";

    // special
    private static final String GCM_EVENT_TYPE = "eventType";

    // duration
    private static final String GCM_ACTIVATED_TIME = "activatedTime";
    /**
     * Minutes after activatedTime during which a timed event is still worth showing; see
     * isValidEventByActivatedTime.
     */
    private static final String GCM_DURATION = "duration";

    // for CHARGE_MRC
    private static final String GCM_CURRENCY_PRICE = "currencyPrice";

    // User Alert
    private static final String GCM_REWARD_TONE_ID = "rpi";
    /**
     * Reward tone id and reward credit for user alerts; handleUserAlert parses the credit as an
     * int and uses either one to pick the notification target.
     */
    private static final String GCM_REWARD_CREDIT = "rc";

    /**
     * Context used by sendNotification and for string resources; set at the start of each
     * onReceive and read later by the posted Runnable and by the asynchronous billing-plan
     * callback.
     */
    private Context mContext;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null context falls back to the application context held by ListenApp, so notifications
        // still have a context to use.
        if (context == null) {
            mContext = ListenApp.instance().context();
        } else {
            mContext = context;
        }

        // Listen login check
        if (false == isSubscribed()) {
            // Without a stored, non-empty access token there is no signed-in user to match userId
            // against, so the message is dropped before any parsing.
            return;
        }

        //push alert check
        if (false == isPushNotificationOn()) {
            // Push display is on unless the account explicitly disables it; see
            // isPushNotificationOn for the defaults.
            return;
        }

        // The Handler is bound to the looper of the thread running onReceive, so the Runnable runs
        // later on that same thread, after onReceive has returned.
        Handler h = new Handler();
        log("onReceive()");
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle extras = intent.getExtras();
                    UiUtils.log(TAG, extras.toString());

                    // Uses the context parameter rather than mContext; getMessageType classifies
                    // the intent as a send error, a deleted notice or an ordinary message.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String messageType = gcm.getMessageType(intent);
                    // An empty payload skips dispatch but still reaches completeWakefulIntent
                    // below.
                    if (!extras.isEmpty()) {

                        // Only ordinary messages are dispatched; the other two GCM types go
                        // straight on to releasing the wake lock.
                        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                            // send errors are ignored

                        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                            // deleted-message notices are ignored

                        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                            // Post notification of received message.
                            recvMsgProc(extras);
                        }
                    }

                    // Release the wake lock provided by the WakefulBroadcastReceiver.
                    completeWakefulIntent(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Dispatches on the payload's "type" code; an empty or unknown code matches no branch
            // and shows nothing.
            private void recvMsgProc(final Bundle bundle) {
                try {
                    String type = getMsgType(bundle);
                    if (false == TextUtils.isEmpty(type)) {

                        // equalsIgnoreCase makes no difference for these all-digit codes, so the
                        // chain behaves as exact matching.
                        if (type.equalsIgnoreCase(GCM_TYPE_GENERAL_ALERT)) {
                            handleGeneralAlert(bundle);

                        } else if (type.equalsIgnoreCase(GCM_TYPE_USER_ALERT)) {
                            handleUserAlert(bundle);

                        } else if (type.equalsIgnoreCase(GCM_TYPE_TRIAL_SUSPENDED_NOTICE)) {
                            handleTrialSuspendedNotice(bundle);

                        } else if (type.equalsIgnoreCase(GCM_TYPE_LET_THEM_PICK)) {
                            handleLetThemPick(bundle);
                            return;

                        } else if (type.equalsIgnoreCase(GCM_TYPE_UPGRADE_BILLING_PLAN)) {
                            handleUpgradeBillingPlan(bundle);

                        } else if (type.equalsIgnoreCase(GCM_TYPE_TOP_MUSIC)) {
                            handleTopMusic(bundle);

                        } else if (type.equalsIgnoreCase(GCM_TYPE_SPECIAL_EVENT_CAMPAIGN)) {
                            handleSpecialEventCampaign(bundle);

                        } else if (type.equalsIgnoreCase(GCM_TYPE_EVENT_ITEM_STATUS_ACTIVATED)) {
                            handleEventItemStatusActivated(bundle);

                        } else if (type.equalsIgnoreCase(GCM_TYPE_CHARGE_MRC)) {
                            handleEventChargeMrc(bundle);

                        } else if (type.equalsIgnoreCase(GCM_TYPE_CHANGE_PAID_SUBSCRIBE)) {
                            handleChangePaidSubscriber(bundle);
                        }
                    }

                    // handlePreviousCode
                    handlePreviousCode(bundle);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Broadcast alerts carry no ownership check. An empty message shows nothing; a link
            // picks the three-argument overload with a null third argument, otherwise the
            // link-less overload is used.
            private void handleGeneralAlert(Bundle bundle) {
                String msg = getAlertMsg(bundle);
                String url = getUrl(bundle);
                if (TextUtils.isEmpty(msg)) {
                    return;
                }
                if (TextUtils.isEmpty(url)) {
                    sendNotification(msg, null);
                } else {
                    sendNotification(msg, url, null);
                }
            }

            // Personal alert, accepted only when userId matches the current account; an empty
            // alert text stops it before any preference is written.
            private void handleUserAlert(Bundle bundle) {
                if (false == isMyMessage(bundle)) {
                    UiUtils.log(TAG, "received GCM message but it was not mine!!");
                    return;
                }

                UiUtils.log(TAG, "extras = " + bundle);
                String msg = getAlertMsg(bundle);
                String url = getUrl(bundle);
                String toneid = getRewardToneId(bundle);
                String credit = getRewardCredit(bundle);

                UiUtils.log(TAG, "toneId = " + toneid);
                UiUtils.log(TAG, "credit = " + credit);

                UiUtils.log(TAG, "alertMsg = " + msg);

                if (TextUtils.isEmpty(msg)) {
                    return;
                }

                // A missing or non-numeric credit (getRewardCredit returns "" when the key is
                // absent) leaves c at 0; for example "5" gives 5 while "abc" gives 0.
                int c = 0;
                try {
                    c = Integer.parseInt(credit);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // All three values are stored before the notification is chosen, overwriting any
                // earlier user alert.
                ListenAppConfig.Preference.PUSH_USER_ALERT_CREDIT.setValue(c);
                ListenAppConfig.Preference.PUSH_USER_ALERT_TONE_ID.setValue(toneid);
                ListenAppConfig.Preference.PUSH_USER_MSG.setValue(msg);

                // A reward of either kind wins over the link: rpi "" with rc "5" still shows
                // "ShowUpdatedInfo". With no reward, an empty link gives a plain notification and
                // a non-empty link goes to the three-argument overload.
                if (false == TextUtils.isEmpty(toneid) || c > 0) {
                    UiUtils.log(TAG, "showNoti1");
                    sendNotification(msg, "ShowUpdatedInfo");
                } else if (TextUtils.isEmpty(url)) {
                    UiUtils.log(TAG, "showNoti2");
                    sendNotification(msg, null);
                } else {
                    UiUtils.log(TAG, "showNoti1");
                    sendNotification(msg, url, null);
                }
            }

            private void handleTrialSuspendedNotice(Bundle bundle) {
                if (false == isMyMessage(bundle)) {
                    log("received GCM message but it was not mine!!");
                    return;
                }
                String msg = getAlertMsg(bundle);
                if (false == TextUtils.isEmpty(msg)) {
                    sendNotification(msg, null);
                }
            }

            // Notifies directly with "UpgradeBillingPlan" when no plan id is sent; with a plan id
            // the decision moves to checkForMyAccountInfo.
            private void handleUpgradeBillingPlan(Bundle bundle) {
                if (false == isMyMessage(bundle)) {
                    log("received GCM message but it was not mine!!");
                    return;
                }

                final String msg = getAlertMsg(bundle);
                String planId = bundle.getString(GCM_BILLING_PLAN_ID);
                if (false == TextUtils.isEmpty(msg)) {
                    if (false == TextUtils.isEmpty(planId)) {
                        // Must be stored before checkForMyAccountInfo runs, because that method
                        // reads the plan id back from this preference instead of taking it as an
                        // argument.
                        ListenAppConfig.Preference.PUSH_UPGRADE_BILLING_PLAN_ID.setValue(planId);
                        checkForMyAccountInfo(msg);
                    } else {
                        sendNotification(msg, "UpgradeBillingPlan");
                    }
                }
            }

            // Looks up the campaign billing plan asynchronously, with msg captured for the
            // callback. A store error only logs, and a null plan shows nothing.
            private void checkForMyAccountInfo(final String msg) {
                // get getCampaignBillingPlan through push plan id
                ListenApp.instance().store().getCampaignBillingPlan("BillingPlanId",
                        ListenAppConfig.Preference.PUSH_UPGRADE_BILLING_PLAN_ID.getValue(),
                        new IStoreResultCallback<IBillingPlan>() {
                            @Override
                            public void onComplete(StoreRequest request, StoreError error, IBillingPlan plan) {
                                if (error == StoreError.NONE) {
                                    if (plan == null) {
                                        return;
                                    }

                                    // get my profile information
                                    IAccount account = ListenApp.instance().getAccount();

                                    // Notifies only for an upgrade path: a freemium account with a
                                    // STANDARD or PREMIUM plan, or a standard account with a
                                    // PREMIUM plan. Plan types are compared by their string forms,
                                    // and any other account or plan combination stays silent.
                                    if (account.isFreeminumUser()) {
                                        // for Free to Standard
                                        if (plan.getType().toString().equals(BillingPlanType.STANDARD.toString())) {
                                            sendNotification(msg, "PushUpgradePlan");
                                        } else if (plan.getType().toString().equals(BillingPlanType.PREMIUM.toString())) {
                                            // for Freemium to Premium
                                            sendNotification(msg, "PushUpgradePlan");
                                        }
                                    } else if (account.isStandardUser()) {
                                        // for Standard to Premium
                                        if (plan.getType().toString().equals(BillingPlanType.PREMIUM.toString())) {
                                            sendNotification(msg, "PushUpgradePlan");
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "getCampaignBillingPlan() ERROR ");
                                }
                            }
                        });
            }

            // Shows the alert with the fixed "TopMusic" target when it is the user's message and
            // the text is non-empty.
            private void handleTopMusic(Bundle bundle) {
                if (false == isMyMessage(bundle)) {
                    log("received GCM message but it was not mine!!");
                    return;
                }

                String msg = getAlertMsg(bundle);
                if (false == TextUtils.isEmpty(msg)) {
                    sendNotification(msg, "TopMusic");
                }
            }

            // Needs both alert text and a non-empty eventType, though the target passed on is the
            // fixed "SpecialEventCampaign", not the event type.
            private void handleSpecialEventCampaign(Bundle bundle) {
                if (false == isMyMessage(bundle)) {
                    log("received GCM message but it was not mine!!");
                    return;
                }

                String msg = getAlertMsg(bundle);
                if (false == TextUtils.isEmpty(msg)) {
                    String eventType = getEventType(bundle);
                    if (false == TextUtils.isEmpty(eventType)) {
                        sendNotification(msg, "SpecialEventCampaign");
                    }
                }
            }

            // Checks ownership and then the activation window before reading the text; a message
            // whose window has closed is dropped with only a log call.
            private void handleEventItemStatusActivated(Bundle bundle) {
                if (false == isMyMessage(bundle)) {
                    log("received GCM message but it was not mine!!");
                    return;
                }

                if (false == isValidEventByActivatedTime(bundle)) {
                    log("received GCM message but the status event is already finished!!");
                    return;
                }

                String msg = getAlertMsg(bundle);
                if (false == TextUtils.isEmpty(msg)) {
                    String eventType = getEventType(bundle);
                    if (false == TextUtils.isEmpty(eventType)) {
                        // With an event type, that type becomes the notification target and the
                        // status profile is reloaded with a null callback; without one the fixed
                        // "EventItemStatusActivated" target is used and no reload happens.
                        sendNotification(msg, getEventType(bundle));
                        ListenApp.instance().statusManager().getStatusProfile(null);
                    } else {
                        sendNotification(msg, "EventItemStatusActivated");
                    }
                }
            }

            // Builds its text from the push_charge_mrc_noti_msg resource with currencyPrice as the
            // format argument, not from the alert fields; an empty price shows nothing and stores
            // nothing.
            private void handleEventChargeMrc(Bundle bundle) {
                if (false == isMyMessage(bundle)) {
                    log("received GCM message but it was not mine!!");
                    return;
                }

                if (false == isValidEventByActivatedTime(bundle)) {
                    log("received GCM message but the status event is already finished!!");
                    return;
                }

                String planPrice = bundle.getString(GCM_CURRENCY_PRICE);
                if (false == TextUtils.isEmpty(planPrice)) {
                    String message = mContext.getString(R.string.push_charge_mrc_noti_msg, planPrice);
                    ListenAppConfig.Preference.PUSH_CHARGE_MRC_PRICE.setValue(planPrice);
                    sendNotification(message, "ChargeMRC");
                }
            }

            // The enabled flag is set once ownership and the activation window pass, even if the
            // alert text is empty; only the notification depends on the text.
            private void handleChangePaidSubscriber(Bundle bundle) {
                if (false == isMyMessage(bundle)) {
                    log("received GCM message but it was not mine!!");
                    return;
                }

                if (false == isValidEventByActivatedTime(bundle)) {
                    log("received GCM message but the status event is already finished!!");
                    return;
                }

                String msg = getAlertMsg(bundle);
                ListenAppConfig.Preference.PUSH_CHANGE_PAID_SUBSCRIBER_ENABLED.setValue(true);
                if (false == TextUtils.isEmpty(msg)) {
                    // The target passed on is the raw type code "207" rather than a descriptive
                    // tag.
                    sendNotification(msg, GCM_TYPE_CHANGE_PAID_SUBSCRIBE);
                }
            }

            // Only checks ownership here; readPickedRbtAndUpdate repeats that check and does the
            // work.
            private void handleLetThemPick(Bundle bundle) {
                if (false == isMyMessage(bundle)) {
                    log("received GCM message but it was not mine!!");
                    return;
                }

                readPickedRbtAndUpdate(bundle);
            }

            private void handlePreviousCode(Bundle bundle) {
                String type = getGcmType(bundle);
                if (false == TextUtils.isEmpty(type)) {
                    if (type.equals(GCM_TYPE_LET_THEM_PICK)) {
                        readPickedRbtAndUpdate(bundle);
                    }
                }
            }

            // Records which tone a contact picked. It needs an initialized app and a matching
            // userId, then looks the tone up by type and id in the merged list of purchased music
            // and jukebox tones, and stops quietly when the list or the tone is missing. Any
            // exception is caught and printed.
            private void readPickedRbtAndUpdate(Bundle bundle) {
                try {
                    if (false == ListenApp.instance().isInitialized()) {
                        return;
                    }

                    if (false == isMyMessage(bundle)) {
                        log("received GCM message but it was not mine!!");
                        return;
                    }

                    String phoneNumber = bundle.getString(GCM_MSISDN);
                    log(String.format("LET_THEM_PICK > phoneNumber = [%s]", phoneNumber));

                    RbtType rbtType = RbtType.parse(bundle.getString(GCM_TONE_TYPE));
                    log(String.format("LET_THEM_PICK > rbtType = [%s]", rbtType.toString()));

                    String rbtId = bundle.getString(GCM_TONE_ID);
                    log(String.format("LET_THEM_PICK > rbtId = [%s]", rbtId));

                    // letThemPickDate is only logged; the status below is stamped with the receive
                    // time from new Date().
                    String date = bundle.getString(GCM_LET_THEM_PICK_DATE);
                    log(String.format("LET_THEM_PICK > date = [%s]", date));

                    IPurchasedRbtList mergedJukeboxList = ListenApp.instance().store().getMergedPurchasedMusicAndJukeboxRbts();
                    if (null == mergedJukeboxList) {
                        return;
                    }

                    IPurchasedRbt updatedRbt = mergedJukeboxList.findPurchasedRbtById(rbtType, rbtId);
                    if (null == updatedRbt) {
                        return;
                    }

                    // update selected RBT
                    log("LET_THEM_PICK > updating....");
                    // Updates the slot status first, then notifies PeopleDetailActivity with the
                    // phone number and the found tone's own type and id.
                    ListenApp.instance().slotManager().updateLetThemPickStatus(phoneNumber, updatedRbt.getRbt(), new Date());

                    log("LET_THEM_PICK > send intent to PeopleDetail....");
                    PeopleDetailActivity.notifyRbtPicked(ListenApp.instance().context(), phoneNumber, updatedRbt.getType(), updatedRbt.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the raw "type" value, or "" when the key is absent; getMsgType reads the same key in
     * the same way.
     */
    private String getGcmType(Bundle extras) {
        String result = "";
        if (extras.containsKey(GCM_TYPE)) {
            result = extras.getString(GCM_TYPE);
        }
        return result;
    }

    private String getMsgType(Bundle extras) {
        String result = "";
        if (extras.containsKey(GCM_TYPE)) {
            result = extras.getString(GCM_TYPE);
        }
        return result;
    }

    private String getEventType(Bundle extras) {
        String result = "";
        if (extras.containsKey(GCM_EVENT_TYPE)) {
            result = extras.getString(GCM_EVENT_TYPE);
        }
        return result;
    }

    /**
     * Returns "alertMessage" when that key is present, else "msg", else "". A payload carrying
     * both keys uses "alertMessage".
     */
    private String getAlertMsg(Bundle extras) {
        String result = "";

        if (extras.containsKey(GCM_ALERT_MESSAGE)) {
            result = extras.getString(GCM_ALERT_MESSAGE);
        } else if (extras.containsKey(GCM_ALERT_MESSAGE_FOR_B2198)) {
            result = extras.getString(GCM_ALERT_MESSAGE_FOR_B2198);
        }
        return result;
    }

    private String getRewardToneId(Bundle extras) {
        String result = "";
        if (extras.containsKey(GCM_REWARD_TONE_ID)) {
            result = extras.getString(GCM_REWARD_TONE_ID);
        }
        return result;
    }

    private String getRewardCredit(Bundle extras) {
        String result = "";
        if (extras.containsKey(GCM_REWARD_CREDIT)) {
            result = extras.getString(GCM_REWARD_CREDIT);
        }
        return result;
    }

    /**
     * Decides whether a timed event is still current: true while now is not after activatedTime
     * plus duration minutes. A missing, empty or unparseable activatedTime counts as current, so
     * the check passes.
     */
    private boolean isValidEventByActivatedTime(Bundle extras) {

        String activedDate = null;
        if (extras.containsKey(GCM_ACTIVATED_TIME)) {
            activedDate = extras.getString(GCM_ACTIVATED_TIME);
        }
        if (TextUtils.isEmpty(activedDate)) {
            return true;
        }

        Date date = null;
        try {
            // The pattern needs milliseconds and a numeric zone offset such as +0900; text that
            // does not parse makes the check pass.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            date = fmt.parse(activedDate);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        // A missing or non-numeric duration leaves 0, so the window closes at the activation time
        // itself.
        int durationTime = 0;
        try {
            durationTime = Integer.parseInt(extras.getString(GCM_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // min -> ms
        long ret = durationTime * 60L * 1000;
        // 60L promotes the product to long before it grows: a duration of "30" adds 30 * 60 * 1000
        // = 1,800,000 ms.
        date = new Date(date.getTime() + ret);

        // if notification time is passed, do not send GCM msg
        Date now = new Date();
        // Exactly at the window's end, after is false, so the event still counts as current.
        if (now.after(date)) {
            return false;
        } else {
            return true;
        }
    }

    private String getUrl(Bundle extras) {
        String result = "";

        if (extras.containsKey(GCM_URL)) {
            result = extras.getString(GCM_URL);
        }
        return result;
    }

    /**
     * True only when the payload has a userId equal to the current account's id; a missing userId,
     * a null account or any exception counts as not mine.
     */
    private boolean isMyMessage(Bundle extras) {
        try {
            String pushUserId = extras.getString(GCM_USER_ID);
            if (null == pushUserId) {
                return false;
            }
            log(String.format("GCM user id = [%s]", pushUserId));

            IAccount account = ListenApp.instance().getAccount();
            if (null == account) {
                return false;
            }
            log(String.format("Account user id = [%s]", account.getId()));
            if (pushUserId.equals(account.getId())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void sendNotification(String msg, String url, Bundle extras, String subUrl) {
        NotificationReceiveGCM.show(mContext, msg, url, extras);
    }

    /**
     * Callers pass a link URL, a fixed target tag such as "TopMusic", a type code or null as the
     * second argument; what it means is left to NotificationReceiveGCM.
     */
    private void sendNotification(String msg, String url) {
        NotificationReceiveGCM.show(mContext, msg, url);
    }

    private void sendNotification(String msg, String url, String message) {
        NotificationReceiveGCM.show(mContext, msg, url, message);
    }

    /**
     * Defaults to on: with no account yet, or when reading it throws, push notifications are
     * treated as enabled.
     */
    private boolean isPushNotificationOn() {
        try {
            IAccount account = ListenApp.instance().getAccount();
            if (account == null) {
                return true;
            }
            return account.isPushNotificationEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Signed in means an ACCESS_TOKEN preference that exists and is non-empty; any exception
     * counts as not signed in.
     */
    private boolean isSubscribed() {
        try {
            // check if token exists
            if (false == ListenAppConfig.Preference.ACCESS_TOKEN.isExist()) {
                return false;
            }

            // check if token size > 0
            String token = ListenAppConfig.Preference.ACCESS_TOKEN.getValue();
            if (token != null && token.length() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Has an empty body, so every log call writes nothing; only UiUtils.log, Log.e and
     * printStackTrace produce output.
     */
    private void log(String msg) {
    }
}
