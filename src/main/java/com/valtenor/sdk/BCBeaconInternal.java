/*
 * Holds one beacon's state for the SDK: identity, configuration, sync bookkeeping and live ranging
 * readings, and moves it between processes through Android's Parcel. Each field declared here is
 * volatile and has its own lock object, and each of its getters and setters takes only that lock;
 * fields inherited from BCBeaconUpdates go through the inherited accessors. copy builds a second
 * instance field by field, and copyApiPropertiesFromBeacon merges another instance's API data into
 * this one while advancing its sync status. writeToParcel and the Parcel constructor must write
 * and read the same fields in the same order. Commands such as writing advertising data, applying
 * settings or updating firmware are handed to the beacon manager from ServiceLocator.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class BCBeaconInternal extends BCBeaconUpdates implements BCBeacon, Parcelable {
    /**
     * Rebuilds instances through the private Parcel constructor, which reads fields in exactly the
     * order writeToParcel writes them; newArray only allocates an array of nulls for the
     * framework.
     */
    public static final Creator<BCBeaconInternal> CREATOR = new Creator<BCBeaconInternal>() {
        @Override
        public BCBeaconInternal createFromParcel(Parcel source) {
            return new BCBeaconInternal(source);
        }

        @Override
        public BCBeaconInternal[] newArray(int size) {
            return new BCBeaconInternal[size];
        }
    };
    /**
     * Log tag passed to the debug line in writeToParcel.
     */
    private static final String TAG = "BCBeacon";
    /**
     * One lock per field declared below. An accessor holds only its own field's lock and never
     * another, so accessors on different fields never block each other and no lock ordering is
     * needed.
     */
    private final Object mNameLock = new Object();
    private final Object mMessageLock = new Object();
    private final Object mBluetoothAddressLock = new Object();
    private final Object mMeasuredPowerAt1MeterLock = new Object();
    private final Object mWireframeURLLock = new Object();
    private final Object mSerialNumberLock = new Object();
    private final Object mCreatedAtLock = new Object();
    private final Object mModifiedAtLock = new Object();
    private final Object mBeaconRegionLock = new Object();
    private final Object mBeaconModeLock = new Object();
    private final Object mBatteryStatusLock = new Object();
    private final Object mMapPointLock = new Object();
    private final Object mLastRangedAtLock = new Object();
    private final Object mFirstRangedAtLock = new Object();
    private final Object mCachedAtLock = new Object();
    private final Object mSyncedAtLock = new Object();
    private final Object mAccuracyLock = new Object();
    private final Object mRSSILock = new Object();
    private final Object mProximityLock = new Object();
    private final Object mNetworkAccessLock = new Object();
    private final Object mEddystoneLock = new Object();
    private final Object mCacheIdentifierLock = new Object();
    private final Object mUptimeLock = new Object();
    private final Object mFeatureBitMaskLock = new Object();

    /**
     * Volatile as well as guarded, so code that reads these fields directly without their locks,
     * such as writeToParcel, still sees the latest value a setter wrote.
     */
    private volatile String mCacheIdentifier;
    private volatile String mUptime;
    private volatile String name;
    private volatile String message;
    private volatile String bluetoothAddress;
    private volatile Integer measuredPowerAt1Meter;
    private volatile String wireframeUrl;
    private volatile String serialNumber;
    private volatile Date createdAt;
    private volatile Date modifiedAt;
    private volatile Integer featureBitmask;
    private volatile BCBeaconRegion beaconRegion;
    private volatile BCBeaconMode beaconMode;
    private volatile BCBatteryStatus batteryStatus;
    private volatile BCMapPoint mapPoint;
    private volatile Date lastRangedAt;
    private volatile Date firstRangedAt;
    private volatile Date cachedAt;
    private volatile Date syncedAt;
    private volatile Double accuracy;
    private volatile Integer rssi;
    private volatile BCProximity proximity;
    private volatile BCNetworkAccess networkAccess;
    private volatile BCEddystone eddystone;

    /**
     * Starts with an empty ad data map, not-synced and not-verified statuses, an accuracy of -1.0
     * rather than null, and an empty reassembled block list; the other fields declared in this
     * class stay null until set.
     */
    public BCBeaconInternal() {
        mAdData = new HashMap<String, Map<String, String>>();
        syncStatus = BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
        verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
        accuracy = -1.0;

        reassembledBlockData = new ArrayList<>();
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a change to one side must be
     * mirrored on the other, or every later value is read from the wrong position. Message,
     * Eddystone data, cache identifier and uptime are not in the parcel, so they come back null,
     * and accuracy comes back as written, which can be null instead of the -1.0 default.
     */
    private BCBeaconInternal(Parcel input) {
        id = input.readString();
        name = input.readString();
        teamID = input.readString();
        siteID = input.readString();
        siteName = input.readString();
        bluetoothAddress = input.readString();
        // Uppercases right after reading, so an address written as "aa:bb:cc:dd:ee:ff" comes back
        // as "AA:BB:CC:DD:EE:FF".
        setBluetoothAddressUpperCase();
        measuredPowerAt1Meter = (Integer) input.readValue(Integer.class.getClassLoader());
        firmwareVersion = input.readString();
        latestFirmwareVersion = input.readString();
        modelNumber = input.readString();
        serialNumber = input.readString();
        // The boolean travels as an int: 1 reads as true, any other value as false.
        upgradableOTA = input.readInt() == 1;
        privacyDuration = (Integer) input.readValue(Integer.class.getClassLoader());
        lastKnownBatteryLevel = (Integer) input.readValue(Integer.class.getClassLoader());
        version = input.readString();
        pendingVersion = input.readString();

        // Dates travel as nullable Long epoch milliseconds; a null Long leaves the date null, and
        // a value of 1000 becomes new Date(1000).
        Long millis = (Long) input.readValue(Long.class.getClassLoader());
        if (millis != null) {
            createdAt = new Date(millis);
        }

        millis = (Long) input.readValue(Long.class.getClassLoader());
        if (millis != null) {
            modifiedAt = new Date(millis);
        }

        featureBitmask = (Integer) input.readValue(Integer.class.getClassLoader());
        beaconRegion = (BCBeaconRegion) input.readParcelable(BCBeaconRegion.class.getClassLoader());
        beaconMode = (BCBeaconMode) input.readParcelable(BCBeaconMode.class.getClassLoader());
        batteryStatus = (BCBatteryStatus) input.readParcelable(BCBatteryStatus.class.getClassLoader());
        beaconLoudness = (BCBeaconLoudness) input.readParcelable(BCBeaconLoudness.class.getClassLoader());
        targetSpeed = (BCTargetSpeed) input.readParcelable(BCTargetSpeed.class.getClassLoader());
        mapPoint = (BCMapPoint) input.readParcelable(BCMapPoint.class.getClassLoader());
        categories = input.createTypedArray(BCCategory.CREATOR);
        customValues = input.createTypedArray(BCCustomValue.CREATOR);

        peripheralIdentifier = input.readString();

        millis = (Long) input.readValue(Long.class.getClassLoader());
        if (millis != null) {
            firstDiscoveredAt = new Date(millis);
        }

        millis = (Long) input.readValue(Long.class.getClassLoader());
        if (millis != null) {
            lastDiscoveredAt = new Date(millis);
        }

        // After reading, ad data holds at most one entry: a key string followed by a Bundle of
        // string values. With a null key, as written for an empty map, the bundle is still
        // consumed so later fields stay aligned, but nothing is stored and the map stays empty.
        String entryName = input.readString();
        Map<String, String> entryValue = new HashMap<String, String>();
        mAdData = new HashMap<String, Map<String, String>>();
        Bundle bundle2 = input.readBundle();
        // Each value is read back with getString, matching the putString calls in writeToParcel.
        for (String key2 : bundle2.keySet()) {
            entryValue.put(key2, bundle2.getString(key2));
        }
        if (entryName != null) {
            mAdData.put(entryName, entryValue);
        }

        proximityUUID = input.readString();
        // Called immediately after the UUID is read, mirroring the address handling above, so it
        // acts on the parcelled value.
        setProximityUUIDStringUpperCase();
        major = (Integer) input.readValue(Integer.class.getClassLoader());
        minor = (Integer) input.readValue(Integer.class.getClassLoader());

        millis = (Long) input.readValue(Long.class.getClassLoader());
        if (millis != null) {
            lastRangedAt = new Date(millis);
        }

        millis = (Long) input.readValue(Long.class.getClassLoader());
        if (millis != null) {
            firstRangedAt = new Date(millis);
        }

        millis = (Long) input.readValue(Long.class.getClassLoader());
        if (millis != null) {
            cachedAt = new Date(millis);
        }

        millis = (Long) input.readValue(Long.class.getClassLoader());
        if (millis != null) {
            syncedAt = new Date(millis);
        }

        // Enums are read with readSerializable to match writeSerializable; a null enum that was
        // written reads back as null.
        syncStatus = (BCSyncStatus) input.readSerializable();
        accuracy = (Double) input.readValue(Double.class.getClassLoader());
        rssi = (Integer) input.readValue(Integer.class.getClassLoader());

        proximity = (BCProximity) input.readSerializable();

        millis = (Long) input.readValue(Long.class.getClassLoader());
        if (millis != null) {
            verifiedAt = new Date(millis);
        }

        verificationStatus = (BCVerificationStatus) input.readSerializable();
        networkAccess = (BCNetworkAccess) input.readParcelable(BCNetworkAccess.class.getClassLoader());
        wireframeUrl = input.readString();
    }

    @Override
    public String getName() {
        synchronized (mNameLock) {
            return name;
        }
    }

    @Override
    public void setName(String newName) {
        synchronized (mNameLock) {
            name = newName;
        }
    }

    @Override
    public String getMessage() {
        synchronized (mMessageLock) {
            return message;
        }
    }

    public void setMessage(String newMessage) {
        synchronized (mMessageLock) {
            message = newMessage;
        }
    }

    @Override
    public String getBluetoothAddress() {
        synchronized (mBluetoothAddressLock) {
            return bluetoothAddress;
        }
    }

    public void setBluetoothAddress(String newBluetoothAddress) {
        synchronized (mBluetoothAddressLock) {
            bluetoothAddress = newBluetoothAddress;
        }
    }

    /**
     * Locale.US keeps the case mapping independent of the device's default locale, where some
     * languages map letters such as i differently. A null address is left alone.
     * setBluetoothAddress does not uppercase, so values set through it keep their case.
     */
    public void setBluetoothAddressUpperCase() {
        synchronized (mBluetoothAddressLock) {
            if (bluetoothAddress != null) {
                bluetoothAddress = bluetoothAddress.toUpperCase(Locale.US);
            }
        }
    }

    @Override
    public Integer getMeasuredPowerAt1Meter() {
        synchronized (mMeasuredPowerAt1MeterLock) {
            return measuredPowerAt1Meter;
        }
    }

    @Override
    public void setMeasuredPowerAt1Meter(Integer newMeasuredPowerAt1Meter) {
        synchronized (mMeasuredPowerAt1MeterLock) {
            measuredPowerAt1Meter = newMeasuredPowerAt1Meter;
        }
    }

    @Override
    public String getWireframeURLString() {
        synchronized (mWireframeURLLock) {
            return wireframeUrl;
        }
    }

    public void setWireframeURLString(String newWireframeURL) {
        synchronized (mWireframeURLLock) {
            wireframeUrl = newWireframeURL;
        }
    }

    @Override
    public String getSerialNumber() {
        synchronized (mSerialNumberLock) {
            return serialNumber;
        }
    }

    public void setSerialNumber(String newSerialNumber) {
        synchronized (mSerialNumberLock) {
            serialNumber = newSerialNumber;
        }
    }

    public Date getCreatedAt() {
        synchronized (mCreatedAtLock) {
            return createdAt;
        }
    }

    public void setCreatedAt(Date newCreatedAt) {
        synchronized (mCreatedAtLock) {
            createdAt = newCreatedAt;
        }
    }

    public Date getModifiedAt() {
        synchronized (mModifiedAtLock) {
            return modifiedAt;
        }
    }

    public void setModifiedAt(Date newModifiedAt) {
        synchronized (mModifiedAtLock) {
            modifiedAt = newModifiedAt;
        }
    }

    @Override
    public BCBeaconRegion getBeaconRegion() {
        synchronized (mBeaconRegionLock) {
            return beaconRegion;
        }
    }

    @Override
    public void setBeaconRegion(BCBeaconRegion newBeaconRegion) {
        synchronized (mBeaconRegionLock) {
            beaconRegion = newBeaconRegion;
        }
    }

    @Override
    public BCBeaconMode getBeaconMode() {
        synchronized (mBeaconModeLock) {
            return beaconMode;
        }
    }

    @Override
    public void setBeaconMode(BCBeaconMode newBeaconMode) {
        synchronized (mBeaconModeLock) {
            beaconMode = newBeaconMode;
        }
    }

    @Override
    public BCBeaconMode getBeaconModeFromValteNorAdData() {
        String beaconModeIdStr = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_BEACON_MODE_ID_KEY");
        // Any failure gives null rather than an exception: a null or non-numeric string such as
        // "abc" makes parseInt throw, and an exception from the BCBeaconMode constructor is caught
        // as well, while "2" yields new BCBeaconMode(2). The result is a new object on each call
        // and is never stored in beaconMode.
        try {
            int beaconModeId = Integer.parseInt(beaconModeIdStr);
            return new BCBeaconMode(beaconModeId);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public BCBatteryStatus getBatteryStatus() {
        synchronized (mBatteryStatusLock) {
            return batteryStatus;
        }
    }

    public void setBatteryStatus(BCBatteryStatus newBatteryStatus) {
        synchronized (mBatteryStatusLock) {
            batteryStatus = newBatteryStatus;
        }
    }

    @Override
    public BCMapPoint getMapPoint() {
        synchronized (mMapPointLock) {
            return mapPoint;
        }
    }

    public void setMapPoint(BCMapPoint newMapPoint) {
        synchronized (mMapPointLock) {
            mapPoint = newMapPoint;
        }
    }

    @Override
    public Date getLastRangedAt() {
        synchronized (mLastRangedAtLock) {
            return lastRangedAt;
        }
    }

    public void setLastRangedAt(Date newLastRangedAt) {
        synchronized (mLastRangedAtLock) {
            lastRangedAt = newLastRangedAt;
        }
    }

    public Date getFirstRangedAt() {
        synchronized (mFirstRangedAtLock) {
            return firstRangedAt;
        }
    }

    public void setFirstRangedAt(Date newFirstRangedAt) {
        synchronized (mFirstRangedAtLock) {
            firstRangedAt = newFirstRangedAt;
        }
    }

    @Override
    public Date getCachedAt() {
        synchronized (mCachedAtLock) {
            return cachedAt;
        }
    }

    public void setCachedAt(Date newCachedAt) {
        synchronized (mCachedAtLock) {
            cachedAt = newCachedAt;
        }
    }

    @Override
    public Date getSyncedAt() {
        synchronized (mSyncedAtLock) {
            return syncedAt;
        }
    }

    public void setSyncedAt(Date newSyncedAt) {
        synchronized (mSyncedAtLock) {
            syncedAt = newSyncedAt;
        }
    }

    @Override
    public Double getAccuracy() {
        synchronized (mAccuracyLock) {
            return accuracy;
        }
    }

    @Override
    public void setAccuracy(Double newAccuracy) {
        synchronized (mAccuracyLock) {
            accuracy = newAccuracy;
        }
    }

    @Override
    public Integer getRSSI() {
        synchronized (mRSSILock) {
            return rssi;
        }
    }

    @Override
    public void setRSSI(Integer newRssi) {
        synchronized (mRSSILock) {
            rssi = newRssi;
        }
    }

    @Override
    public BCProximity getProximity() {
        synchronized (mProximityLock) {
            return proximity;
        }
    }

    @Override
    public void setProximity(BCProximity newProximity) {
        synchronized (mProximityLock) {
            proximity = newProximity;
        }
    }

    public BCNetworkAccess getNetworkAccess() {
        synchronized (mNetworkAccessLock) {
            return networkAccess;
        }
    }

    public void setNetworkAccess(BCNetworkAccess newNetworkAccess) {
        synchronized (mNetworkAccessLock) {
            networkAccess = newNetworkAccess;
        }
    }

    @Override
    public BCEddystone getEddystone() {
        synchronized (mEddystoneLock) {
            return eddystone;
        }
    }

    @Override
    public void setEddystone(BCEddystone newEddystone) {
        synchronized (mEddystoneLock) {
            eddystone = newEddystone;
        }
    }

    @Override
    public String getCacheIdentifier() {
        synchronized (mCacheIdentifierLock) {
            return mCacheIdentifier;
        }
    }

    public void setCacheIdentifier(String mCacheIdentifier) {
        synchronized (mCacheIdentifierLock) {
            this.mCacheIdentifier = mCacheIdentifier;
        }
    }

    @Override
    public String getUptime() {
        synchronized (mUptimeLock) {
            return mUptime;
        }
    }

    public void setUptime(String mUptime) {
        synchronized (mUptimeLock) {
            this.mUptime = mUptime;
        }
    }

    public Integer getFeatureBitMask() {
        synchronized (mFeatureBitMaskLock) {
            return featureBitmask;
        }
    }

    public void setFeatureBitMask(Integer featureBitMask) {
        synchronized (mFeatureBitMaskLock) {
            this.featureBitmask = featureBitMask;
        }
    }

    @Override
    public BCBeaconInternal copy() {
        BCBeaconInternal copy  = new BCBeaconInternal();
        copy.setCacheIdentifier(getCacheIdentifier());
        copy.setUptime(getUptime());

        copy.setBeaconID(getBeaconID());
        copy.setName(getName());

        copy.setTeamID(getTeamID());
        copy.setSiteID(getSiteID());
        copy.setSiteName(getSiteName());
        copy.setSite(getSite());

        copy.setBluetoothAddress(getBluetoothAddress());
        copy.setMeasuredPowerAt1Meter(getMeasuredPowerAt1Meter());

        copy.setFirmwareVersion(getFirmwareVersion());
        copy.setLatestFirmwareVersion(getLatestFirmwareVersion());
        copy.setModelNumber(getModelNumber());
        copy.setSerialNumber(getSerialNumber());
        copy.setUpgradableOTA(getUpgradableOTA());
        copy.setPrivacyDuration(getPrivacyDuration());

        copy.setVersion(getVersion());
        copy.setPendingVersion(getPendingVersion());
        copy.setLastKnownBatteryLevel(getLastKnownBatteryLevel());
        copy.setMessage(getMessage());

        copy.setCreatedAt(getCreatedAt());
        copy.setModifiedAt(getModifiedAt());

        copy.setBeaconRegion(getBeaconRegion());
        copy.setBeaconMode(getBeaconMode());
        copy.setBatteryStatus(getBatteryStatus());
        copy.setBeaconLoudness(getBeaconLoudness());
        copy.setTargetSpeed(getTargetSpeed());
        copy.setMapPoint(getMapPoint());

        // Only the arrays are cloned: the new array holds the same category and custom value
        // objects, so replacing an element in one beacon's array leaves the other's intact. When
        // the array is null nothing is set on the copy.
        if (getCategories() != null) {
            copy.setCategories(getCategories().clone());
        }

        if (getCustomValues() != null) {
            copy.setCustomValues(getCustomValues().clone());
        }

        copy.setPeripheralIdentifier(getPeripheralIdentifier());

        copy.setFirstDiscoveredAt(getFirstDiscoveredAt());
        copy.setLastDiscoveredAt(getLastDiscoveredAt());
        copy.copyAdData(getAdData());

        // The block list is handed over as the getter returns it; unlike categories and custom
        // values it is not cloned here.
        copy.setReassembledBlockData(getReassembledBlockData());

        copy.setProximityUUIDString(getProximityUUIDString());
        copy.setMajor(getMajor());
        copy.setMinor(getMinor());

        copy.setLastRangedAt(getLastRangedAt());
        copy.setFirstRangedAt(getFirstRangedAt());
        copy.setCachedAt(getCachedAt());

        copy.setSyncedAt(getSyncedAt());
        copy.setSyncStatus(getSyncStatus());
        copy.setAccuracy(getAccuracy());
        copy.setRSSI(getRSSI());
        copy.setProximity(getProximity());
        copy.setVerifiedAt(getVerifiedAt());
        copy.setVerificationStatus(getVerificationStatus());
        copy.setNetworkAccess(getNetworkAccess());
        copy.setEddystone(getEddystone());
        copy.setFeatureBitMask(getFeatureBitMask());
        copy.setWireframeURLString(getWireframeURLString());

        return copy;
    }

    @Override
    public void copyApiPropertiesFromBeacon(BCBeacon discoveredBeacon) {
        // The argument must be a BCBeaconInternal; any other BCBeacon implementation makes this
        // cast throw ClassCastException.
        BCBeaconInternal castedDiscoveredBeacon = (BCBeaconInternal) discoveredBeacon;

        // The beacon id is taken unconditionally, so a blank id in the source replaces this
        // beacon's id as well.
        setBeaconID(castedDiscoveredBeacon.getBeaconID());

        // A non-blank id stamps syncedAt with the current time and moves the status to
        // access-synced unless it is already synced or restored, which are kept. Example:
        // NOT_SYNCED with id "b1" becomes ACCESS_SYNCED, while RESTORED stays RESTORED.
        if (!StringUtils.isBlank(getBeaconID())) {
            setSyncedAt(new Date());

            if (getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED
                    && getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED);
            }
        }

        // These identity fields are copied even when the source value is null, so a null in the
        // source clears the value here.
        setSerialNumber(castedDiscoveredBeacon.getSerialNumber());
        setBluetoothAddress(castedDiscoveredBeacon.getBluetoothAddress());
        setProximityUUIDString(castedDiscoveredBeacon.getProximityUUIDString());
        setMajor(castedDiscoveredBeacon.getMajor());
        setMinor(castedDiscoveredBeacon.getMinor());
        setSiteID(castedDiscoveredBeacon.getSiteID());
        // The site object is cleared whenever the copied site id is blank, so it never outlives
        // the id that named it.
        if (StringUtils.isBlank(getSiteID())) {
            setSite(null);
        }
        setSiteName(castedDiscoveredBeacon.getSiteName());
        setTeamID(castedDiscoveredBeacon.getTeamID());
        setFeatureBitMask(castedDiscoveredBeacon.getFeatureBitMask());
        setEddystone(castedDiscoveredBeacon.getEddystone());
        setWireframeURLString(castedDiscoveredBeacon.getWireframeURLString());

        // Unlike the fields above, network access is replaced only when the source has one, so a
        // null in the source keeps the current value.
        if (castedDiscoveredBeacon.getNetworkAccess() != null) {
            setNetworkAccess(castedDiscoveredBeacon.getNetworkAccess());
        }

        // A creation date means the beacon came with its full API record
        if (castedDiscoveredBeacon.getCreatedAt() != null) {
            // A full record marks the beacon as synced, even when the beacon id above has already
            // stamped syncedAt and made it access-synced.
            if (getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                setSyncedAt(new Date());
                setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_SYNCED);
            }

            // These API fields are copied only with a full record; without one, name, mode,
            // region, dates and the rest keep their current values. Site name is written again
            // here with the same source value as above.
            setName(castedDiscoveredBeacon.getName());
            setPrivacyDuration(castedDiscoveredBeacon.getPrivacyDuration());
            setSiteName(castedDiscoveredBeacon.getSiteName());
            setCreatedAt(castedDiscoveredBeacon.getCreatedAt());
            setModifiedAt(castedDiscoveredBeacon.getModifiedAt());
            setBatteryStatus(castedDiscoveredBeacon.getBatteryStatus());
            setBeaconLoudness(castedDiscoveredBeacon.getBeaconLoudness());
            setTargetSpeed(castedDiscoveredBeacon.getTargetSpeed());
            setBeaconMode(castedDiscoveredBeacon.getBeaconMode());
            setBeaconRegion(castedDiscoveredBeacon.getBeaconRegion());
            setCategories(castedDiscoveredBeacon.getCategories());
            setCustomValues(castedDiscoveredBeacon.getCustomValues());
            setMapPoint(castedDiscoveredBeacon.getMapPoint());
            setVersion(castedDiscoveredBeacon.getVersion());
            setPendingVersion(castedDiscoveredBeacon.getPendingVersion());
            setMeasuredPowerAt1Meter(castedDiscoveredBeacon.getMeasuredPowerAt1Meter());

            setFirmwareVersion(castedDiscoveredBeacon.getFirmwareVersion());
            setLatestFirmwareVersion(castedDiscoveredBeacon.getLatestFirmwareVersion());
            setModelNumber(castedDiscoveredBeacon.getModelNumber());
            setUpgradableOTA(castedDiscoveredBeacon.getUpgradableOTA());
            setLastKnownBatteryLevel(castedDiscoveredBeacon.getLastKnownBatteryLevel());

        }
    }

    /**
     * Matches the exact, case-sensitive constant names; any other string, including
     * "bc_proximity_near", maps to BC_PROXIMITY_UNKNOWN. A null argument throws
     * NullPointerException from the first equals call.
     */
    public static BCProximity getProximityFromString(String proximityString) {
        if (proximityString.equals("BC_PROXIMITY_IMMEDIATE")) {
            return BCProximity.BC_PROXIMITY_IMMEDIATE;
        } else if (proximityString.equals("BC_PROXIMITY_NEAR")) {
            return BCProximity.BC_PROXIMITY_NEAR;
        } else if (proximityString.equals("BC_PROXIMITY_FAR")) {
            return BCProximity.BC_PROXIMITY_FAR;
        } else {
            return BCProximity.BC_PROXIMITY_UNKNOWN;
        }
    }

    /**
     * True only for the fully synced status; RESTORED and ACCESS_SYNCED both give false here,
     * while isSyncedOrRestored also accepts RESTORED.
     */
    public boolean isSynced() {
        return getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED;
    }

    @Override
    public boolean isSyncedOrRestored() {
        return (getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED
                || getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED);
    }

    public String getIBeaconKey() {
        // Reads the inherited UUID, major and minor fields directly rather than through their
        // getters.
        return BeaconAdTypeResolver.createBeaconKey(proximityUUID, major, minor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        BCBeaconInternal that = (BCBeaconInternal) o;
        if (this.id == null) {
            if (that.id != null) return false;
        } else if (!this.id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 31;
        result += id == null ? 0 : id.hashCode();

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(teamID);
        dest.writeString(siteID);
        dest.writeString(siteName);

        dest.writeString(bluetoothAddress);
        dest.writeValue(measuredPowerAt1Meter);

        dest.writeString(firmwareVersion);
        dest.writeString(latestFirmwareVersion);
        dest.writeString(modelNumber);
        dest.writeString(serialNumber);
        dest.writeInt(upgradableOTA ? 1 : 0);
        dest.writeValue(privacyDuration);
        dest.writeValue(lastKnownBatteryLevel);

        dest.writeString(version);
        dest.writeString(pendingVersion);

        // A null date is written as a null value, which readValue returns as a null Long.
        dest.writeValue(createdAt == null ? null : createdAt.getTime());
        dest.writeValue(modifiedAt == null ? null : modifiedAt.getTime());

        dest.writeValue(featureBitmask);

        // writeParcelable records the object's class name so the reader can rebuild it with the
        // given class loader; a null object reads back as null.
        dest.writeParcelable(beaconRegion, flags);

        dest.writeParcelable(beaconMode, flags);
        dest.writeParcelable(batteryStatus, flags);
        dest.writeParcelable(beaconLoudness, flags);
        dest.writeParcelable(targetSpeed, flags);
        dest.writeParcelable(mapPoint, flags);

        // Pairs with createTypedArray in the constructor; a null array is written with a length
        // marker and reads back as null.
        dest.writeTypedArray(categories, flags);
        dest.writeTypedArray(customValues, flags);

        dest.writeString(peripheralIdentifier);
        dest.writeValue(firstDiscoveredAt == null ? null : firstDiscoveredAt.getTime());
        dest.writeValue(lastDiscoveredAt == null ? null : lastDiscoveredAt.getTime());

        // Logs how many ad data entries exist, although at most one is written below.
        Logger.Printer.debug(TAG, "there are %d entries in _adData of this Beacon.", mAdData.keySet().size());

        // Only the first ad data entry is written
        Iterator<String> adDataKeys = mAdData.keySet().iterator();
        // An empty ad data map writes a null key and an empty bundle, and a null value for the
        // first key writes the key with an empty bundle.
        if (adDataKeys.hasNext()) {
            // With the HashMap the constructors create, iteration order is not insertion order, so
            // when there are several entries which one is written is not fixed. Example: {"k":
            // {"a": "1"}} writes "k" followed by a bundle holding a=1.
            String key = adDataKeys.next();
            dest.writeString(key);
            Map<String, String> value = mAdData.get(key);
            Bundle mapBundle = new Bundle();
            if (value != null) {
                Set<String> entries = value.keySet();
                for (String entry : entries) {
                    mapBundle.putString(entry, value.get(entry));
                }
            }
            dest.writeBundle(mapBundle);
        } else {
            dest.writeString(null);
            dest.writeBundle(new Bundle());
        }

        dest.writeString(proximityUUID);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
        dest.writeValue(firstRangedAt == null ? null : firstRangedAt.getTime());
        dest.writeValue(cachedAt == null ? null : cachedAt.getTime());
        dest.writeValue(syncedAt == null ? null : syncedAt.getTime());

        // Enums go through writeSerializable, and the constructor casts them back.
        dest.writeSerializable(syncStatus);
        dest.writeValue(accuracy);
        dest.writeValue(rssi);
        dest.writeSerializable(proximity);
        dest.writeValue(verifiedAt == null ? null : verifiedAt.getTime());
        dest.writeSerializable(verificationStatus);

        dest.writeParcelable(networkAccess, flags);
        dest.writeString(wireframeUrl);
    }

    public void requestDataArrayFromBeaconEndpoint(BCBeaconEndpoint endpoint, List<ByteBuffer> requests, BCBeaconCommandCallback completion) {
        // Hands this beacon and its request buffers to the beacon manager, which reports the
        // outcome through the completion callback.
        ServiceLocator.getInstance().getBeaconManagerInternal().writeAdvertisingData(this, requests, completion);
    }

    public void requestDataForLasso(List<ByteBuffer> requests, BCBeaconCommandCallback callback) {
        // Same hand-off through writeAdvertisingDataWithOptions, passing the fixed options 3 and
        // true alongside the requests.
        ServiceLocator.getInstance().getBeaconManagerInternal().writeAdvertisingDataWithOptions(this, requests, 3, true, callback);
    }

    /**
     * Applies the given beacon's settings through the beacon manager, which reports through the
     * callback.
     */
    private void updateSettingsInBeacon(BCBeacon beacon, BCBeaconCommandCallback callback) {
        ServiceLocator.getInstance().getBeaconManagerInternal().applySettings(beacon, callback);
    }

    /**
     * Firmware updates come in two forms: this one scoped to a site id, the next one without a
     * site.
     */
    private void updateFirmwareInBeacon(BCBeacon beaconWithNewFirmware, String siteId, BCBeaconCommandCallback callback) {
        ServiceLocator.getInstance().getBeaconManagerInternal().updateFirmwareForSite(beaconWithNewFirmware, siteId, callback);
    }

    private void updateFirmwareInBeacon(BCBeacon firmwareSourceBeacon, BCBeaconCommandCallback callback) {
        ServiceLocator.getInstance().getBeaconManagerInternal().updateFirmware(firmwareSourceBeacon, callback);
    }

    /**
     * Cancels by draining the beacon manager's command queue.
     */
    private void cancelRunningBeaconCommand() {
        ServiceLocator.getInstance().getBeaconManagerInternal().drainCommandQueue();
    }

    private BCBeacon getCachedBeaconForBeacon(BCBeacon beacon) {
        // The cast throws ClassCastException for a beacon that is not a BCBeaconInternal.
        return ServiceLocator.getInstance().getBeaconManagerInternal().findCachedBeacon((BCBeaconInternal) beacon);
    }

    @Override
    public void updateBeacon(BCBeacon beaconFromAPI, BCBeaconCallback callback) {
        // Forwards to the BCBeaconUpdates implementation; the argument must be a BCBeaconApi, or
        // the cast throws ClassCastException.
        super.updateBeacon((BCBeaconApi) beaconFromAPI, callback);
    }
}
