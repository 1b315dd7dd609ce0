package com.valsaro.metrorbt.domain.components.initializer;

/**
 * Read-only view of initialization state, plus registration of observers.
 */
public interface IInitializer {

	/**
	 *
	 * @return true if all things are initialized
	 */
	boolean isInitialized();
	/**
	 *
	 * @return initialization progress. Possible values in the range [0..1]
	 */
	float getStatus();
	
	boolean registerObserver(IInitializationObserver observer);
	boolean unregisterObserver(IInitializationObserver observer);
}
