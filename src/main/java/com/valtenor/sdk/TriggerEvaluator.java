/*
 * Decides on each call to evaluate whether a trigger's filters are satisfied by the beacons in
 * range, and keeps a running summary of how often and when the trigger fired. setTrigger must be
 * called first, because evaluate reads the trigger straight away. The trigger's filters run in
 * order over a filter context that holds the beacons, a site lookup by ID and a copy of the
 * summary. That context is kept across calls while it is incomplete, so progress held there
 * carries over. A triggered result gets the counts, a micro-location and an event whose blank
 * fields are filled from the first remaining beacon.
 */
package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class TriggerEvaluator {
    /**
     * Held weakly, so get() can return null once the callback object has been collected.
     */
    private WeakReference<BCEventManagerCallback> callbackRef;

    private BCTrigger trigger;
    private BCEventSummary eventSummary = new BCEventSummary();

    private BCEventFilterContext filterContext;

    public void setTrigger(BCTrigger trigger) {
        this.trigger = trigger;
    }

    public BCEventSummary getEventSummary() {
        return eventSummary;
    }

    public void setEventSummary(BCEventSummary eventSummary) {
        this.eventSummary = eventSummary;
    }

    public WeakReference<BCEventManagerCallback> getCallback() {
        return callbackRef;
    }

    public void setCallback(BCEventManagerCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    private boolean isInBackground() {
        BaseScanner scanner = ValteNorSDKService.getBLEScanner();
        // With no scanner available, the app is treated as being in the background.
        return scanner != null ? scanner.isInBackground() : true;
    }

    public TriggerEvaluator() {

    }

    public BCTriggeredEvent evaluate(List<? extends BCBeacon> inRangeBeacons, List<BCSiteInternal> sites) {
        BCTriggeredEvent result = new BCTriggeredEvent();
        // repeatCount counts repeats after the first firing. With repeatCount 0, the first
        // evaluation passes at count 0, and once the count reaches 1 every later call returns
        // EXPIRED. The summary is left unchanged on this path.
        if (eventSummary.getTriggeredCount() > trigger.getRepeatCount() ||
                (trigger.getExpiresAt() != null && trigger.getExpiresAt().getTime() < System.currentTimeMillis())) {
            result.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
            return result;
        }

        // A trigger whose validFrom is still in the future is reported as incomplete, without
        // building a context or running any filter.
        if (trigger.getValidFrom() != null && trigger.getValidFrom().getTime() > System.currentTimeMillis()) {
            result.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
            return result;
        }

        // An incomplete context from an earlier call gets the new beacons and sites but keeps its
        // event and any state the filters left on it. Any other state, or no context, starts a new
        // context with a new event ID.
        if (filterContext != null && filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE) {
            filterContext.setBeaconsToFilter(inRangeBeacons);
            Map<String, BCSiteInternal> sitesMap = new HashMap<>();
            for (BCSiteInternal site : sites) {
                sitesMap.put(site.getSiteID(), site);
            }
            filterContext.setSiteForSiteID(sitesMap);
        } else {
            filterContext = createFilterContext(inRangeBeacons, sites);
        }

        // Each filter receives the list left by the previous one, so order matters. Once the list
        // is null or empty, only BCEventFilters that ask to run with no beacons are applied, each
        // on a fresh empty list.
        for (IBCEventFilter filter : trigger.getFilters()) {
            if (filterContext.getBeaconsToFilter() != null && filterContext.getBeaconsToFilter().size() != 0) {
                filterContext.setBeaconsToFilter(filter.filterBeaconsForEvent(filterContext));
            } else if (filter instanceof BCEventFilter) {
                BCEventFilter eventFilter = (BCEventFilter) filter;
                if (eventFilter.shouldApplyFilterWhenNoBeaconsRemaining()) {
                    filterContext.setBeaconsToFilter(new ArrayList<>());
                    filterContext.setBeaconsToFilter(filter.filterBeaconsForEvent(filterContext));
                }
            }
        }

        // Beacons surviving every filter turn an incomplete context into a triggered one; other
        // states are left as they are.
        if (filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE &&
                filterContext.getBeaconsToFilter() != null && filterContext.getBeaconsToFilter().size() > 0) {
            filterContext.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED);
        }

        result.setTriggerState(filterContext.getTriggerState());
        if (filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
            // The summary is updated before it is copied into the result, so the first firing
            // reports count 1 with equal first and last times.
            eventSummary.setLastTriggeredAt(new Date());
            if (eventSummary.getFirstTriggeredAt() == null) {
                eventSummary.setFirstTriggeredAt(eventSummary.getLastTriggeredAt());
            }
            eventSummary.setTriggeredCount(eventSummary.getTriggeredCount() + 1);
            result.setFirstTriggeredAt(eventSummary.getFirstTriggeredAt());
            result.setLastTriggeredAt(eventSummary.getLastTriggeredAt());
            result.setTriggeredCount(eventSummary.getTriggeredCount());
            result.setFilteredMicroLocation(buildMicroLocation(filterContext));
            result.setEvent(filterContext.getEvent());
            fillEventDetails(result.getEvent(), filterContext);
        } else {
            // Every state other than triggered, including an expired state held by the context, is
            // reported as incomplete.
            result.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
        }
        return result;
    }

    private BCEventFilterContext createFilterContext(List<? extends BCBeacon> inRangeBeacons, List<BCSiteInternal> sites) {
        BCEventFilterContext filterContext = new BCEventFilterContext();
        filterContext.setEvent(new BCEvent());
        filterContext.getEvent().setEventID(UUID.randomUUID().toString());
        filterContext.getEvent().setEventIdentifier(trigger.getEventIdentifier());
        filterContext.getEvent().setEventName(trigger.getEventName());

        // Filters see the summary as it stood before this evaluation.
        filterContext.setFirstTriggeredAt(eventSummary.getFirstTriggeredAt());
        filterContext.setLastTriggeredAt(eventSummary.getLastTriggeredAt());
        filterContext.setTriggeredCount(eventSummary.getTriggeredCount());

        filterContext.setBeaconsToFilter(inRangeBeacons);

        // Sites that share an ID overwrite each other, so the last one in the list wins.
        Map<String, BCSiteInternal> sitesMap = new HashMap<>();
        for (BCSiteInternal site : sites) {
            sitesMap.put(site.getSiteID(), site);
        }
        filterContext.setSiteForSiteID(sitesMap);
        return filterContext;
    }

    /**
     * Fills only fields that are still blank or null, so values a filter already set on the event
     * are kept. Every default comes from the first remaining beacon, which must be a
     * BCBeaconInternal.
     */
    private void fillEventDetails(BCEvent event, BCEventFilterContext filterContext) {
        if (event == null || filterContext == null || filterContext.getBeaconsToFilter() == null
                || filterContext.getBeaconsToFilter().size() == 0) {
            return;
        }

        BCBeaconInternal beacon = (BCBeaconInternal) filterContext.getBeaconsToFilter().get(0);
        if (StringUtils.isBlank(event.getSiteID())) {
            event.setSiteID(beacon.getSiteID());
        }
        if (StringUtils.isBlank(event.getSiteName())) {
            event.setSiteName(beacon.getSiteName());
        }
        if (StringUtils.isBlank(event.getBeaconID())) {
            event.setBeaconID(beacon.getBeaconID());
        }
        if (StringUtils.isBlank(event.getBeaconName())) {
            event.setBeaconName(beacon.getName());
        }
        // The category name is taken only together with the category ID, both from the beacon's
        // first category.
        if (StringUtils.isBlank(event.getCategoryID()) && beacon.getCategories() != null && beacon.getCategories().length > 0) {
            event.setCategoryID(beacon.getCategories()[0].getCategoryID());
            if (StringUtils.isBlank(event.getCategoryName())) {
                event.setCategoryName(beacon.getCategories()[0].getName());
            }
        }
        if (event.getRSSI() == null) {
            event.setRSSI(beacon.getRSSI());
        }

        // A negative accuracy is treated as unset and replaced.
        if (event.getAccuracy() == null || event.getAccuracy() < 0) {
            event.setAccuracy(beacon.getAccuracy());
        }

        if (event.getBeganAt() == null) {
            event.setBeganAt(new Date());
        }

        // An event with no end time is given its start time, so it spans no time.
        if (event.getEndedAt() == null) {
            event.setEndedAt(event.getBeganAt());
        }

        if (beacon.getMapPoint() != null) {
            if (event.getMapID() == null) {
                event.setMapID(beacon.getMapPoint().getMapID());
            }

            if (beacon.getMapPoint().getPoint() != null) {
                if (event.getMapX() == null) {
                    event.setMapX(beacon.getMapPoint().getPoint().getX());
                }
                if (event.getMapY() == null) {
                    event.setMapY(beacon.getMapPoint().getPoint().getY());
                }
            }
        }

        // Both flags read the scanner's state at the moment of filling.
        if (event.getBeganInBackground() == null) {
            event.setBeganInBackground(isInBackground());
        }
        if (event.getEndedInBackground() == null) {
            event.setEndedInBackground(isInBackground());
        }
    }

    /**
     * Collects the distinct sites of the remaining beacons through the context's ID lookup and
     * skips beacons whose site ID has no entry. The result pairs those sites with the beacon list
     * itself.
     */
    private BCMicroLocation buildMicroLocation(BCEventFilterContext filterContext) {
        Set<BCSite> sites = new HashSet<>();
        for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
            BCSiteInternal site = filterContext.getSiteForSiteID(beacon.getSiteID());
            if (site != null) {
                sites.add(site);
            }
        }
        return new BCMicroLocation(sites, filterContext.getBeaconsToFilter());
    }
}
