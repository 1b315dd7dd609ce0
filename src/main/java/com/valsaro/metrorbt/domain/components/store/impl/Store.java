/*
 * Keeps an in-memory copy of the store's catalogue lists, banners, categories and the user's owned
 * items, and sends server requests through command and paged-list objects built on the API,
 * serializer and saved access token. The store starts CLOSED; open() fills its lists from an
 * IStoreCache and switches to OPEN, and close() empties most lists and switches back. The handle*
 * methods change the owned lists or the cached account, write the result back to the same cache
 * and then notify the observer lists. Most query and request methods on the IStore side do nothing
 * when closed, and the handle* methods return false when closed, so open() must come before any of
 * them.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import android.os.Handler;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.MusicMeta;
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import com.valsaro.metrorbt.domain.components.api.PreviewPlayCountPair;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAccountCache;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.store.IPagedNoticeList;
import com.valsaro.metrorbt.domain.components.store.IPagedPurchaseHistoryList;
import com.valsaro.metrorbt.domain.components.store.IPagedRbtProductList;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreBillingPlanObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreCache;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.IStoreCreditPurchaseObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreObserver;
import com.valsaro.metrorbt.domain.components.store.IStorePurchasedRbtDeleteObserver;
import com.valsaro.metrorbt.domain.components.store.IStorePurchasedRbtListObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreRbtProductPurchaseObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StatusCategory;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.domain.model.banner.impl.BannerList;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.billing.impl.BillingPlanList;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.category.ICategoryList;
import com.valsaro.metrorbt.domain.model.category.impl.Category;
import com.valsaro.metrorbt.domain.model.category.impl.CategoryList;
import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.domain.model.credit.ICreditProductList;
import com.valsaro.metrorbt.domain.model.credit.impl.CreditProductList;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.rbt.impl.PurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.impl.PurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusicList;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.impl.StudioBackgroundMusicList;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Exposes two faces: IStore for reads and requests, and IStoreController for lifecycle
 * (open/close) and for applying results through the handle* methods. The command objects get this
 * instance so they can apply their results here.
 */
public class Store implements IStore, IStoreController {

    // 컴포넌트 상태
    private enum StoreState {
        /**
         * Only two states exist. isOpen() and isClosed() are exact opposites because mState is set
         * in the constructor and never null.
         */
        CLOSED, OPEN
    }
    /**
     * Starts CLOSED in the constructor. Only open() and close() change it. The guards in the query
     * and handle methods read it.
     */
    private StoreState mState;

    // 컴포넌트 의존 객체
    private IAccountCache mAccountCache;
    /**
     * Stays null until open() saves the cache. Every caching* helper and every handle* method
     * reads it, so they rely on the closed-state guard that runs before them.
     */
    private IStoreCache mStoreCache;
    private IListenApi mStoreApi;
    private ISerializer mSerializer;
    private IStringPreference mAccessTokenPreference;

    // 스토어 콘텐츠
    private IRbtProductList mTopMusicList;
    private IRbtProductList mNewMusicList;
    private IRbtProductList mFreeStatusList;
    private IBannerList mBannerList;
    private ICategoryList mMusicCategories;
    private ICategoryList mStatusCategories;
    private ICreditProductList mCreditProducts;
    private IStudioBackgroundMusicList mStudioBackgroundMusicList;
    private IBillingPlanList mBillingPlans;

    // 보유 컨텐츠
    private IPurchasedRbtList mPurchasedMusicRbtList;
    /**
     * Owned status items can include Ugc-typed entries, which is why
     * getPurchasedStatusWithoutUgcRbts filters by type instead of returning this list as is.
     */
    private IPurchasedRbtList mPurchasedStatusRbtList;
    private IPurchasedRbtList mPurchasedUgcRbtList;
    private IPurchasedRbtList mPurchasedJukeboxRbtList;

    // 콜백 전달용 핸들러
    private Handler mHandler;

    // 관찰자
    private List<IStoreRbtProductPurchaseObserver> mRbtProductPurchaseObservers;
    /**
     * Each observer list is kept free of nulls and duplicates by its register method. Each notify
     * method iterates over a snapshot of its list.
     */
    private List<IStoreCreditPurchaseObserver> mCreditPurchaseObservers;
    private List<IStoreBillingPlanObserver> mBillingPlanObservers;
    private List<IStorePurchasedRbtListObserver> mPurchasedRbtListObservers;
    private List<IStorePurchasedRbtDeleteObserver> mPurchasedRbtDeleteObservers;
    private List<IStoreObserver> mStoreChangeObservers;

    // Construct

    private Store(IAccountCache accountCache, IListenApi storeApi, ISerializer serializer, IStringPreference accessTokenPreference) {
        // A new store is CLOSED and all of its lists are empty but non-null, so getters and
        // clone() calls work before open() is called.
        setState(StoreState.CLOSED);

        // 컴포넌트 의존 객체
        mAccountCache = accountCache;
        mStoreCache = null; // 스토어 OPEN시 반드시 캐시가 주입되어야 한다.
        mStoreApi = storeApi;
        mSerializer = serializer;
        mAccessTokenPreference = accessTokenPreference;

        // 탑 음악, 새 음악, 무료 상태메시지, 배너 초기화
        mTopMusicList = new RbtProductList();
        mNewMusicList = new RbtProductList();
        mFreeStatusList = new RbtProductList();
        mBannerList = new BannerList();

        // 하위 카테고리 초기화
        mMusicCategories = new CategoryList();
        mStatusCategories = new CategoryList();

        // 크레딧 상품
        mCreditProducts = new CreditProductList();

        // 스튜디오 배경음악
        mStudioBackgroundMusicList = new StudioBackgroundMusicList();

        // 결제모형 상품 리스트
        mBillingPlans = new BillingPlanList();

        // 보유 컨텐츠 : 뮤직과 상태메시지는 개별로 관리한다
        mPurchasedMusicRbtList = new PurchasedRbtList();
        mPurchasedStatusRbtList = new PurchasedRbtList();
        mPurchasedUgcRbtList = new PurchasedRbtList();
        mPurchasedJukeboxRbtList = new PurchasedRbtList();

        // 콜백 전달용 핸들러
        mHandler = new Handler();

        // 옵저버블
        mRbtProductPurchaseObservers = new ArrayList<>();
        mCreditPurchaseObservers = new ArrayList<>();
        mBillingPlanObservers = new ArrayList<>();
        mPurchasedRbtListObservers = new ArrayList<>();
        mPurchasedRbtDeleteObservers = new ArrayList<>();
        mStoreChangeObservers = new ArrayList<>();
    }

