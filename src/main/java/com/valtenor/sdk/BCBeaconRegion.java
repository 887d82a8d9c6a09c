package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * Class representing a region configuration for your beacons.
 */
public class BCBeaconRegion implements Parcelable {

    private String id;

    private String name;

    private String regionIdentifier;

    /**
     * Stored exactly as given by the setter. Only the two- and three-argument constructors and
     * parcel reading convert it to upper case, so code comparing the raw string must not assume a
     * case.
     */
    private String proximityUUID;

    /**
     * Null means any Major matches. Boxed so that null survives a parcel round trip through
     * writeValue.
     */
    private Integer major;

    private Integer minor;

    private String teamID;

    private Date cachedAt;

    /**
     * The region manager reads this when handling a server response: app-managed regions are kept
     * even when the response no longer lists them.
     */
    private boolean isAppManaged;

    private String keepAliveProximityUUID;

    private Integer keepAliveMajor;

    private Integer keepAliveMinor;

    private String namespaceID;

    private boolean monitorOnly;

    /**
     * Returns the region's unique identifier.
     *
     * @return the region's unique identifier.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the region's unique identifier.
     *
     * @param id the region's unique identifier.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the region's portal defined name.
     *
     * @return the region's portal defined name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the region's portal defined name.
     *
     * @param name the region's portal defined name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * a name used to refer to the region for your own use-case, e.g. "Departures Area"
     *
     * @return a name used to refer to the region for your own use-case, e.g. "Departures Area"
     */
    public String getIdentifier() {
        return regionIdentifier;
    }

    /**
     * Sets a name used to refer to the region for your own use-case, e.g. "Departures Area".
     * @param identifier a name used to refer to the region for your own use-case, e.g. "Departures Area"
     */
    public void setIdentifier(String identifier) {
        this.regionIdentifier = identifier;
    }

    /**
     * The proximity UUID used when searching for beacons in this region
     *
     * @return the proximity UUID used when searching for beacons in this region
     */
    public String getProximityUUIDString() {
        return proximityUUID;
    }

