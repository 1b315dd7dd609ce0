/*
 * Shows or clears a caller popup based on phone-state broadcasts. onReceive stops early if there
 * is no intent, if the draw-over-apps permission is missing, or if the user setting turns the
 * feature off. Otherwise handlePhoneState passes a ringing call to the shared PopupService, but
 * only if the live call state is still not idle. An idle state asks the service to handle the
 * hang-up. Every exception is caught and printed, so a failed broadcast does nothing.
 */
package com.valsaro.metrorbt.services.call_screen_popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valsaro.metrorbt.domain.model.user.IUser;
import com.valsaro.metrorbt.domain.model.user.impl.User;

/**
 * Receives Incoming and OutGoing Call Broadcast.
 */
public class CallReceiver extends BroadcastReceiver {

    private static final String TAG = "CallReceiver";
    /**
     * Kept in a static field, so every CallReceiver instance uses one service and its popup state.
     * This lets an IDLE broadcast close the popup that an earlier RINGING broadcast opened.
     */
    private static PopupService gPopupService;

    /**
     * Creates the service on the first call and returns the same object after that.
     */
    public static PopupService getPopupService() {
        if (gPopupService == null) {
            gPopupService = new PopupService();
        }
        return gPopupService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.e(TAG, "onReceive()");

            if (intent == null) {
                Log.e(TAG, "onReceive() > intent is null");
                return;
            }

            Log.e(TAG, String.format("Action=[%s]", intent.getAction()));

            // On API 23 and later the overlay window needs the draw-over-apps permission. Without
            // it the broadcast is dropped, including IDLE, so hang-up handling is skipped as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    return;
                }
            }

            String str_state = null;
            String str_number = "";

            Log.e(TAG, "checking extras...");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                str_state = bundle.getString(TelephonyManager.EXTRA_STATE);
                // Replaces the empty default with the extra's value, which is null when the extra
                // is absent.
                str_number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                Log.e(TAG, String.format("onReceive() > state=[%s], number=[%s], number1=[%s]",
                        str_state, str_number, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)));
            }

            // lets check settings
            IUser user = User.getInstance();
            // Also stops IDLE broadcasts, so a popup that is already showing is not closed from
            // here while the setting is off.
            if (!user.isAllowedToShowRbtInfo()) {
                Log.e(TAG, "Settings isAllowedToShowRbtInfo = " + user.isAllowedToShowRbtInfo());
                return;
            }

            handlePhoneState(context, str_state, str_number);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handlePhoneState(Context context, String str_state, String str_number) {
        Log.e(TAG, "checking if state is ringing...");

        // Happens when the intent had no extras or no state extra.
        if (str_state == null) {
            return;
        }

        if ((str_state.equals(TelephonyManager.EXTRA_STATE_RINGING))) {
            // Checks the current call state again, because the broadcast can arrive after the call
            // is already over.
            if (!isPhoneStillRinging(context)) {
                Log.e(TAG, "phone is not ringing now, so do not show Call Screen Popup....");
                return;
            }

            Log.e(TAG, "[RINGING...] start activity...");
            getPopupService().processCall(str_number, true);

        } else if ((str_state.equals(TelephonyManager.EXTRA_STATE_IDLE))) {
            getPopupService().processHangUp(str_number);
        }
    }

    /**
     * Returns true for any non-idle state, including off-hook. Returns false if getting the
     * TelephonyManager or reading its state throws.
     */
    private boolean isPhoneStillRinging(Context context) {
        boolean result = false;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = tm.getCallState();
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
