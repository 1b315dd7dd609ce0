/*
 * Reads a structured service-info response and spreads its parts into the data cache, then stores
 * today's date as the last cache date. process() handles the sections in a fixed order: the server
 * timestamp goes into app preferences, then the latest app version, generic info, store info and
 * user info. Each section is turned into model objects through the serializer and stored through
 * the cache. The order matters: generic info caches the RingRingRing tone before the slot profile
 * compares the default tone against it, and the status lists are cached before the active status
 * is resolved from them. Each section and most subsections catch their own exceptions and print
 * the stack trace, so one malformed part is skipped while the rest are still cached.
 */
package com.valsaro.metrorbt.domain.components.data_processor.impl;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.LatestAppVersion;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.components.data_processor.IServiceInfoProcessor;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.resource.ImageSourceFromResource;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.domain.model.category.ICategoryList;
import com.valsaro.metrorbt.domain.model.category.impl.CategoryList;
import com.valsaro.metrorbt.domain.model.credit.ICreditProductList;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.people.impl.People;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.rbt.impl.PurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.slot.impl.Slot;
import com.valsaro.metrorbt.domain.model.slot.impl.SlotList;
import com.valsaro.metrorbt.domain.model.status.ICalendarStatusList;
import com.valsaro.metrorbt.domain.model.status.ILocationStatusList;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.ActiveStatus;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusicList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Instances come only from create(), which rejects null dependencies. The four fields are assigned
 * once in the constructor and shared by every reader method.
 */
public class ServiceInfoProcessor implements IServiceInfoProcessor {
    private static final String TAG = ServiceInfoProcessor.class.getSimpleName();

    /**
     * Key names for the structured storage, nested the same way the response nests its objects. A
     * key is only looked up inside the structure its enclosing class names, so equal strings in
     * different classes do not clash.
     */
    private static abstract class Fields{
        public static abstract class ServiceInfo{
            public static final String USER_INFO                    = "userInfo";
            public static final String STORE_INFO                   = "storeInfo";
            public static final String GENERIC_INFO                 = "genericInfo";
            public static final String LATEST_APP_VERSION           = "latestAppVersion";
            public static final String TIME_STAMP                   = "timestamp";
        }

        public static abstract class GenericInfo{
            public static final String CREDIT_LIST                  = "creditProductList";
            /**
             * Only the id of this tone is read from the response. Its title, type, icon and
             * preview URL are built locally in readAndCacheRingRingRingRbt.
             */
            public static final String RING_RING_RING_ID            = "traditionalToneId";
            public static final String AVATAR_IMAGE_LIST            = "peopleAvatarImageList";
            public static final String STUDIO_BACKGROUND_MUSIC_LIST = "studioBackgroundMusicList";
        }

        public static abstract class StoreInfo{
            public static final String TOP_MUSIC_PRODUCTS      = "topMusicProducts";
            public static final String NEW_MUSIC_PRODUCTS      = "newMusicProducts";
            public static final String FREE_STATUS_PRODUCTS    = "freeStatusProducts";
            public static final String MUSIC_CATEGORY          = "musicCategory";
            public static final String STATUS_CATEGORY         = "statusCategory";
            public static final String BANNER_LIST             = "musicBannerList";

            /**
             * TopMusicProducts, NewMusicProducts and FreeStatusProducts all use the same list key.
             * Each one is read from inside its own sub-structure (topMusicProducts,
             * newMusicProducts, freeStatusProducts), so the lookups do not collide.
             */
            public static abstract class TopMusicProducts{
                public static final String TOP_ONE_MUSIC_URL        = "imageUrl";
                public static final String TOP_MUSIC_LIST           = "toneProductList";
            }

            public static abstract class NewMusicProducts{
                public static final String NEW_MUSIC_LIST           = "toneProductList";
            }

            public static abstract class FreeStatusProducts{
                public static final String FREE_STATUS_LIST         = "toneProductList";
            }
        }

        public static abstract class UserInfo{
            public static final String ACCOUNT                      = "account";
            /**
             * This structure holds both the list of per-person slots and the flat settings that
             * readAndCacheSlotForOthers turns into the synthetic "OTHERS" slot.
             */
            public static final String SLOT_PROFILE                 = "peopleProfile";
            public static final String STATUS_PROFILE               = "statusProfile";
            public static final String MY_LIBRARY                   = "myLibrary";
            public static final String AUTO_HOLIDAY                 = "autoHoliday";
            public static final String GROUP_LIST                   = "groupList";

            public static abstract class AutoHoliday{
                public static final String HOLIDAY_LIST             = "holidayList";
            }
        }

        public static abstract class SlotProfile{
            public static final String SLOT_LIST                    = "peopleList";

            public static final String DEFAULT_TONE                 = "defaultTone";
            public static final String DEFAULT_TONE_LIST            = "defaultToneList";
            public static final String STATUS_TONE_LIST             = "statusToneList";
            public static final String UGC_TONE_LIST                = "ugcToneList";

            /**
             * If any of these three shuffle flags is true, readAndCacheSlotForOthers treats
             * shuffle as on. That stops the default tone from being added to the default tone
             * list.
             */
            public static final String SHUFFLE_ACTIVATED            = "shuffleActivated";
            public static final String SHUFFLE_STATUS_TONE_ACTIVATED= "shuffleStatusToneActivated";
            public static final String SHUFFLE_UGC_TONE_ACTIVATED   = "shuffleUgcToneActivated";

