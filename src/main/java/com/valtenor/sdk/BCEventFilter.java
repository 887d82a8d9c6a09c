package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A filter wraps a callback together with a state map that persists across calls. The static
 * factories build common stateless and time-based filters.
 */
public class BCEventFilter implements IBCEventFilter {
    protected static final String TAG = "BCEventFilter";
    private BCEventFilterCallback mEventFilterCallback;
    private Map<Object, Object> mFilterState;
    private Boolean mShouldApplyFilterWhenNoBeaconsRemaining;

    /**
     * Gets the callback that performs the filtering.
     *
     * @return the event filter callback
     */
    public BCEventFilterCallback getEventFilterCallback() {
        return mEventFilterCallback;
    }

    /**
     * Sets the callback that performs the filtering.
     * <p/>
     * Beacons returned from the callback will be processed for the trigger. The callback receives the
     * filter context and the filter's state map.
     *
     * @param eventFilterCallback the event filter callback
     */
    public void setEventFilterCallback(BCEventFilterCallback eventFilterCallback) {
        mEventFilterCallback = eventFilterCallback;
    }

    /**
     * Whether the filter is applied even when no beacons remain.
     *
     * @return true if the filter is applied, false if not or unset
     */
    public Boolean shouldApplyFilterWhenNoBeaconsRemaining() {
        // An unset value is treated as false.
        if (mShouldApplyFilterWhenNoBeaconsRemaining == null) {
            return false;
        }

        return mShouldApplyFilterWhenNoBeaconsRemaining;
    }

    /**
     * Applies the filter even when no beacons remain.
     *
     * @param shouldApplyFilterWhenNoBeaconsRemaining iff true , will apply
     */
    public void setShouldApplyFilterWhenNoBeaconsRemaining(Boolean shouldApplyFilterWhenNoBeaconsRemaining) {
        mShouldApplyFilterWhenNoBeaconsRemaining = shouldApplyFilterWhenNoBeaconsRemaining;
    }

