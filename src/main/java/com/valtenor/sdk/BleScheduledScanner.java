/*
 * Runs BLE scanning as a repeating cycle on two low-priority background threads. A schedule loop
 * starts a scan, sleeps for the scan time, stops it and then sleeps for the pause time. A restart
 * loop polls a pending flag every 100 ms and replaces the schedule thread when the flag is set.
 * Subclasses supply startBleScan and stopBleScan, and sleep lengths come from settings reloaded on
 * each config change plus the inherited scanState. The volatile Boolean flags are how startScan,
 * stopScan and the two loops tell each other to keep going or exit, and discovered devices are
 * wrapped in ScanRecords on a HandlerThread before reaching the listener.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import java.util.Date;

abstract class BleScheduledScanner extends BaseScanner implements SdkConfig.ConfigListener {

    private static final String TAG = "AcmeBLEScheduledScanner";
    private static final String WAIT_LOCK_NAME = "AcmeBLEScheduledScanner";

    /**
     * Created lazily by acquireWakeLock; the schedule loop releases it before each pause and on
     * each failure path, but not before the scan-window sleep, so a held lock spans the scan
     * itself.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Static, so all instances share one schedule thread and one restart thread; startScan creates
     * them only when null, and stopScan and restartScheduleThreadRun set them back to null once
     * the old thread is no longer alive.
     */
    protected static volatile Thread scanScheduleThread = null;
    protected static volatile Thread restartScheduleThread = null;
    /**
     * Set in startScan to post discovery work onto the HandlerThread's looper; stopScan sets it to
     * null.
     */
    protected Handler handler;

    /**
     * adaptiveTiming chooses between the fixed scanDuration and pauseDuration pair and the
     * scanState table in getScanSleepTime and getScanIntervalTime; loadScanTimes overwrites all
     * three.
     */
    boolean adaptiveTiming = true;
    long pauseDuration = 1400;
    long scanDuration = 6000;


    // Used to schedule Scan start and stop
    private Runnable scanScheduleRunnable = new Runnable() {
        // Each pass calls updateScanState first, so the sleep lengths chosen later in that pass
        // follow the current state. An interrupt during any sleep clears scheduleRunning and
        // returns, which skips the release and state update after the loop, so the one catch
        // reached while the lock may still be held releases it itself.
        @Override
        public void run() {

            // scheduleRunning is cleared by stopScan or the restart loop, but it is read only here
            // between passes, so a pass in progress ends early only if an interrupt cuts one of
            // its sleeps short.
            while (isScheduleRunning()) {
                updateScanState();
                // Check whether location service is enabled
                if (!ServiceLocator.getInstance().getLocationClient().isLocationServicesEnabled()) {
                    // If it is not enabled, sleep for determined period of time
                    releaseWakeLock();
                    try {
                        // With location services off no scan is tried; the loop waits one
                        // scan-sleep period, 3000 ms in adaptive states other than 1 and 2, and
                        // then checks again.
                        Thread.sleep(getScanSleepTime());
                    } catch (InterruptedException e) {
                        Logger.Printer.debug(TAG, "location manager disabled sleep interrupted");
                        setScheduleRunning(false);
                        return;
                    }
                    Logger.Printer.warn(TAG, "location service disabled");
                } else {
                    // if it is enabled then start scanning for BLE
                    if (!startBleScan()) {
                        // If scan did not start release the lock
                        releaseWakeLock();
                        // sleep for determined period of time then when sleep is finished we will loop
                        try {
                            // A failed start is retried after one scan-sleep period, with no pause
                            // interval and no last scan time recorded.
                            Thread.sleep(getScanSleepTime());
                        } catch (InterruptedException e) {
                            Logger.Printer.debug(TAG, "did not start BLE scan sleep interrupted");
                            setScheduleRunning(false);
                            return;
                        }

                    } else {
                        // BLE scan did start now sleep for scan duration
                        try {
                            // This sleep is the scan window itself, so its length is the scan time
                            // returned by getScanSleepTime.
                            Thread.sleep(getScanSleepTime());
                        } catch (InterruptedException e) {
                            Logger.Printer.debug(TAG, "Scan sleep interrupted");
                            // Stopping the scan and stamping the last scan time before exiting
                            // keeps the radio scan from running on after the schedule thread is
                            // gone; the lock is released here because nothing released it before
                            // this sleep.
                            stopBleScan();
                            setLastScanTime(System.currentTimeMillis());
                            setScheduleRunning(false);
                            releaseWakeLock();
                            return;
                        }
                        // When the stop fails, setLastScanTime and the pause interval are both
                        // skipped; the loop waits one scan-sleep period and the next pass tries to
                        // start a scan again.
                        if (!stopBleScan()) {
                            // if scan did not stop make sure we release the lock
                            releaseWakeLock();
                            // sleep for determined period then if not interrupted it will restart the loop
                            try {
                                Thread.sleep(getScanSleepTime());
                            } catch (InterruptedException e) {
                                Logger.Printer.debug(TAG, "did not stop BLE scan sleep interrupted");
                                setScheduleRunning(false);
                                return;
                            }
                        } else {
                            // BLE scan stopped, now sleeping for time between scans
                            setLastScanTime(System.currentTimeMillis());

                            // make sure location service is enabled before proceeding
                            if (ServiceLocator.getInstance().getLocationClient().isLocationServicesEnabled()) {

                                // Region cycling runs only after a successful stop with location
                                // services still on, and before the lock is released for the
                                // pause.
                                if(isRegionCyclingEnabled())
                                {
                                    cycleRegions();
                                }
                                releaseWakeLock();
                                // Sleep for the interval between scans
                                try {
                                    // With adaptive timing in state 0 this pause is 29400 ms, so a
                                    // full cycle is 3000 ms scanning plus 29400 ms paused, 32400
                                    // ms in all.
                                    Thread.sleep(getScanIntervalTime());
                                } catch (InterruptedException e) {
                                    Logger.Printer.debug(TAG, "Time between scans sleep interrupted");
                                    setScheduleRunning(false);
                                    return;
                                }
                            } else {
                                // Location service was disabled during the scan
                                releaseWakeLock();
                            }
                        }
                    }
                }
            }
            // Reached only when scheduleRunning was cleared between passes; the interrupt paths
            // return from inside the loop instead.
            releaseWakeLock();
            updateScanState();
            Logger.Printer.debug(TAG, "mScanScheduleProcessor finished");
        }
    };


    // Used to restart scanning
    private Runnable restartRunnable = new Runnable() {
        // Polling every 100 ms means several onScanStateChanged calls within one period cause a
        // single restart. Clearing scheduleRunning before restartScheduleThreadRun lets the old
        // schedule loop leave at its next condition check as well as through the interrupt.
        @Override
        public void run() {

            // loop that restarts the scan schedule thread whenever a restart is pending

            while (isRestartRunning()) {
                if(isRestartPending()) {
                    setScheduleRunning(false);
                    restartScheduleThreadRun();
                    // The pending flag is cleared only after the new schedule thread has been
                    // started.
                    setRestartPending(false);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.Printer.debug(TAG, "mScanScheduleRestartProcessor interrupted");
                    // stopScan ends this thread by clearing restartRunning and interrupting it
                    // until it is no longer alive; the pending flag is cleared on the way out.
                    setRestartPending(false);
                    break;
                }
            }
            Logger.Printer.debug(TAG, "mScanScheduleRestartProcessor finished");
        }
    };

    /**
     * Shared between caller threads and both loops; each flag is read and written through the
     * accessors below, which lock on the Boolean currently stored in it.
     */
    private volatile Boolean restartPending = false;
    private volatile Boolean scheduleRunning = false;
    private volatile Boolean restartRunning = false;


    protected boolean isRestartPending() {
        synchronized (restartPending) {
            return restartPending;
        }
    }

    protected void setRestartPending(boolean restartPending) {
        synchronized (this.restartPending) {
            this.restartPending = restartPending;
        }
    }

    protected boolean isScheduleRunning() {
        synchronized (scheduleRunning) {
            return scheduleRunning;
        }
    }

    protected void setScheduleRunning(boolean scheduleRunning) {
        synchronized (this.scheduleRunning) {
            this.scheduleRunning = scheduleRunning;
        }
    }

    protected boolean isRestartRunning() {
        synchronized (restartRunning) {
            return restartRunning;
        }
    }

    protected void setRestartRunning(boolean restartRunning) {
        synchronized (this.restartRunning) {
            this.restartRunning = restartRunning;
        }
    }


    /**
     * Timing values are loaded before registering for config changes, so the scanner has them from
     * construction and onConfigChanged refreshes them afterwards.
     */
    public BleScheduledScanner(BeaconEventListener listener) {
        super(listener);
        loadScanTimes();
        ServiceLocator.getInstance().getAppSettings().addListener(this);
    }

    /**
     * Above Android 6.0, meaning API level 24 and up, the settings getters are given 1400 ms
     * between scans and 6000 ms scan time; on API 23 and below they are given 700 and 3000.
     * adaptiveTiming follows the energy-saver strategy setting.
     */
    public void loadScanTimes() {

        adaptiveTiming = ServiceLocator.getInstance().getAppSettings().isEnergySaverScanStrategy();
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            pauseDuration = ServiceLocator.getInstance().getAppSettings().getTimeBetweenScansHighFrequency(1400);
            scanDuration = ServiceLocator.getInstance().getAppSettings().getScanTime(6000);
        } else {
            pauseDuration = ServiceLocator.getInstance().getAppSettings().getTimeBetweenScansHighFrequency(700);
            scanDuration = ServiceLocator.getInstance().getAppSettings().getScanTime(3000);
        }
        Logger.Printer.info(TAG, "scan time: %s on %s off in foreground", scanDuration, pauseDuration);

    }

    /**
     * Only the timing fields are reloaded; a running schedule picks them up at its next sleep,
     * because each sleep reads the fields through getScanSleepTime or getScanIntervalTime.
     */
    @Override
    public void onConfigChanged() {
        loadScanTimes();
    }


    /**
     * When the SDK uses the API, scanning is refused until the app token is verified. Otherwise,
     * if not already enabled, it creates whichever of the handler thread, schedule thread and
     * restart thread is missing, setting each loop's running flag before start so its first
     * condition check passes, then marks the scanner enabled; a call while enabled does nothing.
     */
    @Override
    public void startScan() {

        if (ServiceLocator.getInstance().getAppSettings().isUseApi() &&
                ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            Logger.Printer.info(TAG, "sdk is using api and app token is not verified.");
            return;
        }

        if (!isEnabled()) {
            Logger.Printer.info(TAG, "startScanning");
            onBeforeStartScanning();

            if (handlerThread == null) {
                // Start a new handler in a separate thread.
                handlerThread = new HandlerThread("AcmeBLEScannerHandlerThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }

            if (scanScheduleThread == null) {
                setScheduleRunning(true);
                Logger.Printer.verbose(TAG, "Starting new scan schedule thread");
                scanScheduleThread = new Thread(scanScheduleRunnable, "ScanScheduleQueueProcessor");
                scanScheduleThread.setPriority(Thread.MIN_PRIORITY);
                scanScheduleThread.start();
            }

            if (restartScheduleThread == null) {
                setRestartRunning(true);
                Logger.Printer.verbose(TAG, "Starting new scan restart schedule thread");
                restartScheduleThread = new Thread(restartRunnable, "ScanScheduleRestartProcessor");
                restartScheduleThread.setPriority(Thread.MIN_PRIORITY);
                restartScheduleThread.start();
            }

            setEnabled(true);

        }
    }

    /**
     * The restart thread is flagged off and waited out before the schedule thread, so it cannot
     * start a fresh schedule thread while this method waits for the old one. Each thread is
     * interrupted every 10 ms until it is no longer alive; then the BLE scan is stopped, the last
     * scan time set to 0 and the state updated. Any exception is printed and swallowed.
     */
    @SuppressLint("NewApi")
    @Override
    public void stopScan() {
        try {
            if (isEnabled()) {
                Logger.Printer.info(TAG, "stopScanning");

                onBeforeStopScanning();

                if (handlerThread != null) {
                    handlerThread.quitSafely();
                    handlerThread.interrupt();
                    handlerThread = null;
                    handler = null;
                }

                setScheduleRunning(false);
                setRestartRunning(false);
                setRestartPending(false);

                while (restartScheduleThread != null && restartScheduleThread.isAlive()) {
                    try {
                        restartScheduleThread.interrupt();
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }

                restartScheduleThread = null;

                while (scanScheduleThread != null && scanScheduleThread.isAlive()) {
                    try {
                        scanScheduleThread.interrupt();
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }

                scanScheduleThread = null;

                stopBleScan();

                setLastScanTime(Long.valueOf(0));
                updateScanState();

                onAfterStopScanning();
                setEnabled(false);


            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void resumeScan() {
        Logger.Printer.debug(TAG, "forceRestartScanning");
        // The lock is taken once the old schedule thread has exited, so the new schedule thread
        // runs while the device is held awake. The pending flag is cleared so the restart thread
        // does not restart it a second time.
        setRestartPending(false);
        // Unlike the restart loop, scheduleRunning is not cleared first; the old schedule thread
        // ends through the interrupt, whose catch clears the flag before restartScheduleThreadRun
        // sets it again.
        restartScheduleThreadRun();
        acquireWakeLock();
    }

    @Override
    public void onBeaconDiscovered(final String name, final String macAddress, final int rssi, final byte[] rawBytes) {
        // Hand the discovered device to the listener on the handler thread
        final Handler handler = this.handler;
        // Reading the field once into a local keeps stopScan, which nulls the field, from changing
        // the handler between this check and the post; a missing handler or a dead looper thread
        // drops the discovery.
        if (handler != null && handler.getLooper() != null && handler.getLooper().getThread() != null && handler.getLooper().getThread().isAlive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The scan ID and timestamp are taken when the handler runs this task, not
                    // when the device was seen.
                    ScanRecord scanRecord = new ScanRecord(getScanId(), new Date(), name, macAddress, rssi, rawBytes);
                    if (listener != null && scanRecord != null) {
                        listener.onBeaconEvent(scanRecord);
                    }
                }
            });
        }
    }

    /**
     * Creates a partial wake lock on first use when powerManager is set, and acquires it only when
     * it is not already held, so repeated calls add at most one hold.
     */
    protected void acquireWakeLock() {

        if (wakeLock == null && powerManager != null) {
            Logger.Printer.debug(TAG, "mPowerManager is not null");
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAIT_LOCK_NAME);
        }

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            Logger.Printer.debug(TAG, "wake lock acquired!");
        }
    }

    /**
     * Android wake locks are reference counted by default, so releasing until isHeld is false
     * drops every outstanding acquire rather than just one.
     */
    protected void releaseWakeLock() {
        if (wakeLock != null) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
                Logger.Printer.debug(TAG, "wake lock released.");
            }
        }
    }


    /**
     * Gives the scan-window length, which is also the wait after a failed start or stop and while
     * location services are off. Without adaptive timing it is scanDuration; with it, states 1 and
     * 2 use scanDuration and every other state uses 3000 ms.
     */
    protected long getScanSleepTime() {

        synchronized (scanState) {

            if (!adaptiveTiming) {
                return scanDuration;
            }
            switch (scanState) {
                case 0:
                case 3:
                case 4:
                    return 3000;
                case 1:
                case 2:
                    return scanDuration;
                default:
                    return 3000;
            }
        }


    }

    /**
     * Gives the pause after a successful scan. Without adaptive timing it is pauseDuration; with
     * it, states 1 and 2 use pauseDuration, 3 and 4 use 9800 ms, and 0 or any other value 29400
     * ms. For example, state 3 gives 3000 ms of scanning, then 9800 ms of pause, a 12800 ms cycle.
     */
    protected long getScanIntervalTime() {

        synchronized (scanState) {

            if (!adaptiveTiming) {
                return pauseDuration;
            }
            switch (scanState) {
                case 0:
                    return 29400;
                case 1:
                case 2:
                    return pauseDuration;
                case 3:
                case 4:
                    return 9800;
                default:
                    return 29400;
            }

        }


    }

    // Requests a restart of the scan schedule thread
    @Override
    protected void onScanStateChanged() {
        // Only the flag is set here; the restart runs on the restart thread within about 100 ms,
        // so the caller does not wait for the old schedule thread to end.
        Logger.Printer.debug(TAG, "restartScanning");
        setRestartPending(true);
    }

    // Interrupts the scan schedule thread and starts a new one
    private void restartScheduleThreadRun() {
        try {


            // The interrupt is repeated every 10 ms until the old thread is no longer alive, so
            // the old and new schedule loops do not overlap.
            while (scanScheduleThread != null && scanScheduleThread.isAlive()) {


                try {
                    Logger.Printer.debug(TAG, "Interrupting scan schedule thread");
                    scanScheduleThread.interrupt();
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    Logger.Printer.error(TAG, "mScanScheduleRestartProcessor interrupted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            scanScheduleThread = null;

            if (scanScheduleThread == null) {
                // The restart loop cleared scheduleRunning before calling here, so it must be set
                // again before start or the new loop would exit on its first check.
                setScheduleRunning(true);
                Logger.Printer.verbose(TAG, "Restart new scan schedule thread");
                scanScheduleThread = new Thread(scanScheduleRunnable, "ScanScheduleQueueProcessor");
                scanScheduleThread.setPriority(Thread.MIN_PRIORITY);
                scanScheduleThread.start();
            } else {

                releaseWakeLock();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Subclass hooks that return true when the BLE scan actually started or stopped; false makes
     * the schedule loop release the wake lock and wait one scan-sleep period before its next pass.
     */
    protected abstract boolean startBleScan();
    protected abstract boolean stopBleScan();


}
