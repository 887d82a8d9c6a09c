package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packages up needed information about the {@link BCSite}s tagged by varying proximities of {@link BCBeacon}s.
 */
public class BCMicroLocation implements Parcelable
{
    private static final String TAG = "BCMicroLocation";

    /**
     * The SerializedName values fix the JSON keys Gson uses, so renaming a field does not change
     * the wire format.
     */
    @SerializedName("sites")
    private BCSiteInternal[] mSites;

    @SerializedName("beaconsForSiteID")
    private Map<String, BCBeaconInternal[]> mBeaconsForSiteID;

    @SerializedName("beacons")
    private List<BCBeacon> mAllBeacons;

    /**
     * The timestamp is the only field equals and hashCode use. writeToParcel calls getTime() on
     * it, so it must be set before the object is parceled.
     */
    private Date mTimestamp;

    private Location mLocation;

    public List<BCSite> getSites()
    {
        if (mSites == null) return null;
        // The internal array is cast to BCSite[], which works because arrays are covariant. The
        // list returned is a fixed-size view backed by mSites, not a copy.
        return Arrays.asList((BCSite[])mSites);
    }

    public void setSites(List<BCSite> sites)
    {
        // sites must not be null, and every element must be a BCSiteInternal. Storing anything
        // else in a BCSiteInternal[] throws ArrayStoreException.
        mSites = sites.toArray(new BCSiteInternal[sites.size()]);
    }

    public Map<String, List<BCBeacon>> getBeaconsForSiteID()
    {
        // The outer map is a new HashMap, but each value list is a fixed-size view over the stored
        // array.
        Map<String, List<BCBeacon>> copy = new HashMap<String, List<BCBeacon>>();
        for(Map.Entry<String, BCBeaconInternal[]> entry : mBeaconsForSiteID.entrySet())
        {
            copy.put(entry.getKey(), Arrays.asList((BCBeacon[])entry.getValue()));
        }

        return copy;
    }

    /**
     * Replaces the map with a plain HashMap. mAllBeacons is left as it was, so getBeacons keeps
     * returning any flat list cached before this call.
     */
    public void setBeaconsForSiteID(Map<String, List<BCBeaconInternal>> beacons)
    {
        Map<String, BCBeaconInternal[]> arrays = new HashMap<String, BCBeaconInternal[]>();
        for(Map.Entry<String, List<BCBeaconInternal>> entry : beacons.entrySet())
        {
            arrays.put(entry.getKey(), entry.getValue().toArray(new BCBeaconInternal[entry.getValue().size()]));
        }
        mBeaconsForSiteID = arrays;
    }

    /**
     * Builds the flat list once from the per-site arrays and caches it. When there is no map, it
     * returns a new empty list each time and caches nothing.
     */
    public List<BCBeacon> getBeacons()
    {
        // If the list of all beacons is already set, return it
        if (mAllBeacons != null)
        {
            return mAllBeacons;
        }
        // If the map is null,
        else if (mBeaconsForSiteID == null)
        {
            // We must have no beacons.
            return new ArrayList<BCBeacon>();
        }

        // Otherwise, create a synchronized list and populate it from the map
        mAllBeacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
        // The flat list follows the map's iteration order, not the order of mSites.
        Collection<BCBeaconInternal[]> values = mBeaconsForSiteID.values();
        for (BCBeaconInternal[] array : values)
        {
            mAllBeacons.addAll(Arrays.asList(array));
        }

        return mAllBeacons;
    }

