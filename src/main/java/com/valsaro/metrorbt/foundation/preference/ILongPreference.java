/*
 * Typed long accessor: read the stored value or write one.
 */
package com.valsaro.metrorbt.foundation.preference;

public interface ILongPreference extends IPreference {

	Long getValue();
	
	boolean setValue( Long value );
}
