/*
 * Links a person, a team and a role under a teammate ID, and moves all four through an Android
 * Parcel. Equality and hashing use only the teammate ID. The Parcel layout writes person, team,
 * role and then the ID, and the private constructor reads them back in that same order. The nested
 * team writes its own full state, cached collections included, so a parceled teammate can be far
 * larger than its four fields suggest.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person's membership in a team, with the role they hold in it.
 */
public class BCTeammate implements Parcelable {
	private String id;
	private BCTeam team;
	private BCTeamRole teamRole;
	private BCPerson person;

    public BCPerson getPerson() {
        return person;
    }

    public void setPerson(BCPerson person) {
        this.person = person;
    }

    public String getTeammateID() {
        return id;
    }

    public void setTeammateID(String teammateID) {
        this.id = teammateID;
    }

    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    public void setTeamRole(BCTeamRole teamRole) {
        this.teamRole = teamRole;
    }

    public BCTeam getTeam() {
        return team;
    }

    public void setTeam(BCTeam team) {
        this.team = team;
    }

    //region Overrides
    //---------------------------------------------------------------------------
    // Overrides
    //---------------------------------------------------------------------------
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null ID hashes to 31. This matches equals, which treats two null IDs as equal.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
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
        BCTeammate other = (BCTeammate) obj;
        if (id == null) {
                if (other.id != null)
                        return false;
        } else if (!id.equals(other.id))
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
        // writeParcelable records each object's class name before its data and writes a marker for
        // a null reference, so readParcelable needs a class loader that can find that class.
        dest.writeParcelable(this.person, flags);
        dest.writeParcelable(this.team, flags);
        dest.writeParcelable(this.teamRole, flags);
        dest.writeString(this.id);
    }

    /**
     * createFromParcel goes through readTeammate to the private Parcel constructor, and newArray
     * returns an array of nulls.
     */
    public static final Parcelable.Creator<BCTeammate> CREATOR = new Parcelable.Creator<BCTeammate>() {

        @Override
        public BCTeammate createFromParcel(Parcel source) {
            return readTeammate(source);
        }

        @Override
        public BCTeammate[] newArray(int size) {
            return allocTeammateArray(size);
        }

        public BCTeammate readTeammate(Parcel source) {
            return new BCTeammate(source);
        }

        public BCTeammate[] allocTeammateArray(int size) {
            return new BCTeammate[size];
        }

    };

    private BCTeammate(Parcel source) {
        // The class loaders come from this package's own classes, so the nested CREATORs resolve
        // on the reading side.
        this.person = source.readParcelable(BCPerson.class.getClassLoader());
        this.team = source.readParcelable(BCTeam.class.getClassLoader());
        this.teamRole = source.readParcelable(BCTeamRole.class.getClassLoader());
        this.id = source.readString();
    }
    //endregion
}