    /**
     * The constructor is private, so this factory is the only way to build a Store.
     */
    public static Store create(IAccountCache accountCache, IListenApi storeApi, ISerializer serializer, IStringPreference accessTokenPreference) {
        // Returns null instead of throwing when any dependency is missing, so callers must check
        // the result.
        if(accountCache == null || storeApi == null || serializer == null || accessTokenPreference == null) {
            return null;
        }

        return new Store(accountCache, storeApi, serializer, accessTokenPreference);
    }

    // Query Methods

    @Override
    public IRbtProductList getTopMusics() {
        // Each catalogue getter returns clone() of the held list and never the field itself. A
        // caller therefore cannot get the internal reference and change what the store holds.
        return mTopMusicList.clone();
    }

    @Override
    public IRbtProductList getNewMusics() {
        return mNewMusicList.clone();
    }

    @Override
    public IRbtProductList getFreeStatus() {
        return mFreeStatusList.clone();
    }

    @Override
    public IBannerList getBanners() {
        return mBannerList.clone();
    }

    @Override
    public ICreditProductList getCreditProducts() {
        return mCreditProducts.clone();
    }

    @Override
    public IStudioBackgroundMusicList getStudioBackgroundMusicList() {
        return mStudioBackgroundMusicList.clone();
    }

    /**
     * Returns the held plan list. The shown code never fills this list, so it stays as the empty
     * list made in the constructor. Not to be confused with the callback overloads, which fetch
     * plans from the server.
     */
    public IBillingPlanList getBillingPlans() {
        return mBillingPlans.clone();
    }

    /**
     * 보유한 뮤직과 주크박스를 합친 보유 리스트를 반환한다.
     */
    @Override
    public IPurchasedRbtList getMergedPurchasedMusicAndJukeboxRbts() {
        // The music entries come first, taken from a clone of the music list, and a clone of each
        // jukebox entry is appended after them. With 3 owned music items and 2 jukebox items, the
        // result holds 5 entries in that order.
        IPurchasedRbtList mergedPurchasedRbtList = mPurchasedMusicRbtList.clone();
        Iterator<IPurchasedRbt> jukeboxRbts = mPurchasedJukeboxRbtList.iterator();
        while(jukeboxRbts.hasNext() == true) {
            mergedPurchasedRbtList.addPurchasedRbt(jukeboxRbts.next().clone());
        }

        return mergedPurchasedRbtList;
    }

    @Override
    public IPurchasedRbtList getPurchasedMusicRbts() {
        return mPurchasedMusicRbtList.clone();
    }

    @Override
    public IPurchasedRbtList getPurchasedStatusRbts() {
        return mPurchasedStatusRbtList.clone();
    }

    @Override
    public IPurchasedRbtList getUgcRbts() {
        return mPurchasedUgcRbtList.clone();
    }

    @Override
    public IPurchasedRbtList getPurchasedStatusWithoutUgcRbts() {
        // Builds a new list and does not clone the whole status list, because entries must be
        // filtered one by one.
        IPurchasedRbtList purchasedRbts = new PurchasedRbtList();
        Iterator<IPurchasedRbt> statusRbts = mPurchasedStatusRbtList.iterator();
        while(statusRbts.hasNext() == true) {
            IPurchasedRbt statusRbt = statusRbts.next();
            // Keeps every status entry whose type is not Ugc. For example, entries typed Status,
            // Ugc, Status give a result of two entries.
            if(statusRbt.getType().equals(RbtType.Ugc) == false) {
                purchasedRbts.addPurchasedRbt(statusRbt.clone());
            }
        }

        return purchasedRbts;
    }

    @Override
    public IPurchasedRbtList getPurchasedJukeboxRbts() {
        return mPurchasedJukeboxRbtList.clone();
    }

    @Override
    public IRbtProduct findRbtProductByPurchasedRbt(IPurchasedRbt purchasedRbt) {
        // A null input gives null, the same answer as "no match".
        if(purchasedRbt == null) {
            return null;
        }

        // Searches only the catalogue lists held in memory. Only Music and Status types are
        // searched, and any other type falls through to null.
        switch(purchasedRbt.getType()) {
            case Music:
                // For Music, the top list is checked before the new list, so an id present in both
                // returns the top-list product. The stored product is returned itself, not a
                // clone.
                if (mTopMusicList != null) {
                    for (IRbtProduct product : mTopMusicList) {
                        if (product.getId().equals(purchasedRbt.getId())) {
                            return product;
                        }
                    }
                }

                if(mNewMusicList != null) {
                    for (IRbtProduct product : mNewMusicList) {
                        if (product.getId().equals(purchasedRbt.getId())) {
                            return product;
                        }
                    }
                }
                break;

            case Status:
                if(mFreeStatusList != null) {
                    for(IRbtProduct product : mFreeStatusList) {
                        if(product.getId().equals(purchasedRbt.getId())) {
                            return product;
                        }
                    }
                }
                break;
        }

        // Reached when no list holds the id, or when the type has no case above.
        return null;
    }

