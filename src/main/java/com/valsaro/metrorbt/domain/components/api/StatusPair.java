/*
 * Holds a key with an on/off flag, set through create because its setters are private. It also
 * adds a static helper that keeps only the digits of a phone-number string.
 */
package com.valsaro.metrorbt.domain.components.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusPair {
    private String mKey;
    private boolean mOn;

    public static StatusPair create(String key, boolean on) {
        StatusPair status = new StatusPair();
        status.setKey(key);
        status.setOn(on);
        return status;
    }

    private void setKey(String key) {
        mKey = key;
    }

    private void setOn(boolean on) {
        mOn = on;
    }

    public String getKey() {
        return mKey;
    }

    public boolean isOn() {
        return mOn;
    }

    /**
     * Joins every run of ASCII digits that \d+ finds, so "(12) 34-56" gives "123456"; input with
     * no digits gives "", and null makes matcher throw NullPointerException.
     */
    public static String convertToDecimalPhoneNumber(String phoneNumber) {
        String pattern = "\\d+";                //1+
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(phoneNumber);
        StringBuffer buffer = new StringBuffer();
        while (m.find()) {
            int matchStart = m.start();
            int matchEnd = m.end();
            String decimal = phoneNumber.substring(matchStart, matchEnd);
            buffer.append(decimal);
        }
        return buffer.toString();
    }
}
