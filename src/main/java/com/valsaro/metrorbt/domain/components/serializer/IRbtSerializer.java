/*
 * Lists of Rbt records use IIndexedStorage and single records use IStructuredStorage. ISerializer
 * inherits both directions.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

/**
 * Interface Rbt data serialization and deserialization
 */
public interface IRbtSerializer {

    // MARK: - Reads

    IRbtList readRbtList(IIndexedStorage indexedStorage);

    IRbt readRbt(IStructuredStorage structuredStorage);

    /**
     * A second single-record read next to readRbt that uses the same storage type and has no
     * matching write in this interface.
     */
    IRbt readUgcRbt(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeRbtList(IRbtList rbtList, IIndexedStorage indexedStorage);

    boolean writeRbt(IRbt rbt, IStructuredStorage structuredStorage);

}
