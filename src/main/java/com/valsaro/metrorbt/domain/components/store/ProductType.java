/*
 * Product kinds, each tied to the upper-case wire name that toString returns and parse reads back.
 */
package com.valsaro.metrorbt.domain.components.store;

public enum ProductType {
    Credit("CREDIT"),
    Jukebox("JUKEBOX"),
    Mrc("MRC"),
    Music("MUSIC"),
    Ugc("UGC"),
    Status("STATUS");

    private String mName;

    ProductType(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Matches the wire name case-sensitively: "MUSIC" gives Music, while "Music", an unknown name
     * or null gives null.
     */
    public static ProductType parse(String name) {
        for (ProductType e : ProductType.values()) {
            if (e.mName.equals(name)) {
                return e;
            }
        }

        return null;
    }
}
