/*
 * Keeps holidays in insertion order in an ArrayList and finds the one covering a given date.
 * Holidays are stored as clone() results of what addHoliday receives, and clone rebuilds the list
 * through addHoliday.
 */
package com.valsaro.metrorbt.domain.model.holiday.impl;

import com.valsaro.metrorbt.domain.model.holiday.IHoliday;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HolidayList implements IHolidayList {
    private List<IHoliday> mHolidays = new ArrayList<>();

    @Override
    public int getHolidayCount() {
        return mHolidays.size();
    }

    @Override
    public IHoliday getHoliday(int index) {
        // Out-of-range indexes, negative or past the end, return null rather than throwing.
        if (index < 0) return null;
        if (index >= mHolidays.size()) return null;

        return mHolidays.get(index);
    }

    @Override
    public boolean addHoliday(IHoliday holiday) {
        // Only null is refused; duplicates are kept, and the list stores holiday.clone().
        if (holiday == null) return false;
        IHoliday clonedHoliday = holiday.clone();
        mHolidays.add(clonedHoliday);

        return true;
    }

    @Override
    public IHoliday findHolidayAt(Date date) {
        for (IHoliday holiday : mHolidays){
            // Both bounds are inclusive: a date equal to the start or the end matches, and one
            // millisecond past the end does not. When ranges overlap, the first holiday in
            // insertion order wins, and a null date throws NullPointerException.
            if (date.after(holiday.getStartDate()) || date.equals(holiday.getStartDate())){
                if (date.before(holiday.getEndDate()) || date.equals(holiday.getEndDate())) return holiday;
            }
        }

        return null;
    }

    @Override
    public IHolidayList clone() {
        HolidayList holidayList = new HolidayList();
        for (IHoliday holiday : mHolidays){
            holidayList.addHoliday(holiday);
        }

        return holidayList;
    }

    @Override
    public Iterator<IHoliday> iterator() {
        // This is the backing list's iterator, so calling remove() through it removes from this
        // list.
        return mHolidays.iterator();
    }
}
