package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * Represents an item containing data which will be associated with the current device.
 */
public class BCEvent implements Parcelable {

    /**
     * Plain data holder for one stored event. Every field, including the boxed numbers and flags,
     * is null until it is set.
     */
    private String id;
    private String eventIdentifier;
    private String eventName;
    private String deviceUUID;
    private String sessionUUID;
    private String customDeviceIdentifier;
    private String appUserIdentifier;
    private String siteID;
    private String siteName;
    private String beaconID;
    private String beaconName;
    private String categoryID;
    private String categoryName;
    private Date beganAt;
    private Date endedAt;
    private Integer rssi;
    private Double accuracy;
    private String mapID;
    private Double mapX;
    private Double mapY;
    private Boolean beganInBackground;
    private Boolean endedInBackground;
    private String value1;
    private String value2;
    private String value3;
    private Date lastPostedAt;

    /**
     * The ID of the event
     */
    public String getEventID() {
        return id;
    }

    /** Sets the ID of the event.
     *  @param eventID   The event ID to set.
     */
    public void setEventID(String eventID) {
        this.id = eventID;
    }

    /**
     * The identifier of the event
     */
    public String getEventIdentifier() {
        return eventIdentifier;
    }

    /** Sets the identifier of the event.
     *  @param eventIdentifier  The identifier to set.
     */
    public void setEventIdentifier(String eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

    /**
     * The name of the event
     */
    public String getEventName() {
        return eventName;
    }

    /** Sets the name of the event.
     *  @param eventName    The name to set.
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * The id of the device
     */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    /** Sets the ID of the device.
     *  @param deviceUUID   The Device id to set.
     */
    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    /**
     * A session id associated with an event
     */
    public String getSessionUUID() {
        return sessionUUID;
    }

    /** Sets a session id associated with the event.
     *  @param sessionUUID  The session id to set.
     */
    public void setSessionUUID(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    /**
     * A custom identifier used to identify the device
     */
    public String getCustomDeviceIdentifier() {
        return customDeviceIdentifier;
    }

    /** Sets a custom identifier used to identify the device.
     *  @param customDeviceIdentifier   The custom identifier to set.
     */
    public void setCustomDeviceIdentifier(String customDeviceIdentifier) {
        this.customDeviceIdentifier = customDeviceIdentifier;
    }

    /**
     * A custom identifier used to identify the App user
     */
    public String getAppUserIdentifier() {
        return appUserIdentifier;
    }

    /** Sets a custom identifier used to identify the App user.
     *  @param appUserIdentifier    The App user identifier to set.
     */
    public void setAppUserIdentifier(String appUserIdentifier) {
        this.appUserIdentifier = appUserIdentifier;
    }

    /**
     * A unique id denoting the site that created the event
     */
    public String getSiteID() {
        return siteID;
    }

    /** Sets a unique id denoting the site that created the event.
     *  @param siteID   The site ID to set.
     */
    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    /**
     * The name of the site
     */
    public String getSiteName() {
        return siteName;
    }

    /** Sets the name of the site.
     *  @param siteName The site name to set.
     */
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    /**
     * The unique id of the beacon associated with the event
     */
    public String getBeaconID() {
        return beaconID;
    }

    /** Sets a unique id of the beacon associated with the event.
     *  @param beaconID The beacon ID to set.
     */
    public void setBeaconID(String beaconID) {
        this.beaconID = beaconID;
    }

    /**
     * The name of the beacon associated with the event
     */
    public String getBeaconName() {
        return beaconName;
    }

    /** Sets the name of the beacon associated with the event.
     *  @param beaconName   The beacon name to set.
     */
    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    /**
     * The unique id of the category associated with the beacon
     */
    public String getCategoryID() {
        return categoryID;
    }

    /** Sets the unique id of category associated with the beacon.
     *  @param categoryID   The category ID to set.
     */
    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * The name of the category associated with the beacon
     */
    public String getCategoryName() {
        return categoryName;
    }

    /** Sets the name of the category associated with the beacon.
     *  @param categoryName The category name to set.
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * The time in which the event was started
     */
    public Date getBeganAt() {
        return beganAt;
    }

    /** Sets the time in which the event was started.
     *  @param beganAt  The time to set.
     */
    public void setBeganAt(Date beganAt) {
        this.beganAt = beganAt;
    }

    /**
     * The time in which the event was completed
     */
    public Date getEndedAt() {
        return endedAt;
    }

    /** Sets the time in which the event was completed.
     *  @param endedAt  The time to set.
     */
    public void setEndedAt(Date endedAt) {
        this.endedAt = endedAt;
    }

    /**
     * The RSSI of the event
     */
    public Integer getRSSI() {
        return rssi;
    }

    /** Sets the RSSI of the event.
     *  @param rssi The RSSI to set.
     */
    public void setRSSI(Integer rssi) {
        this.rssi = rssi;
    }

    /**
     * The accuracy of the event
     */
    public Double getAccuracy() {
        return accuracy;
    }

    /** Sets the accuracy of the event.
     *  @param accuracy The accuracy to set.
     */
    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Map id associated with the event
     */
    public String getMapID() {
        return mapID;
    }

    /** Sets the map id associated with the event.
     *  @param mapID    The map ID to set.
     */
    public void setMapID(String mapID) {
        this.mapID = mapID;
    }

    /**
     * If applicable, the map X position of the event
     */
    public Double getMapX() {
        return mapX;
    }

    /** If applicable, the map X position of the event.
     *  @param mapX The mapX to set.
     */
    public void setMapX(Double mapX) {
        this.mapX = mapX;
    }

    /**
     * If applicable, the map Y position of the event
     */
    public Double getMapY() {
        return mapY;
    }

    /** If applicable, the map Y position of the event.
     *  @param mapY The mapY to set.
     */
    public void setMapY(Double mapY) {
        this.mapY = mapY;
    }

    /**
     * An indication of whether the event started in the background
     */
    public Boolean getBeganInBackground() {
        return beganInBackground;
    }

    /** An indication of whether the event started in the background.
     *  @param beganInBackground    The indication to set.
     */
    public void setBeganInBackground(Boolean beganInBackground) {
        this.beganInBackground = beganInBackground;
    }

    /**
     * An indication of whether the event finished in the background
     */
    public Boolean getEndedInBackground() {
        return endedInBackground;
    }

    /** An indication of whether the event finished in the background.
     *  @param endedInBackground    The indication to set.
     */
    public void setEndedInBackground(Boolean endedInBackground) {
        this.endedInBackground = endedInBackground;
    }

    /**
     * Value 1 of arbitrary data sent into the event
     */
    public String getValue1() {
        return value1;
    }

    /** Value 1 of arbitrary data sent into the event.
     *  @param value1   The value to set.
     */
    public void setValue1(String value1) {
        this.value1 = value1;
    }

    /**
     * Value 2 of arbitrary data sent into the event
     */
    public String getValue2() {
        return value2;
    }

    /** Value 2 of arbitrary data sent into the event.
     *  @param value2   The value to set.
     */
    public void setValue2(String value2) {
        this.value2 = value2;
    }

    /**
     * Value 3 of arbitrary data sent into the event
     */
    public String getValue3() {
        return value3;
    }

    /** Value 3 of arbitrary data sent into the event.
     *  @param value3   The value to set.
     */
    public void setValue3(String value3) {
        this.value3 = value3;
    }

    /**
     * The last time the event was posted
     */
    public Date getLastPostedAt() {
        return lastPostedAt;
    }

    /** Sets the last time the event was posted.
     *  @param lastPostedAt The time to set.
     */
    public void setLastPostedAt(Date lastPostedAt) {
        this.lastPostedAt = lastPostedAt;
    }

    /* Constructors */

    /**
     * Creates an empty instance of BCEvent.
     */
    public BCEvent() { }

    /* Class methods */

    /**
     * Returns list of stored events matched by given query and selection arguments.
     *
     * @param query           Query specifying the filters.
     * @param selectionArgs   Array containing arguments for the query.
     *
     * @return List of the stored events.
     */
    public static List<BCEvent> getStoredEventsForSelection(String query, String[] selectionArgs) {

        // Delegates to the beacon manager core obtained from ServiceLocator. The query and its
        // arguments are passed through unchanged.
        List<BCEvent> events = ServiceLocator.getInstance().getLocalStorageManager().getEvents(query, selectionArgs);
        return events;
    }

    /**
     * Returns the number of stored events matched by given query and selection arguments.
     *
     * @param query           Query specifying the filters.
     * @param selectionArgs   Array containing arguments for the query.
     *
     * @return The number of matching stored events.
     */
    public static int getNumberOfVisitsForSelection(String query, String[] selectionArgs) {

        // Counts by loading the whole matching list, so the cost grows with the number of matches.
        int numberOfVisits = getStoredEventsForSelection(query, selectionArgs).size();
        return numberOfVisits;
    }

    /* Parcelable methods and creator */

    public static final Parcelable.Creator<BCEvent> CREATOR = new Parcelable.Creator<BCEvent>() {
        public BCEvent createFromParcel(Parcel in) {
            return new BCEvent(in);
        }

        public BCEvent[] newArray(int size) {
            return new BCEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This field order is the parcel format. The Parcel constructor reads the same fields in
        // the same order. Adding, removing or moving a field on only one side misreads every field
        // after it.
        dest.writeString(this.id);
        dest.writeString(this.eventIdentifier);
        dest.writeString(this.eventName);
        dest.writeString(this.deviceUUID);
        dest.writeString(this.sessionUUID);
        dest.writeString(this.customDeviceIdentifier);
        dest.writeString(this.appUserIdentifier);
        dest.writeString(this.siteID);
        dest.writeString(this.siteName);
        dest.writeString(this.beaconID);
        dest.writeString(this.beaconName);
        dest.writeString(this.categoryID);
        dest.writeString(this.categoryName);
        // Dates are written as epoch milliseconds boxed in a Long through writeValue. A null date
        // is therefore written as null and reads back as null.
        dest.writeValue(beganAt == null ? beganAt : beganAt.getTime());
        dest.writeValue(endedAt == null ? endedAt : endedAt.getTime());
        // These conditionals pass the value through unchanged, because writeValue itself records a
        // null.
        dest.writeValue(rssi == null ? rssi : rssi);
        dest.writeValue(accuracy == null ? accuracy : accuracy);
        dest.writeString(this.mapID);
        dest.writeValue(mapX == null ? mapX : mapX);
        dest.writeValue(mapY == null ? mapY : mapY);
        // Flags are written as plain ints. Null and false both become 0, so a null flag reads back
        // as false, never as null.
        dest.writeInt(this.beganInBackground != null && this.beganInBackground ? 1 : 0);
        dest.writeInt(this.endedInBackground != null && this.endedInBackground ? 1 : 0);
        dest.writeString(this.value1);
        dest.writeString(this.value2);
        dest.writeString(this.value3);
        dest.writeValue(lastPostedAt == null ? lastPostedAt : lastPostedAt.getTime());
    }

    /**
     * Used only through CREATOR. It reads fields in exactly the order writeToParcel writes them.
     */
    private BCEvent(Parcel in) {

        this.id = in.readString();
        this.eventIdentifier = in.readString();
        this.eventName = in.readString();
        this.deviceUUID = in.readString();
        this.sessionUUID = in.readString();
        this.customDeviceIdentifier = in.readString();
        this.appUserIdentifier = in.readString();
        this.siteID = in.readString();
        this.siteName = in.readString();
        this.beaconID = in.readString();
        this.beaconName = in.readString();
        this.categoryID = in.readString();
        this.categoryName = in.readString();

        // Read the Dates as long and then convert them back to Date
        Long beganAt = (Long) in.readValue(Long.class.getClassLoader());
        // An absent value leaves the field null rather than creating a Date at epoch 0.
        if (beganAt != null) {
            this.beganAt = new Date(beganAt.longValue());
        }

        Long endedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (endedAt != null) {
            this.endedAt = new Date(endedAt.longValue());
        }

        // Boxed numbers come back through readValue's type tag, so a null written by writeValue
        // reads back as null.
        this.rssi = (Integer) in.readValue(Integer.class.getClassLoader());
        this.accuracy = (Double) in.readValue(Double.class.getClassLoader());
        this.mapID = in.readString();
        this.mapX = (Double) in.readValue(Integer.class.getClassLoader());
        this.mapY = (Double) in.readValue(Double.class.getClassLoader());
        // Only an exact 1 reads as true. Any other int, including the 0 written for null, becomes
        // false.
        this.beganInBackground = in.readInt() == 1;
        this.endedInBackground = in.readInt() == 1;
        this.value1 = in.readString();
        this.value2 = in.readString();
        this.value3 = in.readString();

        // Read the Dates as long and then convert them back to Date
        Long lastPostedAt = (Long) in.readValue(Long.class.getClassLoader());
        // As with beganAt, a null value leaves lastPostedAt null.
        if (lastPostedAt != null) {
            this.lastPostedAt = new Date(lastPostedAt.longValue());
        }
    }
}
