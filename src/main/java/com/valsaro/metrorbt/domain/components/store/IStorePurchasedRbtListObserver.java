/*
 * Notified with no arguments when a purchased item list changes.
 */
package com.valsaro.metrorbt.domain.components.store;

public interface IStorePurchasedRbtListObserver {

	void onPurchasedRbtListChanged();
}
