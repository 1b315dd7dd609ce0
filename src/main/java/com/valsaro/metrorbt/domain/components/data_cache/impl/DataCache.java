/*
 * Keeps the app's cached data in plain fields behind the IDataCache interfaces: each put method
 * stores the given reference and the matching get method hands that same reference back, with no
 * copying or checks. copy fills most fields from another cache by storing clones of its values,
 * and removePersonalInfoCache drops the account and slot list. Fields start as null, except the
 * top image URL, which starts as an empty string. They stay that way until a put call or a copy
 * sets them, so callers of the getters must handle null. No getter or setter depends on another,
 * so they may be called in any order.
 */
package com.valsaro.metrorbt.domain.components.data_cache.impl;

import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.LatestAppVersion;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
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
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.List;

public class DataCache implements IDataCache
{
    /**
     * Reset to null by removePersonalInfoCache together with mSlots, and replaced by a clone or by
     * null during copy.
     */
    private IAccount mAccount = null;

    private ISlot mSlotForOthers = null;

    /**
     * The other field that removePersonalInfoCache clears; the single slot held in mSlotForOthers
     * is not cleared by it.
     */
    private ISlotList mSlots = null;

    private IStatusList mStatusList = null;

    /**
     * Has no copy helper, unlike the recurring and location status lists, so copy leaves this
     * cache's own value in place.
     */
    private ICalendarStatusList mCalendarStatusList;

    /**
     * Has no explicit initializer, but as an object field it still starts as null, the same as the
     * fields written with = null.
     */
    private IRecurringStatusList mRecurringStatusList;

    private ILocationStatusList mLocationStatusList;

    private IActiveStatus mActiveStatus = null;

    private IPeopleList mRecommendedPeoples = null;

    private IRbtProductList mTopMusics = null;

    private IRbtProductList mNewMusics = null;

    private IRbtProductList mFreeStatus = null;

    private IBannerList mBanners = null;

    private IBillingPlanList mBillingPlans = null;

    private ICreditProductList mCreditProducts = null;

    private IStudioBackgroundMusicList mStudioBackgroundMusic = null;

    /**
     * Purchased items are kept in four separate lists by kind, and copyPurchasedRbts refreshes all
     * four of them together.
     */
    private IPurchasedRbtList mPurchasedMusicRbts;

    private IPurchasedRbtList mPurchasedStatusRbts;

    private IPurchasedRbtList mPurchasedUgcRbts;

    private IPurchasedRbtList mPurchasedJukeboxRbts;

    private IHolidayList mHolidays = null;

    private IAvatarList mAvatars = null;

    private ICategoryList mMusicCategories = null;

    private ICategoryList mStatusCategories = null;

    private IRbt mRingRingRing = null;

    /**
     * Starts as an empty string rather than null, so getTopOneImageUrl returns non-null until a
     * null is put in or copied from a source that holds null.
     */
    private String mTopOneImageUrl = "";

    /**
     * After copy this is not null even when the source held null, because copyLatestAppVersion
     * stores a value from LatestAppVersion.create in that case.
     */
    private LatestAppVersion mLatestAppVersion = null;

    /**
     * The widget orders, like mGroupListInfo, are not touched by copy or removePersonalInfoCache,
     * so they change only through their own put methods.
     */
    private List<Integer> mWidgetOrderFor4by2 = null;

    private List<Integer> mWidgetOrderFor4by3 = null;

    private List<IGroup> mGroupListInfo = null;

    /**
     * Stores the caller's reference as is, so later changes the caller makes to that list also
     * show through getSlots.
     */
    public void putSlots(ISlotList mSlots) {
        this.mSlots = mSlots;
    }

    public ISlotList getSlots() {
        return mSlots;
    }

    public void putSlotForOthers(ISlot mSlotForOthers) {
        this.mSlotForOthers = mSlotForOthers;
    }

    public ISlot getSlotForOthers() {
        return mSlotForOthers;
    }

    public void putTopMusics(IRbtProductList mTopMusics) {
        this.mTopMusics = mTopMusics;
    }

    public void putNewMusics(IRbtProductList mNewMusics) {
        this.mNewMusics = mNewMusics;
    }

    public void putFreeStatus(IRbtProductList mFreeStatus) {
        this.mFreeStatus = mFreeStatus;
    }

    public void putBanners(IBannerList mBanners) {
        this.mBanners = mBanners;
    }

    public IPurchasedRbtList getPurchasedMusicRbts() {
        return mPurchasedMusicRbts;
    }

    public void putPurchasedMusicRbts(IPurchasedRbtList mPurchasedMusicRbts) {
        this.mPurchasedMusicRbts = mPurchasedMusicRbts;
    }