            /**
             * Each of these five flags is mapped to one StatusType in readAndCacheSlotForOthers:
             * plain status to Manual, then Drive, Location, Calendar and Recurring. The last key,
             * autoHolidayEnabled, goes to a separate setter.
             */
            public static final String STATUS_PLAY_ENABLED_FOR_OTHERS               = "statusPlayEnabled";
            public static final String DRIVE_STATUS_PLAY_ENABLED_OTHERS             = "driveStatusPlayEnabled";
            public static final String LOCATION_STATUS_PLAY_ENABLED_OTHERS          = "locationStatusPlayEnabled";
            public static final String CALENDAR_STATUS_PLAY_ENABLED_OTHERS          = "calendarStatusPlayEnabled";
            public static final String RECURRING_STATUS_PLAY_ENABLED_OTHERS         = "recurringStatusPlayEnabled";
            public static final String AUTO_HOLIDAY_ENABLED_FOR_OTHERS              = "autoHolidayEnabled";
        }

        public static abstract class StatusProfile{
            public static final String STATUS_LIST                  = "statusList";
            public static final String RECURRING_STATUS_LIST        = "recurringStatusList";

            public static final String ACTIVATED                    = "activated";
            /**
             * These three keys are read only when "activated" is true. Together they identify
             * which status is active, when it became active, and through which mechanism.
             */
            public static final String ACTIVATED_RBT_ID             = "activeStatusId";
            public static final String ACTIVATED_TIME               = "activatedTime";
            public static final String ACTIVATED_STATUS_TYPE        = "activeStatusType";
        }

        public static abstract class MyLibrary{
            public static final String MUSIC_LIBRARY                = "musicMyToneList";
            public static final String STATUS_LIBRARY               = "statusMyToneList";
            public static final String UGC_LIBRARY                  = "ugcMyToneList";
            public static final String JUKEBOX_LIBRARY              = "jukeboxMyToneList";
        }
    }

    /**
     * Date only, with no time part, in the default time zone. The stored last-cache value
     * therefore stays the same for every call made on the same local calendar day.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Returns null instead of throwing when any argument is null, so callers must check the
     * result. The title is checked on its own, but it leads to the same null result as the other
     * three.
     */
    public static ServiceInfoProcessor create(String traditionalRingRingTitle, IStringPreference lastCacheDatePreference, IDataCache dataCache, ISerializer serializer){
        if (traditionalRingRingTitle == null)
            return null;

        if (lastCacheDatePreference == null || dataCache == null || serializer == null)
            return null;

        return new ServiceInfoProcessor(traditionalRingRingTitle, lastCacheDatePreference, dataCache, serializer);
    }

    /**
     * Private so that every instance passes through create()'s null checks. The methods below rely
     * on these four references being non-null.
     */
    private ServiceInfoProcessor(String traditionalRingRingTitle, IStringPreference lastCacheDatePreference, IDataCache dataCache, ISerializer serializer){
        mRingRingRingTitle      = traditionalRingRingTitle;
        mLastCacheDatePreference=  lastCacheDatePreference;
        mCache                  =  dataCache;
        mSerializer             =  serializer;
    }

    @Override
    public void process(IStructuredStorage serviceInfoStorage) {
        if (serviceInfoStorage == null)
            return;

        readTimeStamp(serviceInfoStorage);
        readAndCacheLatestAppVersion(serviceInfoStorage);
        readAndCacheGenericInfo(serviceInfoStorage);
        readAndCacheStoreInfo(serviceInfoStorage);
        readAndCacheUserInfo(serviceInfoStorage);

        setLastCacheDateAsToday();
    }

    @Override
    public boolean needServiceInfo() {
        return true;
    }

    /**
     * Returns the string last written by setLastCacheDateAsToday, in DATE_FORMAT, or whatever the
     * preference holds before the first write.
     */
    private String getLastCacheDate(){
        return mLastCacheDatePreference.getValue();
    }

