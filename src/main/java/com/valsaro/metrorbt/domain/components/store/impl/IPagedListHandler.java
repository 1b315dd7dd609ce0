/*
 * Receives one page of a paged list together with the offset it was requested at.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

public interface IPagedListHandler<T> {

    void handleNextPage(int offset, T nextPage);
}
