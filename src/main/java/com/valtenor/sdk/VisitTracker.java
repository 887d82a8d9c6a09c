/*
 * Turns ranged-beacon reports into visit records that are held in memory, saved to the local store
 * and passed to the upload manager. Each ranging callback updates or creates one active visit per
 * serial number, tells observers which visits began, then refreshes lastRangedAt for the visits
 * seen in that scan. Exit reports close the matching visits, queue them for upload and drop them
 * from the active map. Once registerServiceCallback has been called, a service start purges old
 * stored visits, restores recent ones into the active map and re-queues ended visits that were
 * never posted. Ranging results are ignored until setTracking(true), since tracking starts false.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

class VisitTracker {

    private BeaconListenerAdapter beaconRangeListener = new BeaconListenerAdapter() {
        @Override
        public void onPublishBeaconsRanged(List<? extends BCBeacon> beacons) {
            // Null or empty lists are skipped, and all ranging results are skipped while tracking
            // is off.
            if (beacons != null && beacons.size() > 0 && isTracking()) {
                // The cast assumes every ranged beacon is a BCBeaconInternal.
                Map<String, BCBeaconInternal> result = processBeaconScan((List<BCBeaconInternal>) beacons);
                // Runs after processBeaconScan, so visits created in this scan are refreshed as
                // well.
                updateRangedVisits(result);
            }
        }
    };

    private StringListCallback beaconExitListener = new StringListCallback() {
        @Override
        public void onResult(List<String> listBeacons) {
            // Exits are processed even while tracking is off.
            endVisits(listBeacons);
        }
    };

    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStartService() {
            Logger.Printer.verbose("BCVisitTracker", "onDidStartService");
            // Three days in milliseconds: 1000*60*60*24*3 = 259,200,000, which still fits in int
            // arithmetic.
            Date until = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 3);
            // Purging runs first, so the restore and re-post queries below read the reduced store.
            visitStore.purgeVisits(until, 2000);

            restoreVisits();
            postUnpostedVisits();
        }

        @Override
        public void onScanStart(String scanMode, long timeStarted) {
        }

        @Override
        public void onScanStop(String scanMode, long timeStopped) {
        }

        @Override
        public void onScanResult(final String serialNumber) {
        }

        @Override
        public void onDidStopService() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }
    };

    private volatile Boolean tracking;
    /**
     * Keyed by serial number, so there is at most one active visit per beacon; a concurrent map,
     * because updateRangedVisits iterates it while other paths add and remove entries.
     */
    private Map<String, BCBeaconVisit> activeVisits;

    private DeviceIdentity identityProvider;
    private UploadOperationManager uploadManager;
    private LocationClient locationProvider;
    private LocalStorageManager visitStore;
    /**
     * Weak keys drop an observer once its context object is garbage-collected, even without
     * removeObserver.
     */
    private WeakHashMap<Object, SiteListener> observers;
    private BeaconManagerInternal beaconManager;

    private boolean isTracking() {
        synchronized (tracking) {
            return tracking;
        }
    }

    public void setTracking(boolean tracking) {
        synchronized (this.tracking) {
            this.tracking = tracking;
        }
    }

    private boolean isInBackground() {
        BaseScanner scanner = ValteNorSDKService.getBLEScanner();
        if (scanner != null) {
            return scanner.isInBackground();
        }
        // With no scanner, the app is treated as being in the background.
        return true;
    }

    /**
     * 2 * 20 * 1000 is 40,000 ms, added to the time since the last scan, so the cutoff falls 40 s
     * before it. With no scanner, or no scan yet, only the 40,000 ms is returned.
     */
    private long getScanWindowEnd() {
        BaseScanner scanner = ValteNorSDKService.getBLEScanner();
        if (scanner != null) {
            long lastScanTime = scanner.getLastScanTime();

            if (lastScanTime > 0) {
                Logger.Printer.verbose("BCVisitTracker", "last scanned at %s", new Date(lastScanTime));
                return System.currentTimeMillis() - lastScanTime + 2 * 20 * 1000;
            }
        }

        return 0 + 2 * 20 * 1000;
    }

    public VisitTracker() {
        tracking = false;
        activeVisits = new ConcurrentHashMap<>();
        identityProvider = ServiceLocator.getInstance().getDeviceIdentity();
        uploadManager = ServiceLocator.getInstance().getUploadOperationManager();
        locationProvider = ServiceLocator.getInstance().getLocationClient();
        visitStore = ServiceLocator.getInstance().getLocalStorageManager();
        observers = new WeakHashMap<>();
        // All dependencies come from the service locator at construction, so it must be populated
        // before a tracker is built.
        beaconManager = ServiceLocator.getInstance().getBeaconManagerInternal();

        // listen for ranged beacons and beacon exits
        beaconManager.addListener(this.getClass().getName(), beaconRangeListener);
        ServiceLocator.getInstance().getExitMonitor().addListener(this.getClass().getName(), beaconExitListener);
    }

    public void addObserver(Object observerContext, SiteListener observer) {
        synchronized (observers) {
            observers.put(observerContext, observer);
        }
    }

    public void removeObserver(Object observerContext) {
        synchronized (observers) {
            observers.remove(observerContext);
        }
    }

    public void registerServiceCallback() {
        ValteNorSDKService.registerServiceCallback(getClass().getName(), serviceCallback);
    }

    public BCBeaconVisit getActiveVisit(final String serialNumber) {
        // Blank serials return null without a lookup; ConcurrentHashMap.get throws on a null key.
        if (StringUtils.isBlank(serialNumber)) {
            return null;
        }

        return activeVisits.get(serialNumber);
    }

    private Map<String, BCBeaconInternal> processBeaconScan(final List<BCBeaconInternal> scans) {
        // One timestamp for the whole scan, so every closest-distance or proximity change in this
        // batch records the same time.
        Date scanTimestamp = new Date();
        Map<String, BCBeaconInternal> scannedBySerialNumber = new HashMap<>();
        List<BCBeaconVisit> newVisits = new ArrayList<>();
        List<String> beganSerialNumbers = new ArrayList<>();
        for (BCBeaconInternal b : scans) {
            BCBeacon.BCProximity currentProx = b.getProximity();
            BCBeaconVisit currentVisit = activeVisits.get(b.getSerialNumber());

            if (currentVisit != null) {
                // A visit still in the map but not marked visiting is resumed and saved again,
                // instead of starting a new visit.
                if (!currentVisit.isCurrentlyVisiting()) {
                    currentVisit.setIsCurrentlyVisiting(true);
                    visitStore.saveVisit(currentVisit);
                    Logger.Printer.verbose("BCVisitTracker", "did resume beacon visit %s", currentVisit.getSerialNumber());
                }
                currentVisit.setVerificationStatusID(b.getVerificationStatus().getValue());

                if (b.getBeaconMode() != null) {
                    currentVisit.setBeaconModeID(b.getBeaconMode().getBeaconModeID());
                }

                // An accuracy of -0.5 or below (e.g. -1) counts as no estimate. Otherwise the
                // smallest distance is kept with its time and RSSI; e.g. CDist 3.2 and accuracy
                // 1.8 updates it to 1.8, while 4.0 leaves it alone.
                if (b.getAccuracy() > -0.5 &&
                        (currentVisit.getCDist() == null || b.getAccuracy() < currentVisit.getCDist())) {
                    // set CDist min
                    currentVisit.setCDist(b.getAccuracy());
                    currentVisit.setDeviceWasClosestAt(scanTimestamp);
                    currentVisit.setRSSIWhenDeviceWasClosest(b.getRSSI());
                }
                // A lower non-unknown proximity value moves the visit into a closer zone and
                // clears its exit time. Otherwise the first farther or unknown reading stamps the
                // exit time once, until a closer reading resets it.
                if (currentProx.getValue() < currentVisit.getCProx().getValue() &&
                        currentProx != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    // set CProx min
                    currentVisit.setEnteredCProxAt(scanTimestamp);
                    currentVisit.setExitedCProxAt(null);
                    currentVisit.setCProx(currentProx);
                    currentVisit.setRSSIWhenCProxEntered(b.getRSSI());
                } else if (currentVisit.getExitedCProxAt() == null &&
                        (currentProx.getValue() > currentVisit.getCProx().getValue() || currentProx == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {
                    // set exited CProx min
                    currentVisit.setExitedCProxAt(scanTimestamp);
                    currentVisit.setRSSIWhenCProxExited(b.getRSSI());
                }
            } else if (currentProx != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN && b.getSerialNumber() != null) {
                // create a new visit from beacon discovery
                BCBeaconVisit newBeaconVisit = createVisit(b);
                // A new visit needs a known proximity and a serial; createVisit has already put it
                // in activeVisits.
                newVisits.add(newBeaconVisit);
                beganSerialNumbers.add(b.getSerialNumber());
                Logger.Printer.verbose("BCVisitTracker", "did begin beacon visit %s", newBeaconVisit.getSerialNumber());
            }

            // Beacons without a serial are left out of the result, so updateRangedVisits never
            // matches them.
            if (b.getSerialNumber() != null) {
                scannedBySerialNumber.put(b.getSerialNumber(), b);
            }
        }

        // save visits
        if (newVisits.size() > 0) {
            // New visits are saved in one batch; resumed visits were already saved one by one
            // above.
            visitStore.saveVisits(newVisits);
        }

        // Notify
        List<SiteListener> observersCopy;
        // Observers are copied under the lock and called outside it, so a listener can add or
        // remove observers without a concurrent-modification error.
        synchronized (observers) {
            observersCopy = new ArrayList<>(observers.values());
        }
        for (SiteListener observer : observersCopy) {
            if (observer != null) {
                // Observers are called on every processed scan, even when the list of begun
                // serials is empty.
                observer.onBeaconVisitsBegan(beganSerialNumbers);
            }
        }

        return scannedBySerialNumber;
    }

    private void updateRangedVisits(final Map<String, BCBeaconInternal> result) {
        // update all other visits
        for (BCBeaconVisit val : activeVisits.values()) {
            // Only visits marked as visiting and present in this scan are updated; the others keep
            // their old lastRangedAt.
            if (val.isCurrentlyVisiting()) {
                BCBeaconInternal beacon = result.get(val.getSerialNumber());
                if (beacon != null) {
                    val.setLastRangedAt(beacon.getLastDiscoveredAt());
                    // Refreshed on each sighting, so it reflects the app's state at the visit's
                    // last ranging.
                    val.setEndedInBackground(isInBackground());
                }
            }
        }
    }

    private BCBeaconVisit createVisit(final BCBeaconInternal b) {
        Date scanTimestamp = new Date();
        String beaconAdVersion = b.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_VERSION_KEY");
        String beaconFirmwareVersion = b.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
        String beaconBatteryLevel = b.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_BATTERY_LEVEL_KEY");

        BCBeaconVisit activeBeaconVisit = new BCBeaconVisit();
        activeBeaconVisit.setBeaconVisitID(UUID.randomUUID().toString());
        activeBeaconVisit.setProximityUUIDString(b.getProximityUUIDString());
        activeBeaconVisit.setBluetoothAddress(b.getBluetoothAddress());
        activeBeaconVisit.setMajor(b.getMajor());
        activeBeaconVisit.setMinor(b.getMinor());
        activeBeaconVisit.setVersion(beaconAdVersion);
        activeBeaconVisit.setSerialNumber(b.getSerialNumber());
        activeBeaconVisit.setSDKVersion("2.0.7");
        activeBeaconVisit.setFirmwareVersion(beaconFirmwareVersion);
        if (!StringUtils.isBlank(beaconBatteryLevel)) {
            // Non-blank text that is not a decimal integer makes parseInt throw
            // NumberFormatException.
            activeBeaconVisit.setBatteryLevel(Integer.parseInt(beaconBatteryLevel));
        }
        activeBeaconVisit.setSiteID(b.getSiteID());
        activeBeaconVisit.setLocation(locationProvider.getLocation());
        activeBeaconVisit.setDeviceUUID(identityProvider.getDeviceUUID(ValteNorSDKService.getServiceContext()));
        activeBeaconVisit.setSessionUUID(identityProvider.getSessionUUID());
        activeBeaconVisit.setBeganAt(scanTimestamp);
        activeBeaconVisit.setRSSIWhenVisitBegan(b.getRSSI());
        activeBeaconVisit.setRSSIWhenVisitEnded(null);
        // The first reading sets the starting zone and distance, which later scans can only lower.
        activeBeaconVisit.setCProx(b.getProximity());
        activeBeaconVisit.setEnteredCProxAt(scanTimestamp);
        activeBeaconVisit.setRSSIWhenCProxEntered(b.getRSSI());
        activeBeaconVisit.setExitedCProxAt(null);
        activeBeaconVisit.setRSSIWhenCProxExited(null);
        activeBeaconVisit.setDeviceWasClosestAt(scanTimestamp);
        activeBeaconVisit.setCDist(b.getAccuracy());
        activeBeaconVisit.setRSSIWhenDeviceWasClosest(b.getRSSI());
        activeBeaconVisit.setLastRangedAt(b.getLastDiscoveredAt());
        activeBeaconVisit.setEndedAt(null);
        activeBeaconVisit.setBeganInBackground(isInBackground());
        if (b.getBeaconMode() != null) {
            activeBeaconVisit.setBeaconModeID(b.getBeaconMode().getBeaconModeID());
        }
        activeBeaconVisit.setIsCurrentlyVisiting(true);
        // The visit is added to the active map here, so callers do not insert it.
        activeVisits.put(activeBeaconVisit.getSerialNumber(), activeBeaconVisit);

        return activeBeaconVisit;
    }

    private void restoreVisits() {
        // The cutoff is the last scan time minus 40,000 ms; e.g. a last scan at T gives T − 40,000
        // whatever the current time is.
        Long cutoff = System.currentTimeMillis() - getScanWindowEnd();
        // Loads open visits, plus ended ones ranged after the cutoff, ordered by lastRangedAt
        // ascending, so rows for a serial are compared in time order.
        String selection = "endedAt is null or (lastRangedAt > ? and endedAt is not null) order by lastRangedAt asc";
        String[] selectionArgs = new String[]{cutoff.toString()};
        List<BCBeaconVisit> visits = BCBeaconVisit.getStoredVisitsForSelection(selection, selectionArgs);
        List<BCBeaconVisit> visitsToClose = new ArrayList<>();
        Logger.Printer.verbose("BCVisitTracker", "loaded %d visits from local store", visits.size());
        for (BCBeaconVisit visit : visits) {
            if (visit.getSerialNumber() == null) {
                continue;
            }

            BCBeaconVisit current = activeVisits.get(visit.getSerialNumber());
            if (current != null) {
                Logger.Printer.verbose("BCVisitTracker", "visit %s exists", visit.getSerialNumber());
                // When two visits share a serial, the one that began later stays active and the
                // older gets endedAt set to the newer one's beganAt; e.g. active began at 1000 and
                // stored at 800, so the stored one ends at 1000.
                if (current.getBeganAt().getTime() - visit.getBeganAt().getTime() >= 0) {
                    visit.setEndedAt(current.getBeganAt());
                    visitsToClose.add(visit);
                } else {
                    current.setEndedAt(visit.getBeganAt());
                    visitsToClose.add(current);
                    activeVisits.put(visit.getSerialNumber(), visit);
                }
            } else {
                Logger.Printer.verbose("BCVisitTracker", "visit %s does not exist", visit.getSerialNumber());
                if (visit.getEndedAt() != null) {
                    // A recently ended visit is reopened as currently visiting; an open one keeps
                    // its stored flag.
                    visit.setIsCurrentlyVisiting(true);
                }
                activeVisits.put(visit.getSerialNumber(), visit);
            }
        }
    }

    private void postUnpostedVisits() {
        Long cutoff = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 3;
        // Picks visits that ended and began within the last 3 days but were never posted, plus any
        // visit that ended after its last post.
        String selection = "(beganAt > ? and endedAt is not null and lastPostedAt is null) or (endedAt > lastPostedAt)";
        String[] selectionArgs = new String[]{cutoff.toString()};
        List<BCBeaconVisit> visits = BCBeaconVisit.getStoredVisitsForSelection(selection, selectionArgs);
        Logger.Printer.verbose("BCVisitTracker", "posting %d unposted visits from local store", visits.size());
        for (BCBeaconVisit visit : visits) {
            if (visit.getSerialNumber() == null) {
                continue;
            }

            // addBeaconVisit drops these when the API setting is off.
            uploadManager.addBeaconVisit(visit);
        }
    }

    private void endVisits(final List<String> serialNumbers) {
        List<BCBeaconVisit> visitsToEnd = new ArrayList<>();
        List<String> serialNumbersToEnd = new ArrayList<>();
        synchronized (activeVisits) {
            for (String serialNumber : serialNumbers) {
                BCBeaconVisit visit = activeVisits.get(serialNumber);
                if (visit != null) {
                    // Visits already marked as not visiting are removed from the map without being
                    // closed or uploaded again.
                    if (visit.isCurrentlyVisiting()) {
                        visitsToEnd.add(visit);
                    }
                    // Every serial found in the map is reported to observers, including ones that
                    // were not closed.
                    serialNumbersToEnd.add(serialNumber);
                }
            }

            closeVisits(visitsToEnd);
            for (String serialNumber : serialNumbersToEnd) {
                Logger.Printer.verbose("BCVisitTracker", "did end beacon visit %s", serialNumber);
                activeVisits.remove(serialNumber);
            }
        }

        List<SiteListener> observersCopy;
        synchronized (observers) {
            observersCopy = new ArrayList<>(observers.values());
        }
        for (SiteListener observer : observersCopy) {
            if (observer != null) {
                observer.onBeaconVisitsEnded(serialNumbersToEnd);
            }
        }
    }

    private void closeVisits(final List<BCBeaconVisit> visits) {
        for (BCBeaconVisit visit : visits) {
            visit.setIsCurrentlyVisiting(false);
            // Each visit is given its end time, background flag and current device UUID before
            // upload, so the queued object carries them.
            visit.setEndedAt(new Date());
            visit.setEndedInBackground(isInBackground());
            visit.setDeviceUUID(identityProvider.getDeviceUUID(ValteNorSDKService.getServiceContext()));
            Logger.Printer.verbose("BCVisitTracker", "posting beacon visit %s", visit.getSerialNumber());
            uploadManager.addBeaconVisit(visit);
        }
        // One save for the whole list, after every field has been set.
        visitStore.saveVisits(visits);
    }

}
