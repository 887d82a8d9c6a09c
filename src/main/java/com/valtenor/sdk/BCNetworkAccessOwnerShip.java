package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNetworkAccessOwnerShip implements Parcelable {

    /**
     * These four values are the only IDs setId keeps.
     */
    public static final int BC_NETWORK_OWNERSHIP_UNKNOWN = 0;
    public static final int BC_NETWORK_OWNERSHIP_OWNED = 1;
    public static final int BC_NETWORK_OWNERSHIP_SHARED = 2;
    public static final int BC_NETWORK_OWNERSHIP_PUBLIC = 3;

    private String name;
    private int id;

    public int getId(){
        return id;
    }

    public String getName(){
        return name;
    }
    /**
     * Flatten this object in to a Parcel
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
    }

    /**
     * Until setId is called, id is 0 (unknown) and name is null, not "Unknown".
     */
    public BCNetworkAccessOwnerShip() {
    }

    /**
     * Sets the ID and name together so they always agree. Any value outside 1 to 3 becomes 0 with
     * name "Unknown". For example, setId(7) leaves id 0 and name "Unknown".
     */
    public void setId(int id){
        switch (id){
            case BC_NETWORK_OWNERSHIP_OWNED:
                this.id = id;
                this.name = "Owned";
                break;
            case BC_NETWORK_OWNERSHIP_SHARED:
                this.id = id;
                this.name = "Shared";
                break;
            case BC_NETWORK_OWNERSHIP_PUBLIC:
                this.id = id;
                this.name = "Public";
                break;
            default:
                this.id = BC_NETWORK_OWNERSHIP_UNKNOWN;
                this.name = "Unknown";
        }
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
     * <p>Factory that produces BCNetworkAccessOwnerShip objects from a Parcel.</p>
     * <p>Ensure that the objects being reconstructed from a Parcel are being written using the same version of the class.
     * <p>For example, if you are distributing your application, any object written to disk may be read later using a different version of the class.
     * It is important to ensure that you can safely read objects written using older versions of the class.</p>
     *
     * @return the new  BCNetworkAccessOwnerShip object created from the parcel
     */
    public static final Creator<BCNetworkAccessOwnerShip> CREATOR = new Creator<BCNetworkAccessOwnerShip>() {

        @Override
        public BCNetworkAccessOwnerShip createFromParcel(Parcel source) {
            return new BCNetworkAccessOwnerShip(source);
        }

        @Override
        public BCNetworkAccessOwnerShip[] newArray(int size) {
            return new BCNetworkAccessOwnerShip[size];
        }
    };

    /**
     * Creates the object from a Parcel.
     *
     * @param in The Parcel from which the object should be read.
     */
    private BCNetworkAccessOwnerShip(Parcel in){
        // The name and ID are restored exactly as written, without going through setId, so they
        // are not normalised again.
        name = in.readString();
        id = in.readInt();
    }

}
