package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of beacons seen and determines if they have exited after being missed in
 * several consecutive updates.
 */
class ExitMonitor {
    /**
     * Keyed by serial number. maxAttempts marks the state: 1 after a sighting, 2 once an exit was
     * reported. This way each exit is reported once until the beacon is seen again.
     */
    private Map<String, VisitStatus> beaconStates = new ConcurrentHashMap<>();
    private Map<String, StringListCallback> listeners = new ConcurrentHashMap<>();
    private BaseScanner scanner;

    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStartService() {

            Logger.Printer.verbose("BCExitMonitor", "onDidStartService");
            LocalStorageManager localStorageManager =
                    ServiceLocator.getInstance().getLocalStorageManager();

            // Statuses stored earlier are restored at service start and then cleared from storage.
            // Later, only first sightings are saved.
            List<VisitStatus> storedStatuses =
                    localStorageManager.getVisitStatuses("", null);

            synchronized (beaconStates) {
                for (VisitStatus vs : storedStatuses) {
                    beaconStates.put(vs.getSerialNumber(), vs);
                }
            }

            localStorageManager.clearVisitStatuses();
        }

        @Override
        public void onDidStopService() {
            // no op
        }

        @Override
        public void onDidFailWithError(BCError error) {
            // no op
        }

        @Override
        public void onScanStart(String scannerName, long timestamp) {
            // no op
        }

        @Override
        public void onScanResult(String scannerName) {
            // no op
        }

        @Override
        public void onScanStop(String scannerName, long timestamp) {
            // no op
        }
    };

    /**
     * Constructor.
     */
    public ExitMonitor() {
    }

    /**
     * Starts the tracking monitor.
     */
    public void start() {
        ValteNorSDKService.registerServiceCallback(getClass().getName(), serviceCallback);
    }

    /**
     * Adds an exit update listener.
     *
     * @param key      String identifier for the listener.
     * @param listener Listener that will be fired when exits are detected.
     */
    public void addListener(String key, final StringListCallback listener) {
        synchronized (listeners) {
            listeners.put(key, listener);
        }
    }

    /**
     * Removes a listener for the given key.
     *
     * @param key String identifying single exit listener.
     */
    public void removeListener(String key) {
        synchronized (listeners) {
            listeners.remove(key);
        }
    }

    /**
     * Updates the exit check given a list of beacons that were found during a BLE scan.
     *
     * @param beacons List of beacons found in scan result.
     */
    public void update(List<? extends BCBeacon> beacons) {
        Map<String, BCBeaconInternal> foundBeaconMap = new HashMap<>();
        List<String> exitedBeacons = new ArrayList<>();

        for (BCBeacon beacon : beacons) {
            // Beacons without a serial number are never tracked.
            if (beacon.getSerialNumber() != null) {
                foundBeaconMap.put(beacon.getSerialNumber(), (BCBeaconInternal) beacon);
            }
        }

        Set<String> beaconKeys = foundBeaconMap.keySet();

        synchronized (beaconStates) {

            Date now = new Date();

            // Only values change inside this loop. New keys are added after it.
            for (String key : beaconStates.keySet()) {
                VisitStatus state = beaconStates.get(key);
                if (beaconKeys.contains(key)) {
                    state.setMissesCounter(0);
                    state.setDate(now);
                    state.setStatus(1);
                    continue;
                }

                // Each update in which the beacon is missed adds one miss, until its exit is
                // reported.
                if (state.getStatus() != 2) {
                    state.setMissesCounter(state.getMissesCounter() + 1);
                    if (shouldExit(state, now)) {
                        exitedBeacons.add(key);
                        state.setStatus(2);
                        Logger.Printer.verbose("BCExitMonitor", "exiting beacon %s", key);
                    }
                }
            }

            // A beacon not yet tracked gets a fresh state, which is also saved.
            Set<String> currentKeys = new HashSet<>(beaconStates.keySet());
            for (String key : beaconKeys) {
                if (!currentKeys.contains(key)) {
                    VisitStatus beaconState = new VisitStatus(now, key);
                    beaconStates.put(key, beaconState);
                    ServiceLocator.getInstance()
                            .getLocalStorageManager()
                            .saveVisitStatus(beaconState);
                    Logger.Printer.verbose("BCExitMonitor", "First heard %s", key);
                }
            }
        }

        // Listeners run outside the beaconStates lock, and each receives the same list instance.
        if (exitedBeacons.size() > 0) {
            synchronized (listeners) {
                for (StringListCallback handler : listeners.values()) {
                    handler.onResult(exitedBeacons);
                }
            }
        }
    }

    /**
     * The threshold is a number of consecutive missed updates, not a time.
     */
    private long getExitThreshold() {
        // the scanner is looked up lazily on first use
        if (null == scanner) {
            scanner = ValteNorSDKService.getBLEScanner();
        }

        if (null == scanner) {
            return 3;
        }

        // number of missed updates allowed for the current scan state
        switch (scanner.getScanState()) {
            case 0:
                return 40;
            case 1:
            case 3:
            case 4:
                return 20;
            case 2:
                return 3;
            default:
                return 40;
        }
    }

    private boolean shouldExit(VisitStatus state, Date currentTime) {
        if (state == null) {
            return false;
        }

        // The comparison is strict. Example: in scan state 2 the threshold is 3, so the exit comes
        // on the fourth missed update in a row.
        long misses = state.getMissesCounter();
        long threshold = getExitThreshold();
        return misses > threshold;
    }
}
