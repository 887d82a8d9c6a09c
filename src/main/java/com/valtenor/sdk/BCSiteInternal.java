/*
 * Models a site as the SDK holds it: descriptive fields such as name, notes, address, maps, access
 * type, beacon count, timestamps and sync status, on top of the cache and request logic in
 * BCSiteApi. Every field has its own lock, used by its getter and setter. A site can be written to
 * and rebuilt from an Android Parcel, duplicated with copy, and refreshed from a server copy with
 * copyApiPropertiesFromSite. Equality and hash code rest on the site ID alone.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.valtenor.sdk.BCBeacon.BCSyncStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class BCSiteInternal extends BCSiteApi implements Parcelable, BCSite {

    protected volatile BCSyncStatus syncStatus;
    private volatile String name;
    private final Object mNameLock = new Object();
    private volatile int beaconCount;
    private final Object mBeaconCountLock = new Object();
    private volatile BCSiteAccessType siteAccessType;
    private final Object mSiteAccessTypeLock = new Object();
    private volatile Date createdAt;
    private final Object mCreatedAtLock = new Object();
    private volatile Date modifiedAt;
    private final Object mModifiedAtLock = new Object();
    private volatile Date syncedAt;
    private final Object mSyncedAtLock = new Object();
    private volatile Date cachedAt;
    private final Object mCachedAtLock = new Object();
    private final Object mSyncStatusLock = new Object();
    private volatile String notes;
    private final Object mNotesLock = new Object();
    private volatile BCAddress address;
    private final Object mAddressLock = new Object();
    private volatile BCMap[] maps;
    private final Object mMapsLock = new Object();

    /**
     * A new site starts as not synced with a beacon count and cached beacon count of zero; ID,
     * name, dates and arrays stay null.
     */
    public BCSiteInternal() {
        super();
        this.syncStatus = BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
        this.beaconCount = 0;
        mNumberOfBeaconsCached = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a Parcel carries no field
     * names, so adding, removing or reordering a field in one method without the other shifts
     * every later read. The callback, team-switch and insights state are not parcelled.
     */
    private BCSiteInternal(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.teamID = in.readString();

        this.beaconCount = in.readInt();
        this.siteAccessType = in.readParcelable(BCSiteAccessType.class.getClassLoader());
        // Dates travel as nullable Long milliseconds through writeValue and readValue, so a null
        // date comes back as null rather than a zero time; a date whose getTime() is 1000 comes
        // back as new Date(1000).
        Long createdAt  = (Long) in.readValue(Long.class.getClassLoader());
        if (createdAt != null) {
            this.createdAt = new Date(createdAt);
        }
        Long modifiedAt  = (Long) in.readValue(Long.class.getClassLoader());
        if (modifiedAt != null) {
            this.modifiedAt = new Date(modifiedAt);
        }
        Long syncedAt  = (Long) in.readValue(Long.class.getClassLoader());
        if (syncedAt != null) {
            this.syncedAt = new Date(syncedAt);
        }
        Long cachedAt  = (Long) in.readValue(Long.class.getClassLoader());
        if (cachedAt != null) {
            this.cachedAt = new Date(cachedAt);
        }
        // The sync status enum is written with writeSerializable, so it is read back with
        // readSerializable and a cast.
        this.syncStatus = (BCSyncStatus) in.readSerializable();
        this.notes = in.readString();
        this.address = in.readParcelable(BCAddress.class.getClassLoader());

        // createTypedArray returns null when a null array was written, so maps, cachedCategories
        // and customValues keep a null value across the Parcel.
        this.maps = in.createTypedArray(BCMap.CREATOR);
        this.mNumberOfBeaconsCached = in.readInt();
        Long cachedBeaconsAt  = (Long) in.readValue(Long.class.getClassLoader());
        if (cachedBeaconsAt != null) {
            this.cachedBeaconsAt = new Date(cachedBeaconsAt);
        }
        this.cachedCategories = in.createTypedArray(BCCategory.CREATOR);
        Long cachedCategoriesAt  = (Long) in.readValue(Long.class.getClassLoader());
        if (cachedCategoriesAt != null) {
            this.cachedCategoriesAt = new Date(cachedCategoriesAt);
        }

        this.customValues = in.createTypedArray(BCCustomValue.CREATOR);
    }

    @Override
    public String getName() {
        synchronized (mNameLock) {
            return name;
        }
    }

    @Override
    public void setName(String name) {
        synchronized (mNameLock) {
            this.name = name;
        }
    }

    @Override
    public int getBeaconCount() {
        synchronized (mBeaconCountLock) {
            return beaconCount;
        }
    }

    @Override
    public void setBeaconCount(int beaconCount) {
        synchronized (mBeaconCountLock) {
            this.beaconCount = beaconCount;
        }
    }

    @Override
    public BCSiteAccessType getSiteAccessType() {
        synchronized (mSiteAccessTypeLock) {
            return siteAccessType;
        }
    }

    @Override
    public void setSiteAccessType(BCSiteAccessType siteAccessType) {
        synchronized (mSiteAccessTypeLock) {
            this.siteAccessType = siteAccessType;
        }
    }

    @Override
    public Date getCreatedAt() {
        synchronized (mCreatedAtLock) {
            return createdAt;
        }
    }

    public void setCreatedAt(Date createdAt) {
        synchronized (mCreatedAtLock) {
            this.createdAt = createdAt;
        }
    }

    @Override
    public Date getModifiedAt() {
        synchronized (mModifiedAtLock) {
            return modifiedAt;
        }
    }

    public void setModifiedAt(Date modifiedAt) {
        synchronized (mModifiedAtLock) {
            this.modifiedAt = modifiedAt;
        }
    }

    @Override
    public Date getSyncedAt() {
        synchronized (mSyncedAtLock) {
            return syncedAt;
        }
    }

    public void setSyncedAt(Date syncedAt) {
        synchronized (mSyncedAtLock) {
            this.syncedAt = syncedAt;
        }
    }

    @Override
    public Date getCachedAt() {
        synchronized (mCachedAtLock) {
            return cachedAt;
        }
    }

    public void setCachedAt(Date cachedAt) {
        synchronized (mCachedAtLock) {
            this.cachedAt = cachedAt;
        }
    }

    @Override
    public BCSyncStatus getSyncStatus() {
        synchronized (mSyncStatusLock) {
            return syncStatus;
        }
    }

    public void setSyncStatus(BCSyncStatus syncStatus) {
        synchronized (mSyncStatusLock) {
            this.syncStatus = syncStatus;
        }
    }

    @Override
    public String getNotes() {
        synchronized (mNotesLock) {
            return notes;
        }
    }

    @Override
    public void setNotes(String notes) {
        synchronized (mNotesLock) {
            this.notes = notes;
        }
    }

    @Override
    public BCAddress getAddress() {
        synchronized (mAddressLock) {
            return address;
        }
    }

    @Override
    public void setAddress(BCAddress address) {
        synchronized (mAddressLock) {
            this.address = address;
        }
    }

    @Override
    public BCMap[] getMaps() {
        synchronized (mMapsLock) {
            return maps;
        }
    }

    public void setMaps(BCMap[] maps) {
        synchronized (mMapsLock) {
            this.maps = maps;
        }
    }

    /**
     * Builds a new site and copies each property through the getters. Custom values, maps and
     * categories get new arrays, but their elements and the address object are shared with the
     * original. The callback and pending request state are not copied; cached beacons need no copy
     * because they are read from the beacon manager by site ID.
     */
    @Override
    public BCSiteInternal copy() {
        BCSiteInternal copy = new BCSiteInternal();
        copy.setSiteID(getSiteID());
        copy.setName(getName());
        copy.setNotes(getNotes());
        copy.setAddress(getAddress());
        copy.setSiteAccessType(getSiteAccessType());
        if (getCustomValues() != null) {
            copy.setCustomValues(getCustomValues().clone());
        }

        if (getMaps() != null) {
            copy.setMaps(getMaps().clone());
        }

        copy.setCreatedAt(getCreatedAt());
        copy.setModifiedAt(getModifiedAt());
        copy.setBeaconCount(getBeaconCount());
        copy.setTeamID(getTeamID());
        copy.setCachedAt(getCachedAt());
        copy.setSyncedAt(getSyncedAt());
        copy.setSyncStatus(getSyncStatus());
        copy.setCachedCategoriesAt(getCachedCategoriesAt());
        if (getCachedCategories() != null) {
            // getCachedCategories returns a view over the stored array, so toArray is what
            // detaches the copy from the original's array; clone then makes one more array.
            BCCategory[] categoriesCopy = getCachedCategories().toArray(new BCCategory[getCachedCategories().size()]);
            copy.setCachedCategories(categoriesCopy.clone());
        }
        copy.setCachedBeaconsAt(getCachedBeaconsAt());
        copy.setNumberOfBeaconsCached(getNumberOfBeaconsCached());

        return copy;
    }

    /**
     * Turns the parent's List<? extends BCBeacon> into a List<BCBeacon> by copying into a new
     * ArrayList, which callers can change without touching the beacon manager's cache.
     */
    @Override
    public List<BCBeacon> getCachedBeacons() {
        return new ArrayList<BCBeacon>(super.getCachedBeacons());
    }

    /**
     * Copies the server-facing properties of site onto this object; the cache fields (cached
     * categories and their time, cached beacon count and time) and cachedAt keep their current
     * values.
     */
    public void copyApiPropertiesFromSite(BCSiteInternal site) {
        setSiteID(site.getSiteID());
        if (!StringUtils.isBlank(getSiteID())) {
            setSyncedAt(new Date());
            setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        }
        setName(site.getName());
        setTeamID(site.getTeamID());
        setSiteAccessType(site.getSiteAccessType());
        setAddress(site.getAddress());
        setMaps(site.getMaps());
        setCustomValues(site.getCustomValues());
        setNotes(site.getNotes());
        setBeaconCount(site.getBeaconCount());
        setCreatedAt(site.getCreatedAt());
        setModifiedAt(site.getModifiedAt());
        setSyncedAt(site.getSyncedAt());
        setSyncStatus(site.getSyncStatus());
    }

    @Override
    public boolean isSyncedOrRestored() {
        // True for SYNCED and RESTORED; NOT_SYNCED and any other status give false.
        return getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED || getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED;
    }

    @Override
    public Location getLocation() {
        // The location comes from the address, so a site without an address has no location.
        if (getAddress() != null) {
            return getAddress().getLocation();
        }

        return null;
    }

    public String description() {
        return getName();
    }

    /**
     * Only the class and the ID are compared, so two sites with null IDs are equal whatever their
     * other fields hold.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        BCSiteInternal otherSite = (BCSiteInternal) object;
        if (id == null) {
            if (otherSite.id != null) {
                return false;
            }
        } else if (!id.equals(otherSite.id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the ID to stay consistent with equals: a null ID gives 31 * 1 + 0 = 31, any
        // other gives 31 + id.hashCode().
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field; dates go as nullable Long
        // milliseconds and arrays through writeTypedArray, which also accepts null. mSiteCallback
        // and the team-switch and insights fields are not written.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.teamID);

        dest.writeInt(this.beaconCount);
        dest.writeParcelable(this.siteAccessType, flags);
        dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        dest.writeValue(this.modifiedAt == null ? null : this.modifiedAt.getTime());
        dest.writeValue(this.syncedAt == null ? null : this.syncedAt.getTime());
        dest.writeValue(this.cachedAt == null ? null : this.cachedAt.getTime());
        dest.writeSerializable(this.syncStatus);
        dest.writeString(this.notes);
        dest.writeParcelable(this.address, flags);

        dest.writeTypedArray(this.maps, flags);
        dest.writeInt(this.mNumberOfBeaconsCached);
        dest.writeValue(this.cachedBeaconsAt == null ? null : this.cachedBeaconsAt.getTime());
        dest.writeTypedArray(this.cachedCategories, flags);
        dest.writeValue(this.cachedCategoriesAt == null ? null : this.cachedCategoriesAt.getTime());
        dest.writeTypedArray(this.customValues, flags);
    }

    /**
     * Parcelable uses this to rebuild a site, or an array of them, from a Parcel; single sites go
     * through the private Parcel constructor.
     */
    public static final Parcelable.Creator<BCSiteInternal> CREATOR = new Parcelable.Creator<BCSiteInternal>() {
        @Override
        public BCSiteInternal createFromParcel(Parcel source) {
            return new BCSiteInternal(source);
        }

        @Override
        public BCSiteInternal[] newArray(int size) {
            return new BCSiteInternal[size];
        }
    };
}
