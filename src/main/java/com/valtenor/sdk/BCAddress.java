package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The address of a site. Only its coordinates are kept; they are boxed Doubles, so null means
 * "not set".
 */
public class BCAddress implements Parcelable {

    private Double latitude;
    private Double longitude;

    /**
     * @return A location built from the address coordinates, or null when either one is missing
     */
    public Location getLocation() {
        // Both coordinates are needed, and a single missing one gives no location.
        if (latitude == null || longitude == null) {
            return null;
        }
        // Only the coordinates are set. Accuracy, altitude and time stay unset.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public BCAddress() {
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeValue keeps a null coordinate null across the parcel.
        out.writeValue(latitude);
        out.writeValue(longitude);
    }

    @Override
    public int describeContents() {
        // 0, because no file descriptors are written.
        return 0;
    }

    public static final Creator<BCAddress> CREATOR = new Creator<BCAddress>() {
        @Override
        public BCAddress createFromParcel(Parcel in) {
            return new BCAddress(in);
        }

        @Override
        public BCAddress[] newArray(int size) {
            return new BCAddress[size];
        }
    };

    private BCAddress(Parcel in) {
        // readValue returns Object, so each value is cast. The order must match writeToParcel:
        // latitude, then longitude.
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
    }
}
