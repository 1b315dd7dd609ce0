/*
 * Count subtype with the same non-negative rule; createNew returns null for negatives.
 */
package com.valsaro.metrorbt.foundation.type;

public class Index extends Count {

	// CONSTRUCTORS
	protected Index(final int value) throws ExceptionInvalidValue {
		super(value);
	}
	
	public static Index createNew(final int value) {
		try {
			return (new Index(value));
		} catch (ExceptionInvalidValue e) {
			return (null);
		}
	}

}
