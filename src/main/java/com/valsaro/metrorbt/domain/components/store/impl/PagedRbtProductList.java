/*
 * Keeps the products of one category of one ProductType, grown a page at a time. loadNextPage
 * sends a CommandLoadRbtProductListInCategory through Paging.load, and a loaded page returns
 * through handleNextPage, where the list's Paging object gets it along with addRbtProduct to
 * append entries. The type and category id fixed at create go into every request, and the hasMore
 * flag stays with Paging.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.components.store.IPagedRbtProductList;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;

/**
 * Products of one category, loaded page by page (see Paging).
 */
public class PagedRbtProductList extends RbtProductList
        implements IPagedRbtProductList, IPagedListHandler<IRbtProductList> {
    private ProductType mProductType;
    private String mCategoryId;
    private IListenApi mStoreApi;
    private IRbtProductSerializer mSerializer;
    private Paging mPaging;

    private PagedRbtProductList(ProductType productType, String categoryId,
                                IListenApi storeApi, IRbtProductSerializer serializer,
                                int pageSize) {
        mProductType = productType;
        mCategoryId = categoryId;
        mStoreApi = storeApi;
        mSerializer = serializer;
        mPaging = new Paging(pageSize);
    }

    /**
     * Returns null when any reference argument is null or the page size is negative. Nothing is
     * loaded until loadNextPage is called.
     */
    public static PagedRbtProductList create(ProductType productType, String categoryId,
                                             IListenApi storeApi, IRbtProductSerializer serializer,
                                             int pageSize) {
        // The category id is checked only for null, and a page size of 0 is accepted.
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
        // The product type and category come first, then the offset, which is the current product
        // count: with 12 products held and a page size of 12, the request asks from offset 12 for
        // 12 more. The callback reaches both the command and Paging.load.
        Paging.load(CommandLoadRbtProductListInCategory.create(
                mProductType, mCategoryId,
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
        // The offset the page was requested at is passed together with the current count and the
        // method that appends one product.
        mPaging.handleNextPage(offset, getRbtProductCount(), nextPage, this::addRbtProduct);
    }
}
