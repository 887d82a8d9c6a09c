/*
 * Describes one beacon advertising mode as an id plus an internal name and a display name, sent
 * across Android Parcels. The public constants define the seven known mode ids, 1 to 7, which
 * isValidBeaconModeID checks against. getDescription picks the text to show.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulates a beacon mode.
 */
public class BCBeaconMode implements Parcelable
{
    /**
     * Secure beacon mode ID.
     */
    public static final int BC_BEACON_MODE_ID_SECURE = 1;
    /**
     * iBeacon only mode ID.
     */
    public static final int BC_BEACON_MODE_ID_IBEACON = 2;
    /**
     * iBeacon + secure mode ID.
     */
    public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE = 3;
    /**
     * UID only mode ID.
     */
    public static final int BC_BEACON_MODE_ID_UID = 4;
    /**
     * URL only mode ID.
     */
    public static final int BC_BEACON_MODE_ID_URL = 5;
    /**
     * Newborn mode ID.
     */
    public static final int BC_BEACON_MODE_ID_NEW_BORN = 6;
    /**
     * iBeacon + UID mode ID.
     */
    public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_UID = 7;

    /**
     * Neither the setter nor the constructor validates it; use isValidBeaconModeID to check a
     * value.
     */
    private int id;

    private String name;

    private String displayName;

    public int getBeaconModeID()
    {
        return this.id;
    }

    public void setBeaconModeID(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public BCBeaconMode(int id)
    {
        this.id = id;
    }

    public BCBeaconMode()
    {
    }

    /**
     * Returns the display name, or the name if no display name is set.
     *
     * @return string
     */
    public String getDescription()
    {
        // A blank display name falls back to name; for example, displayName "" and name "Secure"
        // gives "Secure".
        if (!StringUtils.isBlank(this.displayName))
        {
            return this.displayName;
        }
        else
        {
            return this.name;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order id, name, displayName must match the reads in the private Parcel
        // constructor.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

    private BCBeaconMode(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    public static final Creator<BCBeaconMode> CREATOR = new Creator<BCBeaconMode>()
    {
        @Override
        public BCBeaconMode createFromParcel(Parcel source)
        {
            return new BCBeaconMode(source);
        }

        @Override
        public BCBeaconMode[] newArray(int size)
        {
            return new BCBeaconMode[size];
        }
    };

    /**
     * Accepts exactly the seven constants, so any value outside 1 to 7, such as 0 or 8, is
     * rejected.
     */
    public static boolean isValidBeaconModeID(int beaconModeID)
    {
        return beaconModeID == BC_BEACON_MODE_ID_SECURE ||
               beaconModeID == BC_BEACON_MODE_ID_IBEACON ||
               beaconModeID == BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE ||
               beaconModeID == BC_BEACON_MODE_ID_UID ||
               beaconModeID == BC_BEACON_MODE_ID_URL ||
               beaconModeID == BC_BEACON_MODE_ID_NEW_BORN ||
               beaconModeID == BC_BEACON_MODE_ID_IBEACON_PLUS_UID;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
