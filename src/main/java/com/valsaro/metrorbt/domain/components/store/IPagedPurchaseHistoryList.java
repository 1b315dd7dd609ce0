/*
 * A purchase history list that also loads further pages on demand.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistoryList;

public interface IPagedPurchaseHistoryList extends IPurchaseHistoryList, IPagedList {

}
