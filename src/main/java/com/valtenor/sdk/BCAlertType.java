package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for the ID and name of the type of a team alert, as the server sends it.
 */
public class BCAlertType implements Parcelable {

    private String id;
    private String name;

    public BCAlertType() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order (id, then name) must match the Parcel constructor. writeString keeps a null as
        // null.
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        // 0, because no file descriptors are written.
        return 0;
    }

    public static final Creator<BCAlertType> CREATOR = new Creator<BCAlertType>() {
        @Override
        public BCAlertType createFromParcel(Parcel source) {
            return new BCAlertType(source);
        }

        @Override
        public BCAlertType[] newArray(int size) {
            return new BCAlertType[size];
        }
    };

    private BCAlertType(Parcel in) {
        id = in.readString();
        name = in.readString();
    }
}
