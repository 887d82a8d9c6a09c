package com.valtenor.sdk;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Represents a Local Notification that is fired based on certain conditions being met.
 */
public class BCLocalNotification {


    //region private properties

    //used to identify this notification
    private int mID;

    /**
     * Null when no site restriction has been set.
     */
    private BCSite mFireInSite;

    private List<BCCategory> mFireInCategories;

    private BCBeacon.BCProximity mFireInProximity;

    /**
     * Null means no lower date bound for firing.
     */
    private Date mFireAfter;

    private TimeZone mTimeZone;

    private String mAlertContentTitle;

    private String mAlertContentText;

    private Intent mContentIntent;

    /**
     * Boxed so that null can mean no icon was set.
     */
    private Integer mAlertSmallIcon;

    private Uri mAlertSound;

    //endregion

    //region public get/set/add

    /**
     * Used for identification
     *
     * @return integer ID
     */
    public int getID() {
        return mID;
    }

    /**
     * Sets the ID for the Local Notification
     *
     * @param ID Used for identification of a {@link BCLocalNotification}
     */
    public void setID(int ID) {
        // Changing the ID of a notification already held in a hash-based collection changes its
        // hash, and it can no longer be found there.
        this.mID = ID;
    }

    /**
     * An alert will only be displayed if a beacon from this {@link BCSite} is present
     *
     * @return the {@link BCSite} for the alert
     */
    public BCSite getFireInSite() {
        return mFireInSite;
    }

    /**
     * An alert will only be displayed if a beacon from this {@link BCSite} is present
     *
     * @param fireInSite the {@link BCSite} for the alert
     */
    public void setFireInSite(BCSite fireInSite) {
        this.mFireInSite = fireInSite;
    }

    /**
     * Optionally limits firing to the given {@link BCCategory}s.
     * If null firing does not take this consideration.
     * If non null, firing will only occur if they have not been previously discarded and if any
     * {@link BCBeacon}s found in the {@link BCLocation} from {@link BCMicroLocation#getLocationWithCategories(List, double)}
     * matches one of these {@link BCCategory}s
     *
     * @return a {@link List<BCCategory> } to filter beacons by
     */
    public List<BCCategory> getFireInCategories() {
        return mFireInCategories;
    }

    /**
     * Optionally limits firing to the given {@link BCCategory}s.
     * If null firing does not take this consideration.
     * If non null, firing will only occur if they have not been previously discarded and if any
     * {@link BCBeacon}s found in the {@link BCLocation} from {@link BCMicroLocation#getLocationWithCategories(List, double)}
     * matches one of these {@link BCCategory}s
     *
     * @param fireInCategories a {@link List<BCCategory> } to filter beacons by, can be null
     */
    public void setFireInCategories(List<BCCategory> fireInCategories) {
        // The list is stored as given, not copied, so later changes by the caller show through the
        // getter.
        this.mFireInCategories = fireInCategories;
    }

    /**
     * Alerts will be fired based on whether {@link BCBeacon}s are found in the closest {@link BCLocation}
     * of {@link BCMicroLocation}. Based on the closest beacon's raw distance, a location will be
     * chosen that matches this {@link BCBeacon.BCProximity}.
     *
     * @return the {@link BCBeacon.BCProximity}
     */
    public BCBeacon.BCProximity getFireInProximity() {
        return mFireInProximity;
    }

    /**
     * Alerts will be fired based on whether {@link BCBeacon}s are found in the closest {@link BCLocation}
     * of {@link BCMicroLocation}. Based on the closest beacon's raw distance, a location will be
     * chosen that matches this {@link BCBeacon.BCProximity}.
     *
     * @param fireInProximity {@link BCBeacon.BCProximity}
     */
    public void setFireInProximity(BCBeacon.BCProximity fireInProximity) {
        this.mFireInProximity = fireInProximity;
    }

    /**
     * An optional after date
     * If non null, the alert will not fire at a date before this.
     *
     * @return Date to check if firing is after.
     */
    public Date getFireAfter() {
        return mFireAfter;
    }

    /**
     * An optional after date
     * If non null, the alert will not fire at a date before this.
     *
     * @param fireAfter Date to check if firing is after.
     */
    public void setFireAfter(Date fireAfter) {
        this.mFireAfter = fireAfter;
    }

