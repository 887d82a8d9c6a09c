/*
 * Holds a proximity UUID access type as three strings (name, display name and id) and carries it
 * across Android Parcels. writeToParcel and the Parcel constructor must handle the fields in the
 * same order for a round trip to restore them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCProximityUUIDAccessType implements Parcelable {

    String name;

    /**
     * @return the name of the access type
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, display name, then id. The Parcel constructor reads them back in this exact
     * order, so adding or moving a field means changing both together, or values land in the wrong
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(id);
    }

    public static final Parcelable.Creator<BCProximityUUIDAccessType> CREATOR = new Parcelable.Creator<BCProximityUUIDAccessType>() {
        @Override
        public BCProximityUUIDAccessType createFromParcel(Parcel source) {
            return new BCProximityUUIDAccessType(source);
        }

        @Override
        public BCProximityUUIDAccessType[] newArray(int size) {
            return new BCProximityUUIDAccessType[size];
        }
    };

    public BCProximityUUIDAccessType(Parcel source) {
        name = source.readString();
        displayName = source.readString();
        id = source.readString();
    }


}
