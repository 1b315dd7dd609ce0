/*
 * Declares the user's name, language and the flag for showing Rbt info, each with a getter and
 * setter, plus default values.
 */
package com.valsaro.metrorbt.domain.model.user;

public interface IUser {
    public static final String DEFAULT_USER_NAME = "";
    /**
     * Language.parse returns this for an empty or unrecognised stored string.
     */
    public static final Language DEFAULT_LANGUAGE = Language.ENGLISH;
    public static final boolean DEFAULT_ALLOW_SHOW_RBT_INFO = false;

    //============================================================================================================================================
    // public methods
    //============================================================================================================================================

    public String getName();
    public void setName(String value);

    public Language getLanguage();
    public void setLanguage(Language value);

    public boolean isAllowedToShowRbtInfo();
    public void setAllowToShowRbtInfo(boolean info);
}
