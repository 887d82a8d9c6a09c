package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for the ID and name of the severity of a team alert, as the server sends it.
 */
public class BCAlertSeverity implements Parcelable {

    private String id;
    private String name;

    public BCAlertSeverity() {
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

    public static final Creator<BCAlertSeverity> CREATOR = new Creator<BCAlertSeverity>() {
        @Override
        public BCAlertSeverity createFromParcel(Parcel source) {
            return new BCAlertSeverity(source);
        }

        @Override
        public BCAlertSeverity[] newArray(int size) {
            return new BCAlertSeverity[size];
        }
    };

    private BCAlertSeverity(Parcel in) {
        id = in.readString();
        name = in.readString();
    }
}
