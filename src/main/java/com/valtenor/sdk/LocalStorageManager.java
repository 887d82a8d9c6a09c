/*
 * Stores beacons, sites, beacon visits, events, event summaries, visit statuses and sync cache
 * timestamps in a local SQLite database, and reads them back into the SDK's model objects. The
 * public data methods get a database from openReadableDatabase or openWritableDatabase. Those
 * return null while the local-storage setting is off or no helper can be obtained, and the caller
 * then does nothing or returns null or an empty collection. Most public methods do their work in
 * one transaction, so multi-table writes commit or roll back together; the purge methods use two.
 * Private query helpers read cursor columns by position using the static column arrays, and the
 * to-values helpers build the matching ContentValues.
 */
package com.valtenor.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The only state held here is the enabled flag and the lazily obtained helper. Every row lives in
 * the database, so an instance caches no data between calls.
 */
class LocalStorageManager implements SdkConfig.ConfigListener {
    /**
     * Log tag passed to Logger.Printer.debug for the lock-recovery and purge messages.
     */
    private static final String TAG = "BCLocalStorageManager";

    /**
     * Starts from the app setting when the instance is built, and onConfigChanged later replaces
     * it with a new Boolean. Being volatile, the replacement is visible to other threads that call
     * isEnabled.
     */
    private volatile Boolean enabled = ServiceLocator.getInstance().getAppSettings().isUseLocalStorage();

    /**
     * Locks on whichever Boolean object the field holds at that moment, then unboxes it. Both open
     * methods check it first, so a disabled store returns before the helper is touched.
     */
    public boolean isEnabled() {
        synchronized (this.enabled) {
            return enabled.booleanValue();
        }
    }

    /**
     * Fetched lazily from DatabaseHelper.getInstance() by the open methods, and only once the
     * service context exists. openWritableDatabase replaces it with a fresh instance after a lock
     * error.
     */
    private DatabaseHelper dbHelper;

    /**
     * Returns null in three cases: storage is disabled, no service context exists yet so no helper
     * was fetched, or the database is locked. On a lock error it closes the helper and calls
     * DatabaseHelper.invalidate() without retrying, so the read caller gets null and returns null
     * or an empty list.
     */
    private SQLiteDatabase openReadableDatabase() {
        if (!isEnabled()) {
            return null;
        }
        // Until a service context exists, dbHelper stays null here and both open methods fall
        // through to return null.
        if (dbHelper == null && ValteNorSDKService.getServiceContext() != null) {
            dbHelper = DatabaseHelper.getInstance();
        }
        if (dbHelper != null) {
            try {
                return dbHelper.getReadableDatabase();
            }
            catch (SQLiteDatabaseLockedException exc) {
                dbHelper.close();
                DatabaseHelper.invalidate();
            }
        }
        return null;
    }

    /**
     * Same gating as openReadableDatabase. On SQLiteDatabaseLockedException it closes and
     * invalidates the helper, fetches a new instance and tries once more. A second lock error from
     * that retry is not caught and reaches the caller before its transaction has begun.
     */
    private SQLiteDatabase openWritableDatabase() {
        if (!isEnabled()) {
            return null;
        }
        if (dbHelper == null && ValteNorSDKService.getServiceContext() != null) {
            dbHelper = DatabaseHelper.getInstance();
        }
        if (dbHelper != null) {
            try {
                return dbHelper.getWritableDatabase();
            }
            catch (SQLiteDatabaseLockedException exc) {
                dbHelper.close();
                DatabaseHelper.invalidate();
                // dbHelper is reassigned before the retry, so this call and later calls both use
                // the replacement instead of the closed helper.
                dbHelper = DatabaseHelper.getInstance();
                Logger.Printer.debug(TAG, "reopen sqlite db.");
                return dbHelper.getWritableDatabase();
            }
        }
        return null;
    }

    /**
     * Registering as a listener lets onConfigChanged keep enabled current for the life of this
     * instance. The starting value already comes from the field initializer.
     */
    public LocalStorageManager() {
        // listen for changes in config for this class.
        ServiceLocator.getInstance().getAppSettings().addListener(this);
    }

