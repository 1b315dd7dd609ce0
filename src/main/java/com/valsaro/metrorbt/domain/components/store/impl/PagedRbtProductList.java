package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.components.store.IPagedRbtProductList;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;

/**
 * Products of one category, loaded page by page. Each page starts at the number of products
 * already held, and paging stops after a short or failed page.
 */
public class PagedRbtProductList extends RbtProductList
        implements IPagedRbtProductList, IPagedListHandler<IRbtProductList> {
    private ProductType mProductType;
    private String mCategoryId;
    private IListenApi mStoreApi;
    private IRbtProductSerializer mSerializer;
    private int mPageSize;
    private boolean mHasMore;

    private PagedRbtProductList(ProductType productType, String categoryId,
                                IListenApi storeApi, IRbtProductSerializer serializer,
                                int pageSize) {
        mProductType = productType;
        mCategoryId = categoryId;
        mStoreApi = storeApi;
        mSerializer = serializer;
        mPageSize = pageSize;
        mHasMore = true;
    }

    /**
     * Returns null when any reference argument is null or the page size is negative. Nothing is
     * loaded until loadNextPage is called.
     */
    public static PagedRbtProductList create(ProductType productType, String categoryId,
                                             IListenApi storeApi, IRbtProductSerializer serializer,
                                             int pageSize) {
        if (productType == null ||
                categoryId == null ||
                storeApi == null ||
                serializer == null ||
                pageSize < 0)
            return null;

        return new PagedRbtProductList(productType, categoryId, storeApi, serializer, pageSize);
    }

    @Override
    public void loadNextPage(Runnable callback) {
        CommandLoadRbtProductListInCategory command = CommandLoadRbtProductListInCategory.create(
                mProductType, mCategoryId,
                getRbtProductCount(), mPageSize,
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
    public void handleNextPage(int offset, IRbtProductList nextPage) {
        if (offset != getRbtProductCount()) return;

        if (nextPage == null) {
            mHasMore = false;
            return;
        }

        for (IRbtProduct rbtProduct : nextPage) {
            addRbtProduct(rbtProduct);
        }
        mHasMore = mPageSize > 0 && nextPage.getRbtProductCount() >= mPageSize;
    }
}
