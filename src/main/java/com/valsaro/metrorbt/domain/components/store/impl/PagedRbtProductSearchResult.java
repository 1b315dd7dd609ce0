/*
 * Holds the products found for one keyword and grows them one page at a time. loadNextPage asks
 * for a page that starts at the number of products already held. It passes this object, as the
 * page handler, into the search command. A page given to handleNextPage goes to the shared Paging,
 * which appends its items through addRbtProduct and decides what hasMore reports.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.components.store.IPagedRbtProductList;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;

/**
 * Products matching one keyword search, loaded page by page (see Paging).
 */
public class PagedRbtProductSearchResult extends RbtProductList
        implements IPagedRbtProductList, IPagedListHandler<IRbtProductList> {
    /**
     * The search parameters, passed unchanged into the command of every page.
     */
    private ProductType mProductType;
    private String mBillingPlanType;
    private String mKeyword;
    private IListenApi mStoreApi;
    private IRbtProductSerializer mSerializer;
    /**
     * Holds the page size and the hasMore flag. The flag starts true, so hasMore reports true
     * before any page is handled.
     */
    private Paging mPaging;

    private PagedRbtProductSearchResult(ProductType productType, String billingPlanType, String keyword,
                                        IListenApi storeApi, IRbtProductSerializer serializer,
                                        int pageSize) {
        mProductType = productType;
        mBillingPlanType = billingPlanType;
        mKeyword = keyword;
        mStoreApi = storeApi;
        mSerializer = serializer;
        mPaging = new Paging(pageSize);
    }

    /**
     * Returns null when the product type, keyword, api or serializer is null or the page size is
     * negative. billingPlanType may be null. Nothing is loaded until loadNextPage is called.
     */
    public static PagedRbtProductSearchResult create(ProductType productType, String billingPlanType, String keyword,
                                                     IListenApi storeApi, IRbtProductSerializer serializer,
                                                     int pageSize) {
        // billingPlanType is not checked. A page size of 0 is accepted, but then hasMore turns
        // false after the first handled page.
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
        // The offset is the count held at call time: with 40 products and page size 20, the
        // request is for offset 40 and 20 items. When create gives null, Paging.load just runs the
        // callback.
        Paging.load(CommandSearchRbtProduct.create(
                mProductType, mBillingPlanType, mKeyword,
                getRbtProductCount(), mPaging.mPageSize,
                this, mStoreApi, mSerializer,
                callback), callback);
    }

    @Override
    public boolean hasMore() {
        return mPaging.mHasMore;
    }

    @Override
    public void handleNextPage(int offset, IRbtProductList nextPage) {
        // Paging drops a page whose offset differs from the current count. With page size 20, a
        // page of 20 items keeps hasMore true, while a page of 7 items or a null page ends it.
        mPaging.handleNextPage(offset, getRbtProductCount(), nextPage, this::addRbtProduct);
    }
}
