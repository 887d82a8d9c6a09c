/*
 * Derives a beacon scan state (0 to 4) from the background flag, the number of sites the device is
 * inside and the screen, and tells subclasses through onScanStateChanged whenever it changes.
 * State 1 (foregrounded) is a transitional state: requestState arms a main-thread timer that after
 * 19.6 s recomputes the real state. State 3 is re-checked every 39.2 s the same way. Screen and
 * Bluetooth broadcasts feed into the same path, so onBeforeStartScanning must register them and
 * onAfterStopScanning must drop them. It also stores the last scan time in the default shared
 * preferences, arms a wake-up alarm that starts ValteNorSDKService, and turns raw advertisement
 * UUID bytes into UUIDs.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

abstract class BaseScanner {

    // scan state codes: 0 background not in site, 1 foregrounded, 2 foreground in site,
    // 3 foreground not in site, 4 background in site
    protected volatile Integer scanState;

    public static String extraAlarmWakeup = "EXTRA_ALARM_WAKEUP";
    /**
     * Key of the last scan time in the default shared preferences; getLastScanTime treats a
     * missing key as 0.
     */
    public static String lastScanTimePref = "PREF_LAST_SCAN_TIME";
    /**
     * Bluetooth base UUID; uuidFromBytes adds its bits to 16- and 32-bit short UUIDs to make full
     * 128-bit ones.
     */
    public static final ParcelUuid baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

    protected BluetoothAdapter btAdapter;
    protected HandlerThread handlerThread;
    protected BeaconEventListener listener;
    protected Handler handler;
    private volatile Boolean enabled;
    private volatile Boolean screenOff;

    private volatile UUID scanId;
    /**
     * Starts true, so until a caller says otherwise the computed states are the background ones, 0
     * or 4.
     */
    private volatile Boolean inBackground;
    /**
     * Sites currently inside, changed only by onSiteEntered and onSiteExited; starts at 0, and an
     * exit at 0 is skipped, so it does not go negative through them.
     */
    private volatile Integer sitesInsideCount;

    /**
     * Taken from the running service in the constructor and looked up again in registerReceivers;
     * while null, preferences, alarms and receivers all do nothing.
     */
    private Context context;
    private AlarmManager alarmManager;
    /**
     * Starts ValteNorSDKService with extraAlarmWakeup set to true; built once in the constructor
     * and shared by scheduleAlarm and cancelAlarm.
     */
    private PendingIntent alarmIntent;
    protected PowerManager powerManager;

    protected int getScanState() {
        synchronized (scanState) {
            return scanState;
        }
    }

    /**
     * Any code outside 0 to 4 gets the same name as state 0.
     */
    protected String stateName(Integer state) {
        switch (state) {
            case 1:
                return "BC_SCAN_STATE_APP_FOREGROUNDED";
            case 2:
                return "BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE";
            case 3:
                return "BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE";
            case 0:
                return "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
            case 4:
                return "BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE";
            default:
                return "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
        }
    }

    private void setScanState(int state) {
        synchronized (scanState) {
            scanState = state;
        }
    }

    protected boolean isEnabled() {
        synchronized (enabled) {
            return enabled;
        }
    }

    protected void setEnabled(boolean enabled) {
        synchronized (this.enabled) {
            this.enabled = enabled;
        }
    }

    protected boolean isScreenOff() {
        synchronized (screenOff) {
            return screenOff;
        }
    }

    protected void setScreenOff(boolean screenOff) {
        synchronized (this.screenOff) {
            this.screenOff = screenOff;
        }
    }

    protected UUID getScanId() {
        synchronized (scanId) {
            return scanId;
        }
    }

    protected void setScanId(UUID scanId) {
        synchronized (this.scanId) {
            this.scanId = scanId;
        }
    }

    public boolean isInBackground() {
        synchronized (inBackground) {
            return inBackground;
        }
    }

    public void setInBackground(boolean inBackground) {
        synchronized (this.inBackground) {
            this.inBackground = inBackground;
        }
    }

    private int getSitesInsideCount() {
        synchronized (sitesInsideCount) {
            return sitesInsideCount;
        }
    }

    private void setSitesInsideCount(int sitesInsideCount) {
        synchronized (this.sitesInsideCount) {
            this.sitesInsideCount = sitesInsideCount;
        }
    }

    /**
     * Returns 0 both when no context is known and when nothing has been stored yet.
     */
    public Long getLastScanTime() {
        if (context == null) {
            return 0L;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.contains(lastScanTimePref)) {
            return sharedPreferences.getLong(lastScanTimePref, 0);
        } else {
            return 0L;
        }
    }

    /**
     * commit writes synchronously on the calling thread; without a context the value is silently
     * not stored.
     */
    protected void setLastScanTime(Long lastScanTime) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(lastScanTimePref, lastScanTime).commit();
    }

    /**
     * The state starts at 1, so the first requestState(1), for example from
     * refreshApplicationState, arms the foregrounded timer; the screen flag is read from
     * PowerManager only when the service context exists.
     */
    public BaseScanner(BeaconEventListener listener) {

        Logger.Printer.verbose("ValteNorBLEScanner", "ValteNorBLEScanner created");

        this.listener = listener;

        scanState = 1;

        // The main looper runs stateTimer, so every timer-driven state change happens on the main
        // thread whatever thread posted it.
        handler = new Handler(Looper.getMainLooper());
        enabled = false;
        screenOff = false;
        scanId = UUID.randomUUID();
        inBackground = true;
        sitesInsideCount = 0;

        context = ValteNorSDKService.getServiceContext();

        if (context != null) {
            alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            final Intent INTENT_WAKEUP = new Intent(context, ValteNorSDKService.class);
            INTENT_WAKEUP.putExtra(extraAlarmWakeup, true);
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 for this
            // service and replaces it with this one.
            alarmIntent = PendingIntent.getService(context, 0, INTENT_WAKEUP, PendingIntent.FLAG_CANCEL_CURRENT);

            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOff = !powerManager.isScreenOn();
        }
    }

    /**
     * Only the entry that takes the count from 0 to 1 calls onFirstSiteEntered; for example a
     * second overlapping site moves it from 1 to 2 with no state refresh.
     */
    public void onSiteEntered() {
        final int count = getSitesInsideCount();
        setSitesInsideCount(count + 1);
        if (count == 0 && getSitesInsideCount() > 0) {
            Logger.Printer.verbose("ValteNorBLEScanner", "incrementSitesInsideCount -> refreshApplicationState");
            onFirstSiteEntered();
        }
    }

    /**
     * Only the exit that brings the count from 1 to 0 refreshes the state; exits at 0 change
     * nothing.
     */
    public void onSiteExited() {
        final int count = getSitesInsideCount();
        if (count > 0) {
            setSitesInsideCount(count - 1);
            if (getSitesInsideCount() == 0) {
                Logger.Printer.verbose("ValteNorBLEScanner", "decrementSitesInsideCount -> refreshApplicationState");
                refreshApplicationState(true);
            }
        }
    }

    public void onFirstSiteEntered() {
        refreshApplicationState(false);
    }

    /**
     * While still in state 1 this re-arms the 19.6 s foregrounded timer, delaying the real
     * computation, instead of computing a state at once.
     */
    public void refreshApplicationState(boolean exiting) {

        Logger.Printer.verbose("ValteNorBLEScanner", "refreshApplicationState in %s", isInBackground() ? "background" : "foreground");

        if (getScanState() == 1) {
            requestState(1);
        } else {
            computeScanState();
        }
    }


    protected void cancelStateTimer() {
        if (handler != null) {
            handler.removeCallbacks(stateTimer);
        }
    }

    /**
     * Any pending timer is removed first, so at most one is queued; states 1 and 3 re-arm it and
     * the others leave none. For example, requesting 3 while already in 3 restarts the 39.2 s wait
     * but applies nothing.
     */
    protected void requestState(int requestedState) {

        handler.removeCallbacks(stateTimer);

        if (requestedState == 1) {
            Logger.Printer.verbose("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_FOREGROUNDED");
            handler.postDelayed(stateTimer, 19600L);
        } else if (requestedState == 3) {
            Logger.Printer.verbose("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE");
            handler.postDelayed(stateTimer, 39200L);
        }

        if (getScanState() == requestedState) {
            Logger.Printer.verbose("ValteNorBLEScanner", "Application state request is the same. Do nothing");
        } else {
            applyApplicationState(requestedState);
        }
    }

    /**
     * With the screen off a change is dropped unless leaving state 1. The state is stored before
     * the token check, so when the API is used and the app token is not verified the new state
     * holds but subclasses are not notified.
     */
    protected void applyApplicationState(int newState) {

        if (isScreenOff() && getScanState() != 1) {
            Logger.Printer.verbose("ValteNorBLEScanner", "Screen is off. Application state change ignored. %s", stateName(newState));
        } else {

            Logger.Printer.verbose("ValteNorBLEScanner", "application state SET to %s", stateName(newState));
            setScanState(newState);

            SdkConfig appSettings = ServiceLocator.getInstance().getAppSettings();
            if (appSettings.isUseApi() &&
                    ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
                return;
            }
            onScanStateChanged();
        }
    }

    /**
     * Background with any site gives 4 and without gives 0; foreground with any site gives 2 and
     * without gives 3.
     */
    private void computeScanState() {
        if (isInBackground()) {
            if (getSitesInsideCount() > 0) {
                requestState(4);
            } else {
                requestState(0);
            }
        } else {
            if (getSitesInsideCount() > 0) {
                requestState(2);
            } else {
                requestState(3);
            }
        }
    }

    /**
     * Acts only in states 1 and 3. For example, in state 3 while still in the foreground outside
     * every site it requests 3 again, which re-arms the 39.2 s timer, so the check repeats until a
     * site is entered.
     */
    private Runnable stateTimer = new Runnable() {
        @Override
        public void run() {
            if (getScanState() == 1) {
                computeScanState();
            } else if (getScanState() == 3) {
                computeScanState();
            }
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.Printer.verbose("ValteNorBLEScanner", "Screen turned off. Application going in to background");
                // Applied before the screen flag is set, because applyApplicationState ignores
                // changes once isScreenOff is true; in the reverse order the drop to state 0 would
                // be lost.
                applyApplicationState(0);
                setScreenOff(true);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger.Printer.verbose("ValteNorBLEScanner", "Screen turned on");
                // Cleared first so the following requestState(1) is not blocked by the screen-off
                // check in applyApplicationState.
                setScreenOff(false);
                requestState(1);
            }
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A null intent or a missing extra leaves MIN_VALUE, which matches neither branch, so
            // nothing happens.
            int state = Integer.MIN_VALUE;
            if (intent != null) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            }

            if (state == BluetoothAdapter.STATE_ON) {
                Logger.Printer.verbose("ValteNorBLEScanner", "Bluetooth enabled");
                if ( listener != null ) {
                    listener.onBluetoothEnabled();
                }
                // Notifies subclasses with the state unchanged, so they can act on the radio being
                // back.
                onScanStateChanged();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                Logger.Printer.verbose("ValteNorBLEScanner", "Bluetooth disabled");
                if ( listener != null ) {
                    listener.onBluetoothDisabled();
                }
            }
        }
    };

    protected void registerReceivers() {
        // Dropping any earlier registration first lets this be called repeatedly without
        // registering the receivers twice.
        unregisterReceivers();

        if(context == null){
            context = ValteNorSDKService.getServiceContext();
        }

        if(context == null){
            return;
        }

        final IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

        context.registerReceiver(screenReceiver, screenFilter);
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        Logger.Printer.verbose("ValteNorBLEScanner", "screen-onoff revr is registered");
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered; it is logged
     * and ignored, so this is harmless before registerReceivers.
     */
    protected void unregisterReceivers() {
        if (context == null) {
            return;
        }

        try {
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            Logger.Printer.verbose("ValteNorBLEScanner", e.toString());
        }

        try {
            context.unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException e) {
            Logger.Printer.verbose("ValteNorBLEScanner", e.toString());
        }
    }

    /**
     * Replaces any pending alarm. The delay is the configured minutes times 60 000 ms on the
     * elapsed-realtime clock, which also wakes the device; for example 15 minutes gives now + 900
     * 000 ms. From API 23 on, setAndAllowWhileIdle lets it fire while the device is idle in Doze.
     */
    @SuppressLint("NewApi")
    protected void scheduleAlarm() {
        cancelAlarm();

        if (context != null && alarmManager != null && alarmIntent != null) {
            final SdkConfig appSettings = ServiceLocator.getInstance().getAppSettings();

            // The 60L factor makes the product long, so large minute values do not overflow int
            // arithmetic.
            long wakeupTime = SystemClock.elapsedRealtime() + (appSettings.getDeepSleepWakeupIntervalMinutes() * 60L * 1000L);

            Logger.Printer.verbose("ValteNorBLEScanner", "setAlarmManager for %d mins", appSettings.getDeepSleepWakeupIntervalMinutes());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime, alarmIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime, alarmIntent);
            }
        }
    }

    protected void cancelAlarm() {
        Logger.Printer.verbose("ValteNorBLEScanner", "cancelAlarmManager");

        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Runs once before the scan threads start: listens for screen and Bluetooth changes and drops
     * a pending wake-up alarm, since scanning runs again.
     */
    protected void onBeforeStartScanning() {
        registerReceivers();
        cancelAlarm();
    }

    /**
     * Runs before the scan threads are torn down, so the state timer cannot fire meanwhile.
     */
    protected void onBeforeStopScanning() {
        cancelStateTimer();
    }

    /**
     * Runs once scanning has fully stopped.
     */
    protected void onAfterStopScanning() {
        unregisterReceivers();
    }

    /**
     * Brings the state in line with the background flag and the site count before a scan pass
     * reads its timings. Unlike computeScanState it leaves the state timer alone, so state 1 is
     * still resolved by the timer, and while the screen is off the state holds.
     */
    protected void updateScanState() {
        if (isScreenOff() || getScanState() == 1) {
            return;
        }

        final int state;
        if (isInBackground()) {
            state = getSitesInsideCount() > 0 ? 4 : 0;
        } else {
            state = getSitesInsideCount() > 0 ? 2 : 3;
        }

        if (state != getScanState()) {
            Logger.Printer.verbose("ValteNorBLEScanner", "scan state updated to %s", stateName(state));
            setScanState(state);
        }
    }

    /**
     * No scanner cycles its regions between scans, so cycleRegions is never reached.
     */
    protected boolean isRegionCyclingEnabled() {
        return false;
    }

    protected void cycleRegions() {
    }

    /**
     * Returns null for null input or any length other than 2, 4 or 16. Every length is read
     * little-endian, the order used in advertisement data.
     */
    public static UUID uuidFromBytes(byte[] aData) {

        if (aData == null) {
            return null;
        }

        UUID uuid = null;

        if (aData.length != 2 && aData.length != 4 && aData.length != 16) {
            return null;
        }

        if (aData.length == 16) {
            // Bytes 8 to 15 form the most significant half and bytes 0 to 7 the least, so the 16
            // bytes appear reversed compared with the printed UUID.
            ByteBuffer bb = ByteBuffer.wrap(aData).order(ByteOrder.LITTLE_ENDIAN);
            long high = bb.getLong(8);
            long low = bb.getLong(0);
            return new UUID(high, low);
        }

        long longForShortData = 0;

        if (aData.length == 2) {
            // Little-endian: bytes {0x0F, 0x18} give 0x180F.
            longForShortData =
                    (long) (aData[0] & 0xFF) +
                            ((long) (aData[1] & 0xFF) << 8);
        } else {
            longForShortData =
                    (long) (aData[0] & 0xFF) +
                            ((long) (aData[1] & 0xFF) << 8) +
                            ((long) (aData[2] & 0xFF) << 16) +
                            ((long) (aData[3] & 0xFF) << 24);
        }

        // The short value goes into bits 32 to 63 of the base UUID's high half. For 0x180F:
        // 0x0000180F00000000 + 0x0000000000001000 gives 0000180f-0000-1000-8000-00805f9b34fb.
        long first = longForShortData << 32;

        first = first + baseUuid.getUuid().getMostSignificantBits();

        long second = baseUuid.getUuid().getLeastSignificantBits();

        uuid = new UUID(first, second);

        return uuid;
    }

    /**
     * Same length rules as uuidFromBytes, with null passed through.
     */
    public static ParcelUuid parcelUuidFromBytes(byte[] data) {
        UUID uuid = uuidFromBytes(data);
        if (uuid != null) {
            return new ParcelUuid(uuid);
        }
        return null;
    }

    public abstract void startScan();

    public abstract void stopScan();

    public abstract void resumeScan();

    /**
     * Called by applyApplicationState after a state change and by the Bluetooth receiver when the
     * radio turns on.
     */
    protected abstract void onScanStateChanged();

    /**
     * Subclass scan callbacks pass each advertisement here with its raw scan record bytes.
     */
    public abstract void onBeaconDiscovered(final String name, String macAddress, final int rssi, final byte[] scanRecord);
}
