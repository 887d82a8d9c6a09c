/*
 * Keeps one shared SQLiteOpenHelper for the SDK's local cache and defines the schema of its twelve
 * tables. getInstance creates the helper lazily from the service context. After invalidate has
 * been called, getInstance first closes and discards the old helper, so the caller gets a fresh
 * one. On first open the tables are built in one transaction. Whenever the stored schema version
 * differs from 16, in either direction, every table is dropped and rebuilt, so cached rows are
 * lost rather than migrated.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Read and replaced only inside getInstance, which is synchronized on the class.
     */
    private static DatabaseHelper instance;

    /**
     * Setting this flag closes nothing by itself; the close happens on the next getInstance call,
     * under the same class lock.
     */
    private static boolean needsReset;

    /**
     * Returns null when no helper exists yet and the service has no context, so callers have to
     * check the result.
     */
    public static synchronized DatabaseHelper getInstance() {
        final String TAG = "BCSQLiteOpenHelper";

        // The flag is cleared before closing, and any exception from close is swallowed, so the
        // old helper is discarded even if closing it fails.
        if (needsReset) {
            needsReset = false;
            if (instance != null) {
                try {
                    instance.close();
                    Logger.Printer.info(TAG, "mSQLiteOpenHelper.close()");
                } catch (Exception e) {
                    // ignored
                }
                Logger.Printer.info(TAG, "mSQLiteOpenHelper = null");
                instance = null;
            }
        }
        // A helper is built only while the service context is available; otherwise null is
        // returned and the next call tries again.
        if (instance == null) {
            if (ValteNorSDKService.getServiceContext() != null) {
                instance = new DatabaseHelper(ValteNorSDKService.getServiceContext());
                Logger.Printer.info(TAG, "mSQLiteOpenHelper new");
            }
        }

        return instance;
    }

    /**
     * Only marks the shared helper for replacement; callers keep using the current instance until
     * they call getInstance again.
     */
    public static synchronized void invalidate() {
        needsReset = true;
    }

    private DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares version 16 with the version stored in the database file and
        // calls onCreate, onUpgrade or onDowngrade. Changing any table below without raising it
        // leaves existing installs on the old schema.
        super(context, buildDatabaseName(), null, 16);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Called by SQLiteOpenHelper only when the database file has no schema yet.
        createTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is attempted: every older version is rebuilt from scratch.
        dropAndRecreateTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade, so a
        // newer file is wiped and rebuilt like an upgrade.
        dropAndRecreateTables(db);
    }

    /**
     * The name is prefixed with the package name when a service context exists, e.g.
     * "com.example.app.valtenor.SQLite.db", and otherwise uses the bare name.
     */
    private static String buildDatabaseName() {
        if (ValteNorSDKService.getServiceContext() != null) {
            return String.format("%s.%s", ValteNorSDKService.getServiceContext().getPackageName(), "valtenor.SQLite.db");
        }
        return "valtenor.SQLite.db";
    }

    private void createTables(SQLiteDatabase database) {
        Logger.Printer.debug("BCSQLiteOpenHelper", "createBCDatabase");

        // All twelve tables are created in one transaction. If a statement throws, endTransaction
        // in finally rolls back because setTransactionSuccessful was never reached, and no table
        // is left behind.
        database.beginTransaction();

        try {
            createBeaconTable(database);
            createBeaconCategoryTable(database);
            createBeaconVisitTable(database);
            createSiteTable(database);
            createCustomValueTables(database);
            createCacheStateTable(database);
            createEventTable(database);
            createEventSummaryTable(database);
            createVisitStatusTable(database);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void dropAndRecreateTables(SQLiteDatabase database) {
        Logger.Printer.debug("BCSQLiteOpenHelper", "upgradeBCDatabase");

        // IF EXISTS lets the drops succeed even for tables an older schema never had. Every table
        // that createTables builds needs a matching drop here, or the rebuild fails because that
        // table already exists.
        database.beginTransaction();

        try {
            database.execSQL("DROP TABLE IF EXISTS BCBeacon;");
            database.execSQL("DROP TABLE IF EXISTS BCBeaconCategory;");
            database.execSQL("DROP TABLE IF EXISTS BCBeaconVisit;");
            database.execSQL("DROP TABLE IF EXISTS BCSite;");
            database.execSQL("DROP TABLE IF EXISTS BCCustomValue;");
            database.execSQL("DROP TABLE IF EXISTS BCCustomValueBeacon;");
            database.execSQL("DROP TABLE IF EXISTS BCCustomValueCategory;");
            database.execSQL("DROP TABLE IF EXISTS BCCustomValueSite;");
            database.execSQL("DROP TABLE IF EXISTS BCCacheState");
            database.execSQL("DROP TABLE IF EXISTS BCEvent");
            database.execSQL("DROP TABLE IF EXISTS BCEventSummary");
            database.execSQL("DROP TABLE IF EXISTS BCVisitStatus");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Rebuilding goes through the same path as a first install, so both end with the same
        // schema.
        createTables(database);
    }

    private void createBeaconTable(SQLiteDatabase database) {
        // No primary key or unique constraint, so the database accepts several rows with the same
        // beaconID.
        database.execSQL("CREATE TABLE BCBeacon ( " +
                "beaconID TEXT, " +
                "bluetoothAddress TEXT, " +
                "iBeaconKey TEXT, " +
                "major INTEGER, " +
                "minor INTEGER, " +
                "proximityUUIDString TEXT, " +
                "siteID TEXT, " +
                "siteName TEXT, " +
                "name TEXT, " +
                "serialNumber TEXT, " +
                "syncedAt INTEGER, " +
                "syncStatus INTEGER, " +
                "measuredPowerAt1Meter INTEGER, " +
                "mapID TEXT, " +
                "mapPointX REAL, " +
                "mapPointY REAL, " +
                "networkAccessOwnershipID INTEGER, " +
                "networkAccessPermittedRoleIDs TEXT, " +
                "networkAccessBeginsAt INTEGER, " +
                "networkAccessEndsAt INTEGER, " +
                "eddystoneUID TEXT, " +
                "eddystoneURL TEXT" +
                ");");
    }

    private void createBeaconCategoryTable(SQLiteDatabase database) {
        // Links beacons to categories by ID, with the category name stored in each link row.
        database.execSQL("CREATE TABLE BCBeaconCategory ( " +
                "beaconID TEXT, " +
                "categoryID TEXT, " +
                "name TEXT " +
                ");");
    }

    private void createBeaconVisitTable(SQLiteDatabase database) {
        // Flag columns such as beganInBackground and currentlyVisiting are INTEGER because SQLite
        // has no boolean type.
        database.execSQL("CREATE TABLE BCBeaconVisit ( " +
                "beaconVisitID TEXT, " +
                "SDKVersion TEXT, " +
                "firmwareVersion TEXT, " +
                "proximityUUIDString TEXT, " +
                "bluetoothAddress TEXT, " +
                "major INTEGER, " +
                "minor INTEGER, " +
                "serialNumber TEXT, " +
                "siteID TEXT, " +
                "deviceUUID TEXT, " +
                "sessionUUID TEXT, " +
                "beganAt INTEGER, " +
                "rssiWhenVisitBegan INTEGER, " +
                "endedAt INTEGER, " +
                "rssiWhenVisitEnded INTEGER, " +
                "batteryLevel REAL, " +
                "latitude REAL, " +
                "longitude REAL, " +
                "deviceWasClosestAt INTEGER, " +
                "cDist REAL, " +
                "rssiWhenDeviceWasClosest INTEGER, " +
                "enteredCProxAt INTEGER, " +
                "rssiWhenCProxEntered INTEGER, " +
                "exitedCProxAt INTEGER, " +
                "rssiWhenCProxExited INTEGER, " +
                "cProxID INTEGER, " +
                "verificationStatusID INTEGER, " +
                "lastRangedAt INTEGER, " +
                "lastPostedAt INTEGER, " +
                "beganInBackground INTEGER, " +
                "endedInBackground INTEGER, " +
                "version INTEGER, " +
                "beaconModeID INTEGER, " +
                "currentlyVisiting INTEGER " +
                ");");
    }

    private void createSiteTable(SQLiteDatabase database) {
        // The site's access type, maps and address are kept as JSON text in the three InJson
        // columns instead of separate tables.
        database.execSQL("CREATE TABLE BCSite ( " +
                "beaconCount INTEGER, " +
                "createdAt INTEGER, " +
                "modifiedAt INTEGER, " +
                "cachedAt INTEGER, " +
                "siteID TEXT, " +
                "name TEXT, " +
                "teamID TEXT, " +
                "notes TEXT, " +
                "syncedAt INTEGER, " +
                "syncStatus INTEGER, " +
                "siteAccessTypeInJson TEXT, " +
                "mapsInJson TEXT, " +
                "addressInJson TEXT " +
                ");");
    }

    private void createCustomValueTables(SQLiteDatabase database) {
        // BCCustomValue holds key/value pairs. The three link tables attach a value to a beacon, a
        // category or a site through customValueID.
        database.execSQL("CREATE TABLE BCCustomValue ( " +
                "customValueID TEXT, " +
                "key TEXT, " +
                "value TEXT " +
                ");");

        database.execSQL("CREATE TABLE BCCustomValueBeacon ( " +
                "customValueID TEXT, " +
                "beaconID TEXT " +
                ");");

        database.execSQL("CREATE TABLE BCCustomValueCategory ( " +
                "customValueID TEXT, " +
                "categoryID TEXT " +
                ");");

        database.execSQL("CREATE TABLE BCCustomValueSite ( " +
                "customValueID TEXT, " +
                "siteID TEXT " +
                ");");
    }

    private void createCacheStateTable(SQLiteDatabase database) {
        // The composite primary key allows one row per (cacheType, cacheTypeKey) pair, and a
        // second insert of the same pair fails unless it uses a conflict clause. Both key columns
        // are NOT NULL because SQLite otherwise permits NULLs in a non-integer primary key.
        database.execSQL("CREATE TABLE BCCacheState ( " +
                "lastCompletedAccessSync INTEGER, " +
                "lastCompletedFullSync INTEGER, " +
                "lastCompletedRefresh INTEGER, " +
                "latestModifiedAt INTEGER, " +
                "lastValidatedWithNoActionRequired INTEGER, " +
                "objectCountAfterLastSync INTEGER, " +
                "cacheTypeKey TEXT NOT NULL, " +
                "cacheType INTEGER NOT NULL, " +
                "PRIMARY KEY(cacheType, cacheTypeKey) " +
                ");");
    }

    private void createEventTable(SQLiteDatabase database) {
        // Site, beacon and category names are stored next to their IDs in each event row, so an
        // event can be read without joining other tables.
        database.execSQL("CREATE TABLE BCEvent ( " +
                "eventID TEXT, " +
                "eventIdentifier TEXT," +
                "eventName TEXT," +
                "customDeviceIdentifier TEXT," +
                "sessionUUID TEXT," +
                "siteID TEXT," +
                "siteName TEXT, " +
                "beaconID TEXT, " +
                "beaconName TEXT, " +
                "categoryID TEXT ," +
                "categoryName TEXT, " +
                "beganAt INTEGER, " +
                "endedAt INTEGER, " +
                "rssi INTEGER, " +
                "accuracy REAL, " +
                "mapID TEXT, " +
                "mapX REAL, " +
                "mapY REAL, " +
                "beganInBackground INTEGER, " +
                "endedInBackground INTEGER, " +
                "value1 TEXT, " +
                "value2 TEXT, " +
                "value3 TEXT, " +
                "lastPostedAt INTEGER " +
                ");");
    }

    private void createEventSummaryTable(SQLiteDatabase database) {
        // Holds a trigger count with first and last trigger times; with no key, an eventIdentifier
        // can appear more than once.
        database.execSQL("CREATE TABLE BCEventSummary ( " +
                "eventIdentifier TEXT, " +
                "eventName TEXT, " +
                "triggeredCount INTEGER, " +
                "firstTriggeredAt INTEGER, " +
                "lastTriggeredAt INTEGER " +
                ");");
    }

    private void createVisitStatusTable(SQLiteDatabase database) {
        // serialNumber carries no unique constraint, so one serial can have several status rows.
        database.execSQL("CREATE TABLE BCVisitStatus ( " +
                "serialNumber TEXT, " +
                "status INTEGER, " +
                "missesCounter INTEGER, " +
                "lastRangedAt INTEGER " +
                ");");
    }
}
