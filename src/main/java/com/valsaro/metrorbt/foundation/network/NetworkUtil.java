/*
 * Reads connection facts from the Android ConnectivityManager through static helpers that each
 * take a Context. Every helper catches any exception, prints its stack trace and falls back to a
 * negative answer: None, UNKNOWN or false. isNetworkConnected builds on getNetworkState, while
 * getNetworkType and isDataNetworkAvailable query the Wi-Fi and mobile entries directly.
 */
package com.valsaro.metrorbt.foundation.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
    {
    public static NetworkType getNetworkType(Context context)
	{
	try
	    {
	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo mData = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    // Wi-Fi is checked first, so a device with both Wi-Fi and mobile available reports Wifi.
	    // Available only means the link could be used, not that it is connected.
	    if (mWifi.isAvailable())
		{
		return NetworkType.Wifi;
		}
	    else if (mData.isAvailable())
		{
		return NetworkType.DataNetwork;
		}
	    }
	catch (Exception e)
	    {
	    e.printStackTrace();
	    }
	return NetworkType.None;
	}
    
    public static NetworkInfo.State getNetworkState(Context context)
 	{
 	try
 	    {
 	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
 	    NetworkInfo ni = connManager.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when there is no default network, which leads to
	    // UNKNOWN rather than DISCONNECTED.
	    if (ni != null)
		{
		return ni.getState();
		}
 	    }
 	catch (Exception e)
 	    {
 	    e.printStackTrace();
 	    }
 	return NetworkInfo.State.UNKNOWN;
 	}
    
    public static boolean isNetworkConnected(Context context)
	{
    	// Only the CONNECTED state counts, so CONNECTING or UNKNOWN both give false.
    	return getNetworkState(context) == NetworkInfo.State.CONNECTED;
    	}
    
    public static boolean isDataNetworkAvailable(Context context)
    	{
    	try
    	    {
    	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	    NetworkInfo mData = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	    if (mData.isAvailable())
    		{
    		return true;
    		}
    	    }
    	catch (Exception e)
    	    {
    	    e.printStackTrace();
    	    }
    	return false;
    	}
    }
