/*
 * Holds one network access role as an integer id paired with a display name, and carries it across
 * Android parcels. setId is the only path that keeps the two in step, filling the name from the
 * id. The parcel constructor restores both fields exactly as writeToParcel wrote them, name first
 * and then id.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"unused"})
public class BCNetworkAccessRole implements Parcelable {

    public static final int BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER = 1;
    public static final int BC_NETWORK_ACCESS_ROLE_BEACON_RANGER = 2;
    public static final int BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER = 3;
    private String name;
    private int id;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // Parcel reads go through the private constructor, so the field order there must match
    // writeToParcel.
    public static final Parcelable.Creator<BCNetworkAccessRole> CREATOR = new Parcelable.Creator<BCNetworkAccessRole>() {
        public BCNetworkAccessRole readRole(Parcel parcel) {
            return new BCNetworkAccessRole(parcel);
        }

        public BCNetworkAccessRole[] newRoleArray(int size) {
            return new BCNetworkAccessRole[size];
        }

        @Override
        public BCNetworkAccessRole createFromParcel(Parcel source) {
            return readRole(source);
        }

        @Override
        public BCNetworkAccessRole[] newArray(int size) {
            return newRoleArray(size);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(id);
    }

    // Leaves id at 0 and name null until setId is called.
    public BCNetworkAccessRole() {
        super();
    }

    public void setId(int id) {

        // Only ids 1, 2 and 3 are kept; setId(2) stores 2 and "Ranger", while any other value,
        // e.g. setId(7), stores id 0 with name "Unknown".
        switch(id) {
            case BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER:
                this.id = id;
                name = "VisitTracker";
                break;
            case BC_NETWORK_ACCESS_ROLE_BEACON_RANGER:
                this.id = id;
                name = "Ranger";
                break;
            case BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER:
                this.id = id;
                name = "SettingsUpdater";
                break;
            default:
                this.id = 0;
                name = "Unknown";
                break;
        }

    }

    private BCNetworkAccessRole(Parcel in) {
        name = in.readString();
        id = in.readInt();
    }

}
