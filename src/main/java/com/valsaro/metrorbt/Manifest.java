/*
 * Holds two permission name strings as constants inside a nested permission class.
 */
package com.valsaro.metrorbt;

public final class Manifest {
    public static final class permission {

        public static final String C2D_MESSAGE = "com.valsaro.callertunes.permission.C2D_MESSAGE";

        public static final String MAPS_RECEIVE = "com.valsaro.callertunes.permission.MAPS_RECEIVE";
    }
}
