/*
 * Boolean preference bound to one key; reads and writes go through the shared store under its
 * name, using false when no default is given.
 */
package com.valsaro.metrorbt.foundation.preference;

public class BooleanPreference extends Preference implements IBooleanPreference {

	BooleanPreference(IPreferences preference, String name) {
		super(preference, name);
	}

	@Override
	public Boolean getValue() {
		return getPreference().getBoolean(getName(), false);
	}

	@Override
	public Boolean getValue(boolean defaultValue) {
		return getPreference().getBoolean(getName(), defaultValue);
	}

	@Override
	public boolean setValue(Boolean value) {
		return getPreference().setBoolean(getName(), value);
	}
}