    public IPurchasedRbtList getPurchasedStatusRbts() {
        return mPurchasedStatusRbts;
    }

    public void putPurchasedStatusRbts(IPurchasedRbtList mPurchasedStatusRbts) {
        this.mPurchasedStatusRbts = mPurchasedStatusRbts;
    }

    public IPurchasedRbtList getPurchasedUgcRbts() {
        return mPurchasedUgcRbts;
    }

    public void putPurchasedUgcRbts(IPurchasedRbtList mPurchasedUgcRbts) {
        this.mPurchasedUgcRbts = mPurchasedUgcRbts;
    }

    public IPurchasedRbtList getPurchasedJukeboxRbts() {
        return mPurchasedJukeboxRbts;
    }

    public void putPurchasedJukeboxRbts(IPurchasedRbtList mPurchasedJukeboxRbts) {
        this.mPurchasedJukeboxRbts = mPurchasedJukeboxRbts;
    }

    public void putMusicCategories(ICategoryList mMusicCategories) {
        this.mMusicCategories = mMusicCategories;
    }

    public void putStatusCategories(ICategoryList mStatusCategories) {
        this.mStatusCategories = mStatusCategories;
    }

    public IRbtProductList getTopMusics() {
        return mTopMusics;
    }

    public IRbtProductList getNewMusics() {
        return mNewMusics;
    }

    public IRbtProductList getFreeStatus() {
        return mFreeStatus;
    }

    public IBannerList getBanners() {
        return mBanners;
    }

    public ICategoryList getMusicCategories() {
        return mMusicCategories;
    }

    public ICategoryList getStatusCategories() {
        return mStatusCategories;
    }

    public IPeopleList getRecommendedPeoples() {
        return mRecommendedPeoples;
    }

    /**
     * The list is kept by reference, not copied, so a caller that edits it afterwards also changes
     * what getWidgetOrderFor4by2 returns.
     */
    public void putWidgetOrderFor4by2(List<Integer> mWidgetOrderFor4by2) {
        this.mWidgetOrderFor4by2 = mWidgetOrderFor4by2;
    }

    public List<Integer> getWidgetOrderFor4by2() {
        return mWidgetOrderFor4by2;
    }

    public void putWidgetOrderFor4by3(List<Integer> mWidgetOrderFor4by3) {
        this.mWidgetOrderFor4by3 = mWidgetOrderFor4by3;
    }

    public List<Integer> getWidgetOrderFor4by3() {
        return mWidgetOrderFor4by3;
    }

    public void putRecommendedPeoples(IPeopleList mRecommendedPeoples) {
        this.mRecommendedPeoples = mRecommendedPeoples;
    }

    public ICreditProductList getCreditProducts() {
        return mCreditProducts;
    }

    public void putCreditProducts(ICreditProductList mCreditProducts) {
        this.mCreditProducts = mCreditProducts;
    }

    public IStudioBackgroundMusicList getStudioBackgroundMusicList() {
        return mStudioBackgroundMusic;
    }

    public void putStudioBackgroundMusicList(IStudioBackgroundMusicList studioBackgroundMusic) {
        this.mStudioBackgroundMusic = studioBackgroundMusic;
    }

    public IHolidayList getHolidays() {
        return mHolidays;
    }

    public void putHolidays(IHolidayList mHolidays) {
        this.mHolidays = mHolidays;
    }

    public IAvatarList getAvatars() {
        return mAvatars;
    }

    public void putAvatars(IAvatarList mAvatars) {
        this.mAvatars = mAvatars;
    }

    public String getTopOneImageUrl() {
        return mTopOneImageUrl;
    }

    /**
     * Accepts null, which replaces the empty-string default; copyTopOneImageUrl can pass null here
     * when the source cache holds null.
     */
    public void putTopOneImageUrl(String mTopOneImageUrl) {
        this.mTopOneImageUrl = mTopOneImageUrl;
    }

    @Override
    public IAccount getAccount() {
        return mAccount;
    }

    /**
     * Also reached through IDataCacheCommon; copyAccount calls it with a clone, and
     * removePersonalInfoCache sets the field back to null directly.
     */
    @Override
    public void putAccount(IAccount mAccount) {
        this.mAccount = mAccount;
    }

    public LatestAppVersion getLatestAppVersion() {
        return mLatestAppVersion;
    }

    public void putLatestAppVersion(LatestAppVersion mLatestAppVersion) {
        this.mLatestAppVersion = mLatestAppVersion;
    }

    @Override
    public IRbt getRingRingRing() { return mRingRingRing; }

    @Override
    public void putRingRingRing(IRbt ringRingRing) { mRingRingRing = ringRingRing;}

