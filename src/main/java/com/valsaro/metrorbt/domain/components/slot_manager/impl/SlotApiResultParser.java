/*
 * Turns the outcome of a slot API call into a SlotManagerError. The transport status is checked
 * first, and the JSON body is read only when that status is DONE, using its "ok" flag and its
 * "errorStat.code" string. parseLetThemPick separately reads the "result" value of a response as a
 * command id. Every method is static and keeps no state.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public abstract class SlotApiResultParser {

    /**
     * Server error codes, matched exactly and case-sensitively against errorStat.code in
     * parseApiResult.
     */
    private static abstract class ERROR_CODE {
        public static final String INVALID_PARAMETER = "INVALID_PARAMETER";
        public static final String INVALID_TOKEN = "INVALID_TOKEN";
        public static final String PEOPLE_MAX_REACHED = "PEOPLE_MAX_REACHED";
        public static final String MYTONE_NOT_FOUND = "MYTONE_NOT_FOUND";
        public static final String INVALID_SUBSCRIPTION_STATUS = "INVALID_SUBSCRIPTION_STATUS";
    }

    /**
     * A non-DONE status returns at once without reading resultData, so a network failure with a
     * null body still gives CAN_NOT_CONNECT_TO_SERVER. For example, DONE with {"ok":true} gives
     * NONE.
     */
    public static SlotManagerError parseError(ListenApiStatus apiStatus, JSONObject resultData) {
        SlotManagerError errorResult = parseApiStatus(apiStatus);
        if (errorResult == SlotManagerError.NONE) {
            errorResult = parseApiResult(resultData);
        }
        return errorResult;
    }

    private static SlotManagerError parseApiStatus(ListenApiStatus apiStatus) {
        switch (apiStatus) {
            case DONE:
                return SlotManagerError.NONE;
            case ERROR_NETWORK:
                return SlotManagerError.CAN_NOT_CONNECT_TO_SERVER;
            case ERROR_MISSING_PARAMS:
                return SlotManagerError.INVALID_PARAMETER;
            // Any status not listed above maps to UNKNOWN.
            default:
                return SlotManagerError.UNKNOWN;
        }
    }

    private static SlotManagerError parseApiResult(JSONObject resultData) {
        // The result stays UNKNOWN when ok is false and the code matches none of the known
        // strings, e.g. {"ok":false,"errorStat":{"code":"OTHER"}} returns UNKNOWN.
        SlotManagerError errorResult = SlotManagerError.UNKNOWN;
        try {
            boolean isOk = resultData.getBoolean("ok");
            if (isOk) {
                errorResult = SlotManagerError.NONE;
            } else {
                JSONObject errorJsonObject = resultData.getJSONObject("errorStat");
                String errorCode = errorJsonObject.getString("code");
                if (errorCode.equals(ERROR_CODE.INVALID_PARAMETER)) {
                    errorResult = SlotManagerError.INVALID_PARAMETER;
                } else if (errorCode.equals(ERROR_CODE.INVALID_TOKEN)) {
                    errorResult = SlotManagerError.INVALID_TOKEN;
                } else if (errorCode.equals(ERROR_CODE.PEOPLE_MAX_REACHED)) {
                    errorResult = SlotManagerError.PEOPLE_MAX_REACHED;
                } else if (errorCode.equals(ERROR_CODE.MYTONE_NOT_FOUND)) {
                    errorResult = SlotManagerError.MYTONE_NOT_FOUND;
                } else if (errorCode.equals(ERROR_CODE.INVALID_SUBSCRIPTION_STATUS)) {
                    errorResult = SlotManagerError.INVALID_SUBSCRIPTION_STATUS;
                }
            }
        } catch (Exception e) {
            errorResult = SlotManagerError.PARSING_RESULT;
            e.printStackTrace();
        }
        return errorResult;
    }

    /**
     * Returns null if building the storage wrapper or reading "result" throws.
     */
    public static String parseLetThemPick(JSONObject apiResult) {
        String commandId = null;
        try {
            StructuredStorageJSON storageJSON = new StructuredStorageJSON(apiResult);
            commandId = storageJSON.getValueAsString("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return commandId;
    }
}
