package com.valsaro.metrorbt.domain.components.api;

import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;

import java.util.List;

import org.json.JSONObject;

/**
 * Every call returns nothing and reports through the listener. Most results are JSONObject.
 */
public interface IListenApiStore {
    /**
     * retrieve generic information.
     *
     * @param listener
     */
    void getGenericInfo(
            IListenApiListener<JSONObject> listener);

    /**
     * retrieve category information.
     *
     * @param appVersion
     * @param categoryId
     * @param region
     * @param listener
     */
    void getCategory(String appVersion, String categoryId, String region,
                     IListenApiListener<JSONObject> listener);

    /**
     * retrieve tone list.
     *
     * @param appVersion
     * @param category
     * @param offset
     * @param count
     * @param sort
     * @param free
     * @param listener
     */
    void getToneProductList(String appVersion, String category, int offset, int count,
                            String sort, boolean free,
                            IListenApiListener<JSONObject> listener);

    void getSpecialStoreInfo(String appVersion, IListenApiListener<JSONObject> listener);

    /**
     * retrieve tone list.
     *
     * @param appVersion
     * @param category
     * @param offset
     * @param count
     * @param sort
     * @param free
     * @param listener
     */
    void getTopToneProductList(String appVersion, String category, int offset, int count,
                               String sort, boolean free,
                               IListenApiListener<JSONObject> listener);

    /**
     * retrieve the original default billing plan.
     *
     * @param appVersion
     * @param region
     * @param listener
     */
    void getOriginalDefaultBillingPlan(String appVersion,
                                       String region,
                                       IListenApiListener<JSONObject> listener);

    /**
     * amount is a String, like the other money values in this API, so no numeric conversion
     * happens here.
     */
    void getCampaignBillingPlan(String appVersion, String campaignCode, String categoryId,
                                String disclaimerCode, String amount,
                                IListenApiListener<JSONObject> listener);

    /**
     * usageType and disclaimerCode are free strings. No enum constrains them at this interface.
     */
    void getBillingPlanList(String appVersion, String usageType, String disclaimerCode, IListenApiListener<JSONObject> listener);

    /**
     * Unlike most calls, this takes no appVersion. It pages with page and size, where the tone
     * lists use offset and count.
     */
    void getNoticeList(int page, int size, IListenApiListener<JSONObject> listener);

    void product(String appVersion, String productId,
                 IListenApiListener<JSONObject> listener);

    /**
     * Paged by offset and fetchSize, the same pair getMyToneList in IListenApiUser uses.
     */
    void search(String appVersion, String searchKeyword,
                String categoryId,
                int offset, int fetchSize, String sort, boolean top40,
                IListenApiListener<JSONObject> listener);

    /**
     * Sends counts for several products in one request. Each pair holds one product id and its
     * count.
     */
    void addPreviewPlayCount(List<PreviewPlayCountPair> previewPlayCountPairs,
                             IListenApiListener<JSONObject> listener);

    /**
     * Batch lookup: one request carries every title/artist pair in the list.
     */
    void searchByMusicMeta(String appVersion, String region, List<MusicMeta> musicMetaList,
                           IListenApiListener<JSONObject> listener);

    void verifyPurchasedCredit(String appVersion, String billingPlanId, String signedData, IListenApiListener<JSONObject> listener);

    /**
     * Unlike verifyPurchasedCredit, this also takes a BillingPlanType.
     */
    void verifyPurchasedMrcBillingPlan(String appVersion, String billingPlanId, BillingPlanType billingPlanType,
                                       String signedData, IListenApiListener<JSONObject> listener);
}
