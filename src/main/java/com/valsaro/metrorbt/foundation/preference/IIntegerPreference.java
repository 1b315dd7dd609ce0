/*
 * Typed integer accessor: read with or without a default, and write.
 */
package com.valsaro.metrorbt.foundation.preference;

public interface IIntegerPreference extends IPreference {

	Integer getValue( Integer defaultValue );
	
	Integer getValue();
	
	boolean setValue( Integer value );

}
