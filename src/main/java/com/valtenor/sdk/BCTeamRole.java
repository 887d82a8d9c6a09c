/*
 * Represents a team role by an integer ID, a name and a display name, with three factories for the
 * built-in roles: owner (1), contributor (2) and watcher (3). The factories set only the ID.
 * equals and hashCode also compare only the ID, so a role made by a factory equals a fully loaded
 * role with the same ID. Instances cross Android Parcels as id, name, displayName.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A role within a team.
 */
public class BCTeamRole implements Parcelable {
    private String name;
    private String displayName;
    private int id;

    /**
     * The role's ID.
     */
    public int getTeamRoleID() {
        return id;
    }

    public void setTeamRoleID(int id) {
        this.id = id;
    }

    /**
     * The role's name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The role's human readable name.
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public BCTeamRole() {
    }

    /**
     * Creates the owner role.
     */
    public static BCTeamRole getTeamRoleForOwner() {
        // name and displayName stay null here, so calling getDescription on this object returns
        // null. Such roles suit comparison with equals, not display.
        BCTeamRole obj = new BCTeamRole();
        obj.setTeamRoleID(1);
        return obj;
    }

    /**
     * Creates the contributor role.
     */
    public static BCTeamRole getTeamRoleForContributor() {
        // Each call creates a new object, so compare the result with equals, not with ==.
        BCTeamRole obj = new BCTeamRole();
        obj.setTeamRoleID(2);
        return obj;
    }

    /**
     * Creates the watcher role.
     */
    public static BCTeamRole getTeamRoleForWatcher() {
        BCTeamRole obj = new BCTeamRole();
        obj.setTeamRoleID(3);
        return obj;
    }

    /**
     * Convenience method which returns displayName in preference to name, if displayName is set.
     */
    public String getDescription() {
        // When the isBlank check finds displayName not blank, displayName is returned. Otherwise
        // name is returned as is, and it may itself be null or blank.
        if (!StringUtils.isBlank(displayName)) {
            return displayName;
        } else {
            return name;
        }
    }

    //region Overrides
    //---------------------------------------------------------------------------
    // Overrides
    //---------------------------------------------------------------------------
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is 31 plus the ID: 32 for owner, 33 for contributor and 34 for watcher.
        result = prime * result + id;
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
        BCTeamRole other = (BCTeamRole) obj;
        // name and displayName play no part, so roles with the same ID but different labels are
        // equal.
        if (id != other.id)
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
        // This order must match the Parcel constructor: id, then name, then displayName.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

    /**
     * createFromParcel goes through readTeamRole to the private Parcel constructor, and newArray
     * returns an array of nulls.
     */
    public static final Parcelable.Creator<BCTeamRole> CREATOR = new Parcelable.Creator<BCTeamRole>() {

        @Override
        public BCTeamRole createFromParcel(Parcel source) {
            return readTeamRole(source);
        }

        @Override
        public BCTeamRole[] newArray(int size) {
            return allocTeamRoleArray(size);
        }

        public BCTeamRole readTeamRole(Parcel source) {
            return new BCTeamRole(source);
        }

        public BCTeamRole[] allocTeamRoleArray(int size) {
            return new BCTeamRole[size];
        }

    };

    private BCTeamRole(Parcel source) {
        this.id = source.readInt();
        this.name = source.readString();
        this.displayName = source.readString();
    }
    //endregion
}
