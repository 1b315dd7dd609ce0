/*
 * Completion hook receiving the finished request kind and its StatusManagerError.
 */
package com.valsaro.metrorbt.domain.components.status_manager;

public interface IStatusManagerCallback {
    public void onComplete(StatusManagerRequest requestType, StatusManagerError error);
}
