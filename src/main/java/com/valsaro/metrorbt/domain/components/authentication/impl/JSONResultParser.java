/*
 * Turns provisioning and authentication responses, JSON objects with an "ok" flag, a "result"
 * object and an "errorStat" object, into AuthenticationError values, error details, strings,
 * dates, carriers and billing plans. parseError and parseErrorDetail read "ok" first. A successful
 * response is then classified through isAlreadySubscriber, isLegacyCallerTunesSubscriber and
 * isD2CListenSubscriber, in that order, while a failed one has its errorStat code mapped by
 * parseAuthenticationError. The other readers walk down from "result" to a single field, and each
 * method catches its own exceptions and falls back to a default value instead of throwing.
 * isCarrierBillingSupported also consults the application's current account, and the detail
 * parsers depend on the device region.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.json.IndexedStorageJSON;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds only static members, and being abstract it is never instantiated, so callers use it as
 * JSONResultParser.parseX(response).
 */
public abstract class JSONResultParser {
	/**
	 * Server error codes matched by exact, case-sensitive equals in parseAuthenticationError; most
	 * map to the AuthenticationError of the same name, except CARRIER_NOT_SUPPORTED, which becomes
	 * UNSUPPORTED_CARRIER, and SUSPENDED_SUBSCRIBER, which becomes ACCOUNT_IS_SUSPENDED.
	 */
	private abstract static class ERROR_CODE {
		public static final String INVALID_PARAMETER = "INVALID_PARAMETER",
				CARRIER_NOT_SUPPORTED = "CARRIER_NOT_SUPPORTED",
				INVALID_PIN = "INVALID_PIN",
				INVALID_SUBSCRIPTION_AUTH_KEY = "INVALID_SUBSCRIPTION_AUTH_KEY",
				ALREADY_SUBSCRIBER = "ALREADY_SUBSCRIBER", PAYMENT_NOT_SUPPORTED = "PAYMENT_NOT_SUPPORTED",
				PIN_REQUEST_LOCKED = "PIN_REQUEST_LOCKED", PIN_VERIFICATION_LOCKED = "PIN_VERIFICATION_LOCKED",
				INVALID_APP_VERSION = "INVALID_APP_VERSION",
				INVALID_MSISDN = "INVALID_MSISDN", PIN_EXPIRED = "PIN_EXPIRED",
				SUSPENDED_SUBSCRIBER = "SUSPENDED_SUBSCRIBER", SUBSCRIPTION_AUTH_KEY_EXPIRED = "SUBSCRIPTION_AUTH_KEY_EXPIRED",
				BLACKLIST_MSISDN = "BLACKLIST_MSISDN", INVALID_PRODUCT = "INVALID_PRODUCT",
				INVALID_TOKEN = "INVALID_TOKEN", NOT_SUPPORTED_USER_TYPE = "NOT_SUPPORTED_USER_TYPE",
				USER_BLOCK_CONTENT_DOWNLOAD = "USER_BLOCK_CONTENT_DOWNLOAD", INSUFFICIENT_DEPOSIT = "INSUFFICIENT_DEPOSIT",
				MCS_CHARGE_FAIL = "MCS_CHARGE_FAIL", CARRIER_RBT_USER = "CARRIER_RBT_USER",
				UNSUBSCRIBED_SUBSCRIBER = "UNSUBSCRIBED_SUBSCRIBER", USER_AUTHENTICATION_FAILED = "USER_AUTHENTICATION_FAILED",
				SUSPENDED_MSISDN = "SUSPENDED_MSISDN", INVALID_BILLING_TOKEN = "INVALID_BILLING_TOKEN",
                OPERATION_NOT_ALLOWED = "OPERATION_NOT_ALLOWED";
	}

