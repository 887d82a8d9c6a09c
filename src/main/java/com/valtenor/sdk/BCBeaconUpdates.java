/*
 * Keeps one beacon's settings, discovery times and latest advertisement data, and decides from
 * them whether the beacon is verified and whether it needs a settings or firmware update. Each
 * scalar property has its own lock object. Advertisement data lives in mAdData, one map per
 * ad-data type key, and lookups pick the map with the newest timestamp among a list of type keys.
 * setAdData is the entry point for a new ad. It first reassembles block-data chunks into
 * reassembledBlockData, then stores a copy of the ad and has updatedToAdData re-check the
 * verification status from sequence numbers. shouldUpdate combines the ad-reported firmware
 * version, the availability statuses and the stored settings, and the download methods send API
 * requests whose results go to callbacks.
 */
package com.valtenor.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * mBeaconCallback, mOperationCallback and getBeaconID are used below but not declared in this
 * class, so they come from BCBeaconApi.
 */
class BCBeaconUpdates extends BCBeaconApi {
    /**
     * These are passed to the isFirmwareVersionFromAdData... checks, which use
     * StringUtils.compareVersions against the firmware string in the newest ad. For example, 0.3.0
     * gates shouldUpdate, 0.2.0 switches to comparing version numbers, 0.1.1 enables the major,
     * minor and UUID checks, and 0.0.2 makes version updates available.
     */
    public static final String BC_FIRMWARE_VERSION_002 = "0.0.2";
    public static final String BC_FIRMWARE_VERSION_010 = "0.1.0";
    public static final String BC_FIRMWARE_VERSION_011 = "0.1.1";
    public static final String BC_FIRMWARE_VERSION_020 = "0.2.0";
    public static final String BC_FIRMWARE_VERSION_030 = "0.3.0";
    public static final String BC_FIRMWARE_VERSION_031 = "0.3.1";
    public static final String BC_FIRMWARE_VERSION_040 = "0.4.0";
    public static final String BC_FIRMWARE_VERSION_041 = "0.4.1";
    public static final String BC_FIRMWARE_VERSION_050 = "0.5.0";
    public static final String BC_FIRMWARE_VERSION_051 = "0.5.1";
    public static final String BC_FIRMWARE_VERSION_052 = "0.5.2";
    public static final String BC_FIRMWARE_VERSION_053 = "0.5.3";
    public static final String BC_FIRMWARE_VERSION_060 = "0.6.0";
    public static final String BC_FIRMWARE_VERSION_062 = "0.6.2";
    /**
     * These are field keys inside a single ad-data map. Lookups compare them by their string
     * value, so whatever fills the maps must use these same constants and not their names.
     */
    public static final String BC_AD_DATA_TIMESTAMP_KEY = "BC_AD_DATA_TIMESTAMP_NAME_KEY";
    public static final String BC_AD_DATA_VERSION_KEY = "BC_AD_DATA_VERSION_KEY";
    public static final String BC_AD_DATA_LOCAL_NAME_KEY = "getBC_AD_DATA_LOCAL_NAME_KEY";
    public static final String BC_AD_DATA_BATTERY_LEVEL_KEY = "BC_AD_DATA_BATTERY_LEVEL_KEY";
    public static final String BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY";
    public static final String BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";
    public static final String BC_AD_DATA_PROXIMITY_UUID_STRING_KEY = "BC_AD_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_AD_DATA_MAJOR_KEY = "BC_AD_DATA_MAJOR_KEY";
    public static final String BC_AD_DATA_MINOR_KEY = "BC_AD_DATA_MINOR_KEY";
    public static final String BC_AD_DATA_UPTIME_KEY = "BC_AD_DATA_UPTIME_KEY";
    public static final String BC_AD_DATA_AD_COUNT_KEY = "BC_AD_DATA_AD_COUNT_KEY";
    public static final String BC_AD_DATA_DISCOVERED_COUNT_KEY = "BC_AD_DATA_DISCOVERED_COUNT_KEY";
    public static final String BC_AD_DATA_TEMP_KEY = "BC_AD_DATA_TEMP_KEY";
    public static final String BC_AD_DATA_BEACON_MODE_ID_KEY = "BC_AD_DATA_BEACON_MODE_ID_KEY";
    public static final String BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
    public static final String BC_AD_DATA_MODEL_NUMBER_KEY = "BC_AD_DATA_MODEL_NUMBER_KEY";
    public static final String BC_AD_DATA_FIRMWARE_VERSION_KEY = "BC_AD_DATA_FIRMWARE_VERSION_KEY";
    /**
     * This model number string is declared here but not read by any method in this class.
     */
    public static final String BC_MODEL_NUMBER_FOR_TI = "BC010";
    /**
     * This is 305,000 ms, which is 5 minutes 5 seconds. A secure ad whose sequence number stays
     * the same for longer than this since the last recorded change marks the beacon as attacked.
     */
    public static final int BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS = 305000;
    /**
     * This is a fraction of Short.MAX_VALUE (32767). The limit is 0.002 * 32767, about 65.5, so a
     * forward jump of 66 or more steps in the sequence number counts as an attack.
     */
    public static final float BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY = 0.002f;
    /**
     * These type keys name the slots of mAdData, and setAdData and the is...() checks select on
     * them.
     */
    public static final String BC_AD_DATA_TYPE_KEY = "BC_AD_DATA_TYPE_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY = "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY = "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY = "BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY = "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY = "BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY";
    public static final String BC_AD_DATA_TYPE_APPLE_IBEACON_KEY = "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY";
    public static final String BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY = "BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY";
    /**
     * This field inside an ad map holds the numeric ad type code as a string. It is parsed and
     * mapped through BeaconAdTypeResolver to a BCBeaconAdType value.
     */
    public static final String BC_VALTENOR_AD_DATA_TYPE_KEY = "BC_VALTENOR_AD_DATA_TYPE_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_UID_STRING_KEY = "BC_AD_DATA_EDDYSTONE_UID_STRING_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_URL_STRING_KEY = "BC_AD_DATA_EDDYSTONE_URL_STRING_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY = "BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY";
    public static final String BC_AD_DATA_ENCRYPTED_STATUS_KEY = "BC_AD_DATA_ENCRYPTED_STATUS_KEY";
    public static final String BC_AD_DATA_SEQUENCE_NUMBER_KEY = "BC_AD_DATA_SEQUENCE_NUMBER_KEY";
    public static final String BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY = "BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY";
    public static final String BC_AD_DATA_TX_POWER_LEVEL_KEY = "BC_AD_DATA_TX_POWER_LEVEL_KEY";
    public static final String BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY = "BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY";
    public static final String BC_AD_DATA_FIRST_DISCOVERED_AT_KEY = "BC_AD_DATA_FIRST_DISCOVERED_AT_KEY";
    private static final String TAG = "BCBeaconUpdates";
    /**
     * These keys serve three places: the fields of a block-data ad, the partialBlockData map, and
     * each reassembled entry. BC_INDEXED_BLOCK_DATA_KEY exists only in partialBlockData, where it
     * holds the index-to-chunk map.
     */
    public static final String BC_BLOCK_DATA_KEY = "BC_BLOCK_DATA_KEY";
    public static final String BC_INDEXED_BLOCK_DATA_KEY = "BC_INDEXED_BLOCK_DATA_KEY";
    public static final String BC_BLOCK_DATA_INDEX_KEY = "BC_BLOCK_DATA_INDEX_KEY";
    public static final String BC_BLOCK_DATA_IDENTIFIER_KEY = "BC_BLOCK_DATA_IDENTIFIER_KEY";
    public static final String BC_BLOCK_DATA_TYPE_KEY = "BC_BLOCK_DATA_TYPE_KEY";
    public static final String BC_BLOCK_DATA_ENCODING_KEY = "BC_BLOCK_DATA_ENCODING_KEY";
    public static final String BC_BLOCK_DATA_LENGTH_KEY = "BC_BLOCK_DATA_LENGTH_KEY";
    public static final String BC_BLOCK_DATA_COUNT_KEY = "BC_BLOCK_DATA_COUNT_KEY";
    public static final String BC_BLOCK_DATA_REASSEMBLED_AT_KEY = "BC_BLOCK_DATA_REASSEMBLED_AT_KEY";
    /**
     * These are the types searched, newest first by timestamp, for ValteNor ad-data values.
     */
    private static List<String> valtenorAdDataTypeKeys = Arrays.asList(
            "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY",
            "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY",
            "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY");
    /**
     * getStringFromLatestIBeaconAdDataForKey searches these two types, so the newer of the
     * BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY and BC_AD_DATA_TYPE_APPLE_IBEACON_KEY ads supplies the
     * value.
     */
    private static List<String> ibeaconAdDataTypeKeys = Arrays.asList(
            "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY",
            "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY");
    /**
     * The measured-power lookup searches this list. Order matters only on equal timestamps, where
     * the entry found first is kept because the newest-timestamp test uses a strict greater-than.
     */
    private static List<String> allAdDataTypeKeys = Arrays.asList(
            "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY",
            "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY",
            "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY",
            "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY",
            "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY"
    );


