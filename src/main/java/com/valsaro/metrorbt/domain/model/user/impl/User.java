/*
 * Provides one shared user object that keeps no state of its own. Each getter and setter reads or
 * writes a matching ListenAppConfig.Preference entry, and the language is stored as its string
 * form and parsed back on read.
 */
package com.valsaro.metrorbt.domain.model.user.impl;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.model.user.IUser;
import com.valsaro.metrorbt.domain.model.user.Language;

public class User implements IUser {

    //============================================================================================================================================
    // singleton
    //============================================================================================================================================

    private static User gUser;

    /**
     * Created on first call with no locking; the private constructor makes this the only way to
     * get an instance.
     */
    public static User getInstance() {
        if (gUser == null) {
            gUser = new User();
        }

        return gUser;
    }

    private User() {

    }

    //============================================================================================================================================
    // public methods
    //============================================================================================================================================

    @Override
    public String getName() {
        return ListenAppConfig.Preference.USER_NAME.getValue();
    }

    @Override
    public void setName(String value) {
        ListenAppConfig.Preference.USER_NAME.setValue(value);
    }

    @Override
    public Language getLanguage() {
        // Parsing falls back to ENGLISH when the stored string is empty or matches no Language
        // value, so this never returns null.
        return Language.parse(ListenAppConfig.Preference.DEFAULT_LANGUAGE.getValue());
    }

    @Override
    public void setLanguage(Language value) {
        // A null value throws NullPointerException here before anything is written.
        ListenAppConfig.Preference.DEFAULT_LANGUAGE.setValue(value.toString());
    }

    @Override
    public boolean isAllowedToShowRbtInfo() {
        return ListenAppConfig.Preference.IS_ALLOWED_TO_SHOW_RBT_INFO.getValue();
    }

    @Override
    public void setAllowToShowRbtInfo(boolean info) {
        ListenAppConfig.Preference.IS_ALLOWED_TO_SHOW_RBT_INFO.setValue(info);
    }
}
