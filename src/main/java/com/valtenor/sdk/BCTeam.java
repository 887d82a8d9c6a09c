/*
 * Models a team: its name, owner, role, counts of apps, teammates, beacons and categories,
 * creation time, and arrays of recent alerts and beacon regions. These add to the id, site count
 * and cached-collection fields it inherits from BCTeamApi, and all of them travel together through
 * an Android Parcel. Equality and hashing rest on the inherited id alone. The two array fields are
 * volatile and their accessors synchronized, so a whole array swapped in on one thread is seen by
 * others; the getters hand back the stored array itself, not a copy.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A team with its owner, role, counts, alerts and beacon regions.
 */
public class BCTeam extends BCTeamApi implements Parcelable {

    private String name;
    private BCPerson owner;
    private BCTeamRole teamRole;
    /**
     * The counts are boxed so a Parcel can carry null. The no-argument constructor starts them at
     * 0, but a team rebuilt from a Parcel keeps whatever was written, null included.
     */
    private Integer appCount;
    private Integer teammateCount;
    private Integer beaconCount;
    private Integer categoryCount;
    /**
     * Sent through the Parcel as epoch milliseconds; a null date comes back as null.
     */
    private Date createdAt;
    /**
     * volatile plus the synchronized accessors below make a replaced array visible across threads;
     * writes to elements inside the array are not guarded by them.
     */
    private volatile BCAlert[] recentAlerts;
    private volatile BCBeaconRegion[] beaconRegions;

    /**
     * The team's name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The team's owner.
     */
    public BCPerson getOwner() {
        return owner;
    }

    public void setOwner(BCPerson owner) {
        this.owner = owner;
    }

    /**
     * The team role.
     */
    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    public void setTeamRole(BCTeamRole teamRole) {
        this.teamRole = teamRole;
    }

    /**
     * The number of apps associated with the team.
     */
    public Integer getAppCount() {
        return appCount;
    }

    public void setAppCount(Integer appCount) {
        this.appCount = appCount;
    }

    /**
     * The number of teammates associated with the team.
     */
    public Integer getTeammateCount() {
        return teammateCount;
    }

    public void setTeammateCount(Integer teammateCount) {
        this.teammateCount = teammateCount;
    }

    /**
     * The number of beacons associated with the team.
     */
    public Integer getBeaconCount() {
        return beaconCount;
    }

    public void setBeaconCount(Integer beaconCount) {
        this.beaconCount = beaconCount;
    }

    /**
     * The number of content categories associated with the team.
     */
    public Integer getCategoryCount() {
        return categoryCount;
    }

    public void setCategoryCount(Integer categoryCount) {
        this.categoryCount = categoryCount;
    }

    /**
     * The time at which the team was created.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The latest alerts associated with the team.
     */
    public synchronized BCAlert[] getRecentAlerts() {
        return recentAlerts;
    }

    public synchronized void setRecentAlerts(BCAlert[] recentAlerts) {
        this.recentAlerts = recentAlerts;
    }

    /**
     * The beacon regions associated with the team.
     */
    public synchronized BCBeaconRegion[] getBeaconRegions() {
        return beaconRegions;
    }

    public synchronized void setBeaconRegions(BCBeaconRegion[] beaconRegions) {
        this.beaconRegions = beaconRegions;
    }

    /**
     * Starts the inherited siteCount and the four counts declared here at 0, so their getters
     * return 0 rather than null before real values arrive; every other field stays null.
     */
    public BCTeam() {
        siteCount = 0;
        appCount = 0;
        teammateCount = 0;
        beaconCount = 0;
        categoryCount = 0;
    }

    //region Overrides
    //---------------------------------------------------------------------------
    // Overrides
    //---------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // Only the inherited id feeds the hash, matching equals. A null id gives 31, and two teams
        // with the same id hash alike whatever their names or counts.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing with getClass rather than instanceof means an instance of a subclass never
        // equals a plain BCTeam, even when the ids match.
        if (getClass() != obj.getClass())
            return false;
        BCTeam other = (BCTeam) obj;
        // Two teams whose ids are both null count as equal to each other.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
    //endregion

