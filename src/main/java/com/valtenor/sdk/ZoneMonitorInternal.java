/*
 * Tracks which beacon zones the device is inside, per site, and reports entering, re-entering,
 * dwelling, staying in a zone for a configured time window, exiting, ranged beacons and site
 * suspend or resume to a weakly held BCZoneMonitorCallback. Beacon events arrive through
 * mEventManagerCallback, exit notices through mExitMonitorCallback, and site configuration through
 * mZoneManagerSiteCallback and initZoneMonitorInternal. All per-site state lives in
 * mSiteInfoForSiteID as nested maps under string keys: zone info per zone ID, dwell seconds and
 * time ranges per zone key, and suspension info. startMonitoringZones must run first, and it
 * defers setup until the SDK service has started. Event handling, exit checks and all-site suspend
 * or resume hold mSharedObjectLock, while the per-zone beacon cache is guarded by beaconsLock.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @hide
 */
class ZoneMonitorInternal {
    /**
     * Null until initZoneMonitorInternal runs; monitorZoneIdentifierKeys uses it to replace this
     * monitor's trigger.
     */
    private BCEventManager mEventManager;
    /**
     * Set during initialization, which also registers mZoneManagerSiteCallback on it and reads its
     * cached sites.
     */
    private SiteManager mSiteManagerInternal;
    /**
     * @hide
     */
    private Map<String, Object> mSiteInfoForSiteID;
    /**
     * @hide
     */
    private boolean mIsZoneMonitoringEnabled;
    /**
     * @hide
     */
    private Date mSuspendedZoneMonitoringAt;
    /**
     * Paired with mSuspendedZoneMonitoringAt. saveTime sets one of the two and nulls the other,
     * and readResumedAt and readSuspendedAt overwrite them from shared preferences whenever a
     * service context exists.
     */
    private Date mResumedZoneMonitoringAt;
    /**
     * @hide
     */
    private List<String> mZoneIdentifierKeys;

    /**
     * Remembers, across events, the beacons seen for each zone identifier. isZoneExit removes
     * beacons reported as exited and treats an emptied list as a zone exit. The map is read and
     * written only under beaconsLock.
     */
    private Map<String, List<BCBeaconInternal>> mBeaconsForZoneIndentifier;

    /**
     * This key and the next two index a site's info map from getSiteInfoForSiteID: in-zone time
     * ranges per zone key, zone info maps per zone ID, and dwell seconds per zone key.
     */
    private static final String BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY = "BCSiteInfoInZoneAfterTimeForZoneIdentifierKey";
    private static final String BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY = "BCSiteInfoZoneInfoForZoneIdentifierKey";
    private static final String BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY = "BCSiteInfoDwellTimeForZoneIdentifierKey";
    /**
     * @hide
     */
    private static final String BC_SITE_INFO_SUSPENSION_INFO_KEY = "BCSiteInfoSuspensionInfoKey";
    /**
     * Keys of a site's suspension info map: a Boolean suspended flag, a Date after which the site
     * may be suspended, a Date after which it auto-resumes, and the suspension period in seconds
     * as a Long.
     */
    private static final String BC_SUSPENSION_INFO_IS_SUSPENED_KEY = "BCSuspensionInfoIsSuspendedKey";
    private static final String BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY = "BCSuspensionInfoSuspendAfterKey";
    private static final String BC_SUSPENSION_INFO_RESUME_AFTER_KEY = "BCSuspensionInfoResumeAfterKey";
    private static final String BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY = "BCSuspensionInfoSuspensionTimeKey";

    /**
     * Site custom value keys are lowercased and split on "_". The token right before "dwelltime"
     * or "inzoneaftertimerange" names the zone key, so "floor_dwelltime" configures zone key
     * "floor". A key exactly equal to "suspensiontime", with no underscore, sets the site's
     * suspension period.
     */
    private static final String BC_SUSPENSION_TIME_CV_KEY_SUFFIX = "suspensiontime";
    private static final String BC_DWELL_TIME_CV_KEY_SUFFIX = "dwelltime";
    private static final String BC_INZONE_AFTER_TIME_KEY_SUFFIX = "inzoneaftertimerange";

    /**
     * Keys of one zone info map; the trailing comments give the type of the value each key holds.
     */
    private static final String BC_ZONE_INFO_ZONE_IDENTIFIER_KEY = "BCZoneInfoZoneIdentifierKey"; /* String */
    private static final String BC_ZONE_INFO_DWELL_STATUS_KEY = "BCZoneInfoDelegateDwellStatusKey"; /* CallbackStatus */
    private static final String BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY = "BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey"; /* CallbackStatus */
    private static final String BC_ZONE_INFO_OBJECT_KEY = "BCZoneInfoObjectKey"; /* BCZone */
    /**
     * Marks when the current in-zone timing window started. It is kept across short exits and
     * restarted only once the elapsed time passes the range maximum.
     */
    private static final String BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT = "BCZoneInfoInZoneAfterBeginAt"; /* Date */
    /**
     * Shared preference keys holding the last all-site resume and suspend times in milliseconds,
     * where 0 means no time is stored.
     */
    private static final String BC_ZONE_RESUMED_AT = "BC_ZONE_RESUMED_AT";
    private static final String BC_ZONE_SUSPENED_AT = "BC_ZONE_SUSPENED_AT";

    /**
     * Lock order is mSharedObjectLock first, then beaconsLock. checkExitZone and the event handler
     * reach code that takes beaconsLock while they already hold the shared lock.
     */
    private final Object beaconsLock = new Object();
    private final Object mSharedObjectLock = new Object();
    private static final String TAG = "BCZoneMonitorInternal";

    /**
     * @hide
     */
    private class TimeRange {
        /**
         * Both bounds are in milliseconds; the parser multiplies configured seconds by 1000.
         */
        long min;
        long max;

        /**
         * Orders the endpoints so min never exceeds max: (5000, 2000) gives min 2000 and max 5000.
         */
        public TimeRange(long fromMS, long toMS) {
            if (toMS > fromMS) {
                this.min = fromMS;
                this.max = toMS;
            } else {
                this.min = toMS;
                this.max = fromMS;
            }
        }

