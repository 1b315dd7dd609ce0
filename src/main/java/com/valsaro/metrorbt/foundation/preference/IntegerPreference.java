/*
 * Integer preference for one key, delegating to the shared store; the no-argument read passes 0 as
 * the default, the other passes the caller's.
 */
package com.valsaro.metrorbt.foundation.preference;

public class IntegerPreference extends Preference implements IIntegerPreference {

	IntegerPreference(IPreferences preference, String name) {
		super(preference, name);
	}

	@Override
	public Integer getValue( Integer defaultValue ) {
		return getPreference().getInteger(getName(), defaultValue);
	}
	
	@Override
	public Integer getValue() {
		return getPreference().getInteger(getName(), 0);
	}
	
	@Override
	public boolean setValue(Integer value) {
		return getPreference().setInteger(getName(), value);
	}
}
