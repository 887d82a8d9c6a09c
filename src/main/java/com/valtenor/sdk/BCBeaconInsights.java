/*
 * Beacon-specific insights that add a beacon ID and a beacon name to the shared BCInsights data
 * and carry all of it across Android Parcels.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulates insights for a beacon.
 */
public class BCBeaconInsights extends BCInsights
{
    private String beaconID;
    private String beaconName;

    public String getBeaconID()
    {
        return this.beaconID;
    }

    public void setBeaconID(String beaconID)
    {
        this.beaconID = beaconID;
    }

    public String getBeaconName()
    {
        return this.beaconName;
    }

    public void setBeaconName(String beaconName)
    {
        this.beaconName = beaconName;
    }

    public BCBeaconInsights()
    {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parent's fields are written first, and the Parcel constructor reads them first
        // through super(in). The two beacon strings must follow in the same order, or every later
        // value would be read from the wrong position.
        super.writeToParcel(dest, flags);
        dest.writeString(this.beaconID);
        dest.writeString(this.beaconName);
    }

    /**
     * Only CREATOR uses this, to rebuild an instance from a Parcel produced by writeToParcel.
     */
    private BCBeaconInsights(Parcel in)
    {
        super(in);
        this.beaconID = in.readString();
        this.beaconName = in.readString();
    }

    public static final Parcelable.Creator<BCBeaconInsights> CREATOR = new Parcelable.Creator<BCBeaconInsights>()
    {
        @Override
        public BCBeaconInsights createFromParcel(Parcel source)
        {
            return new BCBeaconInsights(source);
        }

        @Override
        public BCBeaconInsights[] newArray(int size)
        {
            return new BCBeaconInsights[size];
        }
    };
}