    /**
     * Sets the proximity UUID used when searching for beacons in this region.
     * @param proximityUUID the proximity UUID used when searching for beacons in this region.
     */
    public void setProximityUUIDString(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    /**
     * Locale.US keeps the conversion the same on every device, whatever the default locale. A null
     * UUID stays null.
     */
    public void setProximityUUIDStringUpperCase() {
        if(proximityUUID != null) {
            proximityUUID = proximityUUID.toUpperCase(Locale.US);
        }
    }

    /**
     * The value used when searching for beacons in this region that have a <i>Major</i> in their iBeacon advertisement packet equal to this value
     * <p>
     * If <code>null</code>, search for beacons with any <i>Major</i> value.
     *
     * @return the value used when searching for iBeacons in this region that have a <i>Major</i> in their iBeacon advertisement packet equal to this value
     */
    public Integer getMajor() {
        return major;
    }

    /**
     * Sets the value used when searching for iBeacons in this region that have a <i>Major</i> in their iBeacon advertisement packet equal to this value.
     * @param major the value used when searching for iBeacons in this region that have a <i>Major</i> in their iBeacon advertisement packet equal to this value.
     */
    public void setMajor(Integer major) {
        this.major = major;
    }

    /**
     * The value used when searching for iBeacons in this region that have a <i>Minor</i> in their iBeacon advertisement packet equal to this value
     * <p>
     * If <code>nil</code>, search for beacons with any <i>Minor</i> value.
     *
     * @return the value used when searching for iBeacons in this region that have a <i>Minor</i> in their iBeacon advertisement packet equal to this value
     */
    public Integer getMinor() {
        return minor;
    }

    /**
     * Sets the value used when searching for iBeacons in this region that have a <i>Minor</i> in their iBeacon advertisement packet equal to this value
     *
     * @param minor the value used when searching for iBeacons in this region that have a <i>Minor</i> in their iBeacon advertisement packet equal to this value.
     */
    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    /**
     * Returns the id of the team that the region belongs to.
     *
     * @return the id of the team that the region belongs to.
     */
    public String getTeamID() {
        return teamID;
    }

    /**
     * Sets the id of the team that the region belongs to.
     *
     * @param teamID the id of the team that the region belongs to.
     */
    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    /**
     * Returns the date that the region configuration was cached
     *
     * @return the date that the region configuration was cached
     */
    public Date getCachedAt() {
        return cachedAt;
    }

    /**
     * Sets the date that the region configuration was cached.
     *
     * @param cachedAt the date that the region configuration was cached.
     */
    public void setCachedAt(Date cachedAt) {
        this.cachedAt = cachedAt;
    }

    /**
     * Returns true if the region only sends arrivals and departures
     *
     * @return true if the region only sends arrivals and departures
     */
    public boolean getMonitorOnly() {
        return monitorOnly;
    }

    /**
     * Set true if the region only sends arrivals and departures
     *
     * @param monitorOnly true if the region only sends arrivals and departures
     */
    public void setMonitorOnly(boolean monitorOnly) {
        this.monitorOnly = monitorOnly;
    }

    /**
     * Determines if the region was specified by the app.
     * <p>
     * Regions managed by the app will not be removed even if the region is not found in the response from the API.
     *
     * @return Whether or not the region was specified by the app.
     */
    public Boolean isAppManaged() {
        return isAppManaged;
    }

    /**
     * Sets whether or not the region is  specified by the app.
     *
     * Regions managed by the app will not be removed even if the region is not found in the response from the API.
     *
     * @param isAppManaged whether or not the region is  specified by the app.
     */
    public void setIsAppManaged(boolean isAppManaged) {
        this.isAppManaged = isAppManaged;
    }

    public String getKeepAliveProximityUUID() {
        return keepAliveProximityUUID;
    }

    /** sets the keep alive proximityUUID  */
    public void setKeepAliveProximityUUID(String keepAliveProximityUUID) {
        this.keepAliveProximityUUID = keepAliveProximityUUID;
    }

    /** sets the keep alive proximityUUID to uppercase */
    public void setKeepAliveProximityUUIDStringUpperCase() {
            if(keepAliveProximityUUID != null) {
                keepAliveProximityUUID = keepAliveProximityUUID.toUpperCase(Locale.US);
            }
        }

    /** returns the keepalive major */
    public Integer getKeepAliveMajor() {
        return keepAliveMajor;
    }

    /** sets the keepalive major */
    public void setKeepAliveMajor(Integer keepAliveMajor) {
        this.keepAliveMajor = keepAliveMajor;
    }

    /** returns the keep alive minor */
    public Integer getKeepAliveMinor() {
        return keepAliveMinor;
    }

    /** sets the keepalive minor */
    public void setKeepAliveMinor(Integer keepAliveMinor) {
        this.keepAliveMinor = keepAliveMinor;
    }

    /** gets the Eddystone namespace ID */
    public String getNamespaceID() { return namespaceID; }

    /** sets the Eddystone namespace ID */
    public void setNamespaceID(String namespaceID) { this.namespaceID = namespaceID; }

    /** checks to make sure the BeaconMode is valid given the data provided in this BeaconRegion. */
    public boolean supportsBeaconMode(BCBeaconMode beaconMode) {
        // A null mode is never supported.
        if(beaconMode == null) {
            return false;
        }
        // Mode IDs 1, 5 and 6 need no region data. IDs 2 and 3 need a non-empty proximity UUID, 4
        // needs a non-empty namespace ID, and 7 needs both. Any other ID is unsupported.
        switch (beaconMode.getBeaconModeID()) {
            case 1:
                return true;
            case 2:
            case 3:
                // An empty string counts the same as null.
                return !(getProximityUUIDString() == null || getProximityUUIDString().length() < 1);
            case 4:
                return !(getNamespaceID() == null || getNamespaceID().length() < 1);
            case 5:
            case 6:
                return true;
            case 7:
                return !(getProximityUUIDString() == null || getProximityUUIDString().length() < 1 ||
                        getNamespaceID() == null || getNamespaceID().length() < 1);
            default:
                return false;
        }
    }

    /**
     * Constructs an empty {@link com.valtenor.sdk.BCBeaconRegion}
     */
    public BCBeaconRegion() {
    }

    /**
     * Constructs a {@link com.valtenor.sdk.BCBeaconRegion} with the given {@code proximityUUID} and {@code regionIdentifier}
     *
     * @param proximityUUID    a proximity UUID used when searching for iBeacons in this region, e.g. {@code "64F6712A-4D1D-425A-A5B3-97B6591B36A3"}
     * @param regionIdentifier a name used to refer to the region for your own use-case, e.g. {@code "Departures Area"}
     */
    public BCBeaconRegion(String proximityUUID, String regionIdentifier) {
        // The UUID is assigned and then upper-cased, so a region built here holds the upper-case
        // form, e.g. "64f6712a-..." becomes "64F6712A-...".
        this.proximityUUID = proximityUUID;
        this.regionIdentifier = regionIdentifier;
        setProximityUUIDStringUpperCase();

    }

    /**
     * Constructs a {@link com.valtenor.sdk.BCBeaconRegion} with the given {@code proximityUUID}, {@code major}, and {@code regionIdentifier}
     *
     * @param proximityUUID    a proximity UUID used when searching for iBeacons in this region, e.g. {@code "64F6712A-4D1D-425A-A5B3-97B6591B36A3"}
     * @param major             a value used when searching for iBeacons in this region that have a <i>Major</i> in their iBeacon advertisement packet equal to this value, or null if we don't care
     * @param regionIdentifier a name used to refer to the region for your own use-case, e.g. {@code "Departures Area"}
     */
    public BCBeaconRegion(String proximityUUID, Integer major, String regionIdentifier) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.regionIdentifier = regionIdentifier;
        setProximityUUIDStringUpperCase();
    }