    /**
     * 해당 Product와 매칭되는 PurchasedRbt가 있는지 검색하여 그 존재 여부를 반환한다.
     */
    @Override
    public boolean isOwnedProduct(IRbtProduct product) {
        // A null product is treated as not owned.
        if(product == null) {
            return false;
        }

        // The type and id come from the product's inner Rbt, and the lookups need both to match.
        // Any exception along the way is caught and turned into false.
        try {
            RbtType type = product.getRbt().getType();
            String id = product.getRbt().getId();
            // Checks music, then jukebox, then status, then UGC, and stops at the first hit. The
            // order only affects cost, since any hit returns true.
            if(mPurchasedMusicRbtList.findPurchasedRbtById(type, id) != null) {
                return true;
            } else if(mPurchasedJukeboxRbtList.findPurchasedRbtById(type, id) != null) {
                return true;
            } else if(mPurchasedStatusRbtList.findPurchasedRbtById(type, id) != null) {
                return true;
            } else if(mPurchasedUgcRbtList.findPurchasedRbtById(type, id) != null) {
                return true;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    public void findCategory(ProductType productType, ICategory parent, IStoreResultCallback<ICategory> callback) {
        // Adds no closed-state check of its own. It goes straight to findSubCategory.
        findSubCategory(productType, parent, callback);
    }

    @Override
    public void getPremiumCategory(IStoreResultCallback<ICategory> callback) {
        // Builds a category on the spot from the PREMIUM plan type's name and uses it as the
        // parent for a Music category lookup. Only its getId() is read further down.
        ICategory category = Category.create(BillingPlanType.PREMIUM.toString(), "", false);
        findCategory(ProductType.Music,category, callback);
    }

    @Override
    public void findRbtProductInCategory(ProductType productType, ICategory category, int firstPage, IStoreResultCallback<IPagedRbtProductList> callback) {
        // When closed, the request is dropped and the callback is never called, so callers cannot
        // tell this apart from a request still pending.
        if(isClosed() == true) {
            return;
        }
        // Goes to the public findRbtProductsInCategory, which has no closed-state check. That
        // check lives here.
        findRbtProductsInCategory(productType, category, firstPage, callback);
    }

    @Override
    public void getPurchaseHistories(int firstPage, final IStoreResultCallback<IPagedPurchaseHistoryList> callback) {
        if(isClosed() == true) {
            return;
        }

        // The paged list captures the access token as it reads at this moment. A token saved later
        // is not seen by this list.
        final PagedPurchaseHistoryList pagedPurchaseHistoryList = PagedPurchaseHistoryList.create(mStoreApi, mSerializer, mAccessTokenPreference.getValue(), firstPage);
        // The callback runs once, after the first page has loaded, and always reports
        // StoreError.NONE. The same list object is passed so the caller can load more pages from
        // it.
        pagedPurchaseHistoryList.loadNextPage(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(StoreRequest.GET_PURCHASE_HISTORY, StoreError.NONE, pagedPurchaseHistoryList);
            }
        });
    }

    @Override
    public void getNotices(int firstPage, final IStoreResultCallback<IPagedNoticeList> callback) {
        if(isClosed() == true) {
            return;
        }

        // Unlike purchase histories, notices are requested without the access token.
        final PagedNoticeList pagedNoticeList = PagedNoticeList.create(mStoreApi, mSerializer, firstPage);
        pagedNoticeList.loadNextPage(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(StoreRequest.GET_NOTICE, StoreError.NONE, pagedNoticeList);
            }
        });
    }

    @Override
    public void searchRbtProduct(final ProductType productType, String keywords, int firstPage, final IStoreResultCallback<IPagedRbtProductList> callback) {
        if(isClosed() == true) {
            return;
        }

        // UNKNOWN is used when no account is present, so a search still goes ahead for a user who
        // is not signed in.
        BillingPlanType billingPlanType = BillingPlanType.UNKNOWN;
        if(ListenApp.instance().getAccount() != null) {
            billingPlanType = ListenApp.instance().getAccount().getBillingPlanType();
        }

        // The plan type goes in as its enum name. With a PREMIUM account the string is "PREMIUM",
        // and without an account it is "UNKNOWN".
        final PagedRbtProductSearchResult searchResult =
                PagedRbtProductSearchResult.create(productType,billingPlanType.toString(), keywords, mStoreApi, mSerializer, firstPage);
        searchResult.loadNextPage(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(StoreRequest.GET_NOTICE, StoreError.NONE, searchResult);
            }
        });
    }

    @Override
    public void searchRbtProductMatchesWithArtistAndTitle(List<MusicMeta> musicMetaList, IStoreResultCallback<IRbtProductList> callback) {
        if(isClosed() == true) {
            return;
        }

        // Works out the plan type the same way as searchRbtProduct, falling back to UNKNOWN when
        // there is no account.
        BillingPlanType billingPlanType = BillingPlanType.UNKNOWN;
        if(ListenApp.instance().getAccount() != null) {
            billingPlanType = ListenApp.instance().getAccount().getBillingPlanType();
        }

        // The command gets this store, the caller's callback and the current access token. How
        // results reach the callback is up to the command.
        CommandSearchRbtProductMatchesWithArtistAndTitle command =
                CommandSearchRbtProductMatchesWithArtistAndTitle.create(billingPlanType.toString(), musicMetaList, this,
                        mSerializer, mStoreApi, mAccessTokenPreference.getValue(), callback);
        command.execute();
    }

    // Command Methods
    @Override
    public void purchaseRbtProduct(ProductType productType, IRbtProduct product, IStoreCallback callback) {
        // The command methods from here on have no closed-state check. If a command then calls a
        // handle* method while the store is closed, that method returns false.
        CommandPurchaseRbtProduct command = CommandPurchaseRbtProduct.create(productType, product, this, mStoreApi, mAccessTokenPreference.getValue(), callback);
        command.execute();
    }

    @Override
    public void purchaseCredit(ICreditProduct creditProduct, IStoreCallback callback) {
        CommandPurchaseCreditProduct command = CommandPurchaseCreditProduct.create(creditProduct, this, mStoreApi, mAccessTokenPreference.getValue(), callback);
        command.execute();
    }

    @Override
    public void upgradeBillingPlan(IBillingPlan billingPlan, IStoreCallback callback) {
        CommandUpgradeBillingPlan command = CommandUpgradeBillingPlan.create(billingPlan,  mSerializer, this, mStoreApi, mAccessTokenPreference.getValue(), callback);
        command.execute();
    }

    @Override
    public void deletePurchasedRbt(IPurchasedRbt purchasedRbt, IStoreResultCallback<IPurchasedRbt> callback) {
        CommandDeletePurchasedRbt command = CommandDeletePurchasedRbt.create(purchasedRbt, this ,mStoreApi, mAccessTokenPreference.getValue(), callback);
        command.execute();
    }

    @Override
    public void getStatusCategoryList(StatusCategory parentCategory, IStoreResultCallback<IStatusList> callback) {
        CommandLoadStatusCategoryList command = CommandLoadStatusCategoryList.create(parentCategory, mStoreApi, mSerializer, callback);
        command.execute();
    }

    @Override
    public void getBillingPlans(String migrationGroup, IStoreResultCallback<IBillingPlanList> callback) {
        // Both the migration group and the extra filter are null here. Only the region from the
        // app instance is always sent.
        CommandGetBillingPlanList command = CommandGetBillingPlanList.create(ListenApp.instance().getRegion(), migrationGroup, null, mSerializer, mStoreApi, callback);
        command.execute();
    }

    @Override
    public void getBillingPlansForCarrierMRC(String migrationGroup, IStoreResultCallback<IBillingPlanList> callback) {
        // Same request as getBillingPlans(migrationGroup, …), except that "CarrierMRC" is passed
        // as the extra filter argument.
        CommandGetBillingPlanList command = CommandGetBillingPlanList.create(ListenApp.instance().getRegion(), migrationGroup, "CarrierMRC", mSerializer, mStoreApi, callback);
        command.execute();
    }

    @Override
    public void getBillingPlans(IStoreResultCallback<IBillingPlanList> callback) {
        // With no migration group and no filter, only the region narrows the request.
        CommandGetBillingPlanList command = CommandGetBillingPlanList.create(ListenApp.instance().getRegion(), null, null, mSerializer, mStoreApi, callback);
        command.execute();
    }

    @Override
    public void getOriginalDefaultBillingPlans(String migrationGroup, IStoreResultCallback<IBillingPlan> callback) {
        // Uses a separate command that returns a single plan, not a list.
        CommandGetOriginalDefaultBillingPlanList command = CommandGetOriginalDefaultBillingPlanList.create(ListenApp.instance().getRegion(), migrationGroup, mSerializer, mStoreApi, callback);
        command.execute();
    }

    @Override
    public void getCampaignBillingPlan(String campaignCode, String MSISDN, IStoreResultCallback<IBillingPlan> callback) {
        // The campaign code fills the migration-group slot of the longer overload, and the last
        // two arguments are null.
        getCampaignBillingPlan(campaignCode, MSISDN, null, null, callback);
    }

    @Override
    public void getCampaignBillingPlan(String migrationGroup, String MSISDN, String PPuCYN, String simNumber, IStoreResultCallback<IBillingPlan> callback) {
        // All arguments go to the command unchanged, nulls included.
        CommandGetCampaignBillingPlan command = CommandGetCampaignBillingPlan.create(ListenApp.instance().getRegion(), migrationGroup, MSISDN, PPuCYN, simNumber, mSerializer, mStoreApi, callback);
        command.execute();
    }

    @Override
    public boolean registerRbtProductPurchaseObserver(IStoreRbtProductPurchaseObserver observer) {
        // Each register method rejects null and returns false, so null never gets into an observer
        // list.
        if(observer == null) {
            return false;
        }

        // A duplicate registration returns false and leaves the list unchanged, so each observer
        // is notified at most once per event.
        if(mRbtProductPurchaseObservers.contains(observer) == true) {
            return false;
        } else {
            mRbtProductPurchaseObservers.add(observer);
            return true;
        }
    }

    @Override
    public boolean unregisterRbtProductPurchaseObserver(IStoreRbtProductPurchaseObserver observer) {
        // Each unregister method returns false for null or for an observer that was never added,
        // and true only when something was removed.
        if (observer == null) {
            return false;
        }

        if (mRbtProductPurchaseObservers.contains(observer) == false) {
            return false;
        } else {
            mRbtProductPurchaseObservers.remove(observer);
            return true;
        }
    }

    /**
     * Follows the same null and duplicate rules as the Rbt purchase observer list.
     */
    @Override
    public boolean registerCreditPurchaseObserver(IStoreCreditPurchaseObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mCreditPurchaseObservers.contains(observer) == true) {
            return false;
        } else {
            mCreditPurchaseObservers.add(observer);
            return true;
        }
    }
    @Override
    public boolean unregisterCreditPurchaseObserver(IStoreCreditPurchaseObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mCreditPurchaseObservers.contains(observer) == false) {
            return false;
        } else {
            mCreditPurchaseObservers.remove(observer);
            return true;
        }
    }

    /**
     * Follows the same null and duplicate rules. These observers are told about plan upgrades
     * through notifyBillingPlanChange.
     */
    @Override
    public boolean registerBillingPlanObserver(IStoreBillingPlanObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mBillingPlanObservers.contains(observer) == true) {
            return false;
        } else {
            mBillingPlanObservers.add(observer);
            return true;
        }
    }

    @Override
    public boolean unregisterBillingPlanObserver(IStoreBillingPlanObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mBillingPlanObservers.contains(observer) == false) {
            return false;
        } else {
            mBillingPlanObservers.remove(observer);
            return true;
        }
    }

    /**
     * Follows the same null and duplicate rules. These observers hear about any change to the
     * owned lists: a purchase, a UGC upload, a free plan product or a delete.
     */
    @Override
    public boolean registerPurchasedRbtListObserver(IStorePurchasedRbtListObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mPurchasedRbtListObservers.contains(observer) == true) {
            return false;
        } else {
            mPurchasedRbtListObservers.add(observer);
            return true;
        }
    }

    @Override
    public boolean unregisterPurchasedRbtListObserver(IStorePurchasedRbtListObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mPurchasedRbtListObservers.contains(observer) == false) {
            return false;
        } else {
            mPurchasedRbtListObservers.remove(observer);
            return true;
        }
    }

    /**
     * Follows the same null and duplicate rules. These observers are told which item was deleted,
     * before the list-change observers.
     */
    @Override
    public boolean registerPurchasedRbtDeleteObserver(IStorePurchasedRbtDeleteObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mPurchasedRbtDeleteObservers.contains(observer) == true) {
            return false;
        } else {
            mPurchasedRbtDeleteObservers.add(observer);
            return true;
        }
    }

    @Override
    public boolean unregisterPurchasedRbtDeleteObserver(IStorePurchasedRbtDeleteObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mPurchasedRbtDeleteObservers.contains(observer) == false) {
            return false;
        } else {
            mPurchasedRbtDeleteObservers.remove(observer);
            return true;
        }
    }

    /**
     * Follows the same null and duplicate rules. These observers are called on every open() and
     * close().
     */
    @Override
    public boolean registerStoreChangeObserver(IStoreObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mStoreChangeObservers.contains(observer) == true) {
            return false;
        } else {
            mStoreChangeObservers.add(observer);
            return true;
        }
    }

    @Override
    public boolean unregisterStoreChangeObserver(IStoreObserver observer) {
        if (observer == null) {
            return false;
        }

        if (mStoreChangeObservers.contains(observer) == false) {
            return false;
        } else {
            mStoreChangeObservers.remove(observer);
            return true;
        }
    }

    // Private Methods

    /**
     * 주어진 ProductType에 해당하는 서브 카테고리 조회를 수행한다.
     */
    private void findSubCategory(ProductType productType, ICategory parent, IStoreResultCallback<ICategory> resultCallback) {
        // A product type other than Music or Status maps to StoreRequest.UNKNOWN, and the command
        // is still built with that request.
        StoreRequest request = getCategoryRequestForProductType(productType);

        // A null parent leaves the id null, which asks for the top level.
        String parentCategoryId = null;
        if(parent != null) {
            parentCategoryId = parent.getId();
        }
        // An account must exist at this point, because its plan type is read with no null
        // fallback, unlike the search methods.
        CommandFindCategory command = CommandFindCategory.create(request, this, productType, parentCategoryId, ListenApp.instance().getAccount().getBillingPlanType(), mStoreApi, mSerializer, resultCallback);
        command.execute();
    }

    /**
     * 주어진 ProductType에 해당하는 요청 코드를 반환한다.
     */
    private StoreRequest getCategoryRequestForProductType(ProductType productType) {
        // Only Music and Status have request codes here. Every other product type gets UNKNOWN.
        StoreRequest request = StoreRequest.UNKNOWN;
        switch(productType) {
            case Music:
                request = StoreRequest.FIND_MUSIC_SUBCATEGORY;
                break;
            case Status:
                request = StoreRequest.FIND_STATUS_SUBCATEGORY;
                break;
        }
        return request;
    }

    private ICategoryList getCategoryListForProductType(ProductType productType) {
        // Returns null for any type other than Music or Status, so callers must check the result
        // before using it.
        ICategoryList categoryList = null;
        switch(productType) {
            case Music:
                categoryList = mMusicCategories;
                break;

            case Status:
                categoryList = mStatusCategories;
                break;
        }
        return categoryList;
    }

    /**
     * 주어진 ProductType에 해당하는 요청 코드를 반환한다.
     */
    private StoreRequest getRbtProductRequestForProductType(ProductType productType) {
        // Same mapping as getCategoryRequestForProductType, but it returns the "products in
        // category" requests.
        StoreRequest request = StoreRequest.UNKNOWN;
        switch(productType) {
            case Music:
                request = StoreRequest.FIND_MUSIC_IN_CATEGORY;
                break;
            case Status:
                request = StoreRequest.FIND_STATUS_IN_CATEGORY;
                break;
        }
        return request;
    }

    /**
     * Public and without a closed-state check. A null category gives a null id, which the paged
     * list receives unchanged.
     */
    public void findRbtProductsInCategory(ProductType productType, ICategory category, int firstPage, final IStoreResultCallback<IPagedRbtProductList> callback) {
        String categoryId = null;
        if(category != null) {
            categoryId = category.getId();
        }

        final StoreRequest request = getRbtProductRequestForProductType(productType);
        // The request code is picked before loading, so the callback reports the request that
        // matches the product type.
        final IPagedRbtProductList rbtProducts = PagedRbtProductList.create(productType, categoryId, mStoreApi, mSerializer, firstPage);
        // If the paged list cannot be created, the method returns and the callback is never
        // called.
        if(rbtProducts == null) {
            return;
        }
        // The runnable fires once, when the first page has loaded.
        rbtProducts.loadNextPage(new Runnable() {
            @Override
            public void run() {
                // A null callback is tolerated here: the load still happens and its result is
                // simply not delivered.
                if (callback == null) {
                    return;
                }
                callback.onComplete(request, StoreError.NONE, rbtProducts);
            }
        });
    }

    @Override
    public void addPreviewPlayCount(List<PreviewPlayCountPair> list, IStoreCallback callback) {
        // Sends no access token, while addEventTraceLog below does.
        CommandAddPreviewPlayCount command = CommandAddPreviewPlayCount.create(list, mStoreApi, callback);
        command.execute();
    }

    @Override
    public void addEventTraceLog(String event, String eventValue, IStoreCallback callback) {
        // The access token is read when the call is made and handed to the command.
        CommandAddEventTraceLog command = CommandAddEventTraceLog.create(mStoreApi, mAccessTokenPreference.getValue(), event, eventValue, callback);
        command.execute();
    }

    @Override
    public void product(String storeUrl, String storeUrlPrefix, IStoreResultCallback<IRbtProduct> callback) {
        // Both URL strings go to the command unchanged.
        CommandProduct command = CommandProduct.create(mSerializer, storeUrl, storeUrlPrefix, mStoreApi, callback);
        command.execute();
    }

    @Override
    public void requestPayload(PayloadType payloadType, String payloadId, IStoreResultCallback<String> callback) {
        // Unlike the other factories, this one takes the callback before the API object.
        CommandRequestPayload command = CommandRequestPayload.create(payloadType, payloadId, callback, mStoreApi);
        command.execute();
    }

    private void notifyRbtProductPurchase(ProductType productType, IRbtProduct product) {
        // Loops over a snapshot copy of the list, so an observer that registers or unregisters
        // during its callback cannot cause a ConcurrentModificationException in this loop. Such a
        // change takes effect from the next notification.
        List<IStoreRbtProductPurchaseObserver> safeObserverList = new ArrayList<>();
        safeObserverList.addAll(mRbtProductPurchaseObservers);

        for(IStoreRbtProductPurchaseObserver observer : safeObserverList) {
            // Each observer has its own try/catch, so an exception in one observer is printed and
            // the remaining observers are still called.
            try {
                observer.onPurchaseRbtProduct(productType, product);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void notifyCreditPurchase(ICreditProduct product) {
        // Uses the same snapshot-and-catch pattern for the credit purchase observers.
        List<IStoreCreditPurchaseObserver> safeObserverList = new ArrayList<>();
        safeObserverList.addAll(mCreditPurchaseObservers);

        for(IStoreCreditPurchaseObserver observer : safeObserverList) {
            try {
                observer.onPurchaseCredit(product);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uses the same snapshot-and-catch pattern. Both handleBillingPlanUpgrade overloads call it,
     * and only after the account has been written to the cache.
     */
    private void notifyBillingPlanChange(IBillingPlan billingPlan) {
        List<IStoreBillingPlanObserver> safeObserverList = new ArrayList<>();
        safeObserverList.addAll(mBillingPlanObservers);

        for(IStoreBillingPlanObserver observer : safeObserverList) {
            try {
                observer.onUpgradeBillingPlan(billingPlan);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Takes no argument, so observers have to read the owned lists again through the getters to
     * see what changed.
     */
    private void notifyPurchasedRbtListChange() {
        List<IStorePurchasedRbtListObserver> safeObserverList = new ArrayList<>();
        safeObserverList.addAll(mPurchasedRbtListObservers);

        for(IStorePurchasedRbtListObserver observer : safeObserverList) {
            try {
                observer.onPurchasedRbtListChanged();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Passes the deleted item as handleDeletedPurchasedRbt received it.
     */
    private void notifyPurchasedRbtDeleted(IPurchasedRbt purchasedRbt) {
        List<IStorePurchasedRbtDeleteObserver> safeObserverList = new ArrayList<>();
        safeObserverList.addAll(mPurchasedRbtDeleteObservers);

        for(IStorePurchasedRbtDeleteObserver observer : safeObserverList) {
            try {
                observer.onDeletePurchasedRbt(purchasedRbt);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called at the end of open() and of close(), after the state has changed, so an observer
     * reading isOpen() sees the new state.
     */
    private void notifyStoreChanged() {
        List<IStoreObserver> safeObserverList = new ArrayList<>();
        safeObserverList.addAll(mStoreChangeObservers);

        for(IStoreObserver observer : safeObserverList) {
            try {
                observer.onStoreChanged();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private ICategory findCategoryInCache(String categoryId, ICategoryList categoryList) {
        // A null id means the root, which by rule sits at index 0 of the list, so the first entry
        // is returned without a search.
        if(categoryId == null) {
            // ROOT 카테고리인 경우 언제나 0번지가 되어야 한다.
            return categoryList.getCategory(0);
        } else {
            return categoryList.findCategoryById(categoryId);
        }
    }

    /**
     * A null callback ends the call before anything is posted.
     */
    private void sendCategoryToCaller(final ICategory category,final IStoreResultCallback callback,final StoreRequest request) {
        if(callback == null) {
            return;
        }
        // Posting through mHandler runs the callback later on the handler's thread, never inside
        // this call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(request, StoreError.NONE, category);
            }
        });
    }

    // IStoreController Interface
    @Override
    public void open(IStoreCache storeCache) {
        // A second open() is ignored, even if the cache passed in is different, so the first cache
        // stays in use until close().
        if(isOpen() == true) {
            return;
        }

        // A null cache leaves the store CLOSED and sends no notification.
        if(storeCache == null) {
            return;
        }

        // 스토어 캐시를 저장한다.
        saveCache(storeCache);

        // 스토어 콘텐츠 리스트를 복원한다.
        copyTopAndNewMusicListFromCache();
        // The cache must be saved before these copy calls, because each one reads mStoreCache.
        // Each list is replaced only when the cache holds a non-null value, and otherwise it keeps
        // its current, usually empty, contents. Categories are not restored by these calls.
        copyBannerAndPurchasedRbtListFromCache();
        copyCreditProductListFromCache();
        copyStudioBackgroundMusicListFromCache();

        // 스토어 운영 상태로 변경한다.
        setState(StoreState.OPEN);

        // 스토어가 열린 상태임을 외부에 알린다.
        notifyStoreChanged();
    }

    /**
     * True until open() succeeds, and again after close().
     */
    public boolean isClosed() {
        return (mState == StoreState.CLOSED);
    }

    public boolean isOpen() {
        return (mState == StoreState.OPEN);
    }

    private void setState(StoreState state) {
        mState = state;
    }

    /**
     * 스토어 캐시를 저장한다.
     */
    private void saveCache(IStoreCache storeCache) {
        // The cache object is kept as given. Every later put* call writes back to this same
        // object.
        mStoreCache = storeCache;
    }

    /**
     * Each list is fetched from the cache twice, once for the null check and once for clone().
     */
    private void copyTopAndNewMusicListFromCache() {
        if(mStoreCache.getTopMusics() != null) {
            mTopMusicList = mStoreCache.getTopMusics().clone();
        }

        if(mStoreCache.getNewMusics() != null) {
            mNewMusicList = mStoreCache.getNewMusics().clone();
        }

        if(mStoreCache.getFreeStatus() != null) {
            mFreeStatusList = mStoreCache.getFreeStatus().clone();
        }
    }

    /**
     * Restores the four owned lists and then the banners, each only when the cache returns
     * non-null.
     */
    private void copyBannerAndPurchasedRbtListFromCache() {
        if(mStoreCache.getPurchasedMusicRbts() != null) {
            mPurchasedMusicRbtList = mStoreCache.getPurchasedMusicRbts().clone();
        }

        if(mStoreCache.getPurchasedStatusRbts() != null) {
            mPurchasedStatusRbtList = mStoreCache.getPurchasedStatusRbts().clone();
        }

        if(mStoreCache.getPurchasedUgcRbts() != null) {
            mPurchasedUgcRbtList = mStoreCache.getPurchasedUgcRbts().clone();
        }

        if(mStoreCache.getPurchasedJukeboxRbts() != null) {
            mPurchasedJukeboxRbtList = mStoreCache.getPurchasedJukeboxRbts().clone();
        }

        if(mStoreCache.getBanners() != null) {
            mBannerList = mStoreCache.getBanners().clone();
        }
    }

    /**
     * Restores the music and status category lists under the same rule: a null from the cache
     * keeps the current list.
     */
    private void copyRootCategoryMusicAndStatusFromCache() {
        if(mStoreCache.getMusicCategories() != null) {
            mMusicCategories = mStoreCache.getMusicCategories().clone();
        }

        if(mStoreCache.getStatusCategories() != null) {
            mStatusCategories = mStoreCache.getStatusCategories().clone();
        }
    }

    /**
     * A null from the cache keeps the current credit product list.
     */
    private void copyCreditProductListFromCache() {
        if(mStoreCache.getCreditProducts() != null) {
            mCreditProducts = mStoreCache.getCreditProducts().clone();
        }
    }

    /**
     * A null from the cache keeps the current studio background music list.
     */
    private void copyStudioBackgroundMusicListFromCache() {
        if(mStoreCache.getStudioBackgroundMusicList() != null) {
            mStudioBackgroundMusicList = mStoreCache.getStudioBackgroundMusicList().clone();
        }
    }


    @Override
    public void close() {
        // Closing a store that is already closed does nothing and sends no notification.
        if(isClosed() == true) {
            return;
        }

        // 콘텐츠 삭제
        mTopMusicList.removeAllRbtProduct();
        // The lists are emptied in place, not replaced. Credit products, studio background music
        // and billing plans are left as they are, and mStoreCache keeps its reference.
        mNewMusicList.removeAllRbtProduct();
        mFreeStatusList.removeAllRbtProduct();
        mBannerList.removeAllBanner();

        mPurchasedMusicRbtList.removeAllPurchasedRbt();
        mPurchasedStatusRbtList.removeAllPurchasedRbt();
        mPurchasedUgcRbtList.removeAllPurchasedRbt();
        mPurchasedJukeboxRbtList.removeAllPurchasedRbt();

        // Categories are cleared here, but open() does not restore them from the cache. After
        // reopening, they only come back through addCategory.
        mMusicCategories.removeAllCategory();
        mStatusCategories.removeAllCategory();

        // 스토어 운영 종료로 변경
        setState(StoreState.CLOSED);

        // 스토어가 닫힌 상태임을 외부에 알린다.
        notifyStoreChanged();
    }

    @Override
    public boolean addCategory(ProductType productType, ICategory category) {
        // Returns false when closed, so nothing is added and nothing is written to the cache.
        if(isClosed() == true) {
            return false;
        }

        // The null checks come before the switch, because switching on a null enum would throw.
        if(category == null || productType == null) {
            return false;
        }

        // Each accepted category is appended and the whole list is written to the cache right
        // away.
        switch(productType) {
            case Music:
                mMusicCategories.addCategory(category);
                cachingCurrentMusicCategories();
                break;

            case Status:
                mStatusCategories.addCategory(category);
                cachingCurrentStatusCategories();
                break;

            // Any product type other than Music or Status is rejected and the lists are left
            // unchanged.
            default:
                return false;
        }

        return true;
    }

    @Override
    public boolean handleProductPurchase(ProductType productType, IRbtProduct product) {
        // The state guard also keeps mStoreCache from being null at the getAccount() call below.
        if(isClosed() == true) {
            return false;
        }

        // A null type or product returns false before any list, account or observer is touched.
        if(productType != null && product != null) {
            // RBT 타입에 따라 보유 리스트에 Product를 적절하게 배치한다.
            if(productType == ProductType.Music) {
                // Music, Jukebox, Status and Ugc each go to their own owned list.
                addPurchasedRbt(mPurchasedMusicRbtList, product);
            } else if(productType == ProductType.Jukebox) {
                addPurchasedRbt(mPurchasedJukeboxRbtList, product);
            } else if(productType == ProductType.Status) {
                addPurchasedRbt(mPurchasedStatusRbtList, product);
            } else if(productType == ProductType.Ugc) {
                addPurchasedRbt(mPurchasedUgcRbtList, product);
            }

            // 캐싱된 계정 정보를 업데이트한다.
            IAccount account = mStoreCache.getAccount();
            // With no cached account, the credit step is skipped, but the item is still added and
            // the method still returns true.
            if(account != null) {
                // 크레딧을 소모한다.
                account.subtractCredit(product.getCredit());

                // 계정 정보를 캐싱한다.
                mStoreCache.putAccount(account);
            }

            // 변경된 보유 리스트를 캐싱한다.
            cachingPurchasedRbts();

            // 보유 리스트 변경을 통보한다.
            notifyPurchasedRbtListChange();

            // 구매 처리 성공 notify
            notifyRbtProductPurchase(productType, product);
            // Order of the final steps: write the owned lists to the cache, then notify list
            // observers, then notify purchase observers, so purchase observers see the updated
            // lists.
            return true;
        }
        return false;
    }
    @Override
    public boolean handleUploadUgc(IPurchasedRbt ugcRbt) {
        // Returns false when closed, so nothing is added or cached.
        if(isClosed() == true) {
            return false;
        }

        // A null item returns false with nothing changed.
        if(ugcRbt == null) {
            return false;
        }

        // 업로드 성공한 UGC를 추가한다.
        mPurchasedUgcRbtList.addPurchasedRbt(ugcRbt);

        // 변경된 보유 리스트를 캐싱한다.
        cachingPurchasedRbts();

        // 보유 리스트 변경을 통보한다.
        notifyPurchasedRbtListChange();

        return true;
    }

    private void addPurchasedRbt(IPurchasedRbtList purchasedList, IRbtProduct product) {
        // Returns without error on null input, so callers cannot tell a skipped add from a
        // successful one.
        if(purchasedList == null || product == null) {
            return;
        }

        // The lookup uses the product's type and id. A hit extends the existing entry, and a miss
        // creates a new entry at the top of the list.
        try {
            // 이미 기보유중인 상품인지 검색하여 갱신/신규등록을 결정한다.
            IPurchasedRbt purchasedRbt = purchasedList.findPurchasedRbtById(product.getType(),product.getId());
            // A miss covers both a first purchase and the purchase of an item no longer in the
            // list.
            if (purchasedRbt == null) {
                ///////////// 신규 구매 또는 만료되었던 상품을 재구매/////////////

                // 구매일 등록
                Date now = new Date();

                // 만료일 등록
                Date expireDate = null;
                // Only products with a positive usage period get an expiry date. Otherwise the
                // expiry stays null.
                if (isExpire(product)) {
                    Calendar expireCalendar = Calendar.getInstance();
                    expireCalendar.setTime(now);
                    // Calendar.add rolls over month and year ends as needed.
                    expireCalendar.add(Calendar.DAY_OF_MONTH, product.getUsagePeriod());
                    // Moves the expiry to the last second of that day. A purchase at 14:05 with a
                    // usage period of 30 expires 30 days later at 23:59:59.
                    expireCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    expireCalendar.set(Calendar.MINUTE, 59);
                    expireCalendar.set(Calendar.SECOND, 59);
                    expireDate = expireCalendar.getTime();
                }

                // New entries go to the front of the list, so the latest purchase is listed first.
                purchasedList.addPurchasedRbtToFirst(PurchasedRbt.create(product.getRbt(), now, expireDate));
            } else {
                ///////////// 기구매한 상품을 재구매 하여 만료일만 업데이트/////////////
                purchasedRbt.extendExpireDateBy(product.getUsagePeriod());
            }
        } catch(Exception ex) {
            // Any exception, in the lookup or in date handling, is printed and swallowed. The
            // caller still goes on to cache and notify.
            ex.printStackTrace();
        }
    }

    // Is Expired Check
    private boolean isExpire(IRbtProduct product) {
        // Zero or a negative usage period means no expiry date is set.
        return (product.getUsagePeriod() > 0);
    }

    @Override
    public boolean handleCreditPurchase(ICreditProduct creditProduct) {
        // Returns false when closed, and also when there is no product, no cached account, or
        // addCredit fails.
        if(isClosed() == true) {
            return false;
        }

        if(creditProduct == null) {
            return false;
        }

        // The account comes from the store cache and not from the account cache field, and it is
        // written back to the same store cache.
        IAccount account = mStoreCache.getAccount();
        // Without a cached account, no credit can be added, so the purchase is not applied and
        // observers are not notified.
        if(account == null) {
            return false;
        }

        // 크레딧을 추가해야 한다.
        if(account.addCredit(creditProduct.getCredit()) == false) {
            // A false from addCredit ends the method before the account is written back or any
            // observer is called.
            return false;
        }

        // 변경된 어카운트를 캐싱한다.
        mStoreCache.putAccount(account);

        // 크레딧 구매 완료를 알린다.
        notifyCreditPurchase(creditProduct);
        return true;
    }

    @Override
    public boolean handleBillingPlanUpgrade(IBillingPlan billingPlan) {
        // Returns false when closed. When it succeeds, the plan's credit, slot count and type are
        // applied in that order.
        if(isClosed() == true) {
            return false;
        }

        if(billingPlan == null) {
            return false;
        }

        // Reads and writes the account through the store cache, the same way handleCreditPurchase
        // does.
        IAccount account = mStoreCache.getAccount();
        if(account == null) {
            return false;
        }

        // 크레딧 추가
        if(account.addCredit(billingPlan.getCredit()) == false) {
            // A false from addCredit ends the method before the account is written back to the
            // cache.
            return false;
        }

        // 최대 슬롯 개수 갱신
        if(account.setMaxSlotCount(billingPlan.getSlotCount()) == false) {
            // A false from setMaxSlotCount also returns before the account is written back, even
            // though addCredit has already run on this account object.
            return false;
        }

        // 요금제 타입 갱신
        account.setBillingPlanType(billingPlan.getType());

        // 변경된 어카운트를 캐싱한다.
        mStoreCache.putAccount(account);

        // 요금제 변경 완료를 알린다.
        notifyBillingPlanChange(billingPlan);

        return true;
    }

    @Override
    public boolean handleBillingPlanUpgrade(IAccount newAccount, IBillingPlan byPlan) {
        // This overload takes the account the server returned instead of changing the cached one.
        // It returns false when closed or when the new account is null.
        if(isClosed() == true) {
            return false;
        }

        // A null account returns false with nothing changed.
        if(newAccount == null) {
            return false;
        }

        // 계정에서 반환된 요금제와 요청 요금제의 타입이 일치하지 않는다.
        if(byPlan.getType() != newAccount.getBillingPlanType()) {
            // The returned account must carry the plan type that was requested. For example, a
            // PREMIUM request answered with a different type returns false and changes nothing.
            return false;
        }

        // 공짜 상품이 있으면 보유리스트에 추가한다.
        if(byPlan.getFreeProductList() != null) {
            // Every free product goes into the music list whatever its own type, and a Music
            // purchase notification is sent for each one as it is added.
            Iterator<IRbtProduct> it = byPlan.getFreeProductList().iterator();
            while(it.hasNext()) {
                IRbtProduct freeProduct = it.next();
                // A free product already owned has its expiry extended, and a new one is added at
                // the top with a fresh expiry date.
                addPurchasedRbt(mPurchasedMusicRbtList, freeProduct);

                // 구매완료 노티
                notifyRbtProductPurchase(ProductType.Music, freeProduct);
            }

            // 변경된 보유 리스트를 캐싱한다.
            cachingPurchasedRbts();

            // 보유 리스트 변경을 통보한다.
            notifyPurchasedRbtListChange();
        }

        // 변경된 어카운트를 캐싱한다.
        mStoreCache.putAccount(newAccount);

        // 요금제 변경 완료를 알린다.
        notifyBillingPlanChange(byPlan);
        // The new account replaces the cached one, and billing plan observers are told last, after
        // the owned lists and the account are stored.
        return true;
    }

    @Override
    public boolean handleDeletedPurchasedRbt(IPurchasedRbt purchasedRbt) {
        // Returns false when closed or when the item is null. Otherwise the item is removed from
        // the list that matches its inner Rbt's type.
        if(isClosed() == true) {
            return false;
        }

        if(purchasedRbt == null) {
            return false;
        }

        // Type and id come from the inner Rbt, the same key that isOwnedProduct and
        // addPurchasedRbt use.
        RbtType rbtType = purchasedRbt.getRbt().getType();
        String rbtId = purchasedRbt.getRbt().getId();
        // Only Music, Status, Ugc and Jukebox have a list. Any other type returns false without
        // caching or notifying.
        switch(rbtType) {
            case Music:
                mPurchasedMusicRbtList.removePurchasedRbtById(rbtType, rbtId);
                break;

            case Status:
                mPurchasedStatusRbtList.removePurchasedRbtById(rbtType, rbtId);
                break;

            case Ugc:
                mPurchasedUgcRbtList.removePurchasedRbtById(rbtType, rbtId);
                break;

            case Jukebox:
                mPurchasedJukeboxRbtList.removePurchasedRbtById(rbtType, rbtId);
                break;

            // Rejects types that have no owned list, so nothing is cached or notified for them.
            default:
                return false;
        }

        // 보유 리스트 변경을 캐싱한다.
        cachingPurchasedRbts();

        // 리스트 삭제 옵저버에 알린다.
        notifyPurchasedRbtDeleted(purchasedRbt);

        // 보유 리스트 변경을 통보한다.
        notifyPurchasedRbtListChange();

        // 성공적으로 처리했다.
        return true;
    }

    @Override
    public void verifyPurchasedMrcBillingPlan(String purchaseToken, IBillingPlan billingPlan, IStoreCallback callback) {
        // The access token is read when the call is made. Like the other commands, this one has no
        // closed-state check of its own.
        CommandVerifyPurchasedMrcBillingPlan command = CommandVerifyPurchasedMrcBillingPlan.create(purchaseToken, billingPlan, this, mSerializer, mStoreApi, mAccessTokenPreference.getValue(), callback);
        command.execute();
    }

    @Override
    public void verifyPurchasedCredit(ICreditProduct creditProduct, String purchaseToken, String signature, IStoreCallback callback) {
        // The purchase token comes first in the factory call, while this method takes the product
        // first. The order differs between the two signatures.
        CommandVerifyPurchasedCredit command = CommandVerifyPurchasedCredit.create(purchaseToken, signature, creditProduct, this ,mStoreApi, mAccessTokenPreference.getValue(), callback);
        command.execute();
    }

    @Override
    public void uploadStudioUgcRbt(String filePath, String UGCFilePath, IStoreCallback callback) {
        // Both file paths go to the command unchanged, together with this store.
        CommandStudioUploadUgcRbt command = CommandStudioUploadUgcRbt.create(this, mSerializer, filePath, UGCFilePath, mStoreApi, mAccessTokenPreference.getValue(), callback);
        command.execute();
    }

    @Override
    public void uploadStudioTempUgcFile(String UGCFilePath, IStoreResultCallback callback) {
        // Takes a raw IStoreResultCallback with no type argument, so the result type is not
        // checked at compile time.
        CommandUploadStudioTempUgcFile command = CommandUploadStudioTempUgcFile.create(this, mSerializer, UGCFilePath, mStoreApi, mAccessTokenPreference.getValue(), callback);
        command.execute();
    }

    /**
     * Writes the whole music category list to the cache after each change.
     */
    private void cachingCurrentMusicCategories() {
        mStoreCache.putMusicCategories(mMusicCategories);
    }

    private void cachingCurrentStatusCategories() {
        mStoreCache.putStatusCategories(mStatusCategories);
    }

    /**
     * All four owned lists are written each time, even when only one of them changed, so the cache
     * always matches all of them.
     */
    private void cachingPurchasedRbts() {
        mStoreCache.putPurchasedJukeboxRbts(mPurchasedJukeboxRbtList);
        mStoreCache.putPurchasedMusicRbts(mPurchasedMusicRbtList);
        mStoreCache.putPurchasedStatusRbts(mPurchasedStatusRbtList);
        mStoreCache.putPurchasedUgcRbts(mPurchasedUgcRbtList);
    }
}