    public void setBeacons(List<BCBeacon> beacons)
    {
        mAllBeacons = beacons;
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        mTimestamp = timestamp;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    public void setLocation(Location location)
    {
        mLocation = location;
    }

    /**
     * mSites and mTimestamp start as null. The site queries below iterate mSites, and
     * writeToParcel reads mTimestamp, so both must be set first.
     */
    public BCMicroLocation()
    {
        mBeaconsForSiteID = new ConcurrentHashMap<String, BCBeaconInternal[]>();
    }

    /**
     * Every beacon must be a BCBeaconInternal, or the cast below throws ClassCastException.
     * mAllBeacons wraps the caller's list rather than copying it, so later changes to that list
     * show through.
     */
    public BCMicroLocation(Set<BCSite> sites, List<BCBeacon> beacons)
    {
        mSites = sites.toArray(new BCSiteInternal[sites.size()]);

        mAllBeacons = Collections.synchronizedList(beacons);

        mBeaconsForSiteID = new ConcurrentHashMap<String, BCBeaconInternal[]>();

        Map<String, List<BCBeaconInternal>> tmpMap = new HashMap<String, List<BCBeaconInternal>>();
        for(BCBeacon b : beacons)
        {
            BCBeaconInternal beacon = (BCBeaconInternal)b;
            // Beacons with no site are grouped under the empty-string key. For example, b1 and b2
            // at site "A" plus a siteless b3 give {"A": [b1, b2], "": [b3]}.
            String siteID = (beacon.getSite() == null) ? "" : beacon.getSite().getSiteID();
            List<BCBeaconInternal> arr = tmpMap.get(siteID);
            if (arr == null)
            {
                arr = new ArrayList<BCBeaconInternal>();
                tmpMap.put(siteID, arr);
            }
            arr.add(beacon);
        }

        setBeaconsForSiteID(tmpMap);
    }

    /**
     * A list of sites, that current nearby beacons are associated with.
     *
     * @return {@link List<BCSite>} containing the sites associated with BCMicroLocation, with beacons at the provided proximity
     */
    public List<BCSite> getSitesWithBeaconsInProximity(BCBeacon.BCProximity minimumProximity)
    {
        List<BCSite> sitesWithBeaconsInProximity = new ArrayList<BCSite>();

        for (BCSiteInternal site : mSites)
        {
            try
            {
                List<BCBeacon> beaconsForSite = this.getBeaconsForSite(site, minimumProximity);

                if (beaconsForSite.size() > 0)
                {
                    sitesWithBeaconsInProximity.add(site);
                }
            }
            catch (Exception e)
            {
                Logger.Printer.error(TAG, e.toString());
            }
        }

        return sitesWithBeaconsInProximity;
    }

    /**
     * A list of sites, that current nearby beacons are associated with.
     *
     * @return {@link List<BCSite>} containing sites, that have beacons with categories assigned, associated with BCMicroLocation
     */
    public List<BCSite> getSitesWithCategoriesInProximity(BCBeacon.BCProximity minimumProximity)
    {
        List<BCSite> sitesWithCategoriesInProximity = new ArrayList<BCSite>();

        for (BCSiteInternal site : mSites)
        {
            try
            {
                List<BCCategory> categoriesForSite = this.getCategoriesForSite(site, minimumProximity);

                if (categoriesForSite.size() > 0)
                {
                    sitesWithCategoriesInProximity.add(site);
                }
            }
            catch (Exception e)
            {
                Logger.Printer.error(TAG, e.toString());
            }
        }

        return sitesWithCategoriesInProximity;
    }

    /**
     * List of nearby beacons from a given BCSite.  If no beacons are nearby then an empty list is returned.
     *
     * @param site {@link BCSite} to query for associated beacons
     * @return {@link List<BCBeacon>}, possibly empty
     * @throws Exception if site is null
     */
    public List<BCBeacon> getBeaconsForSite(BCSite site, BCBeacon.BCProximity minimumProximity) throws Exception
    {
        if (site == null)
        {
            throw new Exception("Expected BCSite is null");
        }
        BCBeaconInternal[] beacons = mBeaconsForSiteID.get(site.getSiteID());
        if (beacons != null)
        {
            List<BCBeacon> lobs = Arrays.asList((BCBeacon[])beacons);
            if (lobs.size() > 0)
            {
                List<BCBeacon> filteredBeacons = CollectionFilters.filterByProximity(lobs, minimumProximity);
                return CollectionFilters.sortBeaconsByAccuracy(filteredBeacons, true);
            }
        }

        return new ArrayList<BCBeacon>();
    }

    /**
     * List of categories assigned to nearby beacons from a given BCSite.  If no beacons are nearby then an empty list is returned.
     *
     * @param site {@link BCSite} to query for associated categories, attached to associated beacons
     * @return {@link List<BCCategory>}, possibly empty
     * @throws Exception if site is null
     */
    public List<BCCategory> getCategoriesForSite(BCSite site, BCBeacon.BCProximity minimumProximity) throws Exception
    {
        if (site == null)
        {
            throw new Exception("Expected BCSite is null");
        }

        List<BCBeacon> beaconsForSite = getBeaconsForSite(site, minimumProximity);
        if (beaconsForSite.size() > 0)
        {
            List<BCCategory> categories = new ArrayList<BCCategory>();
            for (BCBeacon beacon : beaconsForSite)
            {
                if (beacon.getCategories() != null && beacon.getCategories().length > 0)
                {
                    categories.addAll(Arrays.asList(beacon.getCategories()));
                }
            }

            return categories;
        }

        return new ArrayList<BCCategory>();
    }

    /**
     * The map point, or an approximation of, location from the immediate beacons of a given site.  Or, if the site has no
     *  immediate beacons with a map point, then the near beacons are used.
     *
     * @param site {@link BCSite} to query beacons that determine map point location
     * @return {@link BCMapPoint} or null
     * @throws Exception if site is null
     */
    public BCMapPoint getMapPointForSite(BCSite site) throws Exception
    {
        if (site == null)
        {
            throw new Exception("Expected BCSite is null");
        }

        BCMapPoint mapPoint;

        // Check for beacons that are closest to provided site
        List<BCBeacon> immediateBeaconsForSite = getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
        mapPoint = determineMapPointForBeacons(immediateBeaconsForSite);

        if (mapPoint == null)
        {
            // If no map point, check again for near beacons that are closest to provided site
            List<BCBeacon> nearBeaconsforSite = getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
            mapPoint = determineMapPointForBeacons(nearBeaconsforSite);
        }

        return mapPoint;
    }

    /**
     * An empty list gives null. A single beacon returns its own map point object, which may be
     * null, without averaging. With several beacons, the result averages the beacons that have a
     * map point and ignores the rest.
     */
    private BCMapPoint determineMapPointForBeacons(List<BCBeacon> beacons) throws Exception
    {
        if (beacons == null)
        {
            throw new Exception("Expected List<BCBeacon> is null");
        }

        if (beacons.size() == 0)
        {
            return null;
        }
        else if (beacons.size() == 1)
        {
            return beacons.get(0).getMapPoint();
        }
        else
        {
            double constructedX = 0;
            double constructedY = 0;
            int beaconWithMapPointCount = 0;
            BCMapPoint firstMapPoint = null;
            for (BCBeacon beacon : beacons)
            {
                if (beacon.getMapPoint() != null)
                {
                    constructedX += beacon.getMapPoint().getPoint().getX();
                    constructedY += beacon.getMapPoint().getPoint().getY();
                    beaconWithMapPointCount++;
                    if (firstMapPoint == null) firstMapPoint = beacon.getMapPoint();
                }
            }

            // The averaged point is new and carries only a map ID and coordinates. It has no point
            // ID, map name or modifiedAt.
            if (beaconWithMapPointCount > 0)
            {
                BCMapPoint mapPoint = new BCMapPoint();
                mapPoint.setMapID(firstMapPoint.getMapID());
                // For example, map points at (2, 4) and (4, 8), plus one beacon without a map
                // point, give (3, 6).
                mapPoint.setPoint(new BCPoint(constructedX / beaconWithMapPointCount, constructedY / beaconWithMapPointCount));
                return mapPoint;
            }
        }

        return null;
    }

    /**
     * Standard equals method that only compares on timestamp
     * @param object The object to compare
     * @return <code>true</code> if equal
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (object == null)
        {
            return false;
        }
        if (getClass() != object.getClass())
        {
            return false;
        }
        // Only the timestamps are compared. Two micro-locations taken at the same instant are
        // equal even if their sites and beacons differ.
        BCMicroLocation other = (BCMicroLocation) object;
        if (mTimestamp == null)
        {
            if (other.mTimestamp != null)
            {
                return false;
            }
        } else if (!mTimestamp.equals(other.mTimestamp))
        {
            return false;
        }
        return true;
    }

    /**
     * Standard hashCode method that only uses timestamp.
     * @return the hashCode of this model.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mTimestamp == null) ? 0 : mTimestamp.hashCode());
        return result;
    }

    /**
     * Flatten this object in to a Parcel
     *
     * @param out The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order is sites, then the per-site bundle, then the timestamp, matching the
        // Parcel constructor. mLocation and mAllBeacons are not written. After reading back,
        // getBeacons rebuilds the flat list from the map.
        out.writeTypedArray(mSites, flags);
        // A Bundle stores ArrayLists of Parcelables, not typed arrays. Each array is therefore
        // copied into an ArrayList under its site ID key.
        Bundle beaconsForSiteIdBundle = new Bundle();
        for (String key : mBeaconsForSiteID.keySet())
        {
            List<BCBeaconInternal> list = Arrays.asList(mBeaconsForSiteID.get(key));
            ArrayList<BCBeaconInternal> arrList = new ArrayList<BCBeaconInternal>(list);
            beaconsForSiteIdBundle.putParcelableArrayList(key, arrList);
        }
        out.writeBundle(beaconsForSiteIdBundle);
        // Throws NullPointerException if mTimestamp was never set.
        out.writeLong(mTimestamp.getTime());
    }

    /**
     * The describeContents() method returns a bitmask indicating the set of special object types marshalled by the Parcelable.
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * <p>Factory that produces BCMicroLocation objects from a Parcel.</p>
     * <p>Ensure that the objects being reconstructed from a Parcel are being written using the same version of the class.
     * <p>For example, if you are distributing your application, any object written to disk may be read later using a different version of the class.
     * It is important to ensure that you can safely read objects written using older versions of the class.</p>

     *
     * @return the new  BCMicroLocation object created from the parcel
     */
    public static final Creator<BCMicroLocation> CREATOR = new Creator<BCMicroLocation>()
    {
        @Override
        public BCMicroLocation createFromParcel(Parcel in)
        {
            return new BCMicroLocation(in);
        }

        @Override
        public BCMicroLocation[] newArray(int size)
        {
            return new BCMicroLocation[size];
        }
    };

    /**
     * Builds the object from a Parcel.
     *
     * @param in The Parcel from which the object should be read.
     */
    private BCMicroLocation(Parcel in)
    {
        // mLocation is not in the parcel, so it is null after reading.
        mSites = in.createTypedArray(BCSiteInternal.CREATOR);
        mBeaconsForSiteID = new ConcurrentHashMap<String, BCBeaconInternal[]>();
        Bundle beaconForSiteIDBundle = in.readBundle(BCMicroLocation.class.getClassLoader());
        for (String key : beaconForSiteIDBundle.keySet())
        {
            ArrayList<BCBeaconInternal> list = beaconForSiteIDBundle.getParcelableArrayList(key);
            BCBeaconInternal[] array = list.toArray(new BCBeaconInternal[list.size()]);
            mBeaconsForSiteID.put(key, array);
        }
        // The timestamp is written as a primitive long, so it always comes back as a Date. It is
        // never null here.
        mTimestamp = new Date(in.readLong());
    }
}
