/*
 * Generic completion callback carrying the request, its error and a typed result.
 */
package com.valsaro.metrorbt.domain.components.store;

public interface IStoreResultCallback<T> {
    public void onComplete(StoreRequest request, StoreError error, T result);
}
