/*
 * Collects RSSI samples per scan into EntryGroup records and, on a background thread, turns them
 * into a ranked list of beacon copies about once a second. The scanner reports scan boundaries
 * through didStartScanning and didStopScanning and samples through addBeaconRssi. Each new group
 * is linked by id to the previously stopped scan, so the loop can look back at earlier scans. All
 * access to the session map is synchronized on the map itself. The three scan-id fields each have
 * their own lock. start must be called before any results reach the callback.
 */
package com.valtenor.sdk;

import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class BeaconRanger {
    /**
     * Id of the scan now collecting samples; didStopScanning sets it to null until the next
     * didStartScanning.
     */
    private volatile String currentScanId;
    private final Object scanIdLock = new Object();

    /**
     * Last stopped scan; new groups link to it, and the ranging loop falls back to it while no
     * scan is current.
     */
    private volatile String previousScanId;

    private final Object previousScanIdLock = new Object();

    /**
     * Set when the loop falls back to the previous scan, so the fallback happens once per gap;
     * didStartScanning clears it.
     */
    private volatile String pendingScanId;

    private final Object pendingScanIdLock = new Object();

    private volatile Boolean running;
    private BeaconListenerAdapter callback;
    private BeaconManagerInternal beaconStore;
    private Map<String, EntryGroup> scanSessions;
    /**
     * Static, so one loop thread is shared by every instance; start creates it only when it is
     * null, and stop clears it.
     */
    private static Thread rangerThread;

    public BeaconRanger(BeaconManagerInternal beaconManager, BeaconListenerAdapter callback) {
        this.callback = callback;
        running = false;
        beaconStore = beaconManager;
        scanSessions = new HashMap<>();
    }

    private String getCurrentScanId() {
        synchronized (scanIdLock) {
            return currentScanId;
        }
    }

    private void setCurrentScanId(String scanId) {
        synchronized (scanIdLock) {
            currentScanId = scanId;
        }
    }


    private String getPreviousScanId() {
        synchronized (previousScanIdLock) {
            return previousScanId;
        }
    }

    private void setPreviousScanId(String scanId) {
        synchronized (previousScanIdLock) {
            previousScanId = scanId;
        }
    }

    private String getPendingScanId() {
        synchronized (pendingScanIdLock) {
            return pendingScanId;
        }
    }

    private void setPendingScanId(String scanId) {
        synchronized (pendingScanIdLock) {
            pendingScanId = scanId;
        }
    }

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(boolean running) {
        synchronized (this.running) {
            this.running = running;
        }
    }

    public void start() {
        // Ranging needs API 18 or higher; on older versions start does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if (!isRunning()) {
            setRunning(true);
            // An instance whose thread already exists sets its flag but starts no second loop.
            if (rangerThread == null) {
                rangerThread = new Thread(rangingTask, "mBeaconRangerThread");
                rangerThread.setPriority(Thread.MIN_PRIORITY);
                rangerThread.start();
            }
        }
    }

    public void stop() {
        if (isRunning()) {
            setRunning(false);
            if (rangerThread != null) {
                // Interrupting wakes the loop from its sleep so it exits at once, rather than
                // after the rest of the one-second wait.
                rangerThread.interrupt();
                rangerThread = null;
            }
        }
    }

    /**
     * A blank id is ignored. A group is created only for an unseen id, so a repeated start for the
     * same scan keeps its samples.
     */
    public void didStartScanning(String scanId, long timestamp) {
        Logger.Printer.debug("BCBeaconRanger", "didStartScanning for scanID %s", scanId);
        if (StringUtils.isBlank(scanId))
            return;

        setCurrentScanId(scanId);
        setPendingScanId(null);

        EntryGroup entry;
        synchronized (scanSessions) {
            entry = scanSessions.get(scanId);
            if (entry == null) {
                String previousScan = getPreviousScanId();
                entry = new EntryGroup(scanId, previousScan, new Date(timestamp));
                if (!StringUtils.isBlank(previousScan)) {
                    EntryGroup previous = scanSessions.get(previousScan);
                    if (previous != null && previous.getTimestamp() != null) {
                        // If the previous scan started more than 60000 ms earlier, every older
                        // group is dropped. For example, a previous start at 1,000,000 and a new
                        // one at 1,070,000 gives 70,000 and clears the map. Otherwise the previous
                        // scan's data is merged into the new group.
                        if (timestamp - previous.getTimestamp().getTime() > 60000L) {
                            scanSessions.clear();
                        } else {
                            entry.merge(previous);
                        }
                    }
                }
                scanSessions.put(scanId, entry);
            }
        }

    }

    /**
     * Stamps the scan's expiry, makes it the previous scan, and prunes the chain of groups.
     */
    public void didStopScanning(String scanId, long timestamp) {
        Logger.Printer.debug("BCBeaconRanger", "didStopScanning for scanID %s", scanId);
        if (StringUtils.isBlank(scanId))
            return;
        synchronized (scanSessions) {
            EntryGroup entry = scanSessions.get(scanId);
            if(entry != null) {
                entry.setExpiresAt(new Date(timestamp));
            }
            //leave 5 scans, remove those old scan sessions
            setPreviousScanId(scanId);
            setCurrentScanId(null); //not using the old scan

            // Walks back through the identifier links, which hold the previous scan's id, to the
            // oldest reachable group and removes it. Only one group is removed per call, so six
            // chained groups become five.
            entry = scanSessions.get(scanId);
            EntryGroup previous;
            while (entry != null && scanSessions.size() > 5) {
                if (StringUtils.isBlank(entry.getIdentifier())) {
                    scanSessions.remove(entry.getName());
                    break;
                }
                previous = scanSessions.get(entry.getIdentifier());
                if (previous == null) {
                    scanSessions.remove(entry.getName());
                    break;
                }
                entry = previous;
            }
        }

    }

    /**
     * An id with no group is treated as a new scan: the last stopped scan is re-stopped, and this
     * one is started at the current time. Both calls lock the same map, which Java allows because
     * monitors are re-entrant on one thread.
     */
    public void addBeaconRssi(String scanId, String beaconCacheId, int rssi) {
        if (!StringUtils.isBlank(scanId)) {
            synchronized (scanSessions) {
                EntryGroup entry = scanSessions.get(scanId);
                if(entry==null) {
                    didStopScanning(getPreviousScanId(), System.currentTimeMillis());
                    didStartScanning(scanId, System.currentTimeMillis());
                    entry = scanSessions.get(scanId);
                }
                entry.add(beaconCacheId, rssi);
            }
        }
    }

    /**
     * Each pass snapshots the current scan's group, builds clones with distance and proximity, and
     * hands the sorted list to the callback, even when the list is empty.
     */
    private Runnable rangingTask = new Runnable() {
        @Override
        public void run() {
            while (isRunning() && !Thread.currentThread().isInterrupted()) {
                long startTime = System.currentTimeMillis();
                // pick the scans and transient scan
                String scanId = getCurrentScanId();
                // With no current or pending scan, the last stopped scan is ranged once. Later
                // passes see the pending id and range nothing until a new scan starts.
                if (StringUtils.isBlank(scanId) && StringUtils.isBlank(getPendingScanId()) && !StringUtils.isBlank(getPreviousScanId())) {
                    scanId = getPreviousScanId();
                    setPendingScanId(scanId);
                    Logger.Printer.debug("BCBeaconRanger", "Using previous scan %s", scanId);
                }
                Logger.Printer.debug("BCBeaconRanger", "app state is background?%s, screenoff:%s", ValteNorSDKService.getBLEScanner().isInBackground(), ValteNorSDKService.getBLEScanner().isScreenOff());

                List rankedBeacons = new ArrayList<>();

                if (!StringUtils.isBlank(scanId)) {
                    Logger.Printer.debug("BCBeaconRanger", "scanning %s", scanId);
                    // The map stays locked for the whole pass, so samples and scan boundaries wait
                    // until it ends.
                    synchronized (scanSessions) {
                        EntryGroup entries = scanSessions.get(scanId);
                        if (entries != null) {

                            Iterator<String> iterator = entries.getEntries().keySet().iterator();
                            Logger.Printer.debug("BCBeaconRanger", "size of Scan data map: %d", entries.getEntries().size());
                            while (iterator.hasNext()) {
                                String beaconCacheId = iterator.next();
                                RssiTracker rssiTracker = entries.getEntries().get(beaconCacheId);

                                // Cache ids unknown to the store are skipped. Range timestamps are
                                // set on the stored beacon, and distance is set on the copy.
                                BCBeaconInternal beacon = beaconStore.getBeaconByCacheId(beaconCacheId);
                                if (beacon != null) {
                                    beacon.setLastRangedAt(new Date());
                                    if (beacon.getFirstRangedAt() == null) {
                                        beacon.setFirstRangedAt(new Date());
                                    }
                                    BCBeaconInternal clone = beacon.copy();
                                    // A tracker holds 0 until it gets a reading, because
                                    // RssiTracker accepts only -100 to -1. A negative value
                                    // therefore means the beacon was heard in this scan.
                                    if (rssiTracker.getRssi() < 0) {
                                        clone.setRSSI(rssiTracker.getRssi());

                                        int d1 = resolveMeasuredPower(beacon);
                                        // Without a measured power at 1 m no distance can be
                                        // computed, so the beacon is left out of this pass.
                                        if (d1 == Integer.MAX_VALUE) continue;

                                        clone.setAccuracy(BeaconAdTypeResolver.rssiToDistance(clone.getRSSI().intValue(), d1));
                                        clone.setProximity(BeaconAdTypeResolver.proximityFromDistance(clone.getAccuracy().doubleValue()));
                                        rankedBeacons.add(clone);

                                    } else { //sitting at 0
                                        //look at the previous scan entries
                                        if (!StringUtils.isBlank(entries.getIdentifier())) {
                                            // Looks back up to three earlier scans. Each earlier
                                            // scan holding 0 for this beacon is stepped over. The
                                            // first one that lacks it or has a negative value
                                            // reports it with unknown proximity. If three earlier
                                            // scans all hold 0, or the chain ends, the beacon is
                                            // left out.
                                            int count = 0;
                                            EntryGroup previousEntries = scanSessions.get(entries.getIdentifier());
                                            while (previousEntries != null && !StringUtils.isBlank(previousEntries.getIdentifier()) && count < 3) {
                                                RssiTracker previousTracker = previousEntries.getEntries().get(beaconCacheId);
                                                if (previousTracker != null && previousTracker.getSmoothedRssi() >= 0) {
                                                    previousEntries = scanSessions.get(previousEntries.getIdentifier());
                                                    count++;
                                                } else { //treat as not found
                                                    clone.setRSSI(0);
                                                    clone.setAccuracy(-1.0);
                                                    clone.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
                                                    rankedBeacons.add(clone);
                                                    break;
                                                }
                                            }
                                        }

                                    }
                                }

                            }
                        }
                    }
                }

                Logger.Printer.info("BCBeaconRanger", "bcbeaconranger ranged %d beacons", rankedBeacons.size());

                callback.onBeaconsRanged(CollectionFilters.sortBeaconsByAccuracy(rankedBeacons, true));

                try {
                    // Sleeps for what remains of one second: a 300 ms pass sleeps 700 ms, and a
                    // pass over 1000 ms does not sleep.
                    long nextTime = 1000 - (System.currentTimeMillis() - startTime);
                    if (nextTime > 0)
                        Thread.sleep(nextTime);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends the thread.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    };

    /**
     * Tries the stored measured power, then the loudness setting, then the value parsed from
     * advertising data. Integer.MAX_VALUE means none was found or the beacon is null.
     */
    public static int resolveMeasuredPower(BCBeaconInternal beacon) {
        if (beacon == null) return Integer.MAX_VALUE;
        int d1 = Integer.MAX_VALUE;
        if (beacon.getMeasuredPowerAt1Meter() != null) {
            d1 = beacon.getMeasuredPowerAt1Meter();
        } else if (beacon.getBeaconLoudness() != null) {
            d1 = beacon.getBeaconLoudness().getMeasuredPowerAt1Meter();
        } else {
            Integer measuredPower = beacon.getMeasuredPowerAt1MeterFromAdData();
            if (measuredPower != null) d1 = measuredPower.intValue();
        }
        return d1;
    }

}
