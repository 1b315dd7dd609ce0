/*
 * Declares Rbt product reads and writes. The product list uses IIndexedStorage and a single
 * product uses IStructuredStorage. ISerializer inherits these, so one implementation supplies
 * product serialization along with the other domains.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IRbtProductSerializer {

    // MARK: - Reads

    IRbtProductList readRbtProductList(IIndexedStorage indexedStorage);

    IRbtProduct readRbtProduct(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeRbtProductList(IRbtProductList rbtProductList, IIndexedStorage indexedStorage);

    boolean writeRbtProduct(IRbtProduct rbtProduct, IStructuredStorage structuredStorage);

}
