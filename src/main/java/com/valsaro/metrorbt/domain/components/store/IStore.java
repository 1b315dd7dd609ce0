/*
 * Declares the store facade that the rest of the program calls. It offers register/unregister
 * pairs for several observer kinds, getters that return lists directly, and asynchronous lookups,
 * purchases, uploads and verifications that deliver results later. Results come through
 * IStoreResultCallback, typed by the result, or through IStoreCallback, which carries a request
 * kind, an error and a message. Paged queries take a starting position and deliver an IPaged list
 * whose loadNextPage fetches more.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.components.api.MusicMeta;
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import com.valsaro.metrorbt.domain.components.api.PreviewPlayCountPair;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.domain.model.credit.ICreditProductList;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusicList;

import java.util.List;

public interface IStore {
	/**
	 * Interface fields are implicitly public static final. The root category is expressed as a
	 * null ICategory, with index 0 beside it.
	 */
	final ICategory ROOT_CATEGORY_ID = null; 
	final int ROOT_CATEGORY_INDEX = 0;
	
	/**
	 * Each observer kind has its own register method with a matching unregister method, and both
	 * return a boolean.
	 */
	boolean registerStoreChangeObserver(IStoreObserver observer);
	boolean unregisterStoreChangeObserver(IStoreObserver observer);
	
	boolean registerBillingPlanObserver(IStoreBillingPlanObserver observer);
	boolean unregisterBillingPlanObserver(IStoreBillingPlanObserver observer);
	
	boolean registerCreditPurchaseObserver(IStoreCreditPurchaseObserver observer);
	boolean unregisterCreditPurchaseObserver(IStoreCreditPurchaseObserver observer);
	
	boolean registerPurchasedRbtListObserver(IStorePurchasedRbtListObserver observer);
	boolean unregisterPurchasedRbtListObserver(IStorePurchasedRbtListObserver observer);
	
	boolean registerRbtProductPurchaseObserver(IStoreRbtProductPurchaseObserver observer);
	boolean unregisterRbtProductPurchaseObserver(IStoreRbtProductPurchaseObserver observer);
	
	boolean registerPurchasedRbtDeleteObserver(IStorePurchasedRbtDeleteObserver observer);
	boolean unregisterPurchasedRbtDeleteObserver(IStorePurchasedRbtDeleteObserver observer);

	IBannerList getBanners();
	
	void findCategory(ProductType type, ICategory parent, IStoreResultCallback<ICategory> resultCallback);
	/**
	 * Delivers an IPagedRbtProductList through the callback, so further pages can be fetched from
	 * the result rather than by calling this method again.
	 */
	void findRbtProductInCategory(ProductType type, ICategory parent, int index, IStoreResultCallback<IPagedRbtProductList> resultCallback);

	IPurchasedRbtList getPurchasedMusicRbts();
	IRbtProductList getTopMusics();
	IRbtProductList getNewMusics();
	
	IPurchasedRbtList getPurchasedStatusRbts();
	IPurchasedRbtList getPurchasedJukeboxRbts();
	IPurchasedRbtList getUgcRbts();
	/**
	 * Returns purchased music and jukebox items as one combined list.
	 */
	IPurchasedRbtList getMergedPurchasedMusicAndJukeboxRbts();
	
	IPurchasedRbtList getPurchasedStatusWithoutUgcRbts();

	/**
	 * Searches by keyword within a product type and, like the category lookup, returns a paged
	 * list starting at index.
	 */
	void searchRbtProduct(ProductType type, String keyword, int index, IStoreResultCallback<IPagedRbtProductList> resultCallback);
	
	void getPurchaseHistories(int index, IStoreResultCallback<IPagedPurchaseHistoryList> resultCallback);
	
	IRbtProductList getFreeStatus();

	/**
	 * Takes a batch of artist/title metadata and returns one plain, unpaged product list through
	 * the callback.
	 */
	void searchRbtProductMatchesWithArtistAndTitle(List<MusicMeta> musicMetas, IStoreResultCallback<IRbtProductList> resultCallback);
	
	void requestPayload(PayloadType payloadType, String payloadKeyword, IStoreResultCallback<String> resultCallback);
	
	ICreditProductList getCreditProducts();
	
	boolean isOwnedProduct(IRbtProduct rbtProduct);
	IRbtProduct findRbtProductByPurchasedRbt(IPurchasedRbt purchasedRbt);

	void getBillingPlans(IStoreResultCallback<IBillingPlanList> resultCallback);
	/**
	 * Overload that narrows the plans to one ringtone type, given as a plain string.
	 */
	void getBillingPlans(String ringtoneType, IStoreResultCallback<IBillingPlanList> resultCallback);
	
	void getBillingPlansForCarrierMRC(String ringtoneType, IStoreResultCallback<IBillingPlanList> resultCallback);
	
	void getOriginalDefaultBillingPlans(String ringtoneType, IStoreResultCallback<IBillingPlan> resultCallback);
	/**
	 * Two overloads share this name: this one takes four identifying strings, the next takes a
	 * campaign code and a service id.
	 */
	void getCampaignBillingPlan(String serviceCrmTarrifId,
			String productId, String tariffProgramId, String accountCategoryCode,
			IStoreResultCallback<IBillingPlan> resultCallback);

	void getCampaignBillingPlan(String campaignCode,
			String serviceId,
			IStoreResultCallback<IBillingPlan> callback);

	void getPremiumCategory(IStoreResultCallback<ICategory> resultCallback);
	
	void upgradeBillingPlan(IBillingPlan billingPlan, IStoreCallback resultCallback);
	void purchaseCredit(ICreditProduct creditProduct, IStoreCallback resultCallback);
	void purchaseRbtProduct(ProductType productType, IRbtProduct rbtProduct, IStoreCallback resultCallback);
	void deletePurchasedRbt(IPurchasedRbt rbtProduct, IStoreResultCallback<IPurchasedRbt> resultCallback);
	/**
	 * The callback is a raw IStoreResultCallback, so its result type is not fixed by this
	 * signature.
	 */
	void uploadStudioTempUgcFile(String filePath, IStoreResultCallback resultCallback);
	void uploadStudioUgcRbt(String filePath, String filename, IStoreCallback resultCallback);
	/**
	 * Takes the purchased credit product together with a product id and a proof string, and
	 * reports the outcome through IStoreCallback.
	 */
	void verifyPurchasedCredit(ICreditProduct purchasedProduct, String productId, String proof, IStoreCallback resultCallback);

	void verifyPurchasedMrcBillingPlan(
			String carrierName,
			IBillingPlan purchasedBillingPlan,
			IStoreCallback resultCallback);

	void addPreviewPlayCount(List<PreviewPlayCountPair> previewPlayCountPairs, IStoreCallback callback);

	IStudioBackgroundMusicList getStudioBackgroundMusicList();

	void getStatusCategoryList(StatusCategory statusCategoryType, IStoreResultCallback<IStatusList> resultCallback);

	/**
	 * Looks up a single product by type and id, both given as strings.
	 */
	void product(String productType, String productId, IStoreResultCallback<IRbtProduct> resultCallback);

	/**
	 * 서버와 스토어 간의 데이터를 로깅하기 위함.
	 */
	void addEventTraceLog(String eventKey, String eventValue, IStoreCallback callback);

	/**
	 * Takes the current number of notices, not a page number, as the starting point.
	 */
	void getNotices(int currentSize, IStoreResultCallback<IPagedNoticeList> resultCallback);
}
