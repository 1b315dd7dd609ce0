/*
 * Hosts a two-page search screen: a view pager holding a music fragment and a status fragment, a
 * custom tab bar that mirrors the pager position, and a search box whose query goes to both
 * fragments at once. onCreate builds views in a fixed order, because later steps read the pager
 * and content view made by earlier ones. On each resume, a product id from the launching intent is
 * looked up in the store. A match fills the search box, runs the search and opens the purchase
 * dialog. The pager adapter keeps a position-to-fragment map so the activity can reach the live
 * fragments.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.UiUtils;

public class SearchActivity extends BaseFragmentActivity {

    /**
     * Constants
     */
    public static final String EXTRA_KEY_REGION = "region";
    /**
     * Read as a long extra and kept as its decimal string.
     */
    public static final String EXTRA_KEY_PID = "pid";

    /**
     * Page positions, also used as keys in the adapter's fragment map and by the tab click
     * handlers.
     */
    public static final int PAGE_MUSIC_TAB = 0;
    public static final int PAGE_STATUS_TAB = 1;
    private static final int PAGE_COUNT = 2;
    private static final int INITIAL_PAGE = PAGE_MUSIC_TAB;

    /**
     * Variables
     */
    private String mProductTypeFromIntent;
    /**
     * Null until an intent carries the pid extra; parseIntent never clears it, so every later
     * resume repeats the lookup.
     */
    private String mProductIdFromIntent;
    private EditText mSearchText;

    /**
     * Widgets
     */
    private View mHeaderView;
    private View mContentView;
    private ImageView mStatusTabSelected, mIvStatusIcon, mMusicTabSelected, mIvMusicIcon;
    private ViewPager mViewPager;
    private ViewGroup mRlMusicTab;
    private ViewGroup mRlStatusTab;
    private TextView mTvStatus, mTvMusic;
    private Button mIvBtnSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();
        initContentView();
        initTitleBar();
        // The pager must exist before initTabBar, which calls setPageIndex and setCurrentItem on
        // it; initSearch needs mContentView from initContentView.
        initViewPager();
        initTabBar();
        initSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Parsing comes first because searchProductId reads the id it stores.
        parseIntent();
        searchProductId();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        if (intent.hasExtra(EXTRA_KEY_REGION)) {
            mProductTypeFromIntent = intent.getStringExtra(EXTRA_KEY_REGION);
        }

        if (intent.hasExtra(EXTRA_KEY_PID)) {
            // Because the extra's presence is checked first, a value of the wrong type yields the
            // default and the string "-1"; a value of 12345L becomes "12345".
            mProductIdFromIntent = String.valueOf(intent.getLongExtra(EXTRA_KEY_PID, -1));
        }
    }

    private void searchProductId() {
        UiUtils.log("SearchActivity", "searchProductId() mProductIdFromIntent = " + mProductIdFromIntent);
        if (TextUtils.isEmpty(mProductIdFromIntent)) {
            return;
        }

        IStore store = ListenApp.instance().store();
        if (store == null) {
            return;
        }

        store.product("MUSIC", mProductIdFromIntent, new IStoreResultCallback<IRbtProduct>() {
            @Override
            public void onComplete(StoreRequest request, StoreError error, IRbtProduct product) {
                UiUtils.log("SearchActivity", "searchProductId() error = " + error);
                // Only a successful result with a product goes on to showMatchedRbtProduct; errors
                // are only logged.
                if (error == StoreError.NONE && product != null) {
                    showMatchedRbtProduct(product);
                }
            }
        });
    }

    private void showMatchedRbtProduct(final IRbtProduct product) {
        // Requires a product, its Rbt and a non-empty id; otherwise nothing on screen changes.
        if (product == null || product.getRbt() == null || TextUtils.isEmpty(product.getId())) {
            return;
        }

        UiUtils.log("SearchActivity", "showMatchedRbtProduct() productId = " + product.getId());

        UiUtils.hideKeyboard(this);
        // Moves to the music page and puts the tone title in the box before searching, so the box
        // and both fragments share one query; the purchase dialog then opens over the results.
        mViewPager.setCurrentItem(INITIAL_PAGE);
        mSearchText.setText(product.getRbt().getTitle());

        searchMusicAndStatus(product.getRbt().getTitle());

        DialogRbtPurchase.show(SearchActivity.this, ProductType.Music, product, "More");
    }

    /**
     * Init activity with header and content view
     */
    private void initContentView() {
        // Init content view with header and content view
        ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        // Inflating with a non-null root attaches the layout and returns that root, so mHeaderView
        // and mContentView both refer to the shared contentView and lookups through them search
        // the whole tree.
        mHeaderView = getLayoutInflater().inflate(R.layout.layout_title_bar_default, contentView);
        mContentView = getLayoutInflater().inflate(R.layout.activity_search, contentView);

        setContentView(contentView);
    }

    /**
     * Init title bar
     */
    private void initTitleBar() {
        // Set title
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(getString(R.string.search_title));

        Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initSearch() {
        mSearchText = (EditText) mContentView.findViewById(R.id.searchText);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a query, but returning true consumes every editor
                // action, so no other action gets default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (v.getText() != null) {
                        searchMusicAndStatus(v.getText().toString());
                    }
                }

                return true;
            }
        });

        ViewGroup llSearchResult = (ViewGroup) findViewById(R.id.llSearchResult);
        // The result container is hidden when UiUtils.isRegionKorea() is true and shown otherwise.
        if (UiUtils.isRegionKorea()) {
            llSearchResult.setVisibility(View.GONE);
        } else {
            llSearchResult.setVisibility(View.VISIBLE);
        }

        mIvBtnSearch = (Button) mContentView.findViewById(R.id.ivBtnSearch);

        mIvBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any playing preview is stopped before a new query runs.
                SimpleMediaPayer.stop();

                if (mSearchText.getText() != null) {
                    searchMusicAndStatus(mSearchText.getText().toString());
                }
            }
        });
    }

    /**
     * Search music and status
     *
     * @param query search query string
     */
    private void searchMusicAndStatus(final String query) {

        // An empty query shows a toast and leaves both fragments unchanged.
        if (TextUtils.isEmpty(query)) {
            Toast.makeText(getApplicationContext(), R.string.search_music_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        ViewPagerAdapter pagerAdapter = (ViewPagerAdapter) mViewPager.getAdapter();

        // Depends on both pages being instantiated: SparseArray.get returns null for a position
        // the adapter has not registered.
        SearchMusicFragment searchMusicFragment = (SearchMusicFragment) pagerAdapter.getRegisteredFragment(PAGE_MUSIC_TAB);
        searchMusicFragment.searchMusic(query);

        SearchStatusFragment searchStatusFragment = (SearchStatusFragment) pagerAdapter.getRegisteredFragment(PAGE_STATUS_TAB);
        searchStatusFragment.searchStatus(query);
    }

    private void initTabBar() {
        mStatusTabSelected = (ImageView) findViewById(R.id.ivStatusTabSelected);
        mIvStatusIcon = (ImageView) findViewById(R.id.ivStatusIcon);
        mTvStatus = (TextView) findViewById(R.id.tvStatus);
        mMusicTabSelected = (ImageView) findViewById(R.id.ivMusicTabSelected);
        mTvMusic = (TextView) findViewById(R.id.tvMusic);
        mIvMusicIcon = (ImageView) findViewById(R.id.ivMusicIcon);
        mRlMusicTab = (ViewGroup) findViewById(R.id.rlMusicTab);
        mRlStatusTab = (ViewGroup) findViewById(R.id.rlStatusTab);

        // setPageIndex
        setPageIndex(INITIAL_PAGE);

        mRlMusicTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab clicks only move the pager; the tab styling follows through onPageSelected.
                mViewPager.setCurrentItem(0);
            }
        });

        mRlStatusTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });

        View tabBar = findViewById(R.id.llTab);
        tabBar.setVisibility(View.VISIBLE);
        mViewPager.setCurrentItem(INITIAL_PAGE);
    }

    /**
     * Clears pressed and selected on the status icon and label and sets them on the music ones;
     * statusTabSelected is its mirror, so any new tab state must be added to both.
     */
    private void musicTabSelected() {

        mStatusTabSelected.setVisibility(View.INVISIBLE);
        mIvStatusIcon.setPressed(false);
        mTvStatus.setPressed(false);
        mIvStatusIcon.setSelected(false);
        mTvStatus.setSelected(false);

        mMusicTabSelected.setVisibility(View.VISIBLE);
        mIvMusicIcon.setPressed(true);
        mTvMusic.setPressed(true);
        mIvMusicIcon.setSelected(true);
        mTvMusic.setSelected(true);
    }

    private void statusTabSelected() {

        mMusicTabSelected.setVisibility(View.INVISIBLE);
        mIvMusicIcon.setPressed(false);
        mTvMusic.setPressed(false);
        mIvMusicIcon.setSelected(false);
        mTvMusic.setSelected(false);

        mStatusTabSelected.setVisibility(View.VISIBLE);
        mIvStatusIcon.setPressed(true);
        mTvStatus.setPressed(true);
        mIvStatusIcon.setSelected(true);
        mTvStatus.setSelected(true);
    }

    /**
     * Init view pager
     */
    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setDrawingCacheEnabled(false);
        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // A limit of 2 with only two pages keeps both fragments alive while switching, which lets
        // searchMusicAndStatus reach both through the adapter map.
        mViewPager.setOffscreenPageLimit(PAGE_COUNT);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPageIndex(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Set page index
     *
     * @param position page position
     */
    private void setPageIndex(final int position) {

        // Negative positions are ignored; positions other than the two known pages pass through
        // without any change.
        if (position < 0)
            return;

        try {
            if (position == PAGE_MUSIC_TAB) {
                musicTabSelected();
                // Playback stops on every tab selection, whichever tab it is.
                SimpleMediaPayer.stop();
            } else if (position == PAGE_STATUS_TAB) {
                statusTabSelected();
                SimpleMediaPayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity life cycle
     */
    @Override
    protected void onStop() {
        // Leaving the screen stops playback and clears the query and focus before the superclass
        // stop.
        SimpleMediaPayer.stop();
        hideKeyboard();

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Set after super.onBackPressed so the closing transition uses this animation pair.
        overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
    }

    private void hideKeyboard() {
        try {
            if (mSearchText != null) {

                // Clearing the text also empties the query, so a return to the screen starts with
                // an empty box.
                mSearchText.setText("");
                mSearchText.clearFocus();
            }

            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps page position to the fragment currently instantiated. instantiateItem adds entries
         * and destroyItem removes them, and this includes fragments restored by the superclass,
         * since super.instantiateItem returns those too.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_MUSIC_TAB:
                    return new SearchMusicFragment();
                case PAGE_STATUS_TAB:
                    return new SearchStatusFragment();
                default:
                    // Not reached through the pager, since getCount limits positions to 0 and 1.
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            registeredFragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);

            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
