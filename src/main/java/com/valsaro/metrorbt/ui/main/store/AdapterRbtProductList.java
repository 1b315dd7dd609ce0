package com.valsaro.metrorbt.ui.main.store;

import android.app.Activity;

import com.valsaro.metrorbt.domain.components.store.IPagedRbtProductList;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;

/**
 * Rows of a paged product list, such as search results, with the same row as
 * AdapterMatchedRbtProductList. Each product is bought as its own product type, and purchases are
 * reported as opened from "More".
 *
 * The list is read live: the owner loads further pages with IPagedRbtProductList.loadNextPage
 * (RbtProductSearchResultActivity does so when the last row scrolls into view while hasMore())
 * and calls notifyDataSetChanged when a page arrives.
 */
public class AdapterRbtProductList extends AdapterMatchedRbtProductList {

    public AdapterRbtProductList(Activity activity, IPagedRbtProductList pagedRbtProductList) {
        super(activity, null, pagedRbtProductList, DialogRbtPurchase.OPENER_NAME_MORE);
    }
}
