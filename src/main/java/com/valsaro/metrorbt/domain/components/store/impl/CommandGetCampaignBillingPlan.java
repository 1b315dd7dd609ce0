/*
 * Looks up a campaign billing plan for a region, using a campaign key type and key plus a music
 * search title and artist, and returns it as a single parsed IBillingPlan. create checks the
 * required dependencies, and execute sends getCampaignBillingPlan with this object as the
 * listener. onDoneListenApi parses the plan only on success and reports under
 * GET_CAMPAIGN_BILLING_PLAN.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.IBillingPlanSerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandGetCampaignBillingPlan implements ICommand, IListenApiListener<JSONObject> {
    /**
     * Request parameters are passed to the API unchanged; only region is checked for null.
     */
    private String mRegion;
    private String mCampaignKeyType;
    private String mCampaignKey;
    private String mMusicSearchTitle;
    private String mMusicSearchArtist;
    private IBillingPlanSerializer mSerializer;
    private IListenApi mStoreApi;
    private IStoreResultCallback<IBillingPlan> mCallback;

    private CommandGetCampaignBillingPlan(String region, String campaignKeyType, String campaignKey,
                                          String musicSearchTitle, String musicSearchArtist,
                                          IBillingPlanSerializer serializer, IListenApi storeApi, IStoreResultCallback<IBillingPlan> callback) {
        mRegion = region;
        mCampaignKeyType = campaignKeyType;
        mCampaignKey = campaignKey;
        mMusicSearchTitle = musicSearchTitle;
        mMusicSearchArtist = musicSearchArtist;
        mSerializer = serializer;
        mStoreApi = storeApi;
        mCallback = callback;
    }

    public static CommandGetCampaignBillingPlan create(String region, String campaignKeyType, String campaignKey,
                                                       String musicSearchTitle, String musicSearchArtist,
                                                       IBillingPlanSerializer serializer, IListenApi storeApi, IStoreResultCallback<IBillingPlan> callback) {
        // Only region, API and serializer are required; campaign key fields and search terms may
        // be null.
        if (storeApi == null || region == null || serializer == null)
            return null;

        return new CommandGetCampaignBillingPlan(region, campaignKeyType, campaignKey, musicSearchTitle, musicSearchArtist,
                serializer, storeApi, callback);
    }

    @Override
    public boolean execute() {
        // execute always returns true; success or failure is known only when onDoneListenApi runs.
        mStoreApi.getCampaignBillingPlan(mRegion, mCampaignKeyType, mCampaignKey, mMusicSearchTitle, mMusicSearchArtist, this);
        return true;
    }

    private void notifyCaller(StoreError error, IBillingPlan billingPlan) {
        try {
            if (mCallback == null)
                return;

            mCallback.onComplete(StoreRequest.GET_CAMPAIGN_BILLING_PLAN, error, billingPlan);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDoneListenApi(ListenApiStatus status, JSONObject process) {
        StoreError error = StoreApiResultParser.parseError(status, process);

        // A plan is parsed only when the error is NONE, so the callback gets a null plan alongside
        // any error.
        IBillingPlan billingPlan = null;
        if (error == StoreError.NONE) {
            billingPlan = StoreApiResultParser.parseBillingPlan(process, mSerializer);
        }

        notifyCaller(error, billingPlan);
    }
}
