/*
 * A product list that also loads further pages on demand.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;

public interface IPagedRbtProductList extends IRbtProductList, IPagedList {

}
