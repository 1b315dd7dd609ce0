/*
 * Gathers every per-domain serializer interface in this package into one contract that a single
 * implementation satisfies. It adds the latest app version record and named dates, both kept in
 * IStructuredStorage.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.components.authentication.LatestAppVersion;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

import java.util.Date;

/***
 * Interface for data serialization and deserialization
 */
public interface ISerializer extends IRbtProductSerializer, IPurchasedRbtSerializer,
                                     ICategorySerializer, IRbtSerializer,
                                     IStatusSerializer, IPeopleSerializer,
                                     ISlotSerializer, IBannerSerializer, IBillingPlanSerializer,
                                     ICreditProductSerializer, IStudioBackgroundMusicSerializer,
                                     IHolidaySerializer, IAvatarSerializer, IAccountSerializer,
                                     IPurchaseHistorySerializer, INoticeSerializer,
                                     ISpecialEventSerializer, IGroupSerializer {

    // MARK: - Reads

    LatestAppVersion readLatestAppVersion(IStructuredStorage structuredStorage);

    /**
     * Dates are looked up by dateKey, so one structured storage can hold several. The date calls
     * put storage before key and value, unlike the other writes, which take the object first.
     */
    Date readDate(IStructuredStorage structuredStorage, String dateKey);

    // MARK: - Writes

    boolean writeLatestAppVersion(LatestAppVersion latestAppVersion,
                                  IStructuredStorage structuredStorage);

    boolean writeDate(IStructuredStorage structuredStorage, String dateKey, Date date);
}
