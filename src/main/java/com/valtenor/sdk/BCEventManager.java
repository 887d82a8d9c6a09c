package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that checks ranged beacons against monitored triggers and queues logged events for
 * upload. The service collaborators are set only between the service start and stop callbacks, and
 * logEvent and the ranging callback rely on them.
 */
public class BCEventManager {

    private static final String TAG = "BCEventManager";

    /**
     * Given to any event logged without a custom device identifier, so a logged event never
     * carries a null one.
     */
    private static final String BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER = "";
    /**
     * Posting intervals in milliseconds: 600000 is 10 minutes for high priority, and 3600000 is
     * one hour for normal priority.
     */
    private static final long BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY = 600000L;
    private static final long BC_POST_EVENTS_INTERVAL_LOW_PRIORITY = 3600000L;
    /**
     * 30000 ms is 30 seconds. A triggered summary is saved while its last trigger lies inside this
     * window.
     */
    private static final long BC_SAVE_EVENT_SUMMARIES_INTERVAL = 30000L;

    /**
     * Keyed by event identifier, with at most one evaluator per event. It is concurrent because
     * the ranging callback iterates and removes entries while callers add or remove monitors.
     */
    private Map<String, TriggerEvaluator> mEventMonitors;
    private DeviceIdentity mIdentityProvider;
    private UploadOperationManager mUploadOperationManager;
    private SiteManager mSiteManagerInternal;
    private BeaconManagerInternal mBeaconManager;
    /**
     * Events waiting for the upload manager. High-priority events are inserted at the head.
     */
    private List<BCEvent> mLoggedEvents;
    /**
     * Null until the first post. While it is null, the next logEvent posts at once.
     */
    private Date mLastPostedEvents;

    private BCEventManager() {
        Logger.Printer.verbose(TAG, "BCEventManager constructor");
        mEventMonitors = new ConcurrentHashMap<String, TriggerEvaluator>();
        mLoggedEvents = Collections.synchronizedList(new ArrayList<BCEvent>());
    }// ~BCEventManager

    /**
     * The instance is built on the first getInstance call, and class initialization makes that
     * build thread-safe.
     */
    private static class InstanceHolder {
        static final BCEventManager INSTANCE = new BCEventManager();
    }// ~InstanceHolder

    public static BCEventManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Runs from onDidStartService and must finish before logEvent or any ranging callback uses
     * these fields. It also registers this manager for ranging under its class name.
     */
    private void init() {
        mIdentityProvider = ServiceLocator.getInstance().getDeviceIdentity();
        mUploadOperationManager = ServiceLocator.getInstance().getUploadOperationManager();
        mSiteManagerInternal = ServiceLocator.getInstance().getSiteManager();
        mBeaconManager = ServiceLocator.getInstance().getBeaconManagerInternal();
        mBeaconManager.addListener(this.getClass().getName(), mBeaconManagerCallback);
    }// ~init

    private void cleanUp() {
        mBeaconManager = null;
        mSiteManagerInternal = null;
        mUploadOperationManager = null;
        mIdentityProvider = null;
        // Queued events were already saved by logEvent, and the next service start queues stored
        // events again if they have no lastPostedAt.
        mLoggedEvents.clear();
        mEventMonitors.clear();
    }//~cleanUp

    /**
     * Registers this manager for service callbacks
     */
    public void registerValteNorSDKServiceCallback() {
        ValteNorSDKService.registerServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
    }// ~registerValteNorSDKServiceCallback

    /**
     * Registers this manager for lifecycle callbacks
     */
    public void registerValteNorSDKCallback() {
        ValteNorSDKService.registerSDKCallback(this.getClass().getName(), mValteNorSDKCallback);
    }// ~registerValteNorSDKCallback

    /**
     * get all identifiers of EventMonitors
     * @return list of all monitored event identifiers
     */
    public List<String> getAllMonitoredEventIdentifiers() {
        // Returns a snapshot, so callers cannot change the monitor map through it.
        return new ArrayList<String>(mEventMonitors.keySet());
    }// ~getAllMonitoredEventIdentifiers

    /**
     * Begin monitoring a trigger. When the trigger determines that the criteria in the trigger has been met,
     * the trigger will execute the callback
     *
     * @param trigger
     * @param callback used to inform about state of trigger
     */
    public void monitorEventWithTrigger(BCTrigger trigger,BCEventManagerCallback callback) {
        monitorEventWithTrigger(trigger,false,callback);
    }// ~monitorEventWithTrigger

