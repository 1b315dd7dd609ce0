/*
 * Base for typed preferences: holds the store and key name fixed at construction, and routes
 * existence checks and removal to the store under that name.
 */
package com.valsaro.metrorbt.foundation.preference;

public abstract class Preference implements IPreference {

	private IPreferences mPreference;

	private String mName;

	Preference(IPreferences preference, String name) {

		this.mPreference = preference;
		this.mName = name;
	}

	protected IPreferences getPreference() {
		return mPreference;
	}

	public String getName() {
		return mName;
	}

	public boolean isExist() {

		return getPreference().isExist(getName());
	}

	public boolean remove() {

		return getPreference().remove(getName());
	}
}
