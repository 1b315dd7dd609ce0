/*
 * Lists the supported languages and converts between each one and the string stored for it.
 */
package com.valsaro.metrorbt.domain.model.user;

import android.text.TextUtils;

public enum  Language {
    ENGLISH("ENGLISH"),
    SPANISH("SPANISH");

    private String mValue;

    private Language(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }

    /**
     * Matching is exact and case-sensitive: "SPANISH" gives SPANISH, while "spanish", "FRENCH",
     * null or empty all give the default ENGLISH.
     */
    public static Language parse(String value) {
        if (TextUtils.isEmpty(value)) {
            return IUser.DEFAULT_LANGUAGE;
        }

        for (Language language : Language.values()) {
            if (language.mValue.equals(value)) {
                return language;
            }
        }

        return IUser.DEFAULT_LANGUAGE;
    }
}
