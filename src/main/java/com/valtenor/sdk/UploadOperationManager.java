/*
 * Queues beacon visits and events for upload and sends them from one low-priority background
 * thread. addBeaconVisit and addEvent put items in pending queues. A matching operation is queued
 * only while the network is up and no unfinished operation of that type is already queued or
 * running. Every 200 ms the worker polls one operation, checks canExecute and hands it the data
 * provider, which copies up to 5 visits or 10 events into a Bundle without removing them. A
 * success callback stamps, saves and removes the returned items, then queues the next batch; after
 * an error the items stay pending.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class UploadOperationManager implements Runnable {

    /**
     * Static, so it is shared by every instance; start() only creates a thread when none exists,
     * and stop() sets it to null so a later start() can create a new one.
     */
    private static Thread uploadThread;

    //region operation result handlers
    private OperationCallback operationCallback = new OperationCallback() {
        // Progress is ignored; only success and error change any state.
        @Override
        public void onOperationProgress(BCOperation operation, Bundle result) {
        }

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle userInfo) {
            Logger.Printer.verbose("BCUploadOperationManager", "OPERATION SUCCEEDED for %s", operation.getType());
            // Both outcomes go through onOperationFinished, which marks the operation finished so
            // canScheduleType allows a new one of this type.
            onOperationFinished(operation, userInfo);
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            Logger.Printer.verbose("BCUploadOperationManager", "OPERATION FAILED for %s with error %s", operation.getType(), error.toString());
            // Null userInfo makes onOperationFinished leave the items pending and queue nothing,
            // so a retry waits for a later addBeaconVisit, addEvent or enqueueUploads.
            onOperationFinished(operation, null);
        }
    };
    //endregion

    //region data providers for operations
    private OperationService operationDataProvider = new OperationService() {
        /**
         * Maximum number of beacon visits to be posted in a single upload operation
         */
        private static final int MAX_BEACON_VISITS_PER_UPLOAD = 5;

        /**
         * Maximum number of events to be posted in a single upload operation
         */
        private static final int MAX_EVENTS_PER_UPLOAD = 10;

        @Override
        public int getBatchSize(BCOperation.BCOperationType operationType) {
            // Caps the batch at 5 visits or 10 events; e.g. 12 pending events give min(12, 10) =
            // 10 and 3 give 3. An empty queue or any other type yields 0.
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                if (hasPendingVisits()) {
                    return Math.min(pendingVisits.size(), MAX_BEACON_VISITS_PER_UPLOAD);
                }
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                if (hasPendingEvents()) {
                    return Math.min(pendingEvents.size(), MAX_EVENTS_PER_UPLOAD);
                }
            }

            return 0;
        }

        // Fills the bundle with the first batchSize items of the matching pending queue, leaving
        // them queued until the upload succeeds. If fewer than batchSize items are pending, or the
        // type matches neither, the bundle comes back empty.
        @Override
        public Bundle buildBundle(int batchSize, BCOperation.BCOperationType operationType) {
            Bundle params = new Bundle();
            try {
                if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS
                        && pendingVisits != null && pendingVisits.size() >= batchSize) {
                    ArrayList<BCBeaconVisit> visits = new ArrayList<>();
                    Iterator<BCBeaconVisit> visitIterator = pendingVisits.iterator();
                    for (int i = 0; i < batchSize; i++) {
                        // A null is added if the iterator runs out early, which can happen if
                        // items were removed after the size check above.
                        BCBeaconVisit visit = visitIterator.hasNext() ? visitIterator.next() : null;

                        // The iterator returns the queued object itself, so the filled-in UUID
                        // also stays on the item in pendingVisits.
                        if (visit != null && StringUtils.isBlank(visit.getDeviceUUID())) {
                            Logger.Printer.error("BCUploadOperationManager", "BCBeaconVisit's device uuid is null");
                            visit.setDeviceUUID(ServiceLocator.getInstance().getDeviceIdentity().getDeviceUUID(ValteNorSDKService.getServiceContext()));
                        }

                        visits.add(visit);
                    }
                    params.putParcelableArrayList("ValteNorSDK_BEACON_VISITS", visits);
                } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS
                        && pendingEvents != null && pendingEvents.size() >= batchSize) {
                    ArrayList<BCEvent> events = new ArrayList<>();
                    Iterator<BCEvent> eventIterator = pendingEvents.iterator();
                    for (int i = 0; i < batchSize; i++) {

                        BCEvent event = eventIterator.hasNext() ? eventIterator.next() : null;

                        // Events are filled in only when the UUID is null; visits also treat a
                        // blank UUID as missing.
                        if (event != null && event.getDeviceUUID() == null) {
                            event.setDeviceUUID(ServiceLocator.getInstance().getDeviceIdentity().getDeviceUUID(ValteNorSDKService.getServiceContext()));
                        }

                        events.add(event);
                    }
                    params.putParcelableArrayList("ValteNorSDK_EVENTS", events);
                }
            } catch (Exception e) {
            }
            // On an exception the list was never put, so the bundle comes back empty.
            return params;
        }

        // Does nothing, so operations cannot queue follow-ups through the provider; only this
        // class's enqueue methods add to operationQueue.
        @Override
        public void enqueueOperation(BCOperation operation) {
        }

    };
    //endregion

    private Queue<BCOperation> operationQueue;
    /**
     * Starts as a PassiveOperation, so getCurrentOperation and canScheduleType have a non-null
     * value before the first poll.
     */
    private volatile BCOperation currentOperation;
    private Queue<BCBeaconVisit> pendingVisits;
    private Queue<BCEvent> pendingEvents;
    private volatile Boolean running;

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(final boolean running) {
        synchronized (this.running) {
            this.running = running;
        }
    }

    private BCOperation getCurrentOperation() {
        synchronized (currentOperation) {
            return currentOperation;
        }
    }

    private void setCurrentOperation(BCOperation currentOperation) {
        synchronized (this.currentOperation) {
            this.currentOperation = currentOperation;
        }
    }

    /**
     * Concurrent queues let callers add items while the worker thread iterates over them and polls
     * them.
     */
    public UploadOperationManager() {
        operationQueue = new ConcurrentLinkedQueue<>();
        currentOperation = new PassiveOperation();
        pendingVisits = new ConcurrentLinkedQueue<>();
        pendingEvents = new ConcurrentLinkedQueue<>();
        running = false;
    }

    @Override
    public void run() {
        // The loop ends when stop() clears the running flag or interrupts this thread.
        while (isRunning() && !Thread.currentThread().isInterrupted()) {
            processNextOperation();

            try {
                // Only one operation is started per pass, so at most about five operations start
                // per second.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before returning, so the interruption is still
                // visible on the thread.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Calling start while already running does nothing; the thread is created only when none
     * exists and runs at minimum priority.
     */
    public void start() {
        if (!isRunning()) {
            setRunning(true);
            if (uploadThread == null) {
                uploadThread = new Thread(this, "UploadOperationManagerThread");
                uploadThread.setPriority(Thread.MIN_PRIORITY);
                uploadThread.start();
            }
        }
    }

    /**
     * Clears the flag, interrupts the sleeping worker, drops the static thread, then cancels
     * queued and current operations; pending visits and events stay in their queues for a later
     * start.
     */
    public void stop() {
        if (isRunning()) {
            setRunning(false);
            if (uploadThread != null) {
                uploadThread.interrupt();
                uploadThread = null;
            }
            cancelAll();
        }
    }


    public void addBeaconVisit(BCBeaconVisit val) {
        // When the API setting is off, the item is dropped, not queued.
        if (ServiceLocator.getInstance().getAppSettings().isUseApi()) {
            pendingVisits.add(val);
            // The enqueue may be skipped (offline, or an operation of the same type is already
            // active); the visit still waits in pendingVisits and goes out with a later batch.
            enqueueBeaconVisitOperation();
        }
    }

    public void addEvent(BCEvent event) {
        if (ServiceLocator.getInstance().getAppSettings().isUseApi()) {
            pendingEvents.add(event);
            enqueueEventOperation();
        }
    }

    /**
     * Retries both upload types, subject to the same connectivity and one-per-type checks.
     */
    public void enqueueUploads() {
        enqueueBeaconVisitOperation();
        enqueueEventOperation();
    }

    private void enqueueBeaconVisitOperation() {
        if (NetworkUtils.isConnected(ValteNorSDKService.getServiceContext())
                && canScheduleType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS)
                && hasPendingVisits()) {
            // The operation carries no items; the visits stay in pendingVisits until the data
            // provider copies them into a bundle.
            CreateTeamOperation operation = CreateTeamOperation.createBeaconVisitsOperation();
            operationQueue.add(operation);
        }
    }

    private void enqueueEventOperation() {
        if (NetworkUtils.isConnected(ValteNorSDKService.getServiceContext())
                && canScheduleType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS)
                && hasPendingEvents()) {
            CreateTeamOperation operation = CreateTeamOperation.createEventsOperation();
            operationQueue.add(operation);
        }
    }

    private boolean hasPendingVisits() {
        return pendingVisits != null && pendingVisits.size() > 0;
    }

    private boolean hasPendingEvents() {
        return pendingEvents != null && pendingEvents.size() > 0;
    }

    private void removePostedVisits(List<BCBeaconVisit> posted) {
        if (pendingVisits != null) {
            // Removal depends on how the items compare with equals; items added after the batch
            // was built stay queued.
            pendingVisits.removeAll(posted);
        }
    }

    private void removePostedEvents(List<BCEvent> posted) {
        if (pendingEvents != null) {
            pendingEvents.removeAll(posted);
        }
    }

    /**
     * Allows at most one unfinished, uncancelled operation per type in the queue or running, since
     * the running upload's items stay pending until it succeeds. While the SDK is disabled, any
     * queued operation makes this return false.
     */
    private boolean canScheduleType(BCOperation.BCOperationType type) {
        BCOperation current = getCurrentOperation();
        // An unfinished current operation blocks its own type only; e.g. a running visit upload
        // stops a second visit upload while an event upload can still be queued.
        if (current.getType() == type && !current.isFinished() && !current.isCancelled()) {
            return false;
        }

        for (BCOperation operation : operationQueue) {
            if (!isOperationAllowed(operation)) {
                return false;
            }

            if (operation.getType() == type
                    && !operation.isFinished()
                    && !operation.isCancelled()) {
                return false;
            }
        }

        return true;
    }

    private boolean isOperationAllowed(BCOperation op) {
        // SDK should be enabled
        if (!ServiceLocator.getInstance().getAppSettings().isUseApi()) {
            return false;
        }

        return (op != null);
    }

    /**
     * Every check must pass: API enabled, app token verified, network connected, a non-null
     * operation of a known type, and pending items of that type.
     */
    private boolean canExecute(BCOperation op) {
        // SDK should be enabled
        if (!ServiceLocator.getInstance().getAppSettings().isUseApi()) {
            return false;
        }

        if (ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return false;
        }

        if (!NetworkUtils.isConnected(ValteNorSDKService.getServiceContext())) {
            return false;
        }

        if (op == null) {
            return false;
        }

        if (op.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
            // has pending visits
            return hasPendingVisits();
        } else if (op.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
            // has pending events
            return hasPendingEvents();
        }

        // Any other operation type never executes; processNextOperation cancels it instead.
        return false;
    }

    private void cancelAll() {
        for (BCOperation operation : operationQueue) {
            operation.cancel();
        }
        operationQueue.clear();

        // Cancelling the current operation frees its type in canScheduleType, since cancelled
        // operations are ignored there.
        if (getCurrentOperation() != null) {
            getCurrentOperation().cancel();
        }
    }

    /**
     * Operations not in the ready state are taken off the queue with no further call. Ready
     * operations that fail canExecute or canStart go to cancel() instead of handleResult().
     */
    private void processNextOperation() {
        BCOperation operation = operationQueue.poll();

        if (operation == null) {
            return;
        }

        // Set as current before the checks, so while it runs canScheduleType sees its type as
        // occupied.
        setCurrentOperation(operation);
        if (getCurrentOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
            // A rejected operation is cancelled and dropped, not requeued; its items stay pending
            // for a later enqueue.
            if (!canExecute(getCurrentOperation()) || !getCurrentOperation().canStart()) {
                getCurrentOperation().cancel();
            } else {
                // Marked executing before handleResult, so it counts as unfinished until
                // onOperationFinished sets the finished state.
                getCurrentOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                getCurrentOperation().handleResult(operationDataProvider, operationCallback);
            }
        }
    }

    private void onOperationFinished(BCOperation operation, Bundle userInfo) {
        // The state changes first so the enqueue calls below see this type as free again.
        operation.setState(BCOperation.BCOperationState.BC_OPERATION_FINISHED_STATE);

        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
            if (userInfo != null) {
                // The list stored in the bundle is what counts as posted; each item gets the
                // current time as its posted time, is saved locally and is then removed from
                // pending.
                List<BCBeaconVisit> posted = userInfo.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                for (BCBeaconVisit visit : posted) {
                    visit.setLastPostedAt(new Date());
                }

                ServiceLocator.getInstance().getLocalStorageManager().saveVisits(posted);
                removePostedVisits(posted);

                // Chains the next batch; e.g. 12 pending visits go out as 5, 5, then 2 if each
                // upload succeeds.
                enqueueBeaconVisitOperation();
            }
        } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS
                && userInfo != null) {
            List<BCEvent> posted = userInfo.getParcelableArrayList("ValteNorSDK_EVENTS");
            for (BCEvent event : posted) {
                event.setLastPostedAt(new Date());
            }

            ServiceLocator.getInstance().getLocalStorageManager().saveEvents(posted);
            removePostedEvents(posted);

            enqueueEventOperation();
        }
    }

}
