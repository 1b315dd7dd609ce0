/*
 * Typed string accessor: read with or without a default, and write.
 */
package com.valsaro.metrorbt.foundation.preference;

public interface IStringPreference extends IPreference {

	String getValue( String defaultValue );
	
	String getValue();
	
	boolean setValue( String value );
}
