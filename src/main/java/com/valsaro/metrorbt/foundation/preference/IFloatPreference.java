/*
 * Typed float accessor: read the stored value or write one.
 */
package com.valsaro.metrorbt.foundation.preference;

public interface IFloatPreference extends IPreference {
	
	Float getValue();
	
	boolean setValue( Float value );
}