    /**
     * @param trigger
     * @param useExisting if true, continues from the summary of an existing monitor for this event,
     *	or from the stored summary if there is no such monitor.
     * @param callback
     */
    public void monitorEventWithTrigger(BCTrigger trigger, boolean useExisting, BCEventManagerCallback callback) {
        // Replaces any monitor with the same event identifier. The summary is chosen in this
        // order: a copy of the existing monitor's summary, then the stored summary (only if
        // storage is enabled), then a new summary with a count of 0.
        BCEventSummary eventSummary = null;

        if(useExisting) {
            TriggerEvaluator existingMonitor = mEventMonitors.get(trigger.getEventIdentifier());
            if(existingMonitor != null) {
                // Copied so the replaced evaluator and the new one do not share one summary
                // object.
                eventSummary = existingMonitor.getEventSummary().copy();
            } else {
                LocalStorageManager manager = ServiceLocator.getInstance().getLocalStorageManager();
                if(manager.isEnabled()) {
                    eventSummary = manager.getEventSummary("eventIdentifier = ?",new String[]{trigger.getEventIdentifier()});
                }
            }// ~else
        }// ~if

        if(eventSummary == null) {
            eventSummary = new BCEventSummary();
            eventSummary.setEventIdentifier(trigger.getEventIdentifier());
            eventSummary.setEventName(trigger.getEventName());
        }// ~if

        removeMonitoredEvent(trigger.getEventIdentifier());

        TriggerEvaluator triggerEvaluator = new TriggerEvaluator();
        triggerEvaluator.setTrigger(trigger);
        triggerEvaluator.setCallback(callback);
        triggerEvaluator.setEventSummary(eventSummary);
        // The name always follows the new trigger, even when the summary came from an older
        // monitor or from storage.
        triggerEvaluator.getEventSummary().setEventName(trigger.getEventName());

        mEventMonitors.put(trigger.getEventIdentifier(), triggerEvaluator);
    }// ~monitorEventWithTrigger

    /**
     * unmonitor this trigger
     *
     * @param eventIdentifier
     */
    public void removeMonitoredEvent(String eventIdentifier) {
        Logger.Printer.verbose(TAG, "removeMonitoredEvent");
        mEventMonitors.remove(eventIdentifier);
    }

    /**
     * unmonitor all triggers
     */
    public void removeAllMonitoredEvents() {
        Logger.Printer.verbose(TAG, "removeAllMonitoredEvents");
        mEventMonitors.clear();
    }

    /**
     * @param event to be stored and queued for posting. All queued events are posted if the posting
     *              interval for the given priority has passed since the last post
     * @param priority BC_EVENT_PRIORITY_HIGH puts the event at the front of the queue and uses a shorter
     *                 posting interval than BC_EVENT_PRIORITY_NORMAL.
     */
    public void logEvent(BCEvent event, BCEventPriority priority) {
        // Defaults are filled in before saving, so the stored copy and the posted copy carry the
        // same identity fields. The session UUID is always overwritten.
        if(event.getDeviceUUID() == null) {
            event.setDeviceUUID(mIdentityProvider.getDeviceUUID(ValteNorSDKService.getServiceContext()));
        }

        event.setSessionUUID(mIdentityProvider.getSessionUUID());

        if(event.getCustomDeviceIdentifier() == null) {
            event.setCustomDeviceIdentifier(BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER);
        }

        // Saved before it is queued, so an event dropped from the in-memory queue can be queued
        // again at the next service start.
        ServiceLocator.getInstance().getLocalStorageManager().saveEvent(event);
        if(priority == BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            mLoggedEvents.add(0, event); //priority events go possibly ahead of other low-priority events
        } else {
            mLoggedEvents.add(event);
        }// ~else

        // Any post flushes the whole queue, whatever the priorities. For example, a high-priority
        // event logged 11 minutes after the last post flushes the queue. A normal event logged at
        // that point does not, until more than 60 minutes have passed.
        long eventDelay = priority == BCEventPriority.BC_EVENT_PRIORITY_HIGH ? BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY :
                        BC_POST_EVENTS_INTERVAL_LOW_PRIORITY;

        // post once nothing was posted yet or the interval for this priority has passed
        if(mLastPostedEvents == null || ((System.currentTimeMillis() - mLastPostedEvents.getTime()) > eventDelay)) {
            postAllEvents();
        }// ~if
    }// ~logEvent