        /**
         * An empty range such as the (0, 0) default for unconfigured zones is invalid, and callers
         * then skip in-zone timing.
         */
        public boolean isValid() {
            return max > min;
        }

        /**
         * Both ends are excluded: for min 2000 and max 5000, 3000 matches, but 2000 and 5000 do
         * not.
         */
        public boolean containsExclusive(long msec) {
            return min < msec && msec < max;
        }
    }

    /**
     * Trigger ID for this monitor. monitorZoneIdentifierKeys removes any trigger already
     * registered under it before adding a new one.
     */
    private static final String ZONE_MONITOR_IDENTIFIER = "com.valtenor.zoneMonitor_internal";
    /**
     * Added or restored sites have their custom values re-parsed into dwell, time range and
     * suspension settings. Site entry and exit are passed straight to the client callback.
     */
    private SiteChangeListener mZoneManagerSiteCallback = new SiteChangeListener() {
        @Override
        public void onSitesAdded(List<BCSiteInternal> sites) {
            updateSiteInfosWithSites(sites);
        }

        @Override
        public void onSitesRestored(List<BCSiteInternal> sites) {
            updateSiteInfosWithSites(sites);
        }

        @Override
        public void onSiteEntered(BCSiteInternal bcSiteInternal) {
            // The reference is cleared by stopMonitoringZones or can be collected, so both the
            // field and its referent are checked before each notification.
            if (mCallback != null && mCallback.get() != null) {
                mCallback.get().didEnterSite(bcSiteInternal);
            }
        }

        @Override
        public void onSiteExited(BCSiteInternal bcSiteInternal) {
            if (mCallback != null && mCallback.get() != null) {
                mCallback.get().didExitSite(bcSiteInternal);
            }
        }
    };

    /**
     * Per-zone flags that keep the dwell and in-zone callbacks from repeating. They become CALLED
     * after firing; exitZone resets dwell, and the enter path resets the in-zone flag whenever it
     * restarts the timer.
     */
    private enum CallbackStatus {
        BC_ZONE_MONITOR_NOT_CALLED_CALLBACK,
        BC_ZONE_MONITOR_CALLED_CALLBACK
    }

    /**
     * Held weakly so that this monitor does not keep the client listener alive.
     */
    private WeakReference<BCZoneMonitorCallback> mCallback;

