/*
 * Log calls routed here are discarded: log accepts a tag and a message and does nothing with them.
 */
package com.valsaro.metrorbt.services.status;

public class Utils {
    public static void log(String tag, String message) {
    }
}
