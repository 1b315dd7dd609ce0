/*
 * Reports the end of a store request with its kind, an error value and a message.
 */
package com.valsaro.metrorbt.domain.components.store;

public interface IStoreCallback {

	void onComplete(StoreRequest storeRequest, StoreError storeError, String message);
}
