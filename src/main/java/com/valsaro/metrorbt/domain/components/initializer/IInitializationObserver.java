/*
 * Callbacks for when initialization begins and when it ends.
 */
package com.valsaro.metrorbt.domain.components.initializer;

public interface IInitializationObserver {
	void onBeginInitialization();
	void onEndInitialization();
}
