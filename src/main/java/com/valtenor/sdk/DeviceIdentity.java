package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifies this installation and device to the API.
 *
 * The installation id and the device id are random UUIDs, created on first use and kept in the
 * app's shared preferences, so they survive restarts; the app may replace the device id with its
 * own. The session UUID is new for every instance, that is for every run of the service (the
 * service locator is cleared when the service stops).
 */
class DeviceIdentity {

    private static final String BC_PREF_INSTALLATION_ID = "ValteNorSDK_INSTALLATION_ID";
    private static final String BC_PREF_DEVICE_ID = "ValteNorSDK_DEVICE_ID";

    /**
     * Guards both ids. The getters call initialize while holding it, which works because Java
     * monitors are reentrant.
     */
    private final Object lock = new Object();

    /**
     * Fixed for the life of this instance and never stored, unlike the two ids.
     */
    private final String sessionUUID = UUID.randomUUID().toString();

    private String installationId;

    private String deviceId;

    /**
     * Loads the stored ids, creating and storing any that are missing.
     */
    public void initialize(Context context) {
        // Without a context nothing can be loaded, so the ids keep their current values and may
        // stay null.
        if (context == null) {
            return;
        }
        synchronized (lock) {
            SharedPreferences prefs = getPreferences(context);
            installationId = loadOrCreate(prefs, BC_PREF_INSTALLATION_ID);
            deviceId = loadOrCreate(prefs, BC_PREF_DEVICE_ID);
        }
    }

    public String getInstallationIdentifier(Context context) {
        synchronized (lock) {
            // Lazy load. With a null context this returns null until a later call with a context
            // succeeds.
            if (installationId == null) {
                initialize(context);
            }
            return installationId;
        }
    }

    /**
     * The device id sent with visits and events.
     */
    public String getDeviceUUID(Context context) {
        synchronized (lock) {
            if (deviceId == null) {
                initialize(context);
            }
            return deviceId;
        }
    }

    /**
     * Stores the app's own device id; a blank one is replaced by a new random id.
     */
    public void setDeviceIdentifier(Context context, String identifier) {
        if (StringUtils.isBlank(identifier)) {
            identifier = UUID.randomUUID().toString();
        }
        synchronized (lock) {
            deviceId = identifier;
            if (context != null) {
                // commit writes synchronously, so the new id is stored before this returns.
                // Without a context the id lives only in memory, and the next initialize replaces
                // it with the stored one.
                getPreferences(context).edit().putString(BC_PREF_DEVICE_ID, identifier).commit();
            }
        }
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    private static SharedPreferences getPreferences(Context context) {
        // The preferences file is named after the app's package.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static String loadOrCreate(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, null);
        // A stored blank value counts as missing and is replaced by a new id.
        if (StringUtils.isBlank(value)) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
