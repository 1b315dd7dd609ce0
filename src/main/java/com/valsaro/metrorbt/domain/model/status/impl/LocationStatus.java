/*
 * Models a status bound to a place, holding the location, its own tone type, a location id and a
 * deactivated flag. It passes a fixed duration of 1440 minutes, one day, to the base Status.
 * create rejects a null rbt or location and stores a clone of the rbt. The location's text field
 * supplies the playing text, and statuses are matched by location id.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.status.ILocationStatus;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.Date;

public class LocationStatus extends Status implements ILocationStatus {

    /**
     * Tone type read and written by getToneType and setToneType here; setToneType changes only
     * this field.
     */
    private ToneType toneType;
    private Location location;
    private String locationId;
    private boolean isDeactivated;

    private LocationStatus(Location location, ToneType toneType, IRbt rbt, String locationId, boolean isDeactivated) {
        // 1440 minutes is 24 hours.
        super(rbt, toneType, 1440, false);
        this.toneType = toneType;
        this.location = location;
        this.locationId = locationId;
        this.isDeactivated = isDeactivated;
    }

    /**
     * toneType and locationId may be null; only rbt and location are checked.
     */
    public static LocationStatus create(Location location, ToneType toneType, IRbt rbt,
                                    String locationId, boolean isDeactivated) {
        if (rbt == null || location == null)
            return null;
        return new LocationStatus(location, toneType, rbt.clone(), locationId, isDeactivated);
    }

    /**
     * Current epoch milliseconds as text; ids made in the same millisecond collide.
     */
    public static String getNewLocationId() {
        Date date = new Date();
        return String.valueOf(date.getTime());
    }

    @Override
    public String getId() {
        UiUtils.log("Location", "getId locationId = " + locationId);
        return this.locationId;
    }

    @Override
    public ToneType getToneType() {
        return toneType;
    }

    @Override
    public String getStatusPlayingInfo() {
        return location.location;
    }

    @Override
    public String getSubStatusPlayingInfo() {
        return super.getSubStatusPlayingInfo();
    }

    @Override
    public void setToneType(ToneType toneType) {
        this.toneType = toneType;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isDeactivated() {
        return isDeactivated;
    }

    @Override
    public void setDeactivated(boolean isDeactivated) {
        this.isDeactivated = isDeactivated;
    }

    @Override
    public boolean isEqual(IStatus status) {
        if (status instanceof LocationStatus) {
            // Compares ids ignoring case; two null ids count as equal.
            return (this.locationId == null ? status.getId() == null
                    : this.locationId.equalsIgnoreCase(status.getId()));
        } else {
            return super.isEqual(status);
        }
    }

    @Override
    public LocationStatus clone() {
        return LocationStatus.create(location, toneType, mRbt, locationId, isDeactivated);
    }
}
