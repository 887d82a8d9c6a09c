/*
 * Holds a target speed record (an integer ID, a name, a display name and a duration in
 * milliseconds) and carries it across Android Parcels. writeToParcel and the private Parcel
 * constructor must handle the four fields in the same order: id, name, displayName, milliseconds.
 * A nested enum pairs five fixed speeds with a display label and a rank from 1 to 5. Instances
 * start with zero and null fields until the setters or the Parcel constructor fill them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named target speed with its duration in milliseconds.
 */
public class BCTargetSpeed implements Parcelable {

    /**
     * Each constant carries a label and a value that rises from 1 for sitting to 5 for running.
     * The value is separate from ordinal(), which starts at 0, so BC_SPEED_WALK.getValue() is 3
     * while its ordinal is 2.
     */
    public enum BCSpeed {
        BC_SPEED_SIT("Sit", 1),
        BC_SPEED_STROLL("Stroll", 2),
        BC_SPEED_WALK("Walk", 3),
        BC_SPEED_JOG("Jog", 4),
        BC_SPEED_RUN("Run", 5);

        private String mDisplayName;
        private int mValue;
        public String getDisplayName() {
            return mDisplayName;
        }
        public int getValue() {
            return mValue;
        }
        private BCSpeed(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }

    private int id;
    private String name;
    private String displayName;
    private int milliseconds;

    public int getTargetSpeedID() {
        return id;
    }

    public void setTargetSpeedID(int targetSpeedID) {
        this.id = targetSpeedID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    public BCTargetSpeed() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the wire format. The Parcel constructor reads the same four values
        // back in this order, so adding or moving a field means changing both places.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeInt(this.milliseconds);
    }

    /**
     * Android uses this static field to rebuild instances. createFromParcel goes through
     * readTargetSpeed to the private Parcel constructor, and newArray returns an array of nulls of
     * the requested size.
     */
    public static final Parcelable.Creator<BCTargetSpeed> CREATOR = new Parcelable.Creator<BCTargetSpeed>() {

        @Override
        public BCTargetSpeed createFromParcel(Parcel source) {
            return readTargetSpeed(source);
        }

        @Override
        public BCTargetSpeed[] newArray(int size) {
            return allocTargetSpeedArray(size);
        }

        public BCTargetSpeed readTargetSpeed(Parcel source) {
            return new BCTargetSpeed(source);
        }

        public BCTargetSpeed[] allocTargetSpeedArray(int size) {
            return new BCTargetSpeed[size];
        }

    };

    private BCTargetSpeed(Parcel source) {
        this.id = source.readInt();
        this.name = source.readString();
        this.displayName = source.readString();
        this.milliseconds = source.readInt();
    }
}
