/*
 * A site-level kind of BCInsights that adds no fields. Its CREATOR rebuilds an instance by handing
 * the Parcel to the superclass constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulates insights for a site.
 */
public class BCSiteInsights extends BCInsights
{
    public BCSiteInsights()
    {
    }

    private BCSiteInsights(Parcel in)
    {
        // There are no fields of its own, so the whole Parcel layout is defined by BCInsights.
        super(in);
    }

    public static final Parcelable.Creator<BCSiteInsights> CREATOR = new Parcelable.Creator<BCSiteInsights>()
    {
        @Override
        public BCSiteInsights createFromParcel(Parcel source)
        {
            return new BCSiteInsights(source);
        }

        @Override
        public BCSiteInsights[] newArray(int size)
        {
            return new BCSiteInsights[size];
        }
    };
}
