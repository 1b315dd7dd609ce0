/*
 * Implements the key-value storage over an org.json JSONObject, as a node whose nested structures
 * and arrays wrap the same JSON values held by this object, so writes through them land in this
 * object's JSON. Typed reads turn every JSONException, from a missing key or a value that cannot
 * be converted, into ExceptionKeyIsNotExist, and typed writes turn it into
 * ExceptionWriteIsNotSupported. Nested arrays get a reallocator that stores a rebuilt array back
 * under the same key, which keeps the key pointing at the array that IndexedStorageJSON remove and
 * clear produce.
 */
package com.valsaro.metrorbt.foundation.persistent.json;

import android.text.TextUtils;

import com.valsaro.metrorbt.foundation.persistent.ExceptionKeyIsNotExist;
import com.valsaro.metrorbt.foundation.persistent.ExceptionWriteIsNotSupported;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StructuredStorageJSON extends StorageJSON implements IStructuredStorage
    {
    /**
     * The wrapped object, shared with any parent that holds it, so changes here are seen through
     * the parent.
     */
    private JSONObject mObject;

    public static StructuredStorageJSON createFromString(String response)
	{
	// Returns null for an empty or null string and when parsing fails, including text that is an
	// array or a scalar, where the cast throws ClassCastException.
	if (TextUtils.isEmpty(response))
	    return null;
	try
	    {
	    JSONTokener tk = new JSONTokener(response);
	    JSONObject obj = (JSONObject) tk.nextValue();
	    return new StructuredStorageJSON(obj);
	    }
	catch (Exception e)
	    {
	    e.printStackTrace();
	    }
	return null;
	}

    public StructuredStorageJSON()
	{
	super(null);
	mObject = new JSONObject();
	}

    /**
     * Wraps the given object by reference, so changes made here show up in the caller's
     * JSONObject.
     */
    public StructuredStorageJSON(JSONObject object)
	{
	super(null);
	mObject = object;
	}

    public StructuredStorageJSON(StorageJSON parent, JSONObject object)
	{
	super(parent);
	mObject = object;
	}

    @Override
    public String toString()
	{
	return mObject.toString();
	}

    @Override
    public boolean isExist(String key)
	{
	// A key present with JSON null counts as absent; for example, {"a":null} gives false for "a".
	return (mObject.has(key) && !mObject.isNull(key));
	}

    @Override
    public boolean clear() throws ExceptionWriteIsNotSupported
	{
	@SuppressWarnings("unchecked")
	Iterator<String> keys = mObject.keys();
	while(keys.hasNext())
	{
	// remove through the iterator to avoid a ConcurrentModificationException
	keys.next();
	keys.remove();
	}
	return true;
	}

    @Override
    public String getValueAsString(String key) throws ExceptionKeyIsNotExist
	{
	try
	    {
	    // isNull is true both for a missing key and for JSON null, so a missing key returns null
	    // here instead of throwing ExceptionKeyIsNotExist.
	    if (mObject.isNull(key))
		{
		return null;
		}
	    return mObject.getString(key);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionKeyIsNotExist();
	    }

	}

    @Override
    public int getValueAsInteger(String key) throws ExceptionKeyIsNotExist
	{
	try
	    {
	    // A stored decimal is truncated, for example 3.9 reads as 3, and a value that cannot be
	    // read as a number throws and becomes ExceptionKeyIsNotExist.
	    return mObject.getInt(key);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionKeyIsNotExist();
	    }
	}

    @Override
    public float getValueAsFloat(String key) throws ExceptionKeyIsNotExist
	{
	try
	    {
	    // Read as double and narrowed to float, so digits beyond float precision are lost.
	    return (float) mObject.getDouble(key);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionKeyIsNotExist();
	    }
	}

    @Override
    public double getValueAsDouble(String key) throws ExceptionKeyIsNotExist
	{
	try
	    {
	    return mObject.getDouble(key);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionKeyIsNotExist();
	    }
	}

    @Override
    public long getValueAsLong(String key) throws ExceptionKeyIsNotExist
	{
	try
	    {
	    return mObject.getLong(key);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionKeyIsNotExist();
	    }
	}

    @Override
    public boolean getValueAsBoolean(String key) throws ExceptionKeyIsNotExist
	{
	try
	    {
	    return mObject.getBoolean(key);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionKeyIsNotExist();
	    }
	}

    @Override
    public IStructuredStorage getStructure(String key) throws ExceptionKeyIsNotExist
	{
	try
	    {
	    JSONObject obj = mObject.getJSONObject(key);
	    // The child wraps the same JSONObject, so fields set through it appear in this object.
	    return new StructuredStorageJSON(this, obj);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionKeyIsNotExist();
	    }
	}

    @Override
    public IIndexedStorage getArray(final String name) throws ExceptionKeyIsNotExist
	{
	try
	    {
	    JSONArray arr = mObject.getJSONArray(name);
	    // The reallocator captures the key so that a rebuilt array from remove or clear replaces
	    // the value under that key.
	    return new IndexedStorageJSON(this, arr, new IndexedStorageJSON.IJsonArrayReallocator()
		{
		@Override
		public JSONArray replaceArray()
		    {
		    JSONArray arr = new JSONArray();
		    try
			{
			mObject.put(name, arr);
			}
		    catch (JSONException e)
			{
			e.printStackTrace();
			}
		    return arr;
		    }
		});
	    }

	catch (JSONException e)
	    {
	    throw new ExceptionKeyIsNotExist();
	    }
	}

    @Override
    public boolean setValueAsString(String key, String value) throws ExceptionWriteIsNotSupported
	{

	try
	    {
	    // put replaces any existing value under the key, and a null value removes the key.
	    mObject.put(key, value);
	    return true;
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionWriteIsNotSupported();
	    }
	}

    @Override
    public boolean setValueAsInteger(String key, int value) throws ExceptionWriteIsNotSupported
	{
	try
	    {
	    mObject.put(key, value);
	    return true;
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionWriteIsNotSupported();
	    }
	}

    @Override
    public boolean setValueAsFloat(String key, float value) throws ExceptionWriteIsNotSupported
	{
	try
	    {
	    // The float is widened to double, and NaN or infinite values are rejected with
	    // JSONException, reported as ExceptionWriteIsNotSupported.
	    mObject.put(key, value);
	    return true;
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionWriteIsNotSupported();
	    }
	}

    @Override
    public boolean setValueAsDouble(String key, double value) throws ExceptionWriteIsNotSupported
	{
	try
	    {
	    mObject.put(key, value);
	    return true;
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionWriteIsNotSupported();
	    }
	}

    @Override
    public boolean setValueAsLong(String key, long value) throws ExceptionWriteIsNotSupported
	{
	try
	    {
	    mObject.put(key, value);
	    return true;
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionWriteIsNotSupported();
	    }
	}

    @Override
    public boolean setValueAsBoolean(String key, boolean value) throws ExceptionWriteIsNotSupported
	{
	try
	    {
	    mObject.put(key, value);
	    return true;
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionWriteIsNotSupported();
	    }
	}

    @Override
    public IStructuredStorage setStructure(String key) throws ExceptionWriteIsNotSupported
	{
	JSONObject obj = new JSONObject();
	try
	    {
	    // Any existing value under the key is replaced by the new empty object, which the returned
	    // handle then fills.
	    mObject.put(key, obj);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionWriteIsNotSupported();
	    }
	return new StructuredStorageJSON(this, obj);
	}

    @Override
    public IIndexedStorage setArray(final String name) throws ExceptionWriteIsNotSupported
	{
	JSONArray arr = new JSONArray();
	try
	    {
	    // The new array is stored before the handle is built so that the handle and this object
	    // share it, and the reallocator later puts rebuilt arrays under the same name.
	    mObject.put(name, arr);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionWriteIsNotSupported();
	    }
	IndexedStorageJSON ret = new IndexedStorageJSON(this, arr, new IndexedStorageJSON.IJsonArrayReallocator()
	    {
	    @Override
	    public JSONArray replaceArray()
		{
		JSONArray arr = new JSONArray();
		try
		    {
		    mObject.put(name, arr);
		    }
		catch (JSONException e)
		    {
		    e.printStackTrace();
		    }
		return arr;
		}
	    });
	return ret;
	}

    @Override
    public boolean remove(String key) throws ExceptionWriteIsNotSupported
	{
	// Removing a missing key does nothing, and the result is true either way.
	mObject.remove(key);
	return true;
	}

    }
