/*
 * Changes the default ring-back tone in two steps. execute sends a profile update through the
 * listen API, with the command itself as the listener. When the reply arrives, onDoneListenApi
 * turns it into a SlotManagerError, applies the tone to the local controller only if the server
 * reported success, and reports the outcome to the optional callback under CHANGE_DEFAULT_RBT.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommandChangeDefaultRbt implements ICommand, IListenApiListener<JSONObject> {

    /**
     * Returns null instead of a command when the controller, tone, API or token is null; the
     * callback alone may be null, and then the result is dropped.
     */
    public static CommandChangeDefaultRbt create(final ISlotManagerController controller,
                                                 final IRbt default_rbt_to_be_updated,
                                                 final IListenApi api,
                                                 final String access_token,
                                                 final ISlotManagerCallback callback) {
        if ((controller == null) || (default_rbt_to_be_updated == null) || (api == null) || (access_token == null)) return null;
        return new CommandChangeDefaultRbt(controller, default_rbt_to_be_updated, api, access_token, callback);
    }

    private CommandChangeDefaultRbt(final ISlotManagerController controller,
                                    final IRbt default_rbt_to_be_updated,
                                    final IListenApi api,
                                    final String access_token,
                                    final ISlotManagerCallback callback) {
        mController = controller;
        mDefaultRbt = default_rbt_to_be_updated;
        mApi = api;
        mAccessToken = access_token;
        mCallback = callback;
    }

    @Override
    public boolean execute() {
        // A shuffle tone has no single id to send, so only the shuffle flag is set to true, in the
        // argument position the list command uses for its default shuffle flag, and the type and
        // id list are left null.
        if (mDefaultRbt.isShuffleRbt()) {
            mApi.updatePeopleProfile(mAccessToken, null, null, true, null, null, null, null, null, this);
        }
        else {
            // For a fixed tone the server gets a one-element id list and the tone's type as a
            // string.
            List<String> rbt_ids = new ArrayList<String>();
            rbt_ids.add(mDefaultRbt.getId());
            String rbt_type = mDefaultRbt.getType().toString();
            mApi.updatePeopleProfile(mAccessToken, rbt_type, rbt_ids, null, null, null, null, null, null, this);
        }
        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus result, JSONObject rsp) {
        SlotManagerError error = SlotApiResultParser.parseError(result, rsp);
        // Local state changes only after the server accepted the update. A server error is passed
        // on unchanged, and a refused local change becomes CAN_NOT_CHANGE_DEFAULT_RBT.
        if ((error == SlotManagerError.NONE) && !mController.changeDefaultRbt(mDefaultRbt)) {
            error = SlotManagerError.CAN_NOT_CHANGE_DEFAULT_RBT;
        }
        notifyCaller(error);
    }

    private void notifyCaller(final SlotManagerError error) {
        // Exceptions thrown by the callback are printed and swallowed, so they do not escape into
        // the API's completion call.
        try {
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.CHANGE_DEFAULT_RBT, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ISlotManagerController mController;
    private IRbt mDefaultRbt;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerCallback mCallback;
}
