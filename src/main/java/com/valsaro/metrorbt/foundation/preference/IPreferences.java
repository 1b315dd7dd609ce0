/*
 * Key-value store behind the typed preference classes: each typed getter takes a fallback default,
 * setters report success as a boolean, and keys can be probed or removed.
 */
package com.valsaro.metrorbt.foundation.preference;

public interface IPreferences {

	String getString( String key, String defaultValue);
	
	Boolean getBoolean( String key, Boolean defaultValue );
	
	Integer getInteger( String key, Integer defaultValue);
	
	Long getLong( String key, Long defaultValue );
	
	Float getFloat( String key, Float defaultValue );

	boolean setString( String key, String value );
	
	boolean setBoolean( String key, Boolean value );
	
	boolean setInteger( String key, Integer value );
	
	boolean setLong( String key, Long value );

	boolean setFloat( String key, Float value );
	
	boolean isExist(String key);

	boolean remove(String key);	
}
