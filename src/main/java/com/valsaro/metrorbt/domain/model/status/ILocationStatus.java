/*
 * Extends a status with a place, a tone type and a deactivated flag, and carries the Location
 * value class that holds the place.
 */
package com.valsaro.metrorbt.domain.model.status;

import com.valsaro.metrorbt.domain.components.api.ToneType;

public interface ILocationStatus extends IStatus {
    // set/get location related to this status
    static public class Location {

        public double longitude;
        public double latitude;
        /**
         * Free-text address. The two coordinates are plain public doubles that default to 0.0.
         */
        public String location;

        public Location() {
        }

        public void setLongitude(String str) {
            // Text that is not a number, such as "abc", leaves 0.0, while "12.5" gives 12.5. A
            // null string makes Double.parseDouble throw NullPointerException, which this catch
            // does not handle.
            try {
                longitude = Double.parseDouble(str);
            } catch (NumberFormatException e) {
                longitude = 0.0;
            }
        }

        public void setLatitude(String str) {
            try {
                latitude = Double.parseDouble(str);
            } catch (NumberFormatException e) {
                latitude = 0.0;
            }
        }

        public static Location newLocation(double longitude, double latitude, String address) {
            final Location location = new Location();
            location.longitude = longitude;
            location.latitude = latitude;
            location.location = address;
            return location;
        }

        /**
         * Builds a location from text coordinates through the parsing setters, so unparsable
         * values become 0.0.
         */
        public static Location newLocation(String longitude, String latitude, String address) {
            final Location location = new Location();
            location.setLongitude(longitude);
            location.setLatitude(latitude);
            location.location = address;
            return location;
        }
    }

    public Location getLocation();

    public void setLocation(Location location);

    // tone(frequency) related to this status
    ToneType getToneType();

    public void setToneType(ToneType toneType);

    public boolean isDeactivated();

    public void setDeactivated(boolean deactivate);

    public ILocationStatus clone();

}
