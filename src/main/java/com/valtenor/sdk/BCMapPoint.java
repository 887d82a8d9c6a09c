package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A point on a {@link BCMap}, with the id and name of the map it belongs to.
 *
 * @see BCSite
 */
public class BCMapPoint implements Parcelable {

    /**
     * The ID is the only field used by equals and hashCode.
     */
    private String id;
    private String mapID;
    private String mapName;
    private BCPoint point;
    private Date modifiedAt;

    public String getMapPointID() {
        return id;
    }

    public void setMapPointID(String id) {
        this.id = id;
    }

    public String getMapID() {
        return mapID;
    }

    public void setMapID(String mapID) {
        this.mapID = mapID;
    }

    public BCPoint getPoint() {
        return point;
    }

    public void setPoint(BCPoint point) {
        this.point = point;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getMapName() { return mapName; }

    public void setMapName(String mapName) { this.mapName = mapName; }

    public BCMapPoint() {
    }

    /**
     * Builds a new point holding the same IDs and name. getPoint() must not be null, or this
     * throws NullPointerException. The same Date instance is shared with the original, so changing
     * it through one object shows in the other.
     */
    public BCMapPoint copy() {
        BCMapPoint copy = new BCMapPoint();
        copy.setMapPointID(getMapPointID());
        copy.setMapID(getMapID());
        copy.setPoint(getPoint().copy());
        copy.setModifiedAt(getModifiedAt());
        copy.setMapName(getMapName());
        return copy;
    }

    /**
     * Standard hashCode method that overlooks null.
     * @return the hashCode of this model.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the ID, to match equals. A null ID gives 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Standard equals method that overlooks null and only compares ids.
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
        // Points with equal IDs are equal even when their coordinates, map or time differ.
        BCMapPoint other = (BCMapPoint) object;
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
     * Flatten this object in to a Parcel
     *
     * @param out The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor: id, mapID, mapName, point, modifiedAt.
        out.writeString(id);
        out.writeString(mapID);
        out.writeString(mapName);
        out.writeParcelable(point, flags);
        // A boxed Long, or null, so a missing modifiedAt is restored as null rather than throwing.
        out.writeValue(modifiedAt == null ? null : modifiedAt.getTime());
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
     * <p>Factory that produces BCMapPoint objects from a Parcel.</p>
     * <p>Ensure that the objects being reconstructed from a Parcel are being written using the same version of the class.
     * <p>For example, if you are distributing your application, any object written to disk may be read later using a different version of the class.
     * It is important to ensure that you can safely read objects written using older versions of the class.</p>

     *
     * @return the new  BCMapPoint object created from the parcel
     */
    public static final Creator<BCMapPoint> CREATOR = new Creator<BCMapPoint>() {
        @Override
        public BCMapPoint createFromParcel(Parcel in) {
            return new BCMapPoint(in);
        }

        @Override
        public BCMapPoint[] newArray(int size) {
            return new BCMapPoint[size];
        }
    };

    /**
     * Builds the object from a Parcel.
     *
     * @param in The Parcel from which the object should be read.
     */
    private BCMapPoint(Parcel in) {
        id = in.readString();
        mapID = in.readString();
        mapName = in.readString();
        point = in.readParcelable(BCPoint.class.getClassLoader());
        // readValue gives null when null was written, and modifiedAt then stays null.
        Long millis = (Long) in.readValue(Long.class.getClassLoader());
        if(millis != null) {
            modifiedAt = new Date(millis);
        }
    }
}
