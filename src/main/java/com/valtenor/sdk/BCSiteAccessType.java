/*
 * Carries three strings, name, display name and ID, across Android Parcels. The class has no
 * accessors, so the Parcel constructor is the only code shown that fills the fields.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a site access type's name, display name and ID, as the server sends it.
 */
public class BCSiteAccessType implements Parcelable {

    private String name;
    private String displayName;
    private String id;

    public BCSiteAccessType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is name, displayName, then id, and the private constructor reads in that
        // same order. A new field has to go at the same position in both places. Null strings are
        // written as null and read back as null.
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(id);
    }

    public static final Parcelable.Creator<BCSiteAccessType> CREATOR = new Parcelable.Creator<BCSiteAccessType>() {
        @Override
        public BCSiteAccessType createFromParcel(Parcel source) {
            return new BCSiteAccessType(source);
        }

        @Override
        public BCSiteAccessType[] newArray(int size) {
            return new BCSiteAccessType[size];
        }
    };

    private BCSiteAccessType(Parcel source) {
        name = source.readString();
        displayName = source.readString();
        id = source.readString();
    }
}
