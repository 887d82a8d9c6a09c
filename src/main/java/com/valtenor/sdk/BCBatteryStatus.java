package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The battery status of a beacon. The SDK reads none of its fields, so it carries none.
 */
public class BCBatteryStatus implements Parcelable {

    public BCBatteryStatus() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BCBatteryStatus> CREATOR = new Creator<BCBatteryStatus>() {
        @Override
        public BCBatteryStatus createFromParcel(Parcel source) {
            return new BCBatteryStatus();
        }

        @Override
        public BCBatteryStatus[] newArray(int size) {
            return new BCBatteryStatus[size];
        }
    };
}
