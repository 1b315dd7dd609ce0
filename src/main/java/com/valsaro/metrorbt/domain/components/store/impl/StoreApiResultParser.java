/*
 * Turns a listen API reply into a StoreError and into store objects. parseError checks the
 * transport status first and reads the body's "ok" flag and errorStat.code only for a DONE call.
 * The object readers unwrap the nested "result" object through getResult and hand it to a
 * serializer. The list readers also pick a named array out of it through getArrayStorage.
 * parseStatusProducts builds on parseRbtProducts and turns each product's tone into a Status. Only
 * static methods and constants are declared, so the methods share no state and need no call order.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.serializer.IBillingPlanSerializer;
import com.valsaro.metrorbt.domain.components.serializer.ICategorySerializer;
import com.valsaro.metrorbt.domain.components.serializer.INoticeSerializer;
import com.valsaro.metrorbt.domain.components.serializer.IPurchaseHistorySerializer;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.notice.INoticeList;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistoryList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.Status;
import com.valsaro.metrorbt.domain.model.status.impl.StatusList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

/**
 * Maps listen API responses to StoreError and reads store data out of the "result" object. Each
 * reader catches its own exceptions and returns null instead of throwing.
 */
public abstract class StoreApiResultParser {

    /**
     * JSON keys of the reply envelope, plus the array names the list readers look up inside the
     * "result" object.
     */
    private static abstract class STORE {
        public static final String RESULT = "result";
        /**
         * errorStat is the object in a failed reply that holds the code and the message.
         */
        public static final String ERROR_STAT = "errorStat";
        public static final String OK = "ok";
        public static final String CODE = "code";
        public static final String MESSAGE = "message";

        /**
         * Each list reader reads exactly one of these arrays, for example parseRbtProducts reads
         * toneProductList.
         */
        public static final String TONE_PRODUCT_LIST = "toneProductList";
        public static final String BILLING_PLAN_LIST = "billingPlanList";
        public static final String NOTICE_LIST = "noticeList";
        public static final String PURCHASE_HISTORY_LIST = "purchaseHistoryList";
    }

    /**
     * Values of errorStat.code in a failed response, compared case-sensitively with equals.
     */
    private static abstract class ERROR_CODE {
        public static final String INVALID_PARAMETER = "INVALID_PARAMETER";
        public static final String INVALID_TOKEN = "INVALID_TOKEN";
        /**
         * The server code CATEGORY_NOT_FOUND maps to the differently named
         * StoreError.CAN_NOT_FOUND_CATEGORY.
         */
        public static final String CATEGORY_NOT_FOUND = "CATEGORY_NOT_FOUND";
        public static final String INSUFFICIENT_DEPOSIT = "INSUFFICIENT_DEPOSIT";
        public static final String INSUFFICIENT_CREDIT = "INSUFFICIENT_CREDIT";
        public static final String MYTONE_ALREADY_EXIST = "MYTONE_ALREADY_EXIST";
        public static final String MUSIC_LIBRARY_MAX_REACHED = "MUSIC_LIBRARY_MAX_REACHED";
        public static final String JUKEBOX_LIBRARY_MAX_REACHED = "JUKEBOX_LIBRARY_MAX_REACHED";
        public static final String INVALID_PRODUCT = "INVALID_PRODUCT";
        public static final String INVALID_SUBSCRIPTION_STATUS = "INVALID_SUBSCRIPTION_STATUS";
        public static final String INVALID_BILLING_TOKEN = "INVALID_BILLING_TOKEN";
        public static final String USER_BLOCK_CONTENT_DOWNLOAD = "USER_BLOCK_CONTENT_DOWNLOAD";
        public static final String SUSPENDED_MSISDN = "SUSPENDED_MSISDN";
        public static final String CONTENT_IS_USE = "CONTENT_IS_USE";
        public static final String OPERATION_NOT_ALLOWED = "OPERATION_NOT_ALLOWED";
        public static final String TRIAL_USER_NOT_ALLOWED = "TRIAL_USER_NOT_ALLOWED";
    }

    /**
     * Statuses built from store tones get the same duration and favorite flag the status screens
     * use when they create a status from a tone.
     */
    private static final int DEFAULT_STATUS_DURATION_IN_MIN = 30;
    private static final boolean DEFAULT_STATUS_FAVORITE = true;

