/*
 * Holds an invitation as a team ID and a team name, and carries it through an Android Parcel as
 * two strings in that order. Equality and hashing consider only the team ID, so two invites for
 * the same team are equal even when their names differ, and such duplicates collapse into one
 * entry in a hash set.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An invitation to a team, identified by the team's ID and name.
 */
public class BCTeamInvite implements Parcelable {

    //region Getters and Setters
    //---------------------------------------------------------------------------
    // Getters and Setters
    //---------------------------------------------------------------------------
    private String mTeamID;
    private String mTeamName;

    public BCTeamInvite() {
    }

    public String getTeamID() {
        return mTeamID;
    }

    public void setTeamID(String teamID) {
        this.mTeamID = teamID;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public void setTeamName(String teamName) {
        this.mTeamName = teamName;
    }
    //endregion

    //region Overrides
    //---------------------------------------------------------------------------
    // Overrides
    //---------------------------------------------------------------------------
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null ID the result is 31. Any other ID gives 31 plus the string's hash, with int
        // overflow wrapping as usual.
        result = prime * result + ((mTeamID == null) ? 0 : mTeamID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCTeamInvite other = (BCTeamInvite) obj;
        // Two invites that both lack an ID are equal to each other.
        if (mTeamID == null) {
            if (other.mTeamID != null)
                return false;
        } else if (!mTeamID.equals(other.mTeamID))
            return false;
        return true;
    }
    //endregion

    //region Parcelable Overrides
    //---------------------------------------------------------------------------
    // Parcelable Overrides
    //---------------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: ID first, then name.
        dest.writeString(this.mTeamID);
        dest.writeString(this.mTeamName);
    }

    /**
     * createFromParcel goes through readTeamInvite to the private Parcel constructor, and newArray
     * returns an array of nulls.
     */
    public static final Parcelable.Creator<BCTeamInvite> CREATOR = new Parcelable.Creator<BCTeamInvite>() {

        @Override
        public BCTeamInvite createFromParcel(Parcel source) {
            return readTeamInvite(source);
        }

        @Override
        public BCTeamInvite[] newArray(int size) {
            return allocTeamInviteArray(size);
        }

        public BCTeamInvite readTeamInvite(Parcel source) {
            return new BCTeamInvite(source);
        }

        public BCTeamInvite[] allocTeamInviteArray(int size) {
            return new BCTeamInvite[size];
        }

    };

    private BCTeamInvite(Parcel source) {
        this.mTeamID = source.readString();
        this.mTeamName = source.readString();
    }
    //endregion
}
