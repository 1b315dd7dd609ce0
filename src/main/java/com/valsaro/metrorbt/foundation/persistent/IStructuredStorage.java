/*
 * Describes a key-value store whose values are read and written by string key with a fixed set of
 * types. Reads throw ExceptionKeyIsNotExist when a key cannot be served, and writes may throw
 * ExceptionWriteIsNotSupported. setStructure and setArray place a new empty nested container under
 * a key and return a handle to fill it, while getStructure and getArray open one that already
 * exists; together with IIndexedStorage this forms a tree of nested storages.
 */
package com.valsaro.metrorbt.foundation.persistent;

public interface IStructuredStorage
    {

    /**
     * Remove item by key
     * 
     * @param key
     * @return true on success
     * @throws ExceptionWriteIsNotSupported
     */
    public boolean remove(String key) throws ExceptionWriteIsNotSupported;

    /**
     * Check is key exists
     * 
     * @param key
     * @return true
     */
    public boolean isExist(String key);

    /**
     * Removes all items from the storage.
     * 
     * @return true on success
     */
    public boolean clear() throws ExceptionWriteIsNotSupported;

    public String getValueAsString(String key) throws ExceptionKeyIsNotExist;

    public int getValueAsInteger(String key) throws ExceptionKeyIsNotExist;

    public float getValueAsFloat(String key) throws ExceptionKeyIsNotExist;

    public double getValueAsDouble(String key) throws ExceptionKeyIsNotExist;

    public long getValueAsLong(String key) throws ExceptionKeyIsNotExist;

    public boolean getValueAsBoolean(String key) throws ExceptionKeyIsNotExist;

    public IStructuredStorage getStructure(String key) throws ExceptionKeyIsNotExist;

    public IIndexedStorage getArray(String key) throws ExceptionKeyIsNotExist;

    /**
     * Setters return a boolean success flag as well as declaring ExceptionWriteIsNotSupported, so
     * callers may need to handle both.
     */
    public boolean setValueAsString(String key, String value) throws ExceptionWriteIsNotSupported;
    
    public boolean setValueAsInteger(String key, int value) throws ExceptionWriteIsNotSupported;
    
    public boolean setValueAsFloat(String key, float value) throws ExceptionWriteIsNotSupported;

    public boolean setValueAsDouble(String key, double value) throws ExceptionWriteIsNotSupported;
    
    public boolean setValueAsLong(String key, long value) throws ExceptionWriteIsNotSupported;
    
    public boolean setValueAsBoolean(String key, boolean value) throws ExceptionWriteIsNotSupported;

    public IStructuredStorage setStructure(String key) throws ExceptionWriteIsNotSupported;
    
    public IIndexedStorage setArray(String key) throws ExceptionWriteIsNotSupported;
    
}
