/*
 * String preference for one key; reads pass an empty string as default unless the caller gives
 * one, and writes delegate to the store.
 */
package com.valsaro.metrorbt.foundation.preference;

public class StringPreference extends Preference implements IStringPreference {

	StringPreference(IPreferences preference, String name) {
		super(preference, name);
	}

	@Override
	public String getValue() {
		return getPreference().getString(getName(), "");
	}

	@Override
	public String getValue(String defaultValue) {
		return getPreference().getString(getName(), defaultValue);
	}

	@Override
	public boolean setValue(String value) {
		return getPreference().setString(getName(), value);
	}
}
