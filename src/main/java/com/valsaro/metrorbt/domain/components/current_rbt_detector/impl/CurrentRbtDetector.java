/*
 * Chooses which ringback tone a given caller should hear, reading slots, groups, holidays, the
 * active status and the "others" slot from `IDataCache`. The priority order is: active status,
 * when the caller's slot (or the others slot for callers without one) allows Manual status; then,
 * for a caller with a slot, an enabled special occasion on today's day and month, then an enabled
 * holiday if the slot allows auto holidays, then the slot's own assignment; for a caller without a
 * slot, a matching group's assignment, then a holiday if the others slot allows it, then the
 * default. Helpers catch their own exceptions and return null or false. A null result falls back
 * to the others slot's default, and null is returned only when that is missing too.
 */
package com.valsaro.metrorbt.domain.components.current_rbt_detector.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.current_rbt_detector.ICurrentRbtDetector;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.holiday.IHoliday;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CurrentRbtDetector implements ICurrentRbtDetector {

    /**
     * Every lookup reads from this cache at call time; nothing is kept between calls.
     */
    private IDataCache mDataCache;

    private CurrentRbtDetector(IDataCache dataCache) {
        mDataCache = dataCache;
    }

    /**
     * A null cache gives null instead of an instance, so callers must check the result.
     */
    public static CurrentRbtDetector create(IDataCache dataCache) {
        if (dataCache == null)
            return null;
        return new CurrentRbtDetector(dataCache);
    }

    @Override
    public IRbt findCurrentRbtByPhoneNumber(String phoneNumber) {
        IRbt currentRbt = null;
        // A single timestamp is taken so that the holiday and special-day checks all judge the
        // same moment.
        Date currentDate = new Date();
        try {
            UiUtils.log("findCurrentRbtByPhoneNumber", "#1");
            /*
                ACTIVE STATUS
             */
            UiUtils.log("findCurrentRbtByPhoneNumber", "#2");
            // Active status outranks every other rule, but only while a status exists and the
            // caller is allowed to hear it.
            if (isStatusOn() && callerCanHearMyStatus(phoneNumber)) {
                currentRbt = getActiveStatusRbt();
                UiUtils.log("findCurrentRbtByPhoneNumber", "#3");
            } else {
            /*
                PEOPLE
             */
                ISlot slot = getSlotForPhoneNumber(phoneNumber);
                // The group is looked up for every caller, but it is used only when no slot
                // matches the number.
                IGroup group = getGroupForPhoneNumber(phoneNumber);
                UiUtils.log("findCurrentRbtByPhoneNumber", "#5");
                // A number with its own slot never reaches the group rules, even if it is also in
                // a group.
                if (phoneNumberIsUnknown(slot)) {
                    if (group != null) {
                        currentRbt = group.getAssignedRbt();
                        IRbtList rbtList = group.getAssignedRbtList();
                        if (rbtList != null) {
                            // An assigned list wins over the single assigned tone: a count of 3
                            // gives a shuffle tone, a count of 1 gives element 0, and a count of 0
                            // keeps the single assigned tone.
                            if (rbtList.getCount() > 0) {
                                if (rbtList.getCount() > 1)
                                    currentRbt = Rbt.createShuffle();
                                else
                                    currentRbt = rbtList.getRbt(0);
                            } else {
                                if (currentRbt == null || TextUtils.isEmpty(currentRbt.getId()))
                                    currentRbt = group.getAssignedRbt();
                            }
                        } else {
                            if (currentRbt == null || TextUtils.isEmpty(currentRbt.getId()))
                                currentRbt = group.getAssignedRbt();
                        }
                    } else if (unknownPeopleCanHearAutoHolidayRbt()) {
                        IHoliday holiday = findHolidayAt(currentDate);
                        if (holidayExist(holiday) && holidayEnabled(holiday))
                            currentRbt = holiday.getRbt();
                        else
                            currentRbt = getDefaultRbt();
                    } else {
                        currentRbt = getDefaultRbt();
                    }
                } else {
                    // A special occasion takes precedence over a holiday; it must fall on today's
                    // day and month and be enabled.
                    if (isSpecialDay(currentDate, slot)
                            && isSpecialDayEnabled(slot)) {
                        currentRbt = getSpecialDayRbt(slot);
                    } else {
                        IHoliday holiday = findHolidayAt(currentDate);
                        // For a known caller, a holiday tone needs the holiday to exist, be
                        // enabled, and the caller's own slot to allow auto holidays.
                        if (holidayExist(holiday)
                                && holidayEnabled(holiday)
                                && peopleCanHearAutoHolidayRbt(slot)) {
                            currentRbt = holiday.getRbt();
                        } else {
                            // The same list-over-single rules as the group branch apply here.
                            currentRbt = slot.getAssignedRbt();
                            IRbtList rbtList = slot.getAssignedRbtList();
                            if (rbtList != null) {
                                if (rbtList.getCount() <= 0) {
                                    if (currentRbt == null || TextUtils.isEmpty(currentRbt.getId()))
                                        currentRbt = slot.getAssignedRbt();
                                } else {
                                    if (rbtList.getCount() > 1)
                                        currentRbt = Rbt.createShuffle();
                                    else
                                        currentRbt = rbtList.getRbt(0);
                                }
                            } else {
                                if (currentRbt == null || TextUtils.isEmpty(currentRbt.getId()))
                                    currentRbt = slot.getAssignedRbt();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the selection discards the partial result, so the default fallback
            // below takes over.
            currentRbt = null;
            e.printStackTrace();
        }
        try {
            // A null from any branch, such as a group with nothing assigned or a holiday without a
            // tone, falls back to the others-slot default.
            if (noRbtIsExistForThisPeople(currentRbt)) {
                currentRbt = getDefaultRbt();
                UiUtils.log("findCurrentRbtByPhoneNumber", "#6");
            }
            // If the default is also null, null is returned; this separate try keeps a failure
            // during the fallback from escaping the method.
            if (defaultRbtIsNotExistInterestinglyAlthoughItIsExtremelyExceptionalCase(currentRbt))
                currentRbt = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentRbt;
    }

    /*
        ACTIVE STATUS
     */

    private boolean isStatusOn() {
        try {
            IActiveStatus activeStatus = mDataCache.getActiveStatus();
            // The status counts as on whenever the cache holds any active-status object; its
            // content is not checked here.
            return activeStatus != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The slot is looked up again by number, and callers without a slot are governed by the others
     * slot's Manual status setting.
     */
    private boolean callerCanHearMyStatus(String phoneNumber) {
        try {
            ISlot slot = getSlotForPhoneNumber(phoneNumber);
            if (phoneNumberIsUnknown(slot)) {
                boolean can = unknownPeopleCanHearMyStatus();
                return can;
            } else {
                boolean can = peopleCanHearStatus(slot);
                return can;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean peopleCanHearStatus(ISlot slot) {
        if (slot == null) return false;
        try {
            return slot.isStatusPlayEnabled(StatusType.Manual);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean unknownPeopleCanHearMyStatus() {
        try {
            ISlot slot = mDataCache.getSlotForOthers();
            if (slot == null)
                return false;
            return slot.isStatusPlayEnabled(StatusType.Manual);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private IRbt getActiveStatusRbt() {
        try {
            IActiveStatus activeStatus = mDataCache.getActiveStatus();
            if (activeStatus == null) return null;
            // A null from `getStatus()` throws, which is caught, and null is returned; otherwise
            // the tone's `clone()` is returned rather than the cached instance.
            IRbt rbt = activeStatus.getStatus().getRbt();
            if (rbt == null) return null;
            return rbt.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
        PEOPLE
     */

    private ISlot getSlotForPhoneNumber(String phoneNumber) {
        ISlot slot = null;
        try {
            ISlotList allSlot = mDataCache.getSlots();
            if (allSlot == null) return null;
            // Both sides pass through `PhoneUtil.getLast10Digit` before comparing; null, empty or
            // unassigned slots are skipped, and the first match wins.
            String formatedNumber = PhoneUtil.getLast10Digit(phoneNumber);
            for (ISlot eachSlot : allSlot) {
                if (eachSlot == null) continue;
                if (eachSlot.isEmpty()) continue;
                IPeople people = eachSlot.getAssignedPeople();
                if (people == null) continue;
                String numberInSlot = PhoneUtil.getLast10Digit(people.getPhoneNumber());
                if (numberInSlot != null && numberInSlot.equals(formatedNumber)) {
                    ISlot clone = eachSlot.clone();
                    slot = clone;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return slot;
    }

    private IGroup getGroupForPhoneNumber(String phoneNumber) {
        IGroup group = null;
        try {
            List<IGroup> allGroups = mDataCache.getGroup();
            // A null or empty group list yields null straight away.
            if (allGroups == null || allGroups.size() == 0) return null;
            String formatedNumber = PhoneUtil.getLast10Digit(phoneNumber);
            for (IGroup eachGroup : allGroups) {
                if (eachGroup == null) continue;
                // The group is asked for the normalised number, and the returned person's number
                // is normalised again and compared to confirm the match.
                IPeople people = eachGroup.getPeopleWithPhoneNumber(formatedNumber);
                if (people == null) continue;
                String numberInGroup = PhoneUtil.getLast10Digit(people.getPhoneNumber());
                if (numberInGroup != null && numberInGroup.equals(formatedNumber)) {
                    IGroup clone = eachGroup.clone();
                    group = clone;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return group;
    }

    /*
        HOLIDAY
     */

    private boolean unknownPeopleCanHearAutoHolidayRbt() {
        try {
            ISlot slot = mDataCache.getSlotForOthers();
            if (slot == null) return false;
            return slot.isAutoHolidayEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when no holiday list exists, no holiday covers the date, or the cache throws,
     * so the holiday is then treated as absent.
     */
    private IHoliday findHolidayAt(Date date) {
        try {
            IHolidayList holidays = mDataCache.getHolidays();
            if (holidays == null) return null;
            IHoliday holiday = holidays.findHolidayAt(date);
            if (holiday == null) return null;
            return holiday.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean holidayEnabled(IHoliday holiday) {
        if (holiday == null) return false;
        try {
            return holiday.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
        DEFAULT
     */

    private IRbt getDefaultRbt() {
        try {
            ISlot slot = mDataCache.getSlotForOthers();
            if (slot == null) return null;
            IRbt currentRbt = slot.getAssignedRbt();
            IRbtList rbtList = slot.getAssignedRbtList();
            if (rbtList != null) {
                if (rbtList.getCount() <= 0) {
                    if (currentRbt == null || TextUtils.isEmpty(currentRbt.getId()))
                        currentRbt = slot.getAssignedRbt();
                } else {
                    if (rbtList.getCount() > 1)
                        currentRbt = Rbt.createShuffle();
                    else
                        currentRbt = rbtList.getRbt(0);
                }
            } else {
                if (currentRbt == null || TextUtils.isEmpty(currentRbt.getId()))
                    currentRbt = slot.getAssignedRbt();
            }
            if (currentRbt == null) return null;
            return currentRbt.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
        SPECIAL OCCASION
     */

    private boolean isSpecialDay(Date date, ISlot slot) {
        try {
            ISpecialOccasion specialDay = slot.getSpecialOccasion();
            if (specialDay == null) return false;
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(date);
            int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
            // `Calendar.MONTH` counts from 0, so 1 is added: on 5 March, MONTH is 2, which becomes
            // 3, and this matches an occasion with month 3 and day 5. The year is ignored, so the
            // occasion recurs every year.
            int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;
            boolean isSpecialDay = (specialDay.getMonth() == currentMonth && specialDay.getDay() == currentDay);
            return isSpecialDay;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isSpecialDayEnabled(ISlot slot) {
        try {
            ISpecialOccasion specialDay = slot.getSpecialOccasion();
            if (specialDay == null) return false;
            return specialDay.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private IRbt getSpecialDayRbt(ISlot slot) {
        try {
            // A null special occasion throws here, is caught, and null is returned, which later
            // falls back to the default.
            return slot.getSpecialOccasion().getRbt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
        COMMON
     */

    private boolean peopleCanHearAutoHolidayRbt(ISlot slot) {
        if (slot == null) return false;
        try {
            return slot.isAutoHolidayEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isPhoneNumberMatchedInPhoneInfoAndServerData() {
        try {
            String numberInPhoneInfo = ListenApp.instance().phone().getNumber();
            String numberInServerData = mDataCache.getAccount().getPhoneNumber();
            return PhoneUtil.is00RemovedDigitEqual(numberInPhoneInfo, numberInServerData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
        NULL COMPARE
     */

    private boolean phoneNumberIsUnknown(ISlot slot) {
        return slot == null;
    }

    private boolean holidayExist(IHoliday holiday) {
        return holiday != null;
    }

    private boolean noRbtIsExistForThisPeople(IRbt rbt) {
        return rbt == null;
    }

    /**
     * Uses the same null test as `noRbtIsExistForThisPeople`, but it is applied after the default
     * fallback, so true means even the default was missing.
     */
    private boolean defaultRbtIsNotExistInterestinglyAlthoughItIsExtremelyExceptionalCase(IRbt rbt) {
        return rbt == null;
    }

}
