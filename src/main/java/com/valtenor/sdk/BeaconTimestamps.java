package com.valtenor.sdk;

import java.util.Date;

/**
 * BeaconTimestamps class is used to track the beacon's info update times, and whether each of them is older than a
 * given threshold.
 */
class BeaconTimestamps {

    /**
     * The timestamp when the beacon was synced.
     */
    private Date syncedAt;

    /**
     * The timestamp when the beacon's info is fetched.
     */
    private Date fetchedAt;

    /**
     * The timestamp when the beacon's info is checked.
     */
    private Date checkedAt;

    /**
     * The timestamp when the version is confirmed
     */
    private Date confirmedAt;

    /**
     * The timestamp when the beacon's info is refreshed.
     */
    private Date refreshedAt;

    /**
     * The version.
     */
    private int version;

    /**
     * Every accessor is synchronized on this object, so any single read or write is consistent
     * between threads; a check followed by a set still needs outside locking.
     */
    public synchronized Date getSyncedAt() {
        return syncedAt;
    }

    public synchronized void setSyncedAt(Date syncedAt) {
        this.syncedAt = syncedAt;
    }

    public synchronized Date getFetchedAt() {
        return fetchedAt;
    }

    public synchronized void setFetchedAt(Date fetchedAt) {
        this.fetchedAt = fetchedAt;
    }

    public synchronized Date getCheckedAt() {
        return checkedAt;
    }

    public synchronized void setCheckedAt(Date checkedAt) {
        this.checkedAt = checkedAt;
    }

    public synchronized Date getConfirmedAt() {
        return confirmedAt;
    }

    public synchronized void setConfirmedAt(Date confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    public synchronized Date getRefreshedAt() {
        return refreshedAt;
    }

    public synchronized void setRefreshedAt(Date refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    public synchronized int getVersion() {
        return version;
    }

    public synchronized void setVersion(int version) {
        this.version = version;
    }

    /**
     * A timestamp that was never set always counts as expired. The threshold is in milliseconds
     * and compared strictly: with threshold 60000, an age of exactly 60000 ms is not expired.
     */
    public synchronized boolean isSyncExpired(long threshold) {
        return (syncedAt == null || System.currentTimeMillis() - syncedAt.getTime() > threshold);
    }

    public synchronized boolean isFetchExpired(long threshold) {
        return (fetchedAt == null || System.currentTimeMillis() - fetchedAt.getTime() > threshold);
    }

    public synchronized boolean isCheckExpired(long threshold) {
        return (checkedAt == null || System.currentTimeMillis() - checkedAt.getTime() > threshold);
    }

    /**
     * There is no expiry check for confirmedAt; only synced, fetched, checked and refreshed have
     * one.
     */
    public synchronized boolean isRefreshExpired(long threshold) {
        return (refreshedAt == null || System.currentTimeMillis() - refreshedAt.getTime() > threshold);
    }

}
