package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to hold onto contextual information during an event filter session.
 */
public class BCEventFilterContext {

    /**
     * Mutable state for one event filter session. The constructor fills in non-null defaults for
     * the beacon list, site map and trigger state. It leaves event, triggered count and both
     * trigger dates null.
     */
    private List<? extends BCBeacon> mBeaconsToFilter;
    private Map<String, BCSiteInternal> mSiteForSiteID;
    private BCTriggeredEvent.BCTriggerState mTriggerState;
    private BCEvent mEvent;
    private Integer mTriggeredCount;
    private Date mFirstTriggeredAt;
    private Date mLastTriggeredAt;

    /**
     * Returns list of beacons to be filtered.
     *
     * @return List of beacons to be filtered.
     */
    public List<BCBeacon> getBeaconsToFilter() {
        // Unchecked cast. The same list object that was set is returned, typed as List<BCBeacon>,
        // and no copy is made.
        return (List<BCBeacon>) mBeaconsToFilter;
    }

    /**
     * Sets the list of the beacons to be filtered.
     *
     * @param beaconsToFilter  list of beacons to set.
     */
    public void setBeaconsToFilter(List<? extends BCBeacon> beaconsToFilter) {
        // Stores the list by reference, so later changes the caller makes to it show through here.
        mBeaconsToFilter = beaconsToFilter;
    }

    /**
     * Returns the event that is being processed.
     *
     * @return The event that is being processed.
     */
    public BCEvent getEvent() {
        return mEvent;
    }

    /** Sets event that is being processed.
     *  @param event    Event that is being processed.
     */
    public void setEvent(BCEvent event) {
        this.mEvent = event;
    }

    /**
     * Returns the state of the trigger criteria.
     *
     * @return The state of the trigger criteria.
     */
    public BCTriggeredEvent.BCTriggerState getTriggerState() {
        return mTriggerState;
    }

    /**
     * Sets the trigger state criteria.
     *
     * @param triggerState  The state of the trigger criteria.
     */
    public void setTriggerState(BCTriggeredEvent.BCTriggerState triggerState) {
        mTriggerState = triggerState;
    }

    /**
     * Returns the trigger event count.
     *
     * @return The number of times the event has been triggered.
     */
    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    /**
     * Sets the trigger event count.
     *
     * @param triggeredCount    The number of times the event has been triggered.
     */
    public void setTriggeredCount(Integer triggeredCount) {
        mTriggeredCount = triggeredCount;
    }

    /**
     * Returns the date when the event was first triggered.
     *
     * @return The date when the event was first triggered.
     */
    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    /**
     * Sets the date when the event was first triggered.
     *
     * @param firstTriggeredAt  The date when the event was first triggered.
     */
    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        mFirstTriggeredAt = firstTriggeredAt;
    }

    /**
     * Returns the date when the event was last triggered.
     *
     * @return The date when the event was last triggered.
     */
    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    /**
     * Sets the date when the event was last triggered.
     *
     * @param lastTriggeredAt   The date when the event was last triggered.
     */
    public void setLastTriggeredAt(Date lastTriggeredAt) {
        mLastTriggeredAt = lastTriggeredAt;
    }

    /**
     * Returns the map of sites keyed on their unique site id.
     *
     * @return The map of sites keyed on their unique site id.
     */
    public Map<String, BCSiteInternal> getSiteForSiteID() {
        return mSiteForSiteID;
    }

    /**
     * Sets the map of sites keyed on their unique site id.
     *
     * @param siteForSiteID    The map of sites keyed on their unique site id.
     */
    public void setSiteForSiteID(Map<String, BCSiteInternal> siteForSiteID) {
        // Replaces the map by reference. Passing null makes getSiteForSiteID(String) throw
        // NullPointerException.
        mSiteForSiteID = siteForSiteID;
    }

    /**
     * Returns the site for the specified id or null.
     *
     * @param siteId    The id of the site to be returned.
     * @return The site for the specified site id or null.
     */
    public BCSiteInternal getSiteForSiteID(String siteId){
        // Returns null when no site has the given id. The map must not have been set to null, or
        // this lookup throws.
        return mSiteForSiteID.get(siteId);
    }

    /**
     * Creates empty instance of BCEventFilterContext.
     */
    public BCEventFilterContext() {

        // These defaults keep getBeaconsToFilter and the site lookups non-null on a fresh context.
        // The trigger starts as incomplete until a filter changes it.
        mBeaconsToFilter = new ArrayList<>();
        mTriggerState = BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;
        mSiteForSiteID = new HashMap<>();
    }
}
