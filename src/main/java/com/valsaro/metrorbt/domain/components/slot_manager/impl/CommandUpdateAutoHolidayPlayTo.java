/*
 * Sends each play-to target's auto-holiday on or off setting to the server, then records the same
 * play-to list in the local slot controller once the server accepts it. execute sorts targets into
 * two StatusPair lists: people and the others entry go into the common list, and groups go into
 * the group list. Both lists go to updateAutoHoliday with a null holiday list and this object as
 * the listener. The factory returns null for a missing controller, list, api or token; only the
 * callback may be null. On completion the controller is updated only when the parsed error is
 * NONE.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusPair;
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

public class CommandUpdateAutoHolidayPlayTo implements ICommand, IListenApiListener<JSONObject> {

    /**
     * Key sent for an OTHERS-type target; the case label below is the enum constant returned by
     * getType, and this string is what goes into the pair.
     */
    private static final String OTHERS = "OTHERS";

    private ISlotManagerController mController;
    private PlayToList mPlayToList;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerCallback mCallback;

    private CommandUpdateAutoHolidayPlayTo(ISlotManagerController controller, PlayToList playToList, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        this.mController = controller;
        this.mPlayToList = playToList;
        this.mApi = api;
        this.mAccessToken = accessToken;
        this.mCallback = callback;
    }

    public static CommandUpdateAutoHolidayPlayTo create(ISlotManagerController controller, PlayToList playToList, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        if (controller == null || playToList == null || api == null || accessToken == null) {
            return null;
        } else {
            return new CommandUpdateAutoHolidayPlayTo(controller, playToList, api, accessToken, callback);
        }
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
        SlotManagerError error = SlotApiResultParser.parseError(status, result);
        if (error == SlotManagerError.NONE) {
            // A local failure after a successful server call becomes
            // CAN_NOT_UPDATE_AUTO_HOLIDAY_PLAY_TO.
            if (!mController.updateHolidayPlayTo(mPlayToList)) {
                error = SlotManagerError.CAN_NOT_UPDATE_AUTO_HOLIDAY_PLAY_TO;
            }
        }
        notifyCaller(error);
    }

    @Override
    public boolean execute() {
        List<StatusPair> holidaylaySettingInCommonList = new ArrayList<>();
        List<StatusPair> holidaylaySettingInGroupList = new ArrayList<>();
        // A target whose type matches none of the three cases adds no pair, since the switch has
        // no default.
        for (IPlayTo playTo : mPlayToList) {
            switch (playTo.getType()) {
                case PEOPLE:
                    // Phone numbers pass through convertToDecimalPhoneNumber before becoming the
                    // key, while group ids are sent as they are.
                    StatusPair statusPairForPeople = StatusPair.create(StatusPair.convertToDecimalPhoneNumber(playTo.getPhoneNumberOrGroupId()), playTo.isAutoHolidayEnabled());
                    holidaylaySettingInCommonList.add(statusPairForPeople);
                    break;
                case OTHERS:
                    StatusPair statusPairForOthers = StatusPair.create(OTHERS, playTo.isAutoHolidayEnabled());
                    holidaylaySettingInCommonList.add(statusPairForOthers);
                    break;
                case GROUP:
                    StatusPair statusPairForGroup = StatusPair.create(playTo.getPhoneNumberOrGroupId(), playTo.isAutoHolidayEnabled());
                    holidaylaySettingInGroupList.add(statusPairForGroup);
                    break;
            }
        }
        // The first list argument is null here; only the common and group lists carry data, and
        // either may be empty.
        mApi.updateAutoHoliday(mAccessToken, null, holidaylaySettingInCommonList, holidaylaySettingInGroupList, this);
        return true;
    }

    private void notifyCaller(SlotManagerError error) {
        try {
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.UPDATE_AUTO_HOLIDAY_PLAY_TO, error);
        } catch (Exception e) {
            // Exceptions from the callback are printed and swallowed.
            e.printStackTrace();
        }
    }
}
