/*
 * Callback that receives an API call's outcome status together with its typed result.
 */
package com.valsaro.metrorbt.domain.components.api;

public interface IListenApiListener<ResponseObjType> {
    void onDoneListenApi(ListenApiStatus status, ResponseObjType result);
}
