/*
 * Keeps notices in a list that grows one page at a time. loadNextPage sends a CommandLoadNotice
 * through Paging.load, and a loaded page comes back through handleNextPage, where this list's
 * Paging object gets the page along with addNotice to append entries. The hasMore flag lives in
 * Paging; this class only reads it.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.serializer.INoticeSerializer;
import com.valsaro.metrorbt.domain.components.store.IPagedNoticeList;
import com.valsaro.metrorbt.domain.model.notice.INoticeList;
import com.valsaro.metrorbt.domain.model.notice.impl.NoticeList;

/**
 * Notices loaded page by page (see Paging).
 */
public class PagedNoticeList extends NoticeList
        implements IPagedNoticeList, IPagedListHandler<INoticeList> {
    private IListenApi mStoreApi;
    private INoticeSerializer mSerializer;
    private Paging mPaging;

    private PagedNoticeList(IListenApi storeApi, INoticeSerializer serializer, int pageSize) {
        mStoreApi = storeApi;
        mSerializer = serializer;
        mPaging = new Paging(pageSize);
    }

    /**
     * Returns null when the api or serializer is null or the page size is negative. Nothing is
     * loaded until loadNextPage is called.
     */
    public static PagedNoticeList create(IListenApi storeApi, INoticeSerializer serializer, int pageSize) {
        // A page size of 0 passes this check; only negative sizes are refused.
        if (storeApi == null ||
                serializer == null ||
                pageSize < 0)
            return null;

        return new PagedNoticeList(storeApi, serializer, pageSize);
    }

    @Override
    public void loadNextPage(Runnable callback) {
        // The offset is the count already held: with 20 notices and a page size of 10, the request
        // covers items 20 to 29. The callback goes both to the command and to Paging.load.
        Paging.load(CommandLoadNotice.create(
                getNoticeCount(), mPaging.mPageSize,
                this, mStoreApi, mSerializer,
                callback), callback);
    }

    @Override
    public boolean hasMore() {
        return mPaging.mHasMore;
    }

    @Override
    public void handleNextPage(int offset, INoticeList nextPage) {
        mPaging.handleNextPage(offset, getNoticeCount(), nextPage, this::addNotice);
    }
}
