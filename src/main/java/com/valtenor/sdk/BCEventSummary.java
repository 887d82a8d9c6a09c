/*
 * Holds the running record of one monitored event: its identifier and name, when it first and last
 * triggered, and how many times. BCEventManager creates one for each monitor, updates the three
 * trigger fields after each triggered evaluation, and stores it through the local storage manager.
 * copy is used when a new monitor continues from an existing one.
 */
package com.valtenor.sdk;

import java.util.Date;

class BCEventSummary {

    private String mEventIdentifier;
    private String mEventName;
    private Date mFirstTriggeredAt;
    private Date mLastTriggeredAt;
    /**
     * Starts at 0 rather than null, so a new summary reports zero triggers until the manager sets
     * the count.
     */
    private Integer mTriggeredCount = 0;

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String eventIdentifier) {
        this.mEventIdentifier = eventIdentifier;
    }

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String eventName) {
        this.mEventName = eventName;
    }

    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    public void setTriggeredCount(Integer triggeredCount) {
        this.mTriggeredCount = triggeredCount;
    }

    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        this.mFirstTriggeredAt = firstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        this.mLastTriggeredAt = lastTriggeredAt;
    }

    public BCEventSummary() {
        super();
    }// ~BCEventSummary

    /**
     * The copy is a new object, but the two Date fields are assigned by reference, so the copy and
     * the source share the same Date instances.
     */
    public BCEventSummary copy() {
        BCEventSummary result = new BCEventSummary();
        result.setEventIdentifier(this.getEventIdentifier());
        result.setEventName(this.getEventName());
        result.setFirstTriggeredAt(this.getFirstTriggeredAt());
        result.setLastTriggeredAt(this.getLastTriggeredAt());
        result.setTriggeredCount(this.getTriggeredCount());

        return result;
    }
}// ~BCEventSummary
