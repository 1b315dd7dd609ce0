/*
 * Notified with the credit product that was purchased.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;

public interface IStoreCreditPurchaseObserver {

	void onPurchaseCredit(ICreditProduct purchasedProduct);
}