    /**
     * Each property has its own monitor, so readers and writers of different properties never
     * block each other. A lock covers only one get or set, so a read followed by a write in two
     * calls is not atomic.
     */
    private final Object mProximityUUIDStringLock = new Object();
    private final Object mMajorLock = new Object();
    private final Object mMinorLock = new Object();
    private final Object mBeaconLoudnessLock = new Object();
    private final Object mTargetSpeedLock = new Object();
    private final Object mModelNumberLock = new Object();
    private final Object mLatestFirmwareVersionLock = new Object();
    private final Object mFirmwareVersionLock = new Object();
    private final Object mVersionLock = new Object();
    private final Object mPeripheralIdentifierLock = new Object();
    private final Object mSyncStatusLock = new Object();
    private final Object mUpgradableOTALock = new Object();
    private final Object mPrivacyDurationLock = new Object();
    private final Object mLastKnownBatteryLevelLock = new Object();
    private final Object mFirstDiscoveredAtLock = new Object();
    private final Object mLastDiscoveredAtLock = new Object();
    private final Object mVerifiedAtLock = new Object();
    private final Object mNeedsToRediscoverAtLock = new Object();
    private final Object mVerificationStatusLock = new Object();
    private final Object mPendingVersionLock = new Object();
    private final Object mSequenceNumberChangedAtLock = new Object();
    private final Object mAdDataLock = new Object();
    private final Object mReassembledBlockDataLock = new Object();
    private final Object mPartialBlockDataLock = new Object();

    /**
     * These fields are volatile and are normally reached through their locked accessors.
     * needsToRediscoverPeripheral, downloadOTAFile and shouldUpdateVersionCrowdSourced (which
     * reads version) access some of them directly, and that access relies only on volatile
     * visibility.
     */
    protected volatile String proximityUUID;
    protected volatile Integer major;
    protected volatile Integer minor;
    protected volatile BCBeaconLoudness beaconLoudness;
    protected volatile BCTargetSpeed targetSpeed;
    protected volatile String modelNumber;
    protected volatile String latestFirmwareVersion;
    protected volatile String firmwareVersion;
    protected volatile String version;
    protected volatile String peripheralIdentifier;
    protected volatile BCBeacon.BCSyncStatus syncStatus;
    protected volatile boolean upgradableOTA;
    protected volatile Integer privacyDuration;
    protected volatile Integer lastKnownBatteryLevel;
    protected volatile Date firstDiscoveredAt;
    protected volatile Date lastDiscoveredAt;
    protected volatile Date verifiedAt;
    protected volatile Date needsToRediscoverAt;
    protected volatile BCBeacon.BCVerificationStatus verificationStatus;
    protected volatile String pendingVersion;
    protected volatile Date sequenceNumberChangedAt;

    /**
     * This maps an ad-data type key to that ad's field map, guarded by mAdDataLock. The
     * constructor does not assign it, so it must be set before setAdData, copyAdData or the remove
     * methods run, because they dereference it directly. getAdData and getAdDataForAdDataTypeKey
     * return live references.
     */
    protected volatile Map<String, Map<String, String>> mAdData;
    /**
     * reassembleBlockDataWithAdData appends one entry per completed block, each holding data,
     * identifier, type, encoding and a reassembly time in epoch ms. The readers copy this list
     * before iterating it.
     */
    protected volatile List<Map<String, String>> reassembledBlockData = new ArrayList<Map<String, String>>();
    /**
     * While a block is being collected, this holds the header fields of its first chunk and a
     * TreeMap from index string to chunk under BC_INDEXED_BLOCK_DATA_KEY. It is null when no block
     * is in progress.
     */
    protected volatile Map<String, Object> partialBlockData;


    private BCAvailabilityStatus mOpcodeControlAvailabilityStatus;
    private BCAvailabilityStatus mSphynxModeAvailabilityStatus;
    private BCAvailabilityStatus mVersionUpdateAvailabilityStatus;
    /**
     * While this is not BC_AVAILABILITY_STATUS_AVAILABLE, including while it is still null,
     * shouldUpgradeFirmware returns false at once.
     */
    private BCAvailabilityStatus mFirmwareUpgradeAvailabilityStatus;

    public BCBeaconUpdates() {}

    /**
     * Get the proximity UUID as a string
     *
     * @return Proximity UUID string
     */
    public String getProximityUUIDString() {
        synchronized (mProximityUUIDStringLock) {
            return proximityUUID;
        }
    }

    /**
     * Set the proximity UUID
     */
    public void setProximityUUIDString(String proximityUUIDString) {
        synchronized (mProximityUUIDStringLock) {
            this.proximityUUID = proximityUUIDString;
        }
    }

    /**
     * Upper-cases the stored UUID under its lock. Locale.US keeps the result the same on every
     * device locale, and a null UUID is left as null.
     */
    public void setProximityUUIDStringUpperCase() {
        synchronized (mProximityUUIDStringLock) {
            if (proximityUUID != null) {
                proximityUUID = proximityUUID.toUpperCase(Locale.US);
            }
        }
    }

    /**
     * Get major.
     *
     * @return Major
     */
    public Integer getMajor() {
        synchronized (mMajorLock) {
            return major;
        }
    }

    /**
     * Set major
     *
     * @param major Major
     */
    public void setMajor(Integer major) {
        synchronized (mMajorLock) {
            this.major = major;
        }
    }

    /**
     * Get minor.
     *
     * @return Minor
     */
    public Integer getMinor() {
        synchronized (mMinorLock) {
            return minor;
        }
    }

    /**
     * Set minor
     *
     * @param minor Minor
     */
    public void setMinor(Integer minor) {
        synchronized (mMinorLock) {
            this.minor = minor;
        }
    }


    /**
     * Get detection loudness
     *
     * @return Detection loudness
     */
    public BCBeaconLoudness getBeaconLoudness() {
        synchronized (mBeaconLoudnessLock) {
            return beaconLoudness;
        }
    }

    /**
     * Set detection loudness
     */
    public void setBeaconLoudness(BCBeaconLoudness beaconLoudness) {
        synchronized (mBeaconLoudnessLock) {
            this.beaconLoudness = beaconLoudness;
        }
    }

    /**
     * Get target speed
     *
     * @return Target speed
     */
    public BCTargetSpeed getTargetSpeed() {
        synchronized (mTargetSpeedLock) {
            return targetSpeed;
        }
    }

