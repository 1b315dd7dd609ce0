package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.serializer.INoticeSerializer;
import com.valsaro.metrorbt.domain.components.store.IPagedNoticeList;
import com.valsaro.metrorbt.domain.model.notice.INotice;
import com.valsaro.metrorbt.domain.model.notice.INoticeList;
import com.valsaro.metrorbt.domain.model.notice.impl.NoticeList;

/**
 * Notices loaded page by page. Each page starts at the number of notices already held, and
 * paging stops after a short or failed page.
 */
public class PagedNoticeList extends NoticeList
        implements IPagedNoticeList, IPagedListHandler<INoticeList> {
    private IListenApi mStoreApi;
    private INoticeSerializer mSerializer;
    private int mPageSize;
    private boolean mHasMore;

    private PagedNoticeList(IListenApi storeApi, INoticeSerializer serializer, int pageSize) {
        mStoreApi = storeApi;
        mSerializer = serializer;
        mPageSize = pageSize;
        mHasMore = true;
    }

    /**
     * Returns null when the api or serializer is null or the page size is negative. Nothing is
     * loaded until loadNextPage is called.
     */
    public static PagedNoticeList create(IListenApi storeApi, INoticeSerializer serializer, int pageSize) {
        if (storeApi == null ||
                serializer == null ||
                pageSize < 0)
            return null;

        return new PagedNoticeList(storeApi, serializer, pageSize);
    }

    @Override
    public void loadNextPage(Runnable callback) {
        CommandLoadNotice command = CommandLoadNotice.create(
                getNoticeCount(), mPageSize,
                this, mStoreApi, mSerializer,
                callback);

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
    public void handleNextPage(int offset, INoticeList nextPage) {
        if (offset != getNoticeCount()) return;

        if (nextPage == null) {
            mHasMore = false;
            return;
        }

        for (INotice notice : nextPage) {
            addNotice(notice);
        }
        mHasMore = mPageSize > 0 && nextPage.getNoticeCount() >= mPageSize;
    }
}
