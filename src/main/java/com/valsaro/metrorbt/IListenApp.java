/*
 * Declares the app-wide access point that the rest of the program reaches for shared services. It
 * covers the Android Context and analytics Tracker, region and server-address settings, image and
 * data caches, and the group, slot, status and store managers. It also covers the account and
 * authentication objects, two text-to-speech controllers and a few dialog helpers. Because it
 * extends IInitializer, an implementer must meet that contract too. The interface fixes no call
 * order, and any state lives in the implementer.
 */
package com.valsaro.metrorbt;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.IPhone;
import com.valsaro.metrorbt.domain.components.authentication.LatestAppVersion;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManager;
import com.valsaro.metrorbt.domain.components.image_cache.IImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.ImageCache2;
import com.valsaro.metrorbt.domain.components.initializer.IInitializer;
import com.valsaro.metrorbt.domain.components.people_manager.impl.IContactFinder;
import com.valsaro.metrorbt.domain.components.preview_play_count.PreviewPlayCountManager;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.ui.tts.AndroidTtsController;
import com.valsaro.metrorbt.ui.tts.GCPTtsController;
import com.valsaro.metrorbt.util.IabHelper;

public interface IListenApp extends IInitializer {

    Context context();

    Tracker getGATracker();

    void finish();

    boolean isOfficialVersion();

    int versionCode();

    boolean cacheTopAndNewMusicImages();

    /**
     * Returns a single flag that the interface ties to no other method, so any ordering with
     * getRegion or getDefaultServerAddress is left to the implementer.
     */
    boolean isRegionCodeAndServerAddressReady();

    String getRegion();

    void setRegion(String region);

    String getDefaultServerAddress();

    /**
     * Takes both the old and the new address, so the implementer receives the value being replaced
     * along with its replacement.
     */
    void changeDefaultServerAddress(String beforeAddr, String afterAddr);

    boolean isAccessProductionServer();

    String[] getAllServerAddressList();

    IImagePainter getImagePainter2();

    ImageCache2 getImageCache2();

    void removeCache();

    void start(IStarterCallback callback);

    IabHelper getGIAHelper();

    String getLegacyHtmlUrl(boolean ssl);

    String getMetroPCSAuthUrl();

    IDataCache dataCache();

    IPhone phone();

    IGroupManager groupManager();

    IStore store();

    IRbt getRingRingRing();

    IRbt getShuffle();

    IAccount getAccount();

    IAvatarList getAvatars();

    /**
     * Looks up by a phone-number String and returns an IRbt, the same type that getRingRingRing
     * and getShuffle return.
     */
    IRbt findRbtThatIsPlayingFor(String friendPhoneNumber);

    IPeopleList getRecommendedPeoples();

    IContactFinder contactFinder();

    IAuthenticationCenter authentication();

    ISlotManager slotManager();

    IStatusManager statusManager();

    ISerializer serializer();

    LatestAppVersion latestAppVersion();

    AndroidTtsController getTtsController();

    GCPTtsController getGCPTtsController();

    PreviewPlayCountManager getPreviewPlayCountManager();

    /**
     * Java does not carry a final parameter modifier from an interface method to its
     * implementations, so it binds nothing here.
     */
    void showHaveNewMessageDialog(final Activity activity);

    void showConfirmDialogIfUnreadMessageIsExist(long currentDateMs);

    String getUgcUploadUrl();
}
