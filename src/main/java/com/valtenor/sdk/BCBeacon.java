/*
 * Defines the beacon data model shared across the SDK as one Parcelable interface. Nested enums
 * pair each state, proximity, sync status and verification status with a fixed int code and
 * display text. Getters and a smaller set of setters expose a beacon's fields, and the API methods
 * return nothing, so their results arrive only through a BCBeaconCallback. The string constants at
 * the end name the keys for a settings update.
 */
package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.Date;
import java.util.Map;

/**
 * Beacon data model.
 */
public interface BCBeacon extends Parcelable {
    /**
     * Beacon interaction state
     */
    enum BCBeaconState {
        /**
         * Each state carries an explicit int code that matches its declaration order (0 to 2) and
         * a name string, so getValue stays fixed even if constants are reordered, unlike
         * ordinal().
         */
        BC_BEACON_STATE_UNKNOWN(0,"BCBeaconStateUnknown"),
        BC_BEACON_STATE_INSIDE(1, "BCBeaconStateInside"),
        BC_BEACON_STATE_OUTSIDE(2, "BCBeaconStateOutside");
        /**
         * Assigned only in the constructor, so each constant's code and name never change after
         * class loading.
         */
        private int mValue;
        private String mName;

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Enum constructors are implicitly private, so these three constants are the only
         * instances.
         */
        BCBeaconState(int value, String name) {
            this.mValue = value;
            this.mName = name;
        }
    }

    /**
     * Beacon interaction proximity (distance)
     */
    enum BCProximity {
        /**
         * Codes run from nearest (0) to farthest (2), with unknown placed last at 3, so a lower
         * code means closer only among the three known distances.
         */
        BC_PROXIMITY_IMMEDIATE ("Immediate", "IMD", 0),
        BC_PROXIMITY_NEAR ("Near", "NEAR", 1),
        BC_PROXIMITY_FAR ("Far", "FAR", 2),
        BC_PROXIMITY_UNKNOWN ("Unknown", "UNK", 3);

        /**
         * Every constant holds both a full and an abbreviated label, so either form is available
         * without a lookup table.
         */
        private String mDisplayName;
        private String mDisplayNameAbbreviated;
        private int mValue;

        /**
         * Picks the label by the flag: for BC_PROXIMITY_NEAR, true gives "NEAR" and false gives
         * "Near".
         */
        public String getDisplayName(boolean shortDisplay) {
            if (shortDisplay) {
                return mDisplayNameAbbreviated;
            } else {
                return mDisplayName;
            }
        }

        public int getValue() {
            return mValue;
        }

        BCProximity(String displayName, String displayNameAbbreviated, int value) {
            this.mDisplayName = displayName;
            this.mDisplayNameAbbreviated = displayNameAbbreviated;
            this.mValue = value;
        }
    }

    /**
     * Sync status
     */
    enum BCSyncStatus {
        /**
         * Codes 0 to 5 follow declaration order; getDisplayName returns the human-readable label,
         * such as "Access Synced" for code 2.
         */
        BC_SYNC_STATUS_NOT_SYNCED("Not synced", 0),
        BC_SYNC_STATUS_UNAUTHORIZED("Unauthorized", 1),
        BC_SYNC_STATUS_ACCESS_SYNCED("Access Synced", 2),
        BC_SYNC_STATUS_SYNCED("Synced", 3),
        BC_SYNC_STATUS_RESTORED("Restored", 4),
        BC_SYNC_STATUS_EXPIRED("Expired", 5);

        private String mDisplayName;
        private int mValue;

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }

