/*
 * Carries an alert's id, team, severity, type, message and time through an Android Parcel.
 * writeToParcel and the private Parcel constructor must use the same field order, and CREATOR is
 * what the platform calls to rebuild instances.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * An alert with its team, severity, type and message.
 */
public class BCAlert implements Parcelable {

    /**
     * Exposed through getAlertID and setAlertID rather than under its field name.
     */
    private String id;
    private String teamID;
    private BCAlertSeverity alertSeverity;
    private BCAlertType alertType;
    private String message;
    private Date occurredAt;

    public String getAlertID() {
        return id;
    }

    public void setAlertID(String alertID) {
        id = alertID;
    }

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    public BCAlertSeverity getAlertSeverity() {
        return alertSeverity;
    }

    public void setAlertSeverity(BCAlertSeverity alertSeverity) {
        this.alertSeverity = alertSeverity;
    }

    public BCAlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(BCAlertType alertType) {
        this.alertType = alertType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getOccurredAt() {
        return occurredAt;
    }

    public void setOccurredAt(Date occurredAt) {
        this.occurredAt = occurredAt;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, team, severity, type,
     * message, occurrence time. Changing one side without the other shifts every later field.
     */
    private BCAlert(Parcel in) {
        id = in.readString();
        teamID = in.readString();
        // Severity and type are nested Parcelables, and their class loader is passed so
        // readParcelable can find their creators.
        alertSeverity = in.readParcelable(BCAlertSeverity.class.getClassLoader());
        alertType = in.readParcelable(BCAlertType.class.getClassLoader());
        message = in.readString();
        // The date travels as a Serializable, so it must be cast back to Date.
        occurredAt = (Date) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(teamID);
        dest.writeParcelable(alertSeverity, flags);
        dest.writeParcelable(alertType, flags);
        dest.writeString(message);
        dest.writeSerializable(occurredAt);
    }

    /**
     * The only constructor is private and takes a Parcel, so other code obtains instances through
     * this creator; newArray supplies typed arrays for parcel reads.
     */
    public static final Parcelable.Creator<BCAlert> CREATOR = new Parcelable.Creator<BCAlert>() {
        @Override
        public BCAlert createFromParcel(Parcel in) {
            return new BCAlert(in);
        }

        @Override
        public BCAlert[] newArray(int size) {
            return new BCAlert[size];
        }
    };
}
