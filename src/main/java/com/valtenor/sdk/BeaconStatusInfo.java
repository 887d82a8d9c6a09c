package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * BeaconStatusInfo holds status info for beacons.
 */
class BeaconStatusInfo {
    /**
     * Beacon status active
     */
    private boolean active;
    /**
     * Beacon status visible
     */
    private boolean visible;
    /**
     * Beacon ID
     */

    private String beaconId;

    /**
     * The type of identifier, see {@link BCBeaconUpdates.BCBeaconIdentifierType}.
     */
    private BCBeaconUpdates.BCBeaconIdentifierType identifierType;

    /**
     * Last updated date
     */
    private Date lastUpdated;

    /**
     * UUID
     */
    private String uuid;

    /**
     * Plain value holder: every field starts at its Java default (false, null, 0) until a setter
     * runs, and the getters do no checks.
     */
    private int httpStatusCode;

    /**
     * The list reference is stored and returned as given, so callers share the same list.
     */
    private List<BCBeaconInternal> beacons;

    /**
     * Whether the beacon status info is updated.
     */
    private boolean updated;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public void setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType identifierType) {
        this.identifierType = identifierType;
    }

    public BCBeaconUpdates.BCBeaconIdentifierType getIdentifierType() {
        return identifierType;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public List<BCBeaconInternal> getBeacons() {
        return beacons;
    }

    public void setBeacons(List<BCBeaconInternal> beacons) {
        this.beacons = beacons;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }
}
