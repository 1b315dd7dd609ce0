/*
 * Models a tone status that plays on chosen weekdays, optionally within a daily time window, and
 * answers schedule questions about it. The factories reject a missing rbt or tone and store a
 * clone of the rbt. Everything else reads the held RecurringDateTime: conflict checks against
 * another window, a match against a single instant in the account's time zone, and conversion to
 * HHmm strings, hour and minute ints and a seven-character Sunday-first day mask. Two recurring
 * statuses count as the same by recurring status id alone, and clone carries that id over together
 * with a cloned schedule.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_recurring.RecurringDateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RecurringStatus extends Status implements IRecurringStatus {

    private String recurringStatusId;
    /**
     * Kept apart from the base class tone: getToneType and setToneType use only this field, so a
     * later setToneType leaves the base value as it was given at construction.
     */
    private ToneType toneType;
    private RecurringDateTime recurringDateTime;

    private final static String TIME_FORMAT = "HHmm";
    private final static String TIME_FORMAT_HOUR = "H";
    private final static String TIME_FORMAT_MIN = "mm";

    private RecurringStatus(IRbt rbt, String recurringStatusId, ToneType tone, RecurringDateTime recurringDateTime, int duration) {
        // Favorite is fixed to false for every recurring status, and clone does not carry a
        // favorite flag over.
        super(rbt, tone, duration, false);
        this.recurringStatusId = recurringStatusId;
        this.toneType = tone;
        this.recurringDateTime = recurringDateTime;
    }

    /**
     * Duration defaults to zero. A null rbt, tone or schedule yields null instead of an object, so
     * callers must check the result.
     */
    public static RecurringStatus create(IRbt rbt, String recurringStatusId, ToneType tone, RecurringDateTime recurringDateTime){
        if (rbt == null || tone == null || recurringDateTime == null) return null;
        return new RecurringStatus(rbt.clone(), recurringStatusId, tone, recurringDateTime, 0);
    }

    public static RecurringStatus create(IRbt rbt, String recurringStatusId, ToneType tone, RecurringDateTime recurringDateTime, int duration){
        if (rbt == null || tone == null || recurringDateTime == null) return null;
        return new RecurringStatus(rbt.clone(), recurringStatusId, tone, recurringDateTime, duration);
    }

    /**
     * Builds the schedule from the raw day mask and the HHmm start and end strings; only rbt and
     * tone are checked for null here.
     */
    public static RecurringStatus create(IRbt rbt, String recurringStatusId, ToneType tone, String days, String startTime, String endTime){
        if (rbt == null || tone == null) return null;
        RecurringDateTime recurringDateTime = RecurringDateTime.create(days, startTime, endTime);
        return new RecurringStatus(rbt.clone(), recurringStatusId, tone, recurringDateTime, 0);
    }

    @Override
    public String getRecurringStatusId() {
        return recurringStatusId;
    }

    @Override
    public void setRecurringStatusId(String recurringStatusId) {
        // A null or empty id is ignored and the previous one is kept.
        if (TextUtils.isEmpty(recurringStatusId)) return;
        this.recurringStatusId = recurringStatusId;
    }

    @Override
    public ToneType getToneType() {
        return toneType;
    }

    @Override
    public String getStatusPlayingInfo() {
        return super.getStatusPlayingInfo();
    }

    @Override
    public String getSubStatusPlayingInfo() {
        return super.getSubStatusPlayingInfo();
    }

    @Override
    public void setToneType(ToneType toneType) {
        this.toneType = toneType;
    }

    @Override
    public RecurringDateTime getDateTime() {
        return recurringDateTime;
    }

    @Override
    public void setDateTime(RecurringDateTime recurringDateTime) {
        this.recurringDateTime = recurringDateTime;
    }

    @Override
    public boolean isTimeAllocated(RecurringDateTime dateTime) {
        // All-day schedules cover whole days, so sharing any weekday with the given window counts
        // as a conflict; otherwise the two must share a weekday and their hour-and-minute ranges
        // must also overlap.
        if (recurringDateTime.isAllDay) {
            boolean isTimeOverlapped = recurringDateTime.isDayOverlapped(dateTime);
            UiUtils.log("RecurringStatus", "Cae All Day: isDayOverlapped() isTimeOverlapped = " + isTimeOverlapped);
            return isTimeOverlapped;
        } else {
            // day is overlapped.
            if (recurringDateTime.isDayOverlapped(dateTime)) {
                boolean isTimeOverlapped = recurringDateTime.isHourAndMinOverlapped(dateTime);
                UiUtils.log("RecurringStatus", "Cae Not All Day: isTimeAllocated() isDayOverlapped = " + isTimeOverlapped);
                return isTimeOverlapped;
            } else {
                // day is not overlapped.
                return false;
            }
        }
    }

    @Override
    public boolean isTimeOverlapped(Date date) {

        UiUtils.log("RecurringStatus", "isTimeOverlapped() date = " + date.toString());

        // The account's default time zone, not the device's, decides which weekday and clock time
        // the instant falls on.
        IAccount account = ListenApp.instance().getAccount();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Setting the zone after setTime keeps the same instant, and the fields read below are
        // computed in the new zone.
        calendar.setTimeZone(TimeZone.getTimeZone(account.getDefaultTimezoneId()));
        UiUtils.log("RecurringStatus", "isTimeOverlapped() timeZone = " +account.getDefaultTimezoneId());

        String daysOfWeek;
        // One-hot mask in the same Sunday-first order as getDaysOfWeek, so a Wednesday gives
        // "0001000".
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY: daysOfWeek = "1000000"; break;
            case Calendar.MONDAY: daysOfWeek = "0100000"; break;
            case Calendar.TUESDAY: daysOfWeek = "0010000"; break;
            case Calendar.WEDNESDAY: daysOfWeek = "0001000"; break;
            case Calendar.THURSDAY: daysOfWeek = "0000100"; break;
            case Calendar.FRIDAY: daysOfWeek = "0000010"; break;
            case Calendar.SATURDAY: daysOfWeek = "0000001"; break;
            default: daysOfWeek = "000000"; break;
        }

        // builds an HHmm window of five minutes starting at the given date
        int sHour = calendar.get(Calendar.HOUR_OF_DAY);
        int sMinute = calendar.get(Calendar.MINUTE);
        String sHourStr = String.format("%02d", sHour);
        String sMinuteStr = String.format("%02d", sMinute);
        // Worked example: an instant at 23:58 gives start "2358" and, after adding five minutes,
        // end "0003", while the day mask still names only the starting day.
        calendar.add(Calendar.MINUTE, 5);
        int eHour = calendar.get(Calendar.HOUR_OF_DAY);
        int eMinute = calendar.get(Calendar.MINUTE);
        String eHourStr = String.format("%02d", eHour);
        String eMinuteStr = String.format("%02d", eMinute);
        RecurringDateTime dateTime = RecurringDateTime.create(daysOfWeek, sHourStr + sMinuteStr, eHourStr + eMinuteStr);

        UiUtils.log("RecurringStatus", "isTimeOverlapped() calendar = " +sHourStr + ":" +sMinuteStr);

        // day is overlapped.
        if (recurringDateTime.isDayOverlapped(dateTime)) {
            boolean isTimeOverlapped = recurringDateTime.isHourAndMinOverlapped(dateTime);
            UiUtils.log("RecurringStatus", "Cae Not All Day: isTimeAllocated() isDayOverlapped = " + isTimeOverlapped);
            return isTimeOverlapped;
        } else {
            // day is not overlapped.
            return false;
        }
    }

    @Override
    public String getStartTime() {
        // All-day schedules report midnight; otherwise startDate is formatted with
        // SimpleDateFormat in the JVM default zone, so 9:05 becomes "0905".
        if (recurringDateTime.isAllDay) {
            return "0000";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
            return sdf.format(recurringDateTime.startDate);
        }
    }

    @Override
    public String getEndTime() {
        // Same rule as getStartTime, applied to endDate; an all-day end is also "0000".
        if (recurringDateTime.isAllDay) {
            return "0000";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
            return sdf.format(recurringDateTime.endDate);
        }
    }

    @Override
    public String getDaysOfWeek() {
        // Appends one digit per weekday, Sunday first, so a Monday-and-Friday schedule gives
        // "0100010"; isTimeOverlapped builds its probe mask in the same format.
        StringBuilder stringBuilder = new StringBuilder();
        if (recurringDateTime.days.get(RecurringDateTime.DAY.SUN)) {
            stringBuilder.append("1"); } else { stringBuilder.append("0"); }
        if (recurringDateTime.days.get(RecurringDateTime.DAY.MON)) {
            stringBuilder.append("1"); } else { stringBuilder.append("0"); }
        if (recurringDateTime.days.get(RecurringDateTime.DAY.TUE)) {
            stringBuilder.append("1"); } else { stringBuilder.append("0"); }
        if (recurringDateTime.days.get(RecurringDateTime.DAY.WED)) {
            stringBuilder.append("1"); } else { stringBuilder.append("0"); }
        if (recurringDateTime.days.get(RecurringDateTime.DAY.THU)) {
            stringBuilder.append("1"); } else { stringBuilder.append("0"); }
        if (recurringDateTime.days.get(RecurringDateTime.DAY.FRI)) {
            stringBuilder.append("1"); } else { stringBuilder.append("0"); }
        if (recurringDateTime.days.get(RecurringDateTime.DAY.SAT)) {
            stringBuilder.append("1"); } else { stringBuilder.append("0"); }
        return stringBuilder.toString();
    }

    @Override
    public int getStartHour() {
        // Pattern "H" gives an unpadded hour from 0 to 23, so parseInt sees a value such as "9";
        // an all-day schedule returns 0.
        if (recurringDateTime.isAllDay) {
            return 0;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_HOUR);
            return Integer.parseInt(sdf.format(recurringDateTime.startDate));
        }
    }

    @Override
    public int getStartMin() {
        if (recurringDateTime.isAllDay) {
            return 0;
        } else {
            // "mm" pads to two digits, and parseInt turns "05" into 5.
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_MIN);
            return Integer.parseInt(sdf.format(recurringDateTime.startDate));
        }
    }

    @Override
    public int getEndHour() {
        // Same as getStartHour, applied to endDate; all-day gives 0 for both ends, so a 0 does not
        // tell an all-day schedule apart from a window at midnight.
        if (recurringDateTime.isAllDay) {
            return 0;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_HOUR);
            return Integer.parseInt(sdf.format(recurringDateTime.endDate));
        }
    }

    @Override
    public int getEndMin() {
        if (recurringDateTime.isAllDay) {
            return 0;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_MIN);
            return Integer.parseInt(sdf.format(recurringDateTime.endDate));
        }
    }

    @Override
    public boolean isEqual(IStatus status) {
        // Two recurring statuses match only by id, compared ignoring case; rbt, schedule and
        // favorite flag are not looked at. Any other status falls back to the base comparison.
        if(status instanceof IRecurringStatus){
            if( ((IRecurringStatus)status).getRecurringStatusId().equalsIgnoreCase(recurringStatusId)){
                return true;
            } else { return false; }
        }
        return super.isEqual(status);
    }

    @Override
    public RecurringStatus clone(){
        // create clones mRbt once more, and the schedule goes through its own clone; the current
        // toneType and duration carry over.
        return RecurringStatus.create(mRbt, recurringStatusId, toneType, recurringDateTime.clone(), getDurationInMin());
    }


}
