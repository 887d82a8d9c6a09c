package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon firmware file returned by the firmware download request. It is used as a type only.
 */
class FirmwareFile implements Parcelable {

    public FirmwareFile() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FirmwareFile> CREATOR = new Creator<FirmwareFile>() {
        @Override
        public FirmwareFile createFromParcel(Parcel source) {
            return new FirmwareFile();
        }

        @Override
        public FirmwareFile[] newArray(int size) {
            return new FirmwareFile[size];
        }
    };
}
