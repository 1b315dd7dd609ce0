/*
 * Runs a store screen with a music tab and a status tab. Each tab holds horizontally paged product
 * rows, a rotating banner, and a list of root subcategories that opens product or subcategory
 * screens. initStoreLayout looks up the views, builds the pager adapters from lists read from the
 * store, starts the banner timer and asks the store asynchronously for both root categories;
 * onResume runs it and then reattaches the pagers and rebuilds the banner. While its view exists
 * the fragment is registered as a store and billing-plan observer, and both notifications rebuild
 * the layout and reload the categories. Almost every step catches exceptions and only prints them,
 * so a failure silently ends the step in progress.
 */
package com.valsaro.metrorbt.ui.main.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreBillingPlanObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.banner.IBanner;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.util.Timer;
import java.util.TimerTask;

public class StoreFragment extends Fragment implements IStoreObserver, IStoreBillingPlanObserver {
    /**
     * Created in initStoreLayout; the banner timer posts through it so banner paging runs on this
     * handler's thread.
     */
    private Handler mHandler;
    /**
     * Index of the banner page that the next timer tick will show. The runnable advances it after
     * each tick and wraps it to 0 past the last page.
     */
    private int currentBannerPage = 0;
    private ViewGroup mRootView;
    private MusicPageAdapter mNewMusicAdapter;
    private MusicPageAdapter mTopMusicAdapter;
    /**
     * Assigned only when the store holds at least one free status product; otherwise it keeps its
     * previous value, which is null on the first layout.
     */
    private MusicPageAdapter mFreeStatusAdapter;
    private BannerAdapter mBannerAdapter;
    /**
     * Shared by both root-category loaders: whichever callback completes last leaves its category
     * and adapter in these two fields, while each list view keeps the adapter that was set on it.
     */
    private MoreMusicListAdapter mCategoryAdapter;
    private ICategory mCategory;
    /**
     * Replaced on every start. A cancelled Timer cannot take new tasks, so stopBannerUpdateTimer
     * clears it and startBannerUpdateTimer builds a new one.
     */
    private Timer mBannerUpdateTimer;
    private ViewPager mBannerPager;
    private ViewPager mNewMusicView;
    private ViewPager mTopMusicView;
    private ViewPager mFreeStatusView;
    private ListView mMoreMusicListView;
    private ListView mMoreStatusListView;
    private ImageView mIvStatusIcon;
    private TextView mTvStatus;
    private TextView mTvMusic;
    private ImageView mIvMusicIcon;
    private ViewGroup mRlStoreMusicBtn;
    private ViewGroup mRlStoreStatusBtn;
    private ViewGroup mLlStoreMusic;
    private ViewGroup mLlStoreStatus;
    private ViewGroup mLlFreeStatus;

