/*
 * Declares purchase history reads and writes in both directions. The full history list is kept
 * through IIndexedStorage and one history entry through IStructuredStorage. ISerializer inherits
 * these calls, so its implementation must provide them beside the other domain serializers.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistory;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistoryList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IPurchaseHistorySerializer {

    // MARK: - Reads

    IPurchaseHistoryList readPurchaseHistoryList(IIndexedStorage indexedStorage);

    IPurchaseHistory readPurchaseHistory(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writePurchaseHistoryList(IPurchaseHistoryList purchaseHistoryList, IIndexedStorage indexedStorage);

    boolean writePurchaseHistory(IPurchaseHistory purchaseHistory, IStructuredStorage structuredStorage);

}
