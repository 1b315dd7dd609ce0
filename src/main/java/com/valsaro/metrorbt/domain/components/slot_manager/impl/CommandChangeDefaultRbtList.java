/*
 * Replaces the default, status and UGC tone lists together with their three shuffle flags. execute
 * sends all six values to the server in one profile update. When the listen API calls back,
 * onDoneListenApi converts the reply into a SlotManagerError and, only on NONE, applies the same
 * six values to the local controller. The outcome goes to the optional callback tagged
 * CHANGE_DEFAULT_RBT, the same tag the single-tone change uses.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.List;

import org.json.JSONObject;

public class CommandChangeDefaultRbtList implements ICommand, IListenApiListener<JSONObject> {

    /**
     * Only the controller, API and token are checked here. The three lists are not checked, yet
     * execute reads each of them, so callers must pass non-null lists.
     */
    public static CommandChangeDefaultRbtList create(final ISlotManagerController controller,
                                                     final IRbtList default_rbt_list_to_be_updated,
                                                     final boolean shuffle_activated,
                                                     final IRbtList status_rbt_list,
                                                     final boolean shuffle_status_activated,
                                                     final IRbtList ugc_rbt_list,
                                                     final boolean shuffle_ugc_activated,
                                                     final IListenApi api,
                                                     final String access_token,
                                                     final ISlotManagerCallback callback) {
        if ((controller == null) || (api == null) || (access_token == null)) return null;
        return new CommandChangeDefaultRbtList(controller, default_rbt_list_to_be_updated, shuffle_activated, status_rbt_list, shuffle_status_activated,
                                                ugc_rbt_list, shuffle_ugc_activated, api, access_token, callback);
    }

    private CommandChangeDefaultRbtList(final ISlotManagerController controller,
                                        final IRbtList default_rbt_list_to_be_updated,
                                        final boolean shuffle_activated,
                                        final IRbtList status_rbt_list,
                                        final boolean shuffle_status_activated,
                                        final IRbtList ugc_rbt_list,
                                        final boolean shuffle_ugc_activated,
                                        final IListenApi api,
                                        final String access_token,
                                        final ISlotManagerCallback callback) {
        mController = controller;
        mDefaultRbtList = default_rbt_list_to_be_updated;
        mShuffleActivated = shuffle_activated;
        mStatusRbtList = status_rbt_list;
        mShuffleStatusToneActivated = shuffle_status_activated;
        mUgcRbtList = ugc_rbt_list;
        mShuffleUgcToneActivated = shuffle_ugc_activated;
        mApi = api;
        mAccessToken = access_token;
        mCallback = callback;
    }

    @Override
    public boolean execute() {
        // Unlike the single-tone command, no tone type is sent: the second argument stays null and
        // the ids come only from the three lists.
        List<String> rbt_ids = mDefaultRbtList.getRbtIdList();
        List<String> status_tone_rbt_ids = mStatusRbtList.getRbtIdList();
        List<String> ugc_tone_rbt_ids = mUgcRbtList.getRbtIdList();

        // Ids and shuffle flags are sent side by side even when shuffle is on; unlike slot
        // copying, a true flag does not null out the id lists here.
        mApi.updatePeopleProfile(mAccessToken, null, rbt_ids, mShuffleActivated,
                                 status_tone_rbt_ids, mShuffleStatusToneActivated,
                                 ugc_tone_rbt_ids, mShuffleUgcToneActivated,
                                 null, this);
        // Returning true only means the request was handed to the API; the real result arrives
        // later through onDoneListenApi.
        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus result, JSONObject rsp) {
        SlotManagerError error = SlotApiResultParser.parseError(result, rsp);
        // The lists and flags applied here are exactly the ones that were sent, so local state
        // matches what the server accepted. A failed local apply becomes
        // CAN_NOT_CHANGE_DEFAULT_RBT.
        if ((error == SlotManagerError.NONE) && !mController.changeDefaultRbtList(mDefaultRbtList, mShuffleActivated, mStatusRbtList, mShuffleStatusToneActivated, mUgcRbtList, mShuffleUgcToneActivated)) {
            error = SlotManagerError.CAN_NOT_CHANGE_DEFAULT_RBT;
        }
        notifyCaller(error);
    }

    private void notifyCaller(final SlotManagerError error) {
        // Callback exceptions are printed and swallowed, so they cannot escape from the API's
        // completion call.
        try {
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.CHANGE_DEFAULT_RBT, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are set once in the constructor and read both when sending the request and when
     * applying the reply.
     */
    private ISlotManagerController mController;
    private IRbtList mDefaultRbtList;
    private boolean mShuffleActivated;
    private IRbtList mStatusRbtList;
    private boolean mShuffleStatusToneActivated;
    private IRbtList mUgcRbtList;
    private boolean mShuffleUgcToneActivated;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerCallback mCallback;
}
