/*
 * Static helpers for building API calls: checking string arguments for emptiness, reading the
 * server address from the ListenApp singleton, and turning a boolean into text.
 */
package com.valsaro.metrorbt.domain.components.api.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;

public class ListenApiUtils
{
    public static boolean isEmptyStringIncluded(String... texts)
    {
        for(String text : texts)
        {
            // TextUtils.isEmpty treats null and "" alike, so any null argument yields true; with
            // no arguments the loop is skipped and the result is false.
            if(TextUtils.isEmpty(text) == true)
            {
                return true;
            }
        }

        return false;
    }

    public static String getListenUrl()
    {
        return ListenApp.instance().getDefaultServerAddress();
    }

    public static String getBooleanString(boolean value)
    {
        return value ? "true" : "false";
    }

    public static void log(String methodMarker, String message)
    {
    }
}
