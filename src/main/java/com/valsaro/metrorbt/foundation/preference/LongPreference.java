/*
 * Long preference for one key; reads pass 0 as the default, and writes delegate to the store.
 */
package com.valsaro.metrorbt.foundation.preference;

public class LongPreference extends Preference implements ILongPreference {

	LongPreference(IPreferences preference, String name) {
		super(preference, name);
	}

	@Override
	public Long getValue() {
		return getPreference().getLong(getName(), 0L);
	}

	@Override
	public boolean setValue(Long value) {
		return getPreference().setLong(getName(), value);
	}
}
