/*
 * Represents a time of day as a count of seconds since midnight, held in one long field. Instances
 * come from factories that return null on out-of-range or unparsable input instead of throwing;
 * the public no-argument constructor reads the current clock. Accessors split the seconds back
 * into hours, minutes and seconds. Formatting goes through toDate and SimpleDateFormat.
 * Comparisons and arithmetic work on the raw seconds. create and add have no upper bound, so a
 * value can run past 24 hours.
 */
package com.valsaro.metrorbt.foundation.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Time {
	public static final String AM = "AM";
	public static final String PM = "PM";
	private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
	private static final long MINUTES_IN_SECONDS = 60;
	/**
	 * 3600 seconds per hour.
	 */
	private static final long HOURS_IN_SECONDS = 60*MINUTES_IN_SECONDS;
	private long mTimeInSeconds = 0;

	// CONSTRUCTORS
	public Time() {
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		initialize(
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
	}

	private Time(final long timeInSeconds) {
		mTimeInSeconds = timeInSeconds;
	}
	
	private Time(final long hours, final long minutes, final long seconds) {
		initialize(hours, minutes, seconds);
	}
	
	/**
	 * Only negatives are rejected: create(90000) succeeds and getHours gives 25.
	 */
	public static Time create(final long timeInSeconds) {
		return (timeInSeconds < 0 ? null : new Time(timeInSeconds));
	}	

	private void initialize(
			final long hours, 
			final long minutes, 
			final long seconds) {
		mTimeInSeconds = hours*HOURS_IN_SECONDS + 
				minutes*MINUTES_IN_SECONDS + 
				seconds;
	}

	public static Time am(final long hours, final long minutes, 
			final long seconds) {
		Time result = null;
		// hours % 12 maps 12 AM to midnight, e.g. am(12, 30, 0) gives 00:30:00; hours above 12
		// give null, and negative hours are rejected inside time.
		if (hours <= 12) {
			result = time(hours % 12, minutes, seconds);
		}
		return (result);
	}
	
	public static Time pm(final long hours, final long minutes, 
			final long seconds) {
		Time result = null;
		// 12 PM stays 12 and 1–11 gain 12, e.g. pm(3, 15, 0) gives 15:15:00; 0 and anything above
		// 12 give null.
		if ((hours != 0) && (hours <= 12)) {
			result = time(hours != 12 ? hours + 12 : hours, minutes, seconds);
		}
		return (result);
	}	

	public static Time time(final long hours, final long minutes,
			final long seconds) {
		Time result = null;
		if ((hours >= 0 && hours < 24) && 
				(minutes >= 0 && minutes < 60) &&
				(seconds >= 0 && seconds < 60)) {
			result = new Time(hours % 24, minutes, seconds);
		}
		return (result);
	}
	
	public static Time time(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);		
		// Uses the default time zone's Calendar, so the same Date yields different times in
		// different zones.
		return time(
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
	}
	
	public static Time now() {
		return time(new Date());
	}

	public static Time parse(final String strTime) {
		return parse(strTime, DEFAULT_TIME_FORMAT);
	}

	public static Time parse(final String strTime, final String format) {
		return parse(strTime, format, Locale.US);		
	}

	public static Time parse(final String strTime, final String format, 
			final Locale locale) {
		Time result = null;
		DateFormat dateFormat = new SimpleDateFormat(format, locale);
		try {
			// A malformed string makes DateFormat.parse throw; the exception is printed and null
			// returned.
			result = Time.time(dateFormat.parse(strTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (result);		
	}
	
	public long getHours() {
		return (mTimeInSeconds / HOURS_IN_SECONDS);
	}

	public long getHoursIn12HoursScale() {
		long hours = getHours();
		// 13–23 map to 1–11, e.g. 15 gives 3; 0 stays 0 and 12 stays 12.
		if (getHours() > 12 ) hours = getHours() - 12;
		return hours;
	}	
	
	
	public long getMinutes() {
		// Worked example for 3725 seconds: 3725 % 3600 = 125, 125 / 60 = 2 minutes; getSeconds
		// gives 3725 % 60 = 5; getHours gives 1.
		return ((mTimeInSeconds % HOURS_IN_SECONDS) / 
				MINUTES_IN_SECONDS);
	}
	
	public long getSeconds() {
		return (mTimeInSeconds % MINUTES_IN_SECONDS);
	}
	
	@Override
	public String toString() {
		return (format(DEFAULT_TIME_FORMAT));
	}
	
	public String getAMPM() {
		return getHours() >= 12 ? PM : AM;
	}	

	public Date toDate() {
		Calendar calendar = Calendar.getInstance();
		// The date part is arbitrary and only the time fields matter for formatting; because
		// Calendar is lenient by default, hours above 23 roll into the date, so 25 hours formats
		// as 01.
		calendar.set(0, 0, 0, (int)getHours(), (int)getMinutes(), 
				(int)getSeconds());
		return calendar.getTime();
	}
	
	public String format() {
		return format(DEFAULT_TIME_FORMAT);
	}

	public String format(final String format) {
		return format(format, Locale.US);
	}

	public String format(final String format, final Locale locale) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
		return (dateFormat.format(toDate()));
	}
	
	@Override
	public boolean equals(final Object o) {
		boolean result = false;
		if (o == null) {
			return false;
		}
		if (!(o instanceof Time)) {
			return false;
		}
		
		Time time = (Time)o;
		result = this.mTimeInSeconds == time.mTimeInSeconds;
		
		return (result);
	}

	@Override
	public int hashCode() {
		// Same folding of high and low 32 bits that Long.hashCode uses, consistent with equals.
		return (int)(mTimeInSeconds ^ (mTimeInSeconds >>> 32));
	}

	public boolean after(final Time time) {
		boolean result = false;
		if (time == null) {
			return false;
		}
		result = this.mTimeInSeconds > time.mTimeInSeconds;
		return (result);
	}

	public boolean afterOrEqualTo(final Time time) {
		return after(time) || equals(time);
	}
	
	public boolean before(final Time time) {
		boolean result = false;
		if (time == null) {
			return false;
		}
		result = this.mTimeInSeconds < time.mTimeInSeconds;
		return (result);
	}
	
	public boolean beforeOrEqualTo(final Time time) {
		return before(time) || equals(time);
	}
	
	public boolean between(final Time startTime, final Time endTime) {
		// Inclusive at both ends; when start is later than end the result is always false, so
		// ranges crossing midnight don't match.
		return (startTime != null && endTime != null && 
				afterOrEqualTo(startTime) &&
				beforeOrEqualTo(endTime));
	}
	
	public long compare(final Time time) {
		// Returns 1 when this is earlier and -1 when later; a null argument falls through to -1.
		if (equals(time)) return 0;
		if (before(time)) return 1;
		return -1;
	}
	
	public Time subtract(final Time time) {
		// Absolute difference, so order doesn't matter: 10:00:00 minus 12:30:00 gives 02:30:00; a
		// null argument throws.
		return create(Math.abs(mTimeInSeconds - time.mTimeInSeconds));
	}
	
	public Time add(final Time time) {
		// No wrap at midnight: 20:00:00 plus 06:00:00 stores 26 hours.
		return create(mTimeInSeconds + time.mTimeInSeconds);
	}
	
	public long inMinutes() {
		// Truncates, e.g. 125 seconds gives 2.
		return (mTimeInSeconds / MINUTES_IN_SECONDS);
	}
	
	public long inSeconds() {
		return (mTimeInSeconds);
	}	

}