    private BCEventManagerCallback mEventManagerCallback = new BCEventManagerCallback() {
        @Override
        public void onTriggeredEvent(final BCTriggeredEvent event) {
            // One timestamp is used for the whole event, so every zone in it is compared against
            // the same instant.
            Date now = new Date();
            SiteManager siteManager = ServiceLocator.getInstance().getSiteManager();
            List<BCBeacon> beacons = event.getFilteredMicroLocation().getBeacons();
            // Site ID, then zone identifier, then the beacons seen in this event. It is collected
            // so that didRangeBeacons fires once per zone after all beacons have been handled.
            Map<String, Map<String, List<BCBeaconInternal>>> beaconsRangedForSiteIDsIndentifiers = new HashMap<String, Map<String, List<BCBeaconInternal>>>();
            // Keeps only category custom values whose key is one of the monitored zone keys; the
            // value of such an entry is the zone ID.
            BCPredicate<BCCustomValue> zoneKeyPredicate = new BCPredicate<BCCustomValue>() {
                @Override
                public boolean apply(BCCustomValue element) {
                    return isZoneKey(element);
                }

                public boolean isZoneKey(BCCustomValue customValue) {
                    if (customValue == null) {
                        return false;
                    }
                    return mZoneIdentifierKeys.contains(customValue.getKey());
                }
            };

            // Serializes this handler with checkExitZone and the all-site suspend and resume
            // methods, which all read and change the same zone and suspension maps.
            synchronized (mSharedObjectLock) {
                for (BCBeacon component : beacons) {
                    BCBeaconInternal beacon = (BCBeaconInternal) component;
                    // With autoResume true, a site whose resume time has passed is resumed here
                    // and its beacon is processed. A site that is still suspended is skipped.
                    if (isZoneMonitoringSuspendedInSiteID(beacon.getSiteID(), true)) {
                        continue;
                    }
                    // Zones are tracked only for sites the site manager knows and reports as
                    // synced or restored.
                    BCSiteInternal site = siteManager.getSite(beacon.getSiteID());
                    if (site == null || !site.isSyncedOrRestored()) {
                        continue;
                    }
                    // Can suspend the site on this beacon. suspendZoneMonitoringInSiteID then
                    // exits every zone of the site, and the beacon is skipped.
                    if (shouldSuspendZoneMonitoringInSiteID(beacon.getSiteID())) {
                        suspendZoneMonitoringInSiteID(beacon.getSiteID());
                        continue;
                    }

                    for (BCCategory category : beacon.getCategories()) {
                        for (BCCustomValue customValue : CollectionFilters.filter(Arrays.asList(category.getCustomValues()), zoneKeyPredicate)) {
                            if (StringUtils.isBlank(customValue.getValue())) {
                                continue;
                            }
                            // Zone IDs are lowercased in Locale.US, so the values "Lobby" and
                            // "LOBBY" refer to the same zone, "lobby".
                            String zoneID = customValue.getValue().toLowerCase(Locale.US);
                            boolean newZone = false;
                            // A null result means this zone has not been seen in this site before,
                            // which makes this a first entry rather than a re-entry.
                            Map<String, Object> zoneInfo = getZoneInfoForZoneIdentifier(zoneID, site.getSiteID());
                            if (zoneInfo == null) {
                                newZone = true;
                            }
                            // A new zone gets a BCZone stamped with the entry time, both callback
                            // flags set to NOT_CALLED, and the matched custom value key as its
                            // identifier key. It is stored under the lowercased zone ID.
                            if (newZone) {
                                BCZone zone;
                                zone = new BCZone();
                                zone.setZoneSite(site);
                                zone.setZoneId(zoneID);
                                zone.setEnteredZoneAt(now);
                                zoneInfo = new HashMap<String, Object>();
                                zoneInfo.put(BC_ZONE_INFO_ZONE_IDENTIFIER_KEY, customValue.getKey());
                                zoneInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                zoneInfo.put(BC_ZONE_INFO_OBJECT_KEY, zone);
                                zoneInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                setZoneInfo(zoneInfo, zoneID, site.getSiteID());
                            }

                            BCZone zone = (BCZone) zoneInfo.get(BC_ZONE_INFO_OBJECT_KEY);
                            // Looked up by zone ID. A null result means no dwell callback is
                            // configured for this zone.
                            Integer dwellTime = getDwellTimeForZoneIdentifier(zoneID, site.getSiteID());
                            CallbackStatus dwellStatus = (CallbackStatus) zoneInfo.get(BC_ZONE_INFO_DWELL_STATUS_KEY);
                            // Never null: unconfigured zones get the invalid (0, 0) range.
                            TimeRange inZoneDuringTimeRange = getInZoneDuringTimeRangeForZoneIdentifier(zoneID, site.getSiteID());
                            CallbackStatus inZoneTimeRangeStatus = (CallbackStatus) zoneInfo.get(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY);

                            // Enter path, taken for a new zone or one not currently inside.
                            // Example: with a range of 60 to 120 s and a timer started 200 s ago,
                            // 200000 exceeds 120000, so the timer restarts at now and the in-zone
                            // flag is re-armed. A start only 90 s ago is kept, so a brief exit
                            // does not reset timing.
                            if (newZone || zone.getZoneState().getValue() != BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue()) {
                                Date inzoneafterBeginAt = (Date) zoneInfo.get(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT);
                                if (inzoneafterBeginAt == null) {
                                    zoneInfo.put(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT, now);
                                    zoneInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                } else if (inZoneDuringTimeRange != null && inZoneDuringTimeRange.isValid()) {
                                    long inzoneafterBeginDelta = now.getTime() - inzoneafterBeginAt.getTime();
                                    if (inzoneafterBeginDelta > inZoneDuringTimeRange.max) {
                                        zoneInfo.put(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT, now);
                                        zoneInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                    }
                                }
                                markZoneEntered(zone, beacon.getSiteID(), newZone, now);
                            } else {
                                // Inside path. Dwell is checked first, and because of the else-if
                                // the in-zone check runs only when dwell is unconfigured or has
                                // already fired. At most one of the two can fire per beacon.
                                Integer dwellTimeMax = dwellTime;
                                if (dwellTimeMax != null && dwellStatus == CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK) {
                                    notifyDwell(zone, dwellTimeMax, zoneInfo, now);
                                } else if (inZoneDuringTimeRange != null
                                        && inZoneDuringTimeRange.isValid()
                                        && inZoneTimeRangeStatus == CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK) {

                                    // -1 acts as a sentinel: if the start time is missing, the
                                    // cast or subtraction throws and no callback is attempted.
                                    // Example: a range of 60 to 120 s with 90000 ms elapsed calls
                                    // inZone(zone, 90, 60, 120), and the flag then blocks repeats
                                    // until the timer restarts on a later entry.
                                    long inzoneafterBeginDelta = -1;
                                    try {
                                        // checks if the app is in zone
                                        // if it was in the zone for a particular period of time
                                        Date inzoneAfterBeginAt = (Date) zoneInfo.get(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT);
                                        inzoneafterBeginDelta = now.getTime() - inzoneAfterBeginAt.getTime();
                                    } catch (Exception e) {
                                        Logger.Printer.debug(TAG, "error: %s", e);
                                    }
                                    if (inzoneafterBeginDelta != -1 && inZoneDuringTimeRange.containsExclusive(inzoneafterBeginDelta)) {
                                        if (mCallback != null && mCallback.get() != null) {
                                            mCallback.get().inZone(
                                                    zone, inzoneafterBeginDelta / 1000,
                                                    inZoneDuringTimeRange.min / 1000,
                                                    inZoneDuringTimeRange.max / 1000);
                                        }
                                        zoneInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_CALLED_CALLBACK);
                                    }
                                }
                            }

                            // exitZone ignores zones with no ranged time, so this stamp is what
                            // allows a later exit to be reported.
                            zone.setLastRangedBeaconsInZoneAt(now);

                            Logger.Printer.debug(TAG, "beacon ranged %s", beacon.getSerialNumber());
                            // Groups this event's beacons by site, then by zone identifier;
                            // contains keeps a beacon from being listed twice for a zone.
                            Map<String, List<BCBeaconInternal>> beaconsRangedForZoneIdentifier = beaconsRangedForSiteIDsIndentifiers.get(site.getSiteID());
                            if (beaconsRangedForZoneIdentifier == null) {
                                beaconsRangedForZoneIdentifier = new HashMap<String, List<BCBeaconInternal>>();
                                beaconsRangedForSiteIDsIndentifiers.put(site.getSiteID(), beaconsRangedForZoneIdentifier);
                            }
                            List<BCBeaconInternal> beaconsRangedForZone = beaconsRangedForZoneIdentifier.get(zone.getIdentifier());
                            if (beaconsRangedForZone == null) {
                                beaconsRangedForZone = new ArrayList<BCBeaconInternal>();
                                beaconsRangedForZoneIdentifier.put(zone.getIdentifier(), beaconsRangedForZone);
                            }
                            if (beaconsRangedForZone != null) {
                                if (!beaconsRangedForZone.contains(beacon)) {
                                    beaconsRangedForZone.add(beacon);
                                }
                            }
                            // Also records the beacon in the cross-event cache that isZoneExit
                            // consults, under the zone's identifier.
                            cacheBeaconForZoneIdentifier(component, zone.getIdentifier());
                        }
                    }
                }

                // Runs after every beacon has been processed, still under the lock. Each zone
                // reports all of its beacons from this event in a single didRangeBeacons call, and
                // zones that have no zone info under the grouping key are skipped.
                for (String siteID : beaconsRangedForSiteIDsIndentifiers.keySet()) {
                    Map<String, List<BCBeaconInternal>> beaconsRangedForZoneIdentifier = beaconsRangedForSiteIDsIndentifiers.get(siteID);
                    for (String zoneID : beaconsRangedForZoneIdentifier.keySet()) {
                        Map<String, Object> zoneInfo = getZoneInfoForZoneIdentifier(zoneID, siteID);
                        if (zoneInfo == null) {
                            continue;
                        }
                        List<BCBeaconInternal> rangedBeacons = beaconsRangedForZoneIdentifier.get(zoneID);
                        BCZone zone = (BCZone) zoneInfo.get(BC_ZONE_INFO_OBJECT_KEY);
                        if (mCallback != null && mCallback.get() != null) {
                            mCallback.get().didRangeBeacons(rangedBeacons, zone);
                        }
                    }
                }
            }
        }

