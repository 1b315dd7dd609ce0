/*
 * Lists the outcomes passed first to IListenApiListener.onDoneListenApi: done, canceled, or one of
 * three errors.
 */
package com.valsaro.metrorbt.domain.components.api;

public enum ListenApiStatus {
    CANCELED,
    DONE,
    ERROR_MISSING_PARAMS,
    ERROR_NETWORK,
    ERROR_SERVER_CONNECTION
}
