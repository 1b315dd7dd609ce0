/*
 * Float preference for one key; reads pass 0.0f as the default, and writes delegate to the store.
 */
package com.valsaro.metrorbt.foundation.preference;

public class FloatPreference extends Preference implements IFloatPreference {

	FloatPreference(IPreferences preference, String name) {
		super(preference, name);
	}

	@Override
	public Float getValue() {
		return getPreference().getFloat(getName(), 0.0f);
	}

	@Override
	public boolean setValue(Float value) {
		return getPreference().setFloat(getName(), value);
	}
}
