/*
 * Takes the payload string returned by a store request, saves it on the fragment and starts the
 * Google in-app subscription.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.text.TextUtils;

import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;

class FragmentPeople2$26 implements IStoreResultCallback<String> {

    final FragmentPeople2 this$0;

    FragmentPeople2$26(FragmentPeople2 fragmentpeople2) {
        this$0 = fragmentpeople2;
    }

    public void onComplete(StoreRequest storerequest, StoreError storeerror, String s) {
        // Only the string matters here: a null or empty payload stops the flow without any
        // message, whatever the request type or error.
        if(!TextUtils.isEmpty(s)) {
            this$0.mPayload = s;
            this$0.googleInAppSubscription();
        }
    }
}
