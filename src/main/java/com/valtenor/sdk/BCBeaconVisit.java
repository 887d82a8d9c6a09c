/*
 * Holds one recorded visit to a beacon: IDs for the beacon, device, user and session, begin and
 * end times with their signal readings, closest-approach and proximity-zone data, battery level,
 * location and posting state. Identity rests on the visit ID alone, so equals and hashCode treat
 * two instances with the same ID as the same visit whatever else they hold. The proximity zone is
 * stored as an integer code and exposed both raw and as a BCBeacon.BCProximity value. Instances
 * travel as Parcelables: writeToParcel and the private Parcel constructor must handle the same
 * fields in the same order.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class BCBeaconVisit implements Parcelable
{
    /**
     * Sole key for equals and hashCode; two visits whose IDs are both null also count as equal.
     */
    private String beaconVisitID;
    private String SDKVersion;
    private String firmwareVersion;
    private String proximityUUID;
    private String bluetoothAddress;
    /**
     * Boxed so that an unknown value can be null; writeValue and readValue keep that null across a
     * parcel, which writeInt could not.
     */
    private Integer major;
    private Integer minor;
    private String version;
    private String serialNumber;
    private String siteID;
    private String deviceUUID;
    private String appUserIdentifier;
    private String sessionUUID;

    private Date beganAt;
    private Integer rssiWhenVisitBegan;
    private Date endedAt;
    private Integer rssiWhenVisitEnded;
    private Integer batteryLevel;
    /**
     * Primitive, so a visit that never received a location reports 0.0, not null.
     */
    private double latitude;
    private double longitude;

    private Date deviceWasClosestAt;
    private Double cDist;
    private Integer rssiWhenDeviceWasClosest;
    private Date enteredCProxAt;
    private Integer rssiWhenCProxEntered;
    private Date exitedCProxAt;
    private Integer rssiWhenCProxExited;
    /**
     * Proximity code: 1 immediate, 2 near, 3 far; 0, any other number or null all read back as
     * unknown through getCProx.
     */
    private Integer cProxID;
    private Integer verificationStatusID;
    private Date lastRangedAt;
    private Date lastPostedAt;

    private boolean beganInBackground;
    private boolean endedInBackground;

    private Integer beaconModeID;


    /**
     * Set only through setIsCurrentlyVisiting; nothing in this class derives it from beganAt or
     * endedAt.
     */
    private boolean currentlyVisiting;



    public String getBeaconVisitID()
    {
        return beaconVisitID;
    }

    public void setBeaconVisitID(String beaconVisitID)
    {
        this.beaconVisitID = beaconVisitID;
    }

    public String getSDKVersion()
    {
        return SDKVersion;
    }

    public void setSDKVersion(String SDKVersion)
    {
        this.SDKVersion = SDKVersion;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
    }

    public String getProximityUUIDString()
    {
        return proximityUUID;
    }

    public void setProximityUUIDString(String proximityUUID)
    {
        this.proximityUUID = proximityUUID;
    }

    public String getBluetoothAddress()
    {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress)
    {
        this.bluetoothAddress = bluetoothAddress;
    }

    public Integer getMajor()
    {
        return major;
    }

    public void setMajor(Integer major)
    {
        this.major = major;
    }

    public Integer getMinor()
    {
        return minor;
    }

    public void setMinor(Integer minor)
    {
        this.minor = minor;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getSiteID()
    {
        return siteID;
    }

    public void setSiteID(String siteID)
    {
        this.siteID = siteID;
    }

    public String getDeviceUUID()
    {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID)
    {
        this.deviceUUID = deviceUUID;
    }

    public String getAppUserIdentifier()
    {
        return appUserIdentifier;
    }

    public void setAppUserIdentifier(String appUserIdentifier)
    {
        this.appUserIdentifier = appUserIdentifier;
    }

    public String getSessionUUID()
    {
        return sessionUUID;
    }

    public void setSessionUUID(String sessionUUID)
    {
        this.sessionUUID = sessionUUID;
    }

    public Date getBeganAt()
    {
        return beganAt;
    }

    public void setBeganAt(Date beganAt)
    {
        this.beganAt = beganAt;
    }

    public Integer getRSSIWhenVisitBegan()
    {
        return rssiWhenVisitBegan;
    }

    public void setRSSIWhenVisitBegan(Integer rssiWhenVisitBegan)
    {
        this.rssiWhenVisitBegan = rssiWhenVisitBegan;
    }

    public Date getEndedAt()
    {
        return endedAt;
    }

    public void setEndedAt(Date endedAt)
    {
        this.endedAt = endedAt;
    }

    public Integer getRSSIWhenVisitEnded()
    {
        return rssiWhenVisitEnded;
    }

    public void setRSSIWhenVisitEnded(Integer rssiWhenVisitEnded)
    {
        this.rssiWhenVisitEnded = rssiWhenVisitEnded;
    }

    public Integer getBatteryLevel()
    {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel)
    {
        this.batteryLevel = batteryLevel;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public Date getDeviceWasClosestAt()
    {
        return deviceWasClosestAt;
    }

    public void setDeviceWasClosestAt(Date deviceWasClosestAt)
    {
        this.deviceWasClosestAt = deviceWasClosestAt;
    }

    public Double getCDist()
    {
        return cDist;
    }

    public void setCDist(Double cDist)
    {
        this.cDist = cDist;
    }

    public Integer getRSSIWhenDeviceWasClosest()
    {
        return rssiWhenDeviceWasClosest;
    }

    public void setRSSIWhenDeviceWasClosest(Integer rssiWhenDeviceWasClosest)
    {
        this.rssiWhenDeviceWasClosest = rssiWhenDeviceWasClosest;
    }

    public Date getEnteredCProxAt()
    {
        return enteredCProxAt;
    }

    public void setEnteredCProxAt(Date enteredCProxAt)
    {
        this.enteredCProxAt = enteredCProxAt;
    }

    public Integer getRSSIWhenCProxEntered()
    {
        return rssiWhenCProxEntered;
    }

    public void setRSSIWhenCProxEntered(Integer rssiWhenCProxEntered)
    {
        this.rssiWhenCProxEntered = rssiWhenCProxEntered;
    }

    public Date getExitedCProxAt()
    {
        return exitedCProxAt;
    }

    public void setExitedCProxAt(Date exitedCProxAt)
    {
        this.exitedCProxAt = exitedCProxAt;
    }

    public Integer getRSSIWhenCProxExited()
    {
        return rssiWhenCProxExited;
    }

    public void setRSSIWhenCProxExited(Integer rssiWhenCProxExited)
    {
        this.rssiWhenCProxExited = rssiWhenCProxExited;
    }

    /**
     * The result is never null: a null code and any code outside 1 to 3 (for example 0 or 7) give
     * BC_PROXIMITY_UNKNOWN.
     */
    public BCBeacon.BCProximity getCProx()
    {
        if (cProxID == null)
            return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
        if (cProxID == 1)
            return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
        else if (cProxID == 2)
            return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
        else if (cProxID == 3)
            return BCBeacon.BCProximity.BC_PROXIMITY_FAR;
        else
            return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /**
     * Inverse of getCProx, storing through setCProxID with UNKNOWN as 0. A null argument matches
     * no branch and leaves the previous code in place.
     */
    public void setCProx(BCBeacon.BCProximity cProx)
    {
        if(cProx == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)
            setCProxID(0);
        else if(cProx == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE)
            setCProxID(1);
        else if(cProx == BCBeacon.BCProximity.BC_PROXIMITY_NEAR)
            setCProxID(2);
        else if(cProx == BCBeacon.BCProximity.BC_PROXIMITY_FAR)
            setCProxID(3);
    }

    public Integer getCProxID()
    {
        return cProxID;
    }

    public void setCProxID(Integer cProxID)
    {
        this.cProxID = cProxID;
    }

    public Integer getVerificationStatusID()
    {
        return verificationStatusID;
    }

    public void setVerificationStatusID(Integer verificationStatusID)
    {
        this.verificationStatusID = verificationStatusID;
    }

    public Date getLastRangedAt()
    {
        return lastRangedAt;
    }

    public void setLastRangedAt(Date lastRangedAt)
    {
        this.lastRangedAt = lastRangedAt;
    }

    public Date getLastPostedAt()
    {
        return lastPostedAt;
    }

    public void setLastPostedAt(Date lastPostedAt)
    {
        this.lastPostedAt = lastPostedAt;
    }

    public boolean getBeganInBackground()
    {
        return beganInBackground;
    }

    public void setBeganInBackground(boolean beganInBackground)
    {
        this.beganInBackground = beganInBackground;
    }

    public boolean getEndedInBackground()
    {
        return endedInBackground;
    }

    public void setEndedInBackground(boolean endedInBackground)
    {
        this.endedInBackground = endedInBackground;
    }

    public Integer getBeaconModeID()
    {
        return beaconModeID;
    }

    public void setBeaconModeID(Integer beaconModeID)
    {
        this.beaconModeID = beaconModeID;
    }

    public boolean isCurrentlyVisiting()
    {
        return currentlyVisiting;
    }

    public void setIsCurrentlyVisiting(boolean currentlyVisiting)
    {
        this.currentlyVisiting = currentlyVisiting;
    }

    /**
     * Fields start as null, 0.0 or false until the setters fill them.
     */
    public BCBeaconVisit()
    {

    }

    /**
     * Hands the selection clause and its arguments unchanged to the local storage manager and
     * returns its list of matching visits.
     */
    public static List<BCBeaconVisit> getStoredVisitsForSelection(String selection, String[] selectionArgs)
    {
        return ServiceLocator.getInstance().getLocalStorageManager().getVisits(selection, selectionArgs);
    }

    /**
     * Counts by loading every matching visit and taking the list size, so the cost grows with the
     * number of matches.
     */
    public static int getNumberOfVisitsForSelection(String selection, String[] selectionArgs)
    {
        return getStoredVisitsForSelection(selection, selectionArgs).size();
    }

    /**
     * Copies only the coordinates; a null location leaves the earlier latitude and longitude as
     * they were rather than resetting them to 0.0.
     */
    public void setLocation(Location location)
    {
        if (location != null)
        {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * Hashes only beaconVisitID to stay consistent with equals; for example a null ID gives 31 * 1
     * + 0 = 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((beaconVisitID == null) ? 0 : beaconVisitID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The same reference short-circuits before any ID comparison.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a BCBeaconVisit even
        // when the IDs match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BCBeaconVisit other = (BCBeaconVisit) obj;
        // Null-safe ID comparison: a null ID equals only another null ID.
        if (beaconVisitID == null) {
            if (other.beaconVisitID != null) {
                return false;
            }
        } else if (!beaconVisitID.equals(other.beaconVisitID)) {
            return false;
        }
        return true;
    }

    /**
     * Only strings, boxed values, ints and doubles are written, with no file descriptors, so no
     * content flags are set.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The order of these writes is the wire format read back by the private Parcel constructor;
     * adding, removing or reordering one write without the matching read shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(beaconVisitID);
        dest.writeString(SDKVersion);
        dest.writeString(firmwareVersion);
        dest.writeString(proximityUUID);
        dest.writeString(bluetoothAddress);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(version);
        dest.writeString(serialNumber);
        dest.writeString(siteID);
        dest.writeString(deviceUUID);
        dest.writeString(appUserIdentifier);
        dest.writeString(sessionUUID);
        // Dates go as epoch milliseconds boxed in a Long, or as null when unset, so the reader can
        // tell an absent time from time zero.
        dest.writeValue(beganAt == null ? null : beganAt.getTime());
        dest.writeValue(rssiWhenVisitBegan);
        dest.writeValue(endedAt == null ? null : endedAt.getTime());
        dest.writeValue(rssiWhenVisitEnded);
        dest.writeValue(batteryLevel);
        // Written as raw doubles because these two fields can never be null.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeValue(deviceWasClosestAt == null ? null : deviceWasClosestAt.getTime());
        dest.writeValue(cDist);
        dest.writeValue(rssiWhenDeviceWasClosest);
        dest.writeValue(enteredCProxAt == null ? null : enteredCProxAt.getTime());
        dest.writeValue(rssiWhenCProxEntered);
        dest.writeValue(exitedCProxAt == null ? null : exitedCProxAt.getTime());
        dest.writeValue(rssiWhenCProxExited);
        dest.writeValue(cProxID);
        dest.writeValue(verificationStatusID);
        dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
        dest.writeValue(lastPostedAt == null ? null : lastPostedAt.getTime());
        // Booleans go as ints 1 or 0; the reader treats only 1 as true.
        dest.writeInt(beganInBackground ? 1 : 0);
        dest.writeInt(endedInBackground ? 1 : 0);
        dest.writeValue(beaconModeID);
        dest.writeInt(currentlyVisiting ? 1 : 0);
    }

    /**
     * Mirrors writeToParcel step by step; each cast assumes the writer put that boxed type at that
     * position.
     */
    private BCBeaconVisit(Parcel source)
    {
        beaconVisitID = source.readString();
        SDKVersion = source.readString();
        firmwareVersion = source.readString();
        proximityUUID = source.readString();
        bluetoothAddress = source.readString();
        // readValue returns null where writeValue stored null, so unknown Integers survive the
        // round trip.
        major = (Integer) source.readValue(Integer.class.getClassLoader());
        minor = (Integer) source.readValue(Integer.class.getClassLoader());
        version = source.readString();
        serialNumber = source.readString();
        siteID = source.readString();
        deviceUUID = source.readString();
        appUserIdentifier = source.readString();
        sessionUUID = source.readString();

        // One Long is reused for every timestamp; a null leaves the matching Date field null.
        Long time = (Long) source.readValue(Long.class.getClassLoader());
        if (time != null)
            beganAt = new Date(time);

        rssiWhenVisitBegan = (Integer) source.readValue(Integer.class.getClassLoader());

        time = (Long) source.readValue(Long.class.getClassLoader());
        if (time != null)
            endedAt = new Date(time);

        rssiWhenVisitEnded = (Integer) source.readValue(Integer.class.getClassLoader());
        batteryLevel = (Integer) source.readValue(Integer.class.getClassLoader());
        // Must stay between the batteryLevel and deviceWasClosestAt reads to match the two
        // writeDouble calls.
        latitude = source.readDouble();
        longitude = source.readDouble();

        time = (Long) source.readValue(Long.class.getClassLoader());
        if (time != null)
            deviceWasClosestAt = new Date(time);

        cDist = (Double) source.readValue(Double.class.getClassLoader());
        rssiWhenDeviceWasClosest = (Integer) source.readValue(Integer.class.getClassLoader());

        time = (Long) source.readValue(Long.class.getClassLoader());
        if (time != null)
            enteredCProxAt = new Date(time);

        rssiWhenCProxEntered = (Integer) source.readValue(Integer.class.getClassLoader());

        time = (Long) source.readValue(Long.class.getClassLoader());
        if (time != null)
            exitedCProxAt = new Date(time);

        rssiWhenCProxExited = (Integer) source.readValue(Integer.class.getClassLoader());
        cProxID = (Integer) source.readValue(Integer.class.getClassLoader());
        verificationStatusID = (Integer) source.readValue(Integer.class.getClassLoader());

        time = (Long) source.readValue(Long.class.getClassLoader());
        if (time != null)
            lastRangedAt = new Date(time);

        time = (Long) source.readValue(Long.class.getClassLoader());
        if (time != null)
            lastPostedAt = new Date(time);

        beganInBackground = source.readInt() == 1;
        endedInBackground = source.readInt() == 1;
        beaconModeID = (Integer) source.readValue(Integer.class.getClassLoader());

        // Last value written, so read last; any field appended to writeToParcel has to be read
        // after it.
        currentlyVisiting = source.readInt() == 1;
    }

    /**
     * Lets Android rebuild single visits and arrays of visits from a Parcel through the private
     * constructor.
     */
    public static final Parcelable.Creator<BCBeaconVisit> CREATOR = new Parcelable.Creator<BCBeaconVisit>()
    {
        @Override
        public BCBeaconVisit createFromParcel(Parcel source)
        {
            return new BCBeaconVisit(source);
        }

        @Override
        public BCBeaconVisit[] newArray(int size)
        {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new BCBeaconVisit[size];
        }
    };
}
