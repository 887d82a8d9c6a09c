/*
 * Runs the SDK as a long-lived Android service: onCreate publishes the service context, registers
 * a connectivity receiver and two package-scoped site-cache receivers, and picks a BLE scanner by
 * API level and a fallback setting. onStartCommand resolves an app token from the intent, the
 * configuration or stored preferences, then either starts without the API or verifies the token
 * before calling runSDK. runSDK restores persisted local notifications, starts location, beacon
 * discovery, scanning, queues and native code through startRunning, and notifies registered
 * service callbacks; stopRunning reverses those steps. Shared state lives in static fields behind
 * small locks, so other SDK classes can read the running and verifying flags and forward
 * foreground or background transitions, which are stored as pending flags until runSDK replays
 * them.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Main service of the ValteNor SDK.
 */
@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ValteNorSDKService extends Service
{
    /**
     * Set in onCreate and cleared in onDestroy, so a null here means no service instance is alive;
     * didEnterBackground, didEnterForeground and getToken branch on that.
     */
    private static Context mServiceContext;
    private static final Object mServiceContextLock = new Object();
    /**
     * Created lazily by getValteNorSDKServiceID and reset to null in onDestroy, so each service
     * lifetime logs under a fresh random ID.
     */
    private static UUID mValteNorSDKServiceID;
    private static final Object mValteNorSDKServiceIDLock = new Object();
    /**
     * Keyed by string in a WeakHashMap, so an entry can disappear once its key string is no longer
     * reachable elsewhere; lookups therefore null-check the callback they get back.
     */
    private static WeakHashMap<String, IValteNorSDKServiceCallback> mValteNorSDKServiceCallbacks = new WeakHashMap<String, IValteNorSDKServiceCallback>();
    /**
     * Listeners told about foreground and background transitions; onDestroy drops all of them in
     * one clear.
     */
    private static WeakHashMap<String, LifecycleListener> mValteNorSDKCallbacks = new WeakHashMap<String, LifecycleListener>();
    /**
     * Chosen once in onCreate and left null below API 18, which is why every use in this class is
     * guarded by a null check.
     */
    private static BaseScanner mValteNorBLEScanner;
    private static final Object mValteNorBLEScannerLock = new Object();
    /**
     * Becomes true only as the last step of startRunning and false at the start of stopRunning;
     * runSDK and stopRunning use it to skip repeated calls.
     */
    private static Boolean mIsRunning = false;
    private static final Object mPendingEnteringOperationLock = new Object();
    /**
     * Blocks a second verifyApp while one is in flight; cleared by both verification callbacks and
     * by stopRunning.
     */
    private static Boolean mIsVerifyingApp = false;
    /**
     * True from onCreate until startRunning finishes or a start path gives up, so other classes
     * can tell a start is underway.
     */
    private static Boolean mIsStartingToPurr = false;
    /**
     * Reset to false before each no-API start and each verification, so a stale invalid-token
     * result never carries into a new attempt.
     */
    private static Boolean mWasAppTokenInvalid = false;
    /**
     * While true, didEnterForeground defers the transition instead of touching the scanner;
     * onCreate resets it to false.
     */
    private static Boolean mIsStoppingPurring = false;
    /**
     * The two pending flags are kept mutually exclusive: recording one transition clears the
     * other, so only the latest one is replayed by runSDK.
     */
    private static boolean mPendingEnteringForeground;
    private static boolean mPendingEnteringBackground;

    public static Context getServiceContext() {
        synchronized (mServiceContextLock) {
            return mServiceContext;
        }
    }

    /**
     * Returns the same UUID for the whole service lifetime; the first call after startup or after
     * onDestroy creates a new one.
     */
    public static UUID getValteNorSDKServiceID() {
        synchronized (mValteNorSDKServiceIDLock) {
            if (mValteNorSDKServiceID == null) {
                mValteNorSDKServiceID = UUID.randomUUID();
            }

            return mValteNorSDKServiceID;
        }
    }

    private static WeakHashMap<String, IValteNorSDKServiceCallback> getValteNorSDKServiceCallbacks() {
        synchronized (mValteNorSDKServiceCallbacks) {
            return mValteNorSDKServiceCallbacks;
        }
    }

    private static WeakHashMap<String, LifecycleListener> getValteNorSDKCallbacks() {
        synchronized (mValteNorSDKCallbacks) {
            return mValteNorSDKCallbacks;
        }
    }

    static BaseScanner getBLEScanner() {
        synchronized (mValteNorBLEScannerLock) {
            return mValteNorBLEScanner;
        }
    }

    /**
     * Returns the boxed flag; callers unbox it directly in conditions.
     */
    static Boolean getIsRunning()
    {
        synchronized (mIsRunning) {
            return mIsRunning;
        }
    }

    private static void setIsRunning(Boolean isRunning)
    {
        synchronized (mIsRunning) {
            mIsRunning = isRunning;
        }
    }

    private static void setIsVerifyingApp(boolean b) {
        synchronized (mIsVerifyingApp) {
            mIsVerifyingApp = b;
        }
    }

    private static boolean isVerifyingApp() {
        synchronized (mIsVerifyingApp) {
            return mIsVerifyingApp;
        }
    }

    private static void setIsStartingToPurr(boolean isStartingToPurr) {
        synchronized (mIsStartingToPurr) {
            mIsStartingToPurr = isStartingToPurr;
        }
    }

    static boolean isStartingToPurr() {
        synchronized (mIsStartingToPurr) {
            return mIsStartingToPurr;
        }
    }

    static void setWasAppTokenInvalid(boolean wasAppTokenInvalid) {
        synchronized (mWasAppTokenInvalid) {
            mWasAppTokenInvalid = wasAppTokenInvalid;
        }
    }

    static boolean wasAppTokenInvalid() {
        synchronized (mWasAppTokenInvalid) {
            return mWasAppTokenInvalid;
        }
    }

    static void setIsStoppingPurring(boolean isStoppingPurring) {
        synchronized (mIsStoppingPurring) {
            mIsStoppingPurring = isStoppingPurring;
        }
    }

    static boolean isStoppingPurring() {
        synchronized (mIsStoppingPurring) {
            return mIsStoppingPurring;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.Printer.verbose("ValteNorSDKService", "ValteNorSDKService onCreate: %s", getValteNorSDKServiceID());

        // Marked before receivers and the scanner are set up, so isStartingToPurr already reports
        // a start in progress during onCreate.
        setIsStartingToPurr(true);
        setIsStoppingPurring(false);

        // Published before registering receivers, because the network receiver and the static
        // helpers read the context through getServiceContext.
        synchronized (mServiceContextLock) {
            mServiceContext = this;
        }

        // The receiver reacts to connectivity changes by queueing uploads and re-verifying the app
        // token when the network is back.
        registerReceiver(mNetworkStatusReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // The action name gets the package name appended; for package "a.b" the filter matches
        // "com.valtenor.sdk.ACTION_DID_CACHE_SITE_a.b", so broadcasts aimed at another app using
        // the SDK do not match here.
        registerPackageReceiver(didCacheSite, new IntentFilter(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_CACHE_SITE", getPackageName())));
        registerPackageReceiver(didRemoveCachedSite, new IntentFilter(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", getPackageName())));

        // API 21 and up gets the newer scanner unless the settings ask for the fallback, API 18 to
        // 20 always gets the legacy scanner, and older versions get none, leaving the field null.
        synchronized (mValteNorBLEScannerLock) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (ServiceLocator.getInstance().getAppSettings().isScannerFallback()) {
                    mValteNorBLEScanner = new LegacyBLEScanner(mValteNorBLEScannerCallback);
                } else {
                    mValteNorBLEScanner = new LollipopBLEScanner(mValteNorBLEScannerCallback);
                }
            } else if (Build.VERSION.SDK_INT >= 18) {
                mValteNorBLEScanner = new LegacyBLEScanner(mValteNorBLEScannerCallback);
            } else {
                Log.e("ValteNorSDKService", "Android Api < 18.");
            }
        }
    }

    /**
     * On API 33 and up the receiver is registered as not exported, so broadcasts from other apps
     * are not delivered; older platform versions have no such flag parameter, hence the plain
     * overload.
     */
    private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out the in-process binder; clients in the same process can call getService on it
        // to reach this instance.
        return mValteNorSDKServiceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.Printer.verbose("ValteNorSDKService", "ValteNorSDKService onStartCommand: %s", getValteNorSDKServiceID());

        Log.d("ValteNor", "ValteNor_SDK_Version:2.0.7, hash:d8affa2");

        // The alarm wake-up extra is handled before the running check, so a wake-up resumes
        // scanning even when the SDK is already running.
        if (intent != null) {
            if (intent.hasExtra(BaseScanner.extraAlarmWakeup)) {
                if (intent.getBooleanExtra(BaseScanner.extraAlarmWakeup, false)) {
                    if (mValteNorBLEScanner != null) {
                        mValteNorBLEScanner.resumeScan();
                    }
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, so the
        // already-running path keeps that behaviour.
        if (getIsRunning().booleanValue()) {
            // The sdk is running, we don't need to do anything.
            Logger.Printer.verbose("ValteNorSDKService", "ValteNorSDKService already running");
            return START_STICKY;
        }

        // Assure it's initialized
        ServiceLocator.getInstance().getDeviceIdentity().initialize(this);

        SdkConfig config = ServiceLocator.getInstance().getAppSettings();

        // App token can come from the intent, the configuration, or the shared preferences.
        // An app token supplied through the Intent takes precedence over the others.
        String appToken;

        // A blank intent token counts as absent, so the lookup falls through to the configuration
        // and then to storage.
        if (intent != null && !StringUtils.isBlank(intent.getStringExtra("ValteNorSDK_APP_TOKEN"))) {
            Logger.Printer.verbose("ValteNorSDKService", "Retrieving app token from intent");
            appToken = intent.getStringExtra("ValteNorSDK_APP_TOKEN");

            // Only an intent token may arrive encrypted, depending on the configuration; a stored
            // token is always decrypted by restoreAppToken.
            if (config.isEncryptedToken()) {
                appToken = SecurityUtils.decryptString(appToken);
            }
        } else {
            if (!StringUtils.isBlank(config.getAppToken())) {
                Logger.Printer.verbose("ValteNorSDKService", "Retrieving app token from configurator");
                appToken = config.getAppToken();
            } else {
                Logger.Printer.verbose("ValteNorSDKService", "Retrieving app token from storage");
                appToken = restoreAppToken();
            }

            // Saved options are reloaded only on the non-intent path and only when the
            // configuration has not been synced yet.
            if (!config.getSynced()) {
                Logger.Printer.verbose("ValteNorSDKService", "Configure SDK with options");
                configureValteNorSDKWithOptions();
            }
        }

        // The no-API path accepts a blank token too; startPurringWithoutApiWithAppToken then stops
        // running and clears the starting flag itself.
        if (!config.isUseApi()) {
            startPurringWithoutApiWithAppToken(appToken);
            return START_STICKY;
        }

        // With the API in use a blank token ends the start: the starting flag is cleared and
        // START_NOT_STICKY tells the system not to recreate the service on its own.
        if (StringUtils.isBlank(appToken)) {
            setIsStartingToPurr(false);
            if (getIsRunning()) {
                stopSelf();
                Logger.Printer.verbose("ValteNorSDKService", "App token is empty, stopping SDK.");
            }

            Logger.Printer.verbose("ValteNorSDKService", "oncommandstart return not sticky");
            return START_NOT_STICKY;
        }

        // Reached only with a non-blank token and the API enabled; verification and runSDK follow
        // from here.
        startPurringWithAppToken(appToken);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.Printer.verbose("ValteNorSDKService", "ValteNorSDKService onDestroy: %s", getValteNorSDKServiceID());

        // Receivers go first so no broadcast reaches handlers while the rest is torn down.
        unregisterReceiver(mNetworkStatusReceiver);
        unregisterReceiver(didCacheSite);
        unregisterReceiver(didRemoveCachedSite);

        setIsStartingToPurr(false);
        // stopRunning reaches its subsystems through ServiceLocator, so it must run before the
        // locator is cleared further down.
        stopRunning();

        synchronized (mServiceContextLock) {
            mServiceContext = null;
        }

        synchronized (mValteNorSDKServiceIDLock) {
            mValteNorSDKServiceID = null;
        }

        // Iterating a copy lets a callback unregister itself from onDidStopService without
        // modifying the map being iterated.
        WeakHashMap<String, IValteNorSDKServiceCallback> serviceCallbacks = new WeakHashMap<String, IValteNorSDKServiceCallback>(getValteNorSDKServiceCallbacks());

        for (String key : serviceCallbacks.keySet()) {
            final IValteNorSDKServiceCallback callback = serviceCallbacks.get(key);
            if (callback != null) {
                callback.onDidStopService();
            }
        }

        ServiceLocator.getInstance().clear();

        getValteNorSDKCallbacks().clear();
        DatabaseHelper.invalidate();

        // Removing the stored token means the next start must take the token from the intent or
        // the configuration.
        clearAppToken();
        super.onDestroy();
    }

    /**
     * Created per service instance, so each binder returns the instance that created it.
     */
    private final IBinder mValteNorSDKServiceBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ValteNorSDKService getService() {
            // Return this instance of LocalService so clients can call public methods
            return ValteNorSDKService.this;
        }
    }

    /**
     * Static so every scanner instance can share it; it turns raw scan records into key/value maps
     * and passes them to the beacon manager.
     */
    private static final BeaconEventListener mValteNorBLEScannerCallback = new BeaconEventListener() {

        @Override
        public void onScanStarted(String scanId, long msTimeStamp) {
            ServiceLocator.getInstance().getBeaconManagerInternal().didStartScanning(scanId, msTimeStamp);
        }

        @Override
        public void onScanStopped(String scanId, long msTimeStamp) {
            ServiceLocator.getInstance().getBeaconManagerInternal().didStopScanning(scanId, msTimeStamp);
        }

        @Override
        public void onBeaconEvent(ScanRecord beaconEvent) {

            Map<String, String> mappedUrlData = null;
            // The service-data parser is tried first; its map, if any, wins over the
            // manufacturer-data path.
            if (beaconEvent.getServiceData() != null && beaconEvent.getServiceData().size() > 0) {
                mappedUrlData = EddystoneParser.parse(beaconEvent.getServiceData());
            }

            // If we didn't find beacon data, check the manufacturer data as it may be Blucats magic
            if (mappedUrlData == null) {
                byte[] manufacturerData = beaconEvent.getManufacturerData();
                if (manufacturerData != null && manufacturerData.length > 0) {
                    // The native routine gets the raw advertisement bytes and the monitored region
                    // identifiers as an array, and its result is cast to a string map.
                    mappedUrlData = (Map<String, String>) nativeMagic(beaconEvent.getBytes(), ServiceLocator.getInstance().getBeaconManagerInternal().getMonitoredRegionIdentifiers().toArray());
                }
            }

            // A record that neither path could map is dropped without further action.
            if (mappedUrlData != null) {
                int rssi = beaconEvent.getRssi();
                String scanId = beaconEvent.getScanId().toString();
                String blueToothAddress = beaconEvent.getBluetoothAddress();

                // The advertised device name fills the local-name key only when the parsers did
                // not already supply one.
                if (!mappedUrlData.containsKey("getBC_AD_DATA_LOCAL_NAME_KEY")) {
                    mappedUrlData.put("getBC_AD_DATA_LOCAL_NAME_KEY", beaconEvent.getName());
                }

                ServiceLocator.getInstance().getBeaconManagerInternal().onBeaconDiscovered(blueToothAddress, mappedUrlData, rssi, scanId);
            }
        }

        @Override
        public void onBluetoothEnabled() {
            // Bluetooth turning on or off restarts or stops scanning through the beacon manager
            // rather than through the scanner directly.
            ServiceLocator.getInstance().getBeaconManagerInternal().startScanning();
        }

        @Override
        public void onBluetoothDisabled() {
            ServiceLocator.getInstance().getBeaconManagerInternal().stopScanning();
        }
    };

    private BroadcastReceiver didCacheSite = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The site arrives as a parcelable extra; a missing site is ignored, otherwise the
            // beacon manager refreshes it by its ID.
            BCSiteInternal site = (BCSiteInternal) intent.getParcelableExtra("ValteNorSDK_SITE");
            Logger.Printer.verbose("ValteNorSDKService", "didCacheSite %s: %s", getPackageName(), site);
            if (site != null) {
                ServiceLocator.getInstance().getBeaconManagerInternal().refreshSite(site.getSiteID());
            }
        }
    };

    private BroadcastReceiver didRemoveCachedSite = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The site id arrives as a String extra.
            String siteId = intent.getStringExtra("ValteNorSDK_SITE_ID");
            // The ID is passed through as received, and the beacon manager evicts beacons
            // belonging to that site.
            ServiceLocator.getInstance().getBeaconManagerInternal().evictBeaconsBySite(siteId);

        }
    };

    /**
     * Registering under an existing key replaces the earlier callback.
     */
    static void registerServiceCallback(String key, IValteNorSDKServiceCallback callback) {
        Logger.Printer.verbose("ValteNorSDKService", "registerValteNorSDKServiceCallback: %s", key);
        getValteNorSDKServiceCallbacks().put(key, callback);
    }

    static void unregisterServiceCallback(String key) {
        Logger.Printer.verbose("ValteNorSDKService", "unregisterValteNorSDKServiceCallback: %s", key);
        getValteNorSDKServiceCallbacks().remove(key);
    }

    /**
     * Same key rule as the service callbacks; these listeners receive onForeground and
     * onBackground.
     */
    static void registerSDKCallback(String key, LifecycleListener callback) {
        Logger.Printer.verbose("ValteNorSDKService", "registerValteNorSDKCallback: %s", key);
        getValteNorSDKCallbacks().put(key, callback);
    }

    static void didEnterBackground() {

        // If the service hasn't started yet, remember the transition so it can be applied once the SDK runs.
        if (ValteNorSDKService.getServiceContext() == null) {
            // Unlike didEnterForeground, only a missing service context defers here; a created but
            // not yet running service still gets the transition applied.
            synchronized (mPendingEnteringOperationLock) {
                mPendingEnteringBackground = true;
                mPendingEnteringForeground = false;
            }
            return;
        }

        Logger.Printer.verbose("ValteNorSDKService", "didEnterBackground");

        if (getBLEScanner() == null) {
            return;
        }

        // Background mode is set before onFirstSiteEntered, which both transitions call after
        // switching mode.
        getBLEScanner().setInBackground(true);
        getBLEScanner().onFirstSiteEntered();

        // The live map is iterated here, so an onBackground implementation must not register or
        // remove listeners during the call.
        for (String callbackKey : getValteNorSDKCallbacks().keySet()) {
            final LifecycleListener sdkCallback = getValteNorSDKCallbacks().get(callbackKey);
            if (sdkCallback != null) {
                sdkCallback.onBackground();
            }
        }
    }

    static void didEnterForeground() {
        // Deferred when the service is absent, not yet running, or stopping; runSDK replays the
        // pending foreground once it has started.
        if (ValteNorSDKService.getServiceContext() == null || !getIsRunning() || isStoppingPurring()) {
            synchronized (mPendingEnteringOperationLock) {
                mPendingEnteringForeground = true;
                mPendingEnteringBackground = false;
            }
            return;
        }

        Logger.Printer.verbose("ValteNorSDKService", "didEnterForeground");

        if (getBLEScanner() == null) {
            return;
        }

        // The region sync is requested only on a real background-to-foreground change, so repeated
        // foreground calls do not trigger more syncs.
        if (getBLEScanner().isInBackground()) {
            ServiceLocator.getInstance().getBeaconRegionManager().requestRegionSync();
            getBLEScanner().setInBackground(false);
        }

        getBLEScanner().onFirstSiteEntered();

        // Copied before iterating so onForeground implementations may change the listener map.
        WeakHashMap<String, LifecycleListener> sdkCallbacks = new WeakHashMap<String, LifecycleListener>(getValteNorSDKCallbacks());

        for (String callbackKey : sdkCallbacks.keySet()) {
            final LifecycleListener sdkCallback = sdkCallbacks.get(callbackKey);
            if (sdkCallback != null) {
                sdkCallback.onForeground();
            }
        }
    }

    /**
     * Pausing maps to the scanner's onSiteEntered and does nothing unless the SDK is running.
     */
    static void pauseBLEScanner() {
        if (!getIsRunning()) {
            return;
        }

        if (getBLEScanner() != null) {
            getBLEScanner().onSiteEntered();
        }
    }

    /**
     * Resuming maps to onSiteExited and is likewise ignored while the SDK is not running.
     */
    static void resumeBLEScanner() {
        if (!getIsRunning()) {
            return;
        }

        if (getBLEScanner() != null) {
            getBLEScanner().onSiteExited();
        }
    }

    /**
     * Unlike pause and resume, this call is not gated on the running flag, only on a scanner
     * existing.
     */
    static void refreshBLEScanner() {
        if (getBLEScanner() != null) {
            getBLEScanner().onFirstSiteEntered();
        }
    }

    /**
     * Scan data obtained outside the scanner is handed to it in the same form it would report
     * itself.
     */
    static void forwardScanResult(String name, String macAddress, int rssi, byte[] scanData) {
        if (getBLEScanner() != null) {
            getBLEScanner().onBeaconDiscovered(name, macAddress, rssi, scanData);
        }
    }

    /**
     * The token is stored encrypted under the package-named preferences file and decrypted on the
     * way out.
     */
    private String restoreAppToken() {
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        String encryptedToken = sharedPreferences.getString("ValteNorSDK_APP_TOKEN", "");
        return SecurityUtils.decryptString(encryptedToken);

    }

    private void saveAppToken(String appToken) {

        // commit writes synchronously, so the token is on disk before this method returns.
        String encryptedToken = SecurityUtils.encryptString(appToken);

        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString("ValteNorSDK_APP_TOKEN", encryptedToken).commit();

    }

    private void clearAppToken() {
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().remove("ValteNorSDK_APP_TOKEN").commit();
    }

    /**
     * Starts the SDK without server verification: local storage, visit tracking, location-based
     * site caching and crowd-sourced beacon updates are all forced off before the token is
     * applied.
     */
    private void startPurringWithoutApiWithAppToken(String appToken) {
        SdkConfig config = ServiceLocator.getInstance().getAppSettings();
        Logger.Printer.verbose("ValteNorSDKService", "startPurringWithoutApiWithAppToken");
        Logger.Printer.verbose("ValteNorSDKService", "isConfigured %s", config.getSynced());

        setIsVerifyingApp(false);
        setWasAppTokenInvalid(false);

        Map<String, String> otherOptions = new HashMap<String, String>();
        otherOptions.put("BC_OPTION_USE_LOCAL_STORAGE", "false");
        otherOptions.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "false");
        otherOptions.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
        otherOptions.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "false");

        config.putOptions(otherOptions);

        config.setAppToken(appToken);

        // The configuration is synced here if needed, because startRunning refuses to start an
        // unsynced configuration.
        if (!config.getSynced()) {
            config.configure();
        }

        // The token is persisted in encrypted form even when it is blank.
        String encryptedToken = SecurityUtils.encryptString(appToken);
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString("ValteNorSDK_APP_TOKEN", encryptedToken).commit();

        // A blank token stops anything still running and ends the start attempt instead of
        // running.
        if (!StringUtils.isBlank(appToken)) {
            runSDK();
        } else {
            stopRunning();
            setIsStartingToPurr(false);
        }

    }

    private void startPurringWithAppToken(String appToken) {
        SdkConfig config = ServiceLocator.getInstance().getAppSettings();
        Logger.Printer.verbose("ValteNorSDKService", "startPurringWithAppToken");
        Logger.Printer.verbose("ValteNorSDKService", "isConfigured %s", config.getSynced());

        // The token is set on the configuration before configure so any sync uses it.
        config.setAppToken(appToken);

        if (!config.getSynced()) {
            config.configure();
        }

        saveAppToken(appToken);

        BCAccountManager accountManager = ServiceLocator.getInstance().getAccountManager();
        // The restore may already mark the app as verified, which the status check below relies
        // on.
        accountManager.attemptAppRestoreAndVerifyWithToken(appToken);

        // If the app is already verified, run the SDK right away.
        if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            setIsVerifyingApp(false);
            runSDK();

            if (accountManager.getVerifiedApp() != null) {
                if (accountManager.getVerifiedApp().wasVerifiedWithinTimeInterval(config.getRemoteConfigurationRefreshInterval())) {
                    // App was verified recently enough, no need to verify again
                    return;
                }
            }
        }

        verifyApp();
    }

    private void verifyApp() {
        Logger.Printer.verbose("ValteNorSDKService", "app verifying. ");

        // A verification already in flight makes this call a no-op, so repeated triggers such as
        // network changes do not stack requests.
        if (isVerifyingApp()) {
            Logger.Printer.verbose("ValteNorSDKService", "app is verifying");
            return;
        }

        setIsVerifyingApp(true);
        setWasAppTokenInvalid(false);

        final SdkConfig config = ServiceLocator.getInstance().getAppSettings();

        if (config.isUseApi()) {
            // Verification runs asynchronously; the outcome arrives in the callbacks below, which
            // always clear the verifying flag first.
            config.verifyApp(config.getAppToken(), new BCAccountManagerCallback() {
                @Override
                public void onDidVerifyApp(BCApp verifiedApp) {
                    Logger.Printer.verbose("ValteNorSDKService", "app verified.");
                    setIsVerifyingApp(false);

                    Logger.Printer.verbose("ValteNorSDKService", "runSDK 515");
                    // runSDK returns early if the SDK is already running, so a successful
                    // re-verification does not restart anything.
                    ValteNorSDKService.this.runSDK();
                }

                @Override
                public void onDidFailWithError(BCError bcError) {
                    Logger.Printer.verbose("ValteNorSDKService", "app verified failure.");
                    setIsVerifyingApp(false);

                    // Only a not-verified or invalid status stops the SDK; any other status after
                    // a failure leaves it running as it was.
                    if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED || ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {
                        Logger.Printer.verbose("ValteNorSDKService", "app verified failure. %s", ValteNorSDK.getAppTokenVerificationStatus());
                        stopRunning();
                        setIsStartingToPurr(false);
                    }
                }

                @Override
                public void onDidLogInPerson(BCPerson person) {

                }

                @Override
                public void onDidLogOff() {

                }
            });
        }
    }
    /**
     * Called when the network comes back; it retries verification only with the API enabled, a
     * not-verified status and no verification already running.
     */
    private void reverifyApp() {
        Logger.Printer.verbose("ValteNorSDKService", "re-verify app.");
        SdkConfig config = ServiceLocator.getInstance().getAppSettings();

        boolean shouldVerify = config.isUseApi()
                && ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED
                && !isVerifyingApp();

        if (shouldVerify) {
            verifyApp();
        }
    }

    private void runSDK() {
        if (getIsRunning()) {
            return;
        }

        SdkConfig config = ServiceLocator.getInstance().getAppSettings();

        // Persisted notifications are restored before the subsystems start.
        retrieveLocalNotifications();

        // start service
        startRunning();

        // save also the correct SDK options
        config.saveOptions(ValteNorSDKService.getServiceContext());

        // notify the service callbacks
        Set<String> serviceCallbackKeys = new HashSet<String>(getValteNorSDKServiceCallbacks().keySet());

        for (String key : serviceCallbackKeys) {
            final IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
            if (callback != null) {
                callback.onDidStartService();
            }
        }

        if (getBLEScanner() != null) {
            Logger.Printer.verbose("ValteNorSDKService", "ValteNorSDKService running in %s", getBLEScanner().isInBackground() ? "background" : "foreground");
        }

        // Apply a foreground or background transition that arrived before the SDK was running.
        synchronized (mPendingEnteringOperationLock) {
            if (mPendingEnteringForeground) {
                mPendingEnteringForeground = false;
                ValteNorSDKService.didEnterForeground();
            } else if (mPendingEnteringBackground) {
                mPendingEnteringBackground = false;
                ValteNorSDKService.didEnterBackground();
            }
        }
    }

    private void startRunning() {

        Logger.Printer.verbose("ValteNorSDKService", "startRunning");

        SdkConfig config = ServiceLocator.getInstance().getAppSettings();

        // Both a non-blank token and a synced configuration are required; without them the
        // starting flag is cleared and the running flag stays false.
        if (StringUtils.isBlank(config.getAppToken()) || !config.getSynced()) {
            setIsStartingToPurr(false);
            return;
        }

        Logger.Printer.verbose("ValteNorSDKService", "configured and token stored.");

        // Start order is location, beacon discovery, scanner, command queue, optional region
        // monitoring and ranging, download and upload managers, then native code; stopRunning
        // tears these down.
        ServiceLocator.getInstance().getLocationClient().start(ValteNorSDKService.getServiceContext());

        BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManagerInternal();
        beaconManager.startDiscoveringBeacons();


        if (getBLEScanner() != null) {
            getBLEScanner().startScan();
        }

        beaconManager.resumeCommandQueue();
        if (config.isMonitorValteNorRegionOnStartup()) {
            beaconManager.startMonitoringDefaultRegion();
        }

        if (config.isMonitorAllAvailableRegionsOnStartup()) {
            beaconManager.startRanging();
        }

        ServiceLocator.getInstance().getDownloadOperationManager().startProcessing();
        ServiceLocator.getInstance().getUploadOperationManager().start();
        nativeStartRunning();

        // Set last, so getIsRunning turns true only once every subsystem has been started.
        setIsRunning(true);
        setIsStartingToPurr(false);
    }

    private void stopRunning() {

        if (!getIsRunning()) {
            return;
        }

        // reset some state
        setIsVerifyingApp(false);
        // The running flag drops before teardown, so pauseBLEScanner, resumeBLEScanner and
        // didEnterForeground stop acting on the scanner while it is being stopped.
        setIsRunning(false);

        BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManagerInternal();
        beaconManager.stopDiscoveringBeacons();

        if (getBLEScanner() != null) {
            getBLEScanner().stopScan();
        }

        SdkConfig config = ServiceLocator.getInstance().getAppSettings();

        beaconManager.pauseCommandQueue();

        // Stopping follows the configuration's current startup flags, matching what startRunning
        // started as long as those flags have not changed in between.
        if (config.isMonitorValteNorRegionOnStartup()) {
            beaconManager.stopMonitoringDefaultRegion();
        }

        if (config.isMonitorAllAvailableRegionsOnStartup()) {
            beaconManager.stopRanging();
        }

        ServiceLocator.getInstance().getDownloadOperationManager().stopProcessing();
        ServiceLocator.getInstance().getUploadOperationManager().stop();
        ServiceLocator.getInstance().getLocationClient().stop();
        // Micro-location updates and every scheduled local notification are cancelled as well, so
        // nothing fires while stopped.
        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(null);
        BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();

        nativeStopRunning();
    }

    /**
     * Rebuilds local notifications from preferences and reschedules them together with those the
     * manager already holds. Fields use keys of the form "BCLocalNotification_<id>_<field>"; for
     * ID "7" the fire time is read from "BCLocalNotification_7_FireAfter".
     */
    private void retrieveLocalNotifications() {

        Logger.Printer.verbose("ValteNorSDKService", "retrieveLocalNotifications");
        List<BCLocalNotification> scheduledNotifications = BCLocalNotificationManager.getInstance().getScheduledLocalNotifications();
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        Set<String> localNotificationIds = preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>());
        for (String localNotificationId : localNotificationIds) {
            // IDs are parsed with Integer.parseInt, so a non-numeric ID in the stored set throws
            // NumberFormatException.
            BCLocalNotification localNotification = new BCLocalNotification(Integer.parseInt(localNotificationId));

            String siteID = preferences.getString(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationId), "");
            String siteName = preferences.getString(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationId), "");
            // A site is attached only when an ID or a name was stored; each of the two is applied
            // only when it is non-blank.
            if (!StringUtils.isBlank(siteID) || !StringUtils.isBlank(siteName)) {

                BCSiteInternal fireInSite = (BCSiteInternal) localNotification.getFireInSite();
                if (fireInSite == null) {
                    fireInSite = new BCSiteInternal();
                }

                if (!StringUtils.isBlank(siteID)) {
                    fireInSite.setSiteID(siteID);
                }

                if (!StringUtils.isBlank(siteName)) {
                    fireInSite.setName(siteName);
                }

                localNotification.setFireInSite(fireInSite);
            }

            long fireAfterMillisecondsSinceEpoch = preferences.getLong(String.format("BCLocalNotification_%s_FireAfter", localNotificationId), 0);
            // A stored value of zero, the default when the key is missing, leaves the fire time
            // unset.
            if (fireAfterMillisecondsSinceEpoch > 0) {
                localNotification.setFireAfter(new Date(fireAfterMillisecondsSinceEpoch));
            }

            Set<String> fireInCategoryNames = preferences.getStringSet(String.format("BCLocalNotification_%s_FireInCategories", localNotificationId), new HashSet<String>());
            List<BCCategory> fireInCategories = new ArrayList<BCCategory>();
            for (String categoryName : fireInCategoryNames) {
                BCCategory category = new BCCategory();
                category.setName(categoryName);
                fireInCategories.add(category);
            }

            // Categories are rebuilt from names only and attached only when at least one was
            // stored.
            if (fireInCategories.size() > 0) {
                localNotification.setFireInCategories(fireInCategories);
            }

            String proximityString = preferences.getString(String.format("BCLocalNotification_%s_FireInProximity", localNotificationId), "");
            if (!StringUtils.isBlank(proximityString)) {
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // proximity constant.
                localNotification.setFireInProximity(BCBeacon.BCProximity.valueOf(proximityString));
            }

            String alertContentTitle = preferences.getString(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationId), "");
            if (!StringUtils.isBlank(alertContentTitle)) {
                localNotification.setAlertContentTitle(alertContentTitle);
            }

            String alertContentText = preferences.getString(String.format("BCLocalNotification_%s_AlertContentText", localNotificationId), "");
            if (!StringUtils.isBlank(alertContentText)) {
                localNotification.setAlertContentText(alertContentText);
            }

            String alertSmallIcon = preferences.getString(String.format("BCLocalNotification_%s_AlertSmallIcon", localNotificationId), "");
            if (!StringUtils.isBlank(alertSmallIcon)) {
                // The icon is stored as a numeric string and parsed back with Integer.parseInt.
                localNotification.setAlertSmallIcon(Integer.parseInt(alertSmallIcon));
            }

            String alertSound = preferences.getString(String.format("BCLocalNotification_%s_AlertSound", localNotificationId), "");
            if (!StringUtils.isBlank(alertSound)) {
                localNotification.setAlertSound(Uri.parse(alertSound));
            }

            String contentIntentClassName = preferences.getString(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationId), "");
            if (!StringUtils.isBlank(contentIntentClassName)) {
                Class clazz;
                // A class that cannot be loaded is logged and the notification is kept without a
                // content intent.
                try {
                    clazz = Class.forName(contentIntentClassName);
                    localNotification.setContentIntent(new Intent(ValteNorSDKService.getServiceContext(), clazz));
                } catch (Exception e) {
                    Logger.Printer.error("ValteNorSDKService", e.toString());
                }
            }

            // Duplicates are detected through the notification's equals, so a restored entry
            // matching an already scheduled one is not added twice.
            if (!scheduledNotifications.contains(localNotification)) {
                scheduledNotifications.add(localNotification);
            }

            Logger.Printer.verbose("ValteNorSDKService", "retrieved localNotification %s", localNotificationId);

        }

        // Everything is cancelled first and then scheduled again from the merged list.
        BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();

        // Schedule the local notifications
        for (BCLocalNotification restoredLocalNotification : scheduledNotifications) {
            BCLocalNotificationManager.getInstance().scheduleLocalNotification(restoredLocalNotification, false);
        }
    }

    private void configureValteNorSDKWithOptions() {
        SdkConfig config = ServiceLocator.getInstance().getAppSettings();
        // Without settings there is nothing to configure, so the saved options are not restored.
        if (config == null) {
            return;
        }

        // configure the SDK with the saved options
        config.putOptions(config.restoreOptions());
    }

    static {
        // Loaded when the class is initialized, so the native methods below can be bound; a
        // missing library makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("valtenor_sdk");
    }

    /**
     * Used only by onBeaconEvent, which casts its result to a string map.
     */
    private static native Object nativeMagic(Object object, Object o);

    /**
     * Called as the final step of startRunning, and its counterpart below as the final step of
     * stopRunning.
     */
    private native void nativeStartRunning();

    private native void nativeStopRunning();

    /**
     * Returns the stored app token.
     */
    public static String getToken() {
        // Returns null when no service instance is alive, and also when nothing is stored.
        if (ValteNorSDKService.getServiceContext() == null) {
            return null;
        }

        SharedPreferences sharedPreferences = ValteNorSDKService.getServiceContext().getSharedPreferences(ValteNorSDKService.getServiceContext().getPackageName(), MODE_PRIVATE);

        // Returns the value as stored, which saveAppToken writes in encrypted form; unlike
        // restoreAppToken it does not decrypt.
        return sharedPreferences.getString("ValteNorSDK_APP_TOKEN", null);
    }

    private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity broadcast triggers a check; when the network is down nothing
            // happens.
            boolean networkUp = NetworkUtils.isNetworkAvailable(getServiceContext());
            if (networkUp) {
                // Queued uploads are retried first, then re-verification runs if the token is
                // still not verified.
                ServiceLocator.getInstance().getUploadOperationManager().enqueueUploads();
                reverifyApp();
            }
        }
    };
}
