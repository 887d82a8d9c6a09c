/*
 * A Parcelable key/value record with an id, written and read back as three strings in a fixed
 * order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key/value pair attached to a beacon, site or category.
 */
public class BCCustomValue implements Parcelable {

    /**
     * Any of the three may be null; writeString and readString carry null through a parcel.
     */
    private String id;
    private String key;
    private String value;

    public String getCustomValueID() {
        return id;
    }

    public void setCustomValueID(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public BCCustomValue() {
    }

    /**
     * The read order (id, key, value) must match writeToParcel exactly.
     */
    protected BCCustomValue(Parcel in) {
        id = in.readString();
        key = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // When adding a field, write it here at the same position where the Parcel constructor
        // reads it, or every later field is read wrong.
        dest.writeString(id);
        dest.writeString(key);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds each instance through the protected Parcel constructor.
     */
    public static final Creator<BCCustomValue> CREATOR = new Creator<BCCustomValue>() {
        @Override
        public BCCustomValue createFromParcel(Parcel in) {
            return new BCCustomValue(in);
        }

        @Override
        public BCCustomValue[] newArray(int size) {
            return new BCCustomValue[size];
        }
    };
}
