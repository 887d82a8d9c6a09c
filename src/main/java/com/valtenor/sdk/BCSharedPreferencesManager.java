/*
 * Persists beacon region data in the app's default SharedPreferences under two keys. One holds the
 * time of the next region cache attempt as epoch milliseconds; the other holds the region map as a
 * JSON array of regions. Each load, store and clear call does nothing, or returns null or an empty
 * map, when its Context is null. Loading the regions rebuilds the map keyed by each region's
 * identifier, so the stored JSON holds only the values.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Provides a central location for all code to load and store values into Shared Preferences.
 * A singleton
 */

public class BCSharedPreferencesManager {
    private static final String TAG = "BCSharedPreferencesManager";
    private static final String BC_PREF_BEACON_REGION_FOR_IDENTIFIER = "BC_PREF_BEACON_REGION_FOR_IDENTIFIER";
    private static final String BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT = "BC_PREF_REGION_CACHE_NEXT_ATTEMP_AT";

    /**
     * Returns the single shared instance. The nested holder class is initialized by the JVM on
     * first access, so the instance is created lazily and only once.
     */
    public static BCSharedPreferencesManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        static final BCSharedPreferencesManager instance = new BCSharedPreferencesManager();
    }

    public Date loadBeaconRegionCacheNextAttemptAt(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT)) {
            long beaconRegionCacheNextAttemptAt = prefs.getLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT, 0);

            // A stored 0 means no date. storeBeaconRegionCacheNextAttemptAt writes 0 for a null
            // date, so storing null and then loading gives null, the same as a missing key.
            if (beaconRegionCacheNextAttemptAt > 0) {
                return new Date(beaconRegionCacheNextAttemptAt);
            }
        }

        return null;
    }

    public Map<String, BCBeaconRegion> loadBeaconRegionForRegionIdentifier(Context context) {
        Map<String, BCBeaconRegion> beaconRegionForIdentifier = new HashMap<>();

        if (context == null) {
            return beaconRegionForIdentifier;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(BC_PREF_BEACON_REGION_FOR_IDENTIFIER)) {
            String regionsJson = prefs.getString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER, "");

            // An empty string yields an empty map. Otherwise the array is parsed and each region
            // is put under its identifier; if two regions share an identifier, the later one in
            // the array replaces the earlier.
            if (!regionsJson.isEmpty()) {

                //construct the region for identifier map
                BCBeaconRegion[] regionArray = GsonProvider.getGson().fromJson(regionsJson, BCBeaconRegion[].class);
                List<BCBeaconRegion> regionList = Arrays.asList(regionArray);

                for (BCBeaconRegion region : regionList) {
                    beaconRegionForIdentifier.put(region.getIdentifier(), region);
                }

            }
        }

        return beaconRegionForIdentifier;
    }

    public void storeBeaconRegionCacheNextAttemptAt(Context context, Date nextDate) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and blocks until the value is stored.
        prefs.edit().putLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT, nextDate == null ? 0 : nextDate.getTime()).commit();
    }

    public void storeBeaconRegionForRegionIdentifier(Context context, Map<String, BCBeaconRegion> beaconRegionForIdentifier) {
        if (context == null) {
            return;
        }

        try {
            // Only the map values are serialized, since loading rebuilds the keys from each
            // region's identifier. If parsing the Gson output into a JSONArray throws, the error
            // is logged and nothing is written.
            JSONArray array = new JSONArray(GsonProvider.getGson().toJson(new ArrayList<>(beaconRegionForIdentifier.values()), List.class));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER, array.toString()).commit();
        } catch (JSONException e) {
            Logger.Printer.error(TAG, e.toString());
        }
    }

    public void clearBeaconRegionCacheNextAttemptAt(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removing the key makes the next load return null, the same as a stored 0.
        prefs.edit().remove(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT).commit();
    }

    public void clearBeaconRegionForRegionIdentifier(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove(BC_PREF_BEACON_REGION_FOR_IDENTIFIER).commit();
    }
}
