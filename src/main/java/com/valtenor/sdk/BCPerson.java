package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person of the cloud API, as the owner of a team or a teammate. The teams api is inherited
 * from BCPersonApi.
 */
public class BCPerson extends BCPersonApi implements Parcelable {

    /**
     * The only state this class parcels; a null name comes back as null after the round trip.
     */
    private String userName;

    /**
     * The person's user name. Teams are matched to their owner by it.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Leaves userName null; in this class only the parcel constructor sets it.
     */
    public BCPerson() {
    }

    //region Parcelable Overrides
    //---------------------------------------------------------------------------
    // Parcelable Overrides
    //---------------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the user name is written; the cached teams of BCPersonApi are not parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userName);
    }

    public static final Parcelable.Creator<BCPerson> CREATOR = new Parcelable.Creator<BCPerson>() {
        @Override
        public BCPerson createFromParcel(Parcel source) {
            return new BCPerson(source);
        }

        @Override
        public BCPerson[] newArray(int size) {
            return new BCPerson[size];
        }
    };

    /**
     * Must stay in step with writeToParcel: exactly one string is read, nothing else.
     */
    private BCPerson(Parcel source) {
        this.userName = source.readString();
    }
    //endregion
}
