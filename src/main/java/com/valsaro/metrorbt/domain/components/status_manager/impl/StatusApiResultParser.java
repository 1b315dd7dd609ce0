/*
 * Turns status API responses into StatusManagerError codes and reads fields from the "result"
 * structure of a response. parseError checks the transport status first and inspects the JSON body
 * only when the call finished. The body is read as an "ok" flag plus an optional "errorStat"
 * object carrying a "code" string. The public read helpers catch every exception and return null,
 * false or StatusType.Manual instead of throwing, so callers must treat those values as possible
 * failures. The class is abstract with only static members, so it is used without instances.
 */
package com.valsaro.metrorbt.domain.components.status_manager.impl;

import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.serializer.IStatusSerializer;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public abstract class StatusApiResultParser {
	
	/**
	 * Key names read from the structure returned by getResult.
	 */
	private static final class STATUS {
		public static final String ACTIVATED = "activated";
		public static final String ACTIVATED_STATUS_ID = "activeStatusId";
		public static final String ACTIVATED_TIME = "activatedTime";
		public static final String ACTIVATED_STATUS_TYPE = "activeStatusType";
		
		public static final String STATUS_LIST = "statusList";

		public static final String RECURRING_STATUS_LIST = "recurringStatusList";
	}
	
	/**
	 * Server error strings expected in errorStat.code, matched with exact, case-sensitive
	 * equality.
	 */
	private abstract static class ERROR_CODE {
		public static final String INVALID_PARAMETER = "INVALID_PARAMETER";
		public static final String INVALID_TOKEN = "INVALID_TOKEN";
		public static final String STATUS_NOT_FOUND = "STATUS_NOT_FOUND";
		public static final String INVALID_SUBSCRIPTION_STATUS = "INVALID_SUBSCRIPTION_STATUS";
		public static final String RECURRING_STATUS_DUPLICATED = "RECURRING_STATUS_DUPLICATED";
	}

	public static StatusManagerError parseError(ListenApiStatus resultStatus, JSONObject result) {
		StatusManagerError statusApiError = parseApiStatus(resultStatus);
		// Example: ERROR_NETWORK returns CAN_NOT_CONNECT_TO_SERVER here without touching result,
		// so the body may be null whenever the status is not DONE.
		if (statusApiError != StatusManagerError.NONE) return statusApiError;
		
		return parseApiResult(result);
	}
	
	private static StatusManagerError parseApiStatus(ListenApiStatus resultStatus) {
		StatusManagerError statusApiError = StatusManagerError.NONE;
		
		// A null status throws NullPointerException from the switch, and nothing in this method
		// catches it.
		switch (resultStatus) {
		case DONE:
			statusApiError = StatusManagerError.NONE;
			break;
		case ERROR_MISSING_PARAMS:
			statusApiError = StatusManagerError.INVALID_PARAMETER;
			break;
		case ERROR_NETWORK:
			statusApiError = StatusManagerError.CAN_NOT_CONNECT_TO_SERVER;
			break;
		// Every status other than the three listed becomes UNKNOWN.
		default:
			statusApiError = StatusManagerError.UNKNOWN;
			break;
		}
		
		return statusApiError;
	}
	
	private static StatusManagerError parseApiResult(JSONObject result) {
		// UNKNOWN stays when ok is false and errorStat is absent, or when the code matches none of
		// the five known strings.
		StatusManagerError statusManagerError = StatusManagerError.UNKNOWN;
		
		try {
			// getBoolean throws JSONException if "ok" is missing or not a boolean, which ends in
			// PARSING_RESULT. A null result throws NullPointerException and ends the same way.
			boolean isOk = result.getBoolean("ok");
			
			if (isOk) {
				statusManagerError = StatusManagerError.NONE;
			} else if (!result.isNull("errorStat")) {
				JSONObject errorStat = result.getJSONObject("errorStat");
				String code = errorStat.getString("code");
				
				if (code.equals(ERROR_CODE.INVALID_PARAMETER)) {
					statusManagerError = StatusManagerError.INVALID_PARAMETER;
				}
				else if (code.equals(ERROR_CODE.INVALID_TOKEN)) {
					statusManagerError = StatusManagerError.INVALID_TOKEN;
				}
				else if (code.equals(ERROR_CODE.STATUS_NOT_FOUND)) {
					statusManagerError = StatusManagerError.STATUS_NOT_FOUND;
				}
				else if (code.equals(ERROR_CODE.INVALID_SUBSCRIPTION_STATUS)) {
					statusManagerError = StatusManagerError.INVALID_SUBSCRIPTION_STATUS;
				}
				else if (code.equals(ERROR_CODE.RECURRING_STATUS_DUPLICATED)) {
					// A duplicated recurring status is reported as ALREADY_REGISTERED, not under a
					// constant of the same name.
					statusManagerError = StatusManagerError.ALREADY_REGISTERED;
				}
			}
		} catch (Exception e) {
			// Any failure, including an errorStat without a string "code", is reported as
			// PARSING_RESULT rather than UNKNOWN.
			statusManagerError = StatusManagerError.PARSING_RESULT;
			e.printStackTrace();
		}
		
		return statusManagerError;
	}
	
	/**
	 * Reads the "statusList" array and deserializes it with the given serializer. If the array is
	 * missing, getArrayStorage hands the serializer null; if anything throws, the method returns
	 * null.
	 */
	public static IStatusList readStatusList(IStructuredStorage result, IStatusSerializer serializer) {
		IStatusList statusList = null;
		
		try {
			IIndexedStorage statusListStorage = getArrayStorage(result, STATUS.STATUS_LIST);
			statusList = serializer.readStatusList(statusListStorage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return statusList;
	}
	
	/**
	 * Works like readStatusList but for the "recurringStatusList" array, returning null on any
	 * exception.
	 */
	public static IRecurringStatusList readRecurringStatusList(IStructuredStorage result, IStatusSerializer serializer) {
		IRecurringStatusList recurringStatusList = null;
		
		try {
			IIndexedStorage voidList = getArrayStorage(result, STATUS.RECURRING_STATUS_LIST);
			recurringStatusList = serializer.readRecurringStatusList(voidList);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return recurringStatusList;
	}
	
	/**
	 * Returns false both when the flag is false and when reading it fails, so callers cannot tell
	 * the two apart.
	 */
	public static boolean isActivated(IStructuredStorage result) {
		boolean activated = false;
		
		try {
			activated = result.getValueAsBoolean(STATUS.ACTIVATED);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return activated;
	}

	/**
	 * Returns null when the "activeStatusId" value cannot be read.
	 */
	public static String getStatusId(IStructuredStorage result) {
		String activeStatusId = null;
		
		try {
			activeStatusId = result.getValueAsString(STATUS.ACTIVATED_STATUS_ID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return activeStatusId;
	}
	
	public static String getActivatedTime(IStructuredStorage result) {
		String activatedTime = null;
		
		try {
			activatedTime = result.getValueAsString(STATUS.ACTIVATED_TIME);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return activatedTime;
	}
	
	/**
	 * StatusType.valueOf needs the exact constant name, including its case.
	 */
	public static StatusType getStatusType(IStructuredStorage result) {
		// Manual is kept if the read throws, or if the name is absent or unmatched.
		StatusType activatedType = StatusType.Manual;
		
		try {
			activatedType = StatusType.valueOf(result.getValueAsString(STATUS.ACTIVATED_STATUS_TYPE));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return activatedType;
	}
	
	/**
	 * Wraps the whole response and returns its "result" child, which every read helper above
	 * expects as input. A null response, or a failed lookup, gives null.
	 */
	public static IStructuredStorage getResult(JSONObject result) {
		if (result == null) return null;
		
		IStructuredStorage resultStorage = null;
		
		try {
			resultStorage = new StructuredStorageJSON(result).getStructure("result");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return resultStorage;
	}

	/**
	 * Shared by both list readers. Returns null instead of throwing when the path cannot be read
	 * as an array.
	 */
	private static IIndexedStorage getArrayStorage(IStructuredStorage container, String arrayPath) {
		IIndexedStorage arrayStorage = null;
		
		try {
			arrayStorage = container.getArray(arrayPath);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return arrayStorage;
	}
}
