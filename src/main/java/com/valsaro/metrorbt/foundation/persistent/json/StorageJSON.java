/*
 * Base for JSON storage nodes that records each node's parent, null at a root.
 */
package com.valsaro.metrorbt.foundation.persistent.json;

public abstract class StorageJSON
    {

    private StorageJSON mParent;

    public StorageJSON(StorageJSON parent)
	{
	mParent = parent;
	}

    }
