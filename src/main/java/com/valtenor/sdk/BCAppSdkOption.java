/*
 * Holds one SDK option as an id with a key and value, and carries it across Android components as
 * a Parcelable. BCAppInternal rebuilds its option arrays through CREATOR and turns them into a
 * key-to-value map.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCAppSdkOption implements Parcelable {

    private String optionValue;
    /**
     * Used as the map key in BCAppInternal.getRemoteOptions, so when two options share a key the
     * later one's value wins.
     */
    private String optionKey;
    private String id;

    /**
     * This will get the option value
     * @return option value
     */
    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    /**
     * This will get the option key
     * @return option key
     */
    public String getOptionKey() {
        return optionKey;
    }

    public void setOptionKey(String optionKey) {
        this.optionKey = optionKey;
    }

    /**
     * This will get the appSdkOption ID
     * @return appSdkOption ID
     */
    public String getAppSdkOptionID() {
        return id;
    }

    public void setAppSdkOptionID(String id) {
        this.id = id;
    }

    /**
     * Reads id, key and value in the same order writeToParcel writes them; changing one order
     * without the other swaps the values when an option is read back.
     */
    protected BCAppSdkOption(Parcel in) {
        id = in.readString();
        optionKey = in.readString();
        optionValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(optionKey);
        dest.writeString(optionValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * newArray only allocates the array and leaves every slot null for the parcel reader to fill.
     */
    public static final Creator<BCAppSdkOption> CREATOR = new Creator<BCAppSdkOption>() {
        @Override
        public BCAppSdkOption createFromParcel(Parcel in) {
            return new BCAppSdkOption(in);
        }

        @Override
        public BCAppSdkOption[] newArray(int size) {
            return new BCAppSdkOption[size];
        }
    };
}
