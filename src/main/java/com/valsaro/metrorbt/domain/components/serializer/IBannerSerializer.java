/*
 * Declares how banners move to and from storage: the list uses IIndexedStorage and one banner uses
 * IStructuredStorage. ISerializer extends this interface, so one implementation covers banners
 * with the other domains.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.banner.IBanner;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IBannerSerializer {

    // MARK: - Reads

    IBannerList readBannerList(IIndexedStorage indexedStorage);

    IBanner readBanner(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeBannerList(IBannerList bannerList, IIndexedStorage indexedStorage);

    boolean writeBanner(IBanner banner, IStructuredStorage structuredStorage);

}
