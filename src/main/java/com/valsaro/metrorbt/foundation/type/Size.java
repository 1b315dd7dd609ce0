package com.valsaro.metrorbt.foundation.type;

/**
 * A size class representing a size of a collection, list, or array.
 *
 */
public class Size extends Count {
	
	protected Size(final int value) throws ExceptionInvalidValue {
		super(value);
	}
	
	/**
	 * Returns null rather than throwing when the value is negative, e.g. createNew(-1).
	 */
	public static Size createNew(final int value) {
		try {
			return (new Size(value));
		} catch (ExceptionInvalidValue e) {
			return (null);
		}		
	}
}
