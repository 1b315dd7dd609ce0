/*
 * Named preference that can test whether it exists and remove itself.
 */
package com.valsaro.metrorbt.foundation.preference;

public interface IPreference {

	String getName();
	
	boolean isExist();

	boolean remove();
}