    private BeaconListenerAdapter mBeaconManagerCallback = new BeaconListenerAdapter() {

        @Override
        public void onBeaconsRanged(List<? extends BCBeacon> beacons) {
            Logger.Printer.verbose(TAG, "onDidRangeBeacons %d beacons for %d events", beacons.size(), mEventMonitors.size());
            if(mEventMonitors.size() == 0) {
                Logger.Printer.verbose(TAG, "mEventMonitors is 0");
                return;
            }

            if(beacons == null || beacons.size() <= 0)
                return;

            // Each site is looked up once per callback, even when many beacons share it. Beacons
            // with an empty site ID, or whose site is unknown, add no site.
            Map<String, BCSiteInternal> mapSiteIdToSite = new HashMap<String, BCSiteInternal>();

            for(BCBeacon beacon : beacons) {
                if(!StringUtils.isBlank(beacon.getSiteID()) && mapSiteIdToSite.get(beacon.getSiteID()) == null) {
                    BCSiteInternal site = mSiteManagerInternal.getSite(beacon.getSiteID());
                    if(site != null) {
                        mapSiteIdToSite.put(beacon.getSiteID(), site);
                    }// ~if
                }// ~if
            }// ~for beacon : beacons

            List<BCSiteInternal> sites = new ArrayList<BCSiteInternal>(mapSiteIdToSite.values());

            Logger.Printer.verbose(TAG, "EventManager processing events for %d beacons", beacons.size());
            // The entry-set iterator of the concurrent map allows remove during iteration and
            // tolerates concurrent changes.
            Iterator<Map.Entry<String, TriggerEvaluator>> iterator = mEventMonitors.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, TriggerEvaluator> eventMonitorEntry = iterator.next();
                TriggerEvaluator triggerEvaluator = eventMonitorEntry.getValue();

                BCTriggeredEvent triggeredEvent = triggerEvaluator.evaluate(beacons, sites);

                if(triggeredEvent != null) {
                    if(triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
                        Logger.Printer.verbose(TAG, "triggered event %s", triggeredEvent.getEvent().getEventIdentifier());
                        // The callback may no longer be available. When get returns null, the
                        // summary is still updated and may still be saved.
                        BCEventManagerCallback callback = triggerEvaluator.getCallback().get();

                        if(callback != null)
                            callback.onTriggeredEvent(triggeredEvent);

                        // The trigger state is copied into the summary, so it can be saved and can
                        // seed a later monitor created with useExisting.
                        triggerEvaluator
                                .getEventSummary()
                                .setFirstTriggeredAt(triggeredEvent.getFirstTriggeredAt());
                        triggerEvaluator
                                .getEventSummary()
                                .setLastTriggeredAt(triggeredEvent.getLastTriggeredAt());
                        triggerEvaluator
                                .getEventSummary()
                                .setTriggeredCount(triggeredEvent.getTriggeredCount());

                        Date eventSummaryLastTriggeredAt = triggerEvaluator.getEventSummary().getLastTriggeredAt();
                        // skip saving only when the last trigger is older than the save interval
                        // and the triggered count is not a multiple of 10
                        if(eventSummaryLastTriggeredAt == null ||
                                (System.currentTimeMillis() - eventSummaryLastTriggeredAt.getTime()) < BC_SAVE_EVENT_SUMMARIES_INTERVAL ||
                                (triggerEvaluator.getEventSummary().getTriggeredCount() % 10 == 0)) {
                            saveEventSummary(triggerEvaluator.getEventSummary());
                        }// ~if
                    } else if(triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED) {
                        // An expired trigger stops being monitored, and its summary is not saved
                        // here.
                        iterator.remove();
                    }// ~else if
                }// ~if
            }// ~while
        }// ~onDidRangeBeacons
    };

    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStartService() {
            Logger.Printer.verbose(TAG, "onDidStartService");
            init();
            // Purge stored events older than 3 days
            Date purgeDate = new Date(System.currentTimeMillis() - (1000*60*60*24 * 3));
            ServiceLocator.getInstance().getLocalStorageManager().purgeEvents(purgeDate, 2000);
            // Runs after init, so the upload manager is already set when the queue is posted.
            postUnPostedEventsFromLocalStore();
        }// ~onDidStartService

        @Override
        public void onDidStopService() {
            cleanUp();
        }// ~onDidStopService

        @Override
        public void onDidFailWithError(BCError error) {}

        @Override
        public void onScanStart(String action, long actionID) {}

        @Override
        public void onScanStop(String action, long actionID) {}

        @Override
        public void onScanResult(String data) {}
    }; // ~mValteNorSDKServiceCallback

    private LifecycleListener mValteNorSDKCallback = new LifecycleListener() {
        @Override
        public void onBackground() {
            Logger.Printer.verbose(TAG, "onDidEnterBackground");
        }// ~onDidEnterBackground

        @Override
        public void onForeground() {
            Logger.Printer.verbose(TAG, "onDidEnterForeground");
            // Returning to the foreground flushes the queue whatever the posting interval.
            postAllEvents();
        }// ~onDidEnterForeground
    };// ~mValteNorSDKCallback

    /**
     * Hands every queued event to the upload manager in queue order, which puts high-priority
     * events first. The post time changes only when something was queued, so an empty flush does
     * not push back the next post.
     */
    private void postAllEvents() {
        if(mLoggedEvents.size() > 0) {
            // post all events and remove them from list
            synchronized(mLoggedEvents) {
                Iterator<BCEvent> iterator = mLoggedEvents.iterator();
                while(iterator.hasNext()) {
                    mUploadOperationManager.addEvent(iterator.next());
                    iterator.remove();
                }// ~while
            }// ~synchronized
            mLastPostedEvents = new Date();
        }// ~if
    }

    private void postUnPostedEventsFromLocalStore() {
        // queue stored events that have never been posted
        List<BCEvent> unPostedEvents = BCEvent.getStoredEventsForSelection("lastPostedAt is null", null);

        for(BCEvent unPostedEvent : unPostedEvents) {
            // Appended at the tail, behind any events already queued.
            mLoggedEvents.add(unPostedEvent);
        }

        postAllEvents();
    }

    private void saveEventSummary(BCEventSummary eventSummary) {
        ServiceLocator.getInstance().getLocalStorageManager().saveEventSummary(eventSummary);
    }// ~saveEventSummary

    public enum BCEventPriority {
        BC_EVENT_PRIORITY_NORMAL,
        BC_EVENT_PRIORITY_HIGH
    }// ~BCEventPriority
}// ~BCEventManager
