/*
 * Listener called without data when the status list changes; implementers re-read the list.
 */
package com.valsaro.metrorbt.domain.components.status_manager;

public interface IStatusListObserver {
    public void onStatusListChanged();
}
