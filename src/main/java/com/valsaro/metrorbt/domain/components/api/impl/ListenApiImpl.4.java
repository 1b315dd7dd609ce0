package com.valsaro.metrorbt.domain.components.api.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.MusicMeta;
import com.valsaro.metrorbt.domain.components.api.PreviewPlayCountPair;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.foundation.http.RNRequest;
import com.valsaro.metrorbt.foundation.http.RNRequestBitmap;
import com.valsaro.metrorbt.foundation.http.RNRequestErrorCode;
import com.valsaro.metrorbt.foundation.http.RNRequestJson;
import com.valsaro.metrorbt.foundation.http.RNResponse;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the store REST endpoints under getListenUrl() + "/restapi/store". Every public method
 * follows the same pattern: return silently if there is no listener, report ERROR_MISSING_PARAMS
 * for a missing required argument, build the URL, then pass the server's JSONObject to the
 * listener with DONE.
 */
public class ListenApiImpl implements IListenApi, IAuthenticationApi {

	@Override
	public void getTopToneProductList(final String productType, final String categoryId, final int offset, final int limit, final String sorting, final boolean ascending,
			final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getTopToneProductList()");
			// With no listener there is nowhere to deliver a result, so the call returns before
			// any request is built.
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getTopToneProductList(): The request is canceled because the listener is null.");
				return;
			}
			// A missing required argument is reported to the listener straight away, and no
			// request is sent.
			if(ListenApiUtils.isEmptyStringIncluded(productType, categoryId)) {
				ListenApiUtils.log("ListenApiImpl", "getTopToneProductList(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append(String.format("/category/category-products?channel=ANDROID&productType=%s&categoryId=%s&offset=%s&limit=%s&ascending=%s", productType, categoryId, String.valueOf(offset), String.valueOf(limit), ListenApiUtils.getBooleanString(ascending)));
			// sorting is optional. When it is null or empty the parameter is left out entirely
			// rather than sent blank.
			if(!TextUtils.isEmpty(sorting)) {
				query.append("&sorting=").append(sorting);
			}
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getTopToneProductList() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				// Request failures are passed to handleErrorWithToastMessage together with the
				// listener, so the listener's result on error is decided there.
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getTopToneProductList() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void search(final String productType, final String billingPlanType, final String keyword, final int offset, final int limit, final String sorting, final boolean ascending, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "search()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "search(): The request is canceled because the listener is null.");
				return;
			}
			if(ListenApiUtils.isEmptyStringIncluded(productType, keyword)) {
				ListenApiUtils.log("ListenApiImpl", "search(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append(String.format("/search?channel=ANDROID&productType=%s&keyword=%s&offset=%s&limit=%s&ascending=%s", productType, Uri.encode(keyword), String.valueOf(offset), String.valueOf(limit), ListenApiUtils.getBooleanString(ascending)));
			if(!TextUtils.isEmpty(sorting)) {
				query.append("&sorting=").append(sorting);
			}
			// billingPlanType is optional and is only appended when it is non-empty.
			if(!TextUtils.isEmpty(billingPlanType)) {
				query.append("&billingPlanType=").append(billingPlanType);
			}
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "search() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "search() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void searchByMusicMeta(final String accessToken, final String billingPlanType, final List<MusicMeta> musicMetaList, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta(): The request is canceled because the listener is null.");
				return;
			}
			// The access token and the song list are both required, but an empty song list passes
			// this check.
			if(ListenApiUtils.isEmptyStringIncluded(accessToken) || musicMetaList == null) {
				ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			//STEP 2. Sets http parameters and Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append("/searchByMusicMeta?channel=ANDROID&accessToken=")
					.append(accessToken);
			// A multimap is used so that the key "musicMetaSet" can repeat, with one value per
			// song. For example, two songs give two musicMetaSet entries such as
			// {"title":"A","artist":"B"}.
			final ListMultimap<String, Object> paramMap = ArrayListMultimap.create();
			String musicMetaJsonString = null;
			for(MusicMeta musicMeta : musicMetaList) {
				// Songs with a null title or artist are skipped rather than failing the whole
				// call. An empty list, or a list in which every song is skipped, still sends the
				// POST with no musicMetaSet values.
				if(musicMeta.getTitle() != null && musicMeta.getArtist() != null) {
					musicMetaJsonString = getJsonStringForMusicMeta(musicMeta.getTitle(), musicMeta.getArtist());
					// getJsonStringForMusicMeta returns null on a JSONException, so this check
					// drops songs that could not be serialized.
					if(!TextUtils.isEmpty(musicMetaJsonString)) {
						paramMap.put("musicMetaSet", musicMetaJsonString);
					}
				}
			}
			if(!TextUtils.isEmpty(billingPlanType)) {
				paramMap.put("billingPlanType", billingPlanType);
			}
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			// Only the song list and billingPlanType go in the POST parameters. The access token
			// stays in the URL query built above.
			request.setMethod(RNRequest.Method.POST);
			request.setParams(paramMap);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one {"title","artist"} object as a string. Returns null if JSONObject rejects a
	 * value, and callers treat null as "skip this entry".
	 */
	private String getJsonStringForMusicMeta(String title, String artist) {
		String musicMetaJsonString = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("title", title);
			jsonObject.put("artist", artist);
			musicMetaJsonString = jsonObject.toString();
		} catch(JSONException e) {
			ListenApiUtils.log("ListenApiImpl", "getJsonStringForMusicMeta() JSONException");
		}
		return musicMetaJsonString;
	}

	/**
	 * Builds one {"playCount","productId"} object as a string, or null on a JSONException.
	 */
	private String getJsonStringForPreviewPlayCount(int count, String productId) {
		String musicMetaJsonString = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("playCount", count);
			jsonObject.put("productId", productId);
			musicMetaJsonString = jsonObject.toString();
		} catch(JSONException e) {
			ListenApiUtils.log("ListenApiImpl", "getJsonStringForMusicMeta() JSONException");
		}
		return musicMetaJsonString;
	}
	@Override
	public void getBillingPlanList(final String region, final String baseBillingPlanType, final String serviceBillingType, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getBillingPlanList()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getBillingPlanList(): The request is canceled because the listener is null.");
				return;
			}
			// Only region is required. The other two values are optional filters.
			if(ListenApiUtils.isEmptyStringIncluded(region)) {
				ListenApiUtils.log("ListenApiImpl", "getBillingPlanList(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store");
			String queryString = "/billingPlanList?channel=ANDROID";
			if(!TextUtils.isEmpty(region)) {
				queryString = "/billingPlanList?channel=ANDROID&region=" + region;
			}
			// The plan type and billing type are optional and are appended only when non-empty, in
			// this order.
			if(!TextUtils.isEmpty(baseBillingPlanType)) {
				queryString += "&billingPlanType=" + baseBillingPlanType;
			}
			if(!TextUtils.isEmpty(serviceBillingType)) {
				queryString += "&serviceBillingType=" + serviceBillingType;
			}
			query.append(queryString);
			ListenApiUtils.log("ListenApiImpl", "getBillingPlanList() query = " + query.toString());
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getBillingPlanList() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getBillingPlanList() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getCampaignBillingPlan(final String region, final String campaignKeyType, final String campaignKey, final String musicTitle, final String musicArtist, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan(): The request is canceled because the listener is null.");
				return;
			}
			// All three campaign identifiers are required. The music title and artist below are
			// optional filters.
			if(ListenApiUtils.isEmptyStringIncluded(region, campaignKeyType, campaignKey)) {
				ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store");
			String queryString = "/getCampaignBillingPlan?channel=ANDROID";
			if(!TextUtils.isEmpty(region)) {
				queryString = "/getCampaignBillingPlan?channel=ANDROID&region=" + region;
			}
			if(!TextUtils.isEmpty(campaignKeyType)) {
				queryString += "&campaignKeyType=" + campaignKeyType;
			}
			if(!TextUtils.isEmpty(campaignKey)) {
				queryString += "&campaignKey=" + campaignKey;
			}
			if(!TextUtils.isEmpty(musicTitle)) {
				queryString += "&musicSearchTitle=" + musicTitle;
			}
			if(!TextUtils.isEmpty(musicArtist)) {
				queryString += "&musicSearchArtist=" + musicArtist;
			}
			// refFrom is read from the app preferences at call time rather than passed in, so its
			// value depends on whatever was stored last.
			String refFrom = ListenAppConfig.Preference.REF_FROM.getValue();
			if(!TextUtils.isEmpty(refFrom)) {
				queryString += "&refFrom=" + refFrom;
			}
			query.append(queryString);
			ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan() query = " + query.toString());
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getOriginalDefaultBillingPlan(final String region, final String baseBillingPlanType, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan(): The request is canceled because the listener is null.");
				return;
			}
			if(ListenApiUtils.isEmptyStringIncluded(region)) {
				ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store");
			// Same shape as getBillingPlanList, but for a different endpoint and with only the
			// optional plan type.
			String queryString = "/getOriginalDefaultBillingPlan?channel=ANDROID";
			if(!TextUtils.isEmpty(region)) {
				queryString = "/getOriginalDefaultBillingPlan?channel=ANDROID&region=" + region;
			}
			if(!TextUtils.isEmpty(baseBillingPlanType)) {
				queryString += "&billingPlanType=" + baseBillingPlanType;
			}
			query.append(queryString);
			ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan() query = " + query.toString());
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addPreviewPlayCount(final List<PreviewPlayCountPair> previewPlayCountList, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount(): The request is canceled because the listener is null.");
				return;
			}
			// Only a null list is rejected here. An empty list is still sent.
			if(previewPlayCountList == null) {
				ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			//STEP 2. Sets http parameters and Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append("/addPreviewPlayCount?channel=ANDROID");
			// Like searchByMusicMeta, this repeats the key "previewPlayCountSet" once per pair. An
			// empty list still sends a request with no entries.
			final ListMultimap<String, Object> paramMap = ArrayListMultimap.create();
			String previewJsonString = null;
			for(PreviewPlayCountPair previewPlayCount : previewPlayCountList) {
				previewJsonString = getJsonStringForPreviewPlayCount(previewPlayCount.getPlayCount(), previewPlayCount.getProductId());
				// Pairs that could not be serialized are left out instead of aborting the batch.
				if(!TextUtils.isEmpty(previewJsonString)) {
					paramMap.put("previewPlayCountSet", previewJsonString);
				}
			}
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount() onError requestUrl = " + requestUrl + " message = " + message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			request.setParams(paramMap);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void product(final String productType, final String productId, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "product()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "product(): The request is canceled because the listener is null.");
				return;
			}
			// Both the type and the id are required, because the endpoint identifies a product by
			// the pair.
			if(ListenApiUtils.isEmptyStringIncluded(productType, productId)) {
				ListenApiUtils.log("ListenApiImpl", "product(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sets http parameters and Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append("/product?channel=ANDROID&_t=").append((new Date()).getTime())
					.append("&channel=ANDROID")
					.append("&productType=").append(productType)
					.append("&productId=").append(productId);
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "product() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "product() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getImage(String imageUrl, final IListenApiListener<Bitmap> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getImage()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getImage(): The request is canceled because the listener is null.");
				return;
			}
			if(ListenApiUtils.isEmptyStringIncluded(imageUrl)) {
				ListenApiUtils.log("ListenApiImpl", "getImage(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP2. Returns a bitmap.
			RNRequest<Bitmap> request = new RNRequestBitmap(imageUrl, new RNRequest.OnDoneListener<Bitmap>() {
				@Override public void onDone(String requestUrl, Bitmap bitmap, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getImage() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, bitmap);
				}
				// Every failure here is reported to the listener as ERROR_NETWORK with a null
				// bitmap, without going through handleErrorWithToastMessage as the JSON calls do.
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getImage() onError requestUrl = " + requestUrl + " message = " + message);
					listener.onDoneListenApi(ListenApiStatus.ERROR_NETWORK, null);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
