/*
 * Listener called without data when the active status changes; implementers re-read it.
 */
package com.valsaro.metrorbt.domain.components.status_manager;

public interface IActiveStatusObserver {
    public void onActiveStatusChanged();
}
