package com.valsaro.metrorbt.domain.model.recording;

/**
 * An immutable name and value pair, such as a colour name and its "#rrggbb" value. Both are stored
 * as given, including null.
 */
public class StringPair {
    private final String mName;
    private final String mValue;

    public StringPair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
