/*
 * Declares how credit products are read and written: the list form takes IIndexedStorage and the
 * single-product form takes IStructuredStorage. ISerializer inherits both directions, so its one
 * implementation has to cover credit products too.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.domain.model.credit.ICreditProductList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface ICreditProductSerializer {

    // MARK: - Reads

    ICreditProductList readCreditProductList(IIndexedStorage indexedStorage);

    ICreditProduct readCreditProduct(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeCreditProductList(ICreditProductList creditProductList, IIndexedStorage indexedStorage);

    boolean writeCreditProduct(ICreditProduct creditProduct, IStructuredStorage structuredStorage);

}
