/*
 * Typed boolean accessor: read with or without a default, and write.
 */
package com.valsaro.metrorbt.foundation.preference;

public interface IBooleanPreference extends IPreference {
		
	Boolean getValue();
	
	Boolean getValue( boolean defaultValue );
	
	boolean setValue( Boolean value );
}
