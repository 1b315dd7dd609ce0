/*
 * Keeps a disk-backed copy of the app's cached data by storing each item as a JSON string in its
 * own string preference, beside the copy held by the base DataCache. Each put override first
 * passes the value to the base class, then serializes it through the shared ISerializer into an
 * IndexedStorageJSON (for lists) or a StructuredStorageJSON (for single objects) and writes that
 * text to the item's preference. Each get override returns the base value, and when that is null
 * it first parses the preference text, decodes it and hands the result to the base class. This
 * lets values survive across launches while repeat reads come from the base class. Instances come
 * only from the create factory, which returns null if a required dependency is missing.
 */
package com.valsaro.metrorbt.domain.components.data_cache.impl;

import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.LatestAppVersion;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.domain.model.category.ICategoryList;
import com.valsaro.metrorbt.domain.model.credit.ICreditProductList;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.ICalendarStatusList;
import com.valsaro.metrorbt.domain.model.status.ILocationStatusList;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusicList;
import com.valsaro.metrorbt.foundation.persistent.json.IndexedStorageJSON;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.List;

/**
 * Write-through layer over DataCache. Every override is one of three shapes: a put that writes the
 * base value and then the preference, a get that loads from the preference only while the base
 * value is null, or removePersonalInfoCache. Exceptions are printed and swallowed, so no method
 * here throws to its caller.
 */
public class DataCacheUsingPreference extends DataCache {

    /**
     * Turns model objects into JSON containers and back. The same instance does both writing and
     * reading, so a put and its get always agree on the format of a preference's contents.
     */
    private ISerializer mSerializer;

    /**
     * Each preference below holds the toString() text of one serialized JSON container for a
     * single cached item. Account and slot are the only two that removePersonalInfoCache clears.
     */
    private IStringPreference mAccountCachePreference;
    private IStringPreference mSlotForOthersCachePreference;
    private IStringPreference mSlotCachePreference;
    private IStringPreference mStatusCachePreference;
    private IStringPreference mCalendarStatusCachePreference;
    private IStringPreference mRecurringStatusCachePreference;
    private IStringPreference mLocationStatusCachePreference;
    private IStringPreference mActiveStatusCachePreference;
    /**
     * Top music, new music and free status are three separate preferences, but all three use the
     * same RBT product list read and write calls.
     */
    private IStringPreference mTopMusicCachePreference;
    private IStringPreference mNewMusicCachePreference;
    private IStringPreference mFreeStatusCachePreference;
    private IStringPreference mBannerCachePreference;
    private IStringPreference mRecommendedPeopleCachePreference;
    private IStringPreference mCreditProductCachePreference;
    private IStringPreference mStudioBackgroundMusicCachePreference;
    /**
     * The four purchased-RBT preferences share one serializer pair (readPurchasedRbtList and
     * writePurchasedRbtList) and differ only in which preference holds the text.
     */
    private IStringPreference mPurchasedMusicRbtCachePreference;
    private IStringPreference mPurchasedStatusRbtCachePreference;
    private IStringPreference mPurchasedUgcRbtCachePreference;
    private IStringPreference mPurchasedJukeboxRbtCachePreference;
    private IStringPreference mHolidayCachePreference;
    private IStringPreference mAvatarCachePreference;
    private IStringPreference mMusicCategoryCachePreference;
    private IStringPreference mStatusCategoryCachePreference;
    /**
     * Backs getRingRingRing and putRingRingRing, which store a single IRbt as a structured
     * container.
     */
    private IStringPreference mSystemDefaultRbtCachePreference;
    /**
     * Unlike every other preference here, this one stores the URL string as given, with no JSON
     * wrapping.
     */
    private IStringPreference mTopOneImageUrlCachePreference;
    private IStringPreference mLatestAppVersionCachePreference;
    private IStringPreference mWidgetOrderFor4by2CachePreference;
    private IStringPreference mWidgetOrderFor4by3CachePreference;

    /**
     * Holds the group list written into a StructuredStorageJSON, not an IndexedStorageJSON, so
     * getGroup must parse it with the structured type too.
     */
    private IStringPreference mGroupInfoPreference;

