/*
 * Declares purchased Rbt reads and writes: the list of purchases goes through IIndexedStorage and
 * one purchase through IStructuredStorage. ISerializer extends this interface, so its single
 * implementation must handle purchased items along with the rest.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IPurchasedRbtSerializer {

    // MARK: - Reads

    IPurchasedRbtList readPurchasedRbtList(IIndexedStorage indexedStorage);

    IPurchasedRbt readPurchasedRbt(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writePurchasedRbtList(IPurchasedRbtList purchasedRbtList, IIndexedStorage indexedStorage);

    boolean writePurchasedRbt(IPurchasedRbt purchasedRbt, IStructuredStorage structuredStorage);

}