    /**
     * Replaces a stored beacon by deleting its rows and inserting the given object inside one
     * transaction. If insertBeacon throws, setTransactionSuccessful is skipped and endTransaction
     * rolls back the deletes as well, so the previous copy is kept.
     */
    public void saveBeacon(BCBeaconInternal beacon, String siteId) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        db.beginTransaction();
        try {
            // Deleting first stops the beacon row, its categories and its link rows from being
            // duplicated when a beacon with the same beaconID is saved again.
            deleteBeaconRows(beacon, db);

            // insert the beacon
            insertBeacon(beacon, db);

            db.setTransactionSuccessful();

        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the beacon row, its custom-value links, and its categories together with their
     * category custom values. Only beacon.getBeaconID() is used from the passed object.
     */
    public void deleteBeacon(BCBeaconInternal beacon) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        db.beginTransaction();
        try {
            deleteBeaconRows(beacon, db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Searches by iBeaconKey and skips rows whose stored syncStatus equals the unauthorized value.
     * Under SQL null rules, a row whose syncStatus is NULL also fails the `not syncStatus = ?`
     * test. Only the first match is returned. Null comes back when storage is off, when nothing
     * matches, or when queryBeacon caught an error.
     */
    public BCBeaconInternal getBeaconByIBeaconKey(String iBeaconKey) {
        SQLiteDatabase db = openReadableDatabase();
        if (null == db) {
            return null;
        }

        BCBeaconInternal beacon = null;

        // The transaction covers the beacon query and the nested category and custom-value queries
        // that queryBeacon runs, so all of them read one consistent state.
        db.beginTransaction();
        try {
            // query beacon
            beacon = this.queryBeacon(
                "iBeaconKey = ? and not syncStatus = ?",
                new String[] {
                    iBeaconKey,
                    String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())
                },
                db
            );

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return beacon;
    }

    /**
     * Same rules as getBeaconByIBeaconKey, keyed on bluetoothAddress.
     */
    public BCBeaconInternal getBeaconByBluetoothAddress(String bluetoothAddress) {
        SQLiteDatabase db = openReadableDatabase();
        if (null == db) {
            return null;
        }

        BCBeaconInternal beacon = null;
        db.beginTransaction();
        try {
            beacon = this.queryBeacon("bluetoothAddress = ? and not syncStatus = ?",
                    new String[] { bluetoothAddress, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return beacon;
    }

    /**
     * Same rules again, keyed on the eddystoneUID column. insertBeacon fills that column only when
     * the beacon carries an Eddystone UID.
     */
    public BCBeaconInternal getBeaconByEddystoneUID(String eddystoneUid) {
        SQLiteDatabase db = openReadableDatabase();
        if (null == db) {
            return null;
        }

        BCBeaconInternal beacon = null;
        db.beginTransaction();
        try {
            beacon = this.queryBeacon("eddystoneUID = ? and not syncStatus = ?",
                    new String[] { eddystoneUid,
                    String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return beacon;
    }

    /**
     * Inserts or updates a single visit by beaconVisitID through upsertVisit. The visit's beganAt
     * must be set, because visitToValues dereferences it.
     */
    public void saveVisit(BCBeaconVisit visit) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        db.beginTransaction();
        try {
            this.upsertVisit(visit, db);

            db.setTransactionSuccessful();

        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts a batch in one transaction, so an exception on any visit rolls back the whole batch.
     * The list must not be null, since the for-each loop dereferences it.
     */
    public void saveVisits(List<BCBeaconVisit> visits) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }
        db.beginTransaction();
        try {
            for (BCBeaconVisit visit : visits) {
                this.upsertVisit(visit, db);
            }
            db.setTransactionSuccessful();

        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Runs two separately committed passes: an age pass and, when maxAllowed > 0, a size cap. Both
     * delete only visits that have ended and been posted, so open or never-posted visits are never
     * removed here. Times are compared as epoch milliseconds, the form visitToValues stores. A
     * maxAllowed of zero or less skips the cap.
     */
    public void purgeVisits(Date start, int maxAllowed) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        // delete the visits before the start date.
        db.beginTransaction();
        try {
            // The age pass also requires lastPostedAt >= endedAt. Example with start = 1000: a
            // visit with beganAt 900, endedAt 950 and lastPostedAt 960 is deleted, while one with
            // lastPostedAt 940 stays.
            db.delete("BCBeaconVisit",
                "beganAt < ? and endedAt is not null and lastPostedAt is not null " +
                "and lastPostedAt >= endedAt", new String[]{ String.valueOf(start.getTime())});

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        // delete if the number of visits is greater than max allowed
        // Note: only delete the visits that have been synched
        if (maxAllowed > 0) {
            // The cap counts only visits whose lastPostedAt is strictly later than endedAt.
            // Example: 130 such visits with maxAllowed 100 give a limit of 30, so the 30 with the
            // earliest beganAt go and 100 remain. With 90 such visits nothing is deleted.
            db.beginTransaction();
            try {
                int count = countRows("BCBeaconVisit", "endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt", db);
                if (count > maxAllowed) {
                    int limit = count - maxAllowed;

                    // The limit is formatted into the SQL as an integer rather than bound. The
                    // subquery selects the oldest qualifying beaconVisitIDs, and the outer delete
                    // removes rows by those IDs.
                    int deleted = db.delete("BCBeaconVisit", String.format("beaconVisitID in (select beaconVisitID from " +
                            "BCBeaconVisit where endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt" +
                            " order by beganAt asc limit %d)", limit), null);
                    Logger.Printer.debug(TAG, "BCBeaconVisit deleted %d rows", deleted);

                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Passes the caller's selection and arguments unchanged to the BCBeaconVisit query, so a null
     * selection returns every visit. Returns an empty list when storage is off or unavailable.
     */
    public List<BCBeaconVisit> getVisits(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (null == db) {
            return new ArrayList<>();
        }

        List<BCBeaconVisit> visits;
        db.beginTransaction();
        try {
            visits = this.queryVisits(selection, selectionArgs , db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return visits;
    }

    /**
     * Replaces the site and its custom-value links. Custom values that only the previous copy
     * carried are not deleted from BCCustomValue.
     */
    public void saveSite(BCSiteInternal site) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        db.beginTransaction();
        try {
            // Deleting before inserting makes the save a full replace keyed by siteID. Because
            // both steps share one transaction, a failure in insertSite restores the previous row
            // and links.
            deleteSite(site, db);

            insertSite(site, db);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Filters out unauthorized sites the same way the beacon lookups do. querySite returns the
     * first match with its status set to restored, or null when nothing matches or any exception
     * occurs while reading.
     */
    public BCSiteInternal getSiteById(String siteId) {
        SQLiteDatabase db = openReadableDatabase();
        if (null == db) {
            return null;
        }

        BCSiteInternal site = null;
        db.beginTransaction();
        try {
            site = this.querySite(
                "siteID = ? and not syncStatus = ?",
                new String[] {
                    siteId,
                    String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())
                },
                db
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return site;
    }

    /**
     * Writes one BCCacheState row per map entry, each tagged with cacheType. Only cacheType 0 to 3
     * is accepted; a null map or an out-of-range type returns without writing, though the database
     * is already open by then. db.replace inserts the row, or deletes a row it conflicts with on a
     * unique constraint and inserts the new one, so columns left out for null timestamps do not
     * keep older values.
     */
    public void saveCacheStates(
        final Map<String, BeaconTimestamps> cacheStates, int cacheType) {

        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        if(null == cacheStates || cacheType > 3 || cacheType < 0) {
            return;
        }

        db.beginTransaction();
        try {
            for (String cacheTypeKey : cacheStates.keySet()) {
                BeaconTimestamps beaconTimestamps = cacheStates.get(cacheTypeKey);
                // cacheStateToValues dereferences the BeaconTimestamps, so a null value in the map
                // throws and rolls back every row written in this call.
                ContentValues values = cacheStateToValues(cacheTypeKey, beaconTimestamps);
                values.put("cacheType", cacheType);

                db.replace("BCCacheState", null, values);
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Reads all rows of one cacheType into a map keyed by cacheTypeKey. The range check runs
     * before the database is opened, and rows with a null key are dropped. If two rows share a
     * key, the one read later overwrites the earlier in the HashMap. The map is empty when storage
     * is off, the type is out of range, or nothing matches.
     */
    public Map<String, BeaconTimestamps> getCacheStates(int cacheType) {
        Map<String, BeaconTimestamps> cacheStates = new HashMap<String, BeaconTimestamps>();

        if(cacheType > 3 || cacheType < 0) {
            return cacheStates;
        }

        SQLiteDatabase db = openReadableDatabase();

        if (null == db) {
            return cacheStates;
        }

        db.beginTransaction();
        try {
            Cursor cursor = db.query(
                "BCCacheState",
                cacheStateColumns,
                "cacheType = ?",
                new String[]{String.valueOf(cacheType)},
                null, null, null);

            if (cursor != null) {
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs and the map stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    BeaconTimestamps beaconTimestamps = new BeaconTimestamps();

                    String cacheTypeKey = readCacheState(beaconTimestamps, cursor);
                    if (cacheTypeKey != null) {
                        cacheStates.put(cacheTypeKey, beaconTimestamps);
                    }

                    cursor.moveToNext();
                }
                cursor.close();

                db.setTransactionSuccessful();
            }
        }
        finally {
            db.endTransaction();
        }
        return cacheStates;
    }

    /**
     * Deletes every row of one cache type and ignores types outside 0 to 3. Unlike
     * clearCacheStates, rows of other cache types are kept.
     */
    public void deleteCacheStates(int cacheType) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        if(cacheType > 3 || cacheType < 0) {
            return;
        }

        db.beginTransaction();
        try {
            db.delete("BCCacheState", " cacheType = ?", new String[] { String.valueOf(cacheType) });

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    // Clear all cache states
    public void clearCacheStates() {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        db.beginTransaction();
        try {
            // A null where clause deletes every BCCacheState row, whatever its cacheType.
            db.delete("BCCacheState", null, null);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Ignores a null event or one with a blank eventID, because eventID is the key upsertEvent
     * matches on.
     */
    public void saveEvent(BCEvent event) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }
        if(event == null || StringUtils.isBlank(event.getEventID())) {
            return;
        }

        db.beginTransaction();
        try {
            this.upsertEvent(event, db);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Batch form without the null-or-blank eventID check that saveEvent applies. The list must not
     * be null, and an exception on any event rolls back the entire batch.
     */
    public void saveEvents(List<BCEvent> events) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }
        db.beginTransaction();
        try {
            for (BCEvent event : events) {
                this.upsertEvent(event, db);
            }
            db.setTransactionSuccessful();

        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * First deletes posted, ended events that began before start. Then, if maxAllowed > 0, it runs
     * a second pass that keeps at most maxAllowed posted, ended events.
     */
    public void purgeEvents(Date start, int maxAllowed) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        // delete the events before the start date.
        db.beginTransaction();
        try {
            // Unlike the visit age pass, lastPostedAt is not compared with endedAt: any ended,
            // posted event that began before start is deleted. Example: start = 5000 removes such
            // an event with beganAt 4999 but keeps one with beganAt 5000.
            db.delete("BCEvent",
                "beganAt < ? and endedAt is not null and lastPostedAt is not null",
                new String[]{ String.valueOf(start.getTime())});

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        // delete if the number of events is greater than max allowed
        // Note: only delete the events that have been synced.
        if (maxAllowed > 0) {

            db.beginTransaction();
            try {
                // The count and the delete subquery use the same filter, so count - maxAllowed is
                // exactly the number of qualifying rows over the cap. For example, 250 rows with a
                // cap of 200 remove 50.
                int count = countRows("BCEvent",
                    "endedAt is not null and lastPostedAt is not null",
                    db);

                if (count > maxAllowed) {
                    // As in purgeVisits, the count - maxAllowed posted events with the earliest
                    // beganAt are removed.
                    int deleted = db.delete("BCEvent",
                            "rowid in (select rowid from BCEvent where endedAt is not null and lastPostedAt is not null" +
                                    " order by beganAt asc limit ?)",
                            new String[]{ String.valueOf(count - maxAllowed) });
                    Logger.Printer.debug(TAG, "BCEvent deleted %d rows", deleted);
                }

                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Same pass-through query as getVisits, but on BCEvent; returns an empty list when storage is
     * off.
     */
    public List<BCEvent> getEvents(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (null == db) {
            return new ArrayList<>();
        }

        List<BCEvent> events;
        db.beginTransaction();
        try {
            events = this.queryEvents(selection, selectionArgs , db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return events;
    }

    /**
     * Skips a null summary or one whose eventIdentifier is blank, since that is the column
     * upsertEventSummary keys on.
     */
    public void saveEventSummary(BCEventSummary eventSummary) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        if(eventSummary == null || StringUtils.isBlank(eventSummary.getEventIdentifier())) {
            return;
        }

        db.beginTransaction();
        try {
            this.upsertEventSummary(eventSummary, db);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Returns a summary only when exactly one row matches the caller's selection; zero or several
     * matches give null. A return inside try still goes through finally, so endTransaction runs
     * before the value leaves the method.
     */
    public BCEventSummary getEventSummary(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (null == db) {
            return null;
        }

        List<BCEventSummary> events;
        db.beginTransaction();
        try {
            events = this.queryEventSummaries(selection, selectionArgs , db);
            db.setTransactionSuccessful();

            if (events.size() == 1) {
                return events.get(0);
            }
        }
        finally {
            db.endTransaction();
        }

        return null;
    }

    /**
     * Keyed by serialNumber, and null or blank serial numbers are ignored. Any exception thrown by
     * endTransaction here is swallowed, so the caller gets no report of a failed commit.
     */
    public void saveVisitStatus(VisitStatus visitStatus) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }
        if(visitStatus == null || StringUtils.isBlank(visitStatus.getSerialNumber())) {
            return;
        }

        db.beginTransaction();
        try {
            this.upsertVisitStatus(visitStatus, db);

            db.setTransactionSuccessful();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception exc) {
                //ignore exceptions from ending transaction.
            }
        }
    }

    /**
     * Same pass-through query as getVisits, on BCVisitStatus; returns an empty list when storage
     * is off.
     */
    public List<VisitStatus> getVisitStatuses(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (null == db) {
            return new ArrayList<>();
        }

        List<VisitStatus> visitStatuses;
        db.beginTransaction();
        try {
            visitStatuses = this.queryVisitStatuses(selection, selectionArgs , db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return visitStatuses;
    }

    /**
     * Deletes every BCVisitStatus row in one transaction.
     */
    public void clearVisitStatuses() {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        db.beginTransaction();
        try {
            db.delete("BCVisitStatus", null, null);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Builds a beacon from the first row matching where, reading columns by their position in
     * beaconColumns, then loads its categories and custom values with more queries on the same db.
     * Any exception during this work is caught and becomes null, and finally closes the cursor on
     * every path. Nullable numeric columns are read only when present, so a missing value leaves
     * the object's default.
     */
    private BCBeaconInternal queryBeacon(String where, String[] args, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "BCBeacon",
                    beaconColumns,
                    where,
                    args,
                    null, null, null);

            // A false moveToFirst means no row matched. Returning here still runs the finally
            // block that closes the cursor.
            if (cursor == null
                    || !cursor.moveToFirst()) {
                return null;
            }

            BCBeaconInternal beacon = new BCBeaconInternal();

            beacon.setBeaconID(cursor.getString(0));
            beacon.setBluetoothAddress(cursor.getString(1));

            if (!cursor.isNull(3)) {
                beacon.setMajor(cursor.getInt(3));
            }
            if (!cursor.isNull(4)) {
                beacon.setMinor(cursor.getInt(4));
            }

            beacon.setProximityUUIDString(cursor.getString(5));
            beacon.setSiteID(cursor.getString(6));
            beacon.setSiteName(cursor.getString(7));
            beacon.setName(cursor.getString(8));
            beacon.setSerialNumber(cursor.getString(9));

            if (!cursor.isNull(10)) {
                beacon.setSyncedAt(new Date(cursor.getLong(10)));
            }

            if (!cursor.isNull(11)) {
                beacon.setMeasuredPowerAt1Meter(cursor.getInt(11));
            }

            // The status is set to restored on every row read. The stored syncStatus is not among
            // beaconColumns; it matters only to the unauthorized filter in the callers' where
            // clauses.
            beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

            // A map point is rebuilt only when mapID, mapPointX and mapPointY are all non-null.
            // This matches insertBeacon, which writes the three together.
            if (!cursor.isNull(12)
                    && !cursor.isNull(13)
                    && !cursor.isNull(14)) {
                BCPoint point = new BCPoint();
                point.setX(cursor.getDouble(13));
                point.setY(cursor.getDouble(14));

                BCMapPoint mapPoint = new BCMapPoint();
                mapPoint.setMapID(cursor.getString(12));
                mapPoint.setPoint(point);
                beacon.setMapPoint(mapPoint);
            }

            // Network access needs both the ownership ID and the role-ID string. If the role
            // string does not parse, no network access is set at all, and its begin and end dates
            // are dropped with it.
            if (!cursor.isNull(15) && !cursor.isNull(16)) {
                BCNetworkAccess networkAccess = new BCNetworkAccess();

                BCNetworkAccessOwnerShip networkAccessOwnerShip = new BCNetworkAccessOwnerShip();
                networkAccessOwnerShip.setId(cursor.getInt(15));
                networkAccess.setOwnership(networkAccessOwnerShip);

                String roleIdsStr = cursor.getString(16);
                BCNetworkAccessRole[] networkAccessRoles = parseNetworkAccessRoles(roleIdsStr);
                if (networkAccessRoles != null) {
                    networkAccess.setPermittedRoles(networkAccessRoles);

                    if (!cursor.isNull(17)) {
                        networkAccess.setBeginsAt(new Date(cursor.getLong(17)));
                    }

                    if (!cursor.isNull(18)) {
                        networkAccess.setEndsAt(new Date(cursor.getLong(18)));
                    }

                    beacon.setNetworkAccess(networkAccess);
                }
            }

            // An Eddystone object is created when either the UID or the URL is stored, and only
            // the fields that are present get set.
            if (!cursor.isNull(19) || !cursor.isNull(20)) {
                BCEddystone eddystone = new BCEddystone();

                if (!cursor.isNull(19)) {
                    eddystone.setUid(cursor.getString(19));
                }

                if (!cursor.isNull(20)) {
                    eddystone.setURL(cursor.getString(20));
                }

                beacon.setEddystone(eddystone);
            }

            beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

            // The category and custom-value helpers return a list even when there are no rows or
            // no cursor, so these array conversions always have a list to work on.
            List<BCCategory> categories = queryCategories(beacon.getBeaconID(), db);
            beacon.setCategories(categories.toArray(new BCCategory[categories.size()]));

            List<BCCustomValue> customValues = queryBeaconCustomValues(beacon.getBeaconID(), db);
            beacon.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));

            return beacon;
        } catch (Exception exc) {
            //do nothing exception caught
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reverses convertNetworkAccessRolesToStr; for example "3,7" yields two roles with IDs 3 and
     * 7. If any piece is not an integer the result is null. An empty string splits into one empty
     * piece, which fails Integer.valueOf and also gives null, so a beacon saved with an empty role
     * array comes back without network access.
     */
    private BCNetworkAccessRole[] parseNetworkAccessRoles(String roleIdsJoinedWithComma) {
        String[] roleIdsStr = roleIdsJoinedWithComma.split(",");
        if (roleIdsStr.length <= 0) {
            return null;
        }

        BCNetworkAccessRole[] rets = new BCNetworkAccessRole[roleIdsStr.length];

        int j = 0;
        for (String roleIdStr : roleIdsStr) {
            BCNetworkAccessRole networkAccessRole = new BCNetworkAccessRole();

            try {
                networkAccessRole.setId(Integer.valueOf(roleIdStr));
                rets[j++] = networkAccessRole;
            } catch (NumberFormatException e) {
                Logger.Printer.debug(TAG, e.toString());
                return null;
            }

        }
        return rets;
    }

    /**
     * Collects every matching row through readVisit. A null cursor gives null rather than an empty
     * list, while a cursor with no rows gives an empty list. upsertVisit calls size() on whatever
     * comes back.
     */
    private List<BCBeaconVisit> queryVisits(String where, String[] args, SQLiteDatabase db) {
        List<BCBeaconVisit> beaconVisits = new ArrayList<BCBeaconVisit>();

        Cursor cursor = db.query(
            "BCBeaconVisit",
            beaconVisitColumns,
            where,
            args,
            null, null, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BCBeaconVisit visit = readVisit(cursor);
            beaconVisits.add(visit);
            cursor.moveToNext();
        }

        cursor.close();
        return beaconVisits;
    }

    /**
     * Reads the first matching site row by position in siteColumns, then loads its custom values.
     * The access-type, maps and address columns hold JSON written by insertSite and are parsed
     * with the shared Gson instance; a null parse result leaves that field unset. Any exception, a
     * JSON syntax error included, is caught and null is returned, so one bad JSON column makes the
     * whole site unreadable.
     */
    private BCSiteInternal querySite(String where, String[] args, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "BCSite",
                    siteColumns,
                    where,
                    args,
                    null, null, null);

            if (cursor == null
                    || !cursor.moveToFirst()) {
                return null;
            }

            BCSiteInternal site = new BCSiteInternal();

            site.setBeaconCount(cursor.getInt(0));
            // createdAt
            if (!cursor.isNull(1)) {
                site.setCreatedAt(new Date(cursor.getLong(1)));
            }

            // modifiedAt
            if (!cursor.isNull(2)) {
                site.setModifiedAt(new Date(cursor.getLong(2)));
            }

            // cachedAt
            if (!cursor.isNull(3)) {
                site.setCachedAt(new Date(cursor.getLong(3)));
            }

            // siteID
            site.setSiteID(cursor.getString(4));

            // name
            if (!cursor.isNull(5)) {
                site.setName(cursor.getString(5));
            }

            // teamID
            if (!cursor.isNull(6)) {
                site.setTeamID(cursor.getString(6));
            }
            // notes
            if (!cursor.isNull(7)) {
                site.setNotes(cursor.getString(7));
            }

            // syncedAt
            if (!cursor.isNull(8)) {
                site.setSyncedAt(new Date(cursor.getLong(8)));
            }

            // siteAccessType
            if (!cursor.isNull(9)) {
                String siteAccessTypeInJson = cursor.getString(9);
                BCSiteAccessType siteAccessType = GsonProvider.getGson().fromJson(siteAccessTypeInJson, BCSiteAccessType.class);
                if (siteAccessType != null) {
                    site.setSiteAccessType(siteAccessType);
                }
            }

            // maps
            if (!cursor.isNull(10)) {
                String mapsInJson = cursor.getString(10);
                BCMap[] maps = GsonProvider.getGson().fromJson(mapsInJson, BCMap[].class);
                if (maps != null) {
                    site.setMaps(maps);
                }
            }

            // address
            if (!cursor.isNull(11)) {
                String addressInJson = cursor.getString(11);
                BCAddress address = GsonProvider.getGson().fromJson(addressInJson, BCAddress.class);
                if (address != null) {
                    site.setAddress(address);
                }
            }

            site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

            // Custom values are loaded through the BCCustomValueSite links only after the site row
            // has been parsed, keyed by the siteID just read.
            List<BCCustomValue> customValues = querySiteCustomValues(site.getSiteID(), db);
            site.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));

            return site;
        } catch (Exception exc) {
            //do nothing exception caught
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;

    }

    /**
     * Returns the beacon's category rows, each with the custom values reached through
     * BCCustomValueCategory. Columns are read by index in beaconCategoryColumns, so beaconID at
     * index 0 is not read. Each category starts its own nested query while the outer cursor is
     * still open.
     */
    private List<BCCategory> queryCategories(String beaconID, SQLiteDatabase db) {
        List<BCCategory> categories = new ArrayList<BCCategory>();

        Cursor cursor = db.query(
                "BCBeaconCategory",
                beaconCategoryColumns,
                "beaconID = ?",
                new String[] { beaconID },
                null, null, null);

        if (cursor == null) {
            return categories;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BCCategory category = new BCCategory();
            category.setCategoryID(cursor.getString(1));
            category.setName(cursor.getString(2));

            categories.add(category);

            // The category was added to the list before this call; the list holds the same object,
            // so setting its custom values afterwards is still reflected in the result.
            List<BCCustomValue> customValues = queryCategoryCustomValues(category.getCategoryID(), db);

            category.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));

            cursor.moveToNext();
        }

        cursor.close();

        return categories;
    }

    /**
     * Walks the beacon's link rows and resolves each customValueID with queryCustomValue. A link
     * whose value row no longer exists is skipped instead of adding null.
     */
    private List<BCCustomValue> queryBeaconCustomValues(String beaconID, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<BCCustomValue>();

        Cursor cursor = db.query(
                "BCCustomValueBeacon",
                customValueBeaconColumns,
                "beaconID = ?",
                new String[] { beaconID },
                null, null, null);

        if (cursor == null) {
            return customValues;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            BCCustomValue customValue = queryCustomValue(cursor.getString(0), db);
            if (customValue != null) {
                customValues.add(customValue);
            }

            cursor.moveToNext();
        }

        cursor.close();
        return customValues;
    }

    /**
     * Same link-table resolution as for beacons, going through BCCustomValueSite for a site.
     */
    private List<BCCustomValue> querySiteCustomValues(String siteId, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<BCCustomValue>();

        Cursor cursor = db.query(
                "BCCustomValueSite",
                customValueSiteColumns,
                "siteID = ?",
                new String[] { siteId },
                null, null, null);

        if (cursor == null) {
            return customValues;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            BCCustomValue customValue = queryCustomValue(cursor.getString(0), db);
            if (customValue != null) {
                customValues.add(customValue);
            }

            cursor.moveToNext();
        }

        cursor.close();
        return customValues;
    }

    /**
     * Same resolution for a category through BCCustomValueCategory. deleteCategories also uses it
     * to find which BCCustomValue rows to remove.
     */
    private List<BCCustomValue> queryCategoryCustomValues(String categoryID, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<BCCustomValue>();

        Cursor cursor = db.query(
                "BCCustomValueCategory",
                customValueCategoryColumns,
                "categoryID = ?",
                new String[] { categoryID },
                null, null, null);

        if (cursor == null) {
            return customValues;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            BCCustomValue customValue = queryCustomValue(cursor.getString(0), db);
            if (customValue != null) {
                customValues.add(customValue);
            }

            cursor.moveToNext();
        }

        cursor.close();
        return customValues;
    }

    /**
     * Returns the first BCCustomValue row with this ID. Null comes back when there is no such row
     * or reading fails, because exceptions are caught here so one bad value does not end the
     * caller's loop.
     */
    private BCCustomValue queryCustomValue(String customValueID, SQLiteDatabase db) {

        Cursor cursor = null;
        try {
            cursor = db.query(
                    "BCCustomValue",
                    customValueColumns,
                    "customValueID = ?",
                    new String[] { customValueID },
                    null, null, null);

            if (cursor == null
                    || !cursor.moveToFirst()) {
                return null;
            }

            BCCustomValue customValue = new BCCustomValue();

            customValue.setCustomValueID(cursor.getString(0));
            customValue.setKey(cursor.getString(1));
            customValue.setValue(cursor.getString(2));

            return customValue;
        } catch (Exception exc) {
            //do nothing catch exception
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same shape as queryVisits: null for a null cursor, otherwise a list built by readEvent that
     * may be empty.
     */
    private List<BCEvent> queryEvents(String where, String[] whereArgs, SQLiteDatabase db) {
        List<BCEvent> beaconEvents = new ArrayList<BCEvent>();

        Cursor cursor = db.query(
            "BCEvent",
            eventColumns,
            where,
            whereArgs,
            null, null, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BCEvent event = readEvent(cursor);
            beaconEvents.add(event);
            cursor.moveToNext();
        }

        cursor.close();
        return beaconEvents;
    }

    /**
     * Serves both getEventSummary and upsertEventSummary, and both call size() on the result.
     */
    private List<BCEventSummary> queryEventSummaries(String where, String[] whereArgs, SQLiteDatabase db) {
        List<BCEventSummary> eventSummaries = new ArrayList<BCEventSummary>();

        Cursor cursor = db.query(
            "BCEventSummary",
            eventSummaryColumns,
            where,
            whereArgs,
            null, null, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BCEventSummary event = readEventSummary(cursor);
            eventSummaries.add(event);
            cursor.moveToNext();
        }

        cursor.close();
        return eventSummaries;

    }

    /**
     * Same shape as queryVisits, building each entry with readVisitStatus; upsertVisitStatus calls
     * size() on the result.
     */
    private List<VisitStatus> queryVisitStatuses(String where, String[] whereArgs, SQLiteDatabase db) {
        List<VisitStatus> visitStatuses = new ArrayList<>();

        Cursor cursor = db.query(
            "BCVisitStatus", visitStatusColumns, where, whereArgs, null, null, null
        );

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VisitStatus visitStatus = readVisitStatus(cursor);
            visitStatuses.add(visitStatus);
            cursor.moveToNext();
        }

        cursor.close();
        return visitStatuses;
    }

    /**
     * Writes the BCBeacon row, then its categories and custom values. The callers delete the old
     * rows first, so these are plain inserts. Nullable values are put only when present, leaving
     * those columns at their defaults. Each beacon custom value is upserted into BCCustomValue and
     * then linked, so a value shared with another owner stays a single row holding the latest key
     * and value.
     */
    private void insertBeacon(BCBeaconInternal beacon, SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("beaconID", beacon.getBeaconID());

        values.put("bluetoothAddress", beacon.getBluetoothAddress());

        // iBeaconKey, bluetoothAddress and eddystoneUID are the three columns the public beacon
        // lookups search on.
        values.put("iBeaconKey", beacon.getIBeaconKey());

        values.put("major", beacon.getMajor());

        values.put("minor", beacon.getMinor());

        values.put("proximityUUIDString", beacon.getProximityUUIDString());

        values.put("siteID", beacon.getSiteID());

        values.put("siteName", beacon.getSiteName());

        values.put("name", beacon.getName());

        values.put("serialNumber", beacon.getSerialNumber());

        if (beacon.getSyncedAt() != null) {
            values.put("syncedAt", beacon.getSyncedAt().getTime());
        }

        if (beacon.getSyncStatus() != null) {
            values.put("syncStatus", beacon.getSyncStatus().getValue());
        }

        // measuredPowerAt1Meter
        if (beacon.getMeasuredPowerAt1Meter() != null) {
            // An explicit measuredPowerAt1Meter is used first; otherwise the value comes from the
            // beacon loudness, and when neither exists the column is left out.
            values.put("measuredPowerAt1Meter",
                       beacon.getMeasuredPowerAt1Meter());
        }
        else if (beacon.getBeaconLoudness() != null) {
            values.put("measuredPowerAt1Meter",
                    beacon.getBeaconLoudness().getMeasuredPowerAt1Meter());
        }

        // mapID, mapPointX, mapPointY
        if (beacon.getMapPoint() != null) {
            // getPoint() must be non-null whenever a map point exists, because X and Y are read
            // from it without a check.
            values.put("mapID", beacon.getMapPoint()
                    .getMapID());
            values.put("mapPointX", beacon.getMapPoint()
                    .getPoint().getX());
            values.put("mapPointY", beacon.getMapPoint()
                    .getPoint().getY());
        }

        // networkAccessOwnershipID, networkAccessPermittedRoleIDs,
        // networkAccessBeginsAt, networkAccessEndsAt
        if (beacon.getNetworkAccess() != null) {

            if (beacon.getNetworkAccess().getOwnerShip() != null) {
                values.put("networkAccessOwnershipID", beacon.getNetworkAccess()
                        .getOwnerShip().getId());
            }

            if (beacon.getNetworkAccess().getPermittedRoles() != null) {
                // Role IDs are flattened into a comma-joined string. queryBeacon restores network
                // access only when both this string and the ownership ID were stored.
                values.put("networkAccessPermittedRoleIDs", convertNetworkAccessRolesToStr(beacon.getNetworkAccess().getPermittedRoles()));
            }

            if (beacon.getNetworkAccess().getBeginsAt() != null) {
                values.put("networkAccessBeginsAt", beacon.getNetworkAccess()
                        .getBeginsAt().getTime());
            }

            if (beacon.getNetworkAccess().getEndsAt() != null) {
                values.put("networkAccessEndsAt", beacon.getNetworkAccess()
                        .getEndsAt().getTime());
            }
        }

        // eddystoneUID, eddystoneURL
        if (beacon.getEddystone() != null) {

            if (beacon.getEddystone().getUid() != null) {
                values.put("eddystoneUID", beacon.getEddystone().getUid());
            }
            if (beacon.getEddystone().getURL() != null) {
                values.put("eddystoneURL", beacon.getEddystone().getURL());
            }
        }

        // The beacon row is written before its children. SQLiteDatabase.insert reports failure
        // through its return value rather than by throwing, so a rejected beacon row does not stop
        // the category and custom-value inserts.
        db.insert("BCBeacon", null, values);

        if (beacon.getCategories() != null) {
            for (BCCategory category : beacon.getCategories()) {
                insertCategory(beacon.getBeaconID(), category, db);
            }
        }

        if (beacon.getCustomValues() != null) {
            for (BCCustomValue customValue : beacon.getCustomValues()) {
                insertCustomValue(customValue, db);
                linkBeaconCustomValue(beacon.getBeaconID(), customValue, db);
            }
        }
    }

    /**
     * Joins role IDs with commas and no spaces, the format parseNetworkAccessRoles splits on.
     * Example: roles 3, 7 and 12 give "3,7,12", and an empty array gives an empty string. A comma
     * goes before each ID once the builder is non-empty, which places commas only between IDs.
     */
    private String convertNetworkAccessRolesToStr(BCNetworkAccessRole[] roles) {
        StringBuilder roleIdsStr = new StringBuilder();
        for (BCNetworkAccessRole role : roles) {
            if (roleIdsStr.length() != 0) {
                roleIdsStr.append(',');
            }

            roleIdsStr.append(role.getId());
        }
        return roleIdsStr.toString();
    }

    /**
     * Stores the category under the beacon, then each of its custom values with a category link.
     * getCustomValues() is iterated without a null check, so it must return an array, possibly
     * empty.
     */
    private void insertCategory(String beaconID, BCCategory category, SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("categoryID", category.getCategoryID());
        values.put("name", category.getName());

        db.insert("BCBeaconCategory", null, values);

        for (BCCustomValue customValue : category.getCustomValues()) {
            insertCustomValue(customValue, db);

            linkCategoryCustomValue(category.getCategoryID(), customValue, db);
        }
    }

    /**
     * Acts as an upsert by ID: the existing row is deleted and a new one inserted. For a shared
     * customValueID, the owner saved last decides the key and value.
     */
    private void insertCustomValue(BCCustomValue customValue, SQLiteDatabase db) {
        db.delete("BCCustomValue", "customValueID = ?",
                  new String[] { customValue.getCustomValueID() });

        ContentValues values = new ContentValues();
        values.put("customValueID", customValue.getCustomValueID());
        values.put("key", customValue.getKey());
        values.put("value", customValue.getValue());

        db.insert("BCCustomValue", null, values);
    }

    /**
     * Adds one link row. deleteBeaconRows removes the beacon's links before a resave, which keeps
     * these rows from being duplicated.
     */
    private void linkBeaconCustomValue(String beaconID, BCCustomValue customValue, SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("customValueID", customValue.getCustomValueID());

        db.insert("BCCustomValueBeacon", null, values);
    }

    /**
     * deleteCategories clears category links by categoryID before a beacon is saved again, which
     * keeps these rows from piling up.
     */
    private void linkCategoryCustomValue(String categoryID, BCCustomValue customValue, SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("categoryID", categoryID);
        values.put("customValueID", customValue.getCustomValueID());

        db.insert("BCCustomValueCategory", null, values);
    }

    /**
     * Looks the visit up by beaconVisitID and updates it when exactly one row exists; no match, or
     * more than one, leads to an insert. The update writes every column from visitToValues,
     * explicit NULLs included, so clearing a date on the object also clears it in the row.
     */
    private void upsertVisit(BCBeaconVisit visit, SQLiteDatabase db) {

        ContentValues values = visitToValues(visit, db);

        List<BCBeaconVisit> visits = this.queryVisits(
                    "beaconVisitID = ?",
                    new String[] {
                            visit.getBeaconVisitID() },
                    db);

        if (visits.size() == 1) {
            //The visit is already in the database. Perform an update.
            db.update(
                    "BCBeaconVisit",
                    values,
                    "beaconVisitID = ?",
                    new String[] { visit.getBeaconVisitID() });

        }
        else {
            //The visit we're being asked to save isn't already in the
            //database. Perform an insert.
            db.insert("BCBeaconVisit", null, values);
        }
    }

    /**
     * Maps every visit field to its column, storing dates as epoch milliseconds. Optional dates
     * use putNull when absent, so an update overwrites earlier values instead of keeping them.
     * beganAt is dereferenced without a check and must be set.
     */
    private ContentValues visitToValues(BCBeaconVisit visit, SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("beaconVisitID", visit.getBeaconVisitID());
        values.put("SDKVersion", visit.getSDKVersion());
        values.put("firmwareVersion", visit.getFirmwareVersion());
        values.put("proximityUUIDString", visit.getProximityUUIDString());
        values.put("bluetoothAddress", visit.getBluetoothAddress());
        values.put("major", visit.getMajor());
        values.put("minor", visit.getMinor());
        values.put("serialNumber", visit.getSerialNumber());
        values.put("siteID", visit.getSiteID());
        values.put("deviceUUID", visit.getDeviceUUID());
        values.put("sessionUUID", visit.getSessionUUID());
        values.put("beganAt", visit.getBeganAt().getTime());
        values.put("rssiWhenVisitBegan", visit.getRSSIWhenVisitBegan());

        if (visit.getEndedAt() == null) {
            // endedAt is null
            values.putNull("endedAt");
        }
        else {
            values.put("endedAt", visit.getEndedAt().getTime());
        }

        values.put("rssiWhenVisitEnded", visit.getRSSIWhenVisitEnded());
        values.put("batteryLevel",
                   visit.getBatteryLevel());

        values.put("latitude",
                   visit.getLatitude());
        values.put("longitude",
                   visit.getLongitude());

        if (visit.getDeviceWasClosestAt() == null) {
            // deviceWasClosestAt is null
            values.putNull("deviceWasClosestAt");
        } else {
            values.put("deviceWasClosestAt", visit.getDeviceWasClosestAt().getTime());
        }

        values.put("cDist", visit.getCDist());

        values.put("rssiWhenDeviceWasClosest", visit.getRSSIWhenDeviceWasClosest());

        if (visit.getEnteredCProxAt() == null) {
            // enteredCProxAt is null
            values.putNull("enteredCProxAt");
        } else {
            values.put("enteredCProxAt", visit.getEnteredCProxAt().getTime());
        }

        values.put("rssiWhenCProxEntered", visit.getRSSIWhenCProxEntered());

        if (visit.getExitedCProxAt() == null) {
            // exitedCProxAt is null
            values.putNull("exitedCProxAt");
        }
        else {
            values.put("exitedCProxAt", visit.getExitedCProxAt().getTime());
        }

        values.put("rssiWhenCProxExited", visit.getRSSIWhenCProxExited());

        values.put("cProxID", visit.getCProxID());

        values.put("verificationStatusID", visit.getVerificationStatusID());

        if (visit.getLastRangedAt() != null) {
            values.put("lastRangedAt", visit.getLastRangedAt().getTime());
        }
        else {
            values.putNull("lastRangedAt");
        }

        if (visit.getLastPostedAt() == null) {
            // lastPostedAt is null
            values.putNull("lastPostedAt");
        }
        else {
            values.put("lastPostedAt", visit.getLastPostedAt().getTime());
        }

        // Stored as 1 or 0, and readVisit treats only 1 as true.
        values.put("beganInBackground", visit.getBeganInBackground() ? 1 : 0);
        values.put("endedInBackground", visit.getEndedInBackground() ? 1 : 0);

        values.put("version", visit.getVersion());

        values.put("beaconModeID", visit.getBeaconModeID());

        // readVisit turns this column back into a flag by comparing the stored integer with 1.
        values.put("currentlyVisiting", visit.isCurrentlyVisiting());

        return values;
    }

    /**
     * Removes the beacon's categories first, then its custom-value links, then the beacon row. The
     * BCCustomValue rows behind the beacon's own links stay in place, while those reached through
     * its categories are deleted by deleteCategories.
     */
    private void deleteBeaconRows (
        BCBeaconInternal beaconInternal, SQLiteDatabase db) {

        deleteCategories(beaconInternal.getBeaconID(), db);

        db.delete("BCCustomValueBeacon", " beaconID = ?",
                  new String[] { beaconInternal.getBeaconID() });

        db.delete("BCBeacon", "beaconID = ?", new String[] { beaconInternal.getBeaconID() });
    }

    /**
     * Finds the beacon's categories by reading them back, then deletes each category's custom
     * values and link rows, and the category rows last. The category rows must still exist when
     * this starts, because the lookup depends on them. A blank beaconID returns without deleting
     * anything.
     */
    private void deleteCategories(
        String beaconID, SQLiteDatabase db) {

        if(StringUtils.isBlank(beaconID)) {
            return;
        }

        //Delete this beacon's categories.
        List<BCCategory> categories = queryCategories(beaconID, db);

        for (BCCategory category : categories) {
            //Delete this beacon's categories' custom values.
            List<BCCustomValue> customValues = queryCategoryCustomValues(
                                                category.getCategoryID(), db);
            for (BCCustomValue customValue : customValues) {
                db.delete(
                        "BCCustomValue",
                        "customValueID = ?",
                        new String[] { customValue.getCustomValueID() });
            }

            db.delete("BCCustomValueCategory", "categoryID = ?", new String[] {
                    category.getCategoryID() });
        }

        db.delete("BCBeaconCategory", "beaconID = ?", new String[] { beaconID });
    }

    /**
     * Reads the visit at the cursor's current row in beaconVisitColumns order. Every nullable
     * numeric or date column is guarded with isNull, so missing values leave the visit's defaults.
     * The two background flags and currentlyVisiting are true only for the value 1.
     */
    private BCBeaconVisit readVisit(Cursor cursor) {
        BCBeaconVisit visit = new BCBeaconVisit();

        visit.setBeaconVisitID(cursor.getString(0));
        visit.setSDKVersion(cursor.getString(1));
        visit.setFirmwareVersion(cursor.getString(2));
        // proximityUUIDString
        visit.setProximityUUIDString(cursor.getString(3));
        // bluetoothAddress
        visit.setBluetoothAddress(cursor.getString(4));

        // major
        if (!cursor.isNull(5)) {
            visit.setMajor(cursor.getInt(5));
        }
        // minor
        if (!cursor.isNull(6)) {
            visit.setMinor(cursor.getInt(6));
        }

        visit.setSerialNumber(cursor.getString(7));
        visit.setSiteID(cursor.getString(8));
        visit.setDeviceUUID(cursor.getString(9));
        visit.setSessionUUID(cursor.getString(10));

        // beganAt
        if (!cursor.isNull(11)) {
            visit.setBeganAt(new Date(cursor.getLong(11)));
        }

        // rssiWhenVisitBegan
        if (!cursor.isNull(12)) {
            visit.setRSSIWhenVisitBegan(cursor.getInt(12));
        }

        // endedAt
        if (!cursor.isNull(13)) {
            visit.setEndedAt(new Date(cursor.getLong(13)));
        }

        // rssiWhenVisitEnded
        if (!cursor.isNull(14)) {
            visit.setRSSIWhenVisitEnded(cursor.getInt(14));
        }

        // batteryLevel
        if (!cursor.isNull(15)) {
            visit.setBatteryLevel(cursor.getInt(15));
        }

        // latitude
        if (!cursor.isNull(16)) {
            visit.setLatitude(cursor.getDouble(16));
        }

        // longitude
        if (!cursor.isNull(17)) {
            visit.setLongitude(cursor.getDouble(17));
        }

        // deviceWasClosestAt
        if (!cursor.isNull(18)) {
            visit.setDeviceWasClosestAt(new Date(cursor.getLong(18)));
        }

        // cDist
        if (!cursor.isNull(19)) {
            visit.setCDist(cursor.getDouble(19));
        }

        // rssiWhenDeviceWasClosest
        if (!cursor.isNull(20)) {
            visit.setRSSIWhenDeviceWasClosest(cursor.getInt(20));
        }

        // enteredCProxAt
        if (!cursor.isNull(21)) {
            visit.setEnteredCProxAt(new Date(cursor.getLong(21)));
        }

        // rssiWhenCProxEntered
        if (!cursor.isNull(22)) {
            visit.setRSSIWhenCProxEntered(cursor.getInt(22));
        }

        // exitedCProxAt
        if (!cursor.isNull(23)) {
            visit.setExitedCProxAt(new Date(cursor.getLong(23)));
        }

        // rssiWhenCProxExited
        if (!cursor.isNull(24)) {
            visit.setRSSIWhenCProxExited(cursor.getInt(24));
        }

        // cProxID
        if (!cursor.isNull(25)) {
            visit.setCProxID(cursor.getInt(25));
        }

        // verificationStatusID
        if (!cursor.isNull(26)) {
            visit.setVerificationStatusID(cursor.getInt(26));
        }

        // lastRangedAt
        if (!cursor.isNull(27)) {
            visit.setLastRangedAt(new Date(cursor.getLong(27)));
        }

        //lastPostedAt
        if (!cursor.isNull(28)) {
            visit.setLastPostedAt(new Date(cursor.getLong(28)));
        }

        //beganInBackground
        if (!cursor.isNull(29)) {
            visit.setBeganInBackground(cursor.getInt(29) == 1);
        }

        //endedInBackground
        if (!cursor.isNull(30)) {
            visit.setEndedInBackground(cursor.getInt(30) == 1);
        }

        visit.setVersion(cursor.getString(31));

        if (!cursor.isNull(32)) {
            visit.setBeaconModeID(cursor.getInt(32));
        }

        if (!cursor.isNull(33)) {
            visit.setIsCurrentlyVisiting(cursor.getInt(33) == 1);
        }

        return visit;
    }

    /**
     * Deletes the site row and its custom-value links in one transaction. The BCCustomValue rows
     * those links pointed to are not deleted.
     */
    public void removeSite(BCSiteInternal site) {
        SQLiteDatabase db = openWritableDatabase();
        if (null == db) {
            return;
        }

        db.beginTransaction();
        try {
            deleteSite(site, db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Links are deleted before the site row. Only site.getSiteID() is used from the passed object.
     */
    private void deleteSite(BCSiteInternal site, SQLiteDatabase db) {
        db.delete("BCCustomValueSite", " siteID = ?", new String[] { site.getSiteID() });
        db.delete("BCSite", "siteID = ?", new String[] { site.getSiteID() });
    }

    /**
     * Writes the site with its access type, maps and address serialized as JSON and its dates as
     * epoch milliseconds. An empty maps array is not stored, so it reads back as unset rather than
     * empty. getCustomValues() is iterated without a null check and must be non-null; each value
     * is upserted and then linked to the site.
     */
    private void insertSite(BCSiteInternal site, SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("beaconCount", site.getBeaconCount());

        if (site.getCreatedAt() != null) {
            values.put("createdAt", site.getCreatedAt().getTime());
        }

        if (site.getModifiedAt() != null) {
            values.put("modifiedAt", site.getModifiedAt().getTime());
        }

        if (site.getCachedAt() != null) {
            values.put("cachedAt", site.getCachedAt().getTime());
        }

        values.put("siteID", site.getSiteID());
        values.put("name", site.getName());

        if (site.getTeamID() != null) {
            values.put("teamID", site.getTeamID());
        }

        if (site.getNotes() != null) {
            values.put("notes", site.getNotes());
        }

        if (site.getSyncedAt() != null) {
            values.put("syncedAt", site.getSyncedAt().getTime());
        }

        if (site.getSyncStatus() != null) {
            values.put("syncStatus", site.getSyncStatus().getValue());
        }

        if (site.getSiteAccessType() != null) {
            values.put("siteAccessTypeInJson", GsonProvider.getGson().toJson(site.getSiteAccessType()));
        }

        BCMap[] maps  = site.getMaps();
        if (maps != null && maps.length > 0) {
            values.put("mapsInJson", GsonProvider.getGson().toJson(maps) );
        }

        if (site.getAddress() != null) {
            values.put("addressInJson", GsonProvider.getGson().toJson(site.getAddress()));
        }

        db.insert("BCSite", null, values);

        for (BCCustomValue customValue : site.getCustomValues()) {
            insertCustomValue(customValue, db);

            linkSiteCustomValue(site.getSiteID(), customValue, db);
        }
    }

    /**
     * Adds one link row; deleteSite removes a site's links before saveSite inserts them again.
     */
    private void linkSiteCustomValue(String siteID, BCCustomValue customValue, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("siteID", siteID);
        values.put("customValueID", customValue.getCustomValueID());

        db.insert("BCCustomValueSite", null, values);
    }

    // order matters based on below columns
    private static String[] beaconColumns = new String[] {
            "beaconID",
            "bluetoothAddress",
            "iBeaconKey",
            "major",
            "minor",
            "proximityUUIDString",
            "siteID",
            "siteName",
            "name",
            "serialNumber",
            "syncedAt",
            "measuredPowerAt1Meter",
            "mapID",
            "mapPointX",
            "mapPointY",
            "networkAccessOwnershipID",
            "networkAccessPermittedRoleIDs",
            "networkAccessBeginsAt",
            "networkAccessEndsAt",
            "eddystoneUID",
            "eddystoneURL"
    };

    // order matters based on below columns
    private static String[] beaconVisitColumns = new String[] {
            "beaconVisitID",
            "SDKVersion",
            "firmwareVersion",
            "proximityUUIDString",
            "bluetoothAddress",
            "major",
            "minor",
            "serialNumber",
            "siteID",
            "deviceUUID",
            "sessionUUID",
            "beganAt",
            "rssiWhenVisitBegan",
            "endedAt",
            "rssiWhenVisitEnded",
            "batteryLevel",
            "latitude",
            "longitude",
            "deviceWasClosestAt",
            "cDist",
            "rssiWhenDeviceWasClosest",
            "enteredCProxAt",
            "rssiWhenCProxEntered",
            "exitedCProxAt",
            "rssiWhenCProxExited",
            "cProxID",
            "verificationStatusID",
            "lastRangedAt",
            "lastPostedAt",
            "beganInBackground",
            "endedInBackground",
            "version",
            "beaconModeID",
            "currentlyVisiting"
    };

    // order matters based on below columns
    private static String[] siteColumns = new String[] {
        "beaconCount",
        "createdAt",
        "modifiedAt",
        "cachedAt",
        "siteID",
        "name",
        "teamID",
        "notes",
        "syncedAt",
        "siteAccessTypeInJson",
        "mapsInJson",
        "addressInJson"
    };

    // order matters based on below columns
    private static String[] cacheStateColumns = new String[] {
        "lastCompletedAccessSync",
        "lastCompletedFullSync",
        "lastCompletedRefresh",
        "latestModifiedAt",
        "lastValidatedWithNoActionRequired",
        "objectCountAfterLastSync",
        "cacheTypeKey"
    };

    // order matters based on below columns
    private static String[] beaconCategoryColumns = new String[] {
        "beaconID",
        "categoryID",
        "name"
    };

    // order matters based on below columns
    private static String[] customValueColumns = new String[] {
        "customValueID",
        "key",
        "value"
    };

    /**
     * queryBeaconCustomValues reads only index 0, customValueID, from these columns.
     */
    private static String[] customValueBeaconColumns = new String[] {
        "customValueID",
        "beaconID"
    };

    /**
     * querySiteCustomValues reads only index 0, customValueID, from these columns.
     */
    private static String[] customValueSiteColumns = new String[] {
        "customValueID",
        "siteID"
    };

    /**
     * queryCategoryCustomValues reads only index 0, customValueID, from these columns.
     */
    private static String[] customValueCategoryColumns = new String[] {
        "customValueID",
        "categoryID"
    };

    /**
     * Order must match readEvent, which reads indices 0 to 23. eventToValues writes by column
     * name, so only reads depend on this order.
     */
    private static String[] eventColumns = new String[] {
        "eventID",
        "eventIdentifier",
        "eventName",
        "customDeviceIdentifier",
        "sessionUUID",
        "siteID",
        "siteName",
        "beaconID",
        "beaconName",
        "categoryID",
        "categoryName",
        "beganAt",
        "endedAt",
        "rssi",
        "accuracy",
        "mapID",
        "mapX",
        "mapY",
        "beganInBackground",
        "endedInBackground",
        "value1",
        "value2",
        "value3",
        "lastPostedAt"
    };

    /**
     * Order used by readEventSummary: triggeredCount is at index 2 and the two timestamps at 3 and
     * 4.
     */
    private static String[] eventSummaryColumns = new String[] {
        "eventIdentifier",
        "eventName",
        "triggeredCount",
        "firstTriggeredAt",
        "lastTriggeredAt"
    };

    /**
     * readVisitStatus reads these by index. lastRangedAt holds the VisitStatus date in epoch
     * milliseconds.
     */
    private static String[] visitStatusColumns = new String[] {
        "serialNumber",
        "status",
        "missesCounter",
        "lastRangedAt"
    };

    /**
     * Fills the BeaconTimestamps from columns 0 to 5 and returns the cacheTypeKey in column 6,
     * which may be null. Getter and column names differ: syncedAt comes from
     * lastCompletedAccessSync, fetchedAt from lastCompletedFullSync, checkedAt from
     * lastCompletedRefresh, confirmedAt from latestModifiedAt, refreshedAt from
     * lastValidatedWithNoActionRequired, and version from objectCountAfterLastSync.
     */
    private String readCacheState (
        BeaconTimestamps beaconTimestamps, Cursor cursor) {

        String ret = null;

        if (!cursor.isNull(0)) {
            beaconTimestamps.setSyncedAt(new Date(cursor.getLong(0)));
        }

        if (!cursor.isNull(1)) {
            beaconTimestamps.setFetchedAt(new Date(cursor.getLong(1)));
        }

        if (!cursor.isNull(2)) {
            beaconTimestamps.setCheckedAt(new Date(cursor.getLong(2)));
        }

        if (!cursor.isNull(3)) {
            beaconTimestamps.setConfirmedAt(new Date(cursor.getLong(3)));
        }

        if (!cursor.isNull(4)) {
            beaconTimestamps.setRefreshedAt(new Date(cursor.getLong(4)));
        }

        if (!cursor.isNull(5)) {
            beaconTimestamps.setVersion(cursor.getInt(5));
        }

        ret = cursor.getString(6);

        return ret;
    }

    /**
     * Inverse of readCacheState with the same column pairing. Timestamps become epoch milliseconds
     * and are left out when null, while version is always put; the caller adds cacheType. Example:
     * a syncedAt of 1000 ms and version 4 give lastCompletedAccessSync = 1000 and
     * objectCountAfterLastSync = 4.
     */
    private ContentValues cacheStateToValues (
            String cacheTypeKey, BeaconTimestamps beaconTimestamps) {

        ContentValues values = new ContentValues();

        values.put("cacheTypeKey", cacheTypeKey);

        if (beaconTimestamps.getSyncedAt() != null) {
            values.put("lastCompletedAccessSync", beaconTimestamps.getSyncedAt().getTime());
        }

        if (beaconTimestamps.getFetchedAt() != null) {
            values.put("lastCompletedFullSync", beaconTimestamps.getFetchedAt().getTime());
        }

        if (beaconTimestamps.getCheckedAt() != null) {
            values.put("lastCompletedRefresh", beaconTimestamps.getCheckedAt().getTime());
        }

        if (beaconTimestamps.getConfirmedAt() != null) {
            values.put("latestModifiedAt", beaconTimestamps.getConfirmedAt().getTime());
        }

        if (beaconTimestamps.getRefreshedAt() != null) {
            values.put("lastValidatedWithNoActionRequired", beaconTimestamps.getRefreshedAt().getTime());
        }

        values.put("objectCountAfterLastSync", beaconTimestamps.getVersion());

        return values;
    }

    /**
     * Same update-if-exactly-one pattern as upsertVisit, keyed by eventID. eventToValues leaves
     * out null fields, so an update keeps the stored value in each omitted column. For example, a
     * stored lastPostedAt survives saving a copy whose lastPostedAt is null, and the event stays
     * subject to purgeEvents.
     */
    private void upsertEvent(BCEvent event, SQLiteDatabase db) {

        ContentValues values = eventToValues(event, db);

        List<BCEvent> events = this.queryEvents(
                    "eventID = ?",
                    new String[] {
                            event.getEventID() },
                    db);

        if (events.size() == 1) {
            //The event is already in the database. Perform an update.
            db.update(
                    "BCEvent",
                    values,
                    "eventID = ?",
                    new String[] { event.getEventID() });

        }
        else {
            //The event we're being asked to save isn't already in the
            //database. Perform an insert.
            db.insert("BCEvent", null, values);
        }
    }

    /**
     * Dates become epoch milliseconds and are put only when set. Background flags become 1 or 0
     * only when their Boolean is non-null. Absent values are left out rather than written as NULL.
     */
    private ContentValues eventToValues(BCEvent event, SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("eventID", event.getEventID());

        values.put("eventIdentifier", event.getEventIdentifier());

        values.put("eventName", event.getEventName());

        values.put("customDeviceIdentifier", event.getCustomDeviceIdentifier());

        values.put("sessionUUID", event.getSessionUUID());

        values.put("siteID", event.getSiteID());

        values.put("siteName", event.getSiteName());

        values.put("beaconID", event.getBeaconID());

        values.put("beaconName", event.getBeaconName());

        values.put("categoryID", event.getCategoryID());

        values.put("categoryName", event.getCategoryName());

        if (event.getBeganAt() != null) {
            values.put("beganAt", event.getBeganAt().getTime());
        }

        if (event.getEndedAt() != null) {
            values.put("endedAt", event.getEndedAt().getTime());
        }

        values.put("rssi", event.getRSSI());

        values.put("accuracy", event.getAccuracy());

        values.put("mapID", event.getMapID());

        values.put("mapX", event.getMapX());

        values.put("mapY", event.getMapY());

        if (event.getBeganInBackground() != null) {
            values.put("beganInBackground",  event.getBeganInBackground() ? 1 : 0);
        }

        if (event.getEndedInBackground() != null) {
            values.put("endedInBackground", event.getEndedInBackground() ? 1 : 0);
        }

        values.put("value1", event.getValue1());

        values.put("value2", event.getValue2());

        values.put("value3", event.getValue3());

        if (event.getLastPostedAt() != null) {
            values.put("lastPostedAt", event.getLastPostedAt().getTime());
        }

        return values;
    }

    /**
     * Reads by index in eventColumns order. Text columns are taken as they are, while numeric,
     * date and flag columns are guarded by isNull.
     */
    private BCEvent readEvent(Cursor cursor) {
        BCEvent event = new BCEvent();

        event.setEventID(cursor.getString(0));
        event.setEventIdentifier(cursor.getString(1));
        event.setEventName(cursor.getString(2));
        event.setCustomDeviceIdentifier(cursor.getString(3));
        event.setSessionUUID(cursor.getString(4));
        event.setSiteID(cursor.getString(5));
        event.setSiteName(cursor.getString(6));
        event.setBeaconID(cursor.getString(7));
        event.setBeaconName(cursor.getString(8));
        event.setCategoryID(cursor.getString(9));
        event.setCategoryName(cursor.getString(10));

        // beganAt
        if (!cursor.isNull(11)) {
            event.setBeganAt(new Date(cursor.getLong(11)));
        }

        // endedAt
        if (!cursor.isNull(12)) {
            event.setEndedAt(new Date(cursor.getLong(12)));
        }

        // rssi
        if (!cursor.isNull(13)) {
            event.setRSSI(cursor.getInt(13));
        }

        // accuracy
        if (!cursor.isNull(14)) {
            event.setAccuracy(cursor.getDouble(14));
        }

        // mapID
        event.setMapID(cursor.getString(15));

        // mapX
        if (!cursor.isNull(16)) {
            event.setMapX(cursor.getDouble(16));
        }

        // mapY
        if (!cursor.isNull(17)) {
            event.setMapY(cursor.getDouble(17));
        }

        //beganInBackground
        if (!cursor.isNull(18)) {
            event.setBeganInBackground(cursor.getInt(18) == 1);
        }

        //endedInBackground
        if (!cursor.isNull(19)) {
            event.setEndedInBackground(cursor.getInt(19) == 1);
        }

        // value1
        event.setValue1(cursor.getString(20));

        // value2
        event.setValue2(cursor.getString(21));

        // value3
        event.setValue3(cursor.getString(22));

        //lastPostedAt
        if (!cursor.isNull(23)) {
            event.setLastPostedAt(new Date(cursor.getLong(23)));
        }

        return event;
    }

    /**
     * Keyed by eventIdentifier. An update overwrites eventName and triggeredCount but keeps either
     * stored timestamp when the summary's matching value is null.
     */
    private void upsertEventSummary(BCEventSummary eventSummary, SQLiteDatabase db) {

        ContentValues values = eventSummaryToValues(eventSummary, db);

        List<BCEventSummary> events = this.queryEventSummaries(
            "eventIdentifier = ?",
            new String[]{
                eventSummary.getEventIdentifier()},
            db);

        if (events.size() == 1) {
            //The event is already in the database. Perform an update.
            db.update(
                "BCEventSummary",
                values,
                "eventIdentifier = ?",
                new String[]{eventSummary.getEventIdentifier()});

        } else {
            //The event we're being asked to save isn't already in the
            //database. Perform an insert.
            db.insert("BCEventSummary", null, values);
        }
    }

    /**
     * eventIdentifier, eventName and triggeredCount are always put; only the two dates are
     * optional.
     */
    private ContentValues eventSummaryToValues(BCEventSummary eventSummary, SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("eventIdentifier", eventSummary.getEventIdentifier());

        values.put("eventName", eventSummary.getEventName());

        values.put("triggeredCount", eventSummary.getTriggeredCount());

        if (eventSummary.getFirstTriggeredAt() != null) {
            values.put("firstTriggeredAt", eventSummary.getFirstTriggeredAt().getTime());
        }

        if (eventSummary.getLastTriggeredAt() != null) {
            values.put("lastTriggeredAt", eventSummary.getLastTriggeredAt().getTime());
        }

        return values;
    }

    /**
     * Reads by index in eventSummaryColumns order, leaving triggeredCount and the dates unset when
     * their columns are NULL.
     */
    private BCEventSummary readEventSummary(Cursor cursor) {
        BCEventSummary eventSummary = new BCEventSummary();

        eventSummary.setEventIdentifier(cursor.getString(0));
        eventSummary.setEventName(cursor.getString(1));

        // triggeredCount
        if (!cursor.isNull(2)) {
            eventSummary.setTriggeredCount(cursor.getInt(2));
        }

        // firstTriggeredAt
        if (!cursor.isNull(3)) {
            eventSummary.setFirstTriggeredAt(new Date(cursor.getLong(3)));
        }

        // lastTriggeredAt
        if (!cursor.isNull(4)) {
            eventSummary.setLastTriggeredAt(new Date(cursor.getLong(4)));
        }

        return eventSummary;
    }

    /**
     * Keyed by serialNumber: a single existing row is updated, otherwise a new row is inserted.
     * lastRangedAt is written only when getDate() is set, so an update without a date keeps the
     * stored one.
     */
    private void upsertVisitStatus(VisitStatus visitStatus, SQLiteDatabase db) {

        ContentValues values = visitStatusToValues(visitStatus, db);

        List<VisitStatus> visitStatuses = this.queryVisitStatuses(
                    "serialNumber = ?",
                    new String[] { visitStatus.getSerialNumber() },
                    db);

        if (visitStatuses.size() == 1) {
            //The visitStatus is already in the database. Perform an update.
            db.update(
                    "BCVisitStatus",
                    values,
                    "serialNumber = ?",
                    new String[] { visitStatus.getSerialNumber() });

        }
        else {
            //The visitStatus we're being asked to save isn't already in the
            //database. Perform an insert.
            db.insert("BCVisitStatus", null, values);
        }
    }

    private ContentValues visitStatusToValues(VisitStatus visitStatus, SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("serialNumber", visitStatus.getSerialNumber());
        values.put("status", visitStatus.getStatus());
        values.put("missesCounter", visitStatus.getMissesCounter());

        if (visitStatus.getDate() != null) {
            values.put("lastRangedAt", visitStatus.getDate().getTime());
        }
        return values;
    }

    /**
     * status, missesCounter and the date are read only when their columns are non-null;
     * serialNumber is read as it is.
     */
    private VisitStatus readVisitStatus(Cursor cursor) {
        VisitStatus visitStatus = new VisitStatus();

        visitStatus.setSerialNumber(cursor.getString(0));

        // status
        if (!cursor.isNull(1)) {
            visitStatus.setStatus(cursor.getInt(1));
        }

        // missesCounter
        if (!cursor.isNull(2)) {
            visitStatus.setMissesCounter(cursor.getInt(2));
        }

        // lastRangedAt
        if (!cursor.isNull(3)) {
            visitStatus.setDate(new Date(cursor.getLong(3)));
        }

        return visitStatus;
    }

    /**
     * Counts rows by formatting the table name and condition straight into the SQL text, so both
     * must be fixed SQL fragments; the purge methods pass constant strings. Returns 0 for a null
     * cursor or when no result row comes back.
     */
    private int countRows(String table, String where, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(String.format("select count(*) from %s where %s", table, where), null);
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }


    /**
     * Re-reads the local-storage setting. While it is false, both open methods return null, so
     * saves do nothing and reads return null or empty results until the setting is turned back on.
     */
    @Override
    public void onConfigChanged() {
        enabled = ServiceLocator.getInstance().getAppSettings().isUseLocalStorage();
    }
}
