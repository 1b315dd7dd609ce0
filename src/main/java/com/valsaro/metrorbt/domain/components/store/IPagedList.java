/*
 * Lets a list load further pages on demand and report whether more remain.
 */
package com.valsaro.metrorbt.domain.components.store;

public interface IPagedList {

	void loadNextPage(Runnable callback);
	boolean hasMore();
}
