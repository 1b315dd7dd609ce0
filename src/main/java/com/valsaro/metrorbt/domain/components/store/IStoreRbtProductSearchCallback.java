/*
 * Receives one page of RBT product search results, or a StoreError, for a request.
 */
package com.valsaro.metrorbt.domain.components.store;

public interface IStoreRbtProductSearchCallback {
    public void onComplete(StoreRequest request, StoreError error, IPagedRbtProductList rbtProductOfPage);
}
