/*
 * Describes a trigger: an identifier, a display name, a repeat count, a validity window, and a
 * list of event filters that addFilter and clearFilters change in place. Beyond the constructors,
 * every value is set through setters.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BCTrigger {

    private String mEventIdentifier;
    private String mEventName;
    private int mRepeatCount;
    private Date mValidFrom;
    private Date mExpiresAt;
    private List<IBCEventFilter> mFilters;

    /**
     * The unique identifier of the trigger.
     */
    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String mEventIdentifier) {
        this.mEventIdentifier = mEventIdentifier;
    }

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String mEventName) {
        this.mEventName = mEventName;
    }

    public int getRepeatCount() {
        return mRepeatCount;
    }

    public void setRepeatCount(int mRepeatCount) {
        this.mRepeatCount = mRepeatCount;
    }

    public Date getValidFrom() {
        return mValidFrom;
    }

    public void setValidFrom(Date mValidFrom) {
        this.mValidFrom = mValidFrom;
    }

    public Date getExpiresAt() {
        return mExpiresAt;
    }

    public void setExpiresAt(Date mExpiresAt) {
        this.mExpiresAt = mExpiresAt;
    }

    public List<IBCEventFilter> getFilters() {
        return mFilters;
    }

    public void setFilters(List<IBCEventFilter> mFilters) {
        this.mFilters = mFilters;
    }

    public BCTrigger() {
        // Draws a random UUID string as the identifier and reuses it as the name. It also wraps a
        // new ArrayList in a synchronized list so filters can be added from several threads. The
        // repeat count starts at 0 and both dates at null.
        this.mEventIdentifier = UUID.randomUUID().toString();
        this.mEventName = this.mEventIdentifier;
        this.mFilters = Collections.synchronizedList(new ArrayList<IBCEventFilter>());
    }

    public BCTrigger(String eventIdentifier, List<IBCEventFilter> filters) {
        this.mEventIdentifier = eventIdentifier;
        this.mEventName = this.mEventIdentifier;
        // The given list is stored as the same object, neither copied nor wrapped, so later
        // changes the caller makes show up here. It must be non-null for addFilter and
        // clearFilters to work.
        this.mFilters = filters;
    }

    /**
     * Accepts the concrete BCEventFilter, while setFilters and the list itself take any
     * IBCEventFilter.
     */
    public void addFilter(BCEventFilter eventFilter) {
        this.mFilters.add(eventFilter);
    }

    public void clearFilters() {
        this.mFilters.clear();
    }
}