    /**
     * Shows currentBannerPage with a smooth scroll and then moves the index forward, wrapping
     * after the last page. With three banners the ticks show pages 0, 1, 2, 0 and so on. It does
     * nothing while the pager or its adapter is missing.
     */
    private Runnable mBannerUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBannerPager != null && mBannerPager.getAdapter() != null) {
                mBannerPager.setCurrentItem(currentBannerPage, true);

                int pageCount = mBannerPager.getAdapter().getCount();
                // With an empty adapter, pageCount - 1 is -1, so the index is reset and stays at
                // 0.
                if (currentBannerPage >= pageCount - 1) {
                    currentBannerPage = 0;
                } else {
                    currentBannerPage++;
                }
            }
        }
    };


    /**
     * Inflates the root view without attaching it to the container, then registers for store and
     * billing-plan changes; onDestroyView removes both registrations. If inflation throws, the
     * error is printed and null is returned, so the fragment has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_layout_store, container, false);
            ListenApp.instance().store().registerStoreChangeObserver(this);
            ListenApp.instance().store().registerBillingPlanObserver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRootView;
    }

    /**
     * Rebuilds the whole layout on every resume, so the pagers and banner pick up lists that
     * changed while the fragment was hidden. initStoreLayout already attaches adapters and starts
     * the banner timer; reloadBanner then stops and restarts it, and only one timer is left
     * running.
     */
    @Override
    public void onResume() {
        try {
            initStoreLayout();
            reloadGridView();
            reloadBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * After a billing plan change, rebuilds the pagers and banner from the store's current lists
     * and reloads both root category lists.
     */
    @Override
    public void onUpgradeBillingPlan(IBillingPlan billingPlan) {
        try {
            initStoreLayout();
            loadRootCategory();
            loadRootCategoryStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same rebuild as a billing plan change whenever the store reports new content.
     */
    @Override
    public void onStoreChanged() {
        try {
            initStoreLayout();
            loadRootCategory();
            loadRootCategoryStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the banner timer before the view goes away, so no pending tick touches the old pager,
     * and drops both observer registrations made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        try {
            stopBannerUpdateTimer();
            ListenApp.instance().store().unregisterStoreChangeObserver(this);
            ListenApp.instance().store().unregisterBillingPlanObserver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Detaching each pager's adapter and attaching it again makes the ViewPager discard its pages
     * and create them anew from the adapter. mFreeStatusAdapter may be null, which leaves that
     * pager empty.
     */
    private void reloadGridView() {
        try {
            mNewMusicView.setAdapter(null);
            mTopMusicView.setAdapter(null);
            mFreeStatusView.setAdapter(null);
            mNewMusicView.setAdapter(mNewMusicAdapter);
            mTopMusicView.setAdapter(mTopMusicAdapter);
            mFreeStatusView.setAdapter(mFreeStatusAdapter);
            mNewMusicView.postInvalidate();
            mTopMusicView.postInvalidate();
            mFreeStatusView.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixes the list height so every row fits without the list scrolling, assuming each row is 66
     * dp tall plus one divider. Example: four rows where 1 dp is 2 px, with a 2 px divider, give
     * 132 * 4 + 2 * 4 = 536 px.
     */
    private void updateListViewLayout(ListView listView) {
        try {
            int totalHeight = (int) UiUtils.dipsToPixels(getActivity(), 66) * listView.getCount() +
                    ((listView.getDividerHeight()) * listView.getCount());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    totalHeight);
            // The new layout params replace any margins from the layout file, so the 8.7 dp side
            // margins are set again here.
            lp.setMargins((int) UiUtils.dipsToPixels(getActivity(), 8.7f), 0, (int) UiUtils.dipsToPixels(getActivity(), 8.7f), 0);
            listView.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the music root category; the result arrives later through the callback. On success
     * the list shows the root's subcategories and is resized to fit them. INVALID_TOKEN,
     * INVALID_SUBSCRIPTION_STATUS and SUSPENDED_MSISDN each open their own screen, and any other
     * error shows a generic dialog with the error's name.
     */
    private void loadRootCategory() {
        UiUtils.log(StoreFragment.class.getSimpleName(), "loadRootCategory()");
        ListenApp.instance().store().findCategory(
                ProductType.Music, IStore.ROOT_CATEGORY_ID, new IStoreResultCallback<ICategory>() {
                    @Override
                    public void onComplete(StoreRequest request, StoreError storeError, ICategory result) {
                        try {
                            // Results that arrive after the fragment has left its activity are
                            // dropped, since every branch needs an activity.
                            if (getActivity() != null) {
                                if (storeError == StoreError.NONE) {
                                    // Cleared first so that a null result leaves no adapter from
                                    // an earlier load. The list view then keeps its current
                                    // adapter, and the resize still runs on its current row count.
                                    mCategoryAdapter = null;
                                    mCategory = result;
                                    if (mCategory != null) {
                                        mCategoryAdapter = new MoreMusicListAdapter(mCategory);
                                    }
                                    if (mCategoryAdapter != null) {
                                        mMoreMusicListView.setAdapter(mCategoryAdapter);
                                    }
                                    updateListViewLayout(mMoreMusicListView);
                                } else if (storeError == StoreError.INVALID_TOKEN) {
                                    DialogTokenExpire.show(getActivity());
                                } else if (storeError == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                                    ExceptionCasesActivity.suspendedCustomerException(getActivity());
                                } else if (storeError == StoreError.SUSPENDED_MSISDN) {
                                    ExceptionCasesActivity.suspendedMsisdnException(getActivity());
                                } else if (storeError != StoreError.NONE) {
                                    DialogGenericError.show(getActivity(), storeError.toString());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Same flow as loadRootCategory but for status products, filling the status list instead. It
     * writes the same mCategory and mCategoryAdapter fields.
     */
    private void loadRootCategoryStatus() {
        UiUtils.log(StoreFragment.class.getSimpleName(), "loadRootCategoryStatus()");
        ListenApp.instance().store().findCategory(
                ProductType.Status, IStore.ROOT_CATEGORY_ID, new IStoreResultCallback<ICategory>() {
                    @Override
                    public void onComplete(StoreRequest request, StoreError storeError, ICategory result) {
                        try {
                            if (getActivity() != null) {
                                if (storeError == StoreError.NONE) {
                                    mCategoryAdapter = null;
                                    mCategory = result;
                                    if (mCategory != null) {
                                        mCategoryAdapter = new MoreMusicListAdapter(mCategory);
                                    }
                                    if (mCategoryAdapter != null) {
                                        mMoreStatusListView.setAdapter(mCategoryAdapter);
                                    }
                                    updateListViewLayout(mMoreStatusListView);
                                } else if (storeError == StoreError.INVALID_TOKEN) {
                                    DialogTokenExpire.show(getActivity());
                                } else if (storeError == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                                    ExceptionCasesActivity.suspendedCustomerException(getActivity());
                                } else if (storeError == StoreError.SUSPENDED_MSISDN) {
                                    ExceptionCasesActivity.suspendedMsisdnException(getActivity());
                                } else if (storeError != StoreError.NONE) {
                                    DialogGenericError.show(getActivity(), storeError.toString());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Rebuilds the banner pager from the store's current banner list and restarts the rotation.
     * The timer is stopped first so no tick fires while the adapter is swapped. The adapter is
     * replaced even when there are no banners, and the pager is then hidden.
     */
    private void reloadBanner() {
        try {
            stopBannerUpdateTimer();
            if (mBannerPager == null) return;
            IBannerList bannerList = ListenApp.instance().store().getBanners();
            boolean hasBanner = bannerList != null && bannerList.getBannerCount() > 0;
            if (hasBanner) {
                mBannerPager.setVisibility(View.VISIBLE);
            } else {
                mBannerPager.setVisibility(View.GONE);
            }
            mBannerAdapter = new BannerAdapter(bannerList);
            mBannerPager.setAdapter(mBannerAdapter);
            mBannerPager.postInvalidate();
            startBannerUpdateTimer();
            Log.e("StoreFragment", "banner reloaded...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up all views, restores the last chosen tab, sets every click listener and builds all
     * adapters. It can run many times on the same root view: each run replaces adapters and
     * listeners rather than adding to them, and it ends by starting both category loads.
     */
    private void initStoreLayout() {
        try {
            mIvStatusIcon = mRootView.findViewById(R.id.ivStatusIcon);
            mTvStatus = mRootView.findViewById(R.id.tvStatus);
            mTvMusic = mRootView.findViewById(R.id.tvMusic);
            mIvMusicIcon = mRootView.findViewById(R.id.ivMusicIcon);
            mRlStoreMusicBtn = mRootView.findViewById(R.id.rlStoreMusicBtn);
            mRlStoreStatusBtn = mRootView.findViewById(R.id.rlStoreStatusBtn);
            mLlStoreMusic = mRootView.findViewById(R.id.llStoreMusic);
            mLlStoreStatus = mRootView.findViewById(R.id.llStoreStatus);
            mLlFreeStatus = mRootView.findViewById(R.id.llFreeStatus);

            // The preference holds the last tab picked: false shows music and true shows status.
            // The tab click listeners further down write it.
            if (!ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.getValue()) {
                musicBtnSelected();
            } else {
                statusBtnSelected();
            }
            ViewGroup llTopStoreBtn = mRootView.findViewById(R.id.llTopStoreBtn);

            // In the Korean region the music/status tab bar is hidden, so only the tab chosen by
            // the preference can be reached.
            boolean isRegionKorea = UiUtils.isRegionKorea();
            if (isRegionKorea) {
                llTopStoreBtn.setVisibility(View.GONE);
            } else {
                llTopStoreBtn.setVisibility(View.VISIBLE);
            }

            mNewMusicView = mRootView.findViewById(R.id.newMusicView);
            mNewMusicView.setDrawingCacheEnabled(false);

            mTopMusicView = mRootView.findViewById(R.id.topMusicView);
            mTopMusicView.setDrawingCacheEnabled(false);

            mFreeStatusView = mRootView.findViewById(R.id.freeStatusView);
            mFreeStatusView.setDrawingCacheEnabled(false);

            mMoreMusicListView = mRootView.findViewById(R.id.moreMusicListView);
            mMoreMusicListView.setFocusable(true);
            mMoreMusicListView.setClickable(true);
            mMoreMusicListView.setFocusableInTouchMode(true);
            mMoreMusicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ICategory cat = (ICategory) parent.getItemAtPosition(position);
                    // A null item is treated like a leaf and goes to the product list; only a
                    // category with children opens the subcategory screen.
                    if (cat == null || cat.isLeaf()) {
                        RbtProductListActivity.searchTones(getActivity(), ProductType.Music, cat);
                    } else {
                        SubCategoryActivity.viewSubCategoryOf(getActivity(), ProductType.Music, cat);
                    }
                }
            });

            mMoreStatusListView = mRootView.findViewById(R.id.moreStatusListView);
            mMoreStatusListView.setFocusable(true);
            mMoreStatusListView.setClickable(true);
            mMoreStatusListView.setFocusableInTouchMode(true);
            mMoreStatusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ICategory cat = (ICategory) parent.getItemAtPosition(position);
                    // Same rule as the music list, with the status product type passed on.
                    if (cat == null || cat.isLeaf()) {
                        RbtProductListActivity.searchTones(getActivity(), ProductType.Status, cat);
                    } else {
                        SubCategoryActivity.viewSubCategoryOf(getActivity(), ProductType.Status, cat);
                    }
                }
            });


            // These lists are read directly from the store; a null list becomes an empty one
            // inside MusicPageAdapter.
            IRbtProductList newMusicProducts = ListenApp.instance().store().getNewMusics();
            IRbtProductList topMusicProducts = ListenApp.instance().store().getTopMusics();
            IRbtProductList freeStatusProducts = ListenApp.instance().store().getFreeStatus();

            mNewMusicAdapter = new MusicPageAdapter(newMusicProducts, ProductType.Music);
            mNewMusicView.setAdapter(mNewMusicAdapter);

            mTopMusicAdapter = new MusicPageAdapter(topMusicProducts, ProductType.Music);
            mTopMusicView.setAdapter(mTopMusicAdapter);

            // The free status section is shown only when at least one product exists; otherwise it
            // is hidden and its adapter is left unchanged.
            if (freeStatusProducts.getRbtProductCount() > 0) {
                mLlFreeStatus.setVisibility(View.VISIBLE);
                mFreeStatusAdapter = new MusicPageAdapter(freeStatusProducts, ProductType.Status);
                mFreeStatusView.setAdapter(mFreeStatusAdapter);
            } else {
                mLlFreeStatus.setVisibility(View.GONE);
            }

            // A Handler created with no arguments binds to the calling thread's looper, so the
            // runnable posted by the timer runs there rather than on the Timer's own thread.
            mHandler = new Handler();

            // Visibility follows the same banner-count check as in reloadBanner: the pager is
            // hidden for a null or empty list.
            IBannerList bannerList = ListenApp.instance().store().getBanners();
            boolean hasBanner = bannerList != null && bannerList.getBannerCount() > 0;
            mBannerPager = mRootView.findViewById(R.id.vpBanner);
            mBannerPager.setVisibility(hasBanner ? View.VISIBLE : View.GONE);
            mBannerPager.setDrawingCacheEnabled(false);
            mBannerPager.setOffscreenPageLimit(0);
            mBannerAdapter = new BannerAdapter(bannerList);
            mBannerPager.setAdapter(mBannerAdapter);
            startBannerUpdateTimer();

            loadRootCategory();
            loadRootCategoryStatus();

            ViewGroup llTopMusicMoreBtn = mRootView.findViewById(R.id.llTopMusicMoreBtn);
            llTopMusicMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), StoreTopMoreMusicActivity.class));
                }
            });

            ViewGroup llNewMusicMoreBtn = mRootView.findViewById(R.id.llNewMusicMoreBtn);
            llNewMusicMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), StoreNewMoreMusicActivity.class));
                }
            });

            ViewGroup llFreeStatusMoreBtn = mRootView.findViewById(R.id.llFreeStatusMoreBtn);
            llFreeStatusMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), StoreFreeMoreStatusActivity.class));
                }
            });

            ViewGroup llRecommendForMusic = mRootView.findViewById(R.id.llRecommendForMusic);
            llRecommendForMusic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ScanMyMusicLibraryActivity.class));
                }
            });

            // Switching tabs stops any preview that is playing, shows the music section, and saves
            // the choice so the next layout restores it.
            mRlStoreMusicBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleMediaPayer.stop();
                    musicBtnSelected();
                    ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
                }
            });

            // Mirror of the music button: shows the status section and stores true.
            mRlStoreStatusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleMediaPayer.stop();
                    statusBtnSelected();
                    ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exactly one tab is marked pressed and selected at a time: its container, icon and label all
     * change together, and only its section is visible.
     */
    private void musicBtnSelected() {
        mRlStoreStatusBtn.setPressed(false);
        mRlStoreStatusBtn.setSelected(false);
        mIvStatusIcon.setPressed(false);
        mIvStatusIcon.setSelected(false);
        mTvStatus.setPressed(false);
        mTvStatus.setSelected(false);

        mRlStoreMusicBtn.setPressed(true);
        mRlStoreMusicBtn.setSelected(true);
        mIvMusicIcon.setPressed(true);
        mIvMusicIcon.setSelected(true);
        mTvMusic.setPressed(true);
        mTvMusic.setSelected(true);

        mLlStoreStatus.setVisibility(View.GONE);
        mLlStoreMusic.setVisibility(View.VISIBLE);
    }

    private void statusBtnSelected() {
        mRlStoreMusicBtn.setPressed(false);
        mRlStoreMusicBtn.setSelected(false);
        mIvMusicIcon.setPressed(false);
        mIvMusicIcon.setSelected(false);
        mTvMusic.setPressed(false);
        mTvMusic.setSelected(false);

        mRlStoreStatusBtn.setPressed(true);
        mRlStoreStatusBtn.setSelected(true);
        mIvStatusIcon.setPressed(true);
        mIvStatusIcon.setSelected(true);
        mTvStatus.setPressed(true);
        mTvStatus.setSelected(true);

        mLlStoreMusic.setVisibility(View.GONE);
        mLlStoreStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Pages products three at a time for one horizontal pager. When the media controller reports a
     * data change, notifyDataSetChanged runs, and because getItemPosition marks every page as
     * gone, all pages are rebuilt with fresh play-button and indicator states.
     */
    private class MusicPageAdapter extends PagerAdapter {
        /**
         * Every page has this many slots, including the last page, where missing products leave
         * blank slots.
         */
        private static final int PAGE_ITEM_NUM = 3;
        private IRbtProductList rbtProductList;
        private ProductType productType;
        private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

        /**
         * A null list becomes an empty RbtProductList and a null type falls back to Music, so the
         * other methods need no null checks on these fields.
         */
        public MusicPageAdapter(IRbtProductList rbtProductList, ProductType productType) {
            if (rbtProductList == null) {
                this.rbtProductList = new RbtProductList();
            } else {
                this.rbtProductList = rbtProductList;
            }
            if (productType == null) {
                this.productType = ProductType.Music;
            } else {
                this.productType = productType;
            }
            this.mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
                @Override
                public void onDataChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            // Rounds up: 7 products give 7 / 3 = 2 full pages plus 1 left over, so 3 pages; 6
            // products give exactly 2 pages; 0 products give 0 pages.
            int pageCount = rbtProductList.getRbtProductCount() / PAGE_ITEM_NUM;
            int lefts = rbtProductList.getRbtProductCount() % PAGE_ITEM_NUM;
            return lefts > 0 ? pageCount + 1 : pageCount;
        }

        /**
         * Builds one page of three slots, where slot i shows the product at position * 3 + i, so
         * page 2 holds products 6, 7 and 8. The page view is added to the container and returned
         * as its own key, which matches isViewFromObject.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ViewGroup page = (ViewGroup) View.inflate(getActivity(), R.layout.layout_shop_list_group, null);

            for (int i = 0; i < PAGE_ITEM_NUM; i++) {
                final View item = getActivity().getLayoutInflater().inflate(R.layout.layout_shop_list_item, null);
                page.addView(item, i);
                final int index = position * PAGE_ITEM_NUM + i;
                final IRbtProduct rbtProduct = rbtProductList.getRbtProduct(index);
                // A slot without a product, a product id, an rbt or an rbt id stays in the layout
                // but is invisible, so the visible slots keep their positions.
                if (rbtProduct == null ||
                        TextUtils.isEmpty(rbtProduct.getId()) ||
                        rbtProduct.getRbt() == null || TextUtils.isEmpty(rbtProduct.getRbt().getId())) {
                    item.setVisibility(View.INVISIBLE);
                } else {
                    item.setVisibility(View.VISIBLE);

                    final IRbt rbt = rbtProduct.getRbt();

                    ((TextView) item.findViewById(R.id.tvTitle)).setText(String.valueOf(rbt.getTitle()));
                    ((TextView) item.findViewById(R.id.tvArtist)).setText(String.valueOf(rbt.getArtist()));

                    final ImageView ivThumbnail = (ImageView) item.findViewById(R.id.ivThumbnail);
                    ivThumbnail.setDrawingCacheEnabled(false);
                    rbt.drawAlbumImage(ivThumbnail, false);

                    final ToggleButton btnAudioPlay = (ToggleButton) item.findViewById(R.id.btnAudioPlay);

                    final IndicatorView ivIndicator = (IndicatorView) item.findViewById(R.id.ivIndicator);

                    // The controller tracks playback per product index, so the url is registered
                    // first and the button and indicator then read their state for that index.
                    mSimpleMediaPlayerUiController.setAudioUrl(index, rbt.getAudioUrl(), rbt.getId());
                    btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(index));
                    ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(index));

                    btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click and the button are handed to the controller for this
                            // product index.
                            mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(index, btnAudioPlay);
                        }
                    });

                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the purchase dialog for this product, using the adapter's
                            // product type.
                            DialogRbtPurchase.show(getActivity(), productType, rbtProduct, "More");
                        }
                    });
                }
            }
            container.addView(page);
            return page;
        }

        /**
         * Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate
         * all pages instead of keeping them.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Shows one banner image per page. Clicking a banner opens the purchase dialog for its product
     * as a music product.
     */
    private class BannerAdapter extends PagerAdapter {
        private IBannerList bannerList;

        public BannerAdapter(IBannerList bannerList) {
            this.bannerList = bannerList;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages, so the pager shows nothing.
            if (bannerList == null) return 0;
            return bannerList.getBannerCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_banner, null);
            final IBanner banner = bannerList.getBanner(position);
            if (banner == null) {
                return layout;
            }
            final ImageView ivBanner = (ImageView) layout.findViewById(R.id.ivBanner);
            ivBanner.setDrawingCacheEnabled(false);
            banner.drawImage(ivBanner);
            container.addView(layout);
            ivBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogRbtPurchase.show(getActivity(), ProductType.Music, banner.getProduct(), "New");
                }
            });
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Lists the subcategories of one category and is used for both the music and status roots. A
     * new row is inflated on every getView call and only its title is set.
     */
    private class MoreMusicListAdapter extends BaseAdapter {
        private ICategory category;

        public MoreMusicListAdapter(ICategory category) {
            this.category = category;
        }

        @Override
        public int getCount() {
            // getCount and getItem read the subcategory list on each call, so the list follows the
            // category's current children.
            if (category == null) return 0;
            return category.getSubCategoryList().getCategoryCount();
        }

        @Override
        public Object getItem(int i) {
            if (category == null) return null;
            return category.getSubCategoryList().getCategory(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View item = getActivity().getLayoutInflater().inflate(R.layout.layout_store_list_item, viewGroup, false);
            // If the category, its subcategory list, or the entry at this position is missing, a
            // blank row is returned.
            if (category == null) return item;
            if (category.getSubCategoryList() == null) return item;
            if (category.getSubCategoryList().getCategory(position) == null) return item;

            final ICategory cat = category.getSubCategoryList().getCategory(position);
            ((TextView) item.findViewById(R.id.tvTitle)).setText(cat.getName());
            return item;
        }
    }

    /**
     * Cancels any earlier timer first, so repeated starts keep a single timer. The first tick
     * comes after 500 ms and then every 6000 ms. Each tick only posts the runnable to mHandler,
     * and it is skipped while no handler exists.
     */
    private void startBannerUpdateTimer() {
        stopBannerUpdateTimer();
        mBannerUpdateTimer = new Timer();
        mBannerUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.post(mBannerUpdateRunnable);
                }
            }
        }, 500, 6000);
    }

    /**
     * cancel stops future ticks, purge removes the cancelled task from the timer's queue, and the
     * field is cleared so the next start builds a new timer. Removing callbacks also drops a tick
     * that was already posted but has not run yet.
     */
    private void stopBannerUpdateTimer() {
        if (mBannerUpdateTimer != null) {
            mBannerUpdateTimer.cancel();
            mBannerUpdateTimer.purge();
            mBannerUpdateTimer = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mBannerUpdateRunnable);
        }
    }
}
