/*
 * Searches the store for products that match a list of music metadata entries and reports the
 * parsed product list through a result callback. execute checks the list first. A null or empty
 * list is answered synchronously with INVALID_PARAMETER; otherwise searchByMusicMeta is started
 * with this object as the listener. onDoneListenApi turns the reply into a StoreError and, only
 * for NONE, a product list, and both paths finish in notifyCaller.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.MusicMeta;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.List;

import org.json.JSONObject;

public class CommandSearchRbtProductMatchesWithArtistAndTitle implements ICommand, IListenApiListener<JSONObject> {

    private IListenApi mStoreApi = null;
    private IRbtProductSerializer mSerializer = null;
    private String mAccessToken = null;
    private String mBillingPlanType = null;
    private IStoreController mController = null;
    private List<MusicMeta> mMusicMetaList = null;
    private IStoreResultCallback<IRbtProductList> mCallback = null;

    private CommandSearchRbtProductMatchesWithArtistAndTitle(String billingPlanType, List<MusicMeta> musicMetaList, IStoreController controller, IRbtProductSerializer serializer, IListenApi api, String accessToken, IStoreResultCallback<IRbtProductList> callback) {

        mStoreApi = api;
        mSerializer = serializer;
        mAccessToken = accessToken;
        mBillingPlanType = billingPlanType;
        mController = controller;
        mMusicMetaList = musicMetaList;
        mCallback = callback;
    }

    public static CommandSearchRbtProductMatchesWithArtistAndTitle create(String billingPlanType, List<MusicMeta> musicMetaList, IStoreController controller, IRbtProductSerializer serializer, IListenApi api, String accessToken, IStoreResultCallback<IRbtProductList> callback) {

        // musicMetaList, billingPlanType and callback may be null here; an empty or null list is
        // rejected later in execute, not by create.
        if (controller == null || api == null || accessToken == null || serializer == null)
            return null;

        return new CommandSearchRbtProductMatchesWithArtistAndTitle(billingPlanType, musicMetaList, controller, serializer, api, accessToken, callback);
    }

    @Override
    public boolean execute() {

        // With a null or empty list, the caller is notified from inside execute and execute
        // returns false, so no request is sent.
        if (mMusicMetaList == null || mMusicMetaList.size() <= 0) {

            notifyCaller(StoreError.INVALID_PARAMETER, null);

            return false;
        }

        // Returning true below only means the search is in flight; the caller hears the result
        // through onDoneListenApi.
        mStoreApi.searchByMusicMeta(mAccessToken, mBillingPlanType, mMusicMetaList, this);

        return true;
    }

    /*
     * private
     */

    private void notifyCaller(StoreError error, IRbtProductList result) {

        try {

            // A null callback turns every notification into a silent no-op.
            if (mCallback == null)
                return;

            mCallback.onComplete(StoreRequest.SEARCH_RBT_PRODUCT_MATCHES_WITH_ARTIST_AND_TUTLE, error, result);

        } catch (Exception ex) {

            // Exceptions thrown by the caller's callback are printed and swallowed, so they never
            // propagate back into the API listener.
            ex.printStackTrace();
        }
    }

    /*
     * IListenApiListener implementation
     */

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {

        StoreError error = StoreApiResultParser.parseError(status, response);

        // The list is parsed only when error is NONE; any other code is delivered with a null
        // result. parseRbtProducts is not inside a try block here, so an exception from it leaves
        // onDoneListenApi before the caller is notified.
        notifyCaller(error, error == StoreError.NONE ? StoreApiResultParser.parseRbtProducts(response, mSerializer) : null);
    }
}
