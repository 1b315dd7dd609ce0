/*
 * Declares purchase-history, purchase, plan-upgrade and invite calls. Each returns void and
 * reports a status and JSONObject to its listener.
 */
package com.valsaro.metrorbt.domain.components.api;

import org.json.JSONObject;

public interface IListenApiEcommerce {
    /**
     * offset and count page through the history, and the four display flags are independent
     * booleans.
     */
    void history(String appVersion, int offset, int count,
                 boolean displayTone,
                 boolean displayStatus,
                 boolean displayCredit,
                 boolean displaySubscription,
                 IListenApiListener<JSONObject> listener);

    void purchase(String appVersion, String billingPlanId, String signedData,
                  IListenApiListener<JSONObject> listener);

    void upgradeBillingPlan(String appVersion, String billingPlanId, String signedData, IListenApiListener<JSONObject> listener);

    void inviteFriend(String appVersion, String phoneNumber, IListenApiListener<JSONObject> listener);
}