    /**
     * An optional timeZone
     * If non null, the queried Date will use the timeZone for comparison.
     *
     * @return TimeZone
     */
    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * An optional timeZone
     * If non null, the queried Date will use the timeZone for comparison.
     *
     * @param timeZone TimeZone
     */
    public void setTimeZone(TimeZone timeZone) {
        this.mTimeZone = timeZone;
    }

    /**
     * The Alert content title
     *
     * @return Title of the Alert's content.
     */
    public String getAlertContentTitle() {
        return mAlertContentTitle;
    }

    /**
     * The Alert content title
     *
     * @param alertContentTitle Title of the Alert's content.
     */
    public void setAlertContentTitle(String alertContentTitle) {
        this.mAlertContentTitle = alertContentTitle;
    }

    /**
     * The Alert content text
     *
     * @return String text.
     */
    public String getAlertContentText() {
        return mAlertContentText;
    }

    /**
     * The Alert content text.
     * This optional value will be used in {@link android.app.Notification.Builder#setContentText(CharSequence)}
     *
     * @param alertContentText String text.
     */
    public void setAlertContentText(String alertContentText) {
        this.mAlertContentText = alertContentText;
    }

    /**
     * <p>This <code>Intent</code> references a {@link android.app.Activity}. It should be GRANTED the
     * {@link Intent#FLAG_ACTIVITY_NEW_TASK} flag and the {@link android.app.Notification#FLAG_AUTO_CANCEL} flag
     * will ensure notifications are dismissed when clicked.</p>
     *
     * <p>This optional value will be used in {@link android.app.Notification.Builder#setContentIntent(android.app.PendingIntent)}</p>
     *
     * @return the Intent to <code>startActivity</code>
     */
    public Intent getContentIntent() {
        return mContentIntent;
    }

    /**
     * <p>This <code>Intent</code> will reference a {@link android.app.Activity}. It should be GRANTED the
     * {@link Intent#FLAG_ACTIVITY_NEW_TASK} flag and the {@link android.app.Notification#FLAG_AUTO_CANCEL} flag
     * will ensure notifications are dismissed when clicked.</p>
     *
     * <p>This optional value will be used in {@link android.app.Notification.Builder#setContentIntent(android.app.PendingIntent)}</p>
     *
     * @param contentIntent the Intent to <code>startActivity</code>
     */
    public void setContentIntent(Intent contentIntent) {
        this.mContentIntent = contentIntent;
    }

    /**
     * <p>This optional value will be used in {@link android.app.Notification.Builder#setSmallIcon(int)}</p>
     *
     * @return the Resource ID of the Icon to display
     */
    public Integer getAlertSmallIcon() {
        return mAlertSmallIcon;
    }

    /**
     * <p>This optional value will be used in {@link android.app.Notification.Builder#setSmallIcon(int)}</p>
     *
     * @param alertSmallIcon The Resource ID of the Icon to display
     */
    public void setAlertSmallIcon(Integer alertSmallIcon) {
        this.mAlertSmallIcon = alertSmallIcon;
    }

    /**
     * <p>This optional value will be used in {@link android.app.Notification.Builder#setSound(Uri)}</p>
     *
     * @return The default sound Uri may be obtained via {@link android.media.RingtoneManager#getDefaultUri}
     */
    public Uri getAlertSound() {
        return mAlertSound;
    }

    /**
     * <p>This optional value will be used in {@link android.app.Notification.Builder#setSound(Uri)}</p>
     *
     * @param alertSound The default sound Uri may be obtained via {@link android.media.RingtoneManager#getDefaultUri}
     */
    public void setAlertSound(Uri alertSound) {
        this.mAlertSound = alertSound;
    }
    //endregion

    public BCLocalNotification(int ID) {
        super();
        this.mID = ID;
        // Proximity starts as BC_PROXIMITY_UNKNOWN rather than null. All other conditions and
        // alert fields start null, meaning unset.
        this.mFireInProximity = BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /**
     * Identity is the ID alone. Example: ID 7 hashes to 38 whatever the other fields hold.
     */
    @Override
    public int hashCode() {
        return 31 + mID;
    }

    /**
     * Two notifications with the same ID are equal even if their site, text or intent differ, so a
     * hash set keeps only the first one added.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class match is required, so a subclass instance never equals a base instance
        // with the same ID.
        if (getClass() != obj.getClass()) return false;
        BCLocalNotification other = (BCLocalNotification) obj;
        return mID == other.mID;
    }
}
