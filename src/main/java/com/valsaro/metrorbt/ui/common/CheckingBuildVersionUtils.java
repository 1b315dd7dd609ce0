package com.valsaro.metrorbt.ui.common;

import android.os.Build;

/**
 * Platform level checks against {@link Build.VERSION#SDK_INT}. Each one is true on the named
 * release and on every later one.
 */
public class CheckingBuildVersionUtils {

    private CheckingBuildVersionUtils() {
    }

    /**
     * Android 3.0 (API 11) or later.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Android 3.2 (API 13) or later, the first release with Display.getSize(Point).
     */
    public static boolean hasHoneycombMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * Android 4.2 (API 17) or later.
     */
    public static boolean hasJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

}
