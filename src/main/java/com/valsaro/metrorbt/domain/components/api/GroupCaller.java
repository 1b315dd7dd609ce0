package com.valsaro.metrorbt.domain.components.api;

/**
 * One member of a caller group as sent with createGroup and updateGroup.
 */
public class GroupCaller {
    private String mMsisdn;
    private String mName;

    public void setMsisdn(String msisdn) {
        mMsisdn = msisdn;
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