    @Override
    public IStatusList getStatusList() {
        return mStatusList;
    }

    @Override
    public ICalendarStatusList getCalendarStatusList() {
        return mCalendarStatusList;
    }

    @Override
    public IRecurringStatusList getRecurringStatusList() {
        return mRecurringStatusList;
    }

    @Override
    public ILocationStatusList getLocationStatusList() {
        return mLocationStatusList;
    }

    @Override
    public void putStatusList(IStatusList statusList) {
        this.mStatusList = statusList;
    }

    @Override
    public void putCalendarStatusList(ICalendarStatusList calendarStatusList) {
        this.mCalendarStatusList = calendarStatusList;
    }

    @Override
    public void putRecurringStatusList(IRecurringStatusList recurringStatusList) {
        this.mRecurringStatusList = recurringStatusList;
    }

    @Override
    public void putLocationStatusList(ILocationStatusList locationStatusList) {
        this.mLocationStatusList = locationStatusList;
    }

    public IActiveStatus getActiveStatus() {
        return mActiveStatus;
    }

    public void putActiveStatus(IActiveStatus mActiveStatus) {
        this.mActiveStatus = mActiveStatus;
    }

    /**
     * Given null, returns false at once and changes nothing. Otherwise every listed field is
     * overwritten, with null stored wherever the source holds null, and the result is true. For
     * example, if the source has banners but no holidays, this cache ends up with a clone of those
     * banners and null holidays, whatever it held before. Passing this cache itself swaps each
     * copied field for a clone of its own value. Each helper reads one getter and calls one
     * setter, so their order does not change the result.
     */
    @Override
    public boolean copy(IDataCache cache) {
        if (null == cache) {
            return false;
        }
        copySlotForOthers(cache);
        copySlots(cache);
        // The calendar status list is not copied here, so it keeps its earlier value after copy.
        copyStatusList(cache);
        copyRecurringStatusList(cache);
        copyLocationStatusList(cache);
        copyRecommendedPeoples(cache);
        copyTopMusics(cache);
        copyNewMusics(cache);
        copyFreeStatus(cache);
        copyBanners(cache);
        copyCreditProducts(cache);
        copyStudioBackgroundMusicList(cache);
        // A single call covers all four purchased lists: music, status, UGC and jukebox.
        copyPurchasedRbts(cache);
        copyHolidays(cache);
        copyAvatars(cache);
        copyActiveStatus(cache);
        copyMusicCategories(cache);
        copyStatusCategories(cache);
        // If the source had run removePersonalInfoCache, its account and slots are null, and
        // copyAccount and copySlots then null them out here as well.
        copyAccount(cache);
        copyRingRingRing(cache);
        // Passes the same String through without cloning; Java strings are immutable, so sharing
        // the reference cannot let one cache change the other.
        copyTopOneImageUrl(cache);
        // Runs last, but it depends on no other field, so its place in the sequence does not
        // matter.
        copyLatestAppVersion(cache);
        return true;
    }

    /**
     * Clears only the account and the slot list. The single slot for others, the purchased lists,
     * statuses, groups and all other fields stay as they were.
     */
    @Override
    public void removePersonalInfoCache() {
        UiUtils.log("DataCache", "removePersonalInfoCache()");

        mAccount = null;
        mSlots = null;
    }

    // Copy helpers: each stores a clone of the other cache's value, or null
    private void copySlotForOthers(IDataCache cache) {
        // Each helper goes through the public setter instead of assigning the field, so copy
        // stores values the same way outside callers do.
        ISlot slotForOthers = cache.getSlotForOthers();
        putSlotForOthers(null != slotForOthers ? slotForOthers.clone() : null);
    }

    private void copySlots(IDataCache cache) {
        ISlotList slots = cache.getSlots();
        putSlots(null != slots ? slots.clone() : null);
    }

    private void copyStatusList(IDataCache cache) {
        IStatusList status = cache.getStatusList();
        putStatusList(null != status ? status.clone() : null);
    }

    private void copyRecurringStatusList(IDataCache cache) {
        IRecurringStatusList recurringStatus = cache.getRecurringStatusList();
        putRecurringStatusList(null != recurringStatus ? recurringStatus.clone() : null);
    }

    private void copyLocationStatusList(IDataCache cache) {
        ILocationStatusList locationStatus = cache.getLocationStatusList();
        putLocationStatusList(null != locationStatus ? locationStatus.clone() : null);
    }

    private void copyRecommendedPeoples(IDataCache cache) {
        IPeopleList recommendedPeoples = cache.getRecommendedPeoples();
        putRecommendedPeoples(null != recommendedPeoples ? recommendedPeoples.clone() : null);
    }

