package com.valsaro.metrorbt.foundation.type;

/**
 * A time interval class for representing time intervals and with time unit
 * conversion.
 *
 */
public class TimeInterval implements Comparable<TimeInterval> {
	/**
	 * Milliseconds per second, used to convert between the stored seconds and milliseconds.
	 */
	public final static int SECOND = 1000;

	// The mValue of time interval in seconds.
	private float mValue = 0;

	/**
	 * A constructor from a float value of time interval in seconds.
	 *
	 * @param value A float value of time interval in seconds.
	 */
	protected TimeInterval(final float value) throws ExceptionInvalidValue {
		// NaN passes this check, since every comparison with NaN is false.
		if (value < 0.f) {
			throw (new ExceptionInvalidValue());	
		}
		mValue = value;
	}

	public static TimeInterval createNew(final float value) {
		try {
			return (new TimeInterval(value));
		} catch (ExceptionInvalidValue e) {
			return (null);
		}
	}

	/**
	 * Creates a time interval from a milliseconds unit value.
	 *
	 * @param timeInMilliSeconds The milliseconds specification of a time
	 *                           interval.
	 * @return A TimeInterval class instance for the given time interval
	 * in milliseconds, or null if it is negative.
	 */
	public static TimeInterval createNewFromMilliSecondUnit(
			final int timeInMilliSeconds) {
		// For example, 1500 ms becomes 1.5 seconds. Negative input gives null.
		return (createNew(((float) timeInMilliSeconds) / SECOND));
	}

	// Comparable implementations
	@Override
	public int compareTo(final TimeInterval count) {
		if (count.mValue == mValue) return (0);
		return (mValue > count.mValue ? 1 : -1);
	}

	/**
	 * Returns the mValue of time interval in seconds.
	 *
	 * @return float the mValue of time interval in seconds.
	 */
	public final float getValue() {
		return mValue;
	}

	/**
	 * Returns the mValue of the time interval in milliseconds.
	 *
	 * @return int the mValue of the time interval in milliseconds.
	 */
	public final int getValueAsMilliSecondUnit() {
		// The cast truncates toward zero, so 0.0015 seconds gives 1 ms.
		return (int) (mValue * SECOND);
	}

}
