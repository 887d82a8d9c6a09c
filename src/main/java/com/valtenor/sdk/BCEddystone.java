package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * <p>Represents a Eddystone item and provides access to its properties.</p>
 */
public final class BCEddystone implements Parcelable {

    /**
     * Holds both the UID form (namespace plus instance) and the URL form. The part setters keep
     * uid equal to namespaceID + instanceID (null while either part is null), while setUid stores
     * its argument as given.
     */
    private String uid;
    private String namespaceID;
    private String instanceID;
    private String url;
    private String encodedUrl;
    private Integer urlSchemePrefixID;

    /**
     * <p>The Eddystone UID.</p>
     * <p>The uid is a 32 character long string consisting of the following
     * <code>&lt;Eddystone Namespace ID&gt;</code><code>&lt;Eddystone Instance ID&gt;</code></p>
     *
     * @return The UID.
     */
    public String getUid() {
        return uid;
    }

    /**
     * <p>Setter to assign the individual parts which will make up the Final Eddystone UID.</p>
     * <p>Expects a string of 32 characters; other input is ignored.</p>
     *
     * @param uid A 32 character Eddystone UID string.
     */
    public void setUid(String uid) {

        // Null, or any length other than 32, gives null here, and then uid, namespaceID and
        // instanceID all keep their old values.
        String[] namespaceIDAndInstanceIDFromUIDString = getNamespaceIDAndInstanceIDFromUIDString(uid);

        if (namespaceIDAndInstanceIDFromUIDString != null && namespaceIDAndInstanceIDFromUIDString.length == 2) {
            // Each of these setters rebuilds uid. Between the two calls, uid briefly pairs the new
            // namespace with the old instance.
            setNamespaceID(namespaceIDAndInstanceIDFromUIDString[0]);
            setInstanceID(namespaceIDAndInstanceIDFromUIDString[1]);
            this.uid = uid;
        }
    }

    /**
     * Gets the Eddystone namespace ID part of the Eddystone UID.
     *
     * @return The Namespace ID.
     *
     * @see #getUid()
     */
    public String getNamespaceID() {
        return namespaceID;
    }

    /**
     * Sets the Eddystone namespace ID part of the Eddystone UID.
     *
     * @param namespaceID The namespace ID.
     *
     * @see #getUid()
     */
    public void setNamespaceID(String namespaceID) {

        this.namespaceID = namespaceID;
        // uid is rebuilt by string concatenation of both parts, and is null while either part is
        // null.
        this.uid = (this.namespaceID != null && this.instanceID != null) ? this.namespaceID + this.instanceID : null;
    }

    /**
     * Gets the Eddystone instance ID part of the Eddystone UID.
     *
     * @return The Instance ID.
     *
     * @see #getUid()
     */
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Sets the Eddystone instance ID part of the Eddystone UID.
     *
     * @param instanceID The instance ID.
     *
     * @see #getUid()
     */
    public void setInstanceID(String instanceID) {

        this.instanceID = instanceID;
        // Same rebuild as in setNamespaceID, with the same result when a part is null.
        this.uid = (this.namespaceID != null && this.instanceID != null) ? this.namespaceID + this.instanceID : null;
    }

    /**
     * Gets the URL representation of this particular Eddystone URL.
     *
     * @return The unencoded URL.
     */
    public String getURL() {
        return url;
    }

    /**
     * Sets the URL representation of this particular Eddystone URL.
     *
     * @param URL   The unencoded URL.
     */
    public void setURL(String URL) {
        this.url = URL;
    }

    /**
     * Gets the 'Base64' encoded string representation of this particular Eddystone URL.
     *
     * @return The 'Base64' encoded URL.
     */
    public String getEncodedUrl() {
        return encodedUrl;
    }

    /**
     * Sets the 'Base64' encoded string representation of this particular Eddystone URL.
     *
     * @param encodedURL    The 'Base64' encoded URL.
     */
    public void setEncodedUrl(String encodedURL) {
        this.encodedUrl = encodedURL;
    }

