/*
 * Checks a clicked URL and routes it to a delegate as a URL, a second value and an action tag. One
 * fixed short link is handled first: it stores an authenticate-success preference and reports the
 * "metroPCS_authenticate" action, but the method still returns false. Any other URL must use the
 * scheme given to the constructor and one of four hosts, or it is rejected with false. Accepted
 * deeplinks read their url, title and msisdn query parameters, call the delegate once and return
 * true.
 */
package com.valsaro.metrorbt.ui.tmo_legacy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valsaro.metrorbt.ListenAppConfig;

public class RNUrlHandler {
	private static final String TAG = "CallerTunes";
	private String m_deeplinkScheme = null;

    public interface Delegate {
    	public void urlWasClicked(String redirectUrlStr, String title, String paramValuesCommaSeperated);
    }
    
    public RNUrlHandler(String deeplinkScheme) {
    	this.m_deeplinkScheme = deeplinkScheme;
    }
 
    public final boolean handleUrl(final String url, Delegate delegate) {
    	log("handleUrl("+url+")");

	    Uri uri = Uri.parse(url);
	    log("parsed url: " + uri.toString());
	    log("authority: " + uri.getAuthority());
	    log("host: " + uri.getHost());
	    log("path: " + uri.getPath());
	    log("query: " + uri.getQuery());
	    
	    // Compared against the whole parsed URL string, so any extra path or query makes this link
	    // fall through to the scheme check.
	    if( "http://goo.gl/H186ru".equalsIgnoreCase(uri.toString()) ) {
	    	ListenAppConfig.Preference.METROPCS_AUTHENTICATE_SUCCESS.setValue(true);
	    	delegate.urlWasClicked(null, null, "metroPCS_authenticate");
	    	return false; 
	    }
	    
	    // SCHEME
	    if( uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase(m_deeplinkScheme) ) {
	    	log("unexpected scheme, expected: " + m_deeplinkScheme + ", actual: " + url);
	    	return false;
	    }
	    
	    // HOST
	    final String host = uri.getHost();
	    // The host is trimmed and compared ignoring case, so " Upgrade " is accepted.
	    if( host==null || !(
	    		"prelisten".equalsIgnoreCase(host.trim()) || 
	    		"recorder".equalsIgnoreCase(host.trim()) ||
	    		"contactPicker".equalsIgnoreCase(host.trim()) ||
	    		"upgrade".equalsIgnoreCase(host.trim()) )) {
	    	log("unrecognized host:" + url);
	    	return false;
	    }
	    
	    
	    // Each lookup yields null when the parameter is absent.
	    String paramValueUrl = uri.getQueryParameter("url"); // currently expecting only 1 url param
	    
	    String paramValueTitle = uri.getQueryParameter("title"); // expecting only 1 title param, optional
	    String paramValueMsIsdn = uri.getQueryParameter("msisdn");
	    
	    // Only prelisten requires a url parameter; when it has one, it falls through to the final
	    // call with a null action tag.
	    if( "prelisten".equalsIgnoreCase(host.trim()) ) {
		    if( TextUtils.isEmpty(paramValueUrl) ) {
		    	log("dont have valid track url parameter: " + url);
		    	return false;
		    }
	    } else if( "contactPicker".equalsIgnoreCase(host.trim()) ) {
	    	delegate.urlWasClicked(paramValueUrl, paramValueTitle, "contactpicker");
	    	return true;
	    } else if( "recorder".equalsIgnoreCase(host.trim()) ) {
	    	// The msisdn value goes in the title slot; for example, a deeplink with host recorder
	    	// and query msisdn=123 gives urlWasClicked(null, "123", "record").
	    	delegate.urlWasClicked(paramValueUrl, paramValueMsIsdn, "record");
	    	return true;
	    } else if( "upgrade".equalsIgnoreCase(host.trim()) ) {
		    delegate.urlWasClicked(paramValueUrl, paramValueMsIsdn, "upgrade");
		    return true;
	    }
	    delegate.urlWasClicked(paramValueUrl, paramValueTitle, null);
	    return true;
    }
    
    private void log(final String msg) {
    	Log.d(TAG, msg);
    }
    
}
