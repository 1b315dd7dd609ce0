/*
 * Receives which group request finished together with its outcome code.
 */
package com.valsaro.metrorbt.domain.components.group_manager;

public interface IGroupManagerCallback {
    void onComplete(GroupManagerRequest request , GroupManagerError error);
}