    /**
     * Private, so create is the only way to build an instance. It only assigns fields; any checks
     * happen in create before it is called.
     */
    private DataCacheUsingPreference(
            ISerializer serializer,
            IStringPreference accountCachePreference,
            IStringPreference slotForOthersCachePreference,
            IStringPreference slotCachePreference,
            IStringPreference statusCachePreference,
            IStringPreference calendarStatusCachePreference,
            IStringPreference recurringStatusCachePreference,
            IStringPreference locationStatusCachePreference,
            IStringPreference activeStatusCachePreference,
            IStringPreference topMusicCachePreference,
            IStringPreference newMusicCachePreference,
            IStringPreference freeStatusCachePreference,
            IStringPreference bannerCachePreference,
            IStringPreference recommendedPeopleCachePreference,
            IStringPreference creditProductCachePreference,
            IStringPreference studioBackgroundMusicCachePreference,
            IStringPreference purchasedMusicRbtCachePreference,
            IStringPreference purchasedStatusRbtCachePreference,
            IStringPreference purchasedUgcRbtCachePreference,
            IStringPreference purchasedJukeboxRbtCachePreference,
            IStringPreference holidayCachePreference,
            IStringPreference avatarCachePreference,
            IStringPreference musicCategoryCachePreference,
            IStringPreference statusCategoryCachePreference,
            IStringPreference systemDefaultRbtCachePreference,
            IStringPreference topOneImageUrlCachePreference,
            IStringPreference latestAppVersionCachePreference,
            IStringPreference widgetOrderFor4by2CachePreference,
            IStringPreference widgetOrderFor4by3CachePreference,
            IStringPreference groupInfoPreference){
        this.mSerializer = serializer;
        this.mAccountCachePreference = accountCachePreference;
        this.mSlotForOthersCachePreference = slotForOthersCachePreference;
        this.mSlotCachePreference = slotCachePreference;
        this.mStatusCachePreference = statusCachePreference;
        this.mCalendarStatusCachePreference = calendarStatusCachePreference;
        this.mRecurringStatusCachePreference = recurringStatusCachePreference;
        this.mLocationStatusCachePreference = locationStatusCachePreference;
        this.mActiveStatusCachePreference = activeStatusCachePreference;
        this.mTopMusicCachePreference = topMusicCachePreference;
        this.mNewMusicCachePreference = newMusicCachePreference;
        this.mFreeStatusCachePreference = freeStatusCachePreference;
        this.mBannerCachePreference = bannerCachePreference;
        this.mRecommendedPeopleCachePreference = recommendedPeopleCachePreference;
        this.mCreditProductCachePreference = creditProductCachePreference;
        this.mStudioBackgroundMusicCachePreference = studioBackgroundMusicCachePreference;
        this.mPurchasedMusicRbtCachePreference = purchasedMusicRbtCachePreference;
        this.mPurchasedStatusRbtCachePreference = purchasedStatusRbtCachePreference;
        this.mPurchasedUgcRbtCachePreference = purchasedUgcRbtCachePreference;
        this.mPurchasedJukeboxRbtCachePreference = purchasedJukeboxRbtCachePreference;
        this.mHolidayCachePreference = holidayCachePreference;
        this.mAvatarCachePreference = avatarCachePreference;
        this.mMusicCategoryCachePreference = musicCategoryCachePreference;
        this.mStatusCategoryCachePreference = statusCategoryCachePreference;
        this.mSystemDefaultRbtCachePreference = systemDefaultRbtCachePreference;
        this.mTopOneImageUrlCachePreference = topOneImageUrlCachePreference;
        this.mLatestAppVersionCachePreference = latestAppVersionCachePreference;
        this.mWidgetOrderFor4by2CachePreference = widgetOrderFor4by2CachePreference;
        this.mWidgetOrderFor4by3CachePreference = widgetOrderFor4by3CachePreference;
        this.mGroupInfoPreference = groupInfoPreference;
    }

