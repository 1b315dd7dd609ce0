/*
 * Indexed, iterable collection of IHoliday entries that can be added to, searched by date and
 * cloned.
 */
package com.valsaro.metrorbt.domain.model.holiday;

import java.util.Date;

public interface IHolidayList extends Iterable<IHoliday> {
    int getHolidayCount();

    IHoliday getHoliday(int index);

    boolean addHoliday(IHoliday holiday);

    IHoliday findHolidayAt(Date date);

    IHolidayList clone();
}
