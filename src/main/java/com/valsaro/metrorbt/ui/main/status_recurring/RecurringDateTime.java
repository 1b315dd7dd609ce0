/*
 * Holds a weekly recurring time window, made of seven day flags plus a start and end time of day,
 * and converts it to and from a seven-character day string and four-digit HHmm times. create
 * builds an instance from those strings, and getDaysOfWeek, getStarDate4Digit and getEndDate4Digit
 * produce them again, which clone relies on for its round trip. Other getters format the times for
 * display in 24-hour or 12-hour style, chosen by UiUtils.isRegionDE, or extract integer hours and
 * minutes. isValid checks that the fields form a usable schedule. isDayOverlapped and
 * isHourAndMinOverlapped compare two instances, with days as bit masks and times as Calendar
 * intervals, and an overnight range is carried into the next day.
 */
package com.valsaro.metrorbt.ui.main.status_recurring;

import android.content.Context;
import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Model class for Recurring UI to pass data around
 *
 */
public class RecurringDateTime
{
  /**
   * Only the time of day matters here: create parses these from HHmm text, so both carry the same
   * default date and can be compared directly with before, after and equals.
   */
  public Date startDate;
  public Date endDate;
  /**
   * These flags are read only by isValid, where a disabled start or end makes the schedule invalid
   * unless isAllDay is set; create leaves both false.
   */
  public boolean startDateEnabled;
  public boolean endDateEnabled;
  /**
   * create sets this only when both times are "0000"; every hour and minute getter then returns 0,
   * and the overlap check treats the range as covering the whole day.
   */
  public boolean isAllDay;
  /**
   * key - value: true - enabled, false - disabled
   */
  public HashMap<DAY, Boolean> days;

  /**
   * Each day owns one bit, with Sunday highest, so ANDing two masks from convertHashMapDaysToInt
   * is non-zero exactly when they share a day.
   */
  public static final int INT_SUN = 128; // 10000000
  public static final int INT_MON = 64;  // 01000000
  public static final int INT_TUE = 32;  // 00100000
  public static final int INT_WED = 16;  // 00010000
  public static final int INT_THU = 8;   // 00001000
  public static final int INT_FRI = 4;   // 00000100
  public static final int INT_SAT = 2;   // 00000010

  /**
   * The first two are display formats picked by UiUtils.isRegionDE; HHmm is the four-digit storage
   * form that create parses and the 4Digit getters write back.
   */
  public static final String TIME_FORMAT_HH_mm = "HH:mm";
  public static final String TIME_FORMAT_hh_mm_aa = "hh:mm aa";
  public static final String TIME_FORMAT_HHmm = "HHmm";

  /**
   * "H" gives the hour without a leading zero and "mm" gives two-digit minutes; Integer.parseInt
   * accepts both, for example "05" becomes 5.
   */
  private static final String TIME_FORMAT_HOUR = "H";
  private static final String TIME_FORMAT_MIN = "mm";


  /**
   * The order matches the seven-character day string, from Sunday at index 0 to Saturday at index
   * 6.
   */
  public enum DAY {
    SUN,
    MON,
    TUE,
    WED,
    THU,
    FRI,
    SAT
  }