    private void setLastCacheDateAsToday(){
        String today = getTodayAsString();
        mLastCacheDatePreference.setValue(today);
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat keeps mutable state and is
     * not thread-safe. It uses the device's default time zone and locale.
     */
    private String getTodayAsString(){
        Date now = new Date();

        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        return formatter.format(now);
    }

    /**
     * Stores the server's time and the device's current time together, both in epoch milliseconds,
     * so later code has a pair taken at the same moment to compare. A missing key leaves both
     * preferences unchanged.
     */
    private void readTimeStamp(IStructuredStorage serviceInfo){
        try {
            if (!serviceInfo.isExist(Fields.ServiceInfo.TIME_STAMP))
                return;

            // If the serializer returns null here, time.getTime() throws before either preference
            // is set. The catch then leaves both old values in place.
            Date time = mSerializer.readDate(serviceInfo, Fields.ServiceInfo.TIME_STAMP);
            ListenAppConfig.Preference.SEVER_TIME_STAMP.setValue(time.getTime());
            ListenAppConfig.Preference.LOCAL_TIME_STAMP.setValue(new Date().getTime());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the latestAppVersion sub-structure only if it is present, so a response without it
     * keeps the version already in the cache.
     */
    private void readAndCacheLatestAppVersion(IStructuredStorage serviceInfo){
        try {
            if (!serviceInfo.isExist(Fields.ServiceInfo.LATEST_APP_VERSION))
                return;

            IStructuredStorage latestAppVersionStorage = serviceInfo.getStructure(Fields.ServiceInfo.LATEST_APP_VERSION);
            LatestAppVersion latestAppVersion = mSerializer.readLatestAppVersion(latestAppVersionStorage);

            mCache.putLatestAppVersion(latestAppVersion);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The four readers below each have their own try/catch. A failure in one, such as a malformed
     * credit list, still lets the avatar and studio music lists be cached. This section must run
     * before user info, because readAndCacheSlotForOthers reads the cached RingRingRing tone.
     */
    private void readAndCacheGenericInfo(IStructuredStorage serviceInfo){
        try {
            if (!serviceInfo.isExist(Fields.ServiceInfo.GENERIC_INFO))
                return;

            IStructuredStorage genericInfo = serviceInfo.getStructure(Fields.ServiceInfo.GENERIC_INFO);

            readAndCacheRingRingRingRbt(genericInfo);
            readAndCacheCreditProductList(genericInfo);
            readAndCacheAvatarList(genericInfo);
            readAndCacheStudioBackgroundMusicList(genericInfo);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the RingRingRing tone mostly from local data. It takes the id from the response, the
     * title given to create(), the Music type, an empty description and image URL, and a drawable
     * resource as its icon.
     */
    private void readAndCacheRingRingRingRbt(IStructuredStorage genericInfo){
        if (genericInfo == null)
            return;

        try{
            String id = genericInfo.getValueAsString(Fields.GenericInfo.RING_RING_RING_ID);
            RbtType type = RbtType.Music;
            String title = mRingRingRingTitle;
            String description = "";
            String imageUrl = "";
            // The preview URL depends on the default server address. If it equals the one
            // production API address, ignoring case, the production media file is used; any other
            // address gets the staging media file.
            String previewUrlPattern= ListenApp.instance().getDefaultServerAddress().equalsIgnoreCase("https://api.tones.example/tones-api")?
                                      "http://media.tones.example/web/9/000/000/000/001/01/900000000000101.mp3":
                                      "http://media.staging.tones.example/web/9/000/000/000/001/01/900000000000101.mp3";

            Rbt ringRingRing = Rbt.create(id, type, title, description, imageUrl, ImageSourceFromResource.create(R.drawable.icon_ring_ring), previewUrlPattern);

            // If this step fails, nothing is cached. readAndCacheSlotForOthers later calls getId()
            // on the cached tone, and a null there would abort the whole "OTHERS" slot.
            mCache.putRingRingRing(ringRingRing);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheCreditProductList(IStructuredStorage genericInfo){
        if (genericInfo == null)
            return;

        try{
            // There is no isExist check here. When the key is missing, getArrayStorage swallows
            // the error and returns null, so the serializer receives null and decides the outcome.
            IIndexedStorage creditProductListArray = getArrayStorage(genericInfo, Fields.GenericInfo.CREDIT_LIST);

            ICreditProductList creditProductList = mSerializer.readCreditProductList(creditProductListArray);
            mCache.putCreditProducts(creditProductList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheAvatarList(IStructuredStorage genericInfo){
        if (genericInfo == null)
            return;

        try{
            // Same pattern as the credit list: a missing avatar array reaches the serializer as
            // null instead of skipping the cache write.
            IIndexedStorage avatarListArray = getArrayStorage(genericInfo, Fields.GenericInfo.AVATAR_IMAGE_LIST);

            IAvatarList avatarList = mSerializer.readAvatarList(avatarListArray);
            mCache.putAvatars(avatarList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheStudioBackgroundMusicList(IStructuredStorage genericInfo){
        if (genericInfo == null)
            return;

        try{
            // Same pattern as the credit list: the array is passed to the serializer even when
            // getArrayStorage returned null.
            IIndexedStorage studioBackgroundMusicListArray = getArrayStorage(genericInfo, Fields.GenericInfo.STUDIO_BACKGROUND_MUSIC_LIST);

            IStudioBackgroundMusicList studioBackgroundMusicList = mSerializer.readStudioBackgroundMusicList(studioBackgroundMusicListArray);
            mCache.putStudioBackgroundMusicList(studioBackgroundMusicList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The six store readers are independent and each catches its own exceptions. Their order only
     * sets the order in which the cache receives the writes.
     */
    private void readAndCacheStoreInfo(IStructuredStorage serviceInfo){
        try {
            if (!serviceInfo.isExist(Fields.ServiceInfo.STORE_INFO))
                return;

            IStructuredStorage storeInfo = serviceInfo.getStructure(Fields.ServiceInfo.STORE_INFO);

            readAndCacheTopMusicInfo(storeInfo);
            readAndCacheNewMusicInfo(storeInfo);
            readAndCacheFreeStatusInfo(storeInfo);
            readAndCacheBannerInfo(storeInfo);
            readAndCacheMusicCategoryInfo(storeInfo);
            readAndCacheStatusCategoryInfo(storeInfo);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheTopMusicInfo(IStructuredStorage storeInfo){
        try {
            if (!storeInfo.isExist(Fields.StoreInfo.TOP_MUSIC_PRODUCTS))
                return;

            IStructuredStorage topMusicProducts = storeInfo.getStructure(Fields.StoreInfo.TOP_MUSIC_PRODUCTS);
            // The top image URL is cached before the list is read. If the top music list fails to
            // parse, the new URL stays cached next to whatever list the cache held before.
            String url = topMusicProducts.getValueAsString(Fields.StoreInfo.TopMusicProducts.TOP_ONE_MUSIC_URL);
            mCache.putTopOneImageUrl(url);

            IIndexedStorage topMusicListArray = getArrayStorage(topMusicProducts, Fields.StoreInfo.TopMusicProducts.TOP_MUSIC_LIST);
            IRbtProductList topMusicList      = mSerializer.readRbtProductList(topMusicListArray);
            mCache.putTopMusics(topMusicList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheNewMusicInfo(IStructuredStorage storeInfo){
        try {
            if (!storeInfo.isExist(Fields.StoreInfo.NEW_MUSIC_PRODUCTS))
                return;

            IStructuredStorage newMusicProducts = storeInfo.getStructure(Fields.StoreInfo.NEW_MUSIC_PRODUCTS);
            // The list is read from inside the newMusicProducts structure, not from storeInfo
            // directly. That is why the shared key name does not clash with the other product
            // lists.
            IIndexedStorage newMusicListArray   = getArrayStorage(newMusicProducts, Fields.StoreInfo.NewMusicProducts.NEW_MUSIC_LIST);

            IRbtProductList newMusicList        = mSerializer.readRbtProductList(newMusicListArray);
            mCache.putNewMusics(newMusicList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheFreeStatusInfo(IStructuredStorage storeInfo){
        try {
            if (!storeInfo.isExist(Fields.StoreInfo.FREE_STATUS_PRODUCTS))
                return;

            IStructuredStorage freeStatusProducts = storeInfo.getStructure(Fields.StoreInfo.FREE_STATUS_PRODUCTS);
            // The list is read from inside the freeStatusProducts structure. If that structure is
            // present but has no list, the serializer receives null from getArrayStorage.
            IIndexedStorage freeStatusListArray   = getArrayStorage(freeStatusProducts, Fields.StoreInfo.FreeStatusProducts.FREE_STATUS_LIST);

            IRbtProductList freeStatusList        = mSerializer.readRbtProductList(freeStatusListArray);
            mCache.putFreeStatus(freeStatusList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheMusicCategoryInfo(IStructuredStorage storeInfo){
        try {
            if (!storeInfo.isExist(Fields.StoreInfo.MUSIC_CATEGORY))
                return;

            // The response carries a single category structure, which may hold its own
            // sub-categories through the serializer. It is wrapped in a new one-element
            // CategoryList so the cache always receives a list.
            ICategoryList musicCategoryList = new CategoryList();
            IStructuredStorage musicCategoryStructure = storeInfo.getStructure(Fields.StoreInfo.MUSIC_CATEGORY);
            musicCategoryList.addCategory(mSerializer.readCategory(musicCategoryStructure));

            mCache.putMusicCategories(musicCategoryList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheStatusCategoryInfo(IStructuredStorage storeInfo){
        try {
            if (!storeInfo.isExist(Fields.StoreInfo.STATUS_CATEGORY))
                return;

            // Same wrapping as the music category: one parsed category becomes a one-element list
            // before it is cached.
            ICategoryList statusCategoryList = new CategoryList();
            IStructuredStorage statusCategoryStructure = storeInfo.getStructure(Fields.StoreInfo.STATUS_CATEGORY);
            statusCategoryList.addCategory(mSerializer.readCategory(statusCategoryStructure));

            mCache.putStatusCategories(statusCategoryList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheBannerInfo(IStructuredStorage storeInfo){
        try {
            if (!storeInfo.isExist(Fields.StoreInfo.BANNER_LIST))
                return;

            // Unlike the product lists, the banner array sits directly under storeInfo, without an
            // intermediate structure.
            IIndexedStorage bannerListArray = getArrayStorage(storeInfo, Fields.StoreInfo.BANNER_LIST);
            IBannerList bannerList = mSerializer.readBannerList(bannerListArray);
            mCache.putBanners(bannerList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Order matters within user info. The status profile caches the status and recurring lists
     * before it resolves the active status. The slot profile depends on generic info having run
     * earlier in process().
     */
    private void readAndCacheUserInfo(IStructuredStorage serviceInfo){
        try {
            if (!serviceInfo.isExist(Fields.ServiceInfo.USER_INFO))
                return;

            IStructuredStorage userInfo = serviceInfo.getStructure(Fields.ServiceInfo.USER_INFO);

            readAndCacheAccount(userInfo);
            readAndCacheSlotProfile(userInfo);
            readAndCacheStatusProfile(userInfo);
            readAndCacheMyLibrary(userInfo);
            readAndCacheHolidays(userInfo);
            readAndCacheGroupList(userInfo);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheAccount(IStructuredStorage userInfo){
        if (userInfo == null)
            return;

        try{
            // There is no isExist check. If the account structure is missing, getStructure or the
            // serializer fails, the catch skips the write, and the cached account is left as it
            // was.
            IStructuredStorage accountStorage = userInfo.getStructure(Fields.UserInfo.ACCOUNT);
            IAccount account = mSerializer.readAccount(accountStorage);
            mCache.putAccount(account);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheSlotProfile(IStructuredStorage userInfo){
        if (userInfo == null)
            return;

        try{
            // The "OTHERS" slot is built before the slot list. Because each reader catches its own
            // errors, a failure in one still lets the other be cached.
            IStructuredStorage slotProfile = userInfo.getStructure(Fields.UserInfo.SLOT_PROFILE);

            readAndCacheSlotForOthers(slotProfile);
            readAndCacheSlotList(slotProfile);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheStatusProfile(IStructuredStorage userInfo){
        if (userInfo == null)
            return;

        try{
            // These three calls must keep this order. readAndCacheActiveStatus reads the status
            // list and recurring list back from the cache, so they have to be stored first.
            IStructuredStorage statusProfile = userInfo.getStructure(Fields.UserInfo.STATUS_PROFILE);

            readAndCacheStatusList(statusProfile);
            readAndCacheRecurringStatusList(statusProfile);
            readAndCacheActiveStatus(statusProfile);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheStatusList(IStructuredStorage statusProfile){
        if (statusProfile == null)
            return;

        try{
            // There is no isExist check, so a missing status list reaches the serializer as null.
            // Whatever that produces is what the active-status lookup will later see in the cache.
            IIndexedStorage statusListArray = getArrayStorage(statusProfile, Fields.StatusProfile.STATUS_LIST);
            IStatusList statusList = mSerializer.readStatusList(statusListArray);
            mCache.putStatusList(statusList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheRecurringStatusList(IStructuredStorage statusProfile){
        if (statusProfile == null)
            return;

        try{
            // When the key is absent, the cache write is skipped, not cleared. The active-status
            // lookup that follows may then use a recurring list cached by an earlier call.
            if (!statusProfile.isExist(Fields.StatusProfile.RECURRING_STATUS_LIST))
                return;

            IIndexedStorage recurringStatusListArray = getArrayStorage(statusProfile, Fields.StatusProfile.RECURRING_STATUS_LIST);
            IRecurringStatusList recurringStatusList = mSerializer.readRecurringStatusList(recurringStatusListArray);
            mCache.putRecurringStatusList(recurringStatusList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resolves which status is currently active and caches it. If "activated" is false, null is
     * cached, which clears any previous active status.
     */
    private void readAndCacheActiveStatus(IStructuredStorage statusProfile){
        if (statusProfile == null)
            return;

        try{
            boolean activated   = statusProfile.getValueAsBoolean(Fields.StatusProfile.ACTIVATED);
            ActiveStatus activeStatus = null;

            if (activated) {
                String activeStatusId = statusProfile.getValueAsString(Fields.StatusProfile.ACTIVATED_RBT_ID);
                String activatedTime = statusProfile.getValueAsString(Fields.StatusProfile.ACTIVATED_TIME);
                String activatedType = statusProfile.getValueAsString(Fields.StatusProfile.ACTIVATED_STATUS_TYPE);

                // The pattern needs milliseconds and a numeric zone offset, such as +0900. A value
                // without the ".SSS" part throws a ParseException, and the catch then skips
                // putActiveStatus, so the previous active status stays cached.
                SimpleDateFormat iso8601FormatterWithTimeZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                Date time = iso8601FormatterWithTimeZone.parse(activatedTime);

                IStatusList statusList = mCache.getStatusList();
                IRecurringStatusList recurringStatusList = mCache.getRecurringStatusList();
                ILocationStatusList locationStatusList = mCache.getLocationStatusList();
                ICalendarStatusList calendarStatusList = mCache.getCalendarStatusList();

                IStatus status = null;
                // valueOf throws for a name that is not a StatusType constant, or for a null name.
                // Either way the method exits through the catch without writing to the cache.
                StatusType statusType = StatusType.valueOf(activatedType);
                // Finds the status through its own mechanism. Recurring uses the activated time
                // and Location uses the device's last known location together with the id.
                // Calendar uses the current time, not the activated time. Manual and any other
                // type, such as Drive, leave status null so the id lookup below decides the
                // result.
                switch (statusType) {
                    case Manual:
                        break;

                    case Recurring:
                        status = (recurringStatusList != null) ? recurringStatusList.findStatusByActivatedTime(time) : null;
                        break;

                    case Location:
                        status = (locationStatusList != null) ? locationStatusList.findStatusForActiveStatus(UiUtils.getLastKnownLocation(ListenApp.instance().context()), activeStatusId) : null;
                        break;

                    case Calendar:
                        status = (calendarStatusList != null) ? calendarStatusList.findStatusByTime(new Date().getTime()) : null;
                        break;

                    default:
                        break;
                }

                // Combines the two lookups. If the type-specific search found a status and the id
                // search found one too, the typed status takes the duration from the id match. If
                // the typed search found nothing, the id match is used. If the status list is
                // null, the typed result is kept unchanged.
                if (statusList != null) {
                    IStatus nonTypedStatus = statusList.findStatusById(activeStatusId);
                    if (status != null) {
                        if (nonTypedStatus != null)
                            status.setDuration(nonTypedStatus.getDurationInMin());
                    }
                    else
                        status = nonTypedStatus;
                }

                // If neither lookup matched, activeStatus stays null and null is cached. An
                // activated status that cannot be resolved therefore clears the cached one instead
                // of keeping it.
                if (status != null)
                    activeStatus = ActiveStatus.create(status, time, StatusType.valueOf(activatedType));
            }
            mCache.putActiveStatus(activeStatus);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a synthetic slot for callers with no slot of their own, named "OTHERS", from the flat
     * settings in the slot profile. Any setting whose key is absent keeps the Slot's default
     * value. An exception at any step, including a null cached RingRingRing tone, means no
     * "OTHERS" slot is cached.
     */
    private void readAndCacheSlotForOthers(IStructuredStorage slotProfile){
        if (slotProfile == null)
            return;

        try{
            ISlot slotForOthers = new Slot();

            // for Others
            slotForOthers.assignPeople(People.create("OTHERS", "OTHERS", null));

            // Counts the status and UGC tones. The default-tone rule below uses this count to
            // decide whether the default list is truly empty.
            int toneCount = 0;
            if(slotProfile.isExist(Fields.SlotProfile.STATUS_TONE_LIST)) {
                IIndexedStorage statusToneListArray = slotProfile.getArray(Fields.SlotProfile.STATUS_TONE_LIST);
                IRbtList statusRbtList = mSerializer.readRbtList(statusToneListArray);
                toneCount +=  statusRbtList.getCount();
                slotForOthers.assignStatusRbtList(statusRbtList);
            }

            if(slotProfile.isExist(Fields.SlotProfile.UGC_TONE_LIST)) {
                IIndexedStorage ugcToneListArray = slotProfile.getArray(Fields.SlotProfile.UGC_TONE_LIST);
                IRbtList ugcRbtList = mSerializer.readRbtList(ugcToneListArray);
                toneCount +=  ugcRbtList.getCount();
                slotForOthers.assignUgcRbtList(ugcRbtList);
            }

            if(slotProfile.isExist(Fields.SlotProfile.SHUFFLE_ACTIVATED)) {
                boolean shuffleActivated = slotProfile.getValueAsBoolean(Fields.SlotProfile.SHUFFLE_ACTIVATED);
                slotForOthers.setShuffleActivated(shuffleActivated);
            }

            if(slotProfile.isExist(Fields.SlotProfile.SHUFFLE_STATUS_TONE_ACTIVATED)) {
                boolean shuffleStatusToneActivated = slotProfile.getValueAsBoolean(Fields.SlotProfile.SHUFFLE_STATUS_TONE_ACTIVATED);
                slotForOthers.setShuffleStatusToneActivated(shuffleStatusToneActivated);
            }

            if(slotProfile.isExist(Fields.SlotProfile.SHUFFLE_UGC_TONE_ACTIVATED)) {
                boolean shuffleUgcToneActivated = slotProfile.getValueAsBoolean(Fields.SlotProfile.SHUFFLE_UGC_TONE_ACTIVATED);
                slotForOthers.setShuffleUgcToneActivated(shuffleUgcToneActivated);
            }

            // Computed after all three shuffle flags are applied. It reflects the response's
            // values where present and the Slot's defaults elsewhere.
            boolean isShuffleActivated = (slotForOthers.isShuffleActivated() || slotForOthers.isShuffleStatusToneActivated() || slotForOthers.isShuffleUgcToneActivated());

            IRbt rbt = null;
            if(slotProfile.isExist(Fields.SlotProfile.DEFAULT_TONE)) {
                IStructuredStorage defaultTone = slotProfile.getStructure(Fields.SlotProfile.DEFAULT_TONE);
                rbt = mSerializer.readRbt(defaultTone);

                // If the default tone's id matches the cached RingRingRing id, the parsed copy is
                // swapped for the cached instance, which carries the local title, icon and preview
                // URL.
                if (rbt.getId().equals(mCache.getRingRingRing().getId()))
                    rbt = mCache.getRingRingRing();

                slotForOthers.assignRbt(rbt);
            }

            if(slotProfile.isExist(Fields.SlotProfile.DEFAULT_TONE_LIST)) {
                IIndexedStorage defaultToneListArray = slotProfile.getArray(Fields.SlotProfile.DEFAULT_TONE_LIST);
                IRbtList otherRbtList = mSerializer.readRbtList(defaultToneListArray);

                // Adds the default tone to an empty default list only when shuffle is off.
                // Example: with 0 status or UGC tones, an empty list and no shuffle, the first
                // branch adds even the RingRingRing tone. With toneCount 2 and an empty list, only
                // the second branch can add, and only if the tone is not RingRingRing. If shuffle
                // is on, neither branch adds.
                if ((toneCount + otherRbtList.getCount()) == 0 && !isShuffleActivated){
                    if (rbt != null)
                        otherRbtList.addRbt(rbt);
                }
                else if (otherRbtList.getCount() == 0 && rbt != null && !rbt.isRingRingRingRbt()){
                    if (!isShuffleActivated)
                        otherRbtList.addRbt(rbt);
                }

                // When defaultToneList is absent, no RBT list is assigned at all, even if a
                // default tone was read.
                slotForOthers.assignRbtList(otherRbtList);
            }

            if(slotProfile.isExist(Fields.SlotProfile.AUTO_HOLIDAY_ENABLED_FOR_OTHERS)) {
                boolean isAutoHolidayEnabledForOthers = slotProfile.getValueAsBoolean(Fields.SlotProfile.AUTO_HOLIDAY_ENABLED_FOR_OTHERS);
                slotForOthers.setAutoHolidayEnabled(isAutoHolidayEnabledForOthers);
            }

            if(slotProfile.isExist(Fields.SlotProfile.STATUS_PLAY_ENABLED_FOR_OTHERS)) {
                boolean isStatusPlayEnabledForOthers = slotProfile.getValueAsBoolean(Fields.SlotProfile.STATUS_PLAY_ENABLED_FOR_OTHERS);
                // The plain statusPlayEnabled flag is stored under StatusType.Manual. The other
                // four flags each go to the type their key names.
                slotForOthers.setStatusPlayEnabled(StatusType.Manual, isStatusPlayEnabledForOthers);
            }

            if(slotProfile.isExist(Fields.SlotProfile.DRIVE_STATUS_PLAY_ENABLED_OTHERS)) {
                boolean isDriveStatusPlayEnabledForOthers = slotProfile.getValueAsBoolean(Fields.SlotProfile.DRIVE_STATUS_PLAY_ENABLED_OTHERS);
                slotForOthers.setStatusPlayEnabled(StatusType.Drive, isDriveStatusPlayEnabledForOthers);
            }

            if(slotProfile.isExist(Fields.SlotProfile.LOCATION_STATUS_PLAY_ENABLED_OTHERS)) {
                boolean isLocationStatusPlayEnabledForOthers = slotProfile.getValueAsBoolean(Fields.SlotProfile.LOCATION_STATUS_PLAY_ENABLED_OTHERS);
                slotForOthers.setStatusPlayEnabled(StatusType.Location, isLocationStatusPlayEnabledForOthers);
            }

            if(slotProfile.isExist(Fields.SlotProfile.CALENDAR_STATUS_PLAY_ENABLED_OTHERS)) {
                boolean isCalendarStatusPlayEnabledForOthers = slotProfile.getValueAsBoolean(Fields.SlotProfile.CALENDAR_STATUS_PLAY_ENABLED_OTHERS);
                slotForOthers.setStatusPlayEnabled(StatusType.Calendar, isCalendarStatusPlayEnabledForOthers);
            }

            if(slotProfile.isExist(Fields.SlotProfile.RECURRING_STATUS_PLAY_ENABLED_OTHERS)) {
                boolean isRecurringStatusPlayEnabledForOthers = slotProfile.getValueAsBoolean(Fields.SlotProfile.RECURRING_STATUS_PLAY_ENABLED_OTHERS);
                slotForOthers.setStatusPlayEnabled(StatusType.Recurring, isRecurringStatusPlayEnabledForOthers);
            }

            mCache.putSlotForOthers(slotForOthers);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each parsed slot is cloned into a new SlotList before caching, so the cached list holds its
     * own instances. If the serializer returns null, the for-each loop throws and nothing is
     * cached.
     */
    private void readAndCacheSlotList(IStructuredStorage slotProfile){
        if (slotProfile == null)
            return;

        try{
            IIndexedStorage slotListArray = getArrayStorage(slotProfile, Fields.SlotProfile.SLOT_LIST);
            ISlotList slotList = mSerializer.readSlotList(slotListArray);

            ISlotList copiedList = new SlotList();
            mCache.getRingRingRing();
            for (ISlot each : slotList){
                copiedList.addSlot(each.clone());
            }

            mCache.putSlots(copiedList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheMyLibrary(IStructuredStorage userInfo){
        if (userInfo == null)
            return;

        try{
            // A null structure returns early, leaving all four purchased lists untouched. A
            // missing key that makes getStructure throw goes to the catch and has the same effect.
            IStructuredStorage myLibrary = userInfo.getStructure(Fields.UserInfo.MY_LIBRARY);
            if (myLibrary == null)
                return;

            readAndCachePurchasedMusicList(myLibrary);
            readAndCachePurchasedStatusList(myLibrary);
            readAndCachePurchasedUgcList(myLibrary);
            readAndCachePurchasedJukeboxList(myLibrary);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes duplicates while keeping order, despite the name sortedList; no sorting happens. The
     * first entry for each (type, id) pair wins. Example: A, B, A gives A, B, because the second A
     * is already found by findPurchasedRbtById.
     */
    private void readAndCachePurchasedMusicList(IStructuredStorage myLibrary){
        if (myLibrary == null)
            return;

        try{
            IIndexedStorage purchasedMusicListArray = getArrayStorage(myLibrary, Fields.MyLibrary.MUSIC_LIBRARY);
            IPurchasedRbtList purchasedMusicList = mSerializer.readPurchasedRbtList(purchasedMusicListArray);
            IPurchasedRbtList sortedList = new PurchasedRbtList();
            for( IPurchasedRbt rbt : purchasedMusicList ) {
                if( sortedList.findPurchasedRbtById( rbt.getType(), rbt.getId() ) == null )
                    sortedList.addPurchasedRbt( rbt );
            }
            mCache.putPurchasedMusicRbts(sortedList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCachePurchasedStatusList(IStructuredStorage myLibrary){
        if (myLibrary == null)
            return;

        try{
            // Same duplicate removal as the music list, keyed on type and id. It is cached as the
            // purchased status list.
            IIndexedStorage purchasedStatusListArray = getArrayStorage(myLibrary, Fields.MyLibrary.STATUS_LIBRARY);
            IPurchasedRbtList purchasedStatusList = mSerializer.readPurchasedRbtList(purchasedStatusListArray);
            IPurchasedRbtList sortedList = new PurchasedRbtList();
            for( IPurchasedRbt rbt : purchasedStatusList ) {
                if( sortedList.findPurchasedRbtById( rbt.getType(), rbt.getId() ) == null )
                    sortedList.addPurchasedRbt( rbt );
            }

            mCache.putPurchasedStatusRbts(sortedList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCachePurchasedUgcList(IStructuredStorage myLibrary){
        if (myLibrary == null)
            return;

        try{
            // Unlike the music and status readers, this one checks for the key. When the UGC array
            // is absent, an empty list is still cached, which clears any earlier UGC list instead
            // of keeping it.
            IPurchasedRbtList purchasedUgcList = new PurchasedRbtList();
            if( myLibrary.isExist(Fields.MyLibrary.UGC_LIBRARY) ) {
                IIndexedStorage purchasedUgcListArray = getArrayStorage(myLibrary, Fields.MyLibrary.UGC_LIBRARY);
                for( IPurchasedRbt rbt : mSerializer.readPurchasedRbtList(purchasedUgcListArray) ) {
                    if( purchasedUgcList.findPurchasedRbtById( rbt.getType(), rbt.getId() ) == null )
                        purchasedUgcList.addPurchasedRbt( rbt );
                }
            }

            mCache.putPurchasedUgcRbts(purchasedUgcList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCachePurchasedStatusWithUgcList(IStructuredStorage myLibrary){
        if (myLibrary == null)
            return;

        try{
            IPurchasedRbtList purchasedStatusWithUgcList = new PurchasedRbtList();
            if( myLibrary.isExist( Fields.MyLibrary.UGC_LIBRARY ) ) {
                IIndexedStorage purchasedUgcListArray = getArrayStorage( myLibrary, Fields.MyLibrary.UGC_LIBRARY );
                for( IPurchasedRbt rbt : mSerializer.readPurchasedRbtList( purchasedUgcListArray ) ) {
                    if( purchasedStatusWithUgcList.findPurchasedRbtById( rbt.getType(), rbt.getId() ) == null )
                        purchasedStatusWithUgcList.addPurchasedRbt( rbt );
                }
            }

            if( myLibrary.isExist( Fields.MyLibrary.STATUS_LIBRARY ) ) {
                IIndexedStorage purchasedStatusListArray = getArrayStorage( myLibrary, Fields.MyLibrary.STATUS_LIBRARY );
                for( IPurchasedRbt rbt : mSerializer.readPurchasedRbtList( purchasedStatusListArray ) ) {
                    if( purchasedStatusWithUgcList.findPurchasedRbtById( rbt.getType(), rbt.getId() ) == null )
                        purchasedStatusWithUgcList.addPurchasedRbt( rbt );
                }
            }

            mCache.putPurchasedStatusRbts(purchasedStatusWithUgcList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCachePurchasedJukeboxList(IStructuredStorage myLibrary){
        if (myLibrary == null)
            return;

        try{
            // Same first-occurrence duplicate removal as the music list, applied to the jukebox
            // array.
            IIndexedStorage purchasedJukeboxListArray = getArrayStorage(myLibrary, Fields.MyLibrary.JUKEBOX_LIBRARY);
            IPurchasedRbtList purchasedJukeboxList = mSerializer.readPurchasedRbtList(purchasedJukeboxListArray);
            IPurchasedRbtList sortedList = new PurchasedRbtList();
            for( IPurchasedRbt rbt : purchasedJukeboxList ) {
                if( sortedList.findPurchasedRbtById( rbt.getType(), rbt.getId() ) == null )
                    sortedList.addPurchasedRbt( rbt );
            }

            mCache.putPurchasedJukeboxRbts(sortedList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheHolidays(IStructuredStorage userInfo){
        if (userInfo == null)
            return;

        try{
            // The holiday array is nested one level down, inside autoHoliday. If that structure is
            // null, getArrayStorage catches the failure and returns null, so the serializer
            // receives null.
            IStructuredStorage autoHoliday = userInfo.getStructure(Fields.UserInfo.AUTO_HOLIDAY);
            IIndexedStorage holidayListArray = getArrayStorage(autoHoliday, Fields.UserInfo.AutoHoliday.HOLIDAY_LIST);

            IHolidayList holidayList = mSerializer.readHolidayList(holidayListArray);
            mCache.putHolidays(holidayList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void readAndCacheGroupList(IStructuredStorage userInfo){
        if (userInfo == null)
            return;

        // This check sits outside the try, so an exception thrown by isExist here reaches
        // readAndCacheUserInfo's catch instead. The serializer is given the whole userInfo
        // structure, not the group array.
        if (!userInfo.isExist(Fields.UserInfo.GROUP_LIST))
            return;

        try{
            List<IGroup> groupList = mSerializer.readGroupList(userInfo);
            mCache.putGroupList(groupList);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Never throws. Any failure, including a null structuredStorage or a missing key, is printed
     * and turned into a null return, so callers and the serializer must cope with null.
     */
    private IIndexedStorage getArrayStorage(IStructuredStorage structuredStorage, String name){
        IIndexedStorage arrayOfStorage = null;
        try{
            arrayOfStorage = structuredStorage.getArray(name);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return arrayOfStorage;
    }

    /**
     * Title given to the locally built RingRingRing tone.
     */
    private String mRingRingRingTitle;
    /**
     * Holds the last cache date as a DATE_FORMAT string. process() writes it after every non-null
     * call.
     */
    private IStringPreference mLastCacheDatePreference;
    /**
     * The destination of every reader. It is also read back by the active-status and "OTHERS"-slot
     * logic, which is why the order of writes in process() matters.
     */
    private IDataCache mCache;
    /**
     * Turns storage structures and arrays into model objects. Every null or malformed input it
     * receives comes through the reader methods above.
     */
    private ISerializer mSerializer;
}