        // dwellTime is in seconds. Example: dwell 30 with entry 45 s ago gives 45000 > 30000, so
        // didDwellInZone(zone, 30) fires and the flag is set. Exactly 30000 does not fire, and the
        // flag blocks repeats until exitZone resets it.
        private void notifyDwell(BCZone zone, Integer dwellTime, Map<String, Object> zoneInfo, Date now) {
            Date lastEnteredZoneAt = zone.getLastEnteredZoneAt();
            Logger.Printer.debug(TAG, "dwell - lastEntered at %s now: %s", lastEnteredZoneAt, now);
            long dwellDelta = now.getTime() - lastEnteredZoneAt.getTime();
            if (dwellDelta > dwellTime * 1000) {//seconds in milliseconds
                Logger.Printer.debug(TAG, "dwell in zone %s", zone.getIdentifier());
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().didDwellInZone(zone, dwellTime);
                }
                zoneInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_CALLED_CALLBACK);
            }
        }

        // Marks the zone inside and counts the entry. Zones already known get a re-entry time and
        // didReenterZone, and first sightings get didEnterZone. A suspension triggered afterwards
        // exits every zone in the site, including this one.
        private void markZoneEntered(BCZone zone, String siteID, boolean isNewZone, Date now) {
            zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_INSIDE);
            zone.increaseEntryCount();
            if (!isNewZone) {
                zone.setReenteredZoneAt(now);

                Logger.Printer.debug(TAG, "reenter zone %s @ %s", zone.getIdentifier(), now);
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().didReenterZone(zone);
                }
            } else {
                Logger.Printer.debug(TAG, "enter zone %s", zone.getIdentifier());
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().didEnterZone(zone);
                }
            }

            if (shouldSuspendZoneMonitoringInSiteID(siteID)) {
                suspendZoneMonitoringInSiteID(siteID);
            }
        }
    };

    /**
     * Receives serial numbers of beacons the exit monitor reports as gone and runs them through
     * every tracked zone.
     */
    private StringListCallback mExitMonitorCallback = new StringListCallback() {
        @Override
        public void onResult(List<String> exitBeaconSerialNumbers) {
            checkExitZone(exitBeaconSerialNumbers);
        }
    };

    /**
     * Only service start matters here: it completes the setup that startMonitoringZones deferred.
     */
    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStartService() {
            Logger.Printer.debug(TAG, "onDidStartService called back.");
            initZoneMonitorInternal();
        }

        @Override
        public void onDidFailWithError(BCError bcError) {
        }

        @Override
        public void onDidStopService() {
        }

        @Override
        public void onScanStart(String description, long id) {

        }

        @Override
        public void onScanResult(String id) {

        }

        @Override
        public void onScanStop(String description, long id) {

        }
    };

    // Kept in a field: the service holds callbacks under weakly referenced keys, and a fresh
    // toString() would leave the key unreferenced, so the callback could be lost at the next GC.
    private final String mUniqueName = this.toString();

    /**
     * Returns the stored name, so the service callback and the exit monitor listener are
     * registered under the same key.
     */
    private String getUniqueName() {
        Logger.Printer.debug(TAG, "unique name %s", this.toString());
        return mUniqueName;
    }

    /**
     * Site info uses a ConcurrentHashMap, whose key set iterators tolerate insertions made during
     * the loops in checkExitZone and the all-site methods. The zone key list is synchronized.
     */
    private ZoneMonitorInternal(
            BCZoneMonitorCallback callback) {
        mCallback = new WeakReference<BCZoneMonitorCallback>(callback);
        mSiteInfoForSiteID = new ConcurrentHashMap<String, Object>();
        mZoneIdentifierKeys = Collections.synchronizedList(new ArrayList<String>());
        mBeaconsForZoneIndentifier = new HashMap<String, List<BCBeaconInternal>>();
    }

    /**
     * @hide
     */
    protected ZoneMonitorInternal(
            BCZoneMonitorCallback callback, List<String> zoneIdentifierKeys) {
        // The given keys are copied into the list; they decide which category custom values name a
        // zone.
        this(callback);
        this.mZoneIdentifierKeys.addAll(zoneIdentifierKeys);
    }

    /**
     * @hide
     */
    protected void startMonitoringZones() {
        // Without a service context, initialization is left to onDidStartService; otherwise it
        // runs at once.
        if (ValteNorSDKService.getServiceContext() == null) {
            //SDK service is not started, the callback will start the zone monitor
            Logger.Printer.debug(TAG, "waiting for valtenor sdk service to start");
            ValteNorSDKService.registerServiceCallback(getUniqueName(), mValteNorSDKServiceCallback);
            return;
        }
        initZoneMonitorInternal();
    }

    /**
     * @hide
     */
    protected void stopMonitoringZones() {
        // After this, the predicate matches no custom value, and every notification finds an empty
        // reference and is skipped.
        mIsZoneMonitoringEnabled = false;
        mZoneIdentifierKeys.clear();
        mCallback.clear();
    }


    /**
     * @hide
     */
    protected void resumeMonitoringZonesInAllSites() {
        // The resume time is saved before the loop. shouldSuspendZoneMonitoringInSiteID then
        // refuses to re-suspend any site for one suspension period after this moment. The
        // autoResume false argument only reports the state, and each suspended site resumes with a
        // fresh suspend-after window.
        synchronized (mSharedObjectLock) {
            saveTime(true);
            for (String siteID : mSiteInfoForSiteID.keySet()) {
                if (isZoneMonitoringSuspendedInSiteID(siteID, false)) {
                    resumeZoneMonitoringInSiteID(siteID, true);
                }
            }
        }
    }

    /**
     * @hide
     */
    protected void suspendMonitoringZonesInAllSites() {
        // Sites without suspension info are left alone because suspendZoneMonitoringInSiteID
        // returns early for them. The suspend time is recorded after the loop.
        synchronized (mSharedObjectLock) {
            for (String siteID : mSiteInfoForSiteID.keySet()) {
                suspendZoneMonitoringInSiteID(siteID);
            }
            saveTime(false);
        }
    }

    /**
     * @hide
     */
    private void saveTime(boolean resume) {
        // Exactly one of the two times is set to now. Both are then persisted as milliseconds,
        // with 0 for the null one, and commit writes synchronously. Without a service context the
        // times stay only in memory.
        if (resume) {
            mSuspendedZoneMonitoringAt = null;
            mResumedZoneMonitoringAt = new Date();
        } else {
            mResumedZoneMonitoringAt = null;
            mSuspendedZoneMonitoringAt = new Date();
        }
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return;

        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(BC_ZONE_SUSPENED_AT, mSuspendedZoneMonitoringAt == null ? 0 : mSuspendedZoneMonitoringAt.getTime());
        editor.putLong(BC_ZONE_RESUMED_AT, mResumedZoneMonitoringAt == null ? 0 : mResumedZoneMonitoringAt.getTime());
        editor.commit();
    }

    /**
     * @hide
     */
    private Date readSuspendedAt() {
        // Prefers the persisted value when preferences are available, and maps a stored 0 to null.
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return mSuspendedZoneMonitoringAt;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return mSuspendedZoneMonitoringAt;
        }

        Long milliseconds = prefs.getLong(BC_ZONE_SUSPENED_AT, 0);
        if (milliseconds != null && milliseconds != 0) {
            mSuspendedZoneMonitoringAt = new Date(milliseconds);
        } else {
            mSuspendedZoneMonitoringAt = null;
        }
        return mSuspendedZoneMonitoringAt;
    }

    /**
     * @hide
     */
    private Date readResumedAt() {
        // Unlike readSuspendedAt, a stored 0 becomes new Date(0) rather than null. In
        // shouldSuspendZoneMonitoringInSiteID that date is older than any realistic suspension
        // window, so it does not block suspension.
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return mResumedZoneMonitoringAt;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return mResumedZoneMonitoringAt;
        }

        Long milliseconds = prefs.getLong(BC_ZONE_RESUMED_AT, 0);
        if (milliseconds != null) {
            mResumedZoneMonitoringAt = new Date(milliseconds);
        } else {
            mResumedZoneMonitoringAt = null;
        }
        return mResumedZoneMonitoringAt;
    }

    /**
     * Cached sites are parsed before the trigger is registered, so their settings are in place for
     * the first beacon event. The enabled flag is set before exit monitoring starts.
     */
    private void initZoneMonitorInternal() {
        Logger.Printer.debug(TAG, "initZoneMonitorInternal called.");
        this.mEventManager = BCEventManager.getInstance();
        this.mSiteManagerInternal = ServiceLocator.getInstance().getSiteManager();
        this.mSiteManagerInternal.setSiteCallback(this.mZoneManagerSiteCallback);
        updateSiteInfosWithSites(this.mSiteManagerInternal.getCachedSites());
        monitorZoneIdentifierKeys();
        mIsZoneMonitoringEnabled = true;
        startMonitoringZoneExit();
    }

    /**
     * @hide
     */
    private void updateSiteInfosWithSites(List<BCSiteInternal> sites) {
        // Only synced or restored sites with custom values are parsed. Each one can set dwell
        // times, in-zone ranges and suspension info, and loses its suspension info if no
        // suspensiontime value is present.
        for (BCSiteInternal site : sites) {
            if (!site.isSyncedOrRestored()) {
                continue;
            }

            if (site == null) {
                continue;
            }

            BCCustomValue[] customValueReferences = site.getCustomValues();
            if (site.getCustomValues() == null) {
                continue;
            }

            boolean containsSuspensionTime = false;
            for (BCCustomValue customValue : customValueReferences) {
                String[] customValueKeySubStrings = null;
                // Example: "Floor_DwellTime" becomes ["floor", "dwelltime"]. The index must be at
                // least 1, so "dwelltime_x" is ignored. The in-zone range suffix is tried only
                // when no dwelltime token is present.
                String customValueKey = customValue.getKey().toLowerCase(Locale.US);
                customValueKeySubStrings = customValueKey.split("_");
                if (customValueKeySubStrings != null && customValueKeySubStrings.length > 1) {
                    List<String> list = Arrays.asList(customValueKeySubStrings);

                    int dwellTimeIdentifierIdx = list.indexOf(BC_DWELL_TIME_CV_KEY_SUFFIX);
                    if (dwellTimeIdentifierIdx >= 1) {
                        String zoneIdentifierKey = list.get(dwellTimeIdentifierIdx - 1);
                        String customValueValue = customValue.getValue();
                        try {
                            // Dwell values are whole seconds. A non-numeric value is ignored, and
                            // any earlier setting is kept.
                            Integer dwellTime = Integer.valueOf(customValueValue);
                            Logger.Printer.debug(TAG, "dwellTime: %d", dwellTime);
                            setDwellTime(dwellTime, zoneIdentifierKey, site.getSiteID());
                        } catch (NumberFormatException e) {
                        }
                    } else {

                        int inZoneAfterDuringTimeRangeIdentifierIdx = list.indexOf(BC_INZONE_AFTER_TIME_KEY_SUFFIX);
                        if (inZoneAfterDuringTimeRangeIdentifierIdx >= 1) {

                            String zoneIdentifierKey = list.get(inZoneAfterDuringTimeRangeIdentifierIdx - 1);
                            // "60,120" becomes TimeRange(60000, 120000), and "120,60" gives the
                            // same range. Values that do not split into exactly two parts, or that
                            // are not numbers, are ignored.
                            String[] duringTimeRangeMinMaxStrings = customValue.getValue().split(",");
                            if (duringTimeRangeMinMaxStrings.length == 2) {
                                try {
                                    TimeRange inZoneDuringTimeRange = new TimeRange(
                                            Long.parseLong(duringTimeRangeMinMaxStrings[0]) * 1000,
                                            Long.parseLong(duringTimeRangeMinMaxStrings[1]) * 1000);
                                    getInZoneDuringTimeRangeForZoneIdentifierForSiteID(site.getSiteID()).put(zoneIdentifierKey, inZoneDuringTimeRange);
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                    }
                } else {

                    // Compares the original key, not the lowercased one, so only the exact
                    // lowercase "suspensiontime" matches. Its value is the suspension period in
                    // seconds.
                    if (customValue.getKey().equals(BC_SUSPENSION_TIME_CV_KEY_SUFFIX)) {
                        try {
                            Long suspensionTime = Long.valueOf(customValue.getValue());
                            Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(site.getSiteID());
                            containsSuspensionTime = true;
                            // Existing suspension info only gets the new period; whether the site
                            // is currently suspended stays as it was.
                            if (suspensionInfo != null) {
                                suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY, suspensionTime);
                            } else {
                                suspensionInfo = new HashMap<String, Object>();
                                suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY, suspensionTime);
                                Date suspendedAt = readSuspendedAt();
                                // New info starts suspended if the last all-site suspension falls
                                // within one period. Example: period 600 s and suspended 200 s ago
                                // gives a resume time 400 s from now. Otherwise the site starts
                                // unsuspended, with no suspend-after date.
                                if (suspendedAt != null && suspendedAt.getTime() > System.currentTimeMillis() - suspensionTime * 1000) {
                                    Date resumeAt = new Date(suspendedAt.getTime() + suspensionTime * 1000);
                                    suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
                                    suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, resumeAt);
                                } else {
                                    suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
                                }
                                setSuspensionInfo(suspensionInfo, site.getSiteID());
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }

            // A site with no suspensiontime value loses its suspension info, so it is never
            // suspended or resumed.
            if (!containsSuspensionTime) {
                removeSuspensionInfoForSiteID(site.getSiteID());
            }
        }
    }

    /**
     * @hide
     */
    private TimeRange getInZoneDuringTimeRangeForZoneIdentifier(String zoneIdentifier, String siteID) {
        // Returns the invalid (0, 0) range rather than null, so callers only need isValid.
        TimeRange timeRange = getInZoneDuringTimeRangeForZoneIdentifierForSiteID(siteID).get(zoneIdentifier);
        if (timeRange == null) {
            return new TimeRange(0, 0);
        }
        return timeRange;
    }

    /**
     * @hide
     */
    private Map<String, TimeRange> getInZoneDuringTimeRangeForZoneIdentifierForSiteID(String siteID) {
        // Creates and stores the site's range map on first use, so put calls on the result
        // persist.
        Map<String, Object> siteInfoForSiteID = getSiteInfoForSiteID(siteID);
        Map<String, TimeRange> inZoneAfterTimePerZoneIdentifier = (Map<String, TimeRange>) siteInfoForSiteID.get(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY);
        if (inZoneAfterTimePerZoneIdentifier == null) {
            inZoneAfterTimePerZoneIdentifier = new HashMap<String, TimeRange>();
            siteInfoForSiteID.put(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY, inZoneAfterTimePerZoneIdentifier);
        }
        return inZoneAfterTimePerZoneIdentifier;
    }

    /**
     * @hide
     */
    private boolean isZoneMonitoringSuspendedInSiteID(String siteID, boolean autoResume) {
        // Blank IDs, sites without suspension info and sites without a flag all count as not
        // suspended. With autoResume, a missing or passed resume time resumes the site and returns
        // false.
        Logger.Printer.debug(TAG, "isZoneMonitoringSuspendedInSiteID");
        if (StringUtils.isBlank(siteID)) {
            return false;
        }
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if (suspensionInfo == null) {
            return false;
        }
        Boolean isSuspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        if (isSuspended == null) {
            return false;
        } else if (isSuspended) {
            if (autoResume) {
                Date resumeAt = (Date) suspensionInfo.get(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);
                if (resumeAt == null || System.currentTimeMillis() > resumeAt.getTime()) {
                    resumeZoneMonitoringInSiteID(siteID, true);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * @hide
     */
    private void resumeZoneMonitoringInSiteID(String siteID, boolean shouldSuspendAfter) {
        // Does nothing unless the site is flagged suspended. With shouldSuspendAfter, the next
        // window opens one period from now; for example, 600 s allows suspension again in ten
        // minutes. Without it the suspend-after date is removed, and
        // shouldSuspendZoneMonitoringInSiteID then suspends on its next check unless a recent
        // all-site resume blocks it.
        Logger.Printer.debug(TAG, "resumeZoneMonitoringInSiteID");
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if (suspensionInfo == null) {
            return;
        }
        Boolean isSuspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        if (isSuspended == null || !isSuspended) {
            Logger.Printer.debug(TAG, "site is not suspended at this moment");
            return;
        }

        BCSiteInternal site = ServiceLocator.getInstance().getSiteManager().getSite(siteID);
        Logger.Printer.debug(TAG, "Resuming zone monitoring for site: %s", site.getName());
        if (mCallback != null && mCallback.get() != null) {
            mCallback.get().willResumeMonitoringInSite(site);
        }
        if (shouldSuspendAfter) {
            Long suspensionTime = (Long) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
            if (suspensionTime != null) {
                Date suspendAfter = new Date(suspensionTime * 1000 + System.currentTimeMillis());
                suspensionInfo.put(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY, suspendAfter);
            } else {
                suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
            }
        } else {
            suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
        }
        suspensionInfo.remove(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);
        suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
    }

    /**
     * @hide
     */
    private void suspendZoneMonitoringInSiteID(String siteID) {
        // The resume time is now plus the period in seconds. A site that is already suspended only
        // has its resume time extended, with no callback. Otherwise the client is told, the site
        // is flagged, and every zone is exited.
        Logger.Printer.debug(TAG, "suspendZoneMonitoringInSiteID");
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if (suspensionInfo == null) {
            return;
        }
        Boolean isSuspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        Long suspensionTime = (Long) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
        Date timeResumedAfter = new Date(suspensionTime * 1000 + System.currentTimeMillis());

        if (isSuspended != null && isSuspended) {
            Logger.Printer.debug(TAG, "suspend site until %s", timeResumedAfter.toString());
            suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, timeResumedAfter);
            return;
        }

        BCSiteInternal site = ServiceLocator.getInstance().getSiteManager().getSite(siteID);
        if (site == null) {
            return;
        }
        Logger.Printer.debug(TAG, "suspendZoneMonitoringInSite:%s", site.getName());
        Logger.Printer.debug(TAG, "suspend site %s until %s", site.getName(), timeResumedAfter.toString());
        if (mCallback != null && mCallback.get() != null) {
            mCallback.get().willSuspendMonitoringInSite(site, timeResumedAfter);
        }
        suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
        suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, timeResumedAfter);
        suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
        Map<String, Object> zoneInfoForZoneIdentifier = getZoneInfoForZoneIdentifierForSiteID(siteID);
        if (zoneInfoForZoneIdentifier != null && zoneInfoForZoneIdentifier.size() > 0) {
            for (Object zoneInfo : zoneInfoForZoneIdentifier.values()) {
                // A null zone ID makes isZoneExit report an exit whatever beacons remain, so every
                // inside zone that has been ranged gets didExitZone.
                exitZone((Map<String, Object>) zoneInfo, null, null);
            }
        }
    }

    /**
     * @hide
     */
    private boolean shouldSuspendZoneMonitoringInSiteID(String siteID) {
        // Only sites with suspension info that are explicitly unsuspended qualify. Example: period
        // 600 s and an all-site resume 300 s ago returns false. Otherwise a missing or passed
        // suspend-after date returns true, so fresh info from updateSiteInfosWithSites suspends a
        // site on its first beacon.
        Logger.Printer.debug(TAG, "shouldSuspendZoneMonitoringForZone");
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if (suspensionInfo == null) {
            return false;
        }

        boolean shouldSuspend = false;
        Boolean isSuspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        if (isSuspended != null && !isSuspended) {
            Long suspensionTime = (Long) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
            Date suspendAfter = (Date) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);

            Date resumedAt = readResumedAt();
            if (resumedAt != null && resumedAt.getTime() > System.currentTimeMillis() - suspensionTime * 1000) {
                return false;
            }

            if (suspendAfter == null) {
                shouldSuspend = true;
            } else if (System.currentTimeMillis() > suspendAfter.getTime()) {
                shouldSuspend = true;
            }
        }
        return shouldSuspend;
    }

    /**
     * @hide
     */
    private void setZoneInfo(Map<String, Object> zoneInfo, String zoneID,
                             String siteID) {
        // Blank site IDs yield a null map, and the info is then silently dropped.
        Map<String, Object> zoneInfoForZoneIdentifierForSiteID = getZoneInfoForZoneIdentifierForSiteID(siteID);
        if (zoneInfoForZoneIdentifierForSiteID != null) {
            zoneInfoForZoneIdentifierForSiteID.put(zoneID, zoneInfo);
        }
    }

    /**
     * @hide
     */
    private Map<String, Object> getZoneInfoForZoneIdentifierForSiteID(String siteID) {
        // Creates the per-site zone map on first use; a blank site ID returns null.
        if (StringUtils.isBlank(siteID)) {
            return null;
        }
        Map<String, Object> siteInfo = getSiteInfoForSiteID(siteID);
        Map<String, Object> zoneInfoForZoneIdentifier = (Map<String, Object>) siteInfo.get(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY);
        if (zoneInfoForZoneIdentifier == null) {
            zoneInfoForZoneIdentifier = new HashMap<String, Object>();
            siteInfo.put(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY, zoneInfoForZoneIdentifier);
        }
        return zoneInfoForZoneIdentifier;
    }

    /**
     * @hide
     */
    private Map<String, Object> getZoneInfoForZoneIdentifier(String zoneIdentifier, String siteID) {
        if (StringUtils.isBlank(siteID)) {
            return null;
        }
        if (StringUtils.isBlank(zoneIdentifier)) {
            return null;
        }
        Map<String, Object> zoneInfo = null;
        // Null means either a blank ID or a zone never seen in this site.
        Map<String, Object> zoneInfoForZoneIdentifierForSiteID = getZoneInfoForZoneIdentifierForSiteID(siteID);
        if (zoneInfoForZoneIdentifierForSiteID != null) {
            zoneInfo = (Map<String, Object>) zoneInfoForZoneIdentifierForSiteID.get(zoneIdentifier);
        } else {
            zoneInfo = null;
        }
        return zoneInfo;
    }

    /**
     * @hide
     */
    private Map<String, Integer> getDwellTimeForZoneIdentifierForSiteID(String siteID) {
        // Lazily creates the per-site dwell map keyed by zone key.
        if (StringUtils.isBlank(siteID)) {
            return null;
        }
        Map<String, Object> siteInfo = getSiteInfoForSiteID(siteID);
        Map<String, Integer> dwellTimeForZoneIdentifier = (Map<String, Integer>) siteInfo.get(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY);
        if (dwellTimeForZoneIdentifier == null) {
            dwellTimeForZoneIdentifier = new HashMap<String, Integer>();
            siteInfo.put(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY, dwellTimeForZoneIdentifier);
        }
        return dwellTimeForZoneIdentifier;
    }

    /**
     * @hide
     */
    private Integer getDwellTimeForZoneIdentifier(String zoneIdentifier, String siteID) {
        if (StringUtils.isBlank(siteID)) {
            return null;
        }
        if (StringUtils.isBlank(zoneIdentifier)) {
            return null;
        }
        // Null when no dwell time was configured under this identifier.
        return getDwellTimeForZoneIdentifierForSiteID(siteID).get(zoneIdentifier);
    }

    /**
     * @hide
     */
    private void setDwellTime(Integer dwellTime, String zoneIdentifierKey, String siteID) {
        getDwellTimeForZoneIdentifierForSiteID(siteID).put(zoneIdentifierKey, dwellTime);
    }

    /**
     * @hide
     */
    private Map<String, Object> getSuspensionInfoForSiteID(String siteID) {
        // Unlike the other per-site getters, this never creates the entry, so a null result means
        // suspension is not configured.
        if (StringUtils.isBlank(siteID)) {
            return null;
        }
        Map<String, Object> siteInfoForSiteID = getSiteInfoForSiteID(siteID);
        return (Map<String, Object>) siteInfoForSiteID.get(BC_SITE_INFO_SUSPENSION_INFO_KEY);
    }

    /**
     * @hide
     */
    private Map<String, Object> getSiteInfoForSiteID(String siteID) {
        // Unknown IDs get an empty map that is stored immediately. Any lookup therefore adds the
        // site to mSiteInfoForSiteID, and with it to the loops over its keys.
        Map<String, Object> siteInfo = (Map<String, Object>) mSiteInfoForSiteID.get(siteID);
        if (siteInfo == null) {
            siteInfo = new HashMap<String, Object>();
            mSiteInfoForSiteID.put(siteID, siteInfo);
        }
        return siteInfo;
    }

    /**
     * @hide
     */
    private void setSuspensionInfo(Map<String, Object> suspensionInfo, String siteID) {
        // Replaces the site's whole suspension info map; blank IDs and null maps are ignored.
        if (StringUtils.isBlank(siteID) || suspensionInfo == null) {
            return;
        }

        Map<String, Object> siteInfoForSiteID = getSiteInfoForSiteID(siteID);
        siteInfoForSiteID.put(BC_SITE_INFO_SUSPENSION_INFO_KEY, suspensionInfo);
    }

    /**
     * @hide
     */
    private void removeSuspensionInfoForSiteID(String siteID) {
        if (StringUtils.isBlank(siteID)) {
            return;
        }
        // Removing the entry makes every suspension check treat the site as unsuspended.
        getSiteInfoForSiteID(siteID).remove(BC_SITE_INFO_SUSPENSION_INFO_KEY);
    }

    /**
     * @hide
     */
    private void cacheBeaconForZoneIdentifier(BCBeacon beacon, String zoneIdentifier) {
        // Adds each beacon to a zone's list only once, as judged by contains and the beacon's
        // equals.
        synchronized (beaconsLock) {
            BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;
            List<BCBeaconInternal> list = mBeaconsForZoneIndentifier.get(zoneIdentifier);
            if (list == null) {
                list = new ArrayList<BCBeaconInternal>();
                mBeaconsForZoneIndentifier.put(zoneIdentifier, list);
            }
            if (list != null) {
                if (!list.contains(beaconInternal)) {
                    list.add(beaconInternal);
                }
            }
        }
    }

    /**
     * @hide
     */
    private void checkExitZone(List<String> exitBeaconSerialNumbers) {
        // Every zone of every known site goes through exitZone with the reported serials; exitZone
        // ignores zones that are not inside.
        Logger.Printer.debug(TAG, "checkExitZone %d", exitBeaconSerialNumbers.size());
        synchronized (mSharedObjectLock) {
            Date now = new Date();

            for (String siteID : mSiteInfoForSiteID.keySet()) {
                Map<String, Object> zoneInfoForZoneIdentifier = getZoneInfoForZoneIdentifierForSiteID(siteID);
                if (zoneInfoForZoneIdentifier == null) {
                    continue;
                }
                Set<String> zoneIdentifierKeys = zoneInfoForZoneIdentifier.keySet();
                for (String zoneID : zoneIdentifierKeys) {
                    Map<String, Object> zoneInfo = (Map<String, Object>) zoneInfoForZoneIdentifier.get(zoneID);
                    exitZone(zoneInfo, zoneID, exitBeaconSerialNumbers);
                }
            }
        }
    }

    /**
     * @hide
     */
    private void exitZone(Map<String, Object> zoneInfo, String zoneID, List<String> exitBeaconSerialNumbers) {
        // Only zones that are inside and have been ranged at least once can exit. On exit the
        // dwell flag is reset so that dwell can fire after a later entry. The in-zone flag is not
        // touched here.
        if (zoneInfo == null) {
            return;
        }
        BCZone zone = (BCZone) zoneInfo.get(BC_ZONE_INFO_OBJECT_KEY);
        if (zone == null) {
            return;
        }
        if (zone.getZoneState().getValue() != BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue()) {
            return;
        }
        if (zone.getLastRangedBeaconsInZoneAt() == null) {
            return;
        }
        if (isZoneExit(zoneID, exitBeaconSerialNumbers)) {
            Logger.Printer.debug(TAG, "exit zone %d", zoneInfo.get(BC_ZONE_INFO_ZONE_IDENTIFIER_KEY));
            if (mCallback != null && mCallback.get() != null) {
                mCallback.get().didExitZone(zone);
            }
            zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_OUTSIDE);
            zone.setExitedZoneAt(new Date());
            zoneInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
        }
    }

    /**
     * @hide
     */
    private boolean isZoneExit(String zoneID, List<String> exitBeaconSerialNumbers) {
        // A null zone ID forces an exit. Otherwise cached beacons whose serials were reported are
        // removed, and the zone exits once none remain. Example: cache A and B, report [A], B
        // remains so false; report [B], empty so true. A missing or already empty list returns
        // false, and beacons with null serials are never removed.
        if (zoneID == null) {
            return true;
        }

        synchronized (beaconsLock) {
            List<BCBeaconInternal> beaconsRangedForZone = mBeaconsForZoneIndentifier.get(zoneID);
            if (beaconsRangedForZone == null) {
                return false;
            }
            if (beaconsRangedForZone.isEmpty()) {
                return false;
            }

            Iterator<BCBeaconInternal> iterator = beaconsRangedForZone.iterator();
            while (iterator.hasNext()) {
                BCBeaconInternal beacon = iterator.next();
                String serialNumber = beacon.getSerialNumber();
                if (serialNumber == null) {
                    continue;
                }
                if (exitBeaconSerialNumbers.contains(serialNumber)) {
                    iterator.remove();
                }
            }

            return beaconsRangedForZone.isEmpty();
        }
    }

    private void startMonitoringZoneExit() {
        // Registered under the same unique name used for the service callback.
        ServiceLocator.getInstance().getExitMonitor().addListener(getUniqueName(), mExitMonitorCallback);
    }

    private void monitorZoneIdentifierKeys() {
        // Removing first keeps repeated initialization from stacking triggers with the same ID.
        // The filter matches categories carrying any of the monitored custom value keys.
        this.mEventManager.removeMonitoredEvent(ZONE_MONITOR_IDENTIFIER);
        IBCEventFilter filter = BCEventFilter.filterByCategoriesWithCustomValueKeys(this.mZoneIdentifierKeys);

        BCTrigger trigger = new BCTrigger(ZONE_MONITOR_IDENTIFIER, Arrays.asList(filter));
        // Integer.MAX_VALUE repeats keep the trigger firing for every matching event.
        trigger.setRepeatCount(Integer.MAX_VALUE);
        mEventManager.monitorEventWithTrigger(trigger, mEventManagerCallback);
    }

}
