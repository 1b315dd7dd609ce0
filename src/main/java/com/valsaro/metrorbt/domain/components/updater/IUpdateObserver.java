/*
 * Callbacks an updater sends to observers at the start, the caching step and the end of an update.
 */
package com.valsaro.metrorbt.domain.components.updater;

public interface IUpdateObserver {

    void onBeginUpdate();

    void onCachingComplete();

    void onEndUpdate(boolean success);

}
