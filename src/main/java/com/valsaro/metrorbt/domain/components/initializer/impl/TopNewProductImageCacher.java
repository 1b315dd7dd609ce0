package com.valsaro.metrorbt.domain.components.initializer.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageSourceFromUrl;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Description: This class load info about Top and New products and cache images
 */
public class TopNewProductImageCacher {
	private IListenApi mStoreApi;
	
	private static final String TOP = "TOP";
	private static final String NEW = "NEW";
	
	// RBT product list serializer
	private IRbtProductSerializer mSerializer;
	
	/**
	 * JSON keys read from the "result" object of the getTopToneProductList response.
	 */
	private abstract static class Fields {
		public static final String FIRST_IMAGE_URL = "imageUrl";
		public static final String MUSIC_LIST = "toneProductList";
	}
	
	private TopNewProductImageCacher(IListenApi storeApi, IRbtProductSerializer serializer) {
		mStoreApi = storeApi;
		mSerializer = serializer;
	}
	
	/**
	 * Method creates RBT list and start to cache image for Top songs, New songs, and Free statuses
	 * @param listenApi api
	 * @param serializer serializer
	 * @return true if success
	 */
	public static boolean start(IListenApi listenApi, IRbtProductSerializer serializer) {
		// Returns false and starts nothing if either dependency is null.
		if(listenApi == null || serializer == null) {
			return false;
		}
		
		// The instance is not stored here. It stays reachable through the anonymous listeners it
		// hands to the API.
		TopNewProductImageCacher instance = new TopNewProductImageCacher(listenApi, serializer);
		instance.startCaching();
		return true;
	}
	
	/**
	 * just run all cache operation
	 */
	public void startCaching() {
		// Each request gets its own new listener, so the responses are handled independently of
		// the order they arrive in.
		getTopMusicList();
		getNewMusicList();
		getFreeStatusList();
	}
	
	/**
	 * Load information about top songs
	 */
	private void getTopMusicList() {
		mStoreApi.getTopToneProductList(RbtType.Music.toString(), 
				TOP, 
				0, 0, 
				null, true, 
				createMusicListHandler());
	}
	
	/**
	 * Load information about new songs
	 */
	private void getNewMusicList() {
		mStoreApi.getTopToneProductList(RbtType.Music.toString(), 
				NEW, 
				0, 0, 
				null, true, 
				createMusicListHandler());
	}
	
	/**
	 * Load information about free statuses
	 */
	private void getFreeStatusList() {
		// Statuses use the NEW list selector together with the Status type.
		mStoreApi.getTopToneProductList(RbtType.Status.toString(), 
				NEW, 
				0, 0, 
				null, true, 
				createMusicListHandler());
	}
	
	/**
	 * Overridden answer handler to parse response  
	 * @return IListenApiListener
	 */
	private IListenApiListener<JSONObject> createMusicListHandler() {
		// A new listener is created for every request, so the three calls share no listener state.
		return new IListenApiListener<JSONObject>() {
			@Override
			public void onDoneListenApi(ListenApiStatus status, JSONObject response) {
				// The status is not examined. Handling stops here if the response has no "result"
				// object.
				IStructuredStorage result = getResultFromResponse(response);
				if(result == null) {
					return;
				}
				
				// read list from storage 
				List<IImageSource> imageSources = getImageListToCacheFromResponse(response);
				
				if(imageSources != null && imageSources.size() <= 0) {
				}
			}
		};
	}
	
	/**
	 * Method have been designed to extract info about image from the response
	 * specifically for store /getTopToneProductList method
	 *
	 * @param response full JSON answer on the request
	 *
	 * @return not sorted list of image resources
	 */
	private List<IImageSource> getImageListToCacheFromResponse(JSONObject response) {
		// Never returns null. The list is empty when there is no result or nothing could be read.
		List<IImageSource> imageSources = new ArrayList<IImageSource>();
		
		// extract result object
		IStructuredStorage result = getResultFromResponse(response);
		if(result == null) {
			return imageSources;
		}
		
		// extract image resource if exist
		readAlbumImageUrlsToDownload(result, imageSources);
		
		return imageSources;
	}
	
	/**
	 * Retrieve result from the JSON response
	 *
	 * @param response JSON object
	 *
	 * @return result if success null otherwise
	 */
	private IStructuredStorage getResultFromResponse(JSONObject response) {
		// Returns null for a null response, a missing "result" key or any parse error. Errors are
		// printed, not thrown.
		IStructuredStorage result = null;
		
		if(response == null) {
			return result;
		}
		
		try {
			StructuredStorageJSON storage = new StructuredStorageJSON(response);
			if(storage.isExist("result")) {
				result = storage.getStructure("result");
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Method reads fields to download and aggregate this info in image source
	 * Class must realize IImageSource interface
	 *
	 * @param fields   extracted fields from the response
	 * @param contents ImageSources or empty list where on the output image requests placed
	 */
	private void readAlbumImageUrlsToDownload(IStructuredStorage fields, List<IImageSource> contents) {
		// Output order is the top image first, then one entry per product in list order. If an
		// error occurs part way, the entries already added are kept.
		if(fields == null || contents == null) return;
		
		try {
			// From the top
			String firstImageUrl = readTopOneImageUrl(fields);
			
			if(firstImageUrl != null) {
				contents.add(ImageSourceFromUrl.create(firstImageUrl));
			}
			
			IRbtProductList rbtProductList = readRbtProductList(fields);
			if(rbtProductList != null) {
				for(IRbtProduct rbt : rbtProductList) {
					IImageSource imageSrc = rbt.getImageSource();
					contents.add(imageSrc);
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Extract information about first image from the response and transform it
	 * to image source
	 *
	 * @param fields response
	 *
	 * @return first image url
	 */
	private String readTopOneImageUrl(IStructuredStorage fields) {
		String imageUrl = null;
		
		try {
			// A missing key gives null rather than an exception.
			if(fields.isExist(Fields.FIRST_IMAGE_URL)) {
				imageUrl = fields.getValueAsString(Fields.FIRST_IMAGE_URL);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return imageUrl;
	}
	
	/**
	 * Extract information about Music list from the response
	 *
	 * @param fields response
	 *
	 * @return IRbtProductList
	 */
	private IRbtProductList readRbtProductList(IStructuredStorage fields) {
		IRbtProductList rbtProductList = null;
		
		try {
			// Returns null when the key is missing or the array cannot be read or deserialized.
			if(fields.isExist(Fields.MUSIC_LIST)) {
				IIndexedStorage productList = fields.getArray(Fields.MUSIC_LIST);
				rbtProductList = mSerializer.readRbtProductList(productList);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rbtProductList;
	}
}
