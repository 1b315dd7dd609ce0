/*
 * Receives one product-list page with its request offset; it has the same shape as
 * IPagedListHandler with the page type fixed to IRbtProductList.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;

public interface IPagedRbtProductListHandler {

    void handleNextPage(int offset, IRbtProductList nextPage);
}
