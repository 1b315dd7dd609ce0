package com.valsaro.metrorbt.domain.components.status_manager;

/**
 * A latitude and longitude pair in degrees. equals compares both values exactly.
 */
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

        return (this.mLatitude == location.mLatitude &&
                this.mLongitude == location.mLongitude);
    }

    @Override
    public String toString() {
        return String.format("%f:%f", mLatitude, mLongitude);
    }

    /**
     * Expects exactly two parts split on ":", for example "47.6:-122.3". Any other part count, or
     * text that is not a number, returns null.
     */
    public static ListenLocation parse(String location) {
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
     * Uses Distance.distanceBetween, so the result has whole-metre precision.
     */
    public final Distance distanceTo(ListenLocation location) {
        Distance distance = Distance.distanceBetween(this, location);
        return distance;
    }
}
