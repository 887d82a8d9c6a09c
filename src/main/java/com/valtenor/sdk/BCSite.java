package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * Represents a geographical location where the related BCBeacon instances can be found.
 */
public interface BCSite extends Parcelable {

    /**
     * Display names are fixed strings; the capitalize argument of getDisplayName has no effect.
     */
    public enum BCSiteState {
        BC_SITE_STATE_UNKNOWN("Unknown"),
        BC_SITE_STATE_INSIDE("Inside"),
        BC_SITE_STATE_OUTSIDE("Outside");

        private String mDisplayName;

        /**
         * @return A user friendly name of the site state
         */
        public String getDisplayName(boolean capitalize) {
            // The capitalize flag is ignored; the stored name is always returned as is.
            return mDisplayName;
        }

        BCSiteState(String displayName) {
            this.mDisplayName = displayName;
        }
    }

    /**
     * @return the site id
     */
    public String getSiteID();

    /**
     * @param siteID - the site id
     */
    public void setSiteID(String siteID);

    /**
     * @return the name of the site
     */
    public String getName();

    /**
     * @param mName - a site name
     */
    public void setName(String mName);

    /**
     * @return An object that contains the address associated with this site
     */
    public BCAddress getAddress();

    /**
     * @param address - An object that contains the address associated with this site
     */
    public void setAddress(BCAddress address);

    /**
     * @return The date the site was created
     */
    public Date getCreatedAt();

    /**
     * @return the date the site was updated
     */
    public Date getModifiedAt();

    /**
     * @return The date the site was synced.
     */
    public Date getSyncedAt();

    /**
     * @return a count of the sites beacons
     */
    public int getBeaconCount();

    /**
     * Sets the number of total beacons this site has
     *
     * @param mBeaconCount A beacon count
     */
    public void setBeaconCount(int mBeaconCount);

    /**
     * @return text describing this site
     */
    public String getNotes();

    /**
     * @param notes - notes
     */
    public void setNotes(String notes);

    /**
     * @return The date the site was cached
     */
    public Date getCachedAt();

    /**
     * @return the access type for this site
     */
    public BCSiteAccessType getSiteAccessType();

    /**
     * @param siteAccessType An objects that contains  site access type information
     */
    public void setSiteAccessType(BCSiteAccessType siteAccessType);

    /**
     * @return Whether this site has been synced or restored
     */
    public boolean isSyncedOrRestored();

    /**
     * @return the maps in this sites
     */
    public BCMap[] getMaps();

    /**
     * @return Gets the current location of the site
     */
    public Location getLocation();

    /**
     * @return BcCustomValue[]       An array of BCCustomValue objects
     */
    public BCCustomValue[] getCustomValues();

    /**
     * @param customValue Sets the values for BCCustomValue
     */
    public void setCustomValues(BCCustomValue[] customValue);

    /**
     * @return Returns the Team ID associated with this site
     */
    public String getTeamID();

    /**
     * Sets the team ID associated with this site
     *
     * @param teamID The team ID of the site
     */
    public void setTeamID(String teamID);


    /**
     * Gets the beacons of this site.
     *
     * @param ignoreCache A flag to indicate if the comp;etaion bock should use the cached values
     * @param completion  A callback which will be invoked asynchronously when the requested beacons are available
     */
    public void getBeacons(boolean ignoreCache, BCSiteCallback completion);

    /**
     * This will only get the cached beacons
     *
     * @return A cached list BCBeacons
     */
    public List<BCBeacon> getCachedBeacons();

    /**
     * @return the status of the site that was synced or not
     */
    public BCBeacon.BCSyncStatus getSyncStatus();

    /**
     * Returns a copy of this site
     *
     * @return A copy of a BCSite
     */
    public BCSite copy();

    /**
     * Updates a site on the server
     *
     * @param site     A site containing the changes
     * @param callback A callback which will be invoked asynchronously when the request are available
     */
    public void updateSite(BCSite site, BCSiteCallback callback);

    /**
     * Get categories for this site
     *
     * @param ignoreCache       A flag to indicate if the completion block should use the cached values
     * @param siteInteractionCb A callback which will be invoked when the categories are available
     */
    public void getCategories(boolean ignoreCache, BCSiteCallback siteInteractionCb);
}
