/*
 * Describes an ordered list of values that is read by position and grown by appending. Readers
 * take a zero-based index and throw ExceptionIndexIsOutOfBound when it cannot be served, while
 * writers may throw ExceptionWriteIsNotSupported. Nested lists and key-value structures are opened
 * through getArray and getStructure, and addArray and addStructure append an empty one and return
 * a handle for filling it.
 */
package com.valsaro.metrorbt.foundation.persistent;

public interface IIndexedStorage
    {
    /**
     * Number of items, so valid indexes run from 0 to count() minus 1.
     */
    public int count();

    /**
     * Remove item by index
     * 
     * @param index
     * @return true on success
     * @throws ExceptionWriteIsNotSupported
     */
    public boolean remove(int index) throws ExceptionWriteIsNotSupported;

    /**
     * Removes all items from the storage.
     * 
     * @return true on success
     */
    public boolean clear() throws ExceptionWriteIsNotSupported;

    public IStructuredStorage getStructure(int index) throws ExceptionIndexIsOutOfBound;

    public IIndexedStorage getArray(int index) throws ExceptionIndexIsOutOfBound;

    public String getValueAsString(int index) throws ExceptionIndexIsOutOfBound;

    public int getValueAsInteger(int index) throws ExceptionIndexIsOutOfBound;

    public long getValueAsLong(int index) throws ExceptionIndexIsOutOfBound;

    public float getValueAsFloat(int index) throws ExceptionIndexIsOutOfBound;

    public boolean getValueAsBoolean(int index) throws ExceptionIndexIsOutOfBound;
    
    public boolean addValueAsString(String value) throws ExceptionWriteIsNotSupported;
    
    public boolean addValueAsInteger(int value) throws ExceptionWriteIsNotSupported;
    
    public boolean addValueAsLong(long value) throws ExceptionWriteIsNotSupported;
    
    public boolean addValueAsFloat(float value) throws ExceptionWriteIsNotSupported;
    
    public boolean addValueAsBoolean(boolean value) throws ExceptionWriteIsNotSupported;
    
    public IStructuredStorage addStructure() throws ExceptionWriteIsNotSupported;
    
    public IIndexedStorage addArray() throws ExceptionWriteIsNotSupported;
    
}