	/**
	 * Reduces a whole response to one AuthenticationError: NONE or a subscriber category when ok
	 * is true, the mapped errorStat code when ok is false, and PARSING_RESULT when the structure
	 * cannot be read.
	 */
	public static AuthenticationError parseError(JSONObject result) {

		// Replaced on every path below, because the try either assigns a value or throws into the
		// catch that sets PARSING_RESULT.
		AuthenticationError error = AuthenticationError.UNKNOWN;
		try {
			// A null response, or a missing or non-boolean "ok", throws here and ends in
			// PARSING_RESULT.
			boolean ok = result.getBoolean("ok");
			if (ok) {
				error = AuthenticationError.NONE;
				// if already subscriber, we used none
				// in case if it is not we have to detect caller_tunes type
				if (!result.isNull("result")) {
					JSONObject jsonResult = result.getJSONObject("result");

					// Legacy is tested before D2C, so rbtSubscriber=true with upgradable=true
					// gives LEGACY_CALLER_TUNES_SUBSCRIBER; with rbtSubscriber=true,
					// upgradable=false and no subscriptionAuthKey, the result is
					// D2C_LISTEN_SUBSCRIBER; any other combination gives NOT_ALREADY_SUBSCRIBER.
					if (!isAlreadySubscriber(jsonResult)) {
						if (isLegacyCallerTunesSubscriber(jsonResult))
							error = AuthenticationError.LEGACY_CALLER_TUNES_SUBSCRIBER;
						else if (isD2CListenSubscriber(jsonResult))
							error = AuthenticationError.D2C_LISTEN_SUBSCRIBER;
						else
							error = AuthenticationError.NOT_ALREADY_SUBSCRIBER;
					}
				}

			} else {
				// A missing errorStat object or code throws and yields PARSING_RESULT, while an
				// empty code string yields UNKNOWN.
				error = parseAuthenticationError(result.getJSONObject("errorStat").getString("code"));
			}
		} catch (Exception e) {
			error = AuthenticationError.PARSING_RESULT;
			e.printStackTrace();
		}

		return error;
	}

