/*
 * Displays a paged list of Rbt products that match a keyword and product type. The static
 * searchTones starter packs both values into Intent extras, and onCreate reads them back. On each
 * onResume, and on each search action from the search field, the store is queried behind a
 * progress dialog. On success the paged list is bound to a ListView whose scroll listener loads
 * further pages once the last row is visible. Store errors lead to token, subscription, suspension
 * or generic error screens. An empty result shows a message, and for music it also fills the list
 * with up to ten top tracks starting at a random row.
 */
package com.valsaro.metrorbt.ui.main.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IPagedRbtProductList;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.security.SecureRandom;

public class RbtProductSearchResultActivity extends BaseActivity {
    /**
     * These extra keys are shared by the static starter, which writes them, and
     * readSearchKeywordAndProductTypeFromIntent, which reads them, so both sides must use the same
     * keys.
     */
    private static final String PARAM_PRODUCT_TYPE = "productType";
    private static final String PARAM_SEARCH_KEYWORD = "keyword";
    /**
     * Cache the loading status to prevent re-entrance
     */
    private boolean mIsLoading;
    /**
     * Holds the inflated search-result layout; searchTones looks up the ListView through it.
     */
    private View mContentView;
    private View mHeaderView;
    /**
     * Stays null if the Intent is missing or parsing fails; searchTones then throws on the title
     * check, and its catch prints and swallows that exception.
     */
    private ProductType mProductType;
    /**
     * Replaced whenever a new search succeeds, and again by showRandomRbtMusicList when a music
     * search is empty.
     */
    private BaseAdapter mAdapter;
    /**
     * Starts from the Intent extra and is overwritten by each search typed into the field, so
     * later resumes repeat the latest keyword.
     */
    private String mKeyword;
    private ListView mListView;
    /**
     * Set by the search callback and read by the scroll listener to check hasMore and to load the
     * next page.
     */
    private IPagedRbtProductList mPageRbtProductList;
    private EditText mSearchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the Intent is read or views are inflated, so those steps only happen once
        // the base check has passed.
        finishIfListenAppNotInitialized();
        readSearchKeywordAndProductTypeFromIntent();
        initContentView();
        initTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The search runs on every resume, not only in onCreate, so returning to this screen
        // refreshes the results and resets the list adapter.
        searchTones();
    }

    private void initContentView() {
        // Both layouts are inflated into one container, so the title bar and the content share a
        // single content view.
        ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        mHeaderView = getLayoutInflater().inflate(R.layout.layout_title_bar_default, container);
        mContentView = getLayoutInflater().inflate(R.layout.activity_moretones_search_result, container);
        setContentView(container);
        mSearchText = (EditText) mContentView.findViewById(R.id.searchText);
        // Clearing the field and then appending leaves it holding exactly the passed keyword.
        mSearchText.setText("");
        mSearchText.append(mKeyword);
        mSearchText.clearFocus();
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions do nothing here, yet true is still returned for every
                // action, so each one is consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mKeyword = v.getText().toString();
                    // Playback from the previous result list is stopped before a new search
                    // replaces it.
                    SimpleMediaPayer.stop();
                    searchTones();
                }
                return true;
            }
        });
    }

    private void initTitleBar() {
        Button backButton = (Button) findViewById(R.id.btn_title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the title-bar button through the same exit path as the hardware back key,
                // so both use the slide-out animation.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
    }

    private void readSearchKeywordAndProductTypeFromIntent() {
        Intent intent = getIntent();
        // Without an Intent the keyword and product type keep their null defaults.
        if (intent == null) return;
        try {
            String productType = intent.getStringExtra(PARAM_PRODUCT_TYPE);
            // Reverses the toString() value that the static searchTones stored under this key.
            mProductType = ProductType.parse(productType);
            mKeyword = intent.getStringExtra(PARAM_SEARCH_KEYWORD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void searchTones() {
        try {
            mListView = (ListView) mContentView.findViewById(R.id.listView);

            // The dialog is hidden inside the callback, so it stays on screen until the store
            // answers, whatever the outcome.
            final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.loading);
            // Results arrive through the callback; the title and keyboard code below runs without
            // waiting for them.
            ListenApp.instance().store().searchRbtProduct(mProductType, mKeyword, 10, new IStoreResultCallback<IPagedRbtProductList>() {
                @Override
                public void onComplete(StoreRequest request, StoreError storeError, IPagedRbtProductList result) {
                    dialogProgress.hide();
                    if (storeError == StoreError.NONE) {
                        try {
                            mPageRbtProductList = result;
                            // The empty-result check still runs if binding the list throws,
                            // because it sits outside this try.
                            initListView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateSearchResultStatus();
                    } else if (storeError == StoreError.INVALID_TOKEN) {
                        DialogTokenExpire.show(RbtProductSearchResultActivity.this);
                    } else if (storeError == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                        ExceptionCasesActivity.suspendedCustomerException(RbtProductSearchResultActivity.this);
                    } else if (storeError == StoreError.SUSPENDED_MSISDN) {
                        ExceptionCasesActivity.suspendedMsisdnException(RbtProductSearchResultActivity.this);
                    } else {
                        DialogGenericError.show(RbtProductSearchResultActivity.this, storeError.toString());
                    }
                }
            });
            TextView title = (TextView) mHeaderView.findViewById(R.id.tv_title_bar_title);
            if (mProductType.equals(ProductType.Music))
                title.setText(getString(R.string.search_music_title));
            else
                title.setText(getString(R.string.search_status_title));
            hideKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListView() {
        try {
            mAdapter = new AdapterRbtProductList(this, mPageRbtProductList);
            mListView.setAdapter(mAdapter);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                    if (mPageRbtProductList.hasMore()) {
                        // The last row is visible when the first visible index plus the visible
                        // count equals the total, e.g. 5 + 5 == 10. onScroll fires many times
                        // while scrolling, so mIsLoading makes sure only one next-page load is in
                        // flight at a time.
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount && mIsLoading == false) {
                            mIsLoading = true;
                            final DialogProgress progress = DialogProgress.createAndShowDialogWithMessage(RbtProductSearchResultActivity.this, R.string.common_indicator_loading_msg);
                            mPageRbtProductList.loadNextPage(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing the flag in the completion callback lets the next
                                    // scroll to the bottom start another page load.
                                    mIsLoading = false;
                                    progress.hide();
                                    // The adapter wraps the same paged list, so notifying it is
                                    // enough to show the newly loaded rows.
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard() {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void updateSearchResultStatus() {
        TextView tvSearchStatusMessage = (TextView) findViewById(R.id.noResultMessage);
        try {
            // Checks the adapter that initListView built from the search result.
            if (mAdapter.getCount() <= 0) {
                if (mProductType == ProductType.Music) {
                    // The localized message is formatted with the keyword.
                    tvSearchStatusMessage.setText(String.format(getString(R.string.search_music_no_result_msg), mKeyword));
                    mListView.setVisibility(View.VISIBLE);
                    tvSearchStatusMessage.setVisibility(View.VISIBLE);
                    // Swaps the adapter so that suggestions show in place of the empty search
                    // result.
                    showRandomRbtMusicList();
                } else if (mProductType == ProductType.Status) {
                    tvSearchStatusMessage.setText(String.format(getString(R.string.search_status_no_result_msg), mKeyword));
                    // An empty Status search hides the list and shows only the message.
                    mListView.setVisibility(View.GONE);
                }
                tvSearchStatusMessage.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                tvSearchStatusMessage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRandomRbtMusicList() {
        final int TOP_ROW_COUNT = 10;
        IRbtProductList allRbtProduct = ListenApp.instance().store().getTopMusics();
        IRbtProductList rbtProductList = new RbtProductList();
        SecureRandom random = new SecureRandom();
        // Picks a random starting row within the top-music list.
        int randomRow = random.nextInt(allRbtProduct.getRbtProductCount());
        // Caps the number of rows at ten: a list of 25 gives 10 rows, and a list of 4 gives 4.
        int headerRow = allRbtProduct.getRbtProductCount() < TOP_ROW_COUNT ? allRbtProduct.getRbtProductCount() : TOP_ROW_COUNT;
        for (int i = 0; i < headerRow; i++) {
            IRbtProduct product = allRbtProduct.getRbtProduct(randomRow);
            if (product != null) {
                rbtProductList.addRbtProduct(product);
                randomRow++;
            }
            // Wraps back to the first row. With 4 items and a start of 2, the rows taken are 2, 3,
            // 0, 1.
            if (randomRow >= allRbtProduct.getRbtProductCount())
                randomRow = 0;
        }

        mAdapter = new AdapterMatchedRbtProductList(this, ProductType.Music, rbtProductList);
        if (mAdapter != null)
            mListView.setAdapter(mAdapter);
    }

    private void showTopTenRbtMusicList() {
        final int TOP_ROW_COUNT = 10;
        IRbtProductList allRbtProduct = ListenApp.instance().store().getTopMusics();
        IRbtProductList rbtProductList = new RbtProductList();
        int startRow = 0;
        // Always asks for indexes 0 to 9; any index for which getRbtProduct returns null is
        // skipped, so the list may hold fewer than ten.
        for (int i = startRow; i < TOP_ROW_COUNT; i++) {
            IRbtProduct product = allRbtProduct.getRbtProduct(i);
            if (product != null)
                rbtProductList.addRbtProduct(product);
        }

        mAdapter = new AdapterMatchedRbtProductList(this, ProductType.Music, rbtProductList);
        if (mAdapter != null)
            mListView.setAdapter(mAdapter);
    }

    public static void searchTones(Context context, ProductType product, String keyword) {
        // Returns silently if any argument is null, so no screen opens without a keyword and a
        // product type.
        if (keyword == null || context == null || product == null) return;
        try {
            Intent intent = new Intent(context, RbtProductSearchResultActivity.class);
            // The product type travels as its toString() form and is parsed back by
            // ProductType.parse in onCreate.
            intent.putExtra(PARAM_PRODUCT_TYPE, product.toString());
            intent.putExtra(PARAM_SEARCH_KEYWORD, keyword);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    @Override
    protected void onStop() {
        // Playback and the keyboard are dealt with before the superclass stop, so no audio keeps
        // playing after the screen is no longer visible.
        SimpleMediaPayer.stop();
        hideKeyboard();
        super.onStop();
    }

}