    private void copyTopMusics(IDataCache cache) {
        IRbtProductList dataCacheTopMusics = cache.getTopMusics();
        putTopMusics(null != dataCacheTopMusics ? dataCacheTopMusics.clone() : null);
    }

    private void copyNewMusics(IDataCache cache) {
        IRbtProductList dataCacheNewMusics = cache.getNewMusics();
        putNewMusics(null != dataCacheNewMusics ? dataCacheNewMusics.clone() : null);
    }

    private void copyFreeStatus(IDataCache cache) {
        IRbtProductList dataCacheFreeStatus = cache.getFreeStatus();
        putFreeStatus(null != dataCacheFreeStatus ? dataCacheFreeStatus.clone() : null);
    }

    private void copyBanners(IDataCache cache) {
        IBannerList banners = cache.getBanners();
        putBanners(null != banners ? banners.clone() : null);
    }

    private void copyCreditProducts(IDataCache cache) {
        ICreditProductList creditProducts = cache.getCreditProducts();
        putCreditProducts(null != creditProducts ? creditProducts.clone() : null);
    }

    private void copyStudioBackgroundMusicList(IDataCache cache) {
        IStudioBackgroundMusicList studioMusicList = cache.getStudioBackgroundMusicList();
        putStudioBackgroundMusicList(null != studioMusicList ? studioMusicList.clone() : null);
    }

    /**
     * One local variable is reused for all four kinds. Each read is paired with the setter of the
     * same kind, so a list never lands under a different kind.
     */
    private void copyPurchasedRbts(IDataCache cache) {
        IPurchasedRbtList purchasedRbtList = cache.getPurchasedMusicRbts();
        putPurchasedMusicRbts(null != purchasedRbtList ? purchasedRbtList.clone() : null);

        purchasedRbtList = cache.getPurchasedStatusRbts();
        putPurchasedStatusRbts(null != purchasedRbtList ? purchasedRbtList.clone() : null);

        purchasedRbtList = cache.getPurchasedUgcRbts();
        putPurchasedUgcRbts(null != purchasedRbtList ? purchasedRbtList.clone() : null);

        purchasedRbtList = cache.getPurchasedJukeboxRbts();
        putPurchasedJukeboxRbts(null != purchasedRbtList ? purchasedRbtList.clone() : null);
    }

    private void copyHolidays(IDataCache cache) {
        IHolidayList holidays = cache.getHolidays();
        putHolidays(null != holidays ? holidays.clone() : null);
    }

    private void copyAvatars(IDataCache cache) {
        IAvatarList avatars = cache.getAvatars();
        putAvatars(null != avatars ? avatars.clone() : null);
    }

    private void copyActiveStatus(IDataCache cache) {
        IActiveStatus activeStatus = cache.getActiveStatus();
        putActiveStatus(null != activeStatus ? activeStatus.clone() : null);
    }

    private void copyMusicCategories(IDataCache cache) {
        ICategoryList musicCategories = cache.getMusicCategories();
        putMusicCategories(null != musicCategories ? musicCategories.clone() : null);
    }

    private void copyStatusCategories(IDataCache cache) {
        ICategoryList statusCategories = cache.getStatusCategories();
        putStatusCategories(null != statusCategories ? statusCategories.clone() : null);
    }

    private void copyAccount(IDataCache cache) {
        IAccount account = cache.getAccount();
        putAccount(null != account ? account.clone() : null);
    }

    private void copyRingRingRing(IDataCache cache) {
        IRbt ringRingRing = cache.getRingRingRing();
        putRingRingRing(null != ringRingRing ? ringRingRing.clone() : null);
    }

    /**
     * Needs no null check because nothing is called on the value; a null source is stored as null.
     */
    private void copyTopOneImageUrl(IDataCache cache) {
        putTopOneImageUrl(cache.getTopOneImageUrl());
    }

    private void copyLatestAppVersion(IDataCache cache) {
        LatestAppVersion latestAppVersion = cache.getLatestAppVersion();
        // Unlike the other helpers, a null source value is not stored as null but replaced with a
        // new value from LatestAppVersion.create.
        putLatestAppVersion(null != latestAppVersion ? latestAppVersion.clone() : LatestAppVersion.create("", 0));
    }

    /**
     * Returns the stored list itself, or null if putGroupList was never called; copy never carries
     * groups over from another cache.
     */
    @Override
    public List<IGroup> getGroup() {
        return mGroupListInfo;
    }

    @Override
    public void putGroupList(List<IGroup> groupListInfo) {
        // Keeps the caller's list by reference, so later edits to it show through getGroup.
        mGroupListInfo = groupListInfo;
    }

}
