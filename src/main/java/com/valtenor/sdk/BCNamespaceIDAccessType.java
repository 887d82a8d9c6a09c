package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Namespace ID Access Type, with a name, a display name and an id.
 *
 * @see BCSite
 */
public class BCNamespaceIDAccessType implements Parcelable {

    /**
     * The fields are package-private, so other classes in com.valtenor.sdk can set them without
     * the setters.
     */
    String name;
    String displayName;
    String id;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    /**
     * Flatten this object in to a Parcel
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: name, displayName, id.
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(id);
    }

    /**
     * The describeContents() method returns a bitmask indicating the set of special object types marshalled by the Parcelable.
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * <p>Factory that produces BCNamespaceIDAccessType objects from a Parcel.</p>
     * <p>Ensure that the objects being reconstructed from a Parcel are being written using the same version of the class.
     * <p>For example, if you are distributing your application, any object written to disk may be read later using a different version of the class.
     * It is important to ensure that you can safely read objects written using older versions of the class.</p>

     *
     * @return the new  BCNamespaceIDAccessType object created from the parcel
     */
    public static final Creator<BCNamespaceIDAccessType> CREATOR = new Creator<BCNamespaceIDAccessType>() {
        @Override
        public BCNamespaceIDAccessType createFromParcel(Parcel in) {
            return new BCNamespaceIDAccessType(in);
        }

        @Override
        public BCNamespaceIDAccessType[] newArray(int size) {
            return new BCNamespaceIDAccessType[size];
        }
    };

    /**
     * Builds the object from a Parcel.
     *
     * @param in The Parcel from which the object should be read.
     */
    public BCNamespaceIDAccessType(Parcel in) {
        name = in.readString();
        displayName = in.readString();
        id = in.readString();
    }

}
