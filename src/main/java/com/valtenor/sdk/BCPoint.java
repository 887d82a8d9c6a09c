/*
 * A mutable pair of double coordinates that can be duplicated with copy and sent through an
 * Android Parcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The x and y coordinates of a point on a {@link BCMap}.
 */
public class BCPoint implements Parcelable {

    private double x;
    private double y;

    public BCPoint() {
    }

    public BCPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * @return A new point with the same coordinates
     */
    public BCPoint copy() {
        // The copy is a separate object, so calling setX or setY on it leaves this point
        // unchanged.
        return new BCPoint(x, y);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads the coordinates back in this same order, x then y. If the
        // two orders differ, a point comes back with its coordinates swapped.
        out.writeDouble(x);
        out.writeDouble(y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BCPoint> CREATOR = new Creator<BCPoint>() {
        @Override
        public BCPoint createFromParcel(Parcel in) {
            return new BCPoint(in);
        }

        @Override
        public BCPoint[] newArray(int size) {
            return new BCPoint[size];
        }
    };

    private BCPoint(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
    }
}
