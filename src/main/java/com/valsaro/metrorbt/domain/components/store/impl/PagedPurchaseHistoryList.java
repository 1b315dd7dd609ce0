package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.serializer.IPurchaseHistorySerializer;
import com.valsaro.metrorbt.domain.components.store.IPagedPurchaseHistoryList;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistory;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistoryList;
import com.valsaro.metrorbt.domain.model.purchase.impl.PurchaseHistoryList;

/**
 * Purchase history of one access token, loaded page by page. Each page starts at the number of
 * records already held, and paging stops after a short or failed page.
 */
public class PagedPurchaseHistoryList extends PurchaseHistoryList
        implements IPagedPurchaseHistoryList, IPagedListHandler<IPurchaseHistoryList> {
    private IListenApi mStoreApi;
    private IPurchaseHistorySerializer mSerializer;
    private String mAccessToken;
    private int mPageSize;
    private boolean mHasMore;

    private PagedPurchaseHistoryList(IListenApi storeApi, IPurchaseHistorySerializer serializer,
                                     String accessToken, int pageSize) {
        mStoreApi = storeApi;
        mSerializer = serializer;
        mAccessToken = accessToken;
        mPageSize = pageSize;
        mHasMore = true;
    }

    /**
     * Returns null when any reference argument, including the access token, is null or the page
     * size is negative. Nothing is loaded until loadNextPage is called.
     */
    public static PagedPurchaseHistoryList create(IListenApi storeApi, IPurchaseHistorySerializer serializer,
                                                  String accessToken, int pageSize) {
        if (storeApi == null ||
                serializer == null ||
                accessToken == null ||
                pageSize < 0)
            return null;

        return new PagedPurchaseHistoryList(storeApi, serializer, accessToken, pageSize);
    }

    @Override
    public void loadNextPage(Runnable callback) {
        CommandLoadPurchaseHistory command = CommandLoadPurchaseHistory.create(
                getPurchaseHistoryCount(), mPageSize,
                this, mStoreApi, mSerializer,
                mAccessToken, callback);

        if (command != null) {
            command.execute();
        } else if (callback != null) {
            callback.run();
        }
    }

    @Override
    public boolean hasMore() {
        return mHasMore;
    }

    /**
     * A page for an offset other than the current count is stale and is dropped.
     */
    @Override
    public void handleNextPage(int offset, IPurchaseHistoryList nextPage) {
        if (offset != getPurchaseHistoryCount()) return;

        if (nextPage == null) {
            mHasMore = false;
            return;
        }

        for (IPurchaseHistory history : nextPage) {
            addPurchaseHistory(history);
        }
        mHasMore = mPageSize > 0 && nextPage.getPurchaseHistoryCount() >= mPageSize;
    }
}
