package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A  BCPlatformType represents the platform of a device, e.g: iOS, Android.
 */
public class BCPlatformType implements Parcelable {

    /**
     * The numeric values are platform type IDs; iOS is 1 and Android 2.
     */
    public enum BCPlatform {
        BC_PLATFORM_ANDROID("Android", 2), BC_PLATFORM_IOS("iOS", 1);

        private String mDisplayName;
        private int mValue;

        /**
         * @return A user friendly string for the each of the BCPlatform
         */
        public String getDisplayName() {
            return mDisplayName;
        }

        /**
         * @return An integer value associated with the platform number
         */
        public int getValue() {
            return mValue;
        }

        BCPlatform(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }

        /**
         * Returns the corresponding BCPlatformType for the specified enum
         *
         * @param platform A BCPlatform enum
         * @return the matching platform type, or null if no platform is given
         */
        public BCPlatformType getIntFromEnum(BCPlatform platform) {
            if (platform == null) {
                return null;
            }

            return new BCPlatformType(platform.getValue());
        }
    }

    /**
     * @return the platform type ID (e.g. 1 or 2, etc)
     */
    public int getPlatformTypeID() {
        return id;
    }

    public void setPlatformTypeID(int platformTypeID) {
        this.id = platformTypeID;
    }

    /**
     * @return the platform type name (e.g. iOS or Android, etc)
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the platform type display name (e.g. iOS or Android, etc).
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String mDisplayName) {
        this.displayName = mDisplayName;
    }

    private int id;
    private String name;
    private String displayName;

    /**
     * Any ID other than the iOS value, including unknown ones such as 0 or 3, becomes Android, so
     * id is always 1 or 2.
     */
    public BCPlatformType(int i) {
        BCPlatform platform = BCPlatform.BC_PLATFORM_ANDROID;

        if (i == BCPlatform.BC_PLATFORM_IOS.getValue()) {
            platform = BCPlatform.BC_PLATFORM_IOS;
        }

        this.id = platform.getValue();
        // name and displayName both take the enum display name.
        this.name = platform.getDisplayName();
        this.displayName = platform.getDisplayName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BCPlatformType other = (BCPlatformType) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the parcel constructor, which reads id, name, then
        // displayName.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(displayName);
    }

    public static final Parcelable.Creator<BCPlatformType> CREATOR = new Parcelable.Creator<BCPlatformType>() {
        @Override
        public BCPlatformType createFromParcel(Parcel source) {
            return new BCPlatformType(source);
        }

        @Override
        public BCPlatformType[] newArray(int size) {
            return new BCPlatformType[size];
        }
    };

    /**
     * Reads fields back without the Android fallback of the public constructor, so any id stored
     * in the parcel is kept.
     */
    private BCPlatformType(Parcel source) {
        id = source.readInt();
        name = source.readString();
        displayName = source.readString();
    }
}
