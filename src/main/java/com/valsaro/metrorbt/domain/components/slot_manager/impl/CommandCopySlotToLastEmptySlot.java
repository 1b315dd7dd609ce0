/*
 * Copies a slot by asking the server to create a new slot with the same person, avatar, tone
 * lists, shuffle flags, special occasion and let-them-pick/know settings. execute reads every
 * setting from the source slot and builds the createSlot request. onDoneListenApi converts the
 * reply into a SlotManagerError and, only on success, hands the source slot to the controller's
 * copySlotToLastEmptySlot. The outcome goes to the optional callback under
 * COPY_SLOT_TO_LAST_EMPTY_SLOT.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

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
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.List;

import org.json.JSONObject;

public class CommandCopySlotToLastEmptySlot implements ICommand, IListenApiListener<JSONObject> {

    /**
     * A null controller, slot, API or token yields no command; a null callback is allowed and
     * silently drops results.
     */
    public static CommandCopySlotToLastEmptySlot create(final ISlotManagerController controller,
                                                        final ISlot slot_to_be_copied,
                                                        final IListenApi api,
                                                        final String access_token,
                                                        final ISlotManagerCallback callback) {
        if ((controller == null) || (slot_to_be_copied == null) || (api == null) || (access_token == null)) return null;
        return new CommandCopySlotToLastEmptySlot(controller, slot_to_be_copied, api, access_token, callback);
    }

    private CommandCopySlotToLastEmptySlot(final ISlotManagerController controller,
                                           final ISlot slot_to_be_copied,
                                           final IListenApi api,
                                           final String access_token,
                                           final ISlotManagerCallback callback) {
        mController = controller;
        mSlot = slot_to_be_copied;
        mApi = api;
        mAccessToken = access_token;
        mCallback = callback;
    }

    @Override
    public boolean execute() {
        // An empty slot is rejected before any server call: the callback gets SLOT_IS_EMPTY at
        // once and execute returns false, so onDoneListenApi never runs for it.
        if (mSlot.isEmpty()) {
            notifyCaller(SlotManagerError.SLOT_IS_EMPTY);
            return false;
        }

        Boolean shuffle = mSlot.isShuffleActivated();
        Boolean statusShuffle = mSlot.isShuffleStatusToneActivated();
		Boolean ugcShuffle = mSlot.isShuffleUgcToneActivated();
        // Starts false and becomes true only when the occasion carries a tone, so an occasion
        // without a tone still sends its date but no tone id or type.
        Boolean specialOccation = false;
        Boolean letThemPick = mSlot.isLetThemPickOn();
        Boolean letThemKnow = mSlot.isLetThemKnowOn();
        IPeople people = mSlot.getAssignedPeople();
        IRbtList assignedRbtList = mSlot.getAssignedRbtList();
		IRbtList assignedStatusRbtList = mSlot.getAssignedStatusRbtList();
        IRbtList assignedUgcRbtList = mSlot.getAssignedUgcRbtList();
        ISpecialOccasion special_occasion = mSlot.getSpecialOccasion();

        IAvatar avatar = mSlot.getAvatar();

        String phone_number = null;
        String encoded_name = null;
        String rbtType = null;
        String rbtId = null;
        String date = null;
        String avatarId = null;

        // With no assigned person, the phone number and name are sent as null.
        if (people != null) {
            phone_number = people.getPhoneNumber();
            encoded_name = people.getName();
        }

        if(special_occasion != null) {
            // Month and day are zero-padded to two digits, so month 3 and day 7 become "03-07".
            date = String.format("%02d-%02d", special_occasion.getMonth(), special_occasion.getDay());
            if(special_occasion.getRbt() != null){
                specialOccation = true;
                rbtId = special_occasion.getRbt().getId();
                rbtType = special_occasion.getRbt().getType().toString();
            }
        }

        if (avatar != null) avatarId = avatar.getId();

        // The three tone lists are read without null checks, so the source slot must return
        // non-null lists even when shuffle is on.
        List<String> rbt_ids = assignedRbtList.getRbtIdList();
		List<String> status_ids = assignedStatusRbtList.getRbtIdList();
        List<String> ugc_ids = assignedUgcRbtList.getRbtIdList();
        // RBT id lists are only sent when no shuffle is active
        if (shuffle || statusShuffle || ugcShuffle) {
            // A single active shuffle flag clears all three id lists. For example, with shuffle
            // off and status shuffle on, the default tone ids are also sent as null.
            rbt_ids = null;
            status_ids = null;
            ugc_ids = null;
        }

        // The special-occasion tone is sent as its own type and id, separate from the three tone
        // lists.
        mApi.createSlot(mAccessToken,
                        phone_number, encoded_name,
                        avatarId,
                        rbt_ids, shuffle,
						status_ids, statusShuffle,
						ugc_ids, ugcShuffle,
                        specialOccation, date, rbtType, rbtId, letThemPick, letThemKnow, this);

        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus result, JSONObject rsp) {
        SlotManagerError error = SlotApiResultParser.parseError(result, rsp);
        // The local copy happens only after the server succeeded; a local refusal becomes
        // CAN_NOT_COPY_SLOT_TO_LAST_EMPTY_SLOT.
        if ((error == SlotManagerError.NONE) && !mController.copySlotToLastEmptySlot(mSlot)) {
            error = SlotManagerError.CAN_NOT_COPY_SLOT_TO_LAST_EMPTY_SLOT;
        }
        notifyCaller(error);
    }

    private void notifyCaller(final SlotManagerError error) {
        // Callback exceptions are printed and swallowed, whether the callback is reached from
        // execute or from the API reply.
        try {
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.COPY_SLOT_TO_LAST_EMPTY_SLOT, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ISlotManagerController mController;
    private ISlot mSlot;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerCallback mCallback;
}
