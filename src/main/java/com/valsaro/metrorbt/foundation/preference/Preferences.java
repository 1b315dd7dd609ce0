/*
 * Creates typed preference accessors around one static IPreferences store set through setInstance.
 * Each define call wraps the store current at that moment with the given key, so setInstance must
 * run first; before it, accessors receive null.
 */
package com.valsaro.metrorbt.foundation.preference;

public abstract class Preferences {

	protected static void setInstance(IPreferences instance) {
		gInstance = instance;
	}

	private static IPreferences instance() {
		return gInstance;
	}

	private static IPreferences gInstance;

	public static IBooleanPreference defineBoolean(String name) {
		return new BooleanPreference(instance(), name);
	}

	public static IStringPreference defineString(String name) {
		return new StringPreference(instance(), name);
	}

	public static IIntegerPreference defineInteger(String name) {
		return new IntegerPreference(instance(), name);
	}

	public static ILongPreference defineLong(String name) {
		return new LongPreference(instance(), name);
	}

	public static IFloatPreference defineFloat(String name) {
		return new FloatPreference(instance(), name);
	}
}
