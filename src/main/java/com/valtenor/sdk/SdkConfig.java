/*
 * Holds the SDK's options as string key/value pairs and turns them into typed settings. Each
 * getter parses its entry and falls back to a default when the entry is missing or unparsable.
 * Options are seeded in the constructor and merged by putOptions. Through updateOptions they are
 * also written to SharedPreferences, applied to beacon ranging and announced to listeners, and
 * restoreOptions reads the persisted whitelist back. The app token and client credentials are
 * pushed to the HeaderManager, and configure applies them, starts the SDK services and then sets
 * the synced flag that setCredentials checks.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

class SdkConfig {

    private static String logTag = "BCConfigurator";

    private static String syncedAtKey = "PREF_REMOTE_CONFIG_SYNCED_AT";

    private static String lastAttemptAtKey = "PREF_REMOTE_CONFIG_LAST_ATTEMPT_AT";

    /*
        whitelist options that will be persisted between sessions
     */
    private static String[] persistedOptionKeys = {
            "BC_OPTION_USE_STAGE_API",
            "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED",
            "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP",
            "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP",
            "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES",
            "BC_OPTION_USE_LOCAL_STORAGE",
            "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP",
            "BC_OPTION_DISCOVER_BEACONS_NEARBY",
            "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_USE_RSSI_SMOOTHING",
            "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES",
            "BC_OPTION_API_BASE_URL",
            "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION",
            "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_USE_API",
            "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY",
            "BC_OPTION_ENCRYPTED_TOKEN",
            "BC_OPTION_SCAN_TIME",
            "BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY",
            "BC_OPTION_SCANNER_FALLBACK",
            "BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS"
    };

    /**
     * Listeners are weak keys, so a listener not referenced elsewhere can be dropped by garbage
     * collection without being removed; the Boolean value carries no meaning.
     */
    private WeakHashMap<ConfigListener, Boolean> listeners = new WeakHashMap<>();

    /**
     * False until configure finishes; setCredentials forwards new credentials to the HeaderManager
     * directly only once this is true.
     */
    private Boolean synced = false;
    /**
     * Empty strings stand for values not yet set; the credential checks below test them with
     * StringUtils.isBlank.
     */
    private String appToken = "";
    private String clientId = "";
    private String clientSecret = "";

    public String getAppToken() {
        synchronized (appToken) {
            return appToken;
        }
    }

    public String getClientId() {
        synchronized (clientId) {
            return clientId;
        }
    }

    private void setClientId(String clientId) {
        synchronized (this.clientId) {
            this.clientId = clientId;
        }
    }

    public String getClientSecret() {
        synchronized (clientSecret) {
            return clientSecret;
        }
    }

    private void setClientSecret(String clientSecret) {
        synchronized (this.clientSecret) {
            this.clientSecret = clientSecret;
        }
    }

    /**
     * Each boolean getter follows one pattern. Boolean.parseBoolean yields true only for "true" in
     * any letter case, so a value like "yes" or "1" reads as false. The literal after the try is
     * used only when the key is absent or the lookup throws.
     */
    public boolean isUseStageApi() {
        try {
            if (options.containsKey("BC_OPTION_USE_STAGE_API")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_STAGE_API"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isBeaconVisitTrackingEnabled() {
        try {
            if (options.containsKey("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isMonitorValteNorRegionOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isMonitorAllAvailableRegionsOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isCrowdSourceBeaconUpdates() {
        try {
            if (options.containsKey("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isUseLocalStorage() {
        try {
            if (options.containsKey("BC_OPTION_USE_LOCAL_STORAGE")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_LOCAL_STORAGE"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isCacheAllBeaconsForApp() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isDiscoverBeaconsNearby() {
        try {
            if (options.containsKey("BC_OPTION_DISCOVER_BEACONS_NEARBY")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_DISCOVER_BEACONS_NEARBY"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isUseRssiSmoothing() {
        try {
            if (options.containsKey("BC_OPTION_USE_RSSI_SMOOTHING")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_RSSI_SMOOTHING"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    /**
     * Defaults to true when the key is absent, unlike most flags here; the constructor also seeds
     * it as "true".
     */
    public boolean isEnergySaverScanStrategy() {
        try {
            if (options.containsKey("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY"));
            }
        } catch (Exception e) {
            // swallow
        }
        return true;
    }

    public boolean isCacheSitesNearbyByLocation() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isEncryptedToken() {
        try {
            if (options.containsKey("BC_OPTION_ENCRYPTED_TOKEN")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_ENCRYPTED_TOKEN"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    public boolean isScannerFallback() {
        try {
            if (options.containsKey("BC_OPTION_SCANNER_FALLBACK")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_SCANNER_FALLBACK"));
            }
        } catch (Exception e) {
            // swallow
        }
        return false;
    }

    /**
     * Also defaults to true when absent; the constructor does not seed this key, so the default
     * applies until an option sets it.
     */
    public boolean isUpdateAppStateWhenSyncResultReturns() {
        try {
            if (options.containsKey("BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS")) {
                return Boolean.parseBoolean(options.get(
                        "BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS"));
            }
        } catch (Exception e) {
            // swallow
        }
        return true;
    }

    /**
     * defaultValue wins when the key is absent, the value is not a long, or it is zero or
     * negative. For example "0" or "fast" return defaultValue, while "1500" returns 1500.
     */
    public long getScanTime(long defaultValue) {
        long rval = defaultValue;
        if (options.containsKey("BC_OPTION_SCAN_TIME")) {
            try {
                long scanTime = Long.parseLong(options.get("BC_OPTION_SCAN_TIME"));
                if (scanTime > 0) {
                    rval = scanTime;
                }
            } catch (NumberFormatException e) {
                Logger.Printer.error(logTag, e.toString());
            }
        }
        return rval;
    }

    /**
     * Same rules as getScanTime: only a positive parsed long replaces defaultValue.
     */
    public long getTimeBetweenScansHighFrequency(long defaultValue) {
        long rval = defaultValue;
        if (options.containsKey("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY")) {
            try {
                long timeBetweenScansHighFrequency =
                        Long.parseLong(options.get("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY"));
                if (timeBetweenScansHighFrequency > 0) {
                    rval = timeBetweenScansHighFrequency;
                }
            } catch (NumberFormatException e) {
                Logger.Printer.error(logTag, e.toString());
            }
        }
        return rval;
    }

    /**
     * Defaults to 600000 ms (ten minutes) when the key is absent or unparsable. Parsed values
     * below 30000 are raised to it, so "12000" yields 30000 and "90000" yields 90000.
     */
    public long getCacheRefreshTimeInterval() {
        long rval = 600000;

        if (options.containsKey("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            long interval;
            try {
                interval = Long.parseLong(options.get("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
            } catch (NumberFormatException e) {
                Logger.Printer.error(logTag, e.toString());
                return rval;
            }

            // minimum interval allowed is 30 seconds
            if (interval >= 30000) {
                rval = interval;
            } else {
                rval = 30000;
            }
        }
        return rval;
    }

    /**
     * Falls back to 10800000 ms (three hours) for an unparsable, zero or negative value; any
     * positive value is taken as is, with no minimum. The constructor seeds this key, so the
     * fallback mostly covers bad values.
     */
    public long getRemoteConfigurationRefreshInterval() {
        long rval = 10800000;
        if (options.containsKey("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            long interval;
            try {
                interval = Long.parseLong(options.get("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
            } catch (NumberFormatException e) {
                Logger.Printer.debug(logTag, e.toString());
                return rval;
            }

            if (interval > 0) {
                rval = interval;
            } else {
                rval = 10800000;
            }
        }
        return rval;
    }

    /**
     * Returns the raw value, which the constructor seeds as an empty string; null comes back only
     * when the key is absent.
     */
    public String getApiBaseUrl() {
        String rval = null;
        if (options.containsKey("BC_OPTION_API_BASE_URL")) {
            rval = options.get("BC_OPTION_API_BASE_URL");
        }
        return rval;
    }

    /**
     * The stage flag takes priority over any custom base URL. A blank custom URL, as with the
     * seeded empty value, falls back to the fixed production URL.
     */
    public String getResolvedBaseUrl() {
        if (isUseStageApi()) {
            return "https://stage.api.example";
        }

        String apiOption = getApiBaseUrl();
        if (StringUtils.isBlank(apiOption)) {
            return "https://api.example";
        }
        return apiOption;
    }

    // deep sleep wakeup interval in minutes, never below one minute
    public long getDeepSleepWakeupIntervalMinutes() {
        // Integer.parseInt is used, so a value outside the int range fails to parse and falls back
        // to 5. "0" and "-3" become 1, while "15" stays 15.
        long rval = 5;

        if (options.containsKey("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES")) {
            int interval;
            try {
                interval = Integer.parseInt(options.get("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES"));
            } catch (NumberFormatException e) {
                Logger.Printer.error(logTag, e.toString());
                return rval;
            }

            if (interval >= 1) {
                rval = interval;
            } else {
                rval = 1;
            }
        }

        return rval;
    }

    /**
     * No try block here; Boolean.parseBoolean returns false for null or any other text instead of
     * throwing.
     */
    public boolean isUseApi() {
        boolean rval = false;
        if (options.containsKey("BC_OPTION_USE_API")) {
            rval = Boolean.parseBoolean(options.get("BC_OPTION_USE_API"));
        }
        return rval;
    }

    public Boolean getSynced() {
        synchronized (synced) {
            return synced;
        }
    }

    private void setSynced(boolean synced) {
        synchronized (this.synced) {
            this.synced = synced;
        }
    }

    /**
     * Backed by a ConcurrentHashMap from the constructor. The constructor and putOptions only add
     * or overwrite entries and nothing here removes one, so seeded keys stay present.
     */
    private Map<String, String> options;

    /**
     * Seeds defaults before anything is restored or received. ConcurrentHashMap rejects null keys
     * and values, so putOptions and updateOptions skip any entry holding a null.
     */
    public SdkConfig() {
        options = new ConcurrentHashMap<>();

        options.put("BC_OPTION_USE_STAGE_API", "false");
        options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "true");
        options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", "true");
        options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", "true");
        options.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "true");
        options.put("BC_OPTION_USE_LOCAL_STORAGE", "true");
        options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", "false");
        options.put("BC_OPTION_DISCOVER_BEACONS_NEARBY", "true");
        options.put("BC_OPTION_USE_API", "true");
        options.put("BC_OPTION_USE_RSSI_SMOOTHING", "true");
        options.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
        options.put("BC_OPTION_API_BASE_URL", "");
        options.put("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY", "true");
        // Expiration is three days (259200000 ms) and refresh is three hours (10800000 ms).
        // Options such as scan time are not seeded and rely on their getters' defaults.
        options.put("BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(259200000));
        options.put("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(10800000));
    }

    /**
     * puts new options into the options map without persisting them
     */
    public void putOptions(Map<String, String> parsedOptions) {
        // Null or empty input is a no-op. A new value for an existing key overwrites it, and keys
        // outside the persisted whitelist are accepted too.
        if (parsedOptions == null || parsedOptions.size() == 0) {
            return;
        }

        for (String key : parsedOptions.keySet()) {
            if (key != null && parsedOptions.get(key) != null) {
                options.put(key, parsedOptions.get(key));
            }
        }
    }

    /**
     * Update options, persist them, notify changes to other systems, and then notify observers
     */
    public void updateOptions(Map<String, String> parsedOptions) {
        if (parsedOptions == null || parsedOptions.size() == 0) {
            return;
        }

        // Merging comes first so the saved values are the new ones, and so that ranging and
        // listeners read the updated flags when they are notified.
        putOptions(parsedOptions);

        // With a null service context saveOptions writes nothing, but the in-memory update and
        // both notifications still happen.
        saveOptions(ValteNorSDKService.getServiceContext());

        notifyOptionsChanged();

        notifyListeners();

    }

    public void setAppToken(String appToken) {
        // No token (none stored yet) is kept as blank, since the field is used as a lock.
        if (appToken == null) {
            appToken = "";
        }
        synchronized (this.appToken) {
            this.appToken = appToken;
        }

        // If either client credential is blank, only the token is sent; the token goes with both
        // credentials only when both are present. Example: clientId "abc" with a blank secret
        // still uses setToken.
        HeaderManager headerManager = ServiceLocator.getInstance().getHeaderManager();
        if (StringUtils.isBlank(getClientId()) || StringUtils.isBlank(getClientSecret())) {
            headerManager.setToken(appToken);
        } else {
            headerManager.setCredentials(appToken, getClientId(), getClientSecret());
        }
    }

    /**
     * Credentials are stored either way but forwarded only when a token exists and configure has
     * set synced. Before that, syncRemoteConfig applies them during configure.
     */
    public void setCredentials(String clientId, String clientSecret) {
        setClientId(clientId);
        setClientSecret(clientSecret);
        if (!StringUtils.isBlank(getAppToken()) && getSynced()) {

            HeaderManager headerManager = ServiceLocator.getInstance().getHeaderManager();
            headerManager.setCredentials(getAppToken(), getClientId(), getClientSecret());
        }
    }

    /**
     * Nothing happens, and the callback is never called, unless a token is already stored. The
     * request itself verifies the appToken argument, which may differ from the stored token.
     */
    public void verifyApp(final String appToken, final BCAccountManagerCallback callback) {
        if (!StringUtils.isBlank(getAppToken())) {
            Logger.Printer.debug(logTag, "verifyAppWithToken with callback");
            ServiceLocator.getInstance().getAccountManager().verifyAppWithToken(appToken, new BCAccountManagerCallback() {
                @Override
                public void onDidVerifyApp(BCApp app) {
                    // refreshAppCache is called before the caller's callback, and only when the
                    // cache-all-beacons option is on.
                    if (SdkConfig.this.isCacheAllBeaconsForApp()) {
                        ServiceLocator.getInstance().getBeaconManagerInternal().refreshAppCache();
                    }
                    // The callback may be null, so each forwarder checks it before calling.
                    if (callback != null) {
                        callback.onDidVerifyApp(app);
                    }
                }

                @Override
                public void onDidLogOff() {
                    if (callback != null) {
                        callback.onDidLogOff();
                    }
                }

                @Override
                public void onDidLogInPerson(BCPerson person) {
                    if (callback != null) {
                        callback.onDidLogInPerson(person);
                    }
                }

                @Override
                public void onDidFailWithError(BCError error) {
                    if (callback != null) {
                        callback.onDidFailWithError(error);
                    }
                }
            });
        }
    }

    /**
     * The order matters: credentials reach the HeaderManager before services start, option effects
     * are applied, then callbacks are registered. Synced is set last, so setCredentials forwards
     * directly only after this setup.
     */
    public void configure() {
        Logger.Printer.debug(logTag, "configureValteNorSDK");

        syncRemoteConfig();

        // warm up instances
        ServiceLocator.getInstance().getLocationClient();
        ServiceLocator.getInstance().getDownloadOperationManager();
        ServiceLocator.getInstance().getAppSettings();

        notifyOptionsChanged();

        // setup event sender
        registerCallbacks();

        setSynced(true);
    }

    private void syncRemoteConfig() {
        HeaderManager headerManager = ServiceLocator.getInstance().getHeaderManager();
        // A blank token leaves the HeaderManager untouched. Credentials are sent only when both
        // client id and secret are non-blank.
        if (!StringUtils.isBlank(getAppToken())) {
            if (!StringUtils.isBlank(getClientId()) && !StringUtils.isBlank(getClientSecret())) {
                headerManager.setCredentials(getAppToken(), getClientId(), getClientSecret());
            } else {
                headerManager.setToken(getAppToken());
            }
        }
    }

    /**
     * The visit-tracking option drives both the visit tracker and beacon ranging: true starts
     * ranging and false stops it. It runs during configure and on every updateOptions.
     */
    private void notifyOptionsChanged() {

        boolean ranging = isBeaconVisitTrackingEnabled();
        ServiceLocator.getInstance().getVisitTracker().setTracking(ranging);

        if (ranging) {
            ServiceLocator.getInstance().getBeaconManagerInternal().startRanging();
        } else {
            ServiceLocator.getInstance().getBeaconManagerInternal().stopRanging();
        }
    }


    private void registerCallbacks() {
        BCEventManager.getInstance().registerValteNorSDKServiceCallback();
        BCEventManager.getInstance().registerValteNorSDKCallback();

        ServiceLocator.getInstance().getBeaconManagerInternal().isDiscovering();
        ServiceLocator.getInstance().getBeaconRegionManager().start();

        ServiceLocator.getInstance().getExitMonitor().start();
        ServiceLocator.getInstance().getVisitTracker().registerServiceCallback();
    }

    /**
     * Writes only whitelisted keys with non-blank values. A key set to blank is skipped, which
     * leaves any earlier stored value in place. commit writes synchronously, so the calling thread
     * waits for the disk write.
     */
    public void saveOptions(Context context) {
        if (context == null) return;

        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();

        for (String prop : persistedOptionKeys) {
            if (options.containsKey(prop) && !StringUtils.isBlank(options.get(prop))) {
                String value = options.get(prop);
                editor.putString(prop, value);
                Logger.Printer.debug(logTag, "saving %s:%s", prop, options.get(prop));
            }
        }

        editor.commit();

    }

    /**
     * Returns null when there is no service context and an empty map when nothing is stored; blank
     * stored values are left out. Nothing is applied to options here.
     */
    public Map<String, String> restoreOptions() {

        Context context = ValteNorSDKService.getServiceContext();

        if (context == null) return null;

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        HashMap<String, String> restoredOptions = new HashMap<>();

        for (String prop : persistedOptionKeys) {
            String restoredOption = sharedPreferences.getString(prop, "");

            if (!StringUtils.isBlank(restoredOption)) {
                restoredOptions.put(prop, restoredOption);
                Logger.Printer.debug(logTag, "restoring %s: %s", prop, restoredOption);
            }
        }
        return restoredOptions;
    }

    /**
     * Null is ignored, and adding the same listener twice keeps one entry.
     */
    public void addListener(ConfigListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            listeners.put(listener, true);
        }
    }

    /**
     * Listeners are called on the calling thread while the lock on the map is held.
     */
    private void notifyListeners() {
        synchronized (listeners) {
            for (ConfigListener listener : listeners.keySet()) {
                if (listener != null) {
                    listener.onConfigChanged();
                }
            }
        }

    }

    interface ConfigListener {
        void onConfigChanged();
    }

}
