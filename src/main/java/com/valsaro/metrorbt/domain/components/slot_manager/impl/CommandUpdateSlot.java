/*
 * Builds a full description of one slot and sends it to the server, then stores the slot at its
 * index in the local slot controller once the server accepts it. execute rejects a negative index
 * before any request is sent. It then gathers the assigned person, the avatar, three tone id lists
 * with their shuffle flags, the special occasion and the let-them-pick and let-them-know flags,
 * and passes them all to updateSlot with this object as the listener. onDoneListenApi updates the
 * controller only when the parsed error is NONE and maps a local refusal to CAN_NOT_UPDATE_SLOT.
 * The factory returns null for a missing controller, slot, api or token; the callback may be null.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.List;

import org.json.JSONObject;

public class CommandUpdateSlot implements ICommand, IListenApiListener<JSONObject> {

    private ISlotManagerController mController;
    private ISlot mSlot;
    /**
     * Position of the slot in the controller; execute rejects only negative values, and the same
     * index is used again for the local update.
     */
    private int mSlotIndex;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerCallback mCallback;

    private CommandUpdateSlot(ISlotManagerController controller, int slotIndex, ISlot slot, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        this.mController = controller;
        this.mSlot = slot;
        this.mSlotIndex = slotIndex;
        this.mApi = api;
        this.mAccessToken = accessToken;
        this.mCallback = callback;
    }

    public static CommandUpdateSlot create(ISlotManagerController controller, int slotIndex, ISlot slot, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        if (controller == null || slot == null || api == null || accessToken == null) {
            return null;
        } else {
            return new CommandUpdateSlot(controller, slotIndex, slot, api, accessToken, callback);
        }
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
        SlotManagerError error = SlotApiResultParser.parseError(status, result);
        if(error == SlotManagerError.NONE) {
            // The local slot at mSlotIndex is replaced only after the server accepts the update.
            if(!mController.updateSlot(mSlotIndex, mSlot)) {
                error = SlotManagerError.CAN_NOT_UPDATE_SLOT;
            }
        }
        notifyCaller(error);
    }

    @Override
    public boolean execute() {
        // Returns false with SLOT_INDEX_IS_INVALID and sends nothing, e.g. an index of -1 never
        // reaches the server.
        if(mSlotIndex < 0) {
            notifyCaller(SlotManagerError.SLOT_INDEX_IS_INVALID);
            return false;
        }

        Boolean shuffleActivated = false;
        Boolean shuffleStatusToneActivated = false;
        Boolean shuffleUgcToneActivated = false;

        // These four special-occasion fields stay null or off unless the occasion passes every
        // check below.
        String dateOfSpecialOccasion = null;
        String typeOfSpecialOccasionRbt = null;
        String idOfSpecialOccasionRbt = null;
        Boolean isSpecialOccasionOn = false;

        Boolean letThemPickOn = mSlot.isLetThemPickOn();
        Boolean letThemKnowOn = mSlot.isLetThemKnowOn();

        shuffleActivated = mSlot.isShuffleActivated();
        shuffleStatusToneActivated = mSlot.isShuffleStatusToneActivated();
        shuffleUgcToneActivated = mSlot.isShuffleUgcToneActivated();

        IPeople assignedPeople = mSlot.getAssignedPeople();
        IRbtList assignedRbtList = mSlot.getAssignedRbtList();
        IRbtList assignedStatusRbtList = mSlot.getAssignedStatusRbtList();
        IRbtList assignedUgcRbtList = mSlot.getAssignedUgcRbtList();
        ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();
        IAvatar avatar = mSlot.getAvatar();

        String assignedPeopleNumber = null;
        String assignedPeopleName = null;
        // With no assigned people, both number and name are sent as null.
        if (assignedPeople != null) {
            assignedPeopleNumber = assignedPeople.getPhoneNumber();
            assignedPeopleName = assignedPeople.getName();
        }

        // With no avatar, the literal DELETE_IT is sent in place of an avatar id.
        String avatarId = avatar != null ? avatar.getId() : "DELETE_IT";

        // The occasion is sent only if it is enabled, has a tone, the tone id is non-empty and the
        // tone type is not Unknown; if any of these fails, all four fields stay unset.
        if (specialOccasion != null && specialOccasion.isEnabled() &&
                specialOccasion.getRbt() != null &&
                !TextUtils.isEmpty(specialOccasion.getRbt().getId()) &&
                specialOccasion.getRbt().getType() != RbtType.Unknown) {
            // Month and day are zero-padded to two digits, e.g. month 3 and day 7 give 03-07.
            dateOfSpecialOccasion = String.format("%02d-%02d", specialOccasion.getMonth(), specialOccasion.getDay());
            idOfSpecialOccasionRbt = specialOccasion.getRbt().getId();
            typeOfSpecialOccasionRbt = specialOccasion.getRbt().getType().toString();
            // Taken from isEnabled, which the condition above has already required to be true.
            isSpecialOccasionOn = specialOccasion.isEnabled();
        }

        List<String> assignedRbtIdList = assignedRbtList.getRbtIdList();
        List<String> assignedStatusRbtIdList = assignedStatusRbtList.getRbtIdList();
        List<String> assignedUgcRbtIdList = assignedUgcRbtList.getRbtIdList();

        // If any one of the three shuffle flags is set, all three id lists are sent as null, e.g.
        // turning on only the UGC shuffle still drops the main and status lists.
        if (shuffleActivated || shuffleStatusToneActivated || shuffleUgcToneActivated) {
            assignedRbtIdList = null;
            assignedUgcRbtIdList = null;
            assignedStatusRbtIdList = null;
        }

        mApi.updateSlot(mAccessToken, assignedPeopleNumber, assignedPeopleName, avatarId, assignedRbtIdList, shuffleActivated, assignedStatusRbtIdList, shuffleStatusToneActivated, assignedUgcRbtIdList, shuffleUgcToneActivated,
                isSpecialOccasionOn, dateOfSpecialOccasion, typeOfSpecialOccasionRbt, idOfSpecialOccasionRbt, letThemPickOn, letThemKnowOn, this);

        return true;
    }

    private void notifyCaller(SlotManagerError error) {
        try {
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.UPDATE_SLOT, error);
        } catch (Exception e) {
            // Exceptions from the callback are printed and swallowed.
            e.printStackTrace();
        }
    }
}
