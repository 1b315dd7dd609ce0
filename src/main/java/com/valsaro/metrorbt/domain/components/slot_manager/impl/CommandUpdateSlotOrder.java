/*
 * Sends the order of the people assigned in a slot list to the server and, once accepted, stores
 * the same slot list as the local order in the slot controller. execute walks the slots in list
 * order, skips empty ones, and collects each assigned person's phone number. Those numbers are the
 * only non-null data passed to updatePeopleProfile besides the token, with this object as the
 * listener. onDoneListenApi applies the order locally only when the parsed error is NONE and maps
 * a local refusal to CAN_NOT_UPDATE_SLOT_ORDER. The factory returns null for a missing controller,
 * list, api or token.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommandUpdateSlotOrder implements ICommand, IListenApiListener<JSONObject> {

    private ISlotManagerController mController;
    private ISlotList mSlotList;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerCallback mCallback;

    private CommandUpdateSlotOrder(ISlotManagerController controller, ISlotList slotList, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        this.mController = controller;
        this.mSlotList = slotList;
        this.mApi = api;
        this.mAccessToken = accessToken;
        this.mCallback = callback;
    }

    public static CommandUpdateSlotOrder create(ISlotManagerController controller, ISlotList slotlist, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        if (controller == null || slotlist == null || api == null || accessToken == null) {
            return null;
        } else {
            return new CommandUpdateSlotOrder(controller, slotlist, api, accessToken, callback);
        }
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
        SlotManagerError error = SlotApiResultParser.parseError(status, result);
        if(error == SlotManagerError.NONE) {
            // The controller receives the full slot list, empty slots included, while the server
            // received only the phone numbers.
            if(!mController.updateSlotOrder(mSlotList)) {
                error = SlotManagerError.CAN_NOT_UPDATE_SLOT_ORDER;
            }
        }
        notifyCaller(error);
    }

    @Override
    public boolean execute() {
        List<String> peopleOrderList = new ArrayList<String>();
        // Empty slots leave no gap, e.g. slots [A, empty, B] send [A's number, B's number]; a
        // non-empty slot is expected to have assigned people.
        for(ISlot slot : mSlotList) {
            if(!slot.isEmpty()) {
                IPeople assignedPeople = slot.getAssignedPeople();
                peopleOrderList.add(assignedPeople.getPhoneNumber());
            }
        }
        // If every slot is empty, an empty order list is sent rather than null.
        mApi.updatePeopleProfile(mAccessToken, null, null, null, null, null, null, null, peopleOrderList, this);
        return true;
    }

    private void notifyCaller(SlotManagerError error) {
        try {
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.UPDATE_SLOT_ORDER, error);
        } catch (Exception e) {
            // Exceptions from the callback are printed and not rethrown.
            e.printStackTrace();
        }
    }
}