    /**
     * Determine generic object equality checking
     */
    @Override
    public boolean equals(Object obj) {
        // Identity rests only on major, minor, proximity UUID and namespace ID. The id, name,
        // identifier, team, dates, flags and keep-alive fields are ignored, so two regions with
        // different identifiers but the same beacon values are equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCBeaconRegion other = (BCBeaconRegion) obj;
        // Two nulls match; a null against a value does not.
        if (major == null) {
            if (other.major != null)
                return false;
        } else if (!major.equals(other.major))
            return false;
        if (minor == null) {
            if (other.minor != null)
                return false;
        } else if (!minor.equals(other.minor))
            return false;
        // UUID and namespace ID are compared ignoring case, so "abc" equals "ABC".
        if (proximityUUID == null) {
            if (other.proximityUUID != null)
                return false;
        } else if (!proximityUUID.equalsIgnoreCase(other.proximityUUID))
            return false;
        if (namespaceID == null) {
            if (other.namespaceID != null)
                return false;
        } else if (!namespaceID.equalsIgnoreCase(other.namespaceID))
            return false;
        return true;
    }

    /** Compute a hash for the object. */
    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, starting from 1 and multiplying by
        // 31 before each one is added.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((major == null) ? 0 : major.hashCode());
        result = prime * result + ((minor == null) ? 0 : minor.hashCode());
        result = prime * result
                + ((proximityUUID == null) ? 0 : proximityUUID.toUpperCase(Locale.US).hashCode());
        result = prime * result
                + ((namespaceID == null) ? 0 : namespaceID.toUpperCase(Locale.US).hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        // Nothing written holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order here must match the read order in the Parcel constructor field for
        // field. A new field has to go in at the same position in both.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(regionIdentifier);

        dest.writeString(proximityUUID);

        // writeValue tags the type, so a null Integer is read back as null rather than 0.
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(teamID);
        // The Date travels as epoch milliseconds, or as null when unset. The reader rebuilds a
        // Date only for a non-null value.
        dest.writeValue((cachedAt == null) ? null : cachedAt.getTime());
        // Booleans travel as ints: 1 for true, 0 for false.
        dest.writeInt((isAppManaged) ? 1 : 0);

        dest.writeString(keepAliveProximityUUID);
        dest.writeValue(keepAliveMajor);
        dest.writeValue(keepAliveMinor);
        dest.writeString(namespaceID);

        dest.writeInt((monitorOnly) ? 1 : 0);
    }

    /** Factory for creating objects from parcels. */
    public static final Creator<BCBeaconRegion> CREATOR = new Creator<BCBeaconRegion>() {

        @Override
        public BCBeaconRegion createFromParcel(Parcel in) {
            return new BCBeaconRegion(in);
        }

        @Override
        public BCBeaconRegion[] newArray(int size) {
            return new BCBeaconRegion[size];
        }
    };
    /** Convert the parcel back into an object. */
    private BCBeaconRegion(Parcel in) {
        id = in.readString();
        name = in.readString();
        regionIdentifier = in.readString();

        proximityUUID = in.readString();
        // Reading upper-cases the UUID, so a parcelled copy may differ in case from the original
        // while still being equal under equals.
        setProximityUUIDStringUpperCase();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        teamID = in.readString();

        Long cachedAtLong = (Long) in.readValue(Long.class.getClassLoader());
        if (cachedAtLong != null) {
            cachedAt = new Date(cachedAtLong);
        }

        // Only exactly 1 reads as true here, while monitorOnly below accepts any positive value.
        // Both agree on the 0 and 1 this class writes.
        isAppManaged = (in.readInt() == 1) ? true : false;
        keepAliveProximityUUID = in.readString();
        setKeepAliveProximityUUIDStringUpperCase();
        keepAliveMajor = (Integer) in.readValue(Integer.class.getClassLoader());
        keepAliveMinor = (Integer) in.readValue(Integer.class.getClassLoader());
        namespaceID = in.readString();

        monitorOnly = (in.readInt() > 0);
    }
}