    /**
     * The transport status wins: the JSON body is read only when the call finished as DONE.
     */
    public static StoreError parseError(ListenApiStatus apiStatus, JSONObject resultData) {
        // Switching on a null enum throws a NullPointerException, and parseError does not catch
        // it.
        StoreError storeError = parseApiStatus(apiStatus);
        // Any status other than DONE returns here, so the body is never read for it: ERROR_NETWORK
        // gives CAN_NOT_CONNECT_TO_SERVER even when resultData holds an error code.
        if (storeError != StoreError.NONE) return storeError;

        return parseApiResult(resultData);
    }

    private static StoreError parseApiStatus(ListenApiStatus apiStatus) {
        switch (apiStatus) {
            case DONE:
                return StoreError.NONE;
            case ERROR_NETWORK:
                return StoreError.CAN_NOT_CONNECT_TO_SERVER;
            case ERROR_MISSING_PARAMS:
                return StoreError.INVALID_PARAMETER;
            case ERROR_SERVER_CONNECTION:
                return StoreError.ERROR_SERVER_CONNECTION;
            // Any other ListenApiStatus value falls to UNKNOWN.
            default:
                return StoreError.UNKNOWN;
        }
    }

    /**
     * Gives NONE only when "ok" is true. A missing errorStat or an unlisted code stays UNKNOWN. A
     * null resultData or a missing "ok" throws and ends up as PARSING_RESULT.
     */
    private static StoreError parseApiResult(JSONObject resultData) {
        // Starts as UNKNOWN, so the cases that match nothing keep it: a reply with "ok" false and
        // no errorStat, or one with an unlisted code.
        StoreError storeError = StoreError.UNKNOWN;

        try {
            // getBoolean throws when "ok" is missing or is neither a boolean nor the text "true"
            // or "false". That exception lands in the catch below.
            boolean isOk = resultData.getBoolean(STORE.OK);

            if (isOk) {
                storeError = StoreError.NONE;
            } else if (!resultData.isNull(STORE.ERROR_STAT)) {
                JSONObject errorStat = resultData.getJSONObject(STORE.ERROR_STAT);
                // A missing code throws here and so gives PARSING_RESULT, not UNKNOWN.
                String code = errorStat.getString(STORE.CODE);

                // The chain tests the code against each constant in turn. "INSUFFICIENT_CREDIT"
                // gives INSUFFICIENT_CREDIT, while "insufficient_credit" or any new code matches
                // nothing and stays UNKNOWN.
                if (code.equals(ERROR_CODE.INVALID_PARAMETER)) {
                    storeError = StoreError.INVALID_PARAMETER;
                } else if (code.equals(ERROR_CODE.INVALID_TOKEN)) {
                    storeError = StoreError.INVALID_TOKEN;
                } else if (code.equals(ERROR_CODE.CATEGORY_NOT_FOUND)) {
                    storeError = StoreError.CAN_NOT_FOUND_CATEGORY;
                } else if (code.equals(ERROR_CODE.INSUFFICIENT_DEPOSIT)) {
                    storeError = StoreError.INSUFFICIENT_DEPOSIT;
                } else if (code.equals(ERROR_CODE.INSUFFICIENT_CREDIT)) {
                    storeError = StoreError.INSUFFICIENT_CREDIT;
                } else if (code.equals(ERROR_CODE.MYTONE_ALREADY_EXIST)) {
                    storeError = StoreError.MYTONE_ALREADY_EXIST;
                } else if (code.equals(ERROR_CODE.MUSIC_LIBRARY_MAX_REACHED)) {
                    storeError = StoreError.MUSIC_LIBRARY_MAX_REACHED;
                } else if (code.equals(ERROR_CODE.JUKEBOX_LIBRARY_MAX_REACHED)) {
                    storeError = StoreError.JUKEBOX_LIBRARY_MAX_REACHED;
                } else if (code.equals(ERROR_CODE.INVALID_PRODUCT)) {
                    storeError = StoreError.INVALID_PRODUCT;
                } else if (code.equals(ERROR_CODE.INVALID_SUBSCRIPTION_STATUS)) {
                    storeError = StoreError.INVALID_SUBSCRIPTION_STATUS;
                } else if (code.equals(ERROR_CODE.INVALID_BILLING_TOKEN)) {
                    storeError = StoreError.INVALID_BILLING_TOKEN;
                } else if (code.equals(ERROR_CODE.USER_BLOCK_CONTENT_DOWNLOAD)) {
                    storeError = StoreError.USER_BLOCK_CONTENT_DOWNLOAD;
                } else if (code.equals(ERROR_CODE.SUSPENDED_MSISDN)) {
                    storeError = StoreError.SUSPENDED_MSISDN;
                } else if (code.equals(ERROR_CODE.CONTENT_IS_USE)) {
                    storeError = StoreError.CONTENT_IS_USE;
                } else if (code.equals(ERROR_CODE.OPERATION_NOT_ALLOWED)) {
                    storeError = StoreError.OPERATION_NOT_ALLOWED;
                } else if (code.equals(ERROR_CODE.TRIAL_USER_NOT_ALLOWED)) {
                    storeError = StoreError.TRIAL_USER_NOT_ALLOWED;
                }
            }
        } catch (Exception e) {
            // Every exception ends here, including the NullPointerException from a null
            // resultData. It overrides the UNKNOWN set above.
            storeError = StoreError.PARSING_RESULT;
            e.printStackTrace();
        }

        return storeError;
    }