  /**
   * parses a string that represents a schedule to create a RecurringDateTime object
   *
   * e.g: scheduleString --> "0111100" , beginTimeString  --> "1300", endTimeString --> "0500"
   * 1st  digit(0)  --> sunday = not available
   * 2nd  digit(1)  --> monday = available
   * 3rd  digit(1)  --> tuesday = available
   * 4th  digit(1)  --> wednesday = available
   * 5th  digit(1)  --> thursday = available
   * 6th  digit(0)  --> friday = not available
   * 7th  digit(0)  --> saturday = not available
   *
   * @param scheduleString Recurring schedule in the above format
   * @param beginTimeString starting hour and minutes
   * @param endTimeString ending hour and minutes
   *
   * @return {@link RecurringDateTime} model
   */
  public static RecurringDateTime create (String scheduleString, String beginTimeString, String endTimeString)
  {
    // Returns null if any of the three strings is null or empty. If a time fails to parse, the
    // stack trace is printed and that Date stays null, but the object is still returned.
    if (!TextUtils.isEmpty(scheduleString) && !TextUtils.isEmpty(beginTimeString) && !TextUtils.isEmpty(endTimeString))
    {
      RecurringDateTime recurr = new RecurringDateTime();

      //////// set start end time /////
      SimpleDateFormat sdf = new SimpleDateFormat(RecurringDateTime.TIME_FORMAT_HHmm, Locale.getDefault());
      try
      {
        recurr.startDate = sdf.parse(beginTimeString);
        recurr.endDate = sdf.parse(endTimeString);
      }
      catch (ParseException e)
      {
        e.printStackTrace();
      }


      // Only the exact pair "0000"/"0000" means all day; for example "0000"/"1200" is an ordinary
      // range from midnight to noon.
      if (beginTimeString.equalsIgnoreCase("0000") && endTimeString.equalsIgnoreCase("0000"))
      {
        recurr.isAllDay = true;
      }
      else
      {
        recurr.isAllDay = false;
      }

      recurr.days = new HashMap<>();

      //////// set days enabled or not /////
      for (int i=0; i<7; i++)
      {
        char schedule = scheduleString.charAt(i);
        switch (i)
        {
          case 0 : {  // sunday
            if (schedule == '1')
              recurr.days.put(DAY.SUN, true);
            else
              recurr.days.put(DAY.SUN, false);
            break;
          }
          case 1 : {  // monday
            if (schedule == '1')
              recurr.days.put(DAY.MON, true);
            else
              recurr.days.put(DAY.MON, false);
            break;
          }
          case 2 : {  // tuesday
            if (schedule == '1')
              recurr.days.put(DAY.TUE, true);
            else
              recurr.days.put(DAY.TUE, false);
            break;
          }
          case 3 : {  // wednesday
            if (schedule == '1')
              recurr.days.put(DAY.WED, true);
            else
              recurr.days.put(DAY.WED, false);
            break;
          }
          case 4 : {  // thursday
            if (schedule == '1')
              recurr.days.put(DAY.THU, true);
            else
              recurr.days.put(DAY.THU, false);
            break;
          }
          case 5 : {  // friday
            if (schedule == '1')
              recurr.days.put(DAY.FRI, true);
            else
              recurr.days.put(DAY.FRI, false);
            break;
          }
          case 6 : {  // saturday
            if (schedule == '1')
              recurr.days.put(DAY.SAT, true);
            else
              recurr.days.put(DAY.SAT, false);
            break;
          }
        }
      }

      return recurr;
    }
    return null;
  }


