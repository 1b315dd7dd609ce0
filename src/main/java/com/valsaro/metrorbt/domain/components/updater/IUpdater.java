/*
 * Adds or removes update observers; both calls report whether the observer list changed.
 */
package com.valsaro.metrorbt.domain.components.updater;

public interface IUpdater {

    boolean registerObserver(IUpdateObserver observer);

    boolean unregisterObserver(IUpdateObserver observer);

}