    /**
     * Returns errorStat.message, or null when the response has no message or cannot be read.
     */
    public static String parseApiResultMessage(JSONObject resultData) {
        String message = null;

        try {
            // The "ok" flag is not consulted, so a message is returned whenever errorStat holds
            // one, even in a successful reply.
            if (resultData != null && !resultData.isNull(STORE.ERROR_STAT)) {
                JSONObject errorStat = resultData.getJSONObject(STORE.ERROR_STAT);
                if (!errorStat.isNull(STORE.MESSAGE)) {
                    message = errorStat.getString(STORE.MESSAGE);
                }
            }
        } catch (Exception e) {
            // A read error, such as an errorStat that is not an object, is only printed, and
            // message stays null.
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Returns the "result" value as the payload text, or null if reading it throws.
     */
    public static String parsePayload(JSONObject resultData) {
        String payload = null;

        try {
            // What getValueAsString gives for the "result" key is returned as is. Anything the
            // constructor or the getter throws leaves payload null.
            StructuredStorageJSON storageJSON = new StructuredStorageJSON(resultData);
            payload = storageJSON.getValueAsString(STORE.RESULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return payload;
    }

    /**
     * The "result" object itself is the category.
     */
    public static ICategory parseCategory(JSONObject resultData, ICategorySerializer serializer) {
        ICategory category = null;

        try {
            // When getResult gives null, the serializer receives null. Its return value or its
            // caught exception then decides the result.
            category = serializer.readCategory(getResult(resultData));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return category;
    }

    /**
     * The "result" object itself is the billing plan.
     */
    public static IBillingPlan parseBillingPlan(JSONObject resultData, IBillingPlanSerializer serializer) {
        IBillingPlan billingPlan = null;

        try {
            // Same path as parseCategory: a null result object goes to the serializer unchanged,
            // and a throw gives null.
            billingPlan = serializer.readBillingPlan(getResult(resultData));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return billingPlan;
    }

    public static IBillingPlanList parseBillingPlanList(JSONObject resultData, IBillingPlanSerializer serializer) {
        IBillingPlanList billingPlanList = null;

        try {
            // Two steps: first the "result" object, then its billingPlanList array. If either is
            // missing, null storage is passed to the serializer.
            IIndexedStorage billingPlanListStorage = getArrayStorage(getResult(resultData), STORE.BILLING_PLAN_LIST);
            billingPlanList = serializer.readBillingPlanList(billingPlanListStorage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return billingPlanList;
    }

    public static INoticeList parseNotices(JSONObject resultData, INoticeSerializer serializer) {
        INoticeList noticeList = null;

        try {
            // Same two steps as the billing plans, for the noticeList array.
            IIndexedStorage noticeListStorage = getArrayStorage(getResult(resultData), STORE.NOTICE_LIST);
            noticeList = serializer.readNoticeList(noticeListStorage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return noticeList;
    }

    public static IPurchaseHistoryList parsePurchaseHistories(JSONObject resultData, IPurchaseHistorySerializer serializer) {
        IPurchaseHistoryList purchaseHistoryList = null;

        try {
            // Same two steps, for the purchaseHistoryList array.
            IIndexedStorage historyListStorage = getArrayStorage(getResult(resultData), STORE.PURCHASE_HISTORY_LIST);
            purchaseHistoryList = serializer.readPurchaseHistoryList(historyListStorage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return purchaseHistoryList;
    }

    /**
     * The "result" object itself is the product.
     */
    public static IRbtProduct parseRbtProduct(JSONObject resultData, IRbtProductSerializer serializer) {
        IRbtProduct rbtProduct = null;

        try {
            // Same path as parseCategory, with the product serializer.
            rbtProduct = serializer.readRbtProduct(getResult(resultData));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rbtProduct;
    }

    public static IRbtProductList parseRbtProducts(JSONObject resultData, IRbtProductSerializer serializer) {
        IRbtProductList rbtProductList = null;

        try {
            // The tone products sit in the toneProductList array of the "result" object.
            // parseStatusProducts reads them through this method too.
            IIndexedStorage productListStorage = getArrayStorage(getResult(resultData), STORE.TONE_PRODUCT_LIST);
            rbtProductList = serializer.readRbtProductList(productListStorage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rbtProductList;
    }

    /**
     * Reads the tone product list and turns the tone of each product into a status. Products
     * without a tone are skipped. Returns null when the product list cannot be read.
     */
    public static IStatusList parseStatusProducts(JSONObject resultData, IRbtProductSerializer serializer) {
        IStatusList statusList = null;

        try {
            // parseRbtProducts already turns its own failures into null, which leaves statusList
            // null. An empty product list still gives an empty StatusList.
            IRbtProductList rbtProductList = parseRbtProducts(resultData, serializer);
            if (rbtProductList != null) {
                StatusList list = new StatusList();
                for (IRbtProduct rbtProduct : rbtProductList) {
                    IRbt rbt = rbtProduct.getRbt();
                    if (rbt == null) continue;

                    // Each tone becomes a status with the 30-minute duration and the favorite flag
                    // set. Its tone type comes from the tone's RbtType.
                    list.addStatus(Status.create(rbt, getToneType(rbt.getType()),
                            DEFAULT_STATUS_DURATION_IN_MIN, DEFAULT_STATUS_FAVORITE));
                }
                // Assigned only after the whole loop, so an exception on any product returns null
                // instead of a partial list.
                statusList = list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusList;
    }

    /**
     * Types other than Music and Ugc keep STATUS.
     */
    private static ToneType getToneType(RbtType rbtType) {
        // Compared with ==, so a null type does not throw and yields STATUS, as any type other
        // than Music or Ugc does.
        if (rbtType == RbtType.Music) return ToneType.MUSIC;
        if (rbtType == RbtType.Ugc) return ToneType.UGC;
        return ToneType.STATUS;
    }

    /**
     * Returns only the nested "result" object, or null if it cannot be read.
     */
    private static IStructuredStorage getResult(JSONObject resultData) {
        // A null reply gives no result object without building a storage wrapper.
        if (resultData == null) return null;

        IStructuredStorage resultStorage = null;

        try {
            // Only the nested object under "result" is returned. A missing key or a value of the
            // wrong kind throws and gives null.
            resultStorage = new StructuredStorageJSON(resultData).getStructure(STORE.RESULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultStorage;
    }

    /**
     * Returns null instead of throwing when the container is null or the path is missing or not
     * an array.
     */
    private static IIndexedStorage getArrayStorage(IStructuredStorage container, String arrayPath) {
        // The container is null when getResult found no result object, and the list readers pass
        // the resulting null on to their serializer.
        if (container == null) return null;

        IIndexedStorage arrayStorage = null;

        try {
            // A missing or non-array value throws and is only printed, so the caller receives
            // null.
            arrayStorage = container.getArray(arrayPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrayStorage;
    }
}