  public int getStartHour ()
  {
    // For a non-all-day range the hour comes from formatting startDate with "H"; for example, a
    // start of "1300" gives 13 and getStartMin gives 0.
    if (isAllDay)
      return 0;
    else
    {
      //hour in 24-hour format with no leading zeroes. (0 - 23).
      SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_HOUR);
      return Integer.parseInt(sdf.format(startDate));
    }
  }


  public int getStartMin ()
  {
    if (isAllDay)
      return 0;
    else
    {
      SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_MIN);
      return Integer.parseInt(sdf.format(startDate));
    }
  }

  public int getEndHour ()
  {
    if (isAllDay)
      return 0;
    else
    {
      //hour in 24-hour format with no leading zeroes. (0 - 23).
      SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_HOUR);
      return Integer.parseInt(sdf.format(endDate));
    }
  }

  public int getEndMin ()
  {
    if (isAllDay)
      return 0;
    else
    {
      SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_MIN);
      return Integer.parseInt(sdf.format(endDate));
    }
  }

  /**
   * Display form of the start time: under UiUtils.isRegionDE "1300" shows as "13:00", otherwise as
   * "01:00" followed by the locale's PM marker. Unlike getStartAndEndDate, this ignores isAllDay.
   */
  public String getStartDate()
  {
    SimpleDateFormat sdf = UiUtils.isRegionDE() ? new SimpleDateFormat(TIME_FORMAT_HH_mm, Locale.getDefault()) : new SimpleDateFormat(TIME_FORMAT_hh_mm_aa, Locale.getDefault());
    return sdf.format(startDate);
  }

  public String getEndDate()
  {
    SimpleDateFormat sdf = UiUtils.isRegionDE() ? new SimpleDateFormat(TIME_FORMAT_HH_mm, Locale.getDefault()) : new SimpleDateFormat(TIME_FORMAT_hh_mm_aa, Locale.getDefault());
    return sdf.format(endDate);
  }

  /**
   * An all-day range shows the recurring_btn_all_day string instead of times; otherwise both times
   * are joined with " ~ " in the same region-chosen format.
   */
  public String getStartAndEndDate()
  {
    Context context = ListenApp.instance().context();
    if (isAllDay)
      return context.getString(R.string.recurring_btn_all_day);
    else {
      SimpleDateFormat sdf = UiUtils.isRegionDE() ? new SimpleDateFormat(TIME_FORMAT_HH_mm, Locale.getDefault()) :
          new SimpleDateFormat(TIME_FORMAT_hh_mm_aa, Locale.getDefault());
      return sdf.format(startDate) + " ~ " + sdf.format(endDate);
    }
  }

  private String getTimeZoneId()
  {
    String timezoneId = ListenApp.instance().getAccount().getDefaultTimezoneId();
    return timezoneId;
  }

  /**
   * Writes the same HHmm form that create parses, so passing this output back to create gives the
   * same time.
   */
  public String getStarDate4Digit ()
  {
    SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_HHmm, Locale.getDefault());
    return sdf.format(startDate);
  }

  public String getEndDate4Digit ()
  {
    SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_HHmm, Locale.getDefault());
    return sdf.format(endDate);
  }

  /**
   * @return ex) "0101010"
   * days not included are 0
   * days included are 1
   */
  public String getDaysOfWeek()
  {
    StringBuilder sb = new StringBuilder();

    //sunday
    if (days.get(DAY.SUN))
      sb.append("1");
    else
      sb.append("0");

    //monday
    if (days.get(DAY.MON))
      sb.append("1");
    else
      sb.append("0");

    //tuesday
    if (days.get(DAY.TUE))
      sb.append("1");
    else
      sb.append("0");

    //wednesday
    if (days.get(DAY.WED))
      sb.append("1");
    else
      sb.append("0");

    //thursday
    if (days.get(DAY.THU))
      sb.append("1");
    else
      sb.append("0");

    //friday
    if (days.get(DAY.FRI))
      sb.append("1");
    else
      sb.append("0");

    //saturday
    if (days.get(DAY.SAT))
      sb.append("1");
    else
      sb.append("0");

    return sb.toString();
  }

  public boolean isValid ()
  {
    // The order of checks matters: the null and size tests run before getDaysOfWeek so that its
    // Boolean unboxing cannot hit a missing key.
    if (startDate == null || (!startDateEnabled && !isAllDay))
      return false;
    if (endDate == null || (!endDateEnabled && !isAllDay))
      return false;

    if (days == null)
      return false;
    if (days.size() != 7)
      return false;

    // Rejects a schedule with no day selected, and a zero-length range such as "0800" to "0800"
    // unless it is marked all day.
    if (getDaysOfWeek ().equals ("0000000"))
      return false;
    if (startDate.equals (endDate) && !isAllDay)
      return false;

    // An all-day schedule on all seven days is also rejected, so a valid all-day schedule must
    // leave at least one day out.
    if (getDaysOfWeek ().equals ("1111111") && isAllDay)
      return false;

    return true;
  }

  /**
   * @param recurringDateTime2Checked Recurring to be compared
   *
   * @return true if Days in two times overlaps
   */
  public boolean isDayOverlapped (RecurringDateTime recurringDateTime2Checked)
  {
    // Both masks include the overnight spill into the next day, so, for example, Monday
    // 22:00-06:00 gives 96 (MON|TUE) and overlaps a Tuesday-only daytime schedule, 32, because 96
    // & 32 = 32.
    int daysThis  = convertHashMapDaysToInt (this);
    int daysToBeCompared = convertHashMapDaysToInt (recurringDateTime2Checked); // days need to be validated for this time

    // if (daysThis & daysToBeComapred) > 0 --> there is overlap
    int result = daysThis & daysToBeCompared;
    UiUtils.log ("isDayOverlapped()", "daysThis = " +daysThis+ " daysToBeCompared = " +daysToBeCompared+ " & = " +result);
    return result > 0;
  }

  /**
   * convert days enabled to bitwise operator; an overnight schedule also marks the following day
   *
   * ex ) sunday enabled = 10000000
   *
   */
  public static int convertHashMapDaysToInt (RecurringDateTime recurringDateTime)
  {
    // Requires startDate, endDate and all seven day keys to be non-null. Example: days "0100001"
    // overnight from 2200 to 0600 gives MON|TUE|SAT|SUN = 64+32+2+128 = 226.
    HashMap<RecurringDateTime.DAY, Boolean> days = recurringDateTime.days;

    int daysThis = 0x00;
    // A range is overnight when its start time is later than its end time, such as 2200 to 0600.
    // An all-day range has equal times, so it never counts as overnight.
    boolean isOverNight = recurringDateTime.startDate.after (recurringDateTime.endDate);

    if (days.get (RecurringDateTime.DAY.SUN))
    {
      if (isOverNight)
        daysThis |= (RecurringDateTime.INT_SUN | RecurringDateTime.INT_MON);
      else
        daysThis |= RecurringDateTime.INT_SUN;
    }
    if (days.get (RecurringDateTime.DAY.MON))
    {
      daysThis |= RecurringDateTime.INT_MON;
      if (isOverNight)
        daysThis |= RecurringDateTime.INT_TUE;
    }
    if (days.get (RecurringDateTime.DAY.TUE))
    {
      daysThis |= RecurringDateTime.INT_TUE;
      if (isOverNight)
        daysThis |= RecurringDateTime.INT_WED;
    }
    if (days.get (RecurringDateTime.DAY.WED))
    {
      daysThis |= RecurringDateTime.INT_WED;
      if (isOverNight)
        daysThis |= RecurringDateTime.INT_THU;
    }
    if (days.get (RecurringDateTime.DAY.THU))
    {
      daysThis |= RecurringDateTime.INT_THU;
      if (isOverNight)
        daysThis |= RecurringDateTime.INT_FRI;
    }
    if (days.get (RecurringDateTime.DAY.FRI))
    {
      daysThis |= RecurringDateTime.INT_FRI;
      if (isOverNight)
        daysThis |= RecurringDateTime.INT_SAT;
    }
    // Saturday wraps around the week, so an overnight Saturday range also sets the Sunday bit.
    if (days.get (RecurringDateTime.DAY.SAT))
    {
      daysThis |= RecurringDateTime.INT_SAT;
      if (isOverNight)
        daysThis |= RecurringDateTime.INT_SUN;
    }
    return daysThis;
  }

  /**
   * checks if two time overlaps using {@link java.util.Calendar}
   *
   * @param recurringDateTime2Checked Recurring time to be compared
   *
   * @return true if time overlaps
   */
  public boolean isHourAndMinOverlapped (RecurringDateTime recurringDateTime2Checked)
  {
    // All-day ranges are treated as overlapping anything, because their equal 0000 times would not
    // form a meaningful interval below.
    if (isAllDay || recurringDateTime2Checked.isAllDay)
      return true;

    Date startDateTime2Checked = recurringDateTime2Checked.startDate;
    Date endDateTime2Checked = recurringDateTime2Checked.endDate;

    Calendar calendarStart = Calendar.getInstance();
    calendarStart.setTime (startDate);
    Calendar calendarEnd = Calendar.getInstance();
    calendarEnd.setTime (endDate);
    // Pulling the end back one minute keeps ranges that only touch from overlapping: 0900-1000
    // ends at 09:59, before 1000-1100 starts at 10:00, so none of the three tests below match.
    calendarEnd.add (Calendar.SECOND, -60);   // don't compare exact time

    boolean isRecurringOverNight = false;
    if (startDate.after (endDate))
    {
      // Moves an overnight end into the next day so the interval is continuous: 2200-0600 becomes
      // 22:00 on the base day to 05:59 on the following day.
      calendarEnd.add (Calendar.DATE, +1);
      isRecurringOverNight = true;
    }

    Calendar calendarStartToBeCompared = Calendar.getInstance();
    calendarStartToBeCompared.setTime (startDateTime2Checked);
    Calendar calendarEndToBeCompared = Calendar.getInstance();
    calendarEndToBeCompared.setTime (endDateTime2Checked);
    calendarEndToBeCompared.add (Calendar.SECOND, -60);   // don't compare exact time

    boolean isRecurringOverNightToBeCompared = false;
    if (startDateTime2Checked.after (endDateTime2Checked))
    {
      calendarEndToBeCompared.add (Calendar.DATE, +1);
      isRecurringOverNightToBeCompared = true;
    }

    UiUtils.log ("RecurringDateTime", "isHourAndMinOverlapped() calendarStart " + calendarStart.getTime ());
    UiUtils.log ("RecurringDateTime", "isHourAndMinOverlapped() calendarEnd " + calendarEnd.getTime ());
    UiUtils.log ("RecurringDateTime", "isHourAndMinOverlapped() startCalendarToBeCompared " + calendarStartToBeCompared.getTime ());
    UiUtils.log ("RecurringDateTime", "isHourAndMinOverlapped() endCalendarToBeCompared " + calendarEndToBeCompared.getTime ());

    UiUtils.log ("RecurringDateTime", "isHourAndMinOverlapped() calendarStart.compareTo(startCalendarToBeCompared) " + calendarStart.compareTo (calendarStartToBeCompared));
    UiUtils.log ("RecurringDateTime", "isHourAndMinOverlapped() calendarEnd.compareTo(startCalendarToBeCompared) " + calendarEnd.compareTo (calendarStartToBeCompared));
    UiUtils.log ("RecurringDateTime", "isHourAndMinOverlapped() calendarStart.compareTo(endCalendarToBeCompared) " + calendarStart.compareTo (calendarEndToBeCompared));
    UiUtils.log ("RecurringDateTime", "isHourAndMinOverlapped() calendarEnd.compareTo(endCalendarToBeCompared) " + calendarEnd.compareTo (calendarEndToBeCompared));

    // When both ranges are the same kind, a single comparison is enough. The three tests detect
    // the other range starting inside this one, ending inside this one, or this one lying inside
    // the other, and together these cover every overlap of two closed intervals.
    if (!isRecurringOverNight && !isRecurringOverNightToBeCompared
        || isRecurringOverNight && isRecurringOverNightToBeCompared)
    {
      // normal case - day doesn't overlap
      if (calendarStart.compareTo (calendarStartToBeCompared) <= 0
          && (calendarEnd.compareTo (calendarStartToBeCompared) >= 0))  //   ---S1-<String to be compared>--E1--
        return true;
      if (calendarStart.compareTo (calendarEndToBeCompared) <= 0  //   ---S2-<this strings>---E2---
          && calendarEnd.compareTo (calendarEndToBeCompared) >= 0)
        return true;
      if (calendarStart.compareTo (calendarStartToBeCompared) >= 0
          && calendarEnd.compareTo (calendarEndToBeCompared) <= 0)
        return true;  // -- S1 -- S2 --- E1 -- E2 --  case
    }

    // This range runs past midnight and the other does not, so the other may hit either this
    // range's evening part or its early-morning tail; both placements are tested.
    if (isRecurringOverNight && !isRecurringOverNightToBeCompared)
    {
      // case when one day (1200 - 1200) covers rest of the days
      // check for twice

      // first check on same day ------------
      if (calendarStart.compareTo (calendarStartToBeCompared) <= 0      // --- S1 -- <S2 ----
          && (calendarEnd.compareTo (calendarStartToBeCompared) >= 0))  //   ---S1 -- S2 --- E1--
        return true;
      if (calendarStart.compareTo (calendarEndToBeCompared) <= 0        //   ---S2 -- E2 ---
          && calendarEnd.compareTo (calendarEndToBeCompared) >= 0)
        return true;
      if (calendarStart.compareTo (calendarStartToBeCompared) >= 0      //   --- S2 -- E1 --- E2 --  case
          && calendarEnd.compareTo (calendarEndToBeCompared) <= 0)
        return true;

      // second do it for next day using subtracting 1 --------------
      calendarStart.add (Calendar.DAY_OF_MONTH, -1);
      calendarEnd.add (Calendar.DAY_OF_MONTH, -1);

      if (calendarStart.compareTo (calendarStartToBeCompared) <= 0      // --- S1 -- <S2 ----
          && (calendarEnd.compareTo (calendarStartToBeCompared) >= 0))  //   ---S1 -- S2 --- E1--
        return true;
      if (calendarStart.compareTo (calendarEndToBeCompared) <= 0        //   ---S2 -- E2 ---
          && calendarEnd.compareTo (calendarEndToBeCompared) >= 0)
        return true;
      if (calendarStart.compareTo (calendarStartToBeCompared) >= 0      //   --- S2 -- E1 --- E2 --  case
          && calendarEnd.compareTo (calendarEndToBeCompared) <= 0)
        return true;

      // Undoes the one-day shift so that this range's calendars return to their earlier position.
      calendarStart.add (Calendar.DAY_OF_MONTH, +1);
      calendarEnd.add (Calendar.DAY_OF_MONTH, +1);
    }
    // Mirror of the case above: here the other range is overnight, so it is the other range's
    // calendars that get shifted back a day for the second pass.
    if (!isRecurringOverNight && isRecurringOverNightToBeCompared)
    {
      // reverse of above - case when one day (1200 - 1200) covers rest of the days
      // check for twice

      // first check on same day ------------
      if (calendarStart.compareTo (calendarStartToBeCompared) <= 0      // --- S1 -- <S2 ----
          && (calendarEnd.compareTo (calendarStartToBeCompared) >= 0))  //   ---S1 -- S2 --- E1--
        return true;
      if (calendarStart.compareTo (calendarEndToBeCompared) <= 0        //   ---S2 -- E2 ---
          && calendarEnd.compareTo (calendarEndToBeCompared) >= 0)
        return true;
      if (calendarStart.compareTo (calendarStartToBeCompared) >= 0      //   --- S2 -- E1 --- E2 --  case
          && calendarEnd.compareTo (calendarEndToBeCompared) <= 0)
        return true;

      // second do it for next day using subtracting 1 --------------
      calendarStartToBeCompared.add (Calendar.DAY_OF_MONTH, -1);
      calendarEndToBeCompared.add (Calendar.DAY_OF_MONTH, -1);

      if (calendarStart.compareTo (calendarStartToBeCompared) <= 0      // --- S1 -- <S2 ----
          && (calendarEnd.compareTo (calendarStartToBeCompared) >= 0))  //   ---S1 -- S2 --- E1--
        return true;
      if (calendarStart.compareTo (calendarEndToBeCompared) <= 0        //   ---S2 -- E2 ---
          && calendarEnd.compareTo (calendarEndToBeCompared) >= 0)
        return true;
      if (calendarStart.compareTo (calendarStartToBeCompared) >= 0      //   --- S2 -- E1 --- E2 --  case
          && calendarEnd.compareTo (calendarEndToBeCompared) <= 0)
        return true;
    }

    return false;
  }

  @Override
  public RecurringDateTime clone ()
  {
    // Rebuilds a new instance through create from the day string and HHmm times, so isAllDay is
    // recomputed from "0000". The two enabled flags are not carried over and start out false in
    // the copy.
    return RecurringDateTime.create (getDaysOfWeek (),
        getStarDate4Digit (),
        getEndDate4Digit ());
  }

}
