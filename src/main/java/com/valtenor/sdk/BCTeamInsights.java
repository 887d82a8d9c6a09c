/*
 * A team-level kind of BCInsights that adds no fields. Its CREATOR rebuilds an instance by handing
 * the Parcel to the superclass constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulates insights for a team.
 */
public class BCTeamInsights extends BCInsights
{
    public BCTeamInsights()
    {
    }

    private BCTeamInsights(Parcel in)
    {
        // There are no fields of its own, so the whole Parcel layout is defined by BCInsights.
        super(in);
    }

    public static final Parcelable.Creator<BCTeamInsights> CREATOR = new Parcelable.Creator<BCTeamInsights>()
    {
        @Override
        public BCTeamInsights createFromParcel(Parcel source)
        {
            return new BCTeamInsights(source);
        }

        @Override
        public BCTeamInsights[] newArray(int size)
        {
            return new BCTeamInsights[size];
        }
    };
}
