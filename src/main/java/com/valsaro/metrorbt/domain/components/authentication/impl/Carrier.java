/*
 * Holds a carrier's id, name, CC2, region, in-service flag, intro-greeting readiness and preview
 * URL. The fields are set once and never changed. The private constructor is reached only through
 * create, which refuses a null id or name, and through createEmpty. The string getters turn null
 * into "", so callers never receive a null string. clone rebuilds the object through create from
 * the same field values.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.authentication.ICarrier;

public class Carrier implements ICarrier {

    private String mId    = null;
    private String mName  = null;
    private String mCC2   = null;
    private String mRegion = null;

    private boolean mIsInService = false;
    private boolean mIntroGreetingServiceReady = false;
    private String mIntroGreetingPreviewUrl = null;

    private Carrier(String id, String name, String cc2, String region, boolean isInService, boolean introGreetingServiceReady, String introGreetingPreviewUrl) {
        this.mId = id;
        this.mName = name;
        this.mCC2 = cc2;
        this.mRegion = region;
        this.mIsInService = isInService;
        this.mIntroGreetingServiceReady = introGreetingServiceReady;
        this.mIntroGreetingPreviewUrl = introGreetingPreviewUrl;
    }

    /**
     * Returns null instead of throwing when id or name is null. cc2, region and the URL may be
     * null and are later read back as "".
     */
    public static Carrier create(String id, String name, String cc2, String region, boolean isInService, boolean introGreetingServiceReady, String introGreetingPreviewUrl) {
        if (id == null) {
            return null;
        }

        if (name == null) {
            return null;
        }

        return new Carrier(id, name, cc2, region, isInService, introGreetingServiceReady, introGreetingPreviewUrl);
    }

    /**
     * Placeholder carrier with "" in every string field and false in both flags.
     */
    public static Carrier createEmpty() {
        return new Carrier("", "", "", "", false, false, "");
    }

    @Override
    public String getId() {
        // The null check cannot trigger for instances made here, because both factories pass a
        // non-null id.
        if (mId == null) {
            return "";
        }

        return mId;
    }

    @Override
    public String getName() {
        if (mName == null) {
            return "";
        }

        return mName;
    }

    @Override
    public String getCC2() {
        if (mCC2 == null) {
            return "";
        }

        return mCC2;
    }

    @Override
    public String getRegion() {
        if (mRegion == null) {
            return "";
        }

        return mRegion;
    }

    @Override
    public boolean isInService() {
        return mIsInService;
    }

    @Override
    public boolean isIntroGreetingServiceReady() {
        return mIntroGreetingServiceReady;
    }

    @Override
    public String getIntroGreetingPreviewUrl() {
        if (mIntroGreetingPreviewUrl == null) {
            return "";
        }

        return mIntroGreetingPreviewUrl;
    }

    /**
     * Id and name are never null on an existing instance, so create's checks pass and clone never
     * returns null.
     */
    @Override
    public ICarrier clone() {
        return create(mId, mName, mCC2, mRegion, mIsInService, mIntroGreetingServiceReady, mIntroGreetingPreviewUrl);
    }
}
