package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Application with its api properties
 */
class BCAppInternal extends BCAppApi implements Parcelable, BCApp {

    private String name;
    private BCPlatformType platformType;
    private String mPlayStoreURL;
    private String packageName;
    private String mVerificationCode;
    private BCAppSdkOption[] appSdkOptions;
    private String mAppIconURL;
    private Date mVerifiedAt;
    /**
     * An app counts as not verified until a status is explicitly set or read from a parcel.
     */
    private ValteNorSDK.BCAppTokenVerificationStatus mAppStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;

    /**
     * This will get the name
     *
     * @return app name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This will get the platform type of this application
     *
     * @return platform type
     */
    public BCPlatformType getPlatformType() {
        return platformType;
    }

    public void setPlatformType(BCPlatformType platformType) {
        this.platformType = platformType;
    }

    /**
     * The play store url of this application
     *
     * @return android play store url or null
     */
    public String getPlayStoreURL() {
        return mPlayStoreURL;
    }

    public void setPlayStoreURL(String playStoreURL) {
        this.mPlayStoreURL = playStoreURL;
    }

    /**
     * android package name
     */
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * the url to an icon assigned to this application
     */
    public String getAppIconURL() {
        return mAppIconURL;
    }

    public void setAppIconURL(String appIconURL) {
        this.mAppIconURL = appIconURL;
    }

    /**
     * The verification code of this application
     */
    public String getVerificationCode() {
        return mVerificationCode;
    }

    public void setVerificationCode(String code) {
        this.mVerificationCode = code;
    }

    /**
     * The verification timestamp for the {@link #mVerificationCode}.
     */
    public Date getVerifiedAt() {
        return mVerifiedAt;
    }

    public void setVerifiedAt(Date verifiedAt) {
        this.mVerifiedAt = verifiedAt;
    }

    /**
     * An array of {@link BCAppSdkOption} for this application
     */
    public BCAppSdkOption[] getAppSdkOptions() {
        return appSdkOptions;
    }

    public void setAppSdkOptions(BCAppSdkOption[] array) {
        this.appSdkOptions = array;
    }

    public BCAppInternal() {
    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them. Any change has to be
     * made in both places.
     */
    private BCAppInternal(Parcel in) {
        id = in.readString();
        teamID = in.readString();
        name = in.readString();
        platformType = in.readParcelable(BCPlatformType.class.getClassLoader());
        mPlayStoreURL = in.readString();
        packageName = in.readString();
        mAppIconURL = in.readString();
        appSdkOptions = in.createTypedArray(BCAppSdkOption.CREATOR);
        mAppStatus = (ValteNorSDK.BCAppTokenVerificationStatus)in.readSerializable();
    }

    /**
     * The verification code and verifiedAt are not written, so an instance recreated from a parcel
     * has both as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(teamID);
        dest.writeString(name);
        dest.writeParcelable(platformType, flags);
        dest.writeString(mPlayStoreURL);
        dest.writeString(packageName);
        dest.writeString(mAppIconURL);
        dest.writeTypedArray(appSdkOptions, flags);
        dest.writeSerializable(mAppStatus);

    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<BCAppInternal> CREATOR = new Creator<BCAppInternal>() {

        public BCAppInternal createFromParcel(Parcel in) {
            return new BCAppInternal(in);
        }

        public BCAppInternal[] newArray(int size) {
            return new BCAppInternal[size];
        }
    };

    public ValteNorSDK.BCAppTokenVerificationStatus getAppStatus() {
        return mAppStatus;
    }

    public void setAppStatus(ValteNorSDK.BCAppTokenVerificationStatus appStatus) {
        this.mAppStatus = appStatus;
    }

    /**
     * This will copy all api fields from the provided valtenor application
     * api object into this applications api object.
     */
    public void copyApiPropertiesFromApp(BCApp bcApp) {
        if (bcApp == null) {
            return;
        }
        BCAppInternal app = (BCAppInternal) bcApp;

        // mAppStatus is not copied. The SDK options array is shared by reference, not cloned.
        setAppID(app.getAppID());
        setName(app.getName());
        setTeamID(app.getTeamID());
        setPackageName(app.getPackageName());
        setPlatformType(app.getPlatformType());
        setAppIconURL(app.getAppIconURL());
        setPlayStoreURL(app.getPlayStoreURL());
        setVerifiedAt(app.getVerifiedAt());
        setVerificationCode(app.getVerificationCode());
        setAppSdkOptions(app.getAppSdkOptions());
    }

    /**
     * @return a map of options for the current app based on SDK options
     */
    public Map<String, String> getRemoteOptions() {
        // The map is never null: with no options it is empty. If two options share a key, the
        // later one in the array wins.
        Map<String, String> optionsMap = new HashMap<String, String>();

        if (appSdkOptions == null) {
            return optionsMap;
        }

        BCAppSdkOption option;
        for (BCAppSdkOption value : appSdkOptions) {
            option = value;
            optionsMap.put(option.getOptionKey(), option.getOptionValue());
        }
        return optionsMap;
    }

    /**
     * @param timeInterval time interval in milliseconds
     * @return true if this app was verified less than the provided time interval ago
     */
    public boolean wasVerifiedWithinTimeInterval(long timeInterval) {
        if (null == getVerifiedAt()) {
            return false;
        }
        // For example, an app verified 5000 ms ago with a 10000 ms interval gives true. A
        // verifiedAt in the future makes the difference negative, which also gives true.
        return (System.currentTimeMillis() - getVerifiedAt().getTime()) < timeInterval;
    }

    /**
     * The hash uses only the id, matching equals, so apps with the same id collide no matter what
     * their other fields hold.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two apps are equal when their ids match, and two apps with null ids are also equal.
     * Subclasses never equal the base class.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (getClass() != object.getClass())
            return false;
        BCAppInternal other = (BCAppInternal) object;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
}
