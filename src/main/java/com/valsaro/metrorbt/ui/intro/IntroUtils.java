/*
 * Static helpers for the intro screens. Some forward billing-plan queries to the app's store, and
 * others read referral values that are saved in a private SharedPreferences file named after the
 * package. The rest build the trial-days text and show a subscription-failure dialog.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.foundation.currency.CurrencyUtils;
import com.valsaro.metrorbt.ui.common.DialogMessage;

public class IntroUtils {
    public static String getCurrencySymbol(String countryCode){
        return CurrencyUtils.getCurrencySymbol(countryCode);
    }

    public static void getCampaignBillingPlan(
            String utmCampaignID,
            IStoreResultCallback<IBillingPlan> callback) {
        // A null or empty campaign ID returns without calling the store, so the callback is never
        // invoked.
        if( TextUtils.isEmpty(utmCampaignID) ) {
            return;
        }
        // The store request is keyed by the fixed name "MATCampaignId" together with the given ID.
        ListenApp.instance().store().getCampaignBillingPlan(
                "MATCampaignId", utmCampaignID, callback);
    }

    /**
     * Same as the overload above, but it also sends the artist and album names; the same empty-ID
     * rule applies.
     */
    public static void getCampaignBillingPlan(
            String utmCampaignID, String artistName, String albumName,
            IStoreResultCallback<IBillingPlan> callback) {
        if( TextUtils.isEmpty(utmCampaignID) ) {
            return;
        }
        ListenApp.instance().store().getCampaignBillingPlan(
                "MATCampaignId", utmCampaignID, artistName, albumName, callback);
    }

    public static void getBillingPlanList(IStoreResultCallback<IBillingPlanList> callback) {
        // Passes the callback straight to the store with no filtering.
        ListenApp.instance().store().getBillingPlans(callback);
    }

    public static boolean isMATLinked(final Context ctx) {
        try {
            SharedPreferences shared = ctx.getSharedPreferences(
                    ctx.getPackageName(), Context.MODE_PRIVATE);
            // The presence of any one of these five keys counts as linked, whatever value it
            // holds; a read failure is printed and the method returns false.
            if( shared.contains("mat_ref_transaction_id")
                    || shared.contains("mat_ref_offer_id")
                    || shared.contains("mat_ref_affilation_id")
                    || shared.contains("mat_ref_tm_artist_name")
                    || shared.contains("mat_ref_tm_song_title")) {
                return true;
            }
        } catch( Exception e ){
            e.printStackTrace( );
        }
        return false;
    }

    public static String getMatCampaignId(final Context ctx) {
        try {
            SharedPreferences shared = ctx.getSharedPreferences(
                    ctx.getPackageName(), Context.MODE_PRIVATE);
            // Returns the stored offer ID, or "" when the key is missing or the read throws, for
            // example when a non-string value is stored under that key.
            if(shared.contains("mat_ref_offer_id")) {
                return shared.getString("mat_ref_offer_id", "");
            }
        } catch (Exception e) {
            e.printStackTrace( );
        }

        return "";
    }

    public static String getMatMusicSearchTitle(final Context ctx) {
        try {
            SharedPreferences shared = ctx.getSharedPreferences(
                    ctx.getPackageName(), Context.MODE_PRIVATE);
            // Returns the stored song title, or "" when it is absent or cannot be read as a
            // string.
            if(shared.contains("mat_ref_tm_song_title")) {
                return shared.getString("mat_ref_tm_song_title", "");
            }
        } catch (Exception e) {
            e.printStackTrace( );
        }

        return "";
    }

    public static String getMatMusicSearchArtist(final Context ctx) {
        try {
            SharedPreferences shared = ctx.getSharedPreferences(
                    ctx.getPackageName(), Context.MODE_PRIVATE);
            // Returns the stored artist name, or "" when it is absent or cannot be read as a
            // string.
            if(shared.contains("mat_ref_tm_artist_name")) {
                return shared.getString("mat_ref_tm_artist_name", "");
            }
        } catch (Exception e) {
            e.printStackTrace( );
        }

        return "";
    }

    public static String getStringForTrialDays(Context context, IBillingPlan billingPlan) {
        if (billingPlan != null) {
            int trialDays = billingPlan.getTrialDays();
            // Zero trial days gives an empty string, and so does a null plan; 7 trial days gives
            // the subscription_day text formatted with 7.
            if (trialDays == 0) {
                return "";
            }
            return String.format(context.getString(R.string.subscription_day), trialDays);
        } else {
            return "";
        }
    }

    public static void showSubscribeFailure(Context context) {
        try {
            // The OK button's handler is empty, so pressing it only closes the dialog; any failure
            // while showing it is printed and ignored.
            DialogMessage.show(context,
                    context.getString(R.string.subscription_popup_subscribe_failure_title),
                    context.getString(R.string.subscription_popup_subscribe_failure_message),
                    context.getString(R.string.common_btn_ok_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
