/*
 * Insights for an app, adding nothing to BCInsights except its own Parcelable creator.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulates insights for a app.
 */
public class BCAppInsights extends BCInsights
{
    public BCAppInsights()
    {
    }

    private BCAppInsights(Parcel in)
    {
        // Reads exactly what BCInsights writes, since this subclass has no fields of its own.
        super(in);
    }

    /**
     * Lets a parcel be read back as this subtype rather than as BCInsights.
     */
    public static final Parcelable.Creator<BCAppInsights> CREATOR = new Parcelable.Creator<BCAppInsights>()
    {
        @Override
        public BCAppInsights createFromParcel(Parcel source)
        {
            return new BCAppInsights(source);
        }

        @Override
        public BCAppInsights[] newArray(int size)
        {
            return new BCAppInsights[size];
        }
    };
}
