/*
 * Extends a status with a recurring schedule. The schedule has its own recurring id, start and end
 * times as strings and as hour and minute parts, days of week, a RecurringDateTime and a tone
 * type. isTimeOverlapped tests one Date against the schedule, and isTimeAllocated tests a new
 * RecurringDateTime against it.
 */
package com.valsaro.metrorbt.domain.model.status;

import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.ui.main.status_recurring.RecurringDateTime;

import java.util.Date;

public interface IRecurringStatus extends IStatus {

    void setRecurringStatusId(String recurringStatusId);

    String getRecurringStatusId();

    String getStartTime();

    String getEndTime();

    int getStartHour();

    int getStartMin();

    int getEndHour();

    int getEndMin();

    String getDaysOfWeek();

    IRecurringStatus clone();

    RecurringDateTime getDateTime();

    public void setDateTime(RecurringDateTime dateTime);

    public void setToneType(ToneType toneType);

    public ToneType getToneType();

    boolean isTimeOverlapped(Date date);

    // Duplicate check for recurring status
    boolean isTimeAllocated(RecurringDateTime newItem);
}
