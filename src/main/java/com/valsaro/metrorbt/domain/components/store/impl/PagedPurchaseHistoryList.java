/*
 * Keeps one access token's purchase history, grown a page at a time. loadNextPage sends a
 * CommandLoadPurchaseHistory through Paging.load, and a loaded page returns through
 * handleNextPage, where the list's Paging object gets it along with addPurchaseHistory to append
 * entries. The token given to create is kept for every later request, and the hasMore flag is
 * owned by Paging and never set here.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.serializer.IPurchaseHistorySerializer;
import com.valsaro.metrorbt.domain.components.store.IPagedPurchaseHistoryList;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistoryList;
import com.valsaro.metrorbt.domain.model.purchase.impl.PurchaseHistoryList;

/**
 * Purchase history of one access token, loaded page by page (see Paging).
 */
public class PagedPurchaseHistoryList extends PurchaseHistoryList
        implements IPagedPurchaseHistoryList, IPagedListHandler<IPurchaseHistoryList> {
    private IListenApi mStoreApi;
    private IPurchaseHistorySerializer mSerializer;
    private String mAccessToken;
    private Paging mPaging;

    private PagedPurchaseHistoryList(IListenApi storeApi, IPurchaseHistorySerializer serializer,
                                     String accessToken, int pageSize) {
        mStoreApi = storeApi;
        mSerializer = serializer;
        mAccessToken = accessToken;
        mPaging = new Paging(pageSize);
    }

    /**
     * Returns null when any reference argument, including the access token, is null or the page
     * size is negative. Nothing is loaded until loadNextPage is called.
     */
    public static PagedPurchaseHistoryList create(IListenApi storeApi, IPurchaseHistorySerializer serializer,
                                                  String accessToken, int pageSize) {
        // A page size of 0 is accepted, and the token is checked only for null.
        if (storeApi == null ||
                serializer == null ||
                accessToken == null ||
                pageSize < 0)
            return null;

        return new PagedPurchaseHistoryList(storeApi, serializer, accessToken, pageSize);
    }

    @Override
    public void loadNextPage(Runnable callback) {
        // The request starts at the number of entries already held: after two pages of 25, the
        // next request asks from offset 50 for 25 more. The callback reaches both the command and
        // Paging.load.
        Paging.load(CommandLoadPurchaseHistory.create(
                getPurchaseHistoryCount(), mPaging.mPageSize,
                this, mStoreApi, mSerializer,
                mAccessToken, callback), callback);
    }

    @Override
    public boolean hasMore() {
        return mPaging.mHasMore;
    }

    @Override
    public void handleNextPage(int offset, IPurchaseHistoryList nextPage) {
        // The current count is passed beside the offset the page was requested at, so Paging
        // receives both figures together with the method that appends one entry.
        mPaging.handleNextPage(offset, getPurchaseHistoryCount(), nextPage, this::addPurchaseHistory);
    }
}