    /**
     * Set target speed
     *
     * @param targetSpeed Target speed
     */
    public void setTargetSpeed(BCTargetSpeed targetSpeed) {
        synchronized (mTargetSpeedLock) {
            this.targetSpeed = targetSpeed;
        }
    }

    /**
     * Get model number
     *
     * @return Model number
     */
    public String getModelNumber() {
        synchronized (mModelNumberLock) {
            return modelNumber;
        }
    }

    public void setModelNumber(String modelNumber) {
        synchronized (mModelNumberLock) {
            this.modelNumber = modelNumber;
        }
    }

    /**
     * Get latest firmware version
     *
     * @return A string with the latest firmware version
     */
    public String getLatestFirmwareVersion() {
        synchronized (mLatestFirmwareVersionLock) {
            return latestFirmwareVersion;
        }
    }

    public void setLatestFirmwareVersion(String latestFirmwareVersion) {
        synchronized (mLatestFirmwareVersionLock) {
            this.latestFirmwareVersion = latestFirmwareVersion;
        }
    }

    /**
     * Get firmware version
     *
     * @return A string with the current firmware version
     */
    public String getFirmwareVersion() {
        synchronized (mFirmwareVersionLock) {
            return firmwareVersion;
        }
    }

    public void setFirmwareVersion(String firmwareVersion) {
        synchronized (mFirmwareVersionLock) {
            this.firmwareVersion = firmwareVersion;
        }
    }

    /**
     * Get version
     *
     * @return A string with the current version
     */
    public String getVersion() {
        synchronized (mVersionLock) {
            return version;
        }
    }

    public void setVersion(String version) {
        synchronized (mVersionLock) {
            this.version = version;
        }
    }

    /**
     * Get peripheral identifier
     *
     * @return	A string with the peripheral identifier
     */
    public String getPeripheralIdentifier()
    {
        synchronized (mPeripheralIdentifierLock) {
            return peripheralIdentifier;
        }
    }

    public void setPeripheralIdentifier(String peripheralIdentifier) {
        synchronized (mPeripheralIdentifierLock) {
            this.peripheralIdentifier = peripheralIdentifier;
        }
    }

    /**
     * Get sync status
     *
     * @return Sync status
     */
    public BCBeacon.BCSyncStatus getSyncStatus() {
        synchronized (mSyncStatusLock) {
            return syncStatus;
        }
    }

    public void setSyncStatus(BCBeacon.BCSyncStatus syncStatus) {
        synchronized (mSyncStatusLock) {
            this.syncStatus = syncStatus;
        }
    }

    /**
     * Get upgradable OTA
     *
     * @return Boolean indicating whether the beacon firmware is able to be upgraded
     */
    public boolean getUpgradableOTA() {
        synchronized (mUpgradableOTALock) {
            return upgradableOTA;
        }
    }

    public void setUpgradableOTA(boolean upgradableOTA) {
        synchronized (mUpgradableOTALock) {
            this.upgradableOTA = upgradableOTA;
        }
    }

    /**
     * Get privacy duration
     *
     * @return Privacy duration
     */
    public Integer getPrivacyDuration() {
        synchronized (mPrivacyDurationLock) {
            return privacyDuration;
        }
    }

    public void setPrivacyDuration(Integer privacyDuration) {
        synchronized (mPrivacyDurationLock) {
            this.privacyDuration = privacyDuration;
        }
    }

    /**
     * Get last known battery level.
     *
     * @return Last known battery level
     */
    public Integer getLastKnownBatteryLevel() {
        synchronized (mLastKnownBatteryLevelLock) {
            return lastKnownBatteryLevel;
        }
    }

    public void setLastKnownBatteryLevel(Integer lastKnownBatteryLevel) {
        synchronized (mLastKnownBatteryLevelLock) {
            this.lastKnownBatteryLevel = lastKnownBatteryLevel;
        }
    }

    /**
     * Get First Discovered At date.
     *
     * @return Date object
     */
    public Date getFirstDiscoveredAt() {
        synchronized (mFirstDiscoveredAtLock) {
            return firstDiscoveredAt;
        }
    }

    public void setFirstDiscoveredAt(Date firstDiscoveredAt) {
        synchronized (mFirstDiscoveredAtLock) {
            this.firstDiscoveredAt = firstDiscoveredAt;
        }
    }

    /**
     * Get Last Discovered At date.
     *
     * @return Date object
     */
    public Date getLastDiscoveredAt() {
        synchronized (mLastDiscoveredAtLock) {
            return lastDiscoveredAt;
        }
    }

    public void setLastDiscoveredAt(Date lastDiscoveredAt) {
        synchronized (mLastDiscoveredAtLock) {
            this.lastDiscoveredAt = lastDiscoveredAt;
        }
    }

    public Date getVerifiedAt() {
        synchronized (mVerifiedAtLock) {
            return verifiedAt;
        }
    }

    public void setVerifiedAt(Date verifiedAt) {
        synchronized (mVerifiedAtLock) {
            this.verifiedAt = verifiedAt;
        }
    }

    public Date getNeedsToRediscoverAt() {
        synchronized (mNeedsToRediscoverAtLock) {
            return needsToRediscoverAt;
        }
    }

    public void setNeedsToRediscoverAt(Date needsToRediscoverAt) {
        synchronized (mNeedsToRediscoverAtLock) {
            this.needsToRediscoverAt = needsToRediscoverAt;
        }
    }

    /**
     * Returns true when no rediscover time is set, or when more than 6000 ms have passed since it
     * was set, and clears the mark in that second case. For example, with a mark set at time t, a
     * call at t+4 s returns false and a call at t+7 s returns true and clears the mark.
     */
    public boolean canRediscover() {
        synchronized (mNeedsToRediscoverAtLock) {
            if (this.needsToRediscoverAt == null) {
                return true;
            }

            long delta = System.currentTimeMillis() - this.needsToRediscoverAt.getTime();
            // forcing to discover failed Beacons each 6 seconds
            if (delta > 6 * 1000) {
                this.needsToRediscoverAt = null;
                return true;
            }
        }
        return false;
    }

    public BCBeacon.BCVerificationStatus getVerificationStatus() {
        synchronized (mVerificationStatusLock) {
            return verificationStatus;
        }
    }

    public void setVerificationStatus(BCBeacon.BCVerificationStatus verificationStatus) {
        synchronized (mVerificationStatusLock) {
            this.verificationStatus = verificationStatus;
        }
    }

    public String getPendingVersion() {
        synchronized (mPendingVersionLock) {
            return pendingVersion;
        }
    }

    public void setPendingVersion(String pendingVersion) {
        synchronized (mPendingVersionLock) {
            this.pendingVersion = pendingVersion;
        }
    }

    public Date getSequenceNumberChangedAt() {
        synchronized (mSequenceNumberChangedAtLock) {
            return sequenceNumberChangedAt;
        }
    }

    public void setSequenceNumberChangedAt(Date sequenceNumberChangedAt) {
        synchronized (mSequenceNumberChangedAtLock) {
            this.sequenceNumberChangedAt = sequenceNumberChangedAt;
        }
    }

    public Map<String, Map<String, String>> getAdData() {
        synchronized (mAdDataLock) {
            return mAdData;
        }
    }

    public List<Map<String, String>> getReassembledBlockData() {
        synchronized (mReassembledBlockDataLock) {
            return reassembledBlockData;
        }
    }

    public void setReassembledBlockData(List<Map<String, String>> reassembledBlockData) {
        synchronized (mReassembledBlockDataLock) {
            this.reassembledBlockData = reassembledBlockData;
        }
    }

    public Map<String, Object> getPartialBlockData() {
        synchronized (mPartialBlockDataLock) {
            return partialBlockData;
        }
    }

    public void setPartialBlockData (Map<String, Object> partialBlockData) {
        synchronized (mPartialBlockDataLock) {
            this.partialBlockData = partialBlockData;
        }
    }

