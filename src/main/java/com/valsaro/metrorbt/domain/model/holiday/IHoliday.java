/*
 * Contract for a holiday entry: id, name, period text, enabled flag, one IRbt and start and end
 * dates.
 */
package com.valsaro.metrorbt.domain.model.holiday;

import com.valsaro.metrorbt.domain.model.rbt.IRbt;

import java.util.Date;

public interface IHoliday {

    String getId();

    String getName();

    String getPeriod();

    boolean isEnabled();

    void setEnabled(boolean isEnabled);

    IRbt getRbt();

    Date getStartDate();

    Date getEndDate();

    IHoliday clone();
}
