// Stand-in for the Zendesk SDK 1.x class com.zendesk.util.StringUtils: only the members this app calls.
package com.zendesk.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the string holds at least one character that is not white space.
     */
    public static boolean hasLength(String s) {
        return s != null && s.trim().length() > 0;
    }
}
