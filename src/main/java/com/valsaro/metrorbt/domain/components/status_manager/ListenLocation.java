/*
 * Latitude and longitude pair in degrees, which distanceBetween converts to radians. It compares
 * by exact value, writes a "lat:lon" text form that parse reads back, and delegates distance to
 * Distance.distanceBetween.
 */
package com.valsaro.metrorbt.domain.components.status_manager;

import java.util.Locale;

public class ListenLocation {
    private double mLatitude = 0;
    private double mLongitude = 0;

    public ListenLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ListenLocation)) {
            return false;
        }

        ListenLocation location = (ListenLocation)obj;

        // Exact double comparison: a NaN coordinate never equals anything, and 0.0 equals -0.0.
        return (this.mLatitude == location.mLatitude &&
                this.mLongitude == location.mLongitude);
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same value.
        long latitude = Double.doubleToLongBits(mLatitude + 0.0d);
        long longitude = Double.doubleToLongBits(mLongitude + 0.0d);
        return 31 * (int)(latitude ^ (latitude >>> 32)) + (int)(longitude ^ (longitude >>> 32));
    }

    @Override
    public String toString() {
        // %f keeps six decimals, so 12.3456789 is written as "12.345679" and a parsed copy may not
        // equal the original. Locale.US keeps the decimal point a dot for parse.
        return String.format(Locale.US, "%f:%f", mLatitude, mLongitude);
    }

    public static ListenLocation parse(String location) {
        // A null argument throws NullPointerException here. "1:2:3" splits into three parts and
        // gives null, and "1.5:" also gives null because split drops the trailing empty string.
        String[] arrays = location.split(":");

        if (arrays.length != 2) {
            return null;
        }

        double latitude = 0;
        double longitude = 0;

        try {
            latitude = Double.parseDouble(arrays[0]);
            longitude = Double.parseDouble(arrays[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return new ListenLocation(latitude, longitude);
    }

    /**
     * The result is in whole metres; see Distance.distanceBetween.
     */
    public final Distance distanceTo(ListenLocation location) {
        Distance distance = Distance.distanceBetween(this, location);
        return distance;
    }
}
