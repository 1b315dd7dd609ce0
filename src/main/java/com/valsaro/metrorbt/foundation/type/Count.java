/*
 * Non-negative int value object. createNew returns null for a negative value instead of
 * propagating the exception. Ordering, equality and hashing all use the stored value alone.
 */
package com.valsaro.metrorbt.foundation.type;

public class Count implements Comparable<Count> {
	private int mValue = 0;

	protected Count(final int value) throws ExceptionInvalidValue {
		if (value < 0) {
			throw (new ExceptionInvalidValue());	
		}
		mValue = value;
	}
	
	public static Count createNew(final int value) {
		try {
			return (new Count(value));
		} catch (ExceptionInvalidValue e) {
			return (null);
		}
	}
	
	// Comparable implementations
	@Override
	public int compareTo(final Count count) {
		// A null argument throws here.
		if (count.mValue == mValue) return (0);
		return (mValue > count.mValue ? 1 : -1);
	}

	public int getValue() {
		return (mValue);
	}
	
	@Override
	public boolean equals(final Object comparable) {
		boolean result = false;
		// Subclasses pass this check too, so an Index and a Count with equal values compare equal.
		if (!(comparable instanceof Count)) {
			return (false);
		}
		Count other = (Count)comparable;
		result = mValue == other.mValue;
		return (result);
	}

	@Override
	public int hashCode() {
		return (mValue);
	}

}
