/*
 * Notified with the purchased item that was deleted.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;

public interface IStorePurchasedRbtDeleteObserver {

	void onDeletePurchasedRbt(IPurchasedRbt deletedRbt);
}
