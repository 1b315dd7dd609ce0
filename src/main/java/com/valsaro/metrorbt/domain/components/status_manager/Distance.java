/*
 * Distance value stored as a whole number of millimetres, with factories from metric and imperial
 * units, conversions back, ordering comparisons and value equality. The factories return null for
 * negative input rather than throwing, and they drop any fraction of a millimetre. toString writes
 * the bare millimetre count, and parse reads it back. distanceBetween gives the great-circle
 * distance between two ListenLocation points in whole metres.
 */
package com.valsaro.metrorbt.domain.components.status_manager;

public class Distance {
    /**
     * MAX holds Long.MAX_VALUE millimetres, so no other Distance compares greater than it.
     */
    public static final Distance MAX = new Distance(Long.MAX_VALUE);
    public static final Distance ZERO = new Distance(0);

    long mDistanceInMilliMeter = 0;

    private Distance(long distanceInMilliMeter) {
        mDistanceInMilliMeter = distanceInMilliMeter;
    }

    /**
     * Zero is accepted and only negative values give null. Callers that chain comparisons must
     * check for null first.
     */
    public static Distance millimeters(long distanceInMilliMeter) {
        if (distanceInMilliMeter < 0) {
            return null;
        }

        return new Distance(distanceInMilliMeter);
    }

    public static Distance metres(double distanceInMeter) {
        if (distanceInMeter < 0) {
            return null;
        }

        // The cast truncates toward zero, so metres(0.0009) gives 0 mm. A NaN input passes the
        // negative check and becomes 0, and a huge input saturates at Long.MAX_VALUE.
        return new Distance((long)(distanceInMeter * 1000));
    }

    public static Distance kilometres(double distanceInKiloMeter) {
        if (distanceInKiloMeter < 0) {
            return null;
        }

        return new Distance((long)(distanceInKiloMeter * 1000000));
    }

    public static Distance miles(double distanceInMile) {
        if (distanceInMile < 0) {
            return null;
        }

        // 1609344 mm per international mile, so miles(1) stores 1609344 and toMiles() returns 1.0.
        return new Distance((long)(distanceInMile * 1609344));
    }

    public long getValue() {
        return mDistanceInMilliMeter;
    }

    public long toMillimetres() {
        return mDistanceInMilliMeter;
    }

    public double toMetres() {
        return mDistanceInMilliMeter / (double)1000;
    }

    public double toKilometres() {
        return mDistanceInMilliMeter / (double)1000000;
    }

    public double toMiles() {
        return mDistanceInMilliMeter / (double)1609344;
    }

    /**
     * The argument must be non-null; reading its field throws NullPointerException otherwise.
     */
    public boolean greaterThan(Distance distance) {
        return mDistanceInMilliMeter > distance.mDistanceInMilliMeter;
    }

    public boolean greaterThanOrEqualTo(Distance distance) {
        return mDistanceInMilliMeter >= distance.mDistanceInMilliMeter;
    }

    public boolean lessThan(Distance distance) {
        return mDistanceInMilliMeter < distance.mDistanceInMilliMeter;
    }

    public boolean lessThanOrEqualTo(Distance distance) {
        return mDistanceInMilliMeter <= distance.mDistanceInMilliMeter;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Distance)) {
            return false;
        }

        return this.mDistanceInMilliMeter == ((Distance)obj).mDistanceInMilliMeter;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit value into 32 bits the same way Long.hashCode does, so equal distances
        // hash equally.
        return (int)(mDistanceInMilliMeter ^ (mDistanceInMilliMeter >>> 32));
    }

    @Override
    public String toString() {
        return Long.toString(mDistanceInMilliMeter);
    }

    /**
     * Parsing "1500" gives 1500 mm. Negative text yields null through millimeters, and a
     * NumberFormatException from text that is not a number, or from null, is caught and also gives
     * null.
     */
    public static Distance parse(String string) {
        try {
            return Distance.millimeters(Long.parseLong(string));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Converts degrees to radians and takes the arccosine of the dot product of the two points as
     * unit vectors. For example, two points one degree of latitude apart on one meridian give
     * 0.0174533 × 6366000 ≈ 111107.66, which becomes 111107 m. If rounding pushes the sum just
     * past 1, acos returns NaN and the cast below turns it into 0.
     */
    public static final Distance distanceBetween(ListenLocation locationA, ListenLocation locationB) {
        double longitudeA = locationA.getLongitude();
        double latitudeA = locationA.getLatitude();
        double longitudeB = locationB.getLongitude();
        double latitudeB = locationB.getLatitude();

        longitudeA = longitudeA / (180 / Math.PI);
        latitudeA = latitudeA / (180 / Math.PI);

        longitudeB = longitudeB / (180 / Math.PI);
        latitudeB = latitudeB / (180 / Math.PI);

        // Spherical law of cosines, earth radius in metres
        double result =
                Math.acos(

                        (Math.cos(latitudeA) * Math.cos(longitudeA) * Math.cos(latitudeB) * Math.cos(longitudeB)
                                + Math.cos(latitudeA) * Math.sin(longitudeA) * Math.cos(latitudeB) * Math.sin(longitudeB)
                                + Math.sin(latitudeA) * Math.sin(latitudeB)))
                        * 6366000;

        // Truncating to whole metres before calling metres() means the result is always a multiple
        // of 1000 mm.
        long distance = ((long)result);

        return Distance.metres(distance);
    }
}
