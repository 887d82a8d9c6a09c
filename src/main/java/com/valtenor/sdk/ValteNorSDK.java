/*
 * Static entry point of the SDK: it writes options, the app token and client credentials into the
 * shared settings reached through ServiceLocator, and starts or stops the background service with
 * explicit intents. The context passed at start is kept only through a weak reference, and
 * stopPurring falls back to the service's own context when that reference is gone. getStatus
 * combines the settings' synced flag, the service's static state flags, the app token verification
 * status and live checks of network, location and Bluetooth. The class also defines intent extra
 * keys and option keys, hands out empty model objects and forwards raw BLE scan results to the
 * service.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ValteNorSDK
{
	private static final String TAG = "ValteNorSDK";

    /**
     * Set by both start methods and read by getApplicationContext and stopPurring; it stays null
     * until a start method runs, and the weak reference lets the context be collected while still
     * held here.
     */
    private static WeakReference<Context> mWeakApplicationContext;

    public static final boolean DBG = false;
    public static final boolean DBG_LOG_TO_FILE = false;

    /**
     * Intent extra keys are prefixed with TAG, e.g. EXTRA_SITE is "ValteNorSDK_SITE".
     */
    public static final String EXTRA_SITE_ACCESS_TYPES = TAG + "_SITE_ACCESS_TYPES";
    public static final String EXTRA_PLATFORM_TYPES = TAG + "_PLATFORM_TYPES";
    public static final String EXTRA_APP = TAG + "_APP";
    public static final String EXTRA_APP_INSIGHTS = TAG + "_APP_INSIGHTS";
    public static final String EXTRA_APPS = TAG + "_APPS";
    public static final String EXTRA_EVENTS = TAG + "_EVENTS";
    public static final String EXTRA_EVENT = TAG + "_EVENT";
    public static final String EXTRA_PERSON = TAG + "_PERSON";
    public static final String EXTRA_SITE = TAG + "_SITE";
    public static final String EXTRA_SITE_ID = TAG + "_SITE_ID";
    public static final String EXTRA_SITE_INSIGHTS = TAG + "_SITE_INSIGHTS";
    public static final String EXTRA_TEAM = TAG + "_TEAM";
    public static final String EXTRA_TEAM_INVITE = TAG + "_TEAM_INVITE";
    public static final String EXTRA_STATUS = TAG + "_STATUS";
    public static final String EXTRA_SITES = TAG + "_SITES";
    public static final String EXTRA_ALERTS = TAG + "_ALERTS";
    public static final String EXTRA_CATEGORIES = TAG + "_CATEGORIES";
    public static final String EXTRA_CATEGORY = TAG + "_CATEGORY";
    public static final String EXTRA_CATEGORY_INSIGHTS = TAG + "_CATEGORY_INSIGHTS";
    public static final String EXTRA_DEVICE = TAG + "_DEVICE";
    public static final String EXTRA_TEAMS = TAG + "_TEAMS";
    public static final String EXTRA_TEAM_INVITES = TAG + "_TEAM_INVITES";
    public static final String EXTRA_TEAM_INSIGHTS = TAG + "_TEAM_INSIGHTS";
    public static final String EXTRA_TEAMMATES = TAG + "_TEAMMATES";
    public static final String EXTRA_BEACON = TAG + "_BEACON";
    public static final String EXTRA_BEACONS = TAG + "_BEACONS";
    public static final String EXTRA_BEACON_INSIGHTS = TAG + "_BEACON_INSIGHTS";
    public static final String EXTRA_UUID = TAG + "_UUID";
    public static final String EXTRA_BEACON_REGION = TAG + "_BEACON_REGION";
    public static final String EXTRA_BEACON_REGIONS = TAG + "_BEACON_REGIONS";
    public static final String EXTRA_BEACON_MODES = TAG + "_BEACON_MODES";
    public static final String EXTRA_TARGET_SPEEDS = TAG + "_TARGET_SPEEDS";
    public static final String EXTRA_BEACON_LOUDNESSES = TAG + "_BEACON_LOUDNESSES";
    public static final String EXTRA_BEACON_VISIT = TAG + "_BEACON_VISIT";
    public static final String EXTRA_BEACON_VISITS = TAG + "_BEACON_VISITS";
    public static final String EXTRA_BEACON_FIRMWARE = TAG + "_BEACON_FIRMWARE";
    public static final String EXTRA_MARKERS = TAG + "_MARKERS";
    public static final String EXTRA_SCAN_RECORD = TAG + "_SCAN_RECORD";
    public static final String EXTRA_RSSI = TAG + "_RSSI";
    public static final String EXTRA_ERROR = TAG + "_ERROR";
    /**
     * These four keep the constant name after the prefix, e.g.
     * "ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN".
     */
    public static final String EXTRA_BEACON_MILK_BYTES_ARRAY = TAG + "_" + "EXTRA_BEACON_MILK_BYTES_ARRAY";
    public static final String EXTRA_BEACON_SETTINGS_BYTES_ARRAY = TAG + "_" + "EXTRA_BEACON_SETTINGS_BYTES_ARRAY";
    public static final String EXTRA_FIRMWARE_HEADER_LEN = TAG + "_" + "EXTRA_FIRMWARE_HEADER_LEN";
    public static final String EXTRA_FIRMWARE_HEX_BYTES_ARRAY = TAG + "_" + "EXTRA_FIRMWARE_HEX_BYTES_ARRAY";
    /**
     * Unlike the keys around it, this value has no TAG prefix and is just the constant's own name.
     */
    public static final String EXTRA_BEACON_VERSION = "EXTRA_BEACON_VERSION";
    public static final String EXTRA_JSON_DATA = TAG + "_JSON_DATA";
    public static final String EXTRA_START_PURRING = TAG + "_START_PURRING";
    public static final String EXTRA_APP_TOKEN = TAG + "_APP_TOKEN";
    public static final String EXTRA_MICRO_LOCATION = TAG + "_MICRO_LOCATION";
    public static final String EXTRA_MICRO_LOCATIONS = TAG + "_MICRO_LOCATIONS";
    public static final String EXTRA_OPERATION_TYPE = TAG + "_OPERATION_TYPE";

    public static final String BC_SDK_VERSION = "2.0.7";
    public static final String BC_SDK_GITHASH = "d8affa2";

    /**
     * Option keys for the map given to setOptions; each key's string equals its constant name and
     * every value is passed as a string.
     */
    public static final String BC_OPTION_API_BASE_URL = "BC_OPTION_API_BASE_URL";
    public static final String BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION = "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION";
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";
    public static final String BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY = "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY";
    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";
    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";
    public static final String BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";
    public static final String BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";
    public static final String BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";
    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";
    public static final String BC_OPTION_USE_API = "BC_OPTION_USE_API";
    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";
    public static final String BC_OPTION_USE_RSSI_SMOOTHING = "BC_OPTION_USE_RSSI_SMOOTHING";
    public static final String BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES = "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES";

    /**
     * Values returned by getStatus, which picks one from the service flags and settings.
     */
    public enum BCStatus {
        BC_STATUS_NEVER_PURRED,
        BC_STATUS_STARTING_TO_PURR,
        BC_STATUS_PURRING,
        BC_STATUS_PURRING_WITH_ERRORS,
        BC_STATUS_STOPPED_PURRING
    }

    public enum BCAppTokenVerificationStatus {
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED,
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_INVALID
    }
	
	public static Context getApplicationContext() {
        // Returns null before any start method has run and also after the garbage collector has
        // cleared the referent.
        return (mWeakApplicationContext != null) ? mWeakApplicationContext.get() : null;
	}
	
	public static void setOptions(Map<String, String> options) {
        // Options are merged into the shared settings; how an existing key is treated is up to
        // putOptions.
        ServiceLocator.getInstance().getAppSettings().putOptions(options);
	}

    public static void setAppToken(String appToken) {
        SdkConfig appSettings = ServiceLocator.getInstance().getAppSettings();
        // An encrypted token is decrypted first, so the comparison below and the stored value both
        // use the decrypted form.
        if (appSettings.isEncryptedToken()) {
            appToken = SecurityUtils.decryptString(appToken);
        }
        // Example: with nothing stored, or stored "A" and new "A", the token is just saved; with
        // stored "A" and new "B", the beacon, app and region caches are cleared before "B" is
        // saved. A null new token with a stored one also takes the clearing branch, since
        // equals(null) is false.
        if (StringUtils.isBlank(appSettings.getAppToken()) || appSettings.getAppToken().equals(appToken)) {
            // same or no app is authenticated
            appSettings.setAppToken(appToken);
        } else {
            // a different app token replaces the previous one: reset state tied to the old token
            ServiceLocator.getInstance().getBeaconManagerInternal().clearBeaconCache();
            ServiceLocator.getInstance().getAccountManager().clearCachedApp();
            ServiceLocator.getInstance().getBeaconRegionManager().clearCachedRegions();

            // Saved only after the three clears, so cached data from the old token is gone before
            // the new token is in place.
            appSettings.setAppToken(appToken);
        }
    }

    public static String getInstallationIdentifier(Context context) {
        // Both identifier lookups go through the shared device identity object and need a context.
        return ServiceLocator.getInstance().getDeviceIdentity().getInstallationIdentifier(context);
    }

    public static String getDeviceIdentifier(Context context) {
        return ServiceLocator.getInstance().getDeviceIdentity().getDeviceUUID(context);
    }
    public static void setDeviceIdentifier(Context context, String identifier) {
        ServiceLocator.getInstance().getDeviceIdentity().setDeviceIdentifier(context, identifier);
    }

    public static void setCredentialsWithUserName(String clientId, String clientSecret) {
        SdkConfig appSettings = ServiceLocator.getInstance().getAppSettings();
        // Clearing happens only when both stored values are non-blank and both differ from the new
        // ones. Example: stored ("id1", "s1") and new ("id2", "s1") keeps the beacon cache, since
        // the secret is unchanged.
        if (!StringUtils.isBlank(appSettings.getClientId()) && !appSettings.getClientId().equals(clientId)
                && !StringUtils.isBlank(appSettings.getClientSecret()) && !appSettings.getClientSecret().equals(clientSecret)) {
            // both stored credentials differ from the new ones
            ServiceLocator.getInstance().getBeaconManagerInternal().clearBeaconCache();
        }
        // Runs in every case, after any cache clearing.
        appSettings.setCredentials(clientId, clientSecret);
    }
	
	/** ***************************************************
	 * Manage the ValteNor service
	 * *************************************************** **/

	public static void startPurring(final Context context) {
        // The context is saved before the service starts so that stopPurring can later find it; a
        // call while the service is already running delivers another start request to the same
        // service.
        mWeakApplicationContext = new WeakReference<Context>(context);
        Logger.Printer.warn(TAG, "startPurring");
        Intent intent = new Intent(context, ValteNorSDKService.class);
        context.startService(intent);
	}

    public static void startPurringWithAppToken(final Context context, final String appToken) {
        mWeakApplicationContext = new WeakReference<Context>(context);
        Logger.Printer.warn(TAG, "startPurringWithAppToken");
        Intent intent = new Intent(context, ValteNorSDKService.class);
        // The token travels as an intent extra under EXTRA_APP_TOKEN and is not written to the
        // settings here, unlike setAppToken.
        intent.putExtra(EXTRA_APP_TOKEN, appToken);
        context.startService(intent);
    }
	
	public static void stopPurring() {
		// The stop context is chosen in order: first the one kept by a start method, then the
		// service's own context.
		Context context = null;
		
		if (mWeakApplicationContext != null) {
			context = mWeakApplicationContext.get();
		}
		
		if (context == null) {
			context = ValteNorSDKService.getServiceContext();
		}
		
		// With no context from either source, no stop request is sent and nothing is logged.
		if (context != null) {
	        Intent intent = new Intent(context, ValteNorSDKService.class);	
	        context.stopService(intent);
	        Logger.Printer.warn(TAG, "stopPurring");
		}
		
		// Set in every case, even when no stop request could be sent.
		ValteNorSDKService.setIsStoppingPurring(true);
    }
	
	public static void didEnterForeground() {
		// Forwards to the service's static handler, then logs at debug level.
		ValteNorSDKService.didEnterForeground();
		Logger.Printer.debug(TAG, "didEnterForeground");
	}
	
	public static void didEnterBackground() {
		ValteNorSDKService.didEnterBackground();
		Logger.Printer.debug(TAG, "didEnterBackground");
	}

    /** ***************************************************
     * Getters
     * *************************************************** **/
	
	/**
	 * Returns the status of the BC SDK.
	 * @return BCStatus
     */
	public static BCStatus getStatus() {
        // The synced flag in the settings picks one of two decision paths, and each path checks
        // its cases in order.
        if (ServiceLocator.getInstance().getAppSettings().getSynced()) {
            // Computed up front, though the first test below does not use it.
            BCAppTokenVerificationStatus status = getAppTokenVerificationStatus();

            // Starting to purr wins over every other state on both paths.
            if (ValteNorSDKService.isStartingToPurr()) {
                return BCStatus.BC_STATUS_STARTING_TO_PURR;
            }
            else if (!ValteNorSDKService.getIsRunning() && status == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {
                return BCStatus.BC_STATUS_STOPPED_PURRING;
            }
            else if (status == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED ||
                    status == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED){
                // purring without errors only if network, location and Bluetooth are all available
                if (isNetworkReachable(ValteNorSDKService.getServiceContext()) && isLocationAuthorized(ValteNorSDKService.getServiceContext()) && isBluetoothEnabled()) {
                    return BCStatus.BC_STATUS_PURRING;
                }else {
                    return BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
                }
            }
            else {
                // Reached for a token that is not provided, or for one that is invalid while the
                // service runs.
                return BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
            }
        }
        else {
            if (ValteNorSDKService.isStartingToPurr()) {
                return BCStatus.BC_STATUS_STARTING_TO_PURR;
            }
            else if (!ValteNorSDKService.getIsRunning()) {
                // Not synced and not running reports STOPPED_PURRING whether or not the service
                // ran before.
                return BCStatus.BC_STATUS_STOPPED_PURRING;
            }
            else {
                // Not synced but running gives NEVER_PURRED.
                return BCStatus.BC_STATUS_NEVER_PURRED;
            }
        }
    }

    /**
     * Returns the verification status of the BC SDK App Token.
     * @return BCAppTokenVerificationStatus
     */
    public static BCAppTokenVerificationStatus getAppTokenVerificationStatus() {
        // The service's invalid-token flag is checked first, so it overrides whatever token is
        // stored.
        if (ValteNorSDKService.wasAppTokenInvalid()) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
        }
        if (StringUtils.isBlank(ServiceLocator.getInstance().getAppSettings().getAppToken())) {
           if (ValteNorSDKService.wasAppTokenInvalid()) {
               return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
           }
            // A blank token is reported as not provided, even if the account manager holds a
            // status.
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED;
        }
        // No stored status means the token has not been checked yet; otherwise the stored status
        // is returned as it is.
        if (ServiceLocator.getInstance().getAccountManager().getAppTokenStatus() == null) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
        }

        return ServiceLocator.getInstance().getAccountManager().getAppTokenStatus();
    }

    /**
     * Returns whether a network connection is detected and functional.
     * @param context
     * @return bool True if a network connection is available, otherwise false
     */
    public static boolean isNetworkReachable(Context context) {
        boolean result = false;
        // A null context skips the check and returns false.
        if (context != null) result = NetworkUtils.isNetworkAvailable(context);
        Logger.Printer.info(TAG, "isNetworkReachable? %s", result);
        return result;
    }

    /**
     * Returns whether Location services are enabled.
     * @return bool True if Location services have been enabled, otherwise false
     */
    public static boolean isLocationAuthorized(Context context) {
        boolean enabled = false;
        if (context != null) {
            int version = android.os.Build.VERSION.SDK_INT;
            try {
                // API level 19 splits the check: older releases read the
                // LOCATION_PROVIDERS_ALLOWED list and count any non-empty value as enabled, while
                // newer ones read LOCATION_MODE and count any mode other than LOCATION_MODE_OFF.
                if (version < 19) {
                    String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                    enabled = !TextUtils.isEmpty(locationProviders);
                }
                else {
                    // getInt throws SettingNotFoundException when the setting is absent; the catch
                    // below then leaves enabled false.
                    enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
                }

            } catch (Exception ex) {
                // unreadable setting counts as not authorized
            }
        }
        Logger.Printer.info(TAG, "isLocationAuthorized? %s", enabled);
        return enabled;
    }

    /**
     * Returns whether Bluetooth has been enabled and is on.
     * @return bool True if Bluetooth is currently enabled, otherwise false
     */
    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on a device without Bluetooth, which yields false.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean enabled = false;

        if (adapter != null) {
            enabled = adapter.isEnabled();
        }
        Logger.Printer.info(TAG, "isBluetoothEnabled? %s", enabled);
        return enabled;
    }

    /**
     * Returns the BCApp object with the details of the application associated with the current app token passed in the initialization of the SDK
     * @return BCApp
     */
    public static BCApp getCurrentApp() {
        // Returns whatever the account manager holds as the verified app.
        return ServiceLocator.getInstance().getAccountManager().getVerifiedApp();
    }

	/** ***************************************************
	 * Factories
	 * *************************************************** **/
	
	public static BCBeacon createEmptyBeacon() {
		// Each factory returns a new internal implementation under the public type.
		return new BCBeaconInternal();
	}
	
	public static BCSite createEmptySite() {
		return new BCSiteInternal();
	}
	
	public static BCApp createEmptyApp() {
		return new BCAppInternal();
	}
	
	/** ***************************************************
	 * BLE Scanner
	 * *************************************************** **/
	
	public static void onBLEScanResult(String address, String name, int rssi, String hexScanRecord) {
        // A result is dropped when the service has no context; otherwise the hex record is
        // converted to bytes and forwarded, with name and address swapped into the order
        // forwardScanResult takes.
        Context context = ValteNorSDKService.getServiceContext();
		if (context != null) {
			ValteNorSDKService.forwardScanResult(name, address, rssi, HexUtils.fromHexString(hexScanRecord));
		}
	}

}
