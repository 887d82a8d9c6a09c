package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * Class representing a configuration version of a beacon.
 */
public class BCBeaconVersion implements Parcelable {

    private String beaconID;

    private Integer version;

    private String proximityUUID;

    private Integer major;

    private Integer minor;

    private BCBeaconLoudness beaconLoudness;

    private BCTargetSpeed targetSpeed;

    private String firmwareVersion;

    private BCBeaconRegion beaconRegion;

    private BCBeaconMode beaconMode;

    private BCEddystone eddystone;

    private Date createdAt;

    private Date confirmedAt;

    private Integer privacyDuration;

    private Integer measuredPowerAt1Meter;

    /** returns the beaconID */
    public String getBeaconID() { return beaconID; }

    /** sets the beaconID. */
    public void setBeaconID(String beaconID) { this.beaconID = beaconID; }

    /** returns the beacon version */
    public Integer getVersion() { return version; }

    /** sets the beacon version */
    public void setVersion(Integer version) { this.version = version; }

    /**
     * Returns the proximity UUID
     *
     * @return the proximity UUID
     */
    public String getProximityUUID() {
        return proximityUUID;
    }

    /** sets the proximityUUID. */
    public void setProximityUUID(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    /** sets proximityUUID to uppercase */
    public void setProximityUUIDUpperCase() {
        // Locale.US keeps the conversion the same on every device. A null UUID stays null.
        if(proximityUUID != null) {
            proximityUUID = proximityUUID.toUpperCase(Locale.US);
        }
    }

    /**
     * Returns the iBeacon major
     *
     * @return the iBeacon major
     */
    public Integer getMajor() {
        return major;
    }

    /** sets the iBeacon major */
    public void setMajor(Integer major) {
        this.major = major;
    }

    /**
     * Returns the iBeacon minor
     *
     * @return the iBeacon minor
     */
    public Integer getMinor() {
        return minor;
    }

    /** sets the iBeacon minor */
    public void setMinor(Integer minor) {
        this.minor = minor;
    }


    /** returns the {@link BCBeaconLoudness} */
    public BCBeaconLoudness getBeaconLoudness() {
        return beaconLoudness;
    }

    /** sets the {@link BCBeaconLoudness} */
    public void setBeaconLoudness(BCBeaconLoudness beaconLoudness) {
        this.beaconLoudness = beaconLoudness;
    }

    /** returns the {@link BCTargetSpeed} */
    public BCTargetSpeed getTargetSpeed() {
        return targetSpeed;
    }

    /** sets the {@link BCTargetSpeed} */
    public void setTargetSpeed(BCTargetSpeed targetSpeed) {
        this.targetSpeed = targetSpeed;
    }

    /** returns the firmware version */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** sets the firmware version */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /** returns the current {@link BCBeaconRegion} */
    public BCBeaconRegion getBeaconRegion() {
        return beaconRegion;
    }

    /** sets the {@link BCBeaconRegion} */
    public void setBeaconRegion(BCBeaconRegion beaconRegion) {
        this.beaconRegion = beaconRegion;
    }

    /** returns the {@link BCBeaconMode} */
    public BCBeaconMode getBeaconMode() {
        return beaconMode;
    }

    /** sets the {@link BCBeaconMode} */
    public void setBeaconMode(BCBeaconMode beaconMode) {
        this.beaconMode = beaconMode;
    }

    /** returns the Eddystone config */
    public BCEddystone getEddystone() {
        return eddystone;
    }

    /** sets the Eddystone config */
    public void setEddystone(BCEddystone eddystone) {
        this.eddystone = eddystone;
    }

    /** returns the created at date */
    public Date getCreatedAt() {
        return createdAt;
    }

    /** sets the created at date */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /** returns the confirmed at date */
    public Date getConfirmedAt() {
        return confirmedAt;
    }

    /** sets the confirmed at date */
    public void setConfirmedAt(Date confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    /** returns the privacy duration setting */
    public Integer getPrivacyDuration() { return privacyDuration; }

    /** sets the privacy duration */
    public void setPrivacyDuration(Integer privacyDuration) { this.privacyDuration = privacyDuration; }

    /** returns the measured power at 1 meter */
    public Integer getMeasuredPowerAt1Meter() { return measuredPowerAt1Meter; }

    /** sets the measured power at 1 meter */
    public void serMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter) { this.measuredPowerAt1Meter = measuredPowerAt1Meter; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor exactly. measuredPowerAt1Meter sits
        // between targetSpeed and firmwareVersion in both places, not where it is declared.
        dest.writeString(beaconID);

        // writeValue keeps a null Integer as null when read back.
        dest.writeValue(version);

        dest.writeString(proximityUUID);

        dest.writeValue(major);
        dest.writeValue(minor);
        // writeParcelable records the concrete class, so a null field reads back as null. The
        // reader passes a class loader for each nested type.
        dest.writeParcelable(beaconLoudness, flags);
        dest.writeParcelable(targetSpeed, flags);
        dest.writeValue(measuredPowerAt1Meter);
        dest.writeString(firmwareVersion);
        // The nested region is written by its own writeToParcel, so its UUIDs come back
        // upper-cased by its reader.
        dest.writeParcelable(beaconRegion, flags);
        dest.writeParcelable(beaconMode, flags);
        dest.writeParcelable(eddystone, flags);
        // Dates travel as epoch milliseconds, or as null when unset.
        dest.writeValue(createdAt == null? null: createdAt.getTime());
        dest.writeValue(confirmedAt == null? null: confirmedAt.getTime());
        dest.writeValue(privacyDuration);
    }

    /** Factory for creating objects from parcels. */
    public static final Creator<BCBeaconVersion> CREATOR = new Creator<BCBeaconVersion>() {

        @Override
        public BCBeaconVersion createFromParcel(Parcel in) {
            return new BCBeaconVersion(in);
        }

        @Override
        public BCBeaconVersion[] newArray(int size) {
            return new BCBeaconVersion[size];
        }
    };

    /** Convert the parcel back into an object. */
    private BCBeaconVersion(Parcel in) {

        beaconID = in.readString();

        version = (Integer) in.readValue(Integer.class.getClassLoader());

        proximityUUID = in.readString();
        // Upper-casing on read means a parcel round trip can change the case of the UUID.
        setProximityUUIDUpperCase();

        major = (Integer) in.readValue(Integer.class.getClassLoader());

        minor = (Integer) in.readValue(Integer.class.getClassLoader());

        beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
        targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
        measuredPowerAt1Meter = (Integer) in.readValue(Integer.class.getClassLoader());
        firmwareVersion = in.readString();
        beaconRegion = in.readParcelable(BCBeaconRegion.class.getClassLoader());
        beaconMode = in.readParcelable(BCBeaconMode.class.getClassLoader());
        eddystone = in.readParcelable(BCEddystone.class.getClassLoader());

        // A Date is rebuilt only for a non-null value, so an unset date stays null.
        Long createdAtLong = (Long) in.readValue(Long.class.getClassLoader());
        if(createdAtLong != null) {
            createdAt = new Date(createdAtLong);
        }
        Long confirmedAtLong = (Long) in.readValue(Long.class.getClassLoader());
        if(confirmedAtLong != null) {
            confirmedAt = new Date(confirmedAtLong);
        }
        privacyDuration = (Integer) in.readValue(Integer.class.getClassLoader());
    }
}
