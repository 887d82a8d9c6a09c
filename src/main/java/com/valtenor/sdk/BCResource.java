package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The image resource of a {@link BCMap}. The SDK reads none of its fields, so it carries none.
 */
public class BCResource implements Parcelable {

    public BCResource() {
    }

    /**
     * Writes nothing, so createFromParcel reads nothing and returns a new empty instance. A field
     * added later must be written here and read there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BCResource> CREATOR = new Creator<BCResource>() {
        @Override
        public BCResource createFromParcel(Parcel source) {
            return new BCResource();
        }

        @Override
        public BCResource[] newArray(int size) {
            return new BCResource[size];
        }
    };
}