    /**
     * Gets the URL scheme prefix ID of the Eddystone URL.
     *
     * @return The URL scheme prefix ID.
     */
    public Integer getUrlSchemePrefixID() {
        return urlSchemePrefixID;
    }

    /**
     * Sets the URL scheme prefix ID of the Eddystone URL.
     *
     * @param urlSchemePrefixID The URL scheme prefix ID, see {@link #getUrlSchemePrefixID() getUrlSchemePrefixID()}.
     */
    public void setUrlSchemePrefixID(Integer urlSchemePrefixID) {
        this.urlSchemePrefixID = urlSchemePrefixID;
    }

    /* Parcelable methods and creator */

    public static final Parcelable.Creator<BCEddystone> CREATOR = new Parcelable.Creator<BCEddystone>() {
        public BCEddystone createFromParcel(Parcel in) {
            return new BCEddystone(in);
        }

        public BCEddystone[] newArray(int size) {
            return new BCEddystone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel format and must match the Parcel constructor exactly.
        // writeValue is used for the Integer so that a null prefix ID survives the round trip.
        dest.writeString(this.uid);
        dest.writeString(this.url);
        dest.writeString(this.namespaceID);
        dest.writeString(this.instanceID);
        dest.writeString(this.encodedUrl);
        dest.writeValue(this.urlSchemePrefixID);
    }

    /**
     * <p>Copies the passed in Eddystone into the current Eddystone.</p>
     *
     * @param eddystoneToCopy The Eddystone to copy into the current Eddystone.
     */
    public void copy(BCEddystone eddystoneToCopy) {

        if (eddystoneToCopy == null) {
            return;
        }

        // The parts are copied first, which rebuilds uid from them. setUid then replaces uid only
        // if the source uid is exactly 32 characters. A null source leaves this object unchanged.
        this.setURL(eddystoneToCopy.getURL());
        this.setEncodedUrl(eddystoneToCopy.getEncodedUrl());
        this.setInstanceID(eddystoneToCopy.getInstanceID());
        this.setNamespaceID(eddystoneToCopy.getNamespaceID());
        this.setUid(eddystoneToCopy.getUid());
        this.setUrlSchemePrefixID(eddystoneToCopy.getUrlSchemePrefixID());
    }

    /**
     * <p>Initializes an `Eddystone` object without any values.</p>
     */
    public BCEddystone() {}

    /**
     * Restores uid as stored rather than rebuilding it from the parts.
     */
    private BCEddystone(Parcel in) {
        this.uid = in.readString();
        this.url = in.readString();
        this.namespaceID = in.readString();
        this.instanceID = in.readString();
        this.encodedUrl = in.readString();
        this.urlSchemePrefixID = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * <p>Splits the Eddystone UID into namespace and instance IDs.</p>
     *
     * @param eddystoneUID The 32 character UID which will be used to create namespace and instance ID from.
     *
     * @return An array where - at position 0 - is the namespace ID and  - at position 1 - is the instance ID, created from the given UID. Null on invalid input.
     */
    public static String[] getNamespaceIDAndInstanceIDFromUIDString(String eddystoneUID) {

        if (eddystoneUID == null || eddystoneUID.length() != 32) {
            return null;
        }

        // Example: for a 32-character UID, characters 0 to 19 become the 20-character namespace ID
        // and characters 20 to 31 become the 12-character instance ID.
        String namespaceID = eddystoneUID.substring(0,20);
        String instanceID = eddystoneUID.substring(20);

        return new String[]{namespaceID, instanceID};
    }

    /**
     * Gets the Base64-decoded bytes of the encoded URL.
     *
     * @return The decoded URL data, or null if there is no encoded URL.
     */
    public byte[] getEncodedUrlData() {

        // Base64.decode throws IllegalArgumentException when the text is not valid Base64. Only a
        // null encodedUrl yields null.
        if (encodedUrl != null) {
            return Base64.decode(encodedUrl, Base64.DEFAULT);
        }

        return null;
    }
}
