/*
 * Broadcast receiver that pulls a verification code out of incoming SMS while the user is not yet
 * authenticated. Each message part whose text starts with the app's verification text is scanned
 * for its first run of 3 to 7 digits, and that run is handed to the listener. The listener is set
 * with setOnSmsReceiver; when none is set, codes are found but dropped.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiverForVerification extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";
    /**
     * Platform broadcast action for an incoming SMS; other actions are ignored.
     */
    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    public interface OnPinCodeListener {
        abstract void onPinCodeReceived(String code);
    }

    /**
     * Replaces any earlier listener; passing null drops later codes.
     */
    public void setOnSmsReceiver(OnPinCodeListener listener) {
        mListener = listener;
    }

    private OnPinCodeListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive()");
        String action = intent.getAction();

        // A broadcast without an action is ignored.
        if(action == null) {
            log("action is null.");
            return;
        }

        log("onReceive() " + action);

        if (action.equals(ACTION_SMS_RECEIVED)) {
            handleSms(context, intent);
        }
    }

    private void handleSms(Context context, Intent intent) {
        // Nothing is parsed when the app instance or its authentication component is missing.
        if(ListenApp.instance() == null)
            return;

        IAuthenticationCenter membership = ListenApp.instance().authentication();

        if(membership == null) {
            return;
        }

        // SMS received by an already authenticated user is ignored.
        if(!membership.isAuthenticated())
            parseSMS(context, intent);
    }

    private void parseSMS(Context context, Intent intent) {
        log("parseSMS()");

        Bundle bundle = intent.getExtras();

        if(bundle == null){
            log("bundle is null.");
            return;
        }

        // The "pdus" extra holds one raw byte array per message part; each part is decoded and
        // checked on its own.
        Object[] pdus = (Object[]) bundle.get("pdus");
        for (int i = 0; i < pdus.length; i++) {
            String msgText = SmsMessage.createFromPdu((byte[]) pdus[i]).getDisplayMessageBody();
            log("SMS message = " + msgText);

            // Parts that do not start with the verification text are skipped.
            if (!isSmsForListenVerification(context, msgText)) {
                continue;
            }

            // The first run of 3 to 7 digits is taken as the verification code
            Pattern pattern = Pattern.compile("\\d{3,7}");
            Matcher matcher = pattern.matcher(msgText);
            // With a matching prefix followed by "code 48213" the code is "48213"; a run of 9
            // digits yields its first 7, and runs of 1 or 2 digits are passed over.
            if (matcher.find()) {
                String verificationCode = msgText.substring(matcher.start(), matcher.end());
                log("Verfication Code = " + verificationCode);

                if (mListener != null) {
                    // Called once for every matching part, so one broadcast can report more than
                    // one code.
                    mListener.onPinCodeReceived(verificationCode);
                }
            }
        }
    }

    /**
     * True only for non-empty text that starts with the localized verification string; the
     * comparison is case-sensitive.
     */
    private boolean isSmsForListenVerification(Context context, String msgText) {
        String authPrefix = context.getResources().getString(R.string.membership_auth_sms_msg);

        if (!TextUtils.isEmpty(msgText)) {
            if (msgText.startsWith(authPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The body is empty, so every log message is discarded.
     */
    private static void log(String msg) {
    }
}
