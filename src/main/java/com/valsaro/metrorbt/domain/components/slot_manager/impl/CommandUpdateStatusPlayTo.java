/*
 * Sends, for one status type, whether each play-to target should hear the status tone, then
 * records the play-to list for that type in the local slot controller once the server accepts it.
 * execute splits targets the same way as the auto-holiday play-to command: people and the others
 * entry go into the common StatusPair list, and groups go into the group list. Each target is
 * paired with isStatusPlayEnabled for the stored status type. Both lists and the status type go to
 * updateStatusProfile with this object as the listener. The factory returns null for a missing
 * controller, list, api or token; neither the status type nor the callback is checked.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusPair;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.list.IPlayTo;
import com.valsaro.metrorbt.domain.components.list.PlayToList;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommandUpdateStatusPlayTo implements ICommand, IListenApiListener<JSONObject> {

    /**
     * Key used in the pair for an OTHERS-type target; the case label below is the enum constant
     * returned by getType, not this string.
     */
    private static final String OTHERS = "OTHERS";

    private ISlotManagerController mController;
    private PlayToList mPlayToList;
    /**
     * Selects which status setting each target reports; it is passed both to the server call and
     * to the controller update, so the two stay on the same type.
     */
    private StatusType mStatusType;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerCallback mCallback;

    private CommandUpdateStatusPlayTo(ISlotManagerController controller, PlayToList playToList, StatusType statusType, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        this.mController = controller;
        this.mPlayToList = playToList;
        this.mStatusType = statusType;
        this.mApi = api;
        this.mAccessToken = accessToken;
        this.mCallback = callback;
    }

    public static CommandUpdateStatusPlayTo create(ISlotManagerController controller, PlayToList playToList, StatusType statusType, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        if (controller == null || playToList == null || api ==null || accessToken == null) {
            return null;
        } else {
            return new CommandUpdateStatusPlayTo(controller, playToList, statusType, api, accessToken, callback);
        }
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
        SlotManagerError error = SlotApiResultParser.parseError(status, result);
        if(error == SlotManagerError.NONE) {
            // The local update runs only after a NONE result; a controller refusal becomes
            // CAN_NOT_UPDATE_STATUS_PLAY_TO.
            if(!mController.updateStatusPlayTo(mPlayToList, mStatusType)) {
                error = SlotManagerError.CAN_NOT_UPDATE_STATUS_PLAY_TO;
            }
        }
        notifyCaller(error);
    }

    @Override
    public boolean execute() {
        List<StatusPair> statusPlayToSettingInCommonList = new ArrayList<>();
        List<StatusPair> statusPlaySettingInGroupList = new ArrayList<>();
        // A target whose type matches none of the three cases adds no pair, since the switch has
        // no default.
        for(IPlayTo playTo : mPlayToList) {
            switch(playTo.getType()) {
                case PEOPLE:
                    // Phone numbers are converted with convertToDecimalPhoneNumber before they are
                    // used as keys; group ids are sent unchanged.
                    StatusPair statusPairForPeople = StatusPair.create(StatusPair.convertToDecimalPhoneNumber(playTo.getPhoneNumberOrGroupId()), playTo.isStatusPlayEnabled(mStatusType));
                    statusPlayToSettingInCommonList.add(statusPairForPeople);
                    break;
                case OTHERS:
                    StatusPair statusPairForOthers = StatusPair.create(OTHERS, playTo.isStatusPlayEnabled(mStatusType));
                    statusPlayToSettingInCommonList.add(statusPairForOthers);
                    break;
                case GROUP:
                    StatusPair statusPairForGroup = StatusPair.create(playTo.getPhoneNumberOrGroupId(), playTo.isStatusPlayEnabled(mStatusType));
                    statusPlaySettingInGroupList.add(statusPairForGroup);
                    break;
            }
        }
        // Apart from the token, only the two lists and the status type carry data here; the
        // remaining arguments are null or false.
        mApi.updateStatusProfile(mAccessToken, null, false, null, statusPlayToSettingInCommonList, statusPlaySettingInGroupList, mStatusType, this);
        return true;
    }

    private void notifyCaller(SlotManagerError error) {
        try {
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.UPDATE_STATUS_PLAY_TO, error);
        } catch (Exception e) {
            // Exceptions from the callback are printed and swallowed.
            e.printStackTrace();
        }
    }
}
