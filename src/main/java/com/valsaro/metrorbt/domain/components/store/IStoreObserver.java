/*
 * Notified with no arguments whenever the store reports a change.
 */
package com.valsaro.metrorbt.domain.components.store;

public interface IStoreObserver {

	void onStoreChanged();
}
