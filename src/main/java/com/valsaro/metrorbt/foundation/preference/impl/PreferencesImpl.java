/*
 * Stores and reads typed key/value settings in the app's private SharedPreferences file, named
 * after the package. initialize builds the one instance and registers it through the inherited
 * setInstance, so it has to run with a Context before other code reads or writes through that
 * registered instance. Each getter returns the stored value or the caller's default. Each setter
 * and remove commits synchronously and returns commit's result. Any exception is printed and
 * becomes the default or false, so callers never see it thrown.
 */
package com.valsaro.metrorbt.foundation.preference.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.valsaro.metrorbt.foundation.preference.IPreferences;
import com.valsaro.metrorbt.foundation.preference.Preferences;

public class PreferencesImpl extends Preferences implements IPreferences {	
	/**
	 * Assigned only in the private constructor, so a working instance can only come from
	 * initialize.
	 */
	private SharedPreferences mSharedPreferences = null;
	
	private PreferencesImpl(final Context context) {
		// MODE_PRIVATE keeps the file readable only by this app; using the package name means
		// every instance opens the same file.
		mSharedPreferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	public static void initialize(final Context context) {
		// Each call registers a fresh instance in place of the previous one, but both read the
		// same file.
		setInstance(new PreferencesImpl(context));
	}
	
	// IPreferences implementations
	@Override
	public String getString(final String key, final String defaultValue) {
		String value = defaultValue;
		try {
			// If the key holds a non-String value, SharedPreferences throws ClassCastException; it
			// is caught and the default is returned.
			value = mSharedPreferences.getString(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (value);
	}

	@Override
	public Integer getInteger(final String key, final Integer defaultValue) {
		Integer value = defaultValue;
		try {
			// A null defaultValue fails when unboxed to int, so the catch returns that null
			// default unchanged; a key stored with another type does the same.
			value = new Integer(mSharedPreferences.getInt(key, defaultValue));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (value);
	}

	@Override
	public Long getLong(final String key, final Long defaultValue) {
		Long value = defaultValue;
		try {
			value = mSharedPreferences.getLong(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (value);
	}
	
	@Override
	public Float getFloat(final String key, final Float defaultValue) {
		Float value = defaultValue;
		try {
			value = mSharedPreferences.getFloat(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (value);
	}

	@Override
	public Boolean getBoolean(final String key, final Boolean defaultValue) {
		Boolean value = defaultValue;
		try {
			value = mSharedPreferences.getBoolean(key, 
					defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (value);
	}
	
	@Override
	public boolean isExist(final String key) {
		boolean result = false;
		try {
			result = mSharedPreferences.contains(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (result);
	}

	@Override
	public boolean setString(final String key, final String value) {
		boolean result = false;
		try {
			Editor editor = mSharedPreferences.edit();
			editor.putString(key, value);
			// commit writes to disk before returning. Here it yields false only on a failed write;
			// an exception stops it from running and leaves result false.
			result = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (result);
	}

	@Override
	public boolean setInteger(final String key, final Integer value) {
		boolean result = false;
		try {
			Editor editor = mSharedPreferences.edit();
			// A null Integer fails on unboxing before commit runs, so the method returns false;
			// the other boxed setters behave the same way.
			editor.putInt(key, value);
			result = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (result);
	}

	@Override
	public boolean setLong(final String key, final Long value) {
		boolean result = false;
		try {
			Editor editor = mSharedPreferences.edit();
			editor.putLong(key, value);
			result = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (result);
	}
	
	@Override
	public boolean setFloat(final String key, final Float value) {
		boolean result = false;
		try {
			Editor editor = mSharedPreferences.edit();
			editor.putFloat(key, value);
			result = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (result);		
	}

	@Override
	public boolean setBoolean(final String key, final Boolean value) {
		boolean result = false;
		try {
			Editor editor = mSharedPreferences.edit();
			editor.putBoolean(key, value);
			result = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (result);
	}

	@Override
	public boolean remove(final String key) {
		boolean result = false;
		try {
			Editor editor = mSharedPreferences.edit();
			editor.remove(key);
			result = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (result);
	}

}