        BCSyncStatus(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }
    }

    /**
     * Verification Status
     */
    enum BCVerificationStatus {
        /**
         * Codes 0 to 3 follow declaration order, with the two verified states at codes 2 and 3 and
         * the unverified and attack states below them.
         */
        BC_VERIFICATION_STATUS_NOT_VERIFIED("Not verified", 0),
        BC_VERIFICATION_STATUS_DETECTED_ATTACK("Detected attack", 1),
        BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD("Verified via valtenor iBeacon ad", 2),
        BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD("Verified via valtenor secure ad", 3);

        private String mDisplayName;
        private int mValue;

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }

        BCVerificationStatus(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }
    }

    /**
     * Getters and setters
     */
    String getSiteName();
    /**
     * Several getters below return boxed Integer, Double or object types, which allow null, so
     * unboxing a result straight into a primitive can throw NullPointerException when an
     * implementation returns null.
     */
    String getSiteID();
    String getBluetoothAddress();
    BCCustomValue[] getCustomValues();
    String getTeamID();
    BCCategory[] getCategories();
    String getUptime();
    String getLatestFirmwareVersion();
    String getFirmwareVersion();
    String getMessage();
    String getWireframeURLString();
    String getSerialNumber();
    String getModelNumber();
    BCMapPoint getMapPoint();
    BCSite getSite();
    BCBeaconMode getBeaconMode();
    /**
     * Returns the same BCBeaconMode type as getBeaconMode, so callers must choose between the two
     * getters explicitly.
     */
    BCBeaconMode getBeaconModeFromValteNorAdData();
    BCProximity getProximity();
    BCTargetSpeed getTargetSpeed();
    BCBeaconLoudness getBeaconLoudness();
    /**
     * This getter and getLastKnownBatteryLevel both return a nullable Integer, which lets either
     * report no value separately from a level of zero.
     */
    Integer getBatteryLevelFromBCAdData();
    BCVerificationStatus getVerificationStatus();
    Integer getLastKnownBatteryLevel();
    BCBeaconRegion getBeaconRegion();
    BCEddystone getEddystone();
    Integer getRSSI();
    Double getAccuracy();

    /**
     * Only some properties have setters; the rest can be read through this interface but not
     * changed.
     */
    void setEddystone(BCEddystone eddystone);
    Integer getMeasuredPowerAt1Meter();

    Integer getPrivacyDuration();

    /**
     * Major and minor are boxed Integer values, so null is a legal argument and result for both
     * the setter and the getter.
     */
    Integer getMajor();
    void setMajor(Integer major);

    Integer getMinor();
    void setMinor(Integer minor);

    Date getSyncedAt();

    Date getCachedAt();

    Date getVerifiedAt();

    Date getLastRangedAt();

    String getCacheIdentifier();

    String getBeaconID();
    void setBeaconID(String beaconID);

    void setAccuracy(Double accuracy);
    String getLocalName();

    String getName();
    /**
     * The parameter name differs from the getter's property name, but the method takes a plain
     * String like the other setters.
     */
    void setName(String settingsUpdateNewName);

    void setRSSI(Integer RSSI);
    void setMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter);
    void setVersion(String version);
    void setCustomValues(BCCustomValue[] customValues);
    void setTargetSpeed(BCTargetSpeed targetSpeed);
    String getVersion();

    String getPendingVersion();
    /**
     * These boolean checks return primitives, so unlike the boxed getters they can never produce
     * null.
     */
    boolean isEddystone();

    boolean isBlueCat();
    void setCategories(BCCategory[] categories);

    boolean isSecure();

    boolean isIBeacon();

    boolean isDiscovered();

    boolean isSyncedOrRestored();

    BCSyncStatus getSyncStatus();

    BCBatteryStatus getBatteryStatus();
    void setBeaconMode(BCBeaconMode beaconMode);
    void setProximity(BCProximity proximity);
    void setBeaconLoudness(BCBeaconLoudness loudness);
    void setBeaconRegion(BCBeaconRegion beaconRegion);
    void setPrivacyDuration(Integer privacyDuration);
    /**
     * The three Eddystone frame checks are separate booleans, so a beacon can report any
     * combination of UID, URL and telemetry frames.
     */
    boolean isNewBorn();

    boolean hasDiscoveredEddystoneUIDFrame();

    boolean hasDiscoveredEddystoneURLFrame();

    boolean hasDiscoveredEddystoneTelemetryFrame();

    String getProximityUUIDString();
    void setProximityUUIDString(String proximityUUIDString);

    /**
     * Fetches the latest beacon metadata associated with this instance.
     *
     * @param callback callback used to convey success or failure of request
     */
    void getLatestBeacon(BCBeaconCallback callback);

    /**
     * Fetches the latest beacon version.
     *
     * @param callback callback used to convey success or failure of request
     */
    void getLatestBeaconVersion(BCBeaconCallback callback);

    /**
     * Refreshes beacon from API.
     */
    void refreshBeacon(BCBeaconCallback callback);

    /**
     * Return a new copy of this beacon
     *
     * @return Return a new copy of this beacon
     */
    BCBeacon copy();

    /**
     * Copy API properties from the given beacon
     *
     * @param beacon beacon
     */
    void copyApiPropertiesFromBeacon(BCBeacon beacon);

    /**
     * Get beacon modes from API
     */
    void getBeaconModesFromApi(BCBeaconCallback callback, Map<String, String> queryParams);

    /**
     * Get target speeds from API
     */
    void getBeaconTargetSpeedsFromApi(BCBeaconCallback callback, Map<String, String> queryParams);

    /**
     *  Get beacon loudnesses from API
     */
    void getBeaconLoudnessesFromApi(BCBeaconCallback callback, Map<String, String> queryParams);

    /**
     * Get beacon version
     */
    void getBeaconVersion(Integer versionCode, BCBeaconCallback callback);

    /**
     * Get regions in team
     */
    void getBeaconRegionsInTeamFromApi(BCBeaconCallback callback);

    /**
     * Update beacon
     */
    void updateBeacon(BCBeacon beacon, BCBeaconCallback callback);

    /**
     * Move beacon to a team and site
     */
    void moveBeaconToTeam(BCTeam team, BCSite site, boolean beaconRestoreViaSiteManager, BCBeaconCallback callback);

    /**
     * Each key's string value equals its constant's name, so changing a string changes the key
     * itself, whatever the Java constant is called.
     */
    String BC_SETTINGS_UPDATE_VERSION_KEY = "BC_SETTINGS_UPDATE_VERSION_KEY";
    String BC_SETTINGS_UPDATE_MAJOR_KEY = "BC_SETTINGS_UPDATE_MAJOR_KEY";
    String BC_SETTINGS_UPDATE_MINOR_KEY = "BC_SETTINGS_UPDATE_MINOR_KEY";
    String BC_SETTINGS_UPDATE_BLUETOOTH_ADDRESS_KEY = "BC_SETTINGS_UPDATE_BLUETOOTH_ADDRESS_KEY";
    String BC_SETTINGS_UPDATE_SECURITY_TYPE_KEY = "BC_SETTINGS_UPDATE_SECURITY_TYPE_KEY";
    String BC_SETTINGS_UPDATE_EDDYSTONE_NAMESPACE_ID_KEY = "BC_SETTINGS_UPDATE_EDDYSTONE_NAMESPACE_ID_KEY";
    String BC_SETTINGS_UPDATE_EDDYSTONE_INSTANCE_ID_KEY = "BC_SETTINGS_UPDATE_EDDYSTONE_INSTANCE_ID_KEY";
    String BC_SETTINGS_UPDATE_EDDYSTONE_URL_KEY = "BC_SETTINGS_UPDATE_EDDYSTONE_URL_KEY";
    String BC_SETTINGS_UPDATE_PROXIMITY_UUID_STRING_KEY = "BC_SETTINGS_UPDATE_PROXIMITY_UUID_STRING_KEY";
    String BC_SETTINGS_UPDATE_MEASURED_POWER_KEY = "BC_SETTINGS_UPDATE_MEASURED_POWER_KEY";
    String BC_SETTINGS_UPDATE_AUTH_KEY_KEY = "BC_SETTINGS_UPDATE_AUTH_KEY_KEY";
    String BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY = "BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY";
    String BC_SETTINGS_UPDATE_LOCAL_NAME_SHORT_KEY = "BC_SETTINGS_UPDATE_LOCAL_NAME_SHORT_KEY";
    String BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY";
    String BC_SETTINGS_UPDATE_LOUDNESS_LEVEL_KEY = "BC_SETTINGS_UPDATE_LOUDNESS_LEVEL_KEY";
    String BC_SETTINGS_UPDATE_REGION_ID_KEY = "BC_SETTINGS_UPDATE_REGION_ID_KEY";
    String BC_SETTINGS_UPDATE_PRIVACY_DURATION_KEY = "BC_SETTINGS_UPDATE_PRIVACY_DURATION_KEY";
    /**
     * The current and new passcodes are two separate keys, so a passcode change can carry both
     * values in one update.
     */
    String BC_SETTINGS_UPDATE_CURRENT_PASSCODE_KEY = "BC_SETTINGS_UPDATE_CURRENT_PASSCODE_KEY";
    String BC_SETTINGS_UPDATE_NEW_PASSCODE_KEY = "BC_SETTINGS_UPDATE_NEW_PASSCODE_KEY";
}
