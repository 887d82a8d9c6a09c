/*
 * Runs cache downloads for beacons, sites and beacon regions on four background worker threads:
 * one per queue, plus one for long operations. Most public cache methods build an operation, check
 * that no equivalent pending one is queued or current, and add it to the matching queue. Each
 * worker polls its queue only while its download flag is clear, marks the operation executing and
 * passes it the shared callback and listener. The callback stores single-item results, then
 * finishOperation clears the flag; a handed-back operation moves to the long queue.
 * startProcessing must run before queues drain, and stopProcessing stops the workers and cancels
 * all work.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;

import com.valtenor.sdk.BCOperation.BCOperationState;
import com.valtenor.sdk.BCOperation.BCOperationType;
import com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus;

import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class DownloadOperationManager {

    private static final String TAG = "BCDownloadOperationManager";
    
    // location synchronization elements
    private static final ReentrantReadWriteLock locationLock = new ReentrantReadWriteLock();
    /**
     * Static, so one last-known location is shared by every instance of the manager. The
     * read-write lock lets many readers call getLastLocation at the same time, while
     * setLastLocation waits for exclusive access.
     */
    private static final Lock locationReadLock = locationLock.readLock();
    private static final Lock locationWriteLock = locationLock.writeLock();
    /**
     * Starts null and stays null until setLastLocation is first called, so callers of
     * getLastLocation must handle a null result.
     */
    private static Location lastLocation;
    /**
     * Worker references are static and shared by all instances. startProcessing creates a thread
     * only while its reference is null, and stopProcessing sets it back to null after interrupting
     * it.
     */
    private static Thread beaconThread;
    private static Thread siteThread;
    private static Thread beaconRegionThread;
    private static Thread longOperationThread;
    
    /**
     * Beacon worker loop. On each pass, if no beacon operation is executing, it takes the next one
     * from the beacon queue, then sleeps 200 ms. It exits on three signals: a cleared running flag
     * at the top of the loop, a set interrupt flag, or an interrupt during sleep.
     */
    private final Runnable beaconRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.Printer.debug(TAG, "started mBeaconThread");
            while (getBeaconRunning()) {
                if (!Thread.currentThread().isInterrupted()) {
                    // The beacon download flag stays true from the start of an operation until
                    // finishOperation, the listener hand-back or stopProcessing clears it. While
                    // it is true, this loop starts no second beacon operation.
                    if (!getBeaconDownloadRunning()) {
                        Logger.Printer.debug(TAG, "download-thread-is-running...");
                        processNextBeaconOperation();
                    }

                    try {
                        // The sleep runs whether or not an operation was started. A worker
                        // therefore starts at most one operation per pass: five operations that
                        // each finish at once still need at least about one second to all be
                        // started.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.Printer.debug(TAG, "mBeaconThread interrupted");
                        // Thread.sleep clears the interrupt flag when it throws. Setting it again
                        // keeps the thread marked as interrupted before the loop is left.
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    break;
                }
            }

            Logger.Printer.debug(TAG, "stopped mBeaconThread");
        }
    };

    /**
     * Same loop as the beacon worker, driven by the site queue and the site running and download
     * flags, with the same 200 ms pause.
     */
    private final Runnable siteRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.Printer.debug(TAG, "started mSiteThread");
            while (getSiteRunning()) {
                if (!Thread.currentThread().isInterrupted()) {

                    if (!getSiteDownloadRunning()) {
                        processNextSiteOperation();
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.Printer.debug(TAG, "mSiteThread interrupted");
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    break;
                }
            }

            Logger.Printer.debug(TAG, "stopped mSiteThread");
        }
    };

    /**
     * Same loop as the beacon worker, driven by the beacon-region queue and its own running and
     * download flags.
     */
    private final Runnable beaconRegionRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.Printer.debug(TAG, "started mBeaconRegionThread");
            while (getBeaconRegionRunning()) {
                if (!Thread.currentThread().isInterrupted()) {

                    if (!getBeaconRegionDownloadRunning()) {
                        processNextBeaconRegionOperation();
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.Printer.debug(TAG, "mBeaconRegionThread interrupted");
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    break;
                }
            }

            Logger.Printer.debug(TAG, "stopped mBeaconRegionThread");
        }
    };

    /**
     * Same loop for the long queue, but with a 1000 ms pause. Long operations are therefore
     * started at most once per second, even when several are waiting.
     */
    private final Runnable longOperationRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.Printer.debug(TAG, "started mLongOperaionThread");
            while (getLongOperationRunning()) {
                if (!Thread.currentThread().isInterrupted()) {
                    if (!getLongOperationDownloadRunning()) {
                        Logger.Printer.debug(TAG, "long-operation-thread-is-running...");
                        processNextLongOperation();
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.Printer.debug(TAG, "mLongOperaionThread interrupted");
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    break;
                }
            }

            Logger.Printer.debug(TAG, "stopped mLongOperaionThread");
        }
    };

    /**
     * Shared by all four workers. Every operation that succeeds or fails passes through here and
     * ends in finishOperation, which clears the flag so the owning worker can take its next
     * operation.
     */
    private OperationCallback operationCallback = new OperationCallback() {

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle data) {
            Logger.Printer.debug(TAG, "OPERATION SUCCEEDED for %s", operation.getType());
            
            // Only two operation types store their result here: a single beacon fetched by
            // Bluetooth address and a single site fetched by id. Every other type finishes without
            // this callback storing anything.
            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                BCBeaconInternal beacon = data.getParcelable("ValteNorSDK_BEACON");
                
                // If the bundle holds no beacon under this key, nothing is stored, but the
                // operation is still finished below.
                if (beacon != null) {
                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManagerInternal();
                    
                    BeaconStatusInfo beaconStatusInfo = new BeaconStatusInfo();
                    // The single beacon is wrapped with status code 200 and a one-element list.
                    // The beacon manager thus receives it in the same shape as a sync result, for
                    // example a list of size 1 holding only this beacon.
                    beaconStatusInfo.setHttpStatusCode(200);
                    beaconStatusInfo.setBeacons(Arrays.asList(new BCBeaconInternal[] { beacon }));

                    beaconManager.onSyncResult(beaconStatusInfo);
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                BCSiteInternal site = data.getParcelable("ValteNorSDK_SITE");
               
                // As for beacons: a missing site stores nothing but still finishes the operation.
                if (site != null) {
                    SiteManager siteManager = ServiceLocator.getInstance().getSiteManager();
                    
                    BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
                    // The site is wrapped with status 200 and a one-element list so the site
                    // manager can cache it through its sync-result path.
                    siteSyncResult.setHttpStatusCode(200);
                    siteSyncResult.setSites(Arrays.asList(new BCSiteInternal[] { site }));
                    
                    siteManager.cacheSitesFromSyncResult(siteSyncResult);
                }
            }

            // Runs for every operation type on success. The worker's flag is cleared even when
            // nothing was stored.
            finishOperation(operation);
        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle data) {
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            Logger.Printer.debug(TAG, "OPERATION FAILED for %s with error %s.", operation.getType(), error.toString());
            // An error finishes the operation exactly like success: it is marked finished and its
            // worker is freed. No retry is queued here.
            finishOperation(operation);
        }
    };

    // re-queues a handed back operation as a long operation
    private OperationService operationListener = new OperationService() {

        @Override
        public void enqueueOperation(BCOperation operation) {
            // Clears the flag of the worker that started the operation so that worker can poll its
            // queue again. The operation itself keeps running later on the long worker.
            if (operation.isBeaconOperation()) {
                setBeaconDownloadRunning(false);
            } else if (operation.isSiteOperation()) {
                setSiteDownloadRunning(false);
            } else if (operation.isBeaconRegionOperation()) {
                 setBeaconRegionDownloadRunning(false);
            }

            // The long flag reroutes later flag updates in setBeaconOperationRunning and its
            // siblings to the long worker. Resetting to the ready state is needed because
            // processNextLongOperation starts only ready operations; an executing one would be
            // skipped.
            operation.setLongOperation(true);
            operation.setState(BCOperationState.BC_OPERATION_READY_STATE);
            addLongOperation(operation);
        }

        // Both methods return fixed values: 0 for the batch size and null for the bundle.
        @Override
        public int getBatchSize(BCOperationType type) {
            return 0;
        }

        @Override
        public Bundle buildBundle(int batchSize, BCOperationType operationType) {
            return null;
        }
    };

    /**
     * ConcurrentLinkedQueue allows the cache methods to scan and add on the caller's thread while
     * a worker polls the same queue. Its iterators are weakly consistent and never throw
     * ConcurrentModificationException.
     */
    private Queue<BCOperation> beaconOperationQueue = new ConcurrentLinkedQueue<BCOperation>();
    private Queue<BCOperation> siteOperationQueue = new ConcurrentLinkedQueue<BCOperation>();
    private Queue<BCOperation> beaconRegionOperationQueue = new ConcurrentLinkedQueue<BCOperation>();
    private Queue<BCOperation> longOperationQueue = new ConcurrentLinkedQueue<BCOperation>();
    
    // for the threads to keep track of the operation that's currently in process
    private volatile BCOperation beaconOperation = new PassiveOperation();
    /**
     * Each current-operation field starts as a PassiveOperation rather than null, so the duplicate
     * checks and cancelAllOperations have an object to inspect before anything has run. The
     * workers replace these only with non-null operations polled from a queue.
     */
    private volatile BCOperation siteOperation = new PassiveOperation();
    private volatile BCOperation beaconRegionOperation = new PassiveOperation();
    private volatile BCOperation longOperation = new PassiveOperation();

    // thread-controllers
    private volatile Boolean beaconRunning = false;
    /**
     * A running flag tells its worker loop to keep going. startProcessing sets it and
     * stopProcessing clears it.
     */
    private volatile Boolean siteRunning = false;
    private volatile Boolean beaconRegionRunning = false;
    private volatile Boolean longOperationRunning = false;

    /**
     * A download flag is true while an operation from that queue is executing. A worker polls
     * nothing new until finishOperation, the listener hand-back or stopProcessing sets it back to
     * false.
     */
    private volatile Boolean beaconDownloadRunning = false;
    private volatile Boolean siteDownloadRunning = false;
    private volatile Boolean beaconRegionDownloadRunning = false;
    private volatile Boolean longOperationDownloadRunning = false;

    // Getter and Setters for running threads
    private boolean getBeaconRunning() {
        // These fields are only ever assigned autoboxed booleans, never null, so unboxing on
        // return does not throw.
        synchronized (beaconRunning) {
            return beaconRunning;
        }
    }

    private void setBeaconRunning(boolean running) {
        synchronized (beaconRunning) {
            beaconRunning = running;
        }
    }

    private boolean getSiteRunning() {
        synchronized (siteRunning) {
            return siteRunning;
        }
    }

    private void setSiteRunning(boolean running) {
        synchronized (siteRunning) {
            siteRunning = running;
        }
    }

    private boolean getBeaconRegionRunning() {
        synchronized (beaconRegionRunning) {
            return beaconRegionRunning;
        }
    }

    private void setBeaconRegionRunning(boolean running) {
        synchronized (beaconRegionRunning) {
            beaconRegionRunning = running;
        }
    }

    private boolean getLongOperationRunning() {
        synchronized (longOperationRunning) {
            return longOperationRunning;
        }
    }

    private void setLongOperationRunning(boolean running) {
        synchronized (longOperationRunning) {
            longOperationRunning = running;
        }
    }

    // Getters and Setters for operations currently in progress
    private boolean getBeaconDownloadRunning() {
        synchronized (beaconDownloadRunning) {
            return beaconDownloadRunning;
        }
    }

    public void setBeaconDownloadRunning(boolean running) {
        synchronized (beaconDownloadRunning) {
            beaconDownloadRunning = running;
        }
    }

    /**
     * Routes by which worker now owns the operation. Once the listener has marked it long, the
     * long worker runs it, so the long flag changes instead of the beacon flag. For example, a
     * beacon fetch handed back and later finished clears longOperationDownloadRunning and leaves
     * beaconDownloadRunning as it was.
     */
    public void setBeaconOperationRunning(BCOperation operation, boolean running) {
        if (operation.isLongOperation()) {
            setLongOperationDownloadRunning(running);
        } else {
            setBeaconDownloadRunning(running);
        }
    }
    
    private boolean getSiteDownloadRunning() {
        synchronized (siteDownloadRunning) {
            return siteDownloadRunning;
        }
    }

    public void setSiteDownloadRunning(boolean running) {
        synchronized (siteDownloadRunning) {
            siteDownloadRunning = running;
        }
    }

    /**
     * Same routing for site operations: long ones update the long flag, the rest update the site
     * flag.
     */
    public void setSiteOperationRunning(BCOperation operation, boolean running) {
        if (operation.isLongOperation()) {
            setLongOperationDownloadRunning(running);
        } else {
            setSiteDownloadRunning(running);
        }
    }

    private boolean getBeaconRegionDownloadRunning() {
        synchronized (beaconRegionDownloadRunning) {
            return beaconRegionDownloadRunning;
        }
    }

    public void setBeaconRegionDownloadRunning(boolean running) {
        synchronized (beaconRegionDownloadRunning) {
            beaconRegionDownloadRunning = running;
        }
    }

    /**
     * Same routing for beacon-region operations.
     */
    public void setBeaconRegionOperationRunning(BCOperation operation, boolean running) {
        if (operation.isLongOperation()) {
            setLongOperationDownloadRunning(running);
        } else {
            setBeaconRegionDownloadRunning(running);
        }
    }

    private boolean getLongOperationDownloadRunning() {
        synchronized (longOperationDownloadRunning) {
            return longOperationDownloadRunning;
        }
    }

    public void setLongOperationDownloadRunning(boolean running) {
        synchronized (longOperationDownloadRunning) {
            longOperationDownloadRunning = running;
        }
    }

    // synchronized for last location from location update callbacks
    public static Location getLastLocation() {
        locationReadLock.lock();
        try {return lastLocation;} finally {locationReadLock.unlock();}
    }

    /**
     * Accepts null, which getLastLocation then returns to its callers.
     */
    public static void setLastLocation(Location location) {
        locationWriteLock.lock();
        try {lastLocation = location;} finally {locationWriteLock.unlock();}
    }

    // synchronized access to the operations currently in process
    private BCOperation getBeaconOperation() {
        synchronized (beaconOperation) {
            return beaconOperation;
        }
    }

    private void setBeaconOperation(BCOperation operation) {
        synchronized (beaconOperation) {
            beaconOperation = operation;
        }
    }

    private BCOperation getSiteOperation() {
        synchronized (siteOperation) {
            return siteOperation;
        }
    }

    private void setSiteOperation(BCOperation operation) {
        synchronized (siteOperation) {
            siteOperation = operation;
        }
    }

    private BCOperation getBeaconRegionOperation() {
        synchronized (beaconRegionOperation) {
            return beaconRegionOperation;
        }
    }

    private void setBeaconRegionOperation(BCOperation operation) {
        synchronized (beaconRegionOperation) {
            beaconRegionOperation = operation;
        }
    }

    private BCOperation getLongOperation() {
        synchronized (longOperation) {
            return longOperation;
        }
    }

    private void setLongOperation(BCOperation operation) {
        synchronized (longOperation) {
            longOperation = operation;
        }
    }

    /**
     * Creates no threads; queued operations wait until startProcessing is called.
     */
    public DownloadOperationManager() {
    }
    
    public void startProcessing() {
        Logger.Printer.debug(TAG, "startProcessingOperationQueues");
        
        // A worker is created only when its running flag was false and its thread reference is
        // null. A second call to startProcessing leaves the first threads in place and starts
        // none.
        if (!getBeaconRunning()) {
            setBeaconRunning(true);

            if (beaconThread == null) {
                beaconThread = new Thread(beaconRunnable, "DownloadOperationManagerBeaconThread");
                beaconThread.setPriority(Thread.MIN_PRIORITY);
                beaconThread.start();
            }
        }

        if (!getSiteRunning()) {
            setSiteRunning(true);

            if (siteThread == null) {
                siteThread = new Thread(siteRunnable, "DownloadOperationManagerSiteThread");
                siteThread.setPriority(Thread.MIN_PRIORITY);
                siteThread.start();
            }

        }

        if (!getBeaconRegionRunning()) {
            setBeaconRegionRunning(true);

            if (beaconRegionThread == null) {
                beaconRegionThread = new Thread(beaconRegionRunnable, "DownloadOperationManagerBeaconRegionThread");
                beaconRegionThread.setPriority(Thread.MIN_PRIORITY);
                beaconRegionThread.start();
            }

        }

        if (!getLongOperationRunning()) {
            setLongOperationRunning(true);

            if (longOperationThread == null) {
                longOperationThread = new Thread(longOperationRunnable, "DownloadOperationManagerLongOperationThread");
                longOperationThread.setPriority(Thread.MIN_PRIORITY);
                longOperationThread.start();
            }
        }
    }

    public void stopProcessing() {
        Logger.Printer.debug(TAG, "stopProcessingOperationQueues");

        // The running flag is cleared before the interrupt, so the loop also stops if the
        // interrupt lands outside sleep. The download flag is cleared so a later start does not
        // find the worker marked busy.
        if (getBeaconRunning()) {
            setBeaconRunning(false);
            
            if (beaconThread != null) {
                beaconThread.interrupt();
                // Clearing the reference lets the next startProcessing create a fresh thread. The
                // old thread is not joined and may still be finishing its current pass when this
                // returns.
                beaconThread = null;
            }

            setBeaconDownloadRunning(false);
        }
        
        if (getSiteRunning()) {
            setSiteRunning(false);
            
            if (siteThread != null) {
                siteThread.interrupt();
                siteThread = null;
            }

            setSiteDownloadRunning(false);
        }
        
        if (getBeaconRegionRunning()) {
            setBeaconRegionRunning(false);
            
            if (beaconRegionThread != null) {
                beaconRegionThread.interrupt();
                beaconRegionThread = null;
            }

            setBeaconRegionDownloadRunning(false);
        }
        
        if (getLongOperationRunning()) {
            setLongOperationRunning(false);
            
            if (longOperationThread != null) {
                longOperationThread.interrupt();
                longOperationThread = null;
            }

            setLongOperationDownloadRunning(false);
        }
        
        // cancel all queued and current operations
        cancelAllOperations();
    }

    /**
     * Returns a fixed 125.0, computed as 5.0 times 25.
     */
    public static double getDefaultDistance() {
        return 5.0 * 25;
    }

    /**
     * Always returns true, so the early returns at the top of every cache method never fire.
     */
    private boolean isEnabled() {
        return true;
    }

    /**
     * Queues a fetch of all beacons modified after the given date. It is queued only when no
     * pending all-beacons fetch sits in the beacon queue, the long queue or the current beacon
     * operation.
     */
    public void cacheAllBeaconsSince(Date date) {
        if (!isEnabled()) {
           return;
        }

        if (canCacheAllBeacons()) {
            addBeaconOperation(BCGetOperation.forAllBeaconsModifiedAfter(date));
        }
    }

    public void cacheAllBeaconAccessSummariesForApp() {
        
        if(!isEnabled()) {
            return;
        }
        
        if (canCacheAllBeaconAccessSummaries()) {
            // If building or adding the operation throws, the exception is only logged and the
            // method returns normally, with nothing queued.
            try { 
                addBeaconOperation(BCGetOperation.forAllAccessSummaries());
                Logger.Printer.debug(TAG, "add operation cacheAllBeaconAccessSummariesForApp");
                   
            } catch (Exception e) {
                Logger.Printer.debug(TAG, e.toString());
            }
          
        } else {
           Logger.Printer.debug(TAG, "skip operation cacheAllBeaconAccessSummariesForApp");
        }
    }
    
    public void cacheBeaconAccessSummariesInSite(String siteId) throws Exception {
        if (!isEnabled()) {
            return;
        }

        // An id rejected by StringUtils.isBlank throws before any duplicate check is made.
        if (StringUtils.isBlank(siteId)) {
            throw new Exception("site id is null");
        }
        
        if (canCacheBeaconAccessSummariesInSite(siteId)) {
                addBeaconOperation(BCGetOperation.forSiteAccessSummaries(siteId));
        }
    }

    public void cacheBeaconsInSite(String siteId, Date date) throws Exception {
        if (!isEnabled()) {
            return;
        }

        // Only null is rejected here; an empty id passes on to the duplicate check.
        if (siteId == null) {
            throw new Exception("Expected String is null");
        }

        if (canCacheBeaconsInSite(siteId)) {
            addBeaconOperation(BCGetOperation.forSiteBeacons(siteId, date));
        }
    }
    
    public void cacheNearbyBeaconByBluetoothAddress(String bluetoothAddress) throws Exception {
        if (!isEnabled()) {
            return;
        }

        if (bluetoothAddress == null) {
            throw new Exception("Expected String is null");
        }

        if (canCacheNearbyBeaconByBluetoothAddress(bluetoothAddress)) {
            addBeaconOperation(BCGetOperation.forNearbyBluetoothAddress(bluetoothAddress));
        }
    }

    public void cacheNearbyBeaconByIBeaconKey(String iBeaconKey) throws Exception {
        if (!isEnabled()) {
            return;
        }

        if (iBeaconKey == null) {
            throw new Exception("Expected String is null");
        }

        if (canCacheNearbyBeaconByIBeaconKey(iBeaconKey)) {
            addBeaconOperation(BCGetOperation.forNearbyIBeaconKey(iBeaconKey));
        }
    }
    
    public void cacheNearbyBeaconByEddystoneUid(String eddystoneUid) throws Exception {
        if (!isEnabled()) {
            return;
        }
    
        // The UID must be exactly 32 characters. A 31- or 33-character value throws, as does any
        // value isBlank rejects.
        if (StringUtils.isBlank(eddystoneUid) || eddystoneUid.length() != 32) {
            throw new Exception("Eddystone UID is null or length is not 32.");
        }
            
        if (canCacheNearbyBeaconByEddystoneUid(eddystoneUid)) {
            addBeaconOperation(BCGetOperation.forNearbyEddystoneUid(eddystoneUid));
        }
    }

    public void cacheSitesSince(Date date) {
        if (!isEnabled()) {
            return;
        }

        if (canCacheSites()) {
            addSiteOperation(BCGetOperation.forAllSitesModifiedAfter(date));
        }
    }
    
    public void cacheNearbySitesAtLocation(Location location) throws Exception {
        if (!isEnabled()) {
            return;
        }

        if (location == null) {
            throw new Exception("Expected Location is null");
        }

        // No duplicate check is made, so each call queues a new nearby-sites fetch for the given
        // location.
        addSiteOperation(BCGetOperation.forSitesNearby(location));
    }
    
    public void cacheBeaconRegion(String appToken) {
        if (!isEnabled()) {
            return;
        }
        
        try {
            // Also queued without a duplicate check. If building the operation fails, the error is
            // logged and nothing is queued.
            addBeaconRegionOperation(BCGetOperation.forBeaconRegions(appToken));
        } catch(Exception e) {
            Logger.Printer.error(TAG, e.toString());
        }
    }
  
    public void cacheSiteWithId(String siteId) throws Exception {
        if (!isEnabled()) {
            return;
        }

        if (siteId == null) {
            throw new Exception("Expected String is null");
        }

        if (canCacheSiteWithId(siteId)) {
            // Site-by-id fetches are built as ApiRequest, not BCGetOperation, which is why
            // isCompatibleSiteId tests for ApiRequest.
            addSiteOperation(ApiRequest.cacheSiteWithId(siteId));
        }
    }

    /**
     * Scans the beacon queue, then the long queue, then the current beacon operation. The first
     * incompatible operation ends the scan with false, and the current operation is checked only
     * if both queues passed.
     */
    private boolean canCacheBeaconsInSite(String siteId) {
        boolean isCompatible = true;
        
        for (BCOperation operation : beaconOperationQueue) {
            if (!isCompatibleBeaconsInSite(operation, siteId)) {
                isCompatible = false;
                break;
            }
        }

        if (isCompatible) {
            for (BCOperation operation : longOperationQueue) {
                if (!isCompatibleBeaconsInSite(operation, siteId)) {
                    isCompatible = false;
                    break;
                }
            }
        }

        // The current operation is never null, so with API use switched off it fails
        // isReadyToProcess and the request is refused. With empty queues, the answer rests on the
        // current operation alone.
        return isCompatible ? isCompatibleBeaconsInSite(getBeaconOperation(), siteId) : isCompatible;
    }
    
    private boolean isCompatibleBeaconsInSite(BCOperation outsideOperation, String siteId) {
        // A false result here blocks the new request too, so while API use is off nothing is ever
        // queued by the checked cache methods.
        if (!isReadyToProcess(outsideOperation)) {
            return false;
        }

        if (outsideOperation instanceof BCGetOperation) {
            BCGetOperation getOperation = (BCGetOperation) outsideOperation;
                        
            try {
                // Blocks only an unfinished, uncancelled beacons-in-site fetch for the same site
                // id. For example, with site s1 requested, a pending fetch for s2 or a finished
                // one for s1 does not block.
                if (getOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                    String existingSiteId = getOperation.getSiteId();
                    
                    // If the existing operation has no site id, equals throws; the exception is
                    // logged and the operation counts as compatible.
                    if (existingSiteId.equals(siteId)) {
                        if (!getOperation.isFinished() && !getOperation.isCancelled()) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.Printer.error(TAG, e.toString());
            }
        }
        return true;
    }

    /**
     * Same three-stage scan as canCacheBeaconsInSite: beacon queue, long queue, then current
     * beacon operation.
     */
    private boolean canCacheAllBeaconAccessSummaries() {
         boolean isCompatible = true;
         
         for (BCOperation operation : beaconOperationQueue) {
             if (!isCompatibleAllBeaconAccessSummaries(operation)) {
                 isCompatible = false;
                 Logger.Printer.debug(TAG, "shouldAddOperationForAllBeaconAccessSummariesForApp1 false");
                 break;
             }
         }

         if (isCompatible) {
             for (BCOperation operation : longOperationQueue) {
                 if (!isCompatibleAllBeaconAccessSummaries(operation)) {
                     isCompatible = false;
                     Logger.Printer.debug(TAG, "shouldAddOperationForAllBeaconAccessSummariesForApp3 false");
                     break;
                 }
             }
         }

         return isCompatible ? isCompatibleAllBeaconAccessSummaries(getBeaconOperation()) : isCompatible;
     }

    private boolean isCompatibleAllBeaconAccessSummaries(BCOperation outsideOperation) {
         if (!isReadyToProcess(outsideOperation)) {
             return false;
         }

         if (outsideOperation instanceof BCGetOperation) {
             BCGetOperation getOperation = (BCGetOperation) outsideOperation;

             try {
                 // A pending full beacon fetch also blocks a new access-summaries fetch, not only
                 // a pending summaries fetch.
                 if (getOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP || 
                         getOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                   
                    if (!getOperation.isFinished() && !getOperation.isCancelled()) {
                         Logger.Printer.debug(TAG, "shouldAddOperationForAllBeaconAccessSummariesForApp2 false");
                         return false;
                     }
                 }
             } catch (Exception e) { }
         }
         return true;
    }
    
    /**
     * Same three-stage scan, testing each operation with isCompatibleAllBeacons.
     */
    private boolean canCacheAllBeacons() {
        boolean isCompatible = true;
        
        for (BCOperation operation : beaconOperationQueue) {
            if (!isCompatibleAllBeacons(operation)) {
                isCompatible = false;
                break;
            }
        }

        if (isCompatible) {
            for (BCOperation operation : longOperationQueue) {
                if (!isCompatibleAllBeacons(operation)) {
                    isCompatible = false;
                    break;
                }
            }
        }

        return isCompatible ? isCompatibleAllBeacons(getBeaconOperation()) : isCompatible;
    }

    private boolean isCompatibleAllBeacons(BCOperation outsideOperation) {
         if (!isReadyToProcess(outsideOperation)) {
             return false;
         }

         if (outsideOperation instanceof BCGetOperation) {
             BCGetOperation getOperation = (BCGetOperation) outsideOperation;

             try {
                 // Only a pending all-beacons fetch blocks here. A pending access-summaries fetch
                 // does not, unlike the reverse check above.
                 if (getOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                     if (!getOperation.isFinished() && !getOperation.isCancelled()) {
                         return false;
                     }
                 }
             } catch (Exception e) {
                Logger.Printer.error(TAG, e.toString());
             }
         }
         return true;
    }
    
    private boolean canCacheBeaconAccessSummariesInSite(String siteId) {
        boolean isCompatible = true;
        
        for (BCOperation operation : beaconOperationQueue) {
            if (!isCompatibleBeaconAccessSummariesInSite(operation, siteId)) {
                isCompatible = false;
                break;
            }
        }

        if (isCompatible) {
            for (BCOperation operation : longOperationQueue) {
                if (!isCompatibleBeaconAccessSummariesInSite(operation, siteId)) {
                    isCompatible = false;
                    break;
                }
            }
        }

        return isCompatible ? isCompatibleBeaconAccessSummariesInSite(getBeaconOperation(), siteId) : isCompatible;
    }
    
    private boolean isCompatibleBeaconAccessSummariesInSite(BCOperation outsideOperation, String siteId) {
        if (!isReadyToProcess(outsideOperation)) {
            return false;
        }

        if (outsideOperation instanceof BCGetOperation) {
            BCGetOperation getOperation = (BCGetOperation) outsideOperation;
            
            // determine if parameters are valid from outside operation
            if (StringUtils.isBlank(siteId)) {
                return false;
            }
            
            try {
                // a pending operation for the same site blocks a new one
                if ((getOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID || getOperation.getType() 
                        == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) && 
                        siteId.equals(getOperation.getSiteId())) {
                    
                    // Both summaries-in-site and beacons-in-site fetches for the same id block.
                    // For s1, a pending beacons-in-site fetch for s1 blocks, while a cancelled one
                    // for s1 does not.
                    if (!getOperation.isFinished() && !getOperation.isCancelled()) {
                        return false;
                    }
                }
            } catch (Exception e) {
               Logger.Printer.debug(TAG, e.toString());
            }
        }
        return true;
    }
    
    /**
     * Same three-stage scan over the beacon queue, the long queue and the current beacon
     * operation, matching on Bluetooth address.
     */
    private boolean canCacheNearbyBeaconByBluetoothAddress(String bluetoothAddress) {
        boolean isCompatible = true;
        
        for (BCOperation operation : beaconOperationQueue) {
            if (!isCompatibleNearbyBluetooth(operation, bluetoothAddress)) {
                isCompatible = false;
                break;
            }
        }

        if (isCompatible) {
            for (BCOperation operation : longOperationQueue) {
                if (!isCompatibleNearbyBluetooth(operation, bluetoothAddress)) {
                    isCompatible = false;
                    break;
                }
            }
        }

        return isCompatible ? isCompatibleNearbyBluetooth(getBeaconOperation(), bluetoothAddress) : isCompatible;
    }
    
    private boolean isCompatibleNearbyBluetooth(BCOperation outsideOperation, String bluetoothAddress) {
        if (!isReadyToProcess(outsideOperation)) {
            return false;
        }
        
        if (outsideOperation instanceof BCGetOperation) {
            BCGetOperation getOperation = (BCGetOperation) outsideOperation;
                       
            try {
                if (getOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                    String existingBluetoothAddress = getOperation.getBluetoothAddress();
                    
                    // The comparison is exact and case-sensitive, so the same address written in
                    // different letter case is not treated as a duplicate.
                    if (existingBluetoothAddress.equals(bluetoothAddress)) {
                        if (!getOperation.isFinished() && !getOperation.isCancelled()) {
                            return false;
                        }
                    }
                }   
            } catch (Exception e) {
                 Logger.Printer.error(TAG, e.toString());
            }
        }
        return true;
    }
    
    /**
     * Same three-stage scan, matching on the iBeacon key with exact string equality.
     */
    private boolean canCacheNearbyBeaconByIBeaconKey(String iBeaconKey) {
        boolean isCompatible = true;
        
        for (BCOperation operation : beaconOperationQueue) {
            if (!isCompatibleIBeaconKey(operation, iBeaconKey)) {
                isCompatible = false;
                break;
            }
        }

        if (isCompatible) {
            for (BCOperation operation : longOperationQueue) {
                if (!isCompatibleIBeaconKey(operation, iBeaconKey)) {
                    isCompatible = false;
                    break;
                }
            }
        }

        return isCompatible ? isCompatibleIBeaconKey(getBeaconOperation(), iBeaconKey) : isCompatible;
    }

    private boolean isCompatibleIBeaconKey(BCOperation outsideOperation, String iBeaconKey) {
        if (!isReadyToProcess(outsideOperation)) {
            return false;
        }
        
        if (outsideOperation instanceof BCGetOperation) {
            BCGetOperation getOperation = (BCGetOperation) outsideOperation;
                       
            try {
                if (getOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                    String existingKey = getOperation.getIbeaconKey();
                    
                    if (existingKey.equals(iBeaconKey)) {
                        if (!getOperation.isFinished() && !getOperation.isCancelled()) {
                            return false;
                        }
                    }
                }   
            } catch (Exception e) {
                 Logger.Printer.error(TAG, e.toString());
            }
        }
        return true;
    }
    
    /**
     * Checks the beacon queue and the current beacon operation only; the long queue is not scanned
     * for this type.
     */
    private boolean canCacheNearbyBeaconByEddystoneUid(String eddystoneUid) {
        boolean isCompatible = true;
        
        for (BCOperation operation : beaconOperationQueue) {
            if (!isCompatibleEddystone(operation, eddystoneUid)) {
                isCompatible = false;
                break;
            }
        }

        return isCompatible ? isCompatibleEddystone(getBeaconOperation(), eddystoneUid) : isCompatible;
    }
    
    private boolean isCompatibleEddystone(BCOperation outsideOperation, String eddystoneUid) {
        if (!isReadyToProcess(outsideOperation)) {
            return false;
        }
        
        if (outsideOperation instanceof BCGetOperation) {
            BCGetOperation getOperation = (BCGetOperation) outsideOperation;
                       
            try {
                if (getOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                    String existingKey = getOperation.getEddystoneUid();
                    
                    // The null guard means an existing operation without a UID is passed over
                    // rather than raising an exception.
                    if (existingKey != null && existingKey.equals(eddystoneUid)) {
                        if (!getOperation.isFinished() && !getOperation.isCancelled()) {
                            return false;
                        }
                    }
                }   
            } catch (Exception e) {
                 Logger.Printer.error(TAG, e.toString());
            }
        }
        return true;
    }
    
    /**
     * Blocks only on a pending all-sites fetch in the site queue, the long queue or the current
     * site operation.
     */
    private boolean canCacheSites() {
        boolean isCompatible = true;
        
        for (BCOperation operation : siteOperationQueue) {
            if (!isCompatibleSites(operation)) {
                isCompatible = false;
                break;
            }
        }

        if (isCompatible) {
            for (BCOperation operation : longOperationQueue) {
                if (!isCompatibleSites(operation)) {
                    isCompatible = false;
                    break;
                }
            }
        }

        return isCompatible ? isCompatibleSites(getSiteOperation()) : isCompatible;
    }
    
    private boolean isCompatibleSites(BCOperation outsideOperation) {
        if (!isReadyToProcess(outsideOperation)) {
            return false;
        }
        
        if (outsideOperation instanceof BCGetOperation) {
            BCGetOperation getOperation = (BCGetOperation) outsideOperation;
                        
            // No try block here because only the type and state are read, with no string
            // comparison.
            if (getOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                if (!getOperation.isFinished() && !getOperation.isCancelled()) {
                    return false;
                }
            }   
        }
        return true;
    }

    /**
     * Scans the site queue and the current site operation only.
     */
    private boolean canCacheSiteWithId(String siteId) {
        boolean isCompatible = true;
        
        for (BCOperation operation : siteOperationQueue) {
           if (!isCompatibleSiteId(operation, siteId)) {
               isCompatible = false;
               break;
           }
        }
            
        return isCompatible ? isCompatibleSiteId(getSiteOperation(), siteId) : isCompatible;
    }
    
    private boolean isCompatibleSiteId(BCOperation outsideOperation, String siteId) {
        if (!isReadyToProcess(outsideOperation)) {
            return false;
        }
        
        if (outsideOperation instanceof ApiRequest) {
            ApiRequest apiRequest = (ApiRequest) outsideOperation;
            
            // Blocks when an unfinished, uncancelled fetch for the same site id exists; a request
            // for a different id passes.
            if (apiRequest.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID && apiRequest.getSiteId().equals(siteId)) {
                if (!apiRequest.isFinished() && !apiRequest.isCancelled()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Used only by the duplicate checks. It is false when API use is off in the app settings,
     * which makes every such check refuse new work, or when the operation is null.
     */
    private boolean isReadyToProcess(BCOperation operation) {
        if (!ServiceLocator.getInstance().getAppSettings().isUseApi()) {
            return false;
        }
        return operation != null;
    }

    
    /**
     * Gate applied by each worker before starting an operation: API use on, app token verified,
     * network available through the service context, and a non-null operation. The worker cancels
     * an operation that fails any of these rather than requeueing it, so work queued while offline
     * is dropped when its turn comes.
     */
    private boolean canProcessOperation(BCOperation operation) {
        if (!ServiceLocator.getInstance().getAppSettings().isUseApi()) {
            return false;
        }
        
        if (ValteNorSDK.getAppTokenVerificationStatus() != BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return false;
        }
        
        if (!NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext())) {
            return false;
        }
        
        return operation != null;
    }

    /**
     * Queued operations are cancelled before the queue is cleared, so anything still holding a
     * reference sees them as cancelled. The four current operations are cancelled last. When
     * processing has never started, these are the initial PassiveOperation placeholders.
     */
    private void cancelAllOperations() {
        for (BCOperation bcOperationBeacon : beaconOperationQueue) {
            bcOperationBeacon.cancel();
        }
        
        beaconOperationQueue.clear();
        
        for (BCOperation bcOperationSite : siteOperationQueue) {
            bcOperationSite.cancel();
        }
        
        siteOperationQueue.clear();
        
        for (BCOperation bcOperationBeaconRegion : beaconRegionOperationQueue) {
            bcOperationBeaconRegion.cancel();
        }
        
        beaconRegionOperationQueue.clear();
        
        for (BCOperation bcOperation : longOperationQueue) {
            bcOperation.cancel();
        }
        
        longOperationQueue.clear();
        
        // cancel current operations
        if (getBeaconOperation() != null) {
           getBeaconOperation().cancel();
        }
        
        if (getSiteOperation() != null) {
            getSiteOperation().cancel();
        }
        
        if (getBeaconRegionOperation() != null) {
           getBeaconRegionOperation().cancel();
        }
        
        if (getLongOperation() != null) {
           getLongOperation().cancel();
        }
    }
    
    private void addBeaconOperation(BCOperation operation) {
        beaconOperationQueue.add(operation);
    }

    private void addSiteOperation(BCOperation operation) {
        siteOperationQueue.add(operation);
    }
    
    private void addBeaconRegionOperation(BCOperation operation) {
        beaconRegionOperationQueue.add(operation);
    }
    
    /**
     * Public entry to the long queue, also used by the listener hand-back. The long worker takes
     * items from it at most once per second.
     */
    public void addLongOperation(BCOperation operation) {
        longOperationQueue.add(operation);
    }

    /**
     * Called by the beacon worker only while no beacon operation is executing. An empty queue
     * returns at once and leaves the current operation as it was.
     */
    private void processNextBeaconOperation() {
        BCOperation operation = beaconOperationQueue.poll();

        if (operation == null) {
            return;
        }

        Logger.Printer.debug(TAG, "access_summaries_op_check: total ops:%d,current op:%s", beaconOperationQueue.size(), operation.getType());
        // The polled operation becomes current before its state is checked, so the duplicate
        // checks see it even if it is then skipped or cancelled.
        setBeaconOperation(operation);

        // An operation not in the ready state stays current but is not started. The download flag
        // stays false, so the worker polls the next one on its following pass.
        if (getBeaconOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
            
            // Failing either gate cancels and drops the operation without calling finishOperation.
            // The flag is still false, so the next pass moves on.
            if (!canProcessOperation(getBeaconOperation()) || !getBeaconOperation().canStart()) {
                getBeaconOperation().cancel();
                return;
            }

            Logger.Printer.debug(TAG, "processNextBeaconOperationInQueue %d", beaconOperationQueue.size());
            // The flag is set before handleResult, so the worker loop does not poll again while
            // the result is pending. It is cleared by finishOperation through the callback, or by
            // the listener when the operation is handed back.
            setBeaconDownloadRunning(true);
            getBeaconOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
            // Passing the listener lets the operation hand itself back to the long queue instead
            // of finishing here.
            getBeaconOperation().handleResult(operationListener, operationCallback);
        }
    }

    private void processNextSiteOperation() {
        BCOperation operation = siteOperationQueue.poll();
        
        if (operation == null) {
            return;
        }

        // Same sequence as the beacon worker: make current, check the ready state, run the gates,
        // set the flag, start.
        setSiteOperation(operation);

        if (getSiteOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
            
            if (!canProcessOperation(getSiteOperation()) || !getSiteOperation().canStart()) {
                getSiteOperation().cancel();
                return;
            }

            Logger.Printer.debug(TAG, "processNextSiteOperationInQueue %d", siteOperationQueue.size());
            setSiteDownloadRunning(true);
            getSiteOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
            getSiteOperation().handleResult(operationListener, operationCallback);
        }
    }
    
    private void processNextBeaconRegionOperation() {
        BCOperation operation = beaconRegionOperationQueue.poll();
        
        if (operation == null) {
            return;
        }
        
        // Same sequence as the beacon worker, for beacon-region operations and their flag.
        setBeaconRegionOperation(operation);
        
        if (getBeaconRegionOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
            if (!canProcessOperation(getBeaconRegionOperation()) || !getBeaconRegionOperation().canStart()) {
                getBeaconRegionOperation().cancel();
                return;
            }

            Logger.Printer.debug(TAG, "processNextBeaconRegionOperationInQueue %d", beaconRegionOperationQueue.size());
            setBeaconRegionDownloadRunning(true);
            getBeaconRegionOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
            getBeaconRegionOperation().handleResult(operationListener, operationCallback);
        }
    }
    
    private void processNextLongOperation() {
        BCOperation operation = longOperationQueue.poll();
        
        if (operation == null) {
            return;
        }

        setLongOperation(operation);
        Logger.Printer.debug(TAG, "long_op_check: total ops:%d,current op:%s", beaconOperationQueue.size(), operation.getType());
        
        if (getLongOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
            
            if (!canProcessOperation(getLongOperation()) || !getLongOperation().canStart()) {
                getLongOperation().cancel();
                return;
            }

            Logger.Printer.debug(TAG, "processNextLongOperationInQueue %d", longOperationQueue.size());
            // finishOperation clears this flag through setBeaconOperationRunning and its siblings,
            // because operations here were marked long when handed back.
            setLongOperationDownloadRunning(true);
            getLongOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
            // The paginator keeps the queue it was built with on the first run, so the null is not
            // used; the long-operation flag set when it was handed back stops a second hand-back.
            getLongOperation().handleResult(null, operationCallback);
        }
    }

    /**
     * Sets the finished state, then clears the flag of whichever worker owns the operation: the
     * long worker when it is marked long, otherwise its category worker. An operation in none of
     * the three categories leaves every flag unchanged.
     */
    private void finishOperation(BCOperation operation) {
        Logger.Printer.debug(TAG, "finishProcessingOperation %s", operation.getType());

        operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        
        if (operation.isBeaconOperation()) {
            setBeaconOperationRunning(operation, false);
        } else if (operation.isSiteOperation()) {
            setSiteOperationRunning(operation, false);
        } else if (operation.isBeaconRegionOperation()) {
             setBeaconRegionOperationRunning(operation, false);
        }
    }
}
