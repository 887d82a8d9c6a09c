/*
 * Holds the monitoring state of one zone: inside, outside or unknown; the times it was entered,
 * re-entered and exited; when beacons were last ranged there; an entry count; the owning site; an
 * id; and a flag for event id prefixes. Every accessor is synchronized on the instance, so calls
 * from different threads read and write these fields one at a time. getLastEnteredZoneAt combines
 * two of the timestamps and prefers the re-entry time.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCZone
{
	@SuppressWarnings("unused")
	private static final String TAG = BCZone.class.getSimpleName();
	
	/**
	 * Each state carries a fixed int code (0 unknown, 1 inside, 2 outside) and a display name,
	 * read through getValue and getName.
	 */
	public enum BCZoneState
	{
		BC_ZONE_STATE_UNKNOWN(0, "BCZoneStateUnknown"),
		BC_ZONE_STATE_INSIDE(1, "BCZoneStateInside"),
		BC_ZONE_STATE_OUTSIDE(2, "BCZoneStateOutside");

        private int mValue;
        private String mName;

        BCZoneState(int value, String name) {
            mValue = value;
            mName = name;
        }

        public int getValue() {
            return mValue;
        }

        public String getName() {
            return mName;
        }
    }
	
	/**
	 * A new zone starts unknown and stays so until setZoneState is called.
	 */
	private BCZoneState zoneState = BCZoneState.BC_ZONE_STATE_UNKNOWN;
	private Date enteredZoneAt;
	private Date reenteredZoneAt;
	private Date exitedZoneAt;
	private Date lastRangedBeaconsInZoneAt;
	/**
	 * Starts at 0 and moves by one per call to increaseEntryCount or decreaseEntryCount.
	 */
	private Integer entryCount = 0;
	private BCSite zoneSite;
	private String zoneId;
	private boolean bPrefixLocationEventIdWithSiteName;
	
	public BCZone()
	{

	}
	
	public synchronized BCZoneState getZoneState() {
		return zoneState;
	}

	public synchronized void setZoneState(BCZoneState zoneState) {
		this.zoneState = zoneState;
	}

	public synchronized Date getEnteredZoneAt() {
		return enteredZoneAt;
	}

	public synchronized void setEnteredZoneAt(Date enteredZoneAt) {
		this.enteredZoneAt = enteredZoneAt;
	}

	public synchronized Date getReenteredZoneAt() {
		return reenteredZoneAt;
	}

	public synchronized void setReenteredZoneAt(Date reenteredZoneAt) {
		this.reenteredZoneAt = reenteredZoneAt;
	}

	public synchronized Date getExitedZoneAt() {
		return exitedZoneAt;
	}

	public synchronized void setExitedZoneAt(Date exitedZoneAt) {
		this.exitedZoneAt = exitedZoneAt;
	}

	public synchronized Date getLastRangedBeaconsInZoneAt() {
		return lastRangedBeaconsInZoneAt;
	}

	public synchronized void setLastRangedBeaconsInZoneAt(Date lastRangedBeaconsInZoneAt) {
		this.lastRangedBeaconsInZoneAt = lastRangedBeaconsInZoneAt;
	}

	public synchronized Integer getEntryCount() {
		return entryCount;
	}

	/**
	 * The ++ unboxes, adds one and boxes again; holding the lock keeps this read-modify-write from
	 * interleaving with another thread's call.
	 */
	public synchronized void increaseEntryCount() {
		entryCount++;
	}

	public synchronized void decreaseEntryCount() {
		entryCount--;
	}

	public synchronized BCSite getZoneSite() {
		return zoneSite;
	}

	/**
	 * Stores the result of zoneSite.copy() rather than the argument; a null argument throws
	 * NullPointerException and leaves the old site in place.
	 */
	public synchronized void setZoneSite(BCSite zoneSite) {
		this.zoneSite = zoneSite.copy();
	}

	public synchronized String getIdentifier() {
		return zoneId;
	}

	public synchronized void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public synchronized boolean getPrefixLocationEventIdWithSiteName() {
		return bPrefixLocationEventIdWithSiteName;
	}

	public synchronized void setPrefixLocationEventIdWithSiteName(boolean bPrefixLocationEventIdWithSiteName) {
		this.bPrefixLocationEventIdWithSiteName = bPrefixLocationEventIdWithSiteName;
	}

	/**
	 * Example: entered at 10:00 and re-entered at 10:30 gives 10:30; with no re-entry it gives
	 * 10:00, and null if neither was set.
	 */
	public synchronized Date getLastEnteredZoneAt() {
		return (reenteredZoneAt == null) ? enteredZoneAt : reenteredZoneAt;
	}
}