    //region Parcelable Overrides
    //---------------------------------------------------------------------------
    // Parcelable Overrides
    //---------------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes twenty-four values in a fixed order: the team's own fields first, then the
        // inherited caches, each followed by its timestamp. The Parcel constructor reads them back
        // in exactly this order, so changing one side without the other shifts every later read
        // onto the wrong field.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeParcelable(this.owner, flags);
        dest.writeParcelable(this.teamRole, flags);
        // writeValue tags each value with its type, so a null Integer survives the trip, which
        // writeInt could not do.
        dest.writeValue(this.siteCount);
        dest.writeValue(this.appCount);
        dest.writeValue(this.teammateCount);
        dest.writeValue(this.beaconCount);
        dest.writeValue(this.categoryCount);
        // Dates travel as Long epoch milliseconds, or as a null value when unset. The Parcel
        // constructor turns each one back into a Date or into null.
        dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        // writeTypedArray accepts a null array, and createTypedArray then returns null on the
        // reading side.
        dest.writeTypedArray(this.recentAlerts, flags);
        dest.writeTypedArray(this.beaconRegions, flags);
        dest.writeTypedArray(this.mCachedApps, flags);
        dest.writeValue(this.mCachedAppsAt == null ? null : this.mCachedAppsAt.getTime());
        dest.writeTypedArray(this.mCachedTeammates, flags);
        dest.writeValue(this.mCachedTeammatesAt == null ? null : this.mCachedTeammatesAt.getTime());
        dest.writeValue(this.mNumberOfSitesCached);
        dest.writeValue(this.mCachedSitesAt == null ? null : this.mCachedSitesAt.getTime());
        dest.writeTypedArray(this.mCachedBeaconRegions, flags);
        dest.writeValue(this.mCachedBeaconRegionsAt == null ? null : this.mCachedBeaconRegionsAt.getTime());
        dest.writeTypedArray(this.mCachedCategories, flags);
        dest.writeValue(this.mCachedCategoriesAt == null ? null : this.mCachedCategoriesAt.getTime());
        dest.writeValue(this.mNumberOfBeaconsCached);
        dest.writeValue(this.mCachedBeaconsAt == null ? null : this.mCachedBeaconsAt.getTime());
        dest.writeTypedArray(this.mCachedTeamInvites, flags);
        dest.writeValue(this.mCachedTeamInvitesAt == null ? null : this.mCachedTeamInvitesAt.getTime());
    }

    /**
     * Android uses this static field to rebuild teams. createFromParcel goes through readTeam to
     * the private Parcel constructor, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<BCTeam> CREATOR = new Parcelable.Creator<BCTeam>() {

        @Override
        public BCTeam createFromParcel(Parcel source) {
            return readTeam(source);
        }

        @Override
        public BCTeam[] newArray(int size) {
            return allocTeamArray(size);
        }

        public BCTeam readTeam(Parcel source) {
            return new BCTeam(source);
        }

        public BCTeam[] allocTeamArray(int size) {
            return new BCTeam[size];
        }

    };

    private BCTeam(Parcel source) {
        // Reads the values writeToParcel produced, in the same order. Each nested Parcelable is
        // read with the class loader of its own class so that its CREATOR can be found.
        this.id = source.readString();
        this.name = source.readString();
        this.owner = source.readParcelable(BCPerson.class.getClassLoader());
        this.teamRole = source.readParcelable(BCTeamRole.class.getClassLoader());
        this.siteCount = (Integer) source.readValue(Integer.class.getClassLoader());
        this.appCount = (Integer) source.readValue(Integer.class.getClassLoader());
        this.teammateCount = (Integer) source.readValue(Integer.class.getClassLoader());
        this.beaconCount = (Integer) source.readValue(Integer.class.getClassLoader());
        this.categoryCount = (Integer) source.readValue(Integer.class.getClassLoader());
        // The Long becomes a Date only when one was written; a null tag leaves createdAt null.
        Long tmpCreatedAt = (Long) source.readValue(Long.class.getClassLoader());
        this.createdAt = tmpCreatedAt == null ? null : new Date(tmpCreatedAt);
        this.recentAlerts = source.createTypedArray(BCAlert.CREATOR);
        this.beaconRegions = source.createTypedArray(BCBeaconRegion.CREATOR);
        this.mCachedApps = source.createTypedArray(BCAppInternal.CREATOR);
        Long tmpMCachedAppsAt = (Long) source.readValue(Long.class.getClassLoader());
        this.mCachedAppsAt = tmpMCachedAppsAt == null ? null : new Date(tmpMCachedAppsAt);
        this.mCachedTeammates = source.createTypedArray(BCPerson.CREATOR);
        Long tmpMCachedTeammatesAt = (Long) source.readValue(Long.class.getClassLoader());
        this.mCachedTeammatesAt = tmpMCachedTeammatesAt == null ? null : new Date(tmpMCachedTeammatesAt);
        this.mNumberOfSitesCached = (Integer) source.readValue(Integer.class.getClassLoader());
        Long tmpMCachedSitesAt = (Long) source.readValue(Long.class.getClassLoader());
        this.mCachedSitesAt = tmpMCachedSitesAt == null ? null : new Date(tmpMCachedSitesAt);
        this.mCachedBeaconRegions = source.createTypedArray(BCBeaconRegion.CREATOR);
        Long tmpMCachedBeaconRegionsAt = (Long) source.readValue(Long.class.getClassLoader());
        this.mCachedBeaconRegionsAt = tmpMCachedBeaconRegionsAt == null ? null : new Date(tmpMCachedBeaconRegionsAt);
        this.mCachedCategories = source.createTypedArray(BCCategory.CREATOR);
        Long tmpMCachedCategoriesAt = (Long) source.readValue(Long.class.getClassLoader());
        this.mCachedCategoriesAt = tmpMCachedCategoriesAt == null ? null : new Date(tmpMCachedCategoriesAt);
        this.mNumberOfBeaconsCached = (Integer) source.readValue(Integer.class.getClassLoader());
        Long tmpMCachedBeaconsAt = (Long) source.readValue(Long.class.getClassLoader());
        this.mCachedBeaconsAt = tmpMCachedBeaconsAt == null ? null : new Date(tmpMCachedBeaconsAt);
        this.mCachedTeamInvites = source.createTypedArray(BCTeamInvite.CREATOR);
        Long tmpMCachedTeamInvitesAt = (Long) source.readValue(Long.class.getClassLoader());
        this.mCachedTeamInvitesAt = tmpMCachedTeamInvitesAt == null ? null : new Date(tmpMCachedTeamInvitesAt);
    }
    //endregion
}