    public static DataCacheUsingPreference create(
            ISerializer serializer,

            IStringPreference accountCachePreference,
            IStringPreference slotForOthersCachePreference,
            IStringPreference slotCachePreference,
            IStringPreference statusCachePreference,
            IStringPreference calendarStatusCachePreference,
            IStringPreference recurringStatusCachePreference,
            IStringPreference locationStatusCachePreference,
            IStringPreference activeStatusCachePreference,
            IStringPreference topMusicCachePreference,
            IStringPreference newMusicCachePreference,
            IStringPreference freeStatusCachePreference,
            IStringPreference bannerCachePreference,
            IStringPreference recommendedPeopleCachePreference,
            IStringPreference creditProductCachePreference,
            IStringPreference studioBackgroundMusicCachePreference,
            IStringPreference purchasedMusicRbtCachePreference,
            IStringPreference purchasedStatusRbtCachePreference,
            IStringPreference purchasedUgcRbtCachePreference,
            IStringPreference purchasedJukeboxRbtCachePreference,
            IStringPreference holidayCachePreference,
            IStringPreference avatarCachePreference,
            IStringPreference musicCategoryCachePreference,
            IStringPreference statusCategoryCachePreference,
            IStringPreference systemDefaultRbtCachePreference,
            IStringPreference topOneImageUrlCachePreference,
            IStringPreference latestAppVersionCachePreference,
            IStringPreference widgetOrderFor4by2CachePreference,
            IStringPreference widgetOrderFor4by3CachePreference,
            IStringPreference groupInfoPreference){
        // Starts as null so that every early return below hands back null instead of a half-built
        // object.
        DataCacheUsingPreference dataCacheUsingPreference = null;

        // A missing serializer is checked first, because every put and lazy get would need it.
        if (serializer == null){
            return dataCacheUsingPreference;
        }
        // If any listed preference is null, the factory returns null. Callers must therefore check
        // the result before using it.
        if (accountCachePreference == null ||
                systemDefaultRbtCachePreference == null||
                topOneImageUrlCachePreference == null||
                slotForOthersCachePreference == null ||
                slotCachePreference == null||
                statusCachePreference == null||
                recurringStatusCachePreference == null||
                locationStatusCachePreference == null||
                activeStatusCachePreference == null||
                topMusicCachePreference == null||
                newMusicCachePreference == null||
                freeStatusCachePreference == null||
                bannerCachePreference == null||
                recommendedPeopleCachePreference == null||
                holidayCachePreference == null||
                studioBackgroundMusicCachePreference == null||
                creditProductCachePreference == null||
                avatarCachePreference == null||
                musicCategoryCachePreference == null||
                statusCategoryCachePreference == null||
                latestAppVersionCachePreference == null||
                purchasedMusicRbtCachePreference == null||
                purchasedStatusRbtCachePreference == null||
                purchasedUgcRbtCachePreference == null||
                purchasedJukeboxRbtCachePreference == null ||
                widgetOrderFor4by2CachePreference == null||
                widgetOrderFor4by3CachePreference == null){
            return dataCacheUsingPreference;
        }

        // The group preference is checked on its own, but with the same effect: the factory
        // returns null.
        if (groupInfoPreference == null) return dataCacheUsingPreference;


        // Reached only after all the checks above pass, so the object always gets a non-null
        // serializer and non-null listed preferences.
        dataCacheUsingPreference = new DataCacheUsingPreference(serializer,
                accountCachePreference,
                slotForOthersCachePreference,
                slotCachePreference,
                statusCachePreference,
                calendarStatusCachePreference,
                recurringStatusCachePreference,
                locationStatusCachePreference,
                activeStatusCachePreference,
                topMusicCachePreference,
                newMusicCachePreference,
                freeStatusCachePreference,
                bannerCachePreference,
                recommendedPeopleCachePreference,
                creditProductCachePreference,
                studioBackgroundMusicCachePreference,
                purchasedMusicRbtCachePreference,
                purchasedStatusRbtCachePreference,
                purchasedUgcRbtCachePreference,
                purchasedJukeboxRbtCachePreference,
                holidayCachePreference,
                avatarCachePreference,
                musicCategoryCachePreference,
                statusCategoryCachePreference,
                systemDefaultRbtCachePreference,
                topOneImageUrlCachePreference,
                latestAppVersionCachePreference,
                widgetOrderFor4by2CachePreference,
                widgetOrderFor4by3CachePreference,
                groupInfoPreference);

        return dataCacheUsingPreference;
    }
    /**
     * Stores the slot list in the base cache, then persists it as an indexed JSON string. If the
     * base call throws, the preference keeps its old text. If serialization throws, the base
     * already holds the new list while the preference still has the old one.
     */
    @Override
    public void putSlots(ISlotList slots) {

        try {
            // Runs before serialization, so the in-memory copy is updated even when writing to
            // disk fails afterwards.
            super.putSlots(slots);

            // A fresh empty container is made for every call. For a null list it stays empty, and
            // its text is still written, so a null put replaces the stored value instead of
            // removing the key.
            IndexedStorageJSON json = new IndexedStorageJSON();
            if (slots != null){
                mSerializer.writeSlotList(slots, json);
            }
            // Overwrites whatever was stored before. Only the most recent put is kept on disk.
            mSlotCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Lazy load. For example, on the first call after a restart the base returns null, so the
     * preference text is parsed, decoded and handed to the base. A second call then finds a
     * non-null base value and skips the preference entirely.
     */
    @Override
    public ISlotList getSlots() {
        if (super.getSlots() == null){
            try {
                // If the text cannot be parsed, the exception is caught and the base stays null,
                // so the next call tries the parse again.
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mSlotCachePreference.getValue());
                // Calls super.putSlots rather than this.putSlots, so the value just read is not
                // re-serialized and written back to the same preference.
                super.putSlots(mSerializer.readSlotList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // May still be null if nothing was stored or decoding failed. Callers must handle null.
        return super.getSlots();
    }

    /**
     * Same write-through shape as putSlots, but a single slot is written into a
     * StructuredStorageJSON using writeSlot.
     */
    @Override
    public void putSlotForOthers(ISlot slot) {

        try {
            super.putSlotForOthers(slot);

            StructuredStorageJSON json = new StructuredStorageJSON();
            if (slot != null){
                mSerializer.writeSlot(slot, json);
            }
            mSlotForOthersCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Loads a single slot from its structured JSON text only while the base value is null. The
     * decoded slot goes to the base through super, so the preference is not rewritten.
     */
    @Override
    public ISlot getSlotForOthers() {
        if (super.getSlotForOthers() == null){
            try {
                StructuredStorageJSON json = StructuredStorageJSON.createFromString(mSlotForOthersCachePreference.getValue());
                super.putSlotForOthers(mSerializer.readSlot(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getSlotForOthers();
    }

    /**
     * Top music list: sets the base value first, then writes the serialized product list. Null
     * writes an empty indexed container.
     */
    @Override
    public void putTopMusics(IRbtProductList topMusicsList) {
        try {
            super.putTopMusics(topMusicsList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (topMusicsList != null){
                mSerializer.writeRbtProductList(topMusicsList, json);
            }
            mTopMusicCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as putTopMusics but for the new-music preference. getNewMusics must read that same
     * preference back.
     */
    @Override
    public void putNewMusics(IRbtProductList newMusicsList) {
        try {
            super.putNewMusics(newMusicsList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (newMusicsList != null){
                mSerializer.writeRbtProductList(newMusicsList, json);
            }
            mNewMusicCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the free status product list using the same product-list serializer as the music
     * lists, but into its own preference.
     */
    @Override
    public void putFreeStatus(IRbtProductList freeStatusList) {
        try {
            super.putFreeStatus(freeStatusList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (freeStatusList != null){
                mSerializer.writeRbtProductList(freeStatusList, json);
            }
            mFreeStatusCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores banners in the base, then writes them as an indexed container. A failure after the
     * base call leaves memory and disk out of step until the next successful put.
     */
    @Override
    public void putBanners(IBannerList bannerList) {
        try {
            super.putBanners(bannerList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (bannerList != null){
                mSerializer.writeBannerList(bannerList, json);
            }
            mBannerCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of purchased music RBTs, using the shared purchased-list reader. A failed parse
     * leaves the base null, so later calls retry.
     */
    @Override
    public IPurchasedRbtList getPurchasedMusicRbts() {
        if (super.getPurchasedMusicRbts() == null) {
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mPurchasedMusicRbtCachePreference.getValue());
                super.putPurchasedMusicRbts(mSerializer.readPurchasedRbtList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getPurchasedMusicRbts();
    }

    /**
     * Write-through for purchased music RBTs. A null list stores the empty container text.
     */
    @Override
    public void putPurchasedMusicRbts(IPurchasedRbtList list) {
        try {
            super.putPurchasedMusicRbts(list);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (list != null){
                mSerializer.writePurchasedRbtList(list, json);
            }
            mPurchasedMusicRbtCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same lazy load as getPurchasedMusicRbts, reading the status RBT preference instead.
     */
    @Override
    public IPurchasedRbtList getPurchasedStatusRbts() {
        if (super.getPurchasedStatusRbts() == null) {
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mPurchasedStatusRbtCachePreference.getValue());
                super.putPurchasedStatusRbts(mSerializer.readPurchasedRbtList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getPurchasedStatusRbts();
    }

    /**
     * Write-through for purchased status RBTs into their own preference.
     */
    @Override
    public void putPurchasedStatusRbts(IPurchasedRbtList list) {
        try {
            super.putPurchasedStatusRbts(list);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (list != null){
                mSerializer.writePurchasedRbtList(list, json);
            }
            mPurchasedStatusRbtCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load for purchased UGC RBTs from their preference.
     */
    @Override
    public IPurchasedRbtList getPurchasedUgcRbts() {
        if (super.getPurchasedUgcRbts() == null) {
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mPurchasedUgcRbtCachePreference.getValue());
                super.putPurchasedUgcRbts(mSerializer.readPurchasedRbtList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getPurchasedUgcRbts();
    }

    /**
     * Write-through for purchased UGC RBTs.
     */
    @Override
    public void putPurchasedUgcRbts(IPurchasedRbtList list) {
        try {
            super.putPurchasedUgcRbts(list);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (list != null){
                mSerializer.writePurchasedRbtList(list, json);
            }
            mPurchasedUgcRbtCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load for purchased jukebox RBTs from their preference.
     */
    @Override
    public IPurchasedRbtList getPurchasedJukeboxRbts() {
        if (super.getPurchasedJukeboxRbts() == null) {
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mPurchasedJukeboxRbtCachePreference.getValue());
                super.putPurchasedJukeboxRbts(mSerializer.readPurchasedRbtList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getPurchasedJukeboxRbts();
    }

    /**
     * Write-through for purchased jukebox RBTs.
     */
    @Override
    public void putPurchasedJukeboxRbts(IPurchasedRbtList list) {
        try {
            super.putPurchasedJukeboxRbts(list);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (list != null){
                mSerializer.writePurchasedRbtList(list, json);
            }
            mPurchasedJukeboxRbtCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Music categories go through writeCategoryList, the same call status categories use, but are
     * kept in a separate preference.
     */
    @Override
    public void putMusicCategories(ICategoryList musicCategoryList) {
        try {
            super.putMusicCategories(musicCategoryList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (musicCategoryList != null){
                mSerializer.writeCategoryList(musicCategoryList, json);
            }
            mMusicCategoryCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Write-through for status categories. It pairs with getStatusCategories, which reads the same
     * preference.
     */
    @Override
    public void putStatusCategories(ICategoryList statusCategoryList) {
        try {
            super.putStatusCategories(statusCategoryList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (statusCategoryList != null){
                mSerializer.writeCategoryList(statusCategoryList, json);
            }
            mStatusCategoryCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads top music from disk only while the base list is null. Once the base holds a value, the
     * preference is no longer consulted.
     */
    @Override
    public IRbtProductList getTopMusics() {
        if (super.getTopMusics() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mTopMusicCachePreference.getValue());
                super.putTopMusics(mSerializer.readRbtProductList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getTopMusics();
    }

    /**
     * Lazy load of the new-music list with the product-list reader.
     */
    @Override
    public IRbtProductList getNewMusics() {
        if (super.getNewMusics() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mNewMusicCachePreference.getValue());
                super.putNewMusics(mSerializer.readRbtProductList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getNewMusics();
    }

    /**
     * Lazy load of the free status list with the same reader as the music lists.
     */
    @Override
    public IRbtProductList getFreeStatus() {
        if (super.getFreeStatus() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mFreeStatusCachePreference.getValue());
                super.putFreeStatus(mSerializer.readRbtProductList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getFreeStatus();
    }

    /**
     * Lazy load of banners. The result goes to the base through super.putBanners, so nothing is
     * written back.
     */
    @Override
    public IBannerList getBanners() {
        if (super.getBanners() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mBannerCachePreference.getValue());
                super.putBanners(mSerializer.readBannerList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getBanners();
    }

    /**
     * Lazy load of music categories from their indexed JSON text.
     */
    @Override
    public ICategoryList getMusicCategories() {
        if (super.getMusicCategories() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mMusicCategoryCachePreference.getValue());
                super.putMusicCategories(mSerializer.readCategoryList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getMusicCategories();
    }

    /**
     * Lazy load of status categories from their indexed JSON text.
     */
    @Override
    public ICategoryList getStatusCategories() {
        if (super.getStatusCategories() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mStatusCategoryCachePreference.getValue());
                super.putStatusCategories(mSerializer.readCategoryList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getStatusCategories();
    }

    /**
     * Lazy load of recommended people, decoded by readPeopleList.
     */
    @Override
    public IPeopleList getRecommendedPeoples() {
        if (super.getRecommendedPeoples() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mRecommendedPeopleCachePreference.getValue());
                super.putRecommendedPeoples(mSerializer.readPeopleList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getRecommendedPeoples();
    }

    /**
     * Write-through for recommended people. If writePeopleList throws, the base has the new list
     * but the preference keeps the old text.
     */
    @Override
    public void putRecommendedPeoples(IPeopleList recommendedPeoples) {
        try {
            super.putRecommendedPeoples(recommendedPeoples);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (recommendedPeoples != null){
                mSerializer.writePeopleList(recommendedPeoples, json);
            }
            mRecommendedPeopleCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of credit products from their indexed JSON text.
     */
    @Override
    public ICreditProductList getCreditProducts() {
        if (super.getCreditProducts() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mCreditProductCachePreference.getValue());
                super.putCreditProducts(mSerializer.readCreditProductList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getCreditProducts();
    }

    /**
     * Write-through for credit products.
     */
    @Override
    public void putCreditProducts(ICreditProductList creditProductList) {
        try {
            super.putCreditProducts(creditProductList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (creditProductList != null){
                mSerializer.writeCreditProductList(creditProductList, json);
            }
            mCreditProductCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of the studio background music list.
     */
    @Override
    public IStudioBackgroundMusicList getStudioBackgroundMusicList() {
        if (super.getStudioBackgroundMusicList() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mStudioBackgroundMusicCachePreference.getValue());
                super.putStudioBackgroundMusicList(mSerializer.readStudioBackgroundMusicList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getStudioBackgroundMusicList();
    }

    /**
     * Write-through for the studio background music list.
     */
    @Override
    public void putStudioBackgroundMusicList(IStudioBackgroundMusicList studioBackgroundMusicList) {
        try {
            super.putStudioBackgroundMusicList(studioBackgroundMusicList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (studioBackgroundMusicList != null){
                mSerializer.writeStudioBackgroundMusicList(studioBackgroundMusicList, json);
            }
            mStudioBackgroundMusicCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Lazy load of holidays. The base value set here is returned by every later call until it is
     * replaced.
     */
    @Override
    public IHolidayList getHolidays() {
        if (super.getHolidays() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mHolidayCachePreference.getValue());
                super.putHolidays(mSerializer.readHolidayList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getHolidays();
    }

    /**
     * Write-through for holidays.
     */
    @Override
    public void putHolidays(IHolidayList holidayList) {
        try {
            super.putHolidays(holidayList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (holidayList != null){
                mSerializer.writeHolidayList(holidayList, json);
            }
            mHolidayCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of avatars from their indexed JSON text.
     */
    @Override
    public IAvatarList getAvatars() {
        if (super.getAvatars() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mAvatarCachePreference.getValue());
                super.putAvatars(mSerializer.readAvatarList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getAvatars();
    }

    /**
     * Write-through for avatars.
     */
    @Override
    public void putAvatars(IAvatarList avatarList) {
        try {
            super.putAvatars(avatarList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (avatarList != null){
                mSerializer.writeAvatarList(avatarList, json);
            }
            mAvatarCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other getters, this reloads the preference into the base on every call, even when
     * the base already holds a value. What is on disk therefore always wins.
     */
    @Override
    public String getTopOneImageUrl() {
        try {
            // The raw preference string is handed straight to the base class. It is not parsed as
            // JSON, because putTopOneImageUrl stores the URL unwrapped.
            super.putTopOneImageUrl(mTopOneImageUrlCachePreference.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.getTopOneImageUrl();
    }

    /**
     * Stores the URL as given in both places. No serializer is involved.
     */
    @Override
    public void putTopOneImageUrl(String topOneImageUrl) {
        try {
            super.putTopOneImageUrl(topOneImageUrl);

            mTopOneImageUrlCachePreference.setValue(topOneImageUrl);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of the account from structured JSON. Only this getter checks the parse result for
     * null before decoding.
     */
    @Override
    public IAccount getAccount() {
        if (super.getAccount() == null){
            try {
                StructuredStorageJSON jsonObject = StructuredStorageJSON.createFromString(mAccountCachePreference.getValue());
                // When createFromString yields null, the serializer is skipped and the base
                // account stays null.
                if (jsonObject != null){
                    super.putAccount(mSerializer.readAccount(jsonObject));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return super.getAccount();
    }

    /**
     * Write-through for the account. A null account stores an empty structured container, and
     * removePersonalInfoCache is what actually removes the key.
     */
    @Override
    public void putAccount(IAccount account) {
        try {
            super.putAccount(account);

            StructuredStorageJSON json = new StructuredStorageJSON();
            if (account != null){
                mSerializer.writeAccount(account, json);
            }
            mAccountCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the single IRbt held in the system default RBT preference when the base value is null.
     */
    @Override
    public IRbt getRingRingRing() {
        if (super.getRingRingRing() == null){
            try {
                StructuredStorageJSON jsonObject = StructuredStorageJSON.createFromString(mSystemDefaultRbtCachePreference.getValue());
                super.putRingRingRing(mSerializer.readRbt(jsonObject));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return super.getRingRingRing();
    }

    /**
     * Serializes one IRbt into a structured container and writes it to the system default RBT
     * preference.
     */
    @Override
    public void putRingRingRing(IRbt ringRingRing) {
        try {
            super.putRingRingRing(ringRingRing);

            StructuredStorageJSON json = new StructuredStorageJSON();
            if (ringRingRing != null){
                mSerializer.writeRbt(ringRingRing, json);
            }
            mSystemDefaultRbtCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of the status list from indexed JSON.
     */
    @Override
    public IStatusList getStatusList() {
        if (super.getStatusList() == null) {
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mStatusCachePreference.getValue());
                super.putStatusList(mSerializer.readStatusList(json));
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }

        return super.getStatusList();
    }

    /**
     * Lazy load of the calendar status list. It uses its own reader and preference, separate from
     * the plain status list.
     */
    @Override
    public ICalendarStatusList getCalendarStatusList() {
        if (super.getCalendarStatusList() == null) {
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mCalendarStatusCachePreference.getValue());
                super.putCalendarStatusList(mSerializer.readCalendarStatusList(json));
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }

        return super.getCalendarStatusList();
    }

    /**
     * Lazy load of the recurring status list.
     */
    @Override
    public IRecurringStatusList getRecurringStatusList() {
        if (super.getRecurringStatusList() == null) {
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mRecurringStatusCachePreference.getValue());
                super.putRecurringStatusList(mSerializer.readRecurringStatusList(json));
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }

        return super.getRecurringStatusList();
    }

    /**
     * Lazy load of the location status list.
     */
    @Override
    public ILocationStatusList getLocationStatusList() {
        if (super.getLocationStatusList() == null) {
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mLocationStatusCachePreference.getValue());
                super.putLocationStatusList(mSerializer.readLocationStatusList(json));
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }

        return super.getLocationStatusList();
    }


    /**
     * Write-through for the plain status list. getStatusList reads it back with readStatusList.
     */
    @Override
    public void putStatusList(IStatusList statusList) {
        try {
            super.putStatusList(statusList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (statusList != null){
                mSerializer.writeStatusList(statusList, json);
            }
            mStatusCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Write-through for the calendar status list, using writeCalendarStatusList to match the
     * calendar reader.
     */
    @Override
    public void putCalendarStatusList(ICalendarStatusList statusList) {
        try {
            super.putCalendarStatusList(statusList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (statusList != null){
                mSerializer.writeCalendarStatusList(statusList, json);
            }
            mCalendarStatusCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Write-through for the recurring status list.
     */
    @Override
    public void putRecurringStatusList(IRecurringStatusList statusList) {
        try {
            super.putRecurringStatusList(statusList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (statusList != null){
                mSerializer.writeRecurringStatusList(statusList, json);
            }
            mRecurringStatusCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Write-through for the location status list.
     */
    @Override
    public void putLocationStatusList(ILocationStatusList statusList) {
        try {
            super.putLocationStatusList(statusList);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (statusList != null){
                mSerializer.writeLocationStatusList(statusList, json);
            }
            mLocationStatusCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of the active status, a single object held as structured JSON.
     */
    @Override
    public IActiveStatus getActiveStatus() {
        if (super.getActiveStatus() == null) {
            try {
                StructuredStorageJSON jsonObject = StructuredStorageJSON.createFromString(mActiveStatusCachePreference.getValue());
                super.putActiveStatus(mSerializer.readActiveStatus(jsonObject));
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }

        return super.getActiveStatus();
    }

    /**
     * Write-through for the active status into a structured container.
     */
    @Override
    public void putActiveStatus(IActiveStatus activeStatus) {
        try {
            super.putActiveStatus(activeStatus);

            StructuredStorageJSON json = new StructuredStorageJSON();
            if (activeStatus != null){
                mSerializer.writeActiveStatus(activeStatus, json);
            }
            mActiveStatusCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of the latest app version from structured JSON.
     */
    @Override
    public LatestAppVersion getLatestAppVersion() {
        if (super.getLatestAppVersion() == null) {
            try {
                StructuredStorageJSON json = StructuredStorageJSON.createFromString(mLatestAppVersionCachePreference.getValue());
                super.putLatestAppVersion(mSerializer.readLatestAppVersion(json));
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }

        return super.getLatestAppVersion();
    }

    /**
     * Write-through for the latest app version.
     */
    @Override
    public void putLatestAppVersion(LatestAppVersion latestAppVersion) {
        try {
            super.putLatestAppVersion(latestAppVersion);

            StructuredStorageJSON json = new StructuredStorageJSON();
            if (latestAppVersion != null){
                mSerializer.writeLatestAppVersion(latestAppVersion, json);
            }
            mLatestAppVersionCachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears personal data: whatever the base class drops, plus only the account and slot
     * preferences. Every other preference keeps its stored text.
     */
    @Override
    public void removePersonalInfoCache() {
        UiUtils.log("DataCacheUsingPreference", "removePersonalInfoCache()");
        // The base is cleared before the preference keys are removed.
        super.removePersonalInfoCache();
        // Removing the keys means the next getAccount or getSlots finds the base value (if the
        // base dropped it) and no preference text to load from.
        mAccountCachePreference.remove();
        mSlotCachePreference.remove();
    }

    /**
     * Lazy load of the group list. It must be parsed as StructuredStorageJSON, because
     * putGroupList writes that container type.
     */
    @Override
    public List<IGroup> getGroup() {
        if (super.getGroup() == null){
            try {
                StructuredStorageJSON json = StructuredStorageJSON.createFromString(mGroupInfoPreference.getValue());
                // Uses super.putGroupList, so the loaded list is not written back to the
                // preference.
                super.putGroupList(mSerializer.readGroupList(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getGroup();
    }

    /**
     * Write-through for the group list, serialized into a structured container. A null list stores
     * an empty one.
     */
    @Override
    public void putGroupList(List<IGroup> groupList) {
        try {
            super.putGroupList(groupList);

            StructuredStorageJSON json = new StructuredStorageJSON();
            if (groupList != null){
                mSerializer.writeGroupList(groupList, json);
            }
            mGroupInfoPreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Write-through for the 4by2 widget order IDs as an indexed container. The list's order is
     * whatever writeWidgetOrderFor4by2 records.
     */
    @Override
    public void putWidgetOrderFor4by2(List<Integer> widgetOrderIds) {
        try {
            super.putWidgetOrderFor4by2(widgetOrderIds);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (widgetOrderIds != null){
                mSerializer.writeWidgetOrderFor4by2(widgetOrderIds, json);
            }
            mWidgetOrderFor4by2CachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of the 4by2 widget order. Its reader must match the writer used in
     * putWidgetOrderFor4by2.
     */
    @Override
    public List<Integer> getWidgetOrderFor4by2() {
        if (super.getWidgetOrderFor4by2() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mWidgetOrderFor4by2CachePreference.getValue());
                super.putWidgetOrderFor4by2(mSerializer.readWidgetOrderFor4by2(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getWidgetOrderFor4by2();
    }

    /**
     * Write-through for the 4by3 widget order IDs, kept in a separate preference from 4by2.
     */
    @Override
    public void putWidgetOrderFor4by3(List<Integer> widgetOrderIds) {
        try {
            super.putWidgetOrderFor4by3(widgetOrderIds);

            IndexedStorageJSON json = new IndexedStorageJSON();
            if (widgetOrderIds != null){
                mSerializer.writeWidgetOrderFor4by3(widgetOrderIds, json);
            }
            mWidgetOrderFor4by3CachePreference.setValue(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lazy load of the 4by3 widget order. If parsing fails, the base stays null and null is
     * returned.
     */
    @Override
    public List<Integer> getWidgetOrderFor4by3() {
        if (super.getWidgetOrderFor4by3() == null){
            try {
                IndexedStorageJSON json = IndexedStorageJSON.createFromString(mWidgetOrderFor4by3CachePreference.getValue());
                super.putWidgetOrderFor4by3(mSerializer.readWidgetOrderFor4by3(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.getWidgetOrderFor4by3();
    }
}
