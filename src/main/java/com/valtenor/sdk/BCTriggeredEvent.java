/*
 * Holds the outcome of a trigger: the event, the micro-location left after filtering, the trigger
 * state, how many times it fired, and when it first and last fired. Every field starts null and
 * changes only through its setter.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCTriggeredEvent {

    private BCEvent mEvent;
    private BCMicroLocation mFilteredMicroLocation;
    private BCTriggerState mTriggerState;
    /**
     * The count is boxed, so it stays null rather than 0 until a count is set.
     */
    private Integer mTriggeredCount;
    private Date mFirstTriggeredAt;
    private Date mLastTriggeredAt;

    public BCEvent getEvent() {
        return mEvent;
    }

    public void setEvent(BCEvent mEvent) {
        this.mEvent = mEvent;
    }

    public BCMicroLocation getFilteredMicroLocation() {
        return mFilteredMicroLocation;
    }

    public void setFilteredMicroLocation(BCMicroLocation mFilteredMicroLocation) {
        this.mFilteredMicroLocation = mFilteredMicroLocation;
    }

    public BCTriggerState getTriggerState() {
        return mTriggerState;
    }

    public void setTriggerState(BCTriggerState mTriggerState) {
        this.mTriggerState = mTriggerState;
    }

    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    public void setTriggeredCount(Integer mTriggeredCount) {
        this.mTriggeredCount = mTriggeredCount;
    }

    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    public void setFirstTriggeredAt(Date mFirstTriggeredAt) {
        this.mFirstTriggeredAt = mFirstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    public void setLastTriggeredAt(Date mLastTriggeredAt) {
        this.mLastTriggeredAt = mLastTriggeredAt;
    }

    /**
     * The three states a triggered event can be in. This class only stores the value a caller sets
     * and never changes it itself.
     */
    public enum BCTriggerState {
        BC_TRIGGER_STATE_INCOMPLETE,
        BC_TRIGGER_STATE_TRIGGERED,
        BC_TRIGGER_STATE_EXPIRED
    }

}
