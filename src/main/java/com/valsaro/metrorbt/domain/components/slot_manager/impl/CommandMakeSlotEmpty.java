/*
 * Clears a slot on the server and then in the local slot controller, and reports the outcome to an
 * optional callback. The static factory returns null when the controller, slot, api or token is
 * missing; only the callback may be null. execute either refuses an already-empty slot at once or
 * sends a delete request keyed by the assigned person's phone number, with this object as the
 * listener. When the response arrives, onDoneListenApi empties the slot locally only if the parsed
 * error is NONE, so local state changes only after the server has accepted the change.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandMakeSlotEmpty implements ICommand, IListenApiListener<JSONObject> {

    private ISlotManagerController mController;
    private ISlot mSlot;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerCallback mCallback;

    private CommandMakeSlotEmpty(ISlotManagerController controller, ISlot slot, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        this.mController = controller;
        this.mSlot = slot;
        this.mApi = api;
        this.mAccessToken = accessToken;
        this.mCallback = callback;
    }

    public static CommandMakeSlotEmpty create(ISlotManagerController controller, ISlot slot, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        if (controller == null || slot == null || api == null || accessToken == null) {
            return null;
        } else {
            return new CommandMakeSlotEmpty(controller, slot, api, accessToken, callback);
        }
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
        SlotManagerError error = SlotApiResultParser.parseError(status, result);
        if(error == SlotManagerError.NONE) {
            // A local failure after a successful server call is reported as
            // CAN_NOT_MAKE_A_SLOT_EMPTY, which keeps it apart from errors parsed from the
            // response.
            if(!mController.makeSlotEmpty(mSlot)) {
                error = SlotManagerError.CAN_NOT_MAKE_A_SLOT_EMPTY;
            }
        }
        notifyCaller(error);
    }

    @Override
    public boolean execute() {
        // Returns false with SLOT_IS_ALREADY_EMPTY and makes no network call; true only means the
        // request was sent, not that it succeeded.
        if(mSlot.isEmpty()) {
            notifyCaller(SlotManagerError.SLOT_IS_ALREADY_EMPTY);
            return false;
        } else {
            // Relies on a non-empty slot having assigned people; their phone number is the key
            // passed to deleteSlot.
            String phoneNumber = mSlot.getAssignedPeople().getPhoneNumber();
            mApi.deleteSlot(mAccessToken, phoneNumber, this);
        }
        return true;
    }

    private void notifyCaller(SlotManagerError error) {
        // Exceptions thrown by the callback are printed and swallowed, so they do not escape into
        // execute or the API listener.
        try {
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.MAKE_SLOT_EMPTY, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
