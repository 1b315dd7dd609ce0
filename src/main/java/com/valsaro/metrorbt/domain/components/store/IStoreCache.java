/*
 * Holds store data as get/put pairs, one pair per kind of list plus the top-one image URL, on top
 * of the common data cache interface. It keeps music and status category lists separately, along
 * with several purchased-item lists split by kind.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.components.data_cache.IDataCacheCommon;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.domain.model.category.ICategoryList;
import com.valsaro.metrorbt.domain.model.credit.ICreditProductList;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusicList;

public interface IStoreCache extends IDataCacheCommon {
	
	IBannerList getBanners();
	void putBanners(IBannerList bannerList);
	
	ICategoryList getMusicCategories();
	void putMusicCategories(ICategoryList categories);

	ICategoryList getStatusCategories();
	void putStatusCategories(ICategoryList categories);
	
	IPurchasedRbtList getPurchasedMusicRbts();
	void putPurchasedMusicRbts(IPurchasedRbtList purchasedRbtList);
	
	IRbtProductList getTopMusics();
	void putTopMusics(IRbtProductList topRbtProductList);
	
	IRbtProductList getNewMusics();
	void putNewMusics(IRbtProductList newRbtProductList);
	
	IPurchasedRbtList getPurchasedStatusRbts();
	void putPurchasedStatusRbts(IPurchasedRbtList purchasedRbtList);
	
	IPurchasedRbtList getPurchasedJukeboxRbts();
	void putPurchasedJukeboxRbts(IPurchasedRbtList purchasedRbtList);
	
	/**
	 * Named getPurchasedUgcRbts here, while IStore exposes the same kind of list as getUgcRbts.
	 */
	IPurchasedRbtList getPurchasedUgcRbts();
	void putPurchasedUgcRbts(IPurchasedRbtList purchasedRbtList);
	
	IRbtProductList getFreeStatus();
	void putFreeStatus(IRbtProductList rbtProductList);

	/**
	 * The only entry that is a plain string rather than a list.
	 */
	String getTopOneImageUrl();
	void putTopOneImageUrl(String imageUrl);
	
	ICreditProductList getCreditProducts();
	void putCreditProducts(ICreditProductList creditProductList);

	IStudioBackgroundMusicList getStudioBackgroundMusicList();
	void putStudioBackgroundMusicList(IStudioBackgroundMusicList studioBackgroundMusicList);
}
