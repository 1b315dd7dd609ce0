package com.valsaro.metrorbt.domain.components.initializer.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.components.image_cache.IImageLoadMonitoringTicketReader;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.resource.ImageSourceFromResource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageSourceFromUrl;
import com.valsaro.metrorbt.domain.components.initializer.IInitializationObserver;
import com.valsaro.metrorbt.domain.components.initializer.IInitializer;
import com.valsaro.metrorbt.domain.components.initializer.IInitializerController;
import com.valsaro.metrorbt.domain.components.people_manager.IPeopleRecommender;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;
import com.valsaro.metrorbt.domain.model.banner.IBanner;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.slot.impl.SlotList;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.preference.IIntegerPreference;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs one startup pass: it pads slots to the account maximum, asks the people recommender on a
 * background thread, then does GCM and time zone registration, and reports begin and end to
 * observers. The state moves from Uninitialized to Initializing to Initialized.
 */
public class Initializer implements IInitializer, IInitializerController {
    // region Fields.
    private static final String TAG = "Initializer";

    // 초기화 상태.
    private static enum State {
        Uninitialized,
        Initializing,
        Initialized;
    }

    // 초기화 상태 변수.
    private State mState = State.Uninitialized;
    
    // Context 객체.
    private Context mContext;

    // Data Cache 객체.
    private IDataCache mDataCache;

    // ListenApi 객체.
    private IListenApi mListenApi;

    // 사람 Recommender 객체.
    private IPeopleRecommender mPeopleRecommender;

    // 초기화 상태 옵서버 객체 리스트.
    private List<IInitializationObserver> mObservers;

    // 디바이스를 GCM에 등록하기 위한 Sender ID 스트링.
    private String mGcmProjectId;

    // region AppPreferences.

    // App Preferences 객체.
    private IStringPreference mAccessTokenPreference;
    /**
     * The GCM id and the build number at registration are saved together and removed together
     * after a failed server update.
     */
    private IStringPreference mRegisteredGcmIdPreference;
    private IIntegerPreference mAppBuildNumberWhenGcmRegisteredPreference;
    // endregion

    // 이전에 등록한 Device's GCM ID 스트링 변수.
    private String mPrevGcmId;

    /** Image Preload 옵션 객체. */
    private PreloadOptions mPreloadOptions;

    // region Image Caching 유틸리티.
    // People 이미지 캐싱 상태.
    private IImageLoadMonitoringTicketReader mPeopleImageCachingStatus;

    // Top Music 이미지 캐싱 상태.
    private IImageLoadMonitoringTicketReader mTopMusicImageCachingStatus;

    // New Music 이미지 캐싱 상태.
    private IImageLoadMonitoringTicketReader mNewMusicImageCachingStatus;

    // Free 이미지 캐싱 상태.
    private IImageLoadMonitoringTicketReader mFreeStatusImageCachingStatus;

    // Banner 이미지 캐싱 상태.
    private IImageLoadMonitoringTicketReader mBannerImageCachingStatus;

    // Avatar 이미지 캐싱 상태
    private IImageLoadMonitoringTicketReader mAvatarImageCachingStatus;

    // Purchased RBT 이미지 캐싱 상태
    private IImageLoadMonitoringTicketReader mPurchasedRbtImageCachingStatus;
    // endregion

    // Progress의 Total 값.
    private int mTotal;

    // region 각 이미지 로딩 완료 플래그.
    private boolean mPeopleImageCachingCompleted;

    private boolean mBannerImageCachingCompleted;

    private boolean mTopMusicImageCachingCompleted;
    private boolean mNewMusicImageCachingCompleted;

    private boolean mFreeStatusImageCachingCompleted;

    private boolean mAvatarImageCachingCompleted;

    private boolean mPurchasedRbtImageCachingCompleted;
    // endregion

    // 디바이스 GCM 등록 완료 플래그.
    private boolean mDeviceRegisteredToGcm;
    // endregion

    private Handler mHandler;

    /**
     * The Handler created at the end of the constructor binds to the constructing thread's Looper.
     * The object must therefore be built on a thread that has one, and all GCM callbacks come back
     * to that thread.
     */
    private Initializer(
            Context context
            , IDataCache dataCache
            , IListenApi listenApi
            , IPeopleRecommender peopleRecommender
            , String gcmProjectId
            , IStringPreference accessTokenPreference
            , IStringPreference registeredGcmIdPreference
            , IIntegerPreference appBuildNumberWhenGcmRegisteredPreference
            , PreloadOptions preloadOptions) {
        // 각 객체 저장.
        mContext = context;
        mDataCache = dataCache;
        mListenApi = listenApi;
        mPeopleRecommender = peopleRecommender;
        mGcmProjectId = gcmProjectId;
        mAccessTokenPreference = accessTokenPreference;
        mRegisteredGcmIdPreference = registeredGcmIdPreference;
        mAppBuildNumberWhenGcmRegisteredPreference = appBuildNumberWhenGcmRegisteredPreference;
        mPreloadOptions = preloadOptions;

        // region 변수 초기화.
        mTotal = 0;
        mObservers = new ArrayList<IInitializationObserver>();
        mPeopleImageCachingCompleted = false;
        mBannerImageCachingCompleted = false;
        mTopMusicImageCachingCompleted = false;
        mNewMusicImageCachingCompleted = false;
        mFreeStatusImageCachingCompleted = false;
        mAvatarImageCachingCompleted = false;
        mPurchasedRbtImageCachingCompleted = false;
        mDeviceRegisteredToGcm = false;
        // endregion

        mHandler = new Handler();
    }

