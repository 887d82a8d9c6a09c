package com.valtenor.sdk;

import java.util.List;

/**
 * One step of a trigger: narrows the beacons of the filter context. A trigger runs its filters in
 * order, each on the result of the previous one; {@link BCEventFilter} is the SDK's implementation.
 */
public interface IBCEventFilter {
    /**
     * Filters a list of beacons for an event assignment
     *
     * @param context the context in which the beacons are filtered
     * @return the list of beacons that match the filter criteria.
     */
    List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context);
}
