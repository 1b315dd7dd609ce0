/*
 * Sends the enabled state of each holiday in a holiday list to the server and, once the server
 * accepts it, stores the same list in the local slot controller. The factory returns null if the
 * controller, list, api or token is missing; the callback is optional. execute turns each holiday
 * into an id and enabled StatusPair and calls updateAutoHoliday with this object as the listener.
 * onDoneListenApi applies the list locally only when the parsed error is NONE, and maps a local
 * refusal to CAN_NOT_UPDATE_AUTO_HOLIDAY.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusPair;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.model.holiday.IHoliday;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommandUpdateAutoHoliday implements ICommand, IListenApiListener<JSONObject> {

    private ISlotManagerController mController;
    private IHolidayList mHolidayList;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerCallback mCallback;

    private CommandUpdateAutoHoliday(ISlotManagerController controller, IHolidayList holidayList, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        this.mController = controller;
        this.mHolidayList = holidayList;
        this.mApi = api;
        this.mAccessToken = accessToken;
        this.mCallback = callback;
    }

    public static CommandUpdateAutoHoliday create(ISlotManagerController controller, IHolidayList holidayList, IListenApi api, String accessToken, ISlotManagerCallback callback) {
        if (controller == null || holidayList == null || api == null || accessToken == null) {
            return null;
        } else {
            return new CommandUpdateAutoHoliday(controller, holidayList, api, accessToken, callback);
        }
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
        SlotManagerError error = SlotApiResultParser.parseError(status, result);
        // The local update is skipped on any server or parse error, so the controller keeps its
        // previous holiday list.
        if (error == SlotManagerError.NONE) {
            if (!mController.updateHolidayList(mHolidayList)) {
                error = SlotManagerError.CAN_NOT_UPDATE_AUTO_HOLIDAY;
            }
        }
        notifyCaller(error);
    }

    @Override
    public boolean execute() {
        // One pair per holiday in iteration order, e.g. holidays (id 5, enabled) and (id 9,
        // disabled) give [(5, true), (9, false)]; an empty list sends an empty pair list.
        List<StatusPair> holidaySettingList = new ArrayList<>();
        for (IHoliday holiday : mHolidayList) {
            StatusPair statusPair = StatusPair.create(holiday.getId(), holiday.isEnabled());
            holidaySettingList.add(statusPair);
        }
        // Only the holiday list is filled; the two other list arguments are null, the reverse of
        // the play-to command, which fills only those.
        mApi.updateAutoHoliday(mAccessToken, holidaySettingList, null, null, this);
        return true;
    }

    private void notifyCaller(SlotManagerError error) {
        try {
            // Exceptions from the callback are printed and not rethrown.
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.UPDATE_AUTO_HOLIDAY, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
