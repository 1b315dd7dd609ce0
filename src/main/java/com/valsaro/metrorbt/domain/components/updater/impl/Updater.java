/*
 * Refreshes a data cache by fetching service info and rerunning initialization on a scratch copy,
 * then copying that copy back only if the run succeeds. update() copies the original cache into
 * the temporary one and asks the listen API for service info, with this object as the listener.
 * onDoneListenApi then either fails, or passes the result to the service-info processor and starts
 * the Initializer. The Initializer and the processor are both built over the temporary cache, so
 * the original cache is written only in onEndInitialization. Observers get begin, caching complete
 * and end(true) on success, or begin and end(false) when the fetch or parse fails.
 */
package com.valsaro.metrorbt.domain.components.updater.impl;

import android.content.Context;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.components.data_cache.impl.DataCache;
import com.valsaro.metrorbt.domain.components.data_processor.impl.ServiceInfoProcessor;
import com.valsaro.metrorbt.domain.components.initializer.IInitializationObserver;
import com.valsaro.metrorbt.domain.components.initializer.impl.Initializer;
import com.valsaro.metrorbt.domain.components.initializer.impl.PreloadOptions;
import com.valsaro.metrorbt.domain.components.people_manager.IPeopleRecommender;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.updater.IUpdateObserver;
import com.valsaro.metrorbt.domain.components.updater.IUpdater;
import com.valsaro.metrorbt.domain.components.updater.IUpdaterController;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;
import com.valsaro.metrorbt.foundation.preference.IIntegerPreference;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Updater implements IUpdater, IUpdaterController, IInitializationObserver, IListenApiListener<JSONObject> {

    /**
     * Cache supplied by the caller; it is read at the start of an update and overwritten only when
     * initialization finishes.
     */
    private IDataCache mOriginalDataCache;
    private IListenApi mListenApi;
    private IStringPreference mAccessTokenPreference;
    /**
     * Scratch cache shared by mInitializer and mServiceInfoProcessor, so their writes stay out of
     * the original cache until the run succeeds.
     */
    private DataCache mTemporaryDataCache;
    private Initializer mInitializer;
    private ServiceInfoProcessor mServiceInfoProcessor;

    /**
     * Only Updating changes behaviour: it blocks a second update() and replays onBeginUpdate to
     * observers that register late.
     */
    private State mState;
    private enum State {NotUpdated, Updating, Updated}

    private List<IUpdateObserver> mUpdateObservers;

    /**
     * Builds the Initializer and the processor over a new temporary cache rather than the
     * original; the state starts as NotUpdated.
     */
    private Updater(
            IDataCache originalDataCache,
            IListenApi listenApi,
            ISerializer serializer,
            String serviceInfoPreferenceKey,
            IStringPreference serviceInfoPreference,
            Context context,
            IPeopleRecommender peopleRecommender,
            String peopleRecommenderKey,
            IStringPreference accessTokenPreference,
            IStringPreference ownMsisdnPreference,
            IIntegerPreference ownSlotIdPreference,
            PreloadOptions preloadOptions
    ) {
        mOriginalDataCache = originalDataCache;
        mListenApi = listenApi;
        mAccessTokenPreference = accessTokenPreference;

        mTemporaryDataCache = new DataCache();
        mInitializer = Initializer.create(context, mTemporaryDataCache, listenApi, peopleRecommender, peopleRecommenderKey, accessTokenPreference, ownMsisdnPreference, ownSlotIdPreference, preloadOptions);
        mServiceInfoProcessor = ServiceInfoProcessor.create(serviceInfoPreferenceKey, serviceInfoPreference, mTemporaryDataCache, serializer);

        mState = State.NotUpdated;
        mUpdateObservers = new ArrayList<IUpdateObserver>();
    }

    public static Updater create(
            IDataCache originalDataCache,
            IListenApi listenApi,
            ISerializer serializer,
            String serviceInfoPreferenceKey,
            IStringPreference serviceInfoPreference,
            Context context,
            IPeopleRecommender peopleRecommender,
            String peopleRecommenderKey,
            IStringPreference accessTokenPreference,
            IStringPreference ownMsisdnPreference,
            IIntegerPreference ownSlotIdPreference,
            PreloadOptions preloadOptions
    ) {
        // Returns null instead of throwing when any dependency is missing, so callers must check
        // the result.
        if (
                originalDataCache == null ||
                        listenApi == null ||
                        preloadOptions == null ||
                        serializer == null ||
                        serviceInfoPreferenceKey == null ||
                        serviceInfoPreference == null ||
                        context == null ||
                        accessTokenPreference == null ||
                        peopleRecommender == null ||
                        peopleRecommenderKey == null ||
                        ownMsisdnPreference == null ||
                        ownSlotIdPreference == null
        ) return null;

        return new Updater(originalDataCache, listenApi, serializer, serviceInfoPreferenceKey, serviceInfoPreference, context, peopleRecommender, peopleRecommenderKey, accessTokenPreference, ownMsisdnPreference, ownSlotIdPreference, preloadOptions);
    }

    private boolean isUpdated() {
        return mState == State.Updated;
    }

    private boolean isUpdating() {
        return mState == State.Updating;
    }

    @Override
    public boolean registerObserver(IUpdateObserver observer) {
        if (observer == null) return false;
        // Duplicates are rejected, so a registered observer appears in the list only once and gets
        // each event once.
        if (mUpdateObservers.contains(observer)) return false;
        mUpdateObservers.add(observer);

        // An observer that joins during an update gets onBeginUpdate at once, so it still sees a
        // begin before the matching end callback.
        if (isUpdating()) notifyUpdateBegin(observer);

        return true;
    }

    @Override
    public boolean unregisterObserver(IUpdateObserver observer) {
        if (observer == null) return false;
        if (!mUpdateObservers.contains(observer)) return false;
        mUpdateObservers.remove(observer);
        return true;
    }

    private void notifyObserversThatUpdateBegin() {
        // Iterates over a snapshot so an observer can register or unregister from inside its
        // callback without a ConcurrentModificationException on the live list.
        List<IUpdateObserver> observersCopy = new ArrayList<IUpdateObserver>();
        observersCopy.addAll(mUpdateObservers);
        for (IUpdateObserver observer : observersCopy) notifyUpdateBegin(observer);
    }

    private void notifyUpdateBegin(IUpdateObserver observer) {
        if (observer == null) return;

        // Exceptions from one observer are printed and swallowed, so the remaining observers are
        // still notified and the steps after the notification still run.
        try {
            observer.onBeginUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyObserversThatUpdateEnd(boolean success) {
        List<IUpdateObserver> observersCopy = new ArrayList<IUpdateObserver>();
        observersCopy.addAll(mUpdateObservers);
        for (IUpdateObserver observer : observersCopy) notifyUpdateEnd(observer, success);
    }

    private void notifyUpdateEnd(IUpdateObserver observer, boolean success) {
        if (observer == null) return;

        try {
            observer.onEndUpdate(success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyObserversThatCachingComplete() {
        List<IUpdateObserver> observersCopy = new ArrayList<IUpdateObserver>();
        observersCopy.addAll(mUpdateObservers);
        for (IUpdateObserver observer : observersCopy) notifyCachingComplete(observer);
    }

    private void notifyCachingComplete(IUpdateObserver observer) {
        if (observer == null) return;

        try {
            observer.onCachingComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updating() {
        mState = State.Updating;
    }

    private void updated() {
        mState = State.Updated;
    }

    private void notUpdated() {
        mState = State.NotUpdated;
    }

    @Override
    public void update() {
        // A call made while an update is running is ignored and not queued; a caller that wants
        // fresh data after the current run must call again once onEndUpdate arrives.
        if (isUpdating()) return;

        updating();
        notifyObserversThatUpdateBegin();

        // The temporary cache starts as a copy of the original, so initialization works on current
        // data; a failed run leaves the original cache untouched.
        copyOriginalDataCacheToTemporary();
        requestServiceInfo();
    }

    private void copyOriginalDataCacheToTemporary() {
        mTemporaryDataCache.copy(mOriginalDataCache);
    }

    private void requestServiceInfo() {
        // Requests service info, user info and config in one call; the response comes back to
        // onDoneListenApi on this object.
        mListenApi.getServiceInfo(mAccessTokenPreference.getValue(), true, true, true, this);
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject json) {
        // A non-DONE status and a body without a usable result both end the run with state
        // NotUpdated and onEndUpdate(false).
        if (status != ListenApiStatus.DONE) {
            failed();
            return;
        }

        if (!parseServiceInfo(json)) {
            failed();
            return;
        }

        startInitializing();
    }

    @Override
    public void onBeginInitialization() {

    }

    @Override
    public void onEndInitialization() {
        // Detaches from the Initializer so this callback belongs only to the run that registered
        // it; startInitializing registers again for the next run.
        mInitializer.unregisterObserver(this);

        // Caching complete is announced before the temporary data is copied into the original
        // cache; after the copy the state becomes Updated and end(true) follows.
        notifyObserversThatCachingComplete();
        copyTemporaryDataCacheToOriginal();

        updated();
        notifyObserversThatUpdateEnd(true);
    }

    private void copyTemporaryDataCacheToOriginal() {
        mOriginalDataCache.copy(mTemporaryDataCache);
    }

    private boolean parseServiceInfo(JSONObject json) {
        // Hands the whole result structure to the processor; returns false only when the JSON is
        // null, has no result key, or cannot be read.
        IStructuredStorage result = getResult(json);
        if (result == null) return false;
        mServiceInfoProcessor.process(result);
        return true;
    }

    private void startInitializing() {
        // Registering before initialize() ensures onEndInitialization is not missed if
        // initialization completes inside that call.
        mInitializer.registerObserver(this);
        mInitializer.reset();
        mInitializer.initialize();
    }

    private IStructuredStorage getResult(JSONObject json) {
        if (json == null) return null;

        IStructuredStorage resultContainer = null;
        try {
            resultContainer = new StructuredStorageJSON(json);
            // Any exception while wrapping or reading the JSON is printed and turned into null,
            // which parseServiceInfo treats as failure.
            if (!resultContainer.isExist("result")) return null;
            return resultContainer.getStructure("result");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The state returns to NotUpdated before observers get end(false), so an observer can call
     * update() again from inside that callback.
     */
    private void failed() {
        notUpdated();
        notifyObserversThatUpdateEnd(false);
    }

}
