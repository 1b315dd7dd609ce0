/*
 * Reacts to a broadcast by asking the status manager to refresh the status profile, but only when
 * three gates pass in order. First, the user must have at least one recurring status. Second, no
 * status may be active. Third, isThereMatchedRecurringStatus must find a recurring status covering
 * the current minute; it builds a one-minute RecurringDateTime for now in the account's default
 * time zone and tests each recurring status against it. All data comes from ListenApp's status
 * manager and account, and nothing is kept between broadcasts.
 */
package com.valsaro.metrorbt.services.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_recurring.RecurringDateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class RecurringEventChecker extends BroadcastReceiver {
    private final String TAG = "RecurringEventChecker";

    public RecurringEventChecker() {
    }

    /**
     * The refresh's completion callback only logs, so errors from getStatusProfile are not acted
     * on here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        UiUtils.log(TAG, "setTimerToCheckRecurringStatus()");
        if(!isRecurringStatusEnabled()) {
            UiUtils.log(TAG, "setTimerToCheckRecurringStatus() recurring status is not enabled.");
            return;
        }

        final IStatusManager statusManager = ListenApp.instance().statusManager();
        if(statusManager == null) {
            return;
        }
        // An already active status is left alone; a recurring match is looked for only when none
        // is active.
        if(statusManager.getActiveStatus() == null) {
            UiUtils.log(TAG, "setTimerToCheckRecurringStatus() activeStatus is null.");

            if(isThereMatchedRecurringStatus()) {
                // update status profile
                statusManager.getStatusProfile(new IStatusManagerCallback() {
                    @Override
                    public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                        UiUtils.log(TAG, "getStatusProfile()");
                    }
                });
            }
        }
    }

    /**
     * True only when the status manager and its recurring list both exist and the list has at
     * least one entry; an empty list turns the whole check off.
     */
    private boolean isRecurringStatusEnabled() {
        final IStatusManager statusManager = ListenApp.instance().statusManager();
        if(statusManager == null) {
            return false;
        }
        IRecurringStatusList recurringStatusList = statusManager.getRecurringStatusList();
        if(recurringStatusList == null) {
            return false;
        }
        return recurringStatusList.getStatusCount() > 0;
    }

    private boolean isThereMatchedRecurringStatus() {
        final IStatusManager statusManager = ListenApp.instance().statusManager();
        if(statusManager == null) {
            return false;
        }
        IRecurringStatusList recurringStatusList = statusManager.getRecurringStatusList();
        if(recurringStatusList == null) {
            return false;
        }

        IAccount account = ListenApp.instance().getAccount();
        if(account == null) {
            return false;
        }

        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a bad account
        // setting shifts the computed day and time rather than failing.
        String timeZoneID = account.getDefaultTimezoneId();

        final Date currentTime = new Date();
        UiUtils.log(TAG, "isThereMatchedRecurringStatus() currentTime = " + currentTime);
        final Calendar timeZoneTime = new GregorianCalendar(TimeZone.getTimeZone(timeZoneID));
        timeZoneTime.setTime(currentTime);
        UiUtils.log(TAG, "isThereMatchedRecurringStatus() timeZoneTime = " + timeZoneTime.getTime());

        // HHmm yields four-digit 24-hour time, for example 9:05 pm becomes 2105. The formatter is
        // set to the same zone as the calendar so that both give the same local time.
        final SimpleDateFormat formatter = new SimpleDateFormat("HHmm");
        final TimeZone timeZone = TimeZone.getTimeZone(timeZoneID);
        formatter.setTimeZone(timeZone);

        String startTime = formatter.format(timeZoneTime.getTime());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the mask gets one '1' at index
        // day-1. On a Tuesday (3), for example, it becomes 0010000.
        int dayOfWeek = timeZoneTime.get(Calendar.DAY_OF_WEEK);
        StringBuilder buffer = new StringBuilder("0000000");
        buffer.replace(dayOfWeek-1, dayOfWeek, "1");
        String dayString = buffer.toString();
        // add a minute
        timeZoneTime.add(Calendar.MINUTE, 1);
        String endTime = formatter.format(timeZoneTime.getTime());

        final RecurringDateTime dateTime = RecurringDateTime.create(dayString, startTime, endTime);

        // Stops at the first status whose isTimeAllocated accepts the window; with no match, the
        // result is false.
        for(IRecurringStatus status:recurringStatusList) {
            if(status.isTimeAllocated(dateTime)) {
                UiUtils.log(TAG, "isThereMatchedRecurringStatus() Matched = " + status.getDateTime().getStartAndEndDate());
                return true;
            }
        }
        return false;
    }
}
