/*
 * Implements the indexed storage over an org.json JSONArray, as a node in a tree whose nested
 * nodes wrap the same JSON objects and arrays held by their parent, so writes through a child show
 * up in the parent's JSON. Removal and clearing rebuild the array instead of editing it, and the
 * reallocator stores each new array back into the parent at the same index or key so the parent
 * keeps pointing at the live data. Reads turn every JSONException, whether from a bad index or a
 * wrong type, into ExceptionIndexIsOutOfBound.
 */
package com.valsaro.metrorbt.foundation.persistent.json;

import android.text.TextUtils;

import com.valsaro.metrorbt.foundation.persistent.ExceptionIndexIsOutOfBound;
import com.valsaro.metrorbt.foundation.persistent.ExceptionWriteIsNotSupported;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IndexedStorageJSON extends StorageJSON implements IIndexedStorage
    {
    /**
     * The wrapped array; remove and clear swap in a new instance, so it is not fixed for the
     * object's lifetime.
     */
    private JSONArray mArray;

    /**
     * Supplies the replacement array for remove and clear; null means createArray makes a detached
     * array instead.
     */
    private IJsonArrayReallocator mReallocator;

    public static IndexedStorageJSON createFromString(String response)
	{
	// Returns null for an empty or null string, and also when parsing fails.
	if (TextUtils.isEmpty(response))
	    return null;
	try
	    {
	    JSONTokener tk = new JSONTokener(response);
	    // The cast throws ClassCastException if the text is a JSON object or a scalar rather than
	    // an array, and the catch turns that into a null result.
	    final JSONArray mArray = (JSONArray) tk.nextValue();
	    // A root has no parent to update, so its reallocator just returns a fresh array.
	    return new IndexedStorageJSON(mArray, new IJsonArrayReallocator()
		{
		@Override
		public JSONArray replaceArray()
		    {
		    return new JSONArray();
		    }
		});
	    }
	catch (Exception e)
	    {
	    e.printStackTrace();
	    }
	return null;
	}

    public IndexedStorageJSON()
	{
	super(null);
	mArray = new JSONArray();
	mReallocator = null;
	}

    public IndexedStorageJSON(JSONArray mArray, IJsonArrayReallocator mReallocator)
	{
	super(null);
	this.mArray = mArray;
	this.mReallocator = mReallocator;
	}

    public IndexedStorageJSON(StorageJSON parent, JSONArray mArray, IJsonArrayReallocator mReallocator)
	{
	super(parent);
	this.mArray = mArray;
	this.mReallocator = mReallocator;
	}

    @Override
    public String toString()
	{
	return mArray.toString();
	}

    @Override
    public int count()
	{
	return mArray.length();
	}

    @Override
    public String getValueAsString(int index) throws ExceptionIndexIsOutOfBound
	{
	try
	    {
	    return mArray.getString(index);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionIndexIsOutOfBound();
	    }

	}

    @Override
    public int getValueAsInteger(int index) throws ExceptionIndexIsOutOfBound
	{
	try
	    {
	    return mArray.getInt(index);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionIndexIsOutOfBound();
	    }
	}

    @Override
    public long getValueAsLong(int index) throws ExceptionIndexIsOutOfBound
	{
	try
	    {
	    return mArray.getLong(index);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionIndexIsOutOfBound();
	    }
	}

    @Override
    public float getValueAsFloat(int index) throws ExceptionIndexIsOutOfBound
	{
	try
	    {
	    // Read as double and narrowed to float, so digits beyond float precision are lost.
	    return (float) mArray.getDouble(index);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionIndexIsOutOfBound();
	    }
	}

    @Override
    public boolean getValueAsBoolean(int index) throws ExceptionIndexIsOutOfBound
	{
	try
	    {
	    return mArray.getBoolean(index);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionIndexIsOutOfBound();
	    }
	}

    @Override
    public IStructuredStorage getStructure(int index) throws ExceptionIndexIsOutOfBound
	{
	try
	    {
	    final JSONObject obj = mArray.getJSONObject(index);
	    // The child wraps the same JSONObject, so writes through it change this array's element
	    // directly.
	    return new StructuredStorageJSON(this, obj);
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionIndexIsOutOfBound();
	    }
	}

    @Override
    public IIndexedStorage getArray(final int index) throws ExceptionIndexIsOutOfBound
	{
	try
	    {
	    final JSONArray a = mArray.getJSONArray(index);
	    // The reallocator captures index so that a rebuilt child array is written back into this
	    // array at the same slot.
	    return new IndexedStorageJSON(this, a, new IJsonArrayReallocator()
		{
		@Override
		public JSONArray replaceArray()
		    {
		    JSONArray arr = new JSONArray();
		    try
			{
			mArray.put(index, arr);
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
	    throw new ExceptionIndexIsOutOfBound();
	    }

	}

    @Override
    public boolean addValueAsString(String value) throws ExceptionWriteIsNotSupported
	{
	mArray.put(value);
	return true;
	}

    @Override
    public boolean addValueAsInteger(int value) throws ExceptionWriteIsNotSupported
	{
	mArray.put(value);
	return true;
	}

    @Override
    public boolean addValueAsLong(long value) throws ExceptionWriteIsNotSupported
	{
	mArray.put(value);
	return true;
	}

    @Override
    public boolean addValueAsFloat(float value) throws ExceptionWriteIsNotSupported
	{
	try
	    {
	    // The float is widened to double, and org.json rejects NaN and infinite numbers with
	    // JSONException, which is reported as ExceptionWriteIsNotSupported.
	    mArray.put(value);
	    return true;
	    }
	catch (JSONException e)
	    {
	    throw new ExceptionWriteIsNotSupported();
	    }
	}

    @Override
    public boolean addValueAsBoolean(boolean value) throws ExceptionWriteIsNotSupported
	{
	mArray.put(value);
	return true;
	}

    @Override
    public IStructuredStorage addStructure() throws ExceptionWriteIsNotSupported
	{
	JSONObject object = new JSONObject();
	// The empty object is appended before it is wrapped, so fields later set through the returned
	// handle appear in this array.
	mArray.put(object);
	return new StructuredStorageJSON(this, object);
	}

    @Override
    public IIndexedStorage addArray() throws ExceptionWriteIsNotSupported
	{
	JSONArray arr = new JSONArray();
	mArray.put(arr);
	// The new array's slot is the last one, captured now for the reallocator; for example,
	// appending to a 3-item list gives index 3.
	final int index = mArray.length() - 1;
	return new IndexedStorageJSON(this, arr, new IJsonArrayReallocator()
	    {
	    @Override
	    public JSONArray replaceArray()
		{
		JSONArray arr = new JSONArray();
		try
		    {
		    mArray.put(index, arr);
		    }
		catch (JSONException e)
		    {
		    e.printStackTrace();
		    }
		return arr;
		}
	    });
	}

    /**
     * Gives remove and clear their next array: a fresh detached one at a root, or one the
     * reallocator has already stored into the parent.
     */
    public JSONArray createArray()
	{
	if (mReallocator == null)
	    return new JSONArray();
	else
	    return mReallocator.replaceArray();
	}

    @Override
    public boolean remove(int index) throws ExceptionWriteIsNotSupported
	{
	// An index outside 0 to length minus 1 returns false and leaves the array untouched.
	if (index < 0 || index >= mArray.length())
	    return false;

	// Every other element is copied into the new array in order; for example, removing index 1
	// from [a,b,c] yields [a,c]. Because the new array comes from createArray, a nested list's
	// parent already holds it before the copy, so the parent sees the filled result.
	JSONArray arr = createArray();
	for (int i = 0; i < mArray.length(); i++)
	    {
	    if (i != index)
		{
		try
		    {
		    arr.put(mArray.get(i));
		    }
		catch (JSONException e)
		    {
		    e.printStackTrace();
		    }
		}
	    }
	// Switching the field last keeps this storage on the same instance the parent now holds.
	mArray = arr;
	return true;
	}

    @Override
    public boolean clear() throws ExceptionWriteIsNotSupported
	{
	// Clearing swaps in a new empty array instead of emptying the old one, so anything still
	// holding the old JSONArray keeps its contents.
	mArray = createArray();
	return true;
	}

    /**
     * Supplies a new empty array and, for nested arrays, stores it in the parent where the old one
     * was.
     */
    public interface IJsonArrayReallocator
	{
	public JSONArray replaceArray();
	}

    }