    /**
     * Filters a list of beacons for an event assignment
     *
     * @param context the context in which the beacons are filtered
     * @return the list of beacons that match the filter criteria.
     */
    @Override
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context) {
        // create state lazily
        if (mFilterState == null) {
            // The state map is created on the first call and kept for the life of this instance,
            // which is how the time-based filters remember beacons. A ConcurrentHashMap rejects
            // null keys and values, so no callback may store under a null ID or serial number.
            mFilterState = new ConcurrentHashMap<>();
        }

        // return filtered beacons
        if (getEventFilterCallback() != null) {
            // Every call receives the same state map, so state written in one call is visible in
            // the next.
            return getEventFilterCallback().filterBeaconsForEvent(context, mFilterState);
        }

        // Without a callback, no beacon passes.
        return new ArrayList<>();
    }

    /**
     * Filter beacons matching the given predicate.
     *
     * @param <T> the generic type
     * @param predicate parameter which defines the predicate that beacons must match
     * @return a new instance of BCEventFilter with specified predicate
     */
    public static <T> BCEventFilter filterByPredicate(final BCPredicate<BCBeacon> predicate) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                // The state map is ignored, so predicate filters keep no memory between calls.
                return CollectionFilters.filter(context.getBeaconsToFilter(), predicate);
            }
        });
        return eventFilter;
    }

    /**
     * Filter beacons matching IDs in the ids parameter.
     *
     * @param beaconIDs the beacon IDs
     * @return a new instance of BCEventFilter
     */
    public static BCEventFilter filterByIDs(final List<String> beaconIDs) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon data) {
                // Matching uses List.contains, so IDs must be equal strings.
                return beaconIDs.contains(data.getBeaconID());
            }
        });
    }

    /**
     * Filter beacons matching proximity specified in the proximity parameter.
     *
     * @param proximity the proximity
     * @return a new instance of BCEventFilter
     */
    public static BCEventFilter filterByProximity(final BCBeacon.BCProximity proximity) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon data) {
                return data.getProximity() == proximity;
            }
        });
    }

    /**
     * Filter beacons matching any of the proximities specified in the proximities parameter.
     *
     * @param proximities the proximities
     * @return a new instance of BCEventFilter
     */
    public static BCEventFilter filterByProximities(final List<BCBeacon.BCProximity> proximities) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon data) {
                return proximities.contains(data.getProximity());
            }
        });
    }

    /**
     * Filters beacons matching within range of accuracy value.
     *
     * @param minAccuracy low range
     * @param maxAccuracy high range
     * @return a new instance of BCEventFilter
     */
    public static BCEventFilter filterByAccuracyRangeFrom(final double minAccuracy, final double maxAccuracy) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon data) {
                // Both bounds are inclusive. If minAccuracy exceeds maxAccuracy, nothing matches.
                return minAccuracy <= data.getAccuracy() && data.getAccuracy() <= maxAccuracy;
            }
        });
    }

    /**
     * Filter beacons matching Custom Values with key specified in the keys parameter.
     *
     * @param keys the keys
     * @return a new instance of BCEventFilter
     */
    public static BCEventFilter filterByCustomValuesWithKeys(final List<String> keys) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                BCPredicate<List<BCCustomValue>> predicate = new BCPredicate<List<BCCustomValue>>() {
                    @Override
                    public boolean apply(List<BCCustomValue> data) {
                        // A beacon matches if any one of its custom values has a listed key.
                        for (BCCustomValue customValue : data) {
                            if (keys.contains(customValue.getKey())) {
                                return true;
                            }
                        }
                        return false;
                    }
                };

                List<BCBeacon> result = new ArrayList<>();
                for (BCBeacon data : context.getBeaconsToFilter()) {
                    if (hasCustomValueMatchingPredicate(data, predicate)) {
                        result.add(data);
                    }
                }

                return result;
            }
        });
        return eventFilter;
    }

    /**
     * Filter beacons matching categories with name specified in the names parameter.
     *
     * @param names the names
     * @return a new instance of BCEventFilter
     */
    public static BCEventFilter filterByCategoriesNamed(final List<String> names) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                BCPredicate<List<BCCategory>> predicate = new BCPredicate<List<BCCategory>>() {
                    @Override
                    public boolean apply(List<BCCategory> categories) {
                        for (BCCategory bcCategory : categories) {
                            if (names.contains(bcCategory.getName())) {
                                return true;
                            }
                        }
                        return false;
                    }
                };

                List<BCBeacon> result = new ArrayList<>();
                for (BCBeacon data : context.getBeaconsToFilter()) {
                    if (hasCategoryMatchingPredicate(data, predicate)) {
                        result.add(data);
                    }
                }

                return result;
            }
        });
        return eventFilter;
    }

    public static BCEventFilter filterByCategoriesWithCustomValueKeys(final List<String> keys){
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                BCPredicate<List<BCCustomValue>> predicate = new BCPredicate<List<BCCustomValue>>() {
                    @Override
                    public boolean apply(List<BCCustomValue> data) {
                        for (BCCustomValue customValue : data) {
                            if (keys.contains(customValue.getKey())) {
                                return true;
                            }
                        }
                        return false;
                    }
                };

                List<BCBeacon> result = new ArrayList<>();
                for (BCBeacon data : context.getBeaconsToFilter()) {
                    // Beacons without categories never match.
                    if (data.getCategories() == null)
                        continue;

                    // The break adds a beacon once, even when several of its categories match.
                    for(BCCategory category : data.getCategories()){
                        if (hasCustomValueMatchingPredicate(category, predicate)) {
                            result.add(data);
                            break;
                        }
                    }
                }

                return result;
            }
        });
        return eventFilter;
    }

    public static BCEventFilter filterByCategoriesWithIDs(final List<String> categoryIDs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                BCPredicate<List<BCCategory>> predicate = new BCPredicate<List<BCCategory>>() {
                    @Override
                    public boolean apply(List<BCCategory> data) {
                        for (BCCategory bcCategory : data) {
                            if (categoryIDs.contains(bcCategory.getCategoryID())) {
                                return true;
                            }
                        }
                        return false;
                    }
                };

                List<BCBeacon> result = new ArrayList<>();
                for (BCBeacon data : context.getBeaconsToFilter()) {
                    if(hasCategoryMatchingPredicate(data, predicate)){
                        result.add(data);
                    }
                }

                return result;
            }
        });
        return eventFilter;
    }

    public static BCEventFilter filterBySitesWithPredicate(final BCPredicate<BCSite> sitePredicate) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> beaconsState) {
                // The site predicate is evaluated once per call over all known sites, not once per
                // beacon.
                final List<BCSite> sites = CollectionFilters.filter(new ArrayList<>(context.getSiteForSiteID().values()), sitePredicate);
                BCPredicate<BCBeacon> predicate = new BCPredicate<BCBeacon>() {
                    @Override
                    public boolean apply(BCBeacon data) {
                        for (BCSite site : sites) {
                            if (site.getSiteID().equals(data.getSiteID())) {
                                return true;
                            }
                        }
                        return false;
                    }
                };
                return CollectionFilters.filter(context.getBeaconsToFilter(), predicate);
            }
        });
        return eventFilter;
    }

    public static BCEventFilter filterBySitesNamed(final List<String> siteNames) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon data) {
                return siteNames.contains(data.getSiteName());
            }
        });
    }

    public static BCEventFilter filterBySitesWithIDs(final List<String> siteIDs) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon data) {
                return siteIDs.contains(data.getSiteID());
            }
        });
    }

    /**
     * Filter beacons that have been heard for longer than {@code minMatchIntervalMs} since they were first heard.
     *
     * @param minMatchIntervalMs    the minimum time a beacon must have been heard before it matches
     * @param resetDurationMs       the time without hearing a beacon after which its first-heard time is reset
     * @return a new instance of BCEventFilter
     */
    public static BCEventFilter filterByMinTimeIntervalBeaconMatched(final long minMatchIntervalMs, final long resetDurationMs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();
                for (BCBeacon data : context.getBeaconsToFilter()) {
                    Map<String, Object> prevState;
                    // Per-beacon state is keyed by beacon ID and holds firstHeard and lastHeard
                    // dates.
                    if((prevState = (Map<String, Object>) state.get(data.getBeaconID())) == null){
                        prevState = new HashMap<String, Object>();
                        state.put(data.getBeaconID(), prevState);
                    }

                    Object firstHeard, lastHeard;

                    firstHeard = prevState.get("firstHeard");
                    lastHeard = prevState.get("lastHeard");

                    // If the gap since the previous sighting exceeds resetDurationMs, the
                    // first-heard time restarts. With a 10000 reset, a beacon last heard 12
                    // seconds ago starts counting again from now.
                    if(lastHeard != null && System.currentTimeMillis() - ((Date) lastHeard).getTime() > resetDurationMs){
                        firstHeard = null;
                    }

                    Date now = new Date();
                    if(firstHeard == null)
                        firstHeard = now;

                    prevState.put("firstHeard", firstHeard);
                    // lastHeard is refreshed on every call in which the beacon is present. The
                    // reset gap is therefore measured between consecutive sightings, not from the
                    // first one.
                    prevState.put("lastHeard", now);

                    // The comparison is strictly greater than, so a first sighting, where elapsed
                    // time is normally zero, does not match even when minMatchIntervalMs is 0.
                    // With a value of 5000, a beacon first heard at t=0 matches only on calls
                    // after t=5000.
                    if(System.currentTimeMillis() - ((Date) firstHeard).getTime() > minMatchIntervalMs)
                        validBeacons.add(data);
                }
                return validBeacons;
            }
        });
        return eventFilter;
    }

    /**
     * Filter beacons so that each beacon matches again only after more than {@code intervalMs} have passed since its last match.
     *
     * @param intervalMs    the interval between beacon matches
     * @return a new instance of BCEventFilter
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenBeaconMatches(final long intervalMs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();
                for (BCBeacon data : context.getBeaconsToFilter()) {
                    Map<String, Object> prevState;
                    if((prevState = (Map<String, Object>) state.get(data.getBeaconID())) == null){
                        prevState = new HashMap<String, Object>();
                        state.put(data.getBeaconID(), prevState);
                    }

                    Object prevMatch;

                    prevMatch = prevState.get("lastMatch");

                    if(prevMatch != null && System.currentTimeMillis() - ((Date) prevMatch).getTime() > intervalMs){
                        prevMatch = null;
                    }

                    // The lastMatch stamp is set only when the beacon matches, so a beacon heard
                    // continuously matches again once per interval. With 60000, it matches at t=0
                    // and then on the first call after t=60s.
                    if(prevMatch == null){
                        prevMatch = new Date();
                        validBeacons.add(data);
                    }

                    // When the beacon did not match, the existing stamp is written back unchanged.
                    prevState.put("lastMatch", prevMatch);
                }
                return validBeacons;
            }
        });
        return eventFilter;
    }

    /**
     * Returns all beacons when no trigger has fired yet or the time since the previous trigger is greater than {@code minIntervalMs}.
     *
     * @param minIntervalMs the minimum interval between triggered events
     * @return a new instance of BCEventFilter
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenTriggers(final long minIntervalMs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                // With no previous trigger, every beacon passes.
                if(context.getLastTriggeredAt() == null)
                    return context.getBeaconsToFilter();

                if(System.currentTimeMillis() - context.getLastTriggeredAt().getTime() > minIntervalMs)
                    return context.getBeaconsToFilter();

                // Inside the interval the result is null, not an empty list.
                return null;
            }
        });
        return eventFilter;
    }

    /**
     * Filter the first beacon in the list that has a non-negative accuracy.
     *
     * @return a new instance of BCEventFilter that returns the first beacon with a valid accuracy, or null if there is none.
     */
    public static BCEventFilter filterByClosestBeacon() {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();

                // A null input list yields null.
                if(context.getBeaconsToFilter() == null)
                    return null;

                // The first beacon in list order with non-negative accuracy is returned. It is the
                // closest only if the incoming list is already sorted by accuracy.
                for (BCBeacon data : context.getBeaconsToFilter()) {
                    if(data.getAccuracy() >= 0){
                        validBeacons.add(data);
                        return validBeacons;
                    }
                }

                return null;
            }
        });
        return eventFilter;
    }

    /**
     * Filter the first beacon in the list when it has a valid accuracy and differs from the previous first beacon.
     *
     * @return a new instance of BCEventFilter that returns when the first beacon has changed. The preceding beacon's ID is stored in
     * {@code state} and is compared to the current first beacon on every call.
     */
    public static BCEventFilter filterByClosestBeaconChanged() {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();

                // An empty input list yields null.
                if(context.getBeaconsToFilter().size() <= 0){
                    return null;
                }

                BCBeacon currBeaconData = context.getBeaconsToFilter().get(0);

                if(currBeaconData == null)
                    return null;

                // A first beacon with negative accuracy yields null.
                if(currBeaconData.getAccuracy() < 0){
                    return null;
                }

                validBeacons.add(currBeaconData);

                // The current ID is stored before the comparison, so the next call compares
                // against this one. An invalid first beacon returns earlier and leaves the stored
                // ID unchanged.
                String prevClosestBeaconId = (String) state.get("previousClosestBeaconID");

                state.put("previousClosestBeaconID", validBeacons.get(0).getBeaconID());

                // An unchanged closest beacon yields null, not an empty list.
                if(prevClosestBeaconId != null && prevClosestBeaconId.equals(validBeacons.get(0).getBeaconID())){
                    return null;
                }

                return validBeacons;
            }
        });
        return eventFilter;
    }

    /**
     * Filter Beacons by the averaged RSSI (Signal Strength Indication) over a specified time interval,
     * eliminates poor signal strength readings.
     *
     * @param intervalMs the time interval to average RSSI over
     * @return a new instance of BCEventFilter that returns beacons with the averaged RSSI over the time interval,
     *         the beacon's accuracy is recalculated from the averaged RSSI.
     */
    public static BCEventFilter filterApplySmoothedRSSIOverTimeInterval(final long intervalMs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();

                // Intervals under 2000 ms disable smoothing. The input list is returned as is,
                // unsorted, and no state is kept.
                if(intervalMs < 2000){
                    return context.getBeaconsToFilter();
                }

                for (BCBeacon data : context.getBeaconsToFilter()) {
                    // Smoothing requires every beacon to be a BCBeaconInternal, or the cast throws
                    // ClassCastException.
                    BCBeaconInternal currentBeacon = (BCBeaconInternal) data;
                    Map<String, Object> prevState;

                    if((prevState = (Map<String, Object>) state.get(currentBeacon.getBeaconID())) == null){
                        prevState = new HashMap<String, Object>();
                        state.put(currentBeacon.getBeaconID(), prevState);
                    }

                    List<Integer> RSSICache = null;
                    Object lastMatch;

                    // The cached samples are reused only while the previous sample is younger than
                    // intervalMs. After a longer gap, averaging starts again from an empty list.
                    if(prevState != null && (lastMatch = prevState.get("lastMatch")) != null &&
                            System.currentTimeMillis() - ((Date) lastMatch).getTime() < intervalMs){
                        RSSICache = (List<Integer>) prevState.get("rssiValues");
                    }

                    if(RSSICache == null)
                        RSSICache = new ArrayList<>();


                    // The cache is trimmed before the new sample is added, so it holds at most
                    // intervalMs / 1000 + 1 samples. Integer division applies: 5000 gives 6
                    // samples, and 2500 gives 3.
                    while(RSSICache.size() > intervalMs / 1000) {
                        RSSICache.remove(0);
                    }

                    RSSICache.add(currentBeacon.getRSSI());

                    // Iterate over RSSI values that are valid ( < 0)
                    int RSSIValue = 0;
                    int validRSSIValues = 0;

                    for(Integer rssi : RSSICache){
                        // Only negative RSSI values count as readings. Zero or positive values are
                        // kept in the cache but excluded from the average.
                        if(rssi < 0){
                            validRSSIValues++;
                            RSSIValue += rssi;
                        }
                    }

                    prevState.put("rssiValues", RSSICache);
                    prevState.put("lastMatch", new Date());

                    // Divide by number of valid RSSI values to get the AVG RSSI
                    if(validRSSIValues > 1){
                        BCBeaconInternal beacon = currentBeacon.copy();
                        // Math.round on a float rounds halves toward positive infinity. For
                        // example, -61 and -68 sum to -129, which divided by 2 is -64.5 and rounds
                        // to -64. Three samples of -60, -65 and -70 average to exactly -65.
                        RSSIValue = Math.round((float) RSSIValue / validRSSIValues);

                        // Distance is recomputed from the averaged RSSI using the measured power
                        // resolved for this beacon.
                        int power = BeaconRanger.resolveMeasuredPower(currentBeacon);

                        beacon.setRSSI(RSSIValue);
                        beacon.setAccuracy(BeaconAdTypeResolver.rssiToDistance(RSSIValue, power));
                        validBeacons.add(beacon);
                    }

                }

                // The output is re-sorted by accuracy because averaging changes each beacon's
                // accuracy.
                return CollectionFilters.sortBeaconsByAccuracy(validBeacons, true);
            }
        });
        return eventFilter;
    }

    /**
     * Filter Beacons by the averaged Accuracy over a specified time interval,
     * eliminates poor signal strength readings.
     *
     * @param intervalMs the time interval to average accuracy over
     * @return a new instance of BCEventFilter that returns beacons with averaged accuracy over specified interval.
     */
    public static BCEventFilter filterApplySmoothedAccuracyOverTimeInterval(final long intervalMs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();

                // Intervals under 2000 ms disable smoothing and return the input unchanged, with
                // no state kept.
                if(intervalMs < 2000){
                    return context.getBeaconsToFilter();
                }

                for (BCBeacon data : context.getBeaconsToFilter()) {
                    BCBeaconInternal currentBeacon = (BCBeaconInternal) data;
                    Map<String, Object> prevState;

                    if((prevState = (Map<String, Object>) state.get(currentBeacon.getBeaconID())) == null){
                        prevState = new HashMap<String, Object>();
                        state.put(currentBeacon.getBeaconID(), prevState);
                    }

                    List<Double> accuracyCache = null;
                    Object lastMatch;

                    if(prevState != null && (lastMatch = prevState.get("lastMatch")) != null &&
                            System.currentTimeMillis() - ((Date) lastMatch).getTime() < intervalMs){
                        accuracyCache = (List<Double>) prevState.get("accuracyValues");
                    }

                    if(accuracyCache == null)
                        accuracyCache = new ArrayList<>();


                    while(accuracyCache.size() > intervalMs / 1000) {
                        accuracyCache.remove(0);
                    }

                    accuracyCache.add(currentBeacon.getAccuracy());

                    // Iterate over accuracy values that are valid ( > -1)
                    double accuracyValue = 0;
                    int validAccuracyValues = 0;

                    for(Double accuracy : accuracyCache){
                        // Values of -1 or below are excluded from the average but stay in the
                        // cache.
                        if(accuracy > -1){
                            validAccuracyValues++;
                            accuracyValue += accuracy;
                        }
                    }

                    prevState.put("accuracyValues", accuracyCache);
                    prevState.put("lastMatch", new Date());

                    // Divide by number of valid accuracy values to get the AVG accuracy
                    if(validAccuracyValues > 1){
                        BCBeaconInternal beacon = currentBeacon.copy();
                        // For example, samples of 1.0, 2.0 and 3.0 give an accuracy of 2.0.
                        beacon.setAccuracy(accuracyValue / validAccuracyValues);
                        validBeacons.add(beacon);
                    }
                }

                return CollectionFilters.sortBeaconsByAccuracy(validBeacons, true);
            }
        });
        return eventFilter;
    }

    /**
     * Filters beacons that are matched for the first time, or again after having been unmatched
     * for longer than a specified time interval.
     *
     * @param intervalMs the time period a beacon must be unmatched before the trigger is reset for it.
     * @return A new instance of BCEventFilter that returns beacons when they are entered.
     */
    public static BCEventFilter filterByEnteredBeaconResetAfterTimeIntervalUnmatched(final long intervalMs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();
                long currentTimeMs = System.currentTimeMillis();

                for (BCBeacon data : context.getBeaconsToFilter()) {
                    // This filter stores a raw Long timestamp per beacon ID, not a nested map like
                    // the other time-based filters.
                    Long prev = (Long) state.get(data.getBeaconID());

                    // The timestamp below is refreshed on every sighting, so a beacon that stays
                    // present never matches again. It matches again only after a gap longer than
                    // intervalMs between sightings. With 30000, a beacon unseen for 31 seconds
                    // matches once more.
                    if(prev == null || currentTimeMs - prev > intervalMs){
                        validBeacons.add(data);
                    }

                    state.put(data.getBeaconID(), currentTimeMs);

                }

                return validBeacons;
            }
        });
        return eventFilter;
    }


    /**
     * Filter beacons that gets triggers when no beacons have been matched over a time interval.
     *
     * @param intervalMs the time interval after no beacons have been matched
     * @return A new instance of a BCEventFilter that returns the list of beacons to be used for
     * when no beacons have been matched over specified interval. Otherwise returns null.
     */
    public static BCEventFilter filterByEnteredAnyBeaconResetAfterTimeIntervalAllUnmatched(final long intervalMs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                Long prev = (Long) state.get("anyBeaconLastMatched");
                state.put("anyBeaconLastMatched", System.currentTimeMillis());

                // A gap of exactly intervalMs still suppresses the event. The timestamp was
                // already refreshed above, so every call, matching or not, restarts the quiet
                // period.
                if(prev != null && (System.currentTimeMillis() - prev) <= intervalMs)
                    return null;

                return context.getBeaconsToFilter();
            }
        });
        return eventFilter;
    }


    /**
     * Filter beacons that has exited given beacon after exceeding given exit interval.
     *
     * @param exitIntervalMs the time interval after given beacon has been exited
     * @return A new instance of a BCEventFilter that returns beacons that have not been matched over specified interval.
     */
    public static BCEventFilter filterByExitedBeaconAfterTimeIntervalUnmatched(final long exitIntervalMs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();

                long currentTS = System.currentTimeMillis();

                for (BCBeacon beaconData : context.getBeaconsToFilter()) {
                    // A beacon with accuracy exactly -1 is not refreshed, so it keeps counting
                    // toward its exit interval.
                    if(beaconData.getAccuracy() == -1)
                        continue;

                    Map<String, Object> prevState;

                    if((prevState = (Map<String, Object>) state.get(beaconData.getBeaconID())) == null){
                        prevState = new HashMap<String, Object>();
                        state.put(beaconData.getBeaconID(), prevState);
                    }

                    prevState.put("lastMatch", currentTS);
                    prevState.put("beacon", beaconData);
                }

                // The loop removes entries while iterating, which a ConcurrentHashMap key-set
                // iterator allows. Every entry in this state must be a nested map holding a Long
                // under lastMatch.
                Iterator<Object> iterator = state.keySet().iterator();

                while(iterator.hasNext()){
                    Object key = iterator.next();
                    Map<String, Object> prevState = (Map<String, Object>) state.get(key);

                    // An entry not refreshed for longer than exitIntervalMs counts as exited. It
                    // is removed so each exit is reported once, and the beacon returned is the
                    // last one seen.
                    if(currentTS - (Long) prevState.get("lastMatch") > exitIntervalMs){
                        iterator.remove();
                        validBeacons.add((BCBeaconInternal) prevState.get("beacon"));
                    }
                }

                return validBeacons;
            }
        });
        // This must run when no beacons remain, because that is exactly when exits occur. Without
        // it, the final exits would never be reported.
        eventFilter.setShouldApplyFilterWhenNoBeaconsRemaining(true);
        return eventFilter;
    }

    /**
     * Filter beacons that has exited all beacons matched by the trigger scope after exceeding given exit interval.
     *
     * @param exitIntervalMs the time interval after given all beacons has been exited from trigger scope
     * @return A new instance of a BCEventFilter that returns the last beacon once all beacons have not been matched over specified interval.
     */
    public static BCEventFilter filterByExitedAllBeaconsAfterTimeInterval(final long exitIntervalMs) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();

                long currentTS = System.currentTimeMillis();

                for (BCBeacon beaconData : context.getBeaconsToFilter()) {
                    if(beaconData.getAccuracy() == -1)
                        continue;

                    Map<String, Object> prevState;

                    if((prevState = (Map<String, Object>) state.get(beaconData.getBeaconID())) == null){
                        prevState = new HashMap<String, Object>();
                        state.put(beaconData.getBeaconID(), prevState);
                    }

                    prevState.put("lastMatch", currentTS);
                    prevState.put("beacon", beaconData);
                }

                Iterator<Object> iterator = state.keySet().iterator();

                while(iterator.hasNext()){
                    Object key = iterator.next();
                    Map<String, Object> prevState = (Map<String, Object>) state.get(key);

                    if(currentTS - (Long) prevState.get("lastMatch") > exitIntervalMs){
                        iterator.remove();
                        // Only the removal that empties the map reports a beacon, so the event
                        // fires once, when the last tracked beacon times out. If several beacons
                        // time out in the same pass, only the last one removed is returned.
                        if(state.size() == 0){
                            validBeacons.add((BCBeaconInternal) prevState.get("beacon"));
                        }
                    }
                }

                return validBeacons;
            }
        });
        // This must run with no beacons present, or the exit of the last beacon would never be
        // detected.
        eventFilter.setShouldApplyFilterWhenNoBeaconsRemaining(true);
        return eventFilter;
    }

    /**
     * Filter beacons that has never been entered before.
     *
     * @return A new instance of a BCEventFilter that returns beacons, by serial number, the first time they are seen.
     */
    public static BCEventFilter filterByNeverEnteredBeacon() {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();

                for (BCBeacon data : context.getBeaconsToFilter()) {
                    // Seen serial numbers are never removed, so each serial matches only once for
                    // the lifetime of this filter instance.
                    if(!state.containsKey(data.getSerialNumber())){
                        Logger.Printer.verbose(TAG, "got a beacon %s", data.getSerialNumber());
                        state.put(data.getSerialNumber(), new Date());
                        validBeacons.add(data);
                    }
                }

                return validBeacons;
            }
        });
        return eventFilter;
    }


    /**
     * Filter known beacons that has data of specified block data type that has been reassembled.
     *
     * @param filterType the data type to filter data by
     * @return A new instance of a BCEventFilter that returns the beacons that have updated data available for the event.
     */
    public static BCEventFilter filterByReassembledBlockDataWithDataType(final BCBeaconUpdates.BCBlockDataType filterType) {
        BCEventFilter eventFilter = new BCEventFilter();
        eventFilter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext context, Map<Object, Object> state) {
                List<BCBeacon> validBeacons = new ArrayList<>();

                for (BCBeacon beaconData : context.getBeaconsToFilter()) {

                    BCBeaconInternal found = (BCBeaconInternal) beaconData;

                    List<Map<String, String>> data = found.reassembledBlockDataWithDataType(filterType);

                    // Block-data state is keyed by serial number, not beacon ID.
                    Map<String, Object> filterState = (Map<String, Object>) state.get(found.getSerialNumber());

                    if (data != null && data.size() > 0) {
                        // Only the last reassembled entry's timestamp is used. It is parsed as
                        // epoch milliseconds, and a non-numeric string throws
                        // NumberFormatException.
                        String tsString = data.get(data.size() - 1).get("BC_BLOCK_DATA_REASSEMBLED_AT_KEY");
                        Date lastReassembled = null;
                        if (tsString != null)
                            lastReassembled = new Date(Long.valueOf(tsString));

                        boolean shouldSend = false;

                        // When either timestamp is missing, shouldSend stays false, so existing
                        // state is not resent.
                        if(filterState != null){
                            Date lastSend = (Date) filterState.get("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY");
                            if(lastReassembled != null && lastSend != null){
                                // Any difference counts as new data, whether the timestamp is
                                // earlier or later.
                                if (lastReassembled.compareTo(lastSend) != 0){
                                    shouldSend = true;
                                }
                                else{
                                    shouldSend = false;
                                }

                                Logger.Printer.verbose(TAG, "new block data available? %s, beacon SN:%s", shouldSend, beaconData.getSerialNumber());
                            }

                        }

                        // A fresh state map replaces the old one, marking the data as pending and
                        // recording its reassembly time.
                        if(filterState == null || shouldSend){
                            filterState = new HashMap<>();
                            filterState.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", true);
                            filterState.put("BC_BLOCK_DATA_KEY", data);
                            filterState.put("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY", lastReassembled);
                            state.put(found.getSerialNumber(), filterState);

                        }
                    }

                    // The pending flag is cleared once reported, so each reassembly is reported
                    // once. Every state map stored here sets this flag, so the unboxing cannot see
                    // null.
                    if(filterState != null && (Boolean) filterState.get("BC_BLOCK_DATA_NEEDS_SEND_KEY")){
                        filterState.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", false);
                        validBeacons.add(beaconData);
                    }

                }

                return validBeacons;
            }
        });
        eventFilter.setShouldApplyFilterWhenNoBeaconsRemaining(true);
        return eventFilter;
    }

    private static boolean hasCategoryMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCategory>> predicate){
        if(beacon.getCategories() == null){
            return false;
        }
        // A beacon without categories counts as not matching.
        return predicate.apply(Arrays.asList(beacon.getCategories()));
    }

    private static boolean hasCustomValueMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCustomValue>> predicate){
        if(beacon.getCustomValues() == null){
            return false;
        }
        // A beacon without custom values counts as not matching.
        return predicate.apply(Arrays.asList(beacon.getCustomValues()));
    }

    private static boolean hasCustomValueMatchingPredicate(BCCategory category, BCPredicate<List<BCCustomValue>> predicate){
        if(category.getCustomValues() == null){
            return false;
        }
        // A category without custom values counts as not matching.
        return predicate.apply(Arrays.asList(category.getCustomValues()));
    }
}
