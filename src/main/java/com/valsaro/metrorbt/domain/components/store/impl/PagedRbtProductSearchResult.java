package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.components.store.IPagedRbtProductList;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;

/**
 * Products matching one keyword search, loaded page by page. Each page starts at the number of
 * products already held, and paging stops after a short or failed page.
 */
public class PagedRbtProductSearchResult extends RbtProductList
        implements IPagedRbtProductList, IPagedListHandler<IRbtProductList> {
    private ProductType mProductType;
    private String mBillingPlanType;
    private String mKeyword;
    private IListenApi mStoreApi;
    private IRbtProductSerializer mSerializer;
    private int mPageSize;
    private boolean mHasMore;

    private PagedRbtProductSearchResult(ProductType productType, String billingPlanType, String keyword,
                                        IListenApi storeApi, IRbtProductSerializer serializer,
                                        int pageSize) {
        mProductType = productType;
        mBillingPlanType = billingPlanType;
        mKeyword = keyword;
        mStoreApi = storeApi;
        mSerializer = serializer;
        mPageSize = pageSize;
        mHasMore = true;
    }

    /**
     * Returns null when the product type, keyword, api or serializer is null or the page size is
     * negative. billingPlanType may be null. Nothing is loaded until loadNextPage is called.
     */
    public static PagedRbtProductSearchResult create(ProductType productType, String billingPlanType, String keyword,
                                                     IListenApi storeApi, IRbtProductSerializer serializer,
                                                     int pageSize) {
        if (productType == null ||
                keyword == null ||
                storeApi == null ||
                serializer == null ||
                pageSize < 0)
            return null;

        return new PagedRbtProductSearchResult(productType, billingPlanType, keyword, storeApi, serializer, pageSize);
    }

    @Override
    public void loadNextPage(Runnable callback) {
        CommandSearchRbtProduct command = CommandSearchRbtProduct.create(
                mProductType, mBillingPlanType, mKeyword,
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
