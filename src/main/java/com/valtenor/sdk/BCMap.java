package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A map of a site, with its image resource, creation details and scale markers.
 *
 * @see BCSite
 */
public class BCMap implements Parcelable {

    /**
     * The map ID is the only field equals and hashCode use, so two maps with the same ID count as
     * equal even when every other field differs.
     */
    private String id;

    private String name;

    private String siteID;

    private BCResource mapResource;

    private Date createdAt;

    private String createdBy;

    private int mapPointCount;

    /**
     * The scale values are boxed Doubles, so null can mean "not set". writeValue and readValue
     * keep that null across a parcel.
     */
    private Double scaleX;

    private Double scaleY;

    private Double scaleMarkerAx;

    private Double scaleMarkerAy;

    private Double scaleMarkerBx;

    private Double scaleMarkerBy;

    public String getMapID() {
        return id;
    }

    public void setMapID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public BCResource getMapResource() {
        return mapResource;
    }

    public void setMapResource(BCResource mapResource) {
        this.mapResource = mapResource;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public int getMapPointCount() {
        return mapPointCount;
    }

    public void setMapPointCount(int mapPointCount) {
        this.mapPointCount = mapPointCount;
    }

    public Double getScaleX() {
        return scaleX;
    }

    public void setScaleX(Double scaleX) {
        this.scaleX = scaleX;
    }

    public Double getScaleY() { return scaleY; }

    public void setScaleY(Double scaleY) { this.scaleY = scaleY; }

    public Double getScaleMarkerAx() { return scaleMarkerAx; }

    public void setScaleMarkerAx(Double scaleMarkerAx) { this.scaleMarkerAx = scaleMarkerAx; }

    public Double getScaleMarkerAy() { return scaleMarkerAy; }

    public void setScaleMarkerAy(Double scaleMarkerAy) { this.scaleMarkerAy = scaleMarkerAy; }

    public Double getScaleMarkerBx() { return scaleMarkerBx; }

    public void setScaleMarkerBx(Double scaleMarkerBx) { this.scaleMarkerBx = scaleMarkerBx; }

    public Double getScaleMarkerBy() { return scaleMarkerBy; }

    public void setScaleMarkerBy(Double scaleMarkerBy) { this.scaleMarkerBy = scaleMarkerBy; }

    /**
     * An int field already defaults to 0, so this only restates the starting point count.
     */
    public BCMap(){
        mapPointCount = 0;
    }

    /**
     * Standard equals method that overlooks null.
     * @param object The object to compare
     * @return <code>true</code> if equal
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        // Only the IDs are compared. Two maps whose IDs are both null are equal.
        BCMap other = (BCMap) object;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    /**
     * Standard hashCode method that overlooks null.
     * @return the hashCode of this model.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the ID, to stay consistent with equals. A null ID contributes 0, so the
        // result is 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Flatten this object in to a Parcel
     *
     * @param out The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly.
        // Parcels carry no field names, so adding, removing or reordering a field here means doing
        // the same there.
        out.writeString(id);
        out.writeString(name);
        out.writeString(siteID);
        out.writeParcelable(mapResource, flags);
        // The date is written as a boxed Long, or as null, so that a missing createdAt survives
        // the round trip instead of failing on getTime().
        out.writeValue(createdAt == null ? null : createdAt.getTime());
        out.writeString(createdBy);
        out.writeInt(mapPointCount);
        out.writeValue(scaleX);
        out.writeValue(scaleY);
        out.writeValue(scaleMarkerAx);
        out.writeValue(scaleMarkerAy);
        out.writeValue(scaleMarkerBx);
        out.writeValue(scaleMarkerBy);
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
     * <p>Factory that produces BCMap objects from a Parcel.</p>
     * <p>Ensure that the objects being reconstructed from a Parcel are being written using the same version of the class.
     * <p>For example, if you are distributing your application, any object written to disk may be read later using a different version of the class.
     * It is important to ensure that you can safely read objects written using older versions of the class.</p>

     *
     * @return the new  BCMap object created from the parcel
     */
    public static final Creator<BCMap> CREATOR = new Creator<BCMap>() {
        @Override
        public BCMap createFromParcel(Parcel in) {
            return new BCMap(in);
        }

        @Override
        public BCMap[] newArray(int size) {
            return new BCMap[size];
        }
    };

    /**
     * Builds the object from a Parcel.
     *
     * @param in The Parcel from which the object should be read.
     */
    private BCMap(Parcel in) {
        id = in.readString();
        name = in.readString();
        siteID = in.readString();
        // Passing BCResource's class loader lets the nested Parcelable be found when it is read
        // back.
        mapResource = in.readParcelable(BCResource.class.getClassLoader());
        // readValue returns null when null was written. In that case createdAt stays null.
        Long millis = (Long) in.readValue(Long.class.getClassLoader());
        if(millis != null) {
            createdAt = new Date(millis);
        }
        createdBy = in.readString();
        mapPointCount = in.readInt();
        scaleX = (Double) in.readValue(Double.class.getClassLoader());
        scaleY = (Double) in.readValue(Double.class.getClassLoader());
        scaleMarkerAx = (Double) in.readValue(Double.class.getClassLoader());
        scaleMarkerAy = (Double) in.readValue(Double.class.getClassLoader());
        scaleMarkerBx = (Double) in.readValue(Double.class.getClassLoader());
        scaleMarkerBy = (Double) in.readValue(Double.class.getClassLoader());
    }
}
