package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCNetworkAccess implements Parcelable {

    private BCNetworkAccessOwnerShip ownership;

    private BCNetworkAccessRole[] permittedRoles;

    private Date beginsAtUtc;

    private Date endsAtUtc;

    private int maxSecondsBeforeRevalidation;

    /**
     * Flatten this object in to a Parcel
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is ownership, roles, begin date, end date. It must match the Parcel
        // constructor.
        dest.writeParcelable(ownership, flags);
        // writeTypedArray accepts a null array, and createTypedArray then returns null, so a
        // missing role list survives the round trip.
        dest.writeTypedArray(permittedRoles, flags);
        // Boxed Longs, or null, keep an unset begin or end date as null instead of throwing on
        // getTime().
        dest.writeValue(beginsAtUtc == null ? null : beginsAtUtc.getTime());
        dest.writeValue(endsAtUtc == null ? null : endsAtUtc.getTime());
    }

    public BCNetworkAccess() {
    }

    public void setOwnership(BCNetworkAccessOwnerShip ownership) {
        this.ownership = ownership;
    }

    public void setPermittedRoles(BCNetworkAccessRole[] role) {
        this.permittedRoles = role;
    }

    /**
     * A Date holds an instant, so no time zone conversion happens when it is stored.
     */
    public void setBeginsAt(Date beginsAt) {
        this.beginsAtUtc = beginsAt;
    }

    public void setEndsAt(Date endsAt) {
        this.endsAtUtc = endsAt;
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
     * <p>Factory that produces BCNetworkAccess objects from a Parcel.</p>
     * <p>Ensure that the objects being reconstructed from a Parcel are being written using the same version of the class.
     * <p>For example, if you are distributing your application, any object written to disk may be read later using a different version of the class.
     * It is important to ensure that you can safely read objects written using older versions of the class.</p>
     *
     * @return the new  BCNetworkAccess object created from the parcel
     */
    public static final Creator<BCNetworkAccess> CREATOR = new Creator<BCNetworkAccess>() {

        @Override
        public BCNetworkAccess createFromParcel(Parcel source) {
            return new BCNetworkAccess(source);
        }

        @Override
        public BCNetworkAccess[] newArray(int size) {
            return new BCNetworkAccess[size];
        }
    };

    /**
     * Creates the object from a Parcel.
     *
     * @param in The Parcel from which the object should be read.
     */
    private BCNetworkAccess(Parcel in){
        // The owner's class loader is needed to find the nested Parcelable when reading.
        ownership = in.readParcelable(BCNetworkAccessOwnerShip.class.getClassLoader());
        permittedRoles = in.createTypedArray(BCNetworkAccessRole.CREATOR);
        Long millis = (Long) in.readValue(Long.class.getClassLoader());
        if (millis != null) {
            beginsAtUtc = new Date(millis);
        }
        // The second readValue belongs to the end date, and the reads must stay in the order they
        // were written.
        millis = (Long) in.readValue(Long.class.getClassLoader());
        if (millis != null) {
            endsAtUtc = new Date(millis);
        }
    }

    public BCNetworkAccessOwnerShip getOwnerShip() {
        return ownership;
    }

    public BCNetworkAccessRole[] getPermittedRoles() {
        return permittedRoles;
    }

    public Date getBeginsAt() {
        return beginsAtUtc;
    }

    public Date getEndsAt() {
        return endsAtUtc;
    }

    public int getMaxSecondsBeforeRevalidation() {
        return maxSecondsBeforeRevalidation;
    }
}