	/**
	 * Defaults to true: only an explicit boolean false in "alreadySubscriber" lets the caller go
	 * on to classify the subscriber, and a missing key or a non-boolean value both count as
	 * already subscribed.
	 */
	private static boolean isAlreadySubscriber(JSONObject jsonResult) {
		if (jsonResult == null)
			return true;

		try {
			if (jsonResult.has("alreadySubscriber"))
				return jsonResult.getBoolean("alreadySubscriber");
			else
				return true; // no such parameter means the user already
			// subscribed
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Maps a server code string to AuthenticationError; null, empty and unrecognised codes all
	 * give UNKNOWN.
	 */
	private static AuthenticationError parseAuthenticationError(String code) {
		if (TextUtils.isEmpty(code))
			return AuthenticationError.UNKNOWN;

		try {
			AuthenticationError error = AuthenticationError.UNKNOWN;

			// Comparisons are exact, so "PIN_EXPIRED" becomes PIN_EXPIRED but "pin_expired" falls
			// through every branch and stays UNKNOWN.
			if (code.equals(ERROR_CODE.INVALID_PARAMETER))
				error = AuthenticationError.INVALID_PARAMETER;
			else if (code.equals(ERROR_CODE.CARRIER_NOT_SUPPORTED))
				error = AuthenticationError.UNSUPPORTED_CARRIER;
			else if (code.equals(ERROR_CODE.INVALID_PIN))
				error = AuthenticationError.INVALID_PIN;
			else if (code.equals(ERROR_CODE.INVALID_SUBSCRIPTION_AUTH_KEY))
				error = AuthenticationError.INVALID_SUBSCRIPTION_AUTH_KEY;
			else if (code.equals(ERROR_CODE.ALREADY_SUBSCRIBER))
				error = AuthenticationError.ALREADY_SUBSCRIBER;
			else if (code.equals(ERROR_CODE.PAYMENT_NOT_SUPPORTED))
				error = AuthenticationError.PAYMENT_NOT_SUPPORTED;
			else if (code.equals(ERROR_CODE.PIN_REQUEST_LOCKED))
				error = AuthenticationError.PIN_REQUEST_LOCKED;
			else if (code.equals(ERROR_CODE.PIN_VERIFICATION_LOCKED))
				error = AuthenticationError.PIN_VERIFICATION_LOCKED;
			else if (code.equals(ERROR_CODE.INVALID_APP_VERSION))
				error = AuthenticationError.INVALID_APP_VERSION;
			else if (code.equals(ERROR_CODE.INVALID_MSISDN))
				error = AuthenticationError.INVALID_MSISDN;
			else if (code.equals(ERROR_CODE.PIN_EXPIRED))
				error = AuthenticationError.PIN_EXPIRED;
			else if (code.equals(ERROR_CODE.SUSPENDED_SUBSCRIBER))
				error = AuthenticationError.ACCOUNT_IS_SUSPENDED;
			else if (code.equals(ERROR_CODE.SUBSCRIPTION_AUTH_KEY_EXPIRED))
				error = AuthenticationError.SUBSCRIPTION_AUTH_KEY_EXPIRED;
			else if (code.equals(ERROR_CODE.BLACKLIST_MSISDN))
				error = AuthenticationError.BLACKLIST_MSISDN;
			else if (code.equals(ERROR_CODE.INVALID_PRODUCT))
				error = AuthenticationError.INVALID_PRODUCT;
			else if (code.equals(ERROR_CODE.INVALID_TOKEN))
				error = AuthenticationError.INVALID_TOKEN;
			else if (code.equals(ERROR_CODE.NOT_SUPPORTED_USER_TYPE))
				error = AuthenticationError.NOT_SUPPORTED_USER_TYPE;
			else if (code.equals(ERROR_CODE.USER_BLOCK_CONTENT_DOWNLOAD))
				error = AuthenticationError.USER_BLOCK_CONTENT_DOWNLOAD;
			else if (code.equals(ERROR_CODE.INSUFFICIENT_DEPOSIT))
				error = AuthenticationError.INSUFFICIENT_DEPOSIT;
			else if (code.equals(ERROR_CODE.MCS_CHARGE_FAIL))
				error = AuthenticationError.MCS_CHARGE_FAIL;
			else if (code.equals(ERROR_CODE.CARRIER_RBT_USER))
				error = AuthenticationError.CARRIER_RBT_USER;
			else if (code.equals(ERROR_CODE.UNSUBSCRIBED_SUBSCRIBER))
				error = AuthenticationError.UNSUBSCRIBED_SUBSCRIBER;
			else if (code.equals(ERROR_CODE.USER_AUTHENTICATION_FAILED))
				error = AuthenticationError.USER_AUTHENTICATION_FAILED;
			else if (code.equals(ERROR_CODE.SUSPENDED_MSISDN))
				error = AuthenticationError.SUSPENDED_MSISDN;
			else if (code.equals(ERROR_CODE.INVALID_BILLING_TOKEN))
				error = AuthenticationError.INVALID_BILLING_TOKEN;
            else if (code.equals(ERROR_CODE.OPERATION_NOT_ALLOWED))
                error = AuthenticationError.OPERATION_NOT_ALLOWED;

            return error;
		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * Same success-side classification as parseError, but it returns an AuthenticationErrorState
	 * that also carries the errorStat type, message and reason for failed responses.
	 */
	public static AuthenticationErrorState parseErrorDetail(JSONObject result) {
		AuthenticationErrorState errorState = new AuthenticationErrorState();
		try {
			boolean ok = result.getBoolean("ok");
			if (ok) {
				errorState.setAuthenticationError(AuthenticationError.NONE);
				// if already subscriber, we used none
				// in case if it is not we have to detect caller_tunes type
				if (!result.isNull("result")) {
					JSONObject jsonResult = result.getJSONObject("result");

					if (!isAlreadySubscriber(jsonResult)) {
						if (isLegacyCallerTunesSubscriber(jsonResult))
							errorState.setAuthenticationError(AuthenticationError.LEGACY_CALLER_TUNES_SUBSCRIBER);
						else if (isD2CListenSubscriber(jsonResult))
							errorState.setAuthenticationError(AuthenticationError.D2C_LISTEN_SUBSCRIBER);
						else
							errorState.setAuthenticationError(AuthenticationError.NOT_ALREADY_SUBSCRIBER);
					}
				}
			} else {
				// The code is read only when present, so an errorStat without "code" leaves the
				// error as the new state object holds it. A missing errorStat object throws at
				// this first lookup and gives PARSING_RESULT.
				if (result.getJSONObject("errorStat").has("code"))
					errorState.setAuthenticationError(parseAuthenticationError(result.getJSONObject("errorStat")
							.getString("code")));
				if (result.getJSONObject("errorStat").has("type")) {
					String type = result.getJSONObject("errorStat").getString("type");
					// Empty strings are skipped, so the state keeps whatever type it already had
					// rather than storing "".
					if (!TextUtils.isEmpty(type))
						errorState.setType(type);
				}
				if (result.getJSONObject("errorStat").has("message")) {
					String message = result.getJSONObject("errorStat").getString("message");
					if (!TextUtils.isEmpty(message))
						errorState.setMessage(message);
				}
				if (result.getJSONObject("errorStat").has("reason")) {
					String reason = result.getJSONObject("errorStat").getString("reason");
					if (!TextUtils.isEmpty(reason))
						errorState.setReason(reason);
				}
			}

			// Outside the Korea region, a type of "SystemExternalError" overrides the mapped code.
			// For example, code INVALID_PIN with that type becomes SYSTEM_EXTERNAL_ERROR. Type is
			// set only in the failure branch above.
			if (!(UiUtils.isRegionKorea())) {
				if (!TextUtils.isEmpty(errorState.getType())) {
					if (errorState.getType().equals("SystemExternalError")) {
						errorState.setAuthenticationError(AuthenticationError.SYSTEM_EXTERNAL_ERROR);
					}
				}
			}
		} catch (Exception e) {
			errorState.setAuthenticationError(AuthenticationError.PARSING_RESULT);
			e.printStackTrace();
		}

		return errorState;
	}

	/**
	 * Like parseErrorDetail, except that a successful response always gives NONE, without looking
	 * inside "result" for a subscriber category.
	 */
	public static AuthenticationErrorState parseErrorDetailWithoutParsingResult(JSONObject result) {
		AuthenticationErrorState errorState = new AuthenticationErrorState();
		try {
			boolean ok = result.getBoolean("ok");
			if (ok) {
				errorState.setAuthenticationError(AuthenticationError.NONE);
			} else {
				if (result.getJSONObject("errorStat").has("code"))
					errorState.setAuthenticationError(parseAuthenticationError(result.getJSONObject("errorStat")
							.getString("code")));
				if (result.getJSONObject("errorStat").has("type")) {
					String type = result.getJSONObject("errorStat").getString("type");
					if (!TextUtils.isEmpty(type))
						errorState.setType(type);
				}
				if (result.getJSONObject("errorStat").has("message")) {
					String message = result.getJSONObject("errorStat").getString("message");
					if (!TextUtils.isEmpty(message))
						errorState.setMessage(message);
				}
				if (result.getJSONObject("errorStat").has("reason")) {
					String reason = result.getJSONObject("errorStat").getString("reason");
					if (!TextUtils.isEmpty(reason))
						errorState.setReason(reason);
				}
			}

			// Same region-dependent override as in parseErrorDetail, applied after the errorStat
			// fields are copied.
			if (!(UiUtils.isRegionKorea())) {
				if (!TextUtils.isEmpty(errorState.getType())) {
					if (errorState.getType().equals("SystemExternalError")) {
						errorState.setAuthenticationError(AuthenticationError.SYSTEM_EXTERNAL_ERROR);
					}
				}
			}
		} catch (Exception e) {
			errorState.setAuthenticationError(AuthenticationError.PARSING_RESULT);
			e.printStackTrace();
		}

		return errorState;
	}

	/**
	 * Returns result.subscriptionAuthKey, or null when the response, "result" or the key is
	 * missing or JSON null, or when reading it throws.
	 */
	public static String parseSubscriptionAuthKey(JSONObject result) {
		if (result == null)
			return null;

		String subscriptionAuthKey = null;

		try {
			if (result.isNull("result"))
				return null;

			JSONObject jsonResult = result.getJSONObject("result");
			if (jsonResult == null)
				return null;

			if (!jsonResult.has("subscriptionAuthKey"))
				return null;

			if (jsonResult.isNull("subscriptionAuthKey"))
				return null;

			subscriptionAuthKey = jsonResult.getString("subscriptionAuthKey");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subscriptionAuthKey;
	}

	/**
	 * Same lookup pattern as parseSubscriptionAuthKey, applied to result.userBillingType.
	 */
	public static String parseUserBillingType(JSONObject result) {
		if (result == null)
			return null;

		String userBillingType = null;

		try {
			if (result.isNull("result"))
				return null;

			JSONObject jsonResult = result.getJSONObject("result");
			if (jsonResult == null)
				return null;

			if (!jsonResult.has("userBillingType"))
				return null;

			if (jsonResult.isNull("userBillingType"))
				return null;

			userBillingType = jsonResult.getString("userBillingType");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return userBillingType;
	}

	/**
	 * Same lookup pattern, applied to result.accessToken.
	 */
	public static String parseAccessToken(JSONObject result) {
		if (result == null)
			return null;

		String accessToken = null;

		try {
			if (result.isNull("result"))
				return null;

			JSONObject jsonResult = result.getJSONObject("result");
			if (jsonResult == null)
				return null;

			if (!jsonResult.has("accessToken"))
				return null;

			if (jsonResult.isNull("accessToken"))
				return null;

			accessToken = jsonResult.getString("accessToken");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return accessToken;
	}

	/**
	 * Walks result.serviceInfo.userInfo.account.deviceNotiId, returning null as soon as any level
	 * is missing or JSON null.
	 */
	public static String parseDeviceNotiId(JSONObject result) {
		if (result == null)
			return null;

		String deviceNotiId = null;

		try {
			if (result.isNull("result"))
				return null;

			JSONObject jsonResult = result.getJSONObject("result");
			if (jsonResult == null)
				return null;

			if (jsonResult.isNull("serviceInfo"))
				return null;

			JSONObject jsonServiceInfo = jsonResult.getJSONObject("serviceInfo");
			if (jsonServiceInfo == null)
				return null;

			if (jsonServiceInfo.isNull("userInfo"))
				return null;

			JSONObject jsonUserInfo = jsonServiceInfo.getJSONObject("userInfo");
			if (jsonUserInfo == null)
				return null;

			if (jsonUserInfo.isNull("account"))
				return null;

			JSONObject jsonAccount = jsonUserInfo.getJSONObject("account");
			if (jsonAccount == null)
				return null;

			if (!jsonAccount.has("deviceNotiId"))
				return null;

			if (jsonAccount.isNull("deviceNotiId"))
				return null;

			deviceNotiId = jsonAccount.getString("deviceNotiId");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceNotiId;
	}

	/**
	 * Has no per-level checks, so a missing result, detectedData or msisdn throws inside the try
	 * and the method returns null.
	 */
	public static String parseDetectedPhoneNumber(JSONObject result) {
		if (result == null)
			return null;

		String detectedPhoneNumber = null;

		try {
			detectedPhoneNumber = result.getJSONObject("result").getJSONObject("detectedData").getString("msisdn");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return detectedPhoneNumber;
	}

	/**
	 * Reads result.detectedData.carrier through the serializer; null input, a missing or null
	 * level, or a serializer failure all give null.
	 */
	public static ICarrier parseDetectedCarrier(JSONObject result, ISerializer serializer) {
		if (result == null || serializer == null)
			return null;

		ICarrier detectedCarrier = null;

		try {
			// The do/while(false) acts as a breakable block: each break skips to the end with
			// detectedCarrier still null.
			do {
				if (result.isNull("result"))
					break;

				if (!result.has("result"))
					break;

				JSONObject jsonResult = result.getJSONObject("result");
				if (jsonResult == null)
					break;

				if (!jsonResult.has("detectedData"))
					break;

				if (jsonResult.isNull("detectedData"))
					break;

				JSONObject jsonDetectedData = jsonResult.getJSONObject("detectedData");
				if (jsonDetectedData == null)
					break;

				if (!jsonDetectedData.has("carrier"))
					break;

				if (jsonDetectedData.isNull("carrier"))
					break;

				JSONObject jsonCarrier = jsonDetectedData.getJSONObject("carrier");
				if (jsonCarrier == null)
					break;

				// The carrier object is wrapped in StructuredStorageJSON so the serializer reads
				// it through the shared storage interface.
				detectedCarrier = serializer.readCarrier(new StructuredStorageJSON(jsonCarrier));
			} while (false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return detectedCarrier;
	}

	/**
	 * Reads result.rbtSubscriber; a missing result, a missing key or a non-boolean value gives
	 * false.
	 */
	public static boolean parseRbtSubscriptionStatus(JSONObject result) {
		if (result == null)
			return false;

		boolean rbtSubscriptionStatus = false;
		try {
			rbtSubscriptionStatus = result.getJSONObject("result").getBoolean("rbtSubscriber");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rbtSubscriptionStatus;
	}

	/**
	 * Reads result.upgradable with the same false default as parseRbtSubscriptionStatus.
	 */
	public static boolean parseUpgradable(JSONObject result) {
		if (result == null)
			return false;

		boolean upgradable = false;
		try {
			JSONObject resultJSON = result.getJSONObject("result");
			upgradable = resultJSON.getBoolean("upgradable");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return upgradable;
	}

	/**
	 * Expects the inner "result" object, not the full response. Gives true only when both
	 * rbtSubscriber and upgradable are present and true; if either key is absent, both flags stay
	 * false.
	 */
	public static boolean isLegacyCallerTunesSubscriber(JSONObject result) {
		if (result == null)
			return false;

		boolean rbtSubscriptionStatus = false;
		boolean upgradable = false;
		try {
			// If upgradable is not a boolean, the exception leaves it false, so the method returns
			// false even when rbtSubscriber was already read as true.
			if (result.has("rbtSubscriber") && result.has("upgradable")) {
				rbtSubscriptionStatus = result.getBoolean("rbtSubscriber");
				upgradable = result.getBoolean("upgradable");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rbtSubscriptionStatus && upgradable;
	}

	/**
	 * Expects the inner "result" object. Gives true for an RBT subscriber that is not upgradable,
	 * unless a non-empty subscriptionAuthKey is present.
	 */
	public static boolean isD2CListenSubscriber(JSONObject result) {
		if (result == null)
			return false;

		boolean rbtSubscriptionStatus = false;
		boolean upgradable = false;

		try {
			do {
				if (!result.has("rbtSubscriber") || !result.has("upgradable")) {
					break;
				}

				rbtSubscriptionStatus = result.getBoolean("rbtSubscriber");
				upgradable = result.getBoolean("upgradable");
			} while (false);

			// A non-empty subscriptionAuthKey returns false whatever the flags are, for example
			// rbtSubscriber=true, upgradable=false, subscriptionAuthKey="k" gives false. A
			// missing, null or empty key falls through to the flag check.
			do {
				if (result.isNull("subscriptionAuthKey")) {
					break;
				}

				if (TextUtils.isEmpty(result.getString("subscriptionAuthKey"))) {
					break;
				}

				return false;
			} while (false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rbtSubscriptionStatus && !upgradable;
	}

	/**
	 * Lets the serializer parse "trialEndDate" out of the result object, so the date format is the
	 * serializer's concern; any failure gives null.
	 */
	public static Date parseTrialEndDate(JSONObject result, ISerializer serializer) {
		if (result == null || serializer == null)
			return null;

		Date trialEndDate = null;
		try {
			JSONObject resultJSON = result.getJSONObject("result");
			trialEndDate = serializer.readDate(new StructuredStorageJSON(resultJSON), "trialEndDate");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return trialEndDate;
	}

	/**
	 * Check if we have property "result" in provisioning response
	 * @param result to check response
	 * @return if property exists and is not null returns true, otherwise return false
	 */
	public static boolean hasResultInResponse(JSONObject result) {
		if (result == null)
			return false;

		try {
			if (!result.has("result"))
				return false;

			return !result.isNull("result");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The billingPlanList array is turned back into a string and reparsed as IndexedStorageJSON
	 * before the serializer reads it. A missing result or array gives null.
	 */
	public static IBillingPlanList parseBillingPlanList(JSONObject result, ISerializer serializer) {
		if (result == null || serializer == null)
			return null;

		IBillingPlanList billingPlanList = null;
		try {
			JSONObject resultJSON = result.getJSONObject("result");
			IIndexedStorage billingPlanListData = IndexedStorageJSON.createFromString(resultJSON.getJSONArray("billingPlanList").toString());
			billingPlanList = serializer.readBillingPlanList(billingPlanListData);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return billingPlanList;
	}

	/**
	 * Same pattern as parseTrialEndDate, applied to the "unsubscriptionDate" field.
	 */
	public static Date parseUnsubscriptionDate(JSONObject result, ISerializer serializer) {
		if (result == null || serializer == null)
			return null;

		Date unsubscriptionDate = null;
		try {
			JSONObject resultJSON = result.getJSONObject("result");
			unsubscriptionDate = serializer.readDate(new StructuredStorageJSON(resultJSON), "unsubscriptionDate");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return unsubscriptionDate;
	}

	/**
	 * Defaults to true. When the result carries subscriptionAuthKey, its carrierBillingSupported
	 * flag decides, or true if that flag is absent. Otherwise the current account from ListenApp
	 * decides, and with no account the answer is true.
	 */
	public static boolean isCarrierBillingSupported(JSONObject result) {
		if (result == null)
			return true;

		boolean carrierBillingSupported = true;
		try {

			do {
				// A null or missing "result" skips both checks and returns the default true,
				// without consulting the account.
				if (result.isNull("result"))
					break;

				JSONObject resultJSON = result.getJSONObject("result");
				StructuredStorageJSON data = new StructuredStorageJSON(resultJSON);
				do {
					if (!data.isExist("subscriptionAuthKey"))
						break;

					// With subscriptionAuthKey present but no flag, the method returns true
					// without falling back to the account.
					if (!data.isExist("carrierBillingSupported"))
						return carrierBillingSupported;

					return data.getValueAsBoolean("carrierBillingSupported");
				} while (false);

				do {
					// Shared application state: the answer here depends on whichever account
					// ListenApp currently holds.
					if (ListenApp.instance().getAccount() == null)
						break;

					return ListenApp.instance().getAccount().isCarrierBillingSupported();
				} while (false);

			} while (false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return carrierBillingSupported;
	}

	/**
	 * Returns result.encryptMsisdn as a string, or null when the response, "result" or the field
	 * is missing.
	 */
	public static String getEncryptedMsisdn(JSONObject result) {
		if (result == null)
			return null;

		try {
			JSONObject resultJSON = result.getJSONObject("result");
			StructuredStorageJSON data = new StructuredStorageJSON(resultJSON);
			do {
				if (!data.isExist("encryptMsisdn"))
					break;

				return data.getValueAsString("encryptMsisdn");
			} while (false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null when the response, "result" or carrierIdList is missing, but an empty list when
	 * the array exists with no elements.
	 */
	public static List<String> getCarrierIds(JSONObject result) {
		if (result == null)
			return null;

		try {
			JSONObject resultJSON = result.getJSONObject("result");
			StructuredStorageJSON data = new StructuredStorageJSON(resultJSON);
			do {
				if (!data.isExist("carrierIdList"))
					break;
				IIndexedStorage carrierIdListData = data.getArray("carrierIdList");
				int carrierIdListCount = carrierIdListData.count();
				List<String> carrierIds = new LinkedList<String>();
				// Copies each element by index as a string, keeping the server's order, e.g.
				// ["a","b"] gives a list of "a" then "b".
				for (int i = 0; i < carrierIdListCount; ++i) {
					carrierIds.add(carrierIdListData.getValueAsString(i));
				}

				return carrierIds;
			} while (false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
