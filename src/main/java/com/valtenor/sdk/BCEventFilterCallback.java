package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

/**
 * Does the filtering of a {@link BCEventFilter}. The state map belongs to the filter instance and
 * is passed unchanged to every call, so a callback can remember beacons between ranging passes.
 */
public interface BCEventFilterCallback {
    /**
     * @param context the context in which the beacons are filtered
     * @param state the filter's state, kept across calls; it accepts no null keys or values
     * @return the list of beacons that match the filter criteria.
     */
    List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state);
}