    /**
     * needsToRediscoverPeripheral clears firstDiscoveredAt, so this turns false again until a new
     * discovery time is set.
     */
    public boolean isDiscovered() {
        return getFirstDiscoveredAt() != null;
    }

    /**
     * Battery level is read only from the types in valtenorAdDataTypeKeys. Measured power below
     * also searches the Apple iBeacon type, so a newer plain iBeacon ad can supply that value.
     */
    public Integer getBatteryLevelFromBCAdData() {
        return getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_BATTERY_LEVEL_KEY);
    }

    public Integer getMeasuredPowerAt1MeterFromAdData() {
        return getIntegerFromLatestAdDataForKey(BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY, allAdDataTypeKeys);
    }

    public String getBluetoothAddressFromValteNorAdData() {
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY);
    }

    public String getFirmwareVersionFromValteNorAdData() {
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);
    }

    /**
     * Returns false when the newest ad reports no firmware or firmware older than 0.3.0. Otherwise
     * the version check runs first and the firmware check runs only if the version check returns
     * false.
     */
    public boolean shouldUpdate() {
        Logger.Printer.debug(TAG, "Beacon.shouldUpdate()??");

        if (!isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_030)) {
            return false;
        }

        return shouldUpdateVersionCrowdSourced(false) || shouldUpgradeFirmware();
    }

    /**
     * The checks run in a fixed order: availability, then pending version, then the crowd-sourced
     * version number when the ad firmware is at least 0.2.0, and then the legacy field-by-field
     * comparison. The legacy comparison is skipped when checkingRecursively is true. Any return
     * true ends the method.
     */
    public boolean shouldUpdateVersionCrowdSourced(boolean checkingRecursively) {
        if (getVersionUpdateAvailabilityStatus() != BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {
            return false;
        }

        if (getPendingVersion() != null) {
            return true;
        } else if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_020)) {
            String adVersionStr = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_VERSION_KEY);

            try {
                // Both versions are compared as doubles, so "3" and "3.0" count as equal while "2"
                // and "3" return true. A null or non-numeric value throws, is logged, and the
                // method falls through to return false.
                double storedVersion = Double.parseDouble(version);
                double adVersion = Double.parseDouble(adVersionStr);
                if (storedVersion != adVersion) {
                    return true;
                }
            } catch (Exception e) {
                Logger.Printer.debug(TAG, "shouldUpdateVersionCrowdSourced-fw020: %s", e);
            }
        } else if (!checkingRecursively) {
            // A ValteNor ad type other than iBeacon 2, including an unknown type, counts as
            // needing an update.
            if (getAdDataTypeFromValteNorAdData() != BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2) {
                return true;
            }

            // Each field comparison is skipped when either the ad value or the stored value is
            // null, so a missing field never causes an update. The UUID comparison ignores case.
            if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_011)) {
                Integer major = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_MAJOR_KEY);
                if (major != null && getMajor() != null && getMajor().intValue() != major.intValue()) {
                    return true;
                }

                Integer minor = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_MINOR_KEY);
                if (minor != null && getMinor() != null && getMinor().intValue() != minor.intValue()) {
                    return true;
                }

                String proximityUUID = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_PROXIMITY_UUID_STRING_KEY);
                if (proximityUUID != null && getProximityUUIDString() != null && !getProximityUUIDString().equalsIgnoreCase(proximityUUID)) {
                    return true;
                }
            }

            // Loudness is compared through getLevel and target speed through getMilliseconds
            // against the integers in the ad. These two checks apply to every firmware that
            // reaches this branch, whatever the 0.1.1 gate decides.
            Integer beaconLoudnessLevel = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY);
            if (beaconLoudnessLevel != null && getBeaconLoudness() != null && getBeaconLoudness().getLevel() != beaconLoudnessLevel.intValue()) {
                return true;
            }

            Integer targetSpeedMilliseconds = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY);
            if (targetSpeedMilliseconds != null && getTargetSpeed() != null && getTargetSpeed().getMilliseconds() != targetSpeedMilliseconds.intValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Traces: with latest 0.6.2 and ad 0.6.0 the versions differ, so it returns true. When latest
     * equals the ad firmware, a blank stored firmware with no pending version returns true. A
     * stored firmware that differs from latest with no pending version also returns true. Any
     * pending version returns false. The string comparisons ignore case.
     */
    private boolean shouldUpgradeFirmware() {
        if (mFirmwareUpgradeAvailabilityStatus != BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {
            return false;
        }

        if (StringUtils.isBlank(getLatestFirmwareVersion())) {
            return false;
        }

        String adFirmwareVersion = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);
        if (StringUtils.isBlank(adFirmwareVersion)) {
            return false;
        }

        if (!getLatestFirmwareVersion().equalsIgnoreCase(adFirmwareVersion)) {
            return true;
        }

        if (!StringUtils.isBlank(getFirmwareVersion()) || getPendingVersion() != null) {
            if (!getLatestFirmwareVersion().equalsIgnoreCase(getFirmwareVersion()) && getPendingVersion() == null) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * These four helpers return false whenever the newest ad has no firmware field. As a result,
     * "greater or equal" and "less than" can both be false for the same argument.
     */
    public boolean isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(String firmwareVersion) {
        String firmwareVersionFromAdData = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

        return (firmwareVersionFromAdData != null &&
                StringUtils.compareVersions(firmwareVersionFromAdData, firmwareVersion) >= 0);
    }

    public boolean isFirmwareVersionFromAdDataGreaterThanVersion(String firmwareVersion) {
        String firmwareVersionFromAdData = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

        return (firmwareVersionFromAdData != null &&
                StringUtils.compareVersions(firmwareVersionFromAdData, firmwareVersion) > 0);
    }

    public boolean isFirmwareVersionFromAdDataLessThanOrEqualVersion(String firmwareVersion) {
        String firmwareVersionFromAdData = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

        return (firmwareVersionFromAdData != null &&
                StringUtils.compareVersions(firmwareVersionFromAdData, firmwareVersion) <= 0);
    }

    public boolean isFirmwareVersionFromAdDataLessThanVersion(String firmwareVersion) {
        String firmwareVersionFromAdData = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

        return (firmwareVersionFromAdData != null &&
                StringUtils.compareVersions(firmwareVersionFromAdData, firmwareVersion) < 0);
    }

    /**
     * Returns NOT_DETERMINED until the beacon is discovered and its sync status is SYNCED. After
     * that it returns AVAILABLE when the ad firmware is at least 0.0.2, and NOT_AVAILABLE
     * otherwise, which includes an ad with no firmware field.
     */
    public BCAvailabilityStatus getVersionUpdateAvailabilityStatus() {
        if (!isDiscovered() || getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        }

        if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_002)) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
    }


    /**
     * The callback is stored in mBeaconCallback, but the request runs with mOperationCallback.
     * With model BC010 and latest 0.6.2 the path is "beaconModels/BC010/firmware/0.6.2". An empty
     * latest version sends an error to the callback instead.
     */
    public void downloadOTAFile(Double timeout, BCBeaconCallback callback) {
        this.mBeaconCallback = callback;

        if (timeout != null) {
            timeout = 0.0;
        }

        if (getLatestFirmwareVersion().length() > 0) {
            String urlPropertyPath = "beaconModels/" + modelNumber + "/firmware/" + latestFirmwareVersion;

            // Create the API request
            ApiRequest operationDownloadOTAFile = new ApiRequest();
            operationDownloadOTAFile.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE);
            operationDownloadOTAFile.setIdentifier(urlPropertyPath);
            operationDownloadOTAFile.execute(mOperationCallback);
        } else {
            this.mBeaconCallback.onDidFailWithError(getErrorWithDescription("Firmware version missing."));
        }
    }

    /**
     * Download a specific OTA Download version.
     *
     * @param version   Firmware version
     * @param status    Status passed with the request
     * @param delegate  Callback delegate to receive updates for this request
     */
    public void downloadOTAVersion(String version, String status, Object delegate) {
        // A null status becomes an empty string, and Uri.encode escapes it for the query string. A
        // delegate that is null or not an OperationCallback means no request is sent and nothing
        // is reported.
        if (status == null) {
            status = "";
        }

        if (delegate != null) {
            if (delegate instanceof OperationCallback) {
                String url = String.format("beacons/%s/firmware/%s/ota?status=%s", getBeaconID(), version, Uri.encode(status));
                OtaVersionRequest operationPostDownloadVersion = new OtaVersionRequest();
                operationPostDownloadVersion.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE);
                operationPostDownloadVersion.setIdentifier(url);
                operationPostDownloadVersion.execute((OperationCallback) delegate);
            }
        }
    }

    /**
     * Download a specific HEX Download version.
     *
     * @param version   Firmware version
     * @param status    Status passed with the request
     * @param delegate  Callback delegate to receive updates for this request
     */
    public void downloadHEXVersion(String version, String status, Object delegate) {

        if (delegate != null) {
            if (delegate instanceof OperationCallback) {
                // Unlike downloadOTAVersion, the status goes into the query string as given and is
                // not passed through Uri.encode.
                String url = String.format("beacons/%s/firmware/%s/hex?status=%s", getBeaconID(), version, status);
                OtaVersionRequest operationPostDownloadVersion = new OtaVersionRequest();
                operationPostDownloadVersion.setHexDownload(true);
                operationPostDownloadVersion.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE);
                operationPostDownloadVersion.setIdentifier(url);
                operationPostDownloadVersion.execute((OperationCallback) delegate);
            }
        }
    }

    /**
     * Download Future Settings
     *
     * @param version   Firmware version
     * @param status    Status passed with the request
     * @param delegate  Callback delegate to receive updates for this request
     */
    public void downloadFutureSettings(String version, String status, Object delegate) {
        // All three arguments are required, and the method returns silently if any is null.
        // Firmware version and status travel as request parameters, not in the URL, which always
        // asks for the latest version's future settings.
        if (version == null || status == null || delegate == null) {
            return;
        }

        if (delegate != null) {
            if (delegate instanceof OperationCallback) {
                String url = String.format("beacons/%s/versions/latest/futuresettings", getBeaconID());
                Map<String, String> params = new HashMap<String, String>();
                params.put("firmwareVersion", version);
                params.put("status", status);
                ApiRequest futureSettingsRequest = new ApiRequest();
                futureSettingsRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS);
                futureSettingsRequest.setParameters(params);
                futureSettingsRequest.setIdentifier(url);
                futureSettingsRequest.execute((OperationCallback) delegate);
            }
        }
    }

    /**
     * Builds an error with code -1 that carries the description both as its message and in
     * userInfo under a fixed key.
     */
    public BCError getErrorWithDescription(String description) {
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("com.valtenor.BCBeacon+Updates", description);

        return new BCError(-1, description, userInfo);
    }

    /**
     * Resets discovery and verification so that isDiscovered returns false and the next ad is
     * verified again from NOT_VERIFIED. Setting the rediscover time makes canRediscover return
     * false for the next 6 seconds. Only that last field goes through its locked setter.
     */
    public void needsToRediscoverPeripheral() {
        this.peripheralIdentifier = null;
        this.firstDiscoveredAt = null;
        this.lastDiscoveredAt = null;
        this.removeAllAdData();
        this.verifiedAt = null;
        this.verificationStatus = BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
        this.setNeedsToRediscoverAt(new Date());
        Logger.Printer.debug(TAG, "Beacon.needsToRediscoverPeripheral()!");
    }

    /**
     * Each inner map is cleared before the outer map, so a caller still holding a map from
     * getAdDataForAdDataTypeKey sees it empty as well.
     */
    public void removeAllAdData() {
        synchronized (mAdDataLock) {
            for (Map<String, String> eachAdData : mAdData.values()) {
                eachAdData.clear();
            }
            mAdData.clear();
        }
    }

    /**
     * After this runs, the next secure ad finds no previous sequence number in updatedToAdData.
     * The same-number and jump checks are then skipped for that one ad.
     */
    public void removeSequenceNumberFromAdData() {
        synchronized (mAdDataLock) {
            Map<String, String> secureModeAdData = mAdData.get(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY);

            if (secureModeAdData != null) {
                secureModeAdData.remove(BC_AD_DATA_SEQUENCE_NUMBER_KEY);
            }
        }
    }

    public void removeAdDataForAdDataTypeKey(String adDataTypeKey) {
        synchronized (mAdDataLock) {
            mAdData.remove(adDataTypeKey);
        }
    }

    public Map<String, String> getAdDataForAdDataTypeKey(String adDataTypeKey) {
        synchronized (mAdDataLock) {
            return mAdData.get(adDataTypeKey);
        }
    }

    /**
     * Block-data reassembly runs first and outside mAdDataLock. An exception from it leaves the ad
     * unstored. The map is stored as a copy, so later changes by the caller do not reach mAdData,
     * and the replaced map is handed to updatedToAdData as the previous ad.
     */
    public void setAdData(Map<String, String> adData, String adDataTypeKey) {
        if (BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY.equals(adDataTypeKey)) {
            reassembleBlockDataWithAdData(adData);
        }

        synchronized (mAdDataLock) {
            Map<String, String> previousAdData = this.mAdData.get(adDataTypeKey);
            this.mAdData.put(adDataTypeKey, new HashMap<String, String>(adData));
            updatedToAdData(adData, previousAdData, adDataTypeKey);
        }
    }

    /**
     * Example with count "3": chunks "0", "1" and "2" arrive. The third raises the index map to 3
     * entries, which is at least 3, so the chunks are joined, one record is appended, and the
     * partial is cleared. A chunk with a different identifier restarts collection and drops
     * earlier chunks. A repeated index overwrites its entry and does not add to the count.
     */
    private void reassembleBlockDataWithAdData(Map<String, String> adData) {
        String index = adData.get(BC_BLOCK_DATA_INDEX_KEY);
        String count = adData.get(BC_BLOCK_DATA_COUNT_KEY);
        String identifier = adData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
        String type = adData.get(BC_BLOCK_DATA_TYPE_KEY);
        String encoding = adData.get(BC_BLOCK_DATA_ENCODING_KEY);

        Map<String, String> lastReassembledBlockData = null;
        if (reassembledBlockData != null && reassembledBlockData.size() > 0) {
            lastReassembledBlockData = reassembledBlockData.get(reassembledBlockData.size() - 1);
        }

        // Drop the ad data if we've already reassembled this block
        if (lastReassembledBlockData != null) {
            // Only the most recent reassembled block is checked, so chunks of that block that keep
            // arriving after completion are ignored. An older identifier that returns later is
            // collected again.
            String lastIdentifier = lastReassembledBlockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
            if (lastIdentifier != null && lastIdentifier.equals(identifier)) {
                return;
            }
        }

        Logger.Printer.debug(TAG, "%d of %d block(s) for data id %s", index, count, identifier);

        // The first chunk of a block is stored by makePartialBlockDataWithAdData itself. Only
        // later chunks with the same identifier go through the put below.
        if (this.partialBlockData == null) {
            setPartialBlockData(makePartialBlockDataWithAdData(adData));
        } else {
            String partialBlockDataIdentifier = (String)partialBlockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
            if (partialBlockDataIdentifier != null && partialBlockDataIdentifier.equals(identifier)) {
                Map<String, String> indexedBlockData = (Map<String, String>)partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);
                if (indexedBlockData != null) {
                    indexedBlockData.put(index, adData.get(BC_BLOCK_DATA_KEY));
                }
            } else {
                setPartialBlockData(makePartialBlockDataWithAdData(adData));
            }
        }

        // The completion test uses the count from the current chunk, not the one saved in the
        // partial map. A non-numeric count throws NumberFormatException out of setAdData.
        Map<String, String> indexedBlockData = (Map<String, String>)partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);
        if (count != null && indexedBlockData != null) {
            int blocks = Integer.parseInt(count);
            if (indexedBlockData.size() >= blocks) {
                StringBuilder rawData = new StringBuilder();
                Set<String> indexKeys = indexedBlockData.keySet();
                // The pieces are joined in the TreeMap's key order, which compares the index
                // strings by length first, so numeric indices sort in numeric order.
                for (String indexKey: indexKeys) {
                    String indexPart = indexedBlockData.get(indexKey);
                    rawData.append(indexPart);
                }

                Logger.Printer.debug(TAG, "block data: " + rawData.toString() + ", id: " + identifier);
                Map<String, String> newReassembledBlockData = new HashMap<>();
                newReassembledBlockData.put(BC_BLOCK_DATA_KEY, rawData.toString());
                newReassembledBlockData.put(BC_BLOCK_DATA_IDENTIFIER_KEY, identifier);
                newReassembledBlockData.put(BC_BLOCK_DATA_TYPE_KEY, type);
                newReassembledBlockData.put(BC_BLOCK_DATA_ENCODING_KEY, encoding);
                newReassembledBlockData.put(BC_BLOCK_DATA_REASSEMBLED_AT_KEY, String.valueOf(System.currentTimeMillis()));
                reassembledBlockData.add(newReassembledBlockData);

                // This is set directly rather than through setPartialBlockData, so it does not
                // take mPartialBlockDataLock.
                partialBlockData = null;
            }
        }
    }

    /**
     * The header fields are copied from the first chunk only. Later chunks of the same identifier
     * contribute just their index and data.
     */
    private Map<String, Object> makePartialBlockDataWithAdData(Map<String, String> adData) {
        Map<String, Object> partial = new HashMap<>();
        partial.put(BC_BLOCK_DATA_IDENTIFIER_KEY, adData.get(BC_BLOCK_DATA_IDENTIFIER_KEY));
        partial.put(BC_BLOCK_DATA_TYPE_KEY, adData.get(BC_BLOCK_DATA_TYPE_KEY));
        partial.put(BC_BLOCK_DATA_ENCODING_KEY, adData.get(BC_BLOCK_DATA_ENCODING_KEY));
        partial.put(BC_BLOCK_DATA_COUNT_KEY, adData.get(BC_BLOCK_DATA_COUNT_KEY));

        // Ordering by length and then by text puts "9" before "10" and "10" before "11", whereas
        // plain string order would put "10" first.
        Map<String, String> indexedBlockData = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
            }
        });
        indexedBlockData.put(adData.get(BC_BLOCK_DATA_INDEX_KEY), adData.get(BC_BLOCK_DATA_KEY));

        partial.put(BC_INDEXED_BLOCK_DATA_KEY, indexedBlockData);

        return partial;
    }

    /**
     * Filters a snapshot copy, so appends made while it runs are not seen and cannot disturb the
     * iteration. Entries with a null type are skipped. A non-numeric type throws
     * NumberFormatException. For example, type "15" matches BC_BLOCK_DATA_TEMP_IN_CELCIUS.
     */
    public List<Map<String, String>> reassembledBlockDataWithDataType(BCBlockDataType blockDataType) {
        List<Map<String, String>> blockDataWithDataType = new ArrayList<>();
        List<Map<String, String>> reassembledBlockDataCopy = new ArrayList<>(reassembledBlockData);
        for (Map<String, String> blockData: reassembledBlockDataCopy) {
            String blockDataTypeString = blockData.get(BC_BLOCK_DATA_TYPE_KEY);

            if (blockDataTypeString != null) {
                int blockDataTypeInt = Integer.parseInt(blockDataTypeString);
                if (blockDataTypeInt == blockDataType.getValue()) {
                    blockDataWithDataType.add(blockData);
                }
            }
        }

        return blockDataWithDataType;
    }

    /**
     * Scans the snapshot from the end, so it returns the most recently reassembled block of that
     * type, or null when there is none.
     */
    public Map<String, String> lastReassembledBlockDataWithDataType(BCBlockDataType blockDataType) {
        List<Map<String, String>> reassembledBlockDataCopy = new ArrayList<>(reassembledBlockData);
        for (int i = reassembledBlockDataCopy.size() - 1; i >= 0; i--) {
            Map<String, String> blockData = reassembledBlockDataCopy.get(i);
            String blockDataTypeString = blockData.get(BC_BLOCK_DATA_TYPE_KEY);

            if (blockDataTypeString != null) {
                int blockDataTypeInt = Integer.parseInt(blockDataTypeString);
                if (blockDataTypeInt == blockDataType.getValue()) {
                    return blockData;
                }
            }
        }

        return null;
    }

    /**
     * Merges the given maps into mAdData, copying each inner map. Types absent from the argument
     * keep their current data. updatedToAdData is not called, so verification is not re-checked
     * for copied data.
     */
    public void copyAdData(Map<String, Map<String, String>> adData) {
        synchronized (mAdDataLock) {
            Set<String> keys = adData.keySet();
            for (String key: keys) {
                Map<String, String> adDataWithType = adData.get(key);
                Map<String, String> newAdDataWithType = new HashMap<String, String>(adDataWithType);
                this.mAdData.put(key, newAdDataWithType);
            }
        }
    }

    /**
     * The comparison ignores case. This set includes Sphynx but not new-born, unlike the list used
     * for the latest ValteNor ad-data lookups.
     */
    public boolean isValteNorAdDataTypeKey(String adDataTypeKey) {
        return BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY.equalsIgnoreCase(adDataTypeKey) ||
                BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY.equalsIgnoreCase(adDataTypeKey) ||
                BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY.equalsIgnoreCase(adDataTypeKey);
    }

    /**
     * Update the verification status based on the new Ad data
     *
     * @param adData            New Ad data
     * @param previousAdData    Previous Ad data
     * @param adDataTypeKey     Ad data type key
     */
    public void updatedToAdData(Map<String, String> adData, Map<String, String> previousAdData, String adDataTypeKey) {
        // Only ValteNor iBeacon, secure and Sphynx keys drive verification. New-born, block,
        // Eddystone and Apple ads leave the status unchanged.
        if (!isValteNorAdDataTypeKey(adDataTypeKey)) {
            return;
        }

        // A missing or non-numeric previous sequence number leaves this null, which later skips
        // the same-number and jump checks.
        Integer previousSequenceNumber = null;
        if (previousAdData != null && previousAdData.get(BC_AD_DATA_SEQUENCE_NUMBER_KEY) != null) {
            try {
                previousSequenceNumber = Integer.parseInt(previousAdData.get(BC_AD_DATA_SEQUENCE_NUMBER_KEY));
            } catch (NumberFormatException e) {
                Logger.Printer.debug(TAG, "position 3:%s", e.toString());
            }
        }

        // This status snapshot is taken once, and the branches below compare against it rather
        // than against any status set during this call.
        BCBeacon.BCVerificationStatus verificationStatus = getVerificationStatus();
        if (verificationStatus == BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK) {
            // We will not update the verification status or restore the sequence number changed at date
            return;
        }

        // A null ad clears the change timer, so the next secure ad starts a new 305-second window.
        if (adData == null) {
            setSequenceNumberChangedAt(null);
            return;
        }

        String bcType = adData.get(BC_VALTENOR_AD_DATA_TYPE_KEY);
        // Ad data stored under a ValteNor key but lacking its own ValteNor type field is treated
        // as an attack.
        if (bcType == null) {
            setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
            setVerifiedAt(null);
            return;
        }

        Integer intType = null;
        try {
            intType = Integer.parseInt(bcType);
        } catch (NumberFormatException e) {
            Logger.Printer.debug(TAG, "position 4:%s", e.toString());
        }
        // Only the iBeacon 2/3/4 and secure 1/2 codes are handled below. Any other resolved type
        // leaves the status unchanged.
        BCBeaconAdType adDataType = BeaconAdTypeResolver.adTypeFromCode(intType.intValue());
        if (adDataType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2
                || adDataType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3
                || adDataType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4) {
            // Only a NOT_VERIFIED beacon changes here. A beacon that is already verified keeps its
            // status and time, and sequence numbers are never checked for these types.
            if (verificationStatus == BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                // The first time the beacon is verified it has to pass,
                // iBeacon versions should not cause a verification failure if the sequence number is missing.
                setVerificationStatus( BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD);
                setVerifiedAt(new Date());
            }
        } else if (adDataType == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1
                || adDataType == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2) {
            // If the beacon has ValteNor secure ad data but no sequence number, we detected an attack.
            String sequenceNumberString = adData.get(BC_AD_DATA_SEQUENCE_NUMBER_KEY);
            if (sequenceNumberString == null) {
                setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                setVerifiedAt(null);
                return;
            }

            // A non-numeric sequence number throws from here. setAdData has already stored the map
            // by then, so the ad is kept even though verification stops.
            Integer currentSequenceNumber = Integer.parseInt(sequenceNumberString);

            // The first secure ad starts the change timer, and later same-number ads are measured
            // from this time.
            if (getSequenceNumberChangedAt() == null) {
                setSequenceNumberChangedAt(new Date());
            }

            // The first secure ad verifies the beacon without any comparison. The sequence checks
            // apply only to later ads.
            if (verificationStatus == BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                // The first time the beacon is verified it has to pass, secure versions should not cause a
                // verification failure if the sequence number has not changed.
                setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD);
                setVerifiedAt(new Date());
            } else if (previousSequenceNumber != null) {
                // Example: after a change at time t, the same number at t+300 s is accepted, but
                // at t+306 s it exceeds 305,000 ms and marks an attack.
                if (currentSequenceNumber.intValue() == previousSequenceNumber.intValue()) {
                    long msSinceLastSequenceChange = System.currentTimeMillis() - getSequenceNumberChangedAt().getTime();
                    if (msSinceLastSequenceChange > BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS) {
                        setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                        setVerifiedAt(null);
                    }
                } else if (currentSequenceNumber.intValue() > previousSequenceNumber.intValue()) {
                    // The timer restarts before the size check, so it is refreshed even when the
                    // jump turns out too large. Example: 100 to 150 gives 50/32767, about 0.0015,
                    // which is accepted. 100 to 200 gives about 0.0031, which is an attack.
                    setSequenceNumberChangedAt(new Date());
                    float swing = (currentSequenceNumber.intValue() - previousSequenceNumber.floatValue())/(Short.MAX_VALUE);
                    if (swing > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) {
                        setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                        setVerifiedAt(null);
                    }
                } else {
                    // A lower number is treated as a wrap past Short.MAX_VALUE. Example: 32760 to
                    // 10 gives 1 - 32750/32767, about 0.0005, which is accepted. 200 to 100 gives
                    // about 0.997, which is an attack.
                    setSequenceNumberChangedAt(new Date());
                    float swing = 1 - ((previousSequenceNumber.floatValue() - currentSequenceNumber.floatValue())/(Short.MAX_VALUE));
                    if (swing > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) {
                        setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                        setVerifiedAt(null);
                    }
                }
            }
        }
    }

    /**
     * These three checks are true once a frame of that type has been stored and stay true until
     * the ad data is removed. isEddystone below ignores telemetry frames.
     */
    public boolean hasDiscoveredEddystoneURLFrame() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY) != null;
    }

    public boolean hasDiscoveredEddystoneUIDFrame() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY) != null;
    }

    public boolean hasDiscoveredEddystoneTelemetryFrame() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY) != null;
    }

    /**
     * This is true for either Apple or ValteNor iBeacon ad data.
     */
    public boolean isIBeacon() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_APPLE_IBEACON_KEY) != null
                || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY) != null;
    }

    public boolean isAppleIBeacon() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_APPLE_IBEACON_KEY) != null;
    }

    /**
     * isSecure and isNewBorn test only for stored ad data of that type, whatever its contents or
     * verification result.
     */
    public boolean isSecure() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY) != null;
    }

    public boolean isNewBorn() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY) != null;
    }

    public boolean isEddystone() {
        return hasDiscoveredEddystoneUIDFrame() || hasDiscoveredEddystoneURLFrame();
    }

    public boolean isEddystoneUID() {
        return hasDiscoveredEddystoneUIDFrame();
    }

    public boolean isEddystoneURL() {
        return hasDiscoveredEddystoneURLFrame();
    }

    /**
     * This is true when ad data of any ValteNor type, including block data, has been stored.
     */
    public boolean isBlueCat() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY) != null
                || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY) != null
                || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY) != null
                || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY) != null
                || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY) != null;
    }

    /**
     * The local name comes only from the types in valtenorAdDataTypeKeys, so a name carried only
     * in another type returns null.
     */
    public String getLocalName() {
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_LOCAL_NAME_KEY);
    }

    /**
     * Get an Ad data type from the latest of an Ad data key
     *
     * @param key               Ad data type key
     * @param adDataTypeKeys    The Ad data type keys
     * @return                  Returns the value of the Ad data key or null if it is absent.
     */
    public String getStringFromLatestAdDataForKey(String key, List<String> adDataTypeKeys) {
        // The nested getAdDataForAdDataTypeKey call takes mAdDataLock again, which works because
        // Java monitors are reentrant. A map whose timestamp is missing or not a long is logged
        // and skipped. The value comes from the newest map only, even when that map lacks the key.
        // For example, if the iBeacon ad at ts 1000 has the key and the secure ad at ts 2000 does
        // not, the result is null.
        synchronized (mAdDataLock) {
            String value = null;
            long latest = Long.MIN_VALUE;
            Map<String, String> latestAdData = null;
            for (String adDataTypeKey : adDataTypeKeys) {
                Map<String, String> adData = getAdDataForAdDataTypeKey(adDataTypeKey);
                if (adData == null) {
                    continue;
                }

                String timestampString = adData.get(BC_AD_DATA_TIMESTAMP_KEY);
                try {
                    long timestamp = Long.valueOf(timestampString);
                    if (latestAdData == null || timestamp > latest) {
                        latestAdData = adData;
                        latest = timestamp;
                    }
                } catch (NumberFormatException e) {
                    Logger.Printer.error(TAG, "timestamp is not a long value.");
                }
            }

            if (latestAdData != null) {
                value = latestAdData.get(key);
            }

            return value;
        }
    }

    /**
     * A missing key makes Integer.valueOf(null) throw NumberFormatException, just as non-numeric
     * text does. Both are logged, and the method returns null.
     */
    public Integer getIntegerFromLatestAdDataForKey(String key, List<String> adDataTypeKeys) {
        Integer value = null;
        try {
            String valueString = getStringFromLatestAdDataForKey(key, adDataTypeKeys);
            value = Integer.valueOf(valueString);
        } catch (NumberFormatException e) {
            Logger.Printer.error(TAG, "position 1: %s", e);
        }

        return value;
    }

    public String getStringFromLatestValteNorAdDataForKey(String key) {
        return getStringFromLatestAdDataForKey(key, valtenorAdDataTypeKeys);
    }

    /**
     * This behaves the same as the generic integer lookup, but searches only the
     * valtenorAdDataTypeKeys list.
     */
    public Integer getIntegerFromLatestValteNorAdDataForKey(String key) {
        Integer value = null;
        try {
            String valueString = getStringFromLatestValteNorAdDataForKey(key);
            value = Integer.valueOf(valueString);
        } catch (NumberFormatException e) {
            Logger.Printer.error(TAG, "position 5: %s", e);
        }

        return value;
    }

    public String getStringFromLatestIBeaconAdDataForKey(String key) {
        return getStringFromLatestAdDataForKey(key, ibeaconAdDataTypeKeys);
    }

    /**
     * This is the integer form of the iBeacon lookup. A missing or non-numeric value is logged and
     * yields null.
     */
    public Integer getIntegerFromLatestIBeaconAdDataForKey(String key) {
        Integer value = null;
        try {
            String valueString = getStringFromLatestIBeaconAdDataForKey(key);
            value = Integer.valueOf(valueString);
        } catch (NumberFormatException e) {
            Logger.Printer.error(TAG, "position 2: %s", e);
        }

        return value;
    }

    public BCBeaconAdType getAdDataTypeFromValteNorAdData() {
        // The method returns UNKNOWN when the latest ValteNor ad data has no numeric type field.
        BCBeaconAdType value = BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        // Because the integer lookup returns null for a missing or non-numeric code, this falls
        // back to the UNKNOWN value set above.
        Integer adDataType = getIntegerFromLatestValteNorAdDataForKey(BC_VALTENOR_AD_DATA_TYPE_KEY);
        if (adDataType != null) {
            value = BeaconAdTypeResolver.adTypeFromCode(adDataType.intValue());
        }
        return value;
    }

    /**
     * BCAvailabilityStatus
     */
    public enum BCAvailabilityStatus {
        /** Not determined */
        BC_AVAILABILITY_STATUS_NOT_DETERMINED("Not determined", 0),
        /** Not available */
        BC_AVAILABILITY_STATUS_NOT_AVAILABLE("Not available", 1),
        /** Available */
        BC_AVAILABILITY_STATUS_AVAILABLE("Available", 2);

        private String mDisplayName;
        /**
         * getValue gives the numeric code, 0 to 2, alongside the display name.
         */
        private int mValue;

        BCAvailabilityStatus(String displayName, int value){
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * BCBeaconAdType
     */
    public enum BCBeaconAdType {
        /** Unknown */
        BC_BEACON_AD_TYPE_UNKNOWN("Unknown", 0),
        /** Sphynx 1 */
        BC_BEACON_AD_TYPE_SPHYNX_1("Sphynx 1", 1),
        /** iBeacon 2 */
        BC_BEACON_AD_TYPE_IBEACON_2("iBeacon 2", 2),
        /** iBeacon 3 */
        BC_BEACON_AD_TYPE_IBEACON_3("iBeacon 3", 3),
        /** Secure mode 1 */
        BC_BEACON_AD_TYPE_SECURE_1("Secure 1", 4),
        /** iBeacon 4 */
        BC_BEACON_AD_TYPE_IBEACON_4("iBeacon 4", 5),
        /** Secure mode 2 */
        BC_BEACON_AD_TYPE_SECURE_2("Secure 2", 6),
        /** Data 1 */
        BC_BEACON_AD_TYPE_DATA_1("Data 1", 7),
        /** Data 2 */
        BC_BEACON_AD_TYPE_DATA_2("Data 2", 8),
        /** Encryped status **/
        BC_BEACON_AD_TYPE_ENCRYPED_STATUS("EncrpyedStatus", 9);

        private String mDisplayName;
        /**
         * These codes match the numbers stored under BC_VALTENOR_AD_DATA_TYPE_KEY. They do not
         * follow the order of the names: SECURE_1 is 4 and IBEACON_4 is 5, so code should compare
         * with getValue, not with names.
         */
        private int mValue;

        BCBeaconAdType(String displayName, int value){
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * BCBeaconEndpoint
     */
    public enum BCBeaconEndpoint {
        /** USB host */
        BC_BEACON_ENDPOINT_USB_HOST(0);

        /**
         * Only one endpoint exists, with value 0.
         */
        private int mValue  ;

        BCBeaconEndpoint(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Each flag is one bit, from 1<<0 to 1<<20, so all of them fit in an int. Flags combine with |
     * and are tested with &. For example, SECURE_MODE | IBEACON_MODE is 2 | 4 = 6, and (6 &
     * IBEACON_MODE.getValue()) != 0 holds.
     */
    public enum BCFeatureFlags {
        TRIPLE_KEY(1 << 0),
        SECURE_MODE(1 << 1),
        IBEACON_MODE(1 << 2),
        IBEACON_PLUS_SECURE_MODE(1 << 3),
        UID_MODE(1 << 4),
        URL_MODE(1 << 5),
        NEWBORN_MODE(1 << 6),
        TARGET_SPEED_CHANGEABLE(1 << 7),
        SETTINGS_UPDATE_BLE_FUTURE(1 << 8),
        STATUS_SUPPORTED(1 << 9),
        SETTINGS_UPDATE_BLE_LEGACY(1 << 10),
        SETTINGS_UPDATE_BLE_UNENCRYPTED(1 << 11),
        SETTINGS_UPDATE_BLE_AES128CMAC(1 << 12),
        FIRMWARE_UPDATE_BLE_LEGACY(1 << 13),
        FIRMWARE_UPDATE_BLE_UNENCRYPTED(1 << 14),
        FIRMWARE_UPDATE_BLE_AES128CMAC(1 << 15),
        BLE_REQUEST_SUPPORTED(1 << 16),
        IBEACON_PLUS_UID_MODE(1 << 17),
        TEMP(1 << 18),
        LOCAL_NAME_CHANGABLE(1 << 19),
        AD_SCHEMA(1 << 20);

        private int mValue;

        BCFeatureFlags(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Each type carries a byte code from 0 to 4 plus a display name string.
     */
    public enum BCBeaconSecurityType {
        NONE("BCBeaconSecurityTypeNone", (byte) 0),
        TWO_KEY("BCBeaconSecurityTypeTwoKey", (byte) 1),
        PASSCODE("BCBeaconSecurityTypePasscode", (byte) 2),
        TRIPLE_KEY("BCBeaconSecurityTypeTripleKey", (byte) 3),
        LEGACY("BCBeaconSecurityTypeLegacy", (byte) 4);

        private String mDisplayName;
        private byte mValue ;

        BCBeaconSecurityType(String displayName, byte value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public byte getValue() {
            return mValue;
        }
    }

    /**
     * This enum has no explicit codes, so only its names and ordinals identify the values.
     */
    public enum BCBeaconIdentifierType {
        UNKNONW,
        SERIAL_NUMBER,
        BLUETOOTH_ADDRESS,
        BEACON_ID,
        IBEACON_KEY,
        EDDYSTONE_UID
    }

    /**
     * These are the numeric codes for the encoding field of block data. That field is kept as a
     * string in reassembled entries and is not parsed by the methods above.
     */
    public enum BCBlockDataEncoding {
        BC_BLOCK_DATA_ENCODING_NONE(0),
        BC_BLOCK_DATA_ENCODING_UTF8(1),
        BC_BLOCK_DATA_ENCODING_JSON(2);

        private int mValue  ;

        BCBlockDataEncoding(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * reassembledBlockDataWithDataType and lastReassembledBlockDataWithDataType compare the parsed
     * type string against these values. For example, "15" selects BC_BLOCK_DATA_TEMP_IN_CELCIUS
     * and "0" selects BC_BLOCK_DATA_TYPE_CUSTOM.
     */
    public enum BCBlockDataType {
        BC_BLOCK_DATA_TYPE_CUSTOM(0),
        BC_BLOCK_DATA_TEMP_IN_CELCIUS(15);

        private int mValue  ;

        BCBlockDataType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
