/*
 * Models advertising loudness in two ways. The BCLoudness enum fixes five named levels, from
 * Whisper (1) to Scream (5). A BCBeaconLoudness object is a mutable record of id, names, level and
 * measured power, filled through setters and sent across Android Parcels.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defines the varying loudness levels for advertisement.
 */
public class BCBeaconLoudness implements Parcelable
{
    /**
     * Ordered from quietest to loudest, and getValue returns 1 to 5 in that order; for example,
     * BC_LOUDNESS_TALK.getValue() returns 3.
     */
    public enum BCLoudness
    {
        BC_LOUDNESS_WHISPER("Whisper", 1),
        BC_LOUDNESS_MUTTER("Mutter", 2),
        BC_LOUDNESS_TALK("Talk", 3),
        BC_LOUDNESS_SHOUT("Shout", 4),
        BC_LOUDNESS_SCREAM("Scream", 5);

        private String mDisplayName;

        private int mValue;

        /**
         Returns the display name for the beacon loudness value.

         @return - string for display name
         @see BCBeaconLoudness
         */
        public String getDisplayName()
        {
            return mDisplayName;
        }

        /**
         Returns the given value (will be a positive integer for defined values).

         @return - the beacon loudness value as integer
         @see BCBeaconLoudness
         */
        public int getValue()
        {
            return mValue;
        }

        private BCLoudness(String DisplayName, int Value)
        {
            mDisplayName = DisplayName;
            mValue = Value;
        }


    }

    private int id;

    private String name;

    private String displayName;

    /**
     * A plain int with no range check; nothing in this class links it to the BCLoudness values.
     */
    private int level;

    /**
     * Holds whatever setMeasuredPowerAt1Meter was given; no unit or range is enforced here.
     */
    private int measuredPowerAt1Meter;

    public int getBeaconLoudnessID()
    {
        return this.id;
    }

    public void setBeaconLoudnessID(int id)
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

    public int getLevel()
    {
        return this.level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getMeasuredPowerAt1Meter()
    {
        return this.measuredPowerAt1Meter;
    }

    public void setMeasuredPowerAt1Meter(int measuredPowerAt1Meter)
    {
        this.measuredPowerAt1Meter = measuredPowerAt1Meter;
    }

    public BCBeaconLoudness()
    {
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes id, name, displayName, level and measuredPowerAt1Meter in exactly this order. The
        // private Parcel constructor reads them back in the same order, so any new field must be
        // added in both places.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeInt(this.level);
        dest.writeInt(this.measuredPowerAt1Meter);
    }

    private BCBeaconLoudness(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
        this.level = in.readInt();
        this.measuredPowerAt1Meter = in.readInt();
    }

    public static final Creator<BCBeaconLoudness> CREATOR = new Creator<BCBeaconLoudness>()
    {
        @Override
        public BCBeaconLoudness createFromParcel(Parcel source)
        {
            return new BCBeaconLoudness(source);
        }

        @Override
        public BCBeaconLoudness[] newArray(int size)
        {
            return new BCBeaconLoudness[size];
        }
    };
}