    /**
     * Returns null instead of throwing when any required argument is null, so callers must check
     * the result. An empty gcmProjectId is accepted.
     */
    public static Initializer create(
            Context context
            , IDataCache dataCache
            , IListenApi listenApi
            , IPeopleRecommender peopleRecommender
            , String gcmProjectId
            , IStringPreference accessTokenPreference
            , IStringPreference registeredGcmIdPreference
            , IIntegerPreference appBuildNumberWhenGcmRegisteredPreference
            , PreloadOptions preloadOptions) {
        // 유효성 검사.
        if (null == context ||
                null == dataCache ||
                null == peopleRecommender ||
                null == listenApi ||
                null == accessTokenPreference ||
                null == preloadOptions ||
                null == registeredGcmIdPreference ||
                null == appBuildNumberWhenGcmRegisteredPreference) {
            return null;
        }

        if (null == gcmProjectId) {
            return null;
        }

        // 객체 생성 및 반환.
        return new Initializer(
                context
                , dataCache
                , listenApi
                , peopleRecommender
                , gcmProjectId
                , accessTokenPreference
                , registeredGcmIdPreference
                , appBuildNumberWhenGcmRegisteredPreference
                , preloadOptions);
    }

    // region IInitializerController 구현.
    @Override
    public float getStatus() {
        // With no counted work yet, progress stays at its 10 percent floor. This guard also keeps
        // the division below from dividing by zero.
        if (0 == mTotal) {
            return 10f;
        }

        float ret = 10f;
        // progress starts at 10. Each image group then adds its current count, capped at its
        // threshold, and a finished GCM step adds 1.
        int progress = 10;

        // If any reader throws, ret has not been changed yet, so the method returns 10.
        try {
            if (null != mPeopleImageCachingStatus) {
                progress += (mPeopleImageCachingStatus.getCurrent() > mPeopleImageCachingStatus.getThreshold()) ? 
                        mPeopleImageCachingStatus.getThreshold() : mPeopleImageCachingStatus.getCurrent();
            }

            if (null != mTopMusicImageCachingStatus) {
                progress += (mTopMusicImageCachingStatus.getCurrent() > mTopMusicImageCachingStatus.getThreshold()) ? 
                        mTopMusicImageCachingStatus.getThreshold() : mTopMusicImageCachingStatus.getCurrent();
            }

            if (null != mNewMusicImageCachingStatus) {
                progress += (mNewMusicImageCachingStatus.getCurrent() > mNewMusicImageCachingStatus.getThreshold()) ? 
                        mNewMusicImageCachingStatus.getThreshold() : mNewMusicImageCachingStatus.getCurrent();
            }

            if (null != mFreeStatusImageCachingStatus) {
                progress += (mFreeStatusImageCachingStatus.getCurrent() > mFreeStatusImageCachingStatus.getThreshold()) ? 
                        mFreeStatusImageCachingStatus.getThreshold() : mFreeStatusImageCachingStatus.getCurrent();
            }

            if (null != mBannerImageCachingStatus) {
                progress += (mBannerImageCachingStatus.getCurrent() > mBannerImageCachingStatus.getThreshold()) ? 
                        mBannerImageCachingStatus.getThreshold() : mBannerImageCachingStatus.getCurrent();
            }

            if (null != mAvatarImageCachingStatus) {
                progress += (mAvatarImageCachingStatus.getCurrent() > mAvatarImageCachingStatus.getThreshold()) ? 
                        mAvatarImageCachingStatus.getThreshold() : mAvatarImageCachingStatus.getCurrent();
            }

            if (null != mPurchasedRbtImageCachingStatus) {
                progress += (mPurchasedRbtImageCachingStatus.getCurrent() > mPurchasedRbtImageCachingStatus.getThreshold()) ? 
                        mPurchasedRbtImageCachingStatus.getThreshold() : mPurchasedRbtImageCachingStatus.getCurrent();
            }

            if (mDeviceRegisteredToGcm) {
                progress++;
            }

            // The sum is clamped to mTotal and cast to float before dividing, so the result runs
            // from 10 to 100 and does not drop to 0 or 1 through integer division. Example: with
            // mTotal 20 and progress 15, the result is 10 + 15 / 20 * 90 = 77.5.
            ret += (float)(progress > mTotal ? mTotal : progress) / mTotal * 90f;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Null and duplicate observers are rejected. A late observer is replayed what it missed: begin
     * while initializing, or begin then end when already initialized. Each observer thus sees
     * begin before end.
     */
    @Override
    public boolean registerObserver(IInitializationObserver lp) {
        if (null == lp) {
            return false;
        }

        // 지정된 옵서버가 이미 등록된 옵서버인지 검사.
        if (mObservers.contains(lp)) {
            return false;
        }

        // 옵서버 리스트에 지정된 옵서버 추가.
        mObservers.add(lp);

        // 만약 초기화가 진행 중이면.
        if (isInitializing()) {
            // 방금 등록한 옵저버에게 초기화 시작됨을 알림.
            notifyInitializationBegin(lp);
        } else if (isInitialized()) {
            notifyInitializationBegin(lp);
            notifyInitializationEnd(lp);
        }

        return true;
    }

    @Override
    public boolean unregisterObserver(IInitializationObserver lp) {
        if (null == lp) {
            return false;
        }

        // 지정된 옵서버가 등록된 옵서버인지 검사.
        if (!mObservers.contains(lp)) {
            return false;
        }

        // 옵서버 리스트에서 지정된 옵서버 삭제.
        mObservers.remove(lp);

        return true;
    }
    // endregion

    // region IInitializer 구현.
    @Override
    public void initialize() {
        // 유효성 검사. 만약 이미 초기화 완료됐으면 아무것도 안 함.
        if (noNeedToInitialize()) {
            // Calls while Initializing or Initialized are ignored; only reset allows another pass.
            // The state is set before observers are told, so an observer that registers during
            // onBeginInitialization still gets its begin replay.
            return;
        }

        // 초기화 상태를 '초기화 진행 중'으로 설정.
        initializing();

        // 각 옵저버에게 초기화 시작됨을 알림.
        notifyInitializationBegin();

        // 초기화 작업 시작.
        startPreparationWork();
    }
    // endregion

    @Override
    public void reset() {
        // Only the state changes. Cached data, mTotal, the completion flags and the persisted
        // people flag keep their values.
        mState = State.Uninitialized;
    }

    // region 초기화와.
    private boolean noNeedToInitialize() {
        return (mState != State.Uninitialized);
    }
    // endregion

    // region 초기화 상태.
    private void initializing() {
        mState = State.Initializing;
    }

    private void initialized() {
        mState = State.Initialized;
    }

    @Override
    public boolean isInitialized() {
        return mState == State.Initialized;
    }

    private boolean isInitializing() {
        return mState == State.Initializing;
    }
    // endregion

    // region 각 옵서버에게 처리.
    private void notifyInitializationBegin() {
        // The loop runs over a copy, so an observer that registers or unregisters inside its
        // callback does not break it with a ConcurrentModificationException.
        List<IInitializationObserver> copyOfObservers = new ArrayList<IInitializationObserver>();
        copyOfObservers.addAll(mObservers);

        for (IInitializationObserver observer : copyOfObservers) {
            notifyInitializationBegin(observer);
        }
    }

    private void notifyInitializationBegin(IInitializationObserver observer) {
        // 유효성 검사. 만약 지정된 옵서버 객체가 null이면 아무것도 안 함.
        if (null == observer) {
            return;
        }

        // Each observer gets its own try, so one throwing observer does not stop the others.
        try {
            // 지정된 옵서버에게 초기화 시작됨을 알림.
            observer.onBeginInitialization();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region 초기화 작업 시작.
    private void startPreparationWork() {
        // 서버와 슬롯 카운트를 동일하게 맞춤.
        synchronizeSlotCountWithServer();

        // People Recommendation 작업 수행.
        preparePeopleRecommendation();
    }
    // endregion

    // region 각 초기화 작업 처리.

    // region 1. 서버와 슬롯 카운트 서로 맞추기.
    private void synchronizeSlotCountWithServer() {
        // 계정 정보 얻음.
        IAccount account = mDataCache.getAccount();

        // 만약 계정 정보를 얻지 못했으면 아무것도 안 함.
        if (null == account) {
            // Without an account nothing is written, so the cache keeps its slot list, or stays
            // without one.
            return;
        }

        // 캐시에서 슬롯 리스트 얻음.
        ISlotList slotList = mDataCache.getSlots();

        // 만약 슬롯 리스트를 아직 얻지 못했으면 새로 생성.
        if (null == slotList) {
            // A new list is written back to the cache below, even when no slots get added.
            slotList = new SlotList();
        }

        // 현재 슬롯 카운트 얻음.
        int existedSlotCount = slotList.getSlotCount();

        // 누락된 슬롯 계산.
        int missedSlotCount = account.getMaxSlotCount() - existedSlotCount;

        // 만약 누락된 슬롯이 있으면.
        if (missedSlotCount > 0) {
            // 빈 슬롯 채움.
            for (int i = 0; i < missedSlotCount; i++) {
                // Slots are only added, up to getMaxSlotCount. When the list already holds more,
                // none are removed. Example: a maximum of 5 with 3 existing slots adds 2 empty
                // ones.
                slotList.addEmptySlot();
            }
        }

        // 수정된 슬롯 리스트 캐시에 등록.
        mDataCache.putSlots(slotList);
    }
    // endregion
    // endregion

    // region 2. People Recommendation 작업 수행.
    private void preparePeopleRecommendation() {
        // This runs after slot sync in startPreparationWork, so the filter is built from the
        // padded slot list.
        recommendPeople();
    }

    private void recommendPeople() {
        // The filter is built on the calling thread before the worker starts, so the slot cache is
        // read here and not from the background thread.
        final List<String> phoneNumberFilter = buildPhoneNumberFilter();
        // This Handler belongs to the thread that calls recommendPeople. The result is cached, and
        // the later steps run, back on that thread rather than on the worker.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The recommender runs on a plain background thread. When the cache has no slot
                // list, the filter passed in is null.
                final IPeopleList recommendedPeoples = mPeopleRecommender.recommend(25, phoneNumberFilter);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recommendationIsCompletedSoCacheRecommendedPeopleAndStartImageCaching(recommendedPeoples);
                    }
                });
            }
        }).start();
    }

    private void recommendationIsCompletedSoCacheRecommendedPeopleAndStartImageCaching(IPeopleList recommendedPeoples) {
        cacheRecommendedPeople(recommendedPeoples);
        // The persisted flag is set before checkPrepared runs, which lets checkPrepared get past
        // its people check. Nothing in this class sets it back to false.
        setPeopleRecommendationCompleted();
        // 이미지 캐싱 및 디바이스 GCM 등록 작업 수행.
        startImageCachingAndGcmRegistration();
    }

    // region 슬롯에 등록된 사람 목록 갖는 필터.
    private List<String> buildPhoneNumberFilter() {
        // 캐시에서 슬롯 리스트 얻음.
        ISlotList slotList = mDataCache.getSlots();

        // 만약 슬롯 리스트를 아직 얻지 못했으면 null 반환.
        if (null == slotList) {
            // Returns null, not an empty list, when the cache has no slots.
            return null;
        }

        List<String> filter = new ArrayList<String>();

        for (ISlot slot : slotList) {
            // Empty slots are skipped. Only occupied slots add a phone number to the filter.
            if (slot.isEmpty()) {
                continue;
            }

            filter.add(slot.getAssignedPeople().getPhoneNumber());
        }

        return filter;
    }
    // endregion

    // endregion

    // region 3. 이미지 캐싱 및 디바이스 GCM 등록 작업 수행.
    // region 모든 작업이 완료됐는지 검사.
    private void checkPrepared() {
        try {
            // 만약 이미 초기화 완료 상태면 아무것도 안 함.
            if (isInitialized()) {
                return;
            }

            // 만약 People 리커멘데이션이 완료되지 않았으면 아무것도 안 함.
            if (!isPeopleRecommendationCompleted()) {
                return;
            }

            // 만약 모든 이미지 로딩이 완료되지 않았으면 아무것도 안 함.
            if (!isImageCachingCompleted()) {
                return;
            }

            // 초기화 상태를 초기화 완료로 설정.
            initialized();

            // 각 옵저버에게 초기화 완료됨을 알림.
            notifyInitializationEnd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region 각 옵저버에게 초기화 완료됨을 알림.
    private void notifyInitializationEnd() {
        try {
            List<IInitializationObserver> copyOfObservers = new ArrayList<IInitializationObserver>();
            copyOfObservers.addAll(mObservers);

            for (IInitializationObserver observer : copyOfObservers) {
                notifyInitializationEnd(observer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyInitializationEnd(IInitializationObserver observer) {
        // 유효성 검사. 만약 지정된 옵서버 객체가 null이면 아무것도 안 함.
        if (null == observer) {
            return;
        }

        // This isolates each observer in the same way as the begin notification.
        try {
            // 지정된 옵서버에게 초기화 완료됨을 알림.
            observer.onEndInitialization();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region 작업 완료 여부 검사.
    // region People Recommendation 완료 여부 검사.
    private boolean isPeopleRecommendationCompleted() {
        // The value comes from a persisted preference, so a true value left over from an earlier
        // run also counts.
        return ListenAppConfig.Preference.IS_PEOPLE_RECOMMENDED.getValue();
    }
    // endregion

    private void cacheRecommendedPeople(IPeopleList recommendedPeoples) {
        mDataCache.putRecommendedPeoples(recommendedPeoples);
    }

    private void setPeopleRecommendationCompleted() {
        ListenAppConfig.Preference.IS_PEOPLE_RECOMMENDED.setValue(true);
    }

    private void startImageCachingAndGcmRegistration() {
        prepareDeviceRegistrationToGcmAndTimeZone();
        // This runs right after the GCM work is started, so Initialized can be reached while
        // registration is still in flight. The later registrationCompleted call then only sets its
        // flag, because checkPrepared returns early.
        checkPrepared();
    }

    // region 이미지 캐싱 완료 검사.
    // 이미지 캐싱 완료 여부는 검사하지 않으므로 항상 true 반환.
    private boolean isImageCachingCompleted() {
        return true;
    }
    // endregion
    // endregion

    // region 각 이미지 로딩 작업 수행.
    // region 최초 RBT 디폴트 이미지 얻기.
    private IImageSource getDefaultRbtImage() {
        try {

            // 다른 슬롯 얻음.
            ISlot slot = mDataCache.getSlotForOthers();

            if (null == slot) {
                return null;
            }

            return slot.getImageSource();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    // endregion

    // region People Recommendation 이미지 로딩 작업 수행.
    private void preparePeopleImages() {
        // 만약 People Recommendation 이미지 캐싱 임계값이 0 이하이면 아무것도 안 함.
        // 0 이하면 1장도 로딩 안 함.
        if (mPreloadOptions.peopleImageCacheThreshold <= 0) {
            // A threshold of 0 or less returns without setting the completion flag or calling
            // checkPrepared.
            return;
        }

        List<IImageSource> imageSources = new ArrayList<IImageSource>();

        try {
            // 1. Active Status 이미지를 이미지 리스트에 추가.
            IActiveStatus activeStatus = mDataCache.getActiveStatus();
            if (null != activeStatus) {
                IImageSource is = activeStatus.getImageSource();
                if (null != is) {
                    imageSources.add(is);
                }
            }

            // 2. people_empty 리소스 이미지를 이미지 리스트에 추가.
            ImageSourceFromResource is = ImageSourceFromResource.create(R.drawable.people_empty);
            if (null != is) {
                imageSources.add(is);
            }

            // 3. people_default 리소스 이미지를 이미지 리스트에 추가.
            is = ImageSourceFromResource.create(R.drawable.people_default);
            if (null != is) {
                imageSources.add(is);
            }

            // 4. 최초 RBT 디폴트 이미지 얻어서 이미지 리스트에 추가.
            IImageSource defaultMessageImageSource = getDefaultRbtImage();

            if (null != defaultMessageImageSource) {
                imageSources.add(defaultMessageImageSource);
            }

            // 5. 슬롯에 등록된 사람들의 이미지 리스트 얻음.
            ISlotList slotList = mDataCache.getSlots();

            if (null != slotList) {
                for (ISlot slot : slotList) {
                    // 만약 슬롯이 비었으면 아무것도 안 함.
                    if (slot.isEmpty()) {
                        continue;
                    }

                    // 슬롯의 Image Source 얻음.
                    IImageSource slotImageSource = slot.getImageSource();

                    // 얻은 소스가 유효하면 이미지 리스트에 추가.
                    if (null != slotImageSource) {
                        imageSources.add(slotImageSource);
                    }
                }
            }
        } catch (Exception e) {
            // Sources added before an exception are kept and still decide whether the group
            // counts.
            e.printStackTrace();
        }

        if (imageSources.size() <= 0) {
            // With no sources, the group is marked done without adding to mTotal, so it does not
            // count toward progress.
            cachingPeopleImageCompleted();
            return;
        }

        if (null != mPeopleImageCachingStatus) {
            // mTotal grows by the threshold only when a reader exists, matching the capped term
            // for this group in getStatus.
            mTotal += mPeopleImageCachingStatus.getThreshold();
        }

        cachingPeopleImageCompleted();
    }

    private void cachingPeopleImageCompleted() {
        // People 이미지 로딩 완료 플래그 설정.
        mPeopleImageCachingCompleted = true;

        // 모든 작업이 완료됐는지 검사.
        checkPrepared();
    }
    // endregion

    // region Top Music 이미지 로딩 작업 수행.
    private void prepareTopMusicImages() {
        // 만약 Top Music 이미지 캐싱 임계값이 0 이하이면 아무것도 안 함.
        // 0 이하면 1장도 로딩 안 함.
        if (mPreloadOptions.topMusicImageCacheThreshold <= 0) {
            return;
        }

        List<IImageSource> imageSources = new ArrayList<IImageSource>();

        try {
            IRbtProductList list = mDataCache.getTopMusics();

            if (null != list) {
                for (IRbtProduct product : list) {
                    IImageSource imageSource = product.getRbt().getImageSource();
                    if (null != imageSource) {
                        imageSources.add(imageSource);
                    }
                }

                // The top-one image is only looked at when the top music list exists, and an empty
                // URL is skipped.
                String defaultImageUrl = mDataCache.getTopOneImageUrl();
                if (null != defaultImageUrl
                        && defaultImageUrl.length() > 0) {
                    ImageSourceFromUrl defaultRbtCellInfoImageSource = ImageSourceFromUrl.create(defaultImageUrl);

                    if (null != defaultRbtCellInfoImageSource) {
                        imageSources.add(defaultRbtCellInfoImageSource);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageSources.size() <= 0) {
            cachingTopMusicImageCompleted();
            return;
        }

        if (null != mTopMusicImageCachingStatus) {
            mTotal += mTopMusicImageCachingStatus.getThreshold();
        }

        cachingTopMusicImageCompleted();
    }

    private void cachingTopMusicImageCompleted() {
        // Top Music 이미지 로딩 완료 플래그 설정.
        mTopMusicImageCachingCompleted = true;

        // 모든 작업이 완료됐는지 검사.
        checkPrepared();
    }
    // endregion

    // region New Music 이미지 로딩 작업 수행.
    private void prepareNewMusicImages() {
        // 만약 New Music 이미지 캐싱 임계값이 0 이하이면 아무것도 안 함.
        // 0 이하면 1장도 로딩 안 함.
        if (mPreloadOptions.newMusicImageCacheThreshold <= 0) {
            return;
        }

        List<IImageSource> imageSources = new ArrayList<IImageSource>();

        try {
            IRbtProductList list = mDataCache.getNewMusics();

            if (null != list) {
                for (IRbtProduct product : list) {
                    IImageSource imageSource = product.getRbt().getImageSource();
                    if (null != imageSource) {
                        imageSources.add(imageSource);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageSources.size() <= 0) {
            cachingNewMusicImageCompleted();
            return;
        }

        if (null != mNewMusicImageCachingStatus) {
            mTotal += mNewMusicImageCachingStatus.getThreshold();
        }

        cachingNewMusicImageCompleted();
    }

    private void cachingNewMusicImageCompleted() {
        // New Music 이미지 로딩 완료 플래그 설정.
        mNewMusicImageCachingCompleted = true;

        // 모든 작업이 완료됐는지 검사.
        checkPrepared();
    }
    // endregion

    // region Free 이미지 로딩 작업 수행.
    private void prepareFreeStatusImages() {
        // 만약 Free 이미지 캐싱 임계값이 0 이하이면 아무것도 안 함.
        // 0 이하면 1장도 로딩 안 함.
        if (mPreloadOptions.freeStatusImageCacheThreshold <= 0) {
            return;
        }

        List<IImageSource> imageSources = new ArrayList<IImageSource>();

        try {
            IRbtProductList list = mDataCache.getFreeStatus();

            if (null != list) {
                for (IRbtProduct product : list) {
                    IImageSource imageSource = product.getRbt().getImageSource();
                    if (null != imageSource) {
                        imageSources.add(imageSource);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageSources.size() <= 0) {
            cachingFreeStatusImageCompleted();
            return;
        }

        if (null != mFreeStatusImageCachingStatus) {
            mTotal += mFreeStatusImageCachingStatus.getThreshold();
        }

        cachingFreeStatusImageCompleted();
    }

    private void cachingFreeStatusImageCompleted() {
        // Free 이미지 로딩 완료 플래그 설정.
        mFreeStatusImageCachingCompleted = true;

        // 모든 작업이 완료됐는지 검사.
        checkPrepared();
    }
    // endregion

    // region Banner 이미지 로딩 작업 수행.
    private void prepareBannerImages() {
        // 만약 Banner 이미지 캐싱 임계값이 0 이하이면 아무것도 안 함.
        // 0 이하면 1장도 로딩 안 함.
        if (mPreloadOptions.bannerImageCacheThreshold <= 0) {
            return;
        }

        List<IImageSource> imageSources = new ArrayList<IImageSource>();

        try {
            IBannerList bannerList = mDataCache.getBanners();

            if (null != bannerList) {
                IImageSource is = null;

                for (IBanner banner : bannerList) {
                    is = banner.getImageSource();

                    if (null != is) {
                        imageSources.add(is);
                    }

                    is = banner.getProduct().getRbt().getImageSource();

                    // Each banner can add two sources, its own image and its product's RBT image.
                    // A throw on one banner ends the loop but keeps what was already gathered.
                    if (null != is) {
                        imageSources.add(is);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageSources.size() <= 0) {
            cachingBannerImageCompleted();
            return;
        }

        if (null != mBannerImageCachingStatus) {
            mTotal += mBannerImageCachingStatus.getThreshold();
        }

        cachingBannerImageCompleted();
    }

    private void cachingBannerImageCompleted() {
        // Banner 이미지 로딩 완료 플래그 설정.
        mBannerImageCachingCompleted = true;

        // 모든 작업이 완료됐는지 검사.
        checkPrepared();
    }
    // endregion

    // region Avatar 이미지 로딩 작업 수행.
    private void prepareAvatarImages() {
        // 만약 Avatar 이미지 캐싱 임계값이 0 이하이면 아무것도 안 함.
        // 0 이하면 1장도 로딩 안 함.
        if (mPreloadOptions.avatarImageCacheThreshold <= 0) {
            return;
        }

        List<IImageSource> imageSources = new ArrayList<IImageSource>();

        try {
            IAvatarList avatarList = mDataCache.getAvatars();

            if (null != avatarList) {
                for (IAvatar avatar : avatarList) {
                    IImageSource is = avatar.getImageSource();

                    if (null != is) {
                        imageSources.add(is);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageSources.size() <= 0) {
            cachingAvatarImageCompleted();
            return;
        }

        if (null != mAvatarImageCachingStatus) {
            mTotal += mAvatarImageCachingStatus.getThreshold();
        }

        cachingAvatarImageCompleted();
    }

    private void cachingAvatarImageCompleted() {
        // Avatar 이미지 로딩 완료 플래그 설정.
        mAvatarImageCachingCompleted = true;

        // 모든 작업이 완료됐는지 검사.
        checkPrepared();
    }
    // endregion

    // region Purchased RBT 이미지 로딩 작업 수행.
    private void addPurchasedRbtImageRequests(List<IImageSource> imageSources, IPurchasedRbtList rbtList) {
        // Null arguments are ignored. The try below keeps a failure in one list from stopping the
        // other lists from being added by the caller.
        if ((null == imageSources) ||
                (null == rbtList)) {
            return;
        }

        try {
            IImageSource is = null;

            for (IPurchasedRbt rbt : rbtList) {
                is = rbt.getRbt().getImageSource();

                if (null != is) {
                    imageSources.add(is);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void preparePurchasedRbtImages() {
        // 만약 Purchased RBT 이미지 캐싱 임계값이 0 이하이면 아무것도 안 함.
        // 0 이하면 1장도 로딩 안 함.
        if (mPreloadOptions.purchasedRbtImageCacheThreshold <= 0) {
            return;
        }

        List<IImageSource> imageSources = new ArrayList<IImageSource>();

        try {
            // 음악 RBT.
            IPurchasedRbtList musicRbt = mDataCache.getPurchasedMusicRbts();

            // Jukebox RBT.
            IPurchasedRbtList jukeboxRbt = mDataCache.getPurchasedJukeboxRbts();

            // 상태 RBT.
            IPurchasedRbtList statusRbt = mDataCache.getPurchasedStatusRbts();

            // 이미지 리스트에 항목 추가.
            addPurchasedRbtImageRequests(imageSources, musicRbt);
            addPurchasedRbtImageRequests(imageSources, jukeboxRbt);
            addPurchasedRbtImageRequests(imageSources, statusRbt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageSources.size() <= 0) {
            cachingPurchasedRbtImageCompleted();
            return;
        }

        if (null != mPurchasedRbtImageCachingStatus) {
            mTotal += mPurchasedRbtImageCachingStatus.getThreshold();
        }

        cachingPurchasedRbtImageCompleted();
    }

    private void cachingPurchasedRbtImageCompleted() {
        // Purchased RBT 이미지 로딩 완료 플래그 설정.
        mPurchasedRbtImageCachingCompleted = true;

        // 모든 작업이 완료됐는지 검사.
        checkPrepared();
    }
    // endregion
    // endregion

    // region 디바이스 GCM 서버 등록 작업 처리
    private void prepareDeviceRegistrationToGcmAndTimeZone() {
        Log.d(TAG, "prepareDeviceRegistrationToGcmAndTimeZone()");
        try {
            // The GCM step is counted as one unit before anything else. This matches the
            // progress++ in getStatus once mDeviceRegisteredToGcm is set.
            mTotal ++;

            // 기기가 이미 등록됐는지 검사.
            if (!needRegistration()) {
                // 이미 등록됐으므로 GCM 등록 작업 처리 종료.
                registrationCompleted();
                // When registration is not needed, the step finishes at once with no server call.
                // That includes the case where Play Services are missing or the check threw.
                return;
            }

            // 백그라운드에서 디바이스를 GCM에 등록.
            registerDeviceToGcmInBackground(new Runnable() {
                @Override
                public void run() {
                    
                    // GCM ID 또는 Time Zone ID를 서버에 등록.
                    updateRegisteredGcmIdOrTimezoneId(new Runnable() {
                        @Override
                        public void run() {
                            // 백그라운드에서 등록 작업 수행 완료 후, GCM 등록 작업 처리 종료.
                            registrationCompleted();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // An exception here skips registrationCompleted, so mDeviceRegisteredToGcm stays
            // false.
            e.printStackTrace();
        }
    }

    private void registrationCompleted() {
        Log.d(TAG, "registrationCompleted()");
        // On the background path this runs on the mHandler thread, since every callback in the
        // chain is posted through mHandler.
        mDeviceRegisteredToGcm = true;

        // 모든 작업이 완료됐는지 검사.
        checkPrepared();
    }

    /**
     * Each early return and the exception path post the callback to mHandler, and the API listener
     * posts it once the call reports back. Either way the chain reaches registrationCompleted.
     */
    private void updateRegisteredGcmIdOrTimezoneId(final Runnable callback) {
        try {
            // 계정 얻음.
            IAccount account = mDataCache.getAccount();

            // Access Token 얻음.
            String accessToken = mAccessTokenPreference.getValue();

            // Registration ID 얻음.
            String gcmId = mRegisteredGcmIdPreference.getValue();

            // GCM ID가 없고 Time Zone ID가 있으면 서버에 업데이트하지 않음.
            if (TextUtils.isEmpty(gcmId) && (! account.isDefaultTimezoneIdNull() ) )  {
                // 만약 지정된 콜백 객체가 null이 아니면 콜백 실행.
                if (null != callback) {
                    // The server call is skipped when there is no GCM id but the account already
                    // has a time zone.
                    mHandler.post(callback);
                }
                UiUtils.log(TAG, "updateRegisteredGcmIdOrTimezoneId() ==> can not find registered GCM id");
                return;
            }

            // 이전과 같은 GCM ID이고 Time Zone ID가 있으면 서버에 업데이트하지 않음.
            if ( ( ! TextUtils.isEmpty(mPrevGcmId) ) && gcmId.equals(mPrevGcmId) && ( ! account.isDefaultTimezoneIdNull() ) )  {
                // The server call is skipped when the id equals the one read just before the last
                // save and a time zone exists. mPrevGcmId is only set by
                // saveRegisteredGcmIdAndCurrentAppBuildNumber, so before the first save in this
                // process it is null and this check never skips.
                UiUtils.log(TAG, "updateRegisteredGcmIdOrTimezoneId() ==> no need to update gcm id to Listen server");
                // 만약 지정된 콜백 객체가 null이 아니면 콜백 실행.
                if (null != callback) {
                    mHandler.post(callback);
                }
                return;
            }

            String timeZoneId = account.getDefaultTimezoneId();

            UiUtils.log(TAG, String.format("updateRegisteredGcmIdOrTimezoneId() ==> [gcm:%s] [timeZoneId:%s", gcmId, timeZoneId));

            mListenApi.updateAccount(accessToken
                    , null
                    , "ANDROID"
                    , gcmId
                    , true
                    , null
                    , timeZoneId
                    , null
                    , new IListenApiListener<JSONObject>() {
                        @Override
                        public void onDoneListenApi(ListenApiStatus status, JSONObject data) {
                            try {
                                // GCM ID 등록 성공했는지 검사.
                                if (!gcmIdRegisterationSuccess(status, data)) {
                                    // Removing the stored id and build number makes
                                    // needRegistration return true on the next pass, so
                                    // registration is tried again.
                                    clearGcmRelatedPreferencesToMakeRegisterAgain();
                                    Log.d(TAG, "updateRegisteredGcmIdOrTimezoneId() ==> updateAccount() call is failed...");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // 만약 지정된 콜백 객체가 null이 아니면 콜백 실행.
                            if (null != callback) {
                                mHandler.post(callback);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            // 만약 지정된 콜백 객체가 null이 아니면 콜백 실행.
            if (null != callback) {
                mHandler.post(callback);
            }
        }
    }

    private boolean gcmIdRegisterationSuccess(ListenApiStatus status, JSONObject data) {
        try {
            // 요청 성공 여부 검사.
            if (status != ListenApiStatus.DONE) {
                return false;
            }

            if (null == data) {
                return false;
            }

            if (!data.has("ok")) {
                return false;
            }

            // Success needs status DONE and an "ok" key that reads true. A null body, a missing
            // key or a non-boolean value counts as failure.
            return data.getBoolean("ok");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // region GCM 등록을 위한 Preference 관련 처리.
    // 현재 기기가 Google Cloud Message 서버에 등록됐는지 검사.
    private boolean needRegistration() {
        Log.d(TAG, "needRegistration()");
        try {
            // Play Service를 지원하는 기기인지 검사. 만약 지원하지 않으면 등록 작업 처리 안 함.
            if (!checkPlayServices()) {
                // Without usable Play Services, or when any check below throws, registration
                // counts as not needed.
                return false;
            }

            String registeredGcmId = mRegisteredGcmIdPreference.getValue();

            // 만약 GCM에서 발급된 Device ID가 없으면 현재 기기가 최초 등록되는 기기이므로 등록 필요.
            if (TextUtils.isEmpty(registeredGcmId)) {
                return true;
            }

            int registeredAppBuildNumber = mAppBuildNumberWhenGcmRegisteredPreference.getValue();

            // 만약 등록 당시의 Application Build Number와 현재 Application Build Number가 서로 다르면 등록 필요.
            // Application이 업데이트되면 등록이 필요하다는 뜻.
            if (registeredAppBuildNumber != getAppVersion(mContext)) {
                // A change in build number forces registration again. getAppVersion gives 0 on
                // failure, so a failed lookup also differs from any nonzero stored value.
                return true;
            }

            // 만약 계정 Time Zone ID가 비어있으면 등록 필요.
            if (mDataCache.getAccount().isDefaultTimezoneIdNull() ) {
                // A missing account time zone also forces the whole chain, so the time zone gets
                // sent even when the GCM id is valid. A null account throws here and falls to the
                // catch, which returns false.
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // Returns 0 when the lookup fails. The same 0 would also be saved as the registration
            // build number.
            return 0;
        }
    }

    // Google Play Service를 지원하는 기기인지 검사.
    private boolean checkPlayServices() {
        Log.i(TAG, "checkPlayServices()");
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

            // 정상적으로 지원하는 기기라면 성공 반환.
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }

            // 사용자가 고칠 수 있는 에러인지 여부에 따라 로그만 남기고 실패 반환.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // These branches only log; no resolution dialog is shown and the device is treated
                // as unsupported.
                Log.i(TAG, "isUserRecoverableError() (resultCode = " + resultCode + ")");
            } else {
                Log.i(TAG, "This device is not supported. (resultCode = " + resultCode + ")");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    // GCM에 기기 등록하는 메소드.
    private String registerDeviceToGCM() {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
            // register blocks on the network, so this method is only called from the background
            // thread in registerDeviceToGcmInBackground. It returns null on any failure.
            String regId = gcm.register(mGcmProjectId);

            return regId;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    // 얻은 Device ID를 App Preferences에 저장.
    private void saveRegisteredGcmIdAndCurrentAppBuildNumber(final String regId) {
        // The old id must be read before it is overwritten. updateRegisteredGcmIdOrTimezoneId
        // compares the new id with it to decide whether the server needs an update.
        try {
            // 현재 등록된 GCM_ID를 previous GCM_ID로 저장
            mPrevGcmId = mRegisteredGcmIdPreference.getValue();
            // 얻은 Device ID를 mRegisteredGcmIdPreference에 저장.
            mRegisteredGcmIdPreference.setValue(regId);

            // Application Build Number 또한 값 변경.
            mAppBuildNumberWhenGcmRegisteredPreference.setValue(getAppVersion(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearGcmRelatedPreferencesToMakeRegisterAgain() {
        try {
            mRegisteredGcmIdPreference.remove();
            mAppBuildNumberWhenGcmRegisteredPreference.remove();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region 백그라운드에서 디바이스를 GCM에 등록.
    private void registerDeviceToGcmInBackground(final Runnable callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 1) 디바이스를 GCM에 등록하고 Device ID 얻어냄.
                    String regId = registerDeviceToGCM();

                    // 2) 얻은 Device ID가 유효한지 검사. 유효하게 정상적으로 GCM에 디바이스가 등록된 상태.
                    if (!TextUtils.isEmpty(regId)) {
                        // 3) 얻은 Device ID를 App Preferences에 저장.
                        saveRegisteredGcmIdAndCurrentAppBuildNumber(regId);
                    }

                    // 4) 만약 지정된 콜백 객체가 null이 아니면 콜백 실행.
                    if (null != callback) {
                        // An empty or null id leaves the stored preferences untouched, and the
                        // callback still runs. Posting through mHandler makes the server update
                        // and the flag change run on the handler thread, not on this worker.
                        mHandler.post(callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // 만약 지정된 콜백 객체가 null이 아니면 콜백 실행.
                    if (null != callback) {
                        mHandler.post(callback);
                    }
                }
            }
        }).start();
    }
    // endregion
    // endregion
}
