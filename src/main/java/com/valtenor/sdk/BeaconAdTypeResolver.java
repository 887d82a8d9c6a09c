/*
 * Stateless static helpers for beacon results: turning RSSI into an estimated distance and a
 * proximity bucket, mapping numeric advertisement type codes to enum values, matching a beacon
 * against a region by UUID, major and minor or by Eddystone namespace, and building lookup keys
 * from UUID, major and minor.
 */
package com.valtenor.sdk;

class BeaconAdTypeResolver {

    interface BeaconMatcher {
        public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region);
    }

    /**
     * Log-distance model with path-loss exponent 2: 10^((rssi - measuredPower) / -20). For example
     * rssi -79 and measuredPower -59 give 10^1 = 10, and equal values give 1.
     */
    public static double rssiToDistance(int rssi, int measuredPower) {
        return Math.pow(10, ((float) rssi - measuredPower) / (10 * -2));
    }

    /**
     * Distance 0 or below, such as from a bad reading, gives unknown.
     */
    public static BCBeacon.BCProximity proximityFromDistance(double distance) {

        if ((distance > 0) && (distance < .50)) {
            return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
        } else if (distance >= .50 && distance < 3) {
            return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
        } else if (distance > 3) {
            return BCBeacon.BCProximity.BC_PROXIMITY_FAR;
        }
        return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /**
     * Region fields that are blank or null act as wildcards; a set field must be present on the
     * beacon and equal, with UUIDs compared ignoring case.
     */
    private static boolean matchesRegion(BCBeacon beacon, BCBeaconRegion region) {
        if ( !StringUtils.isBlank(region.getProximityUUIDString()) ) {
            if ( StringUtils.isBlank(beacon.getProximityUUIDString()) ) {
                return false;
            }
            if ( !beacon.getProximityUUIDString().equalsIgnoreCase(region.getProximityUUIDString())) {
                return false;
            }
        }

        if ( region.getMajor() != null ) {
            if (beacon.getMajor() == null || beacon.getMajor().intValue() != region.getMajor().intValue()) {
                return false;
            }
        }

        if (region.getMinor() != null) {
            if (beacon.getMinor() == null || beacon.getMinor().intValue() != region.getMinor().intValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Codes 0 to 9 map one to one; any other code, negative included, stays unknown.
     */
    public static BCBeaconUpdates.BCBeaconAdType adTypeFromCode(int adTypeCode) {
        BCBeaconUpdates.BCBeaconAdType result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;

        if (adTypeCode == 0) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        } else if (adTypeCode == 1) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SPHYNX_1;
        } else if (adTypeCode == 2) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2;
        } else if (adTypeCode == 3) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3;
        } else if (adTypeCode == 4) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1;
        } else if (adTypeCode == 5) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4;
        } else if (adTypeCode == 6) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2;
        } else if (adTypeCode == 7) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_1;
        } else if (adTypeCode == 8) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_2;
        } else if (adTypeCode == 9) {
            result = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_ENCRYPED_STATUS;
        }

        return result;
    }

    public static BeaconMatcher beaconMatcher = new BeaconMatcher() {

        @Override
        public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {
            return matchesRegion(beacon, region);
        }
    };

    /**
     * Unlike beaconMatcher, a blank region namespace never matches here, so a region without a
     * namespace catches no Eddystone beacons.
     */
    public static BeaconMatcher eddystoneMatcher = new BeaconMatcher() {

        @Override
        public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {


            if (region == null || beacon == null) {
                return false;
            }

            if (beacon.getEddystone() == null) {
                return false;
            }

            if (StringUtils.isBlank(region.getNamespaceID())) {
                return false;
            }

            if (beacon.getEddystone().getNamespaceID() == null) {
                return false;
            }

            if (!beacon.getEddystone().getNamespaceID().equalsIgnoreCase(region.getNamespaceID())) {
                return false;
            }

            return true;
        }
    };

    /**
     * Builds a key of the form uuid[:major[:minor]]; null when the UUID is blank.
     */
    public static String createBeaconKey(String proximityUUIDString, Integer major, Integer minor) {

        if (StringUtils.isBlank(proximityUUIDString)) {
            return null;
        }

        if ( major != null && minor != null) {
            // For example major 5 and minor 7 give uuid:5:7; a minor without a major is left out,
            // giving just the UUID.
            return proximityUUIDString + ":" + major + ":" + minor;
        } else if (major != null) {
            return proximityUUIDString + ":" + major;
        }
        return "" + proximityUUIDString;
    }
}
