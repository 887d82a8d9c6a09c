/*
 * Keeps beacon-triggered local notifications in an in-memory map keyed by notification ID, copies
 * them into the app's SharedPreferences, and posts one when ranging reports a matching beacon. The
 * constructor attaches mSiteRangeListener to the site manager and registers
 * mValteNorSDKServiceCallback. Because of that, scheduling can happen before the SDK service runs:
 * saving is deferred until onDidStartService writes every scheduled entry. On each ranging result
 * the listener picks a notification by site, beacon category and proximity, then posts it through
 * the system NotificationManager. It then tells the subscriber registered under the same ID and
 * cancels the notification, so the notification fires once.
 */
package com.valtenor.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class BCLocalNotificationManager {

    private static final String TAG = "BCLocalNotificationManager";
    /**
     * Static and shared by every instance. It stays null until the first
     * registerForBackgroundNotifications, so getApplicationNotifications can return null. It holds
     * one entry per Context, pairing a caller-chosen ID with a prebuilt Notification.
     */
    private static Map<Context, Map.Entry<Integer, Notification>> mApplicationNotifications;

    /**
     * Callbacks are keyed by the ID of the notification they want to hear about. Every access is
     * synchronized on this map because HashMap is not thread-safe.
     */
    private HashMap<Integer, BCLocalNotificationManagerCallback> mLocalNotificationManagerCallbacks;
    /**
     * A ConcurrentHashMap, so ranging callbacks can read it while callers schedule or cancel.
     * Scheduling an ID that is already present replaces the earlier entry.
     */
    private Map<Integer, BCLocalNotification> mLocalNotifications;

    /**
     * Reassigned by onDidStartService, which reads it from the ServiceLocator again and reattaches
     * the range listener.
     */
    private SiteManager mSiteManagerInternal;

    //Gives us a new instance.
    public static BCLocalNotificationManager newInstance() {
        // Each call builds a separate manager with its own maps, unlike getInstance. Its
        // constructor still attaches that instance's listener to the site manager the
        // ServiceLocator returns, and registers its service callback under the class name.
        return new BCLocalNotificationManager();
    }

    public static BCLocalNotificationManager getInstance() {
        // Holder idiom: the singleton is built on the first getInstance call, and JVM class
        // initialization makes that construction happen once, even across threads.
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        static final BCLocalNotificationManager instance = new BCLocalNotificationManager();
    }

    private BCLocalNotificationManager() {
        mLocalNotificationManagerCallbacks = new HashMap<Integer, BCLocalNotificationManagerCallback>();
        mLocalNotifications = new ConcurrentHashMap<Integer, BCLocalNotification>();

        mSiteManagerInternal = ServiceLocator.getInstance().getSiteManager();
        // This uses mSiteRangeListener from the constructor body. That works
        // because field initializers run before the constructor body, so the field is already set
        // here.
        mSiteManagerInternal.setRangeListener(mSiteRangeListener);
        ValteNorSDKService.registerServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
    }

    /**
     * One subscriber per ID: registering again under the same callbackID replaces the earlier
     * subscriber, and a null subscriber is ignored rather than stored.
     */
    public void registerLocalNotificationManagerCallback(int callbackID, BCLocalNotificationManagerCallback subscriber) {
        if (subscriber == null) {
            return;
        }

        synchronized (mLocalNotificationManagerCallbacks) {
            mLocalNotificationManagerCallbacks.put(callbackID, subscriber);
        }
    }

    /**
     * Drops the subscriber for this ID; an ID with no subscriber is a no-op.
     */
    public void removeValteNorSDKCallback(int callbackID) {
        synchronized (mLocalNotificationManagerCallbacks) {
            mLocalNotificationManagerCallbacks.remove(callbackID);
        }
    }

    public void scheduleLocalNotification(BCLocalNotification notification) {
        // Saves by default. Passing false only skips the immediate save: a later service start
        // still writes every scheduled notification, this one included.
        scheduleLocalNotification(notification, true);
    }

    public void scheduleLocalNotification(BCLocalNotification notification, boolean persistState) {
        Logger.Printer.debug(TAG, "scheduleLocalNotification");
        //Set notification date to current date if default
        if (notification.getFireAfter() == null) {
            // This changes the caller's own object, so the caller also sees the default date
            // afterwards.
            notification.setFireAfter(new Date());
        }
        // Put in the map before any saving, so the notification can match ranging results even
        // when saving is deferred or skipped.
        mLocalNotifications.put(notification.getID(), notification);

        if (persistState) {
            // Since this will be called in the background in some cases we need to check that the service is running
            if (ValteNorSDKService.getServiceContext() == null) {
                Logger.Printer.debug(TAG, "waiting for valtenor sdk service to start");
                // Without a context there is no SharedPreferences yet. Once the service starts,
                // the registered callback saves the whole map, which covers this notification.
                ValteNorSDKService.registerServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
            } else {
                // Only this notification is passed, but saveLocalNotificationsToStorage merges its
                // ID into the stored ID set and keeps the IDs already there.
                ArrayList<BCLocalNotification> localNotifications = new ArrayList<BCLocalNotification>();
                localNotifications.add(notification);
                saveLocalNotificationsToStorage(localNotifications);
            }
        }
    }

    /**
     * Storage is cleared before memory. Storage removal does nothing when the service is not
     * running or when it throws, but the in-memory entry is still dropped, so the notification can
     * no longer fire.
     */
    public void cancelLocalNotification(int notificationId) {
        Logger.Printer.debug(TAG, "cancelLocalNotification");
        if (mLocalNotifications.containsKey(notificationId)) {
            removeLocalNotificationFromStorage(mLocalNotifications.get(notificationId));
            mLocalNotifications.remove(notificationId);
        }
    }

    /**
     * Each stored entry is removed one by one, the same as cancelling every ID, and then the whole
     * map is emptied in one step.
     */
    public void cancelAllLocalNotifications() {
        Logger.Printer.debug(TAG, "cancelAllLocalNotifications");
        for (BCLocalNotification localNotification : mLocalNotifications.values()) {
            removeLocalNotificationFromStorage(localNotification);
        }
        mLocalNotifications.clear();
    }

    public List<BCLocalNotification> getScheduledLocalNotifications() {
        // Returns a snapshot copy; changing the list does not schedule or cancel anything.
        return new ArrayList<BCLocalNotification>(mLocalNotifications.values());
    }

    public static Map<Context, Map.Entry<Integer, Notification>> getApplicationNotifications() {
        return mApplicationNotifications;
    }

    /**
     * Registering again with the same Context replaces its earlier ID and Notification.
     */
    public static void registerForBackgroundNotifications(Context appActivity, int uniqueNotificationId, Notification notification) {
        if (mApplicationNotifications == null) {
            mApplicationNotifications = new ConcurrentHashMap<Context, Map.Entry<Integer, Notification>>();
        }
        Map.Entry<Integer, Notification> notificationWithId = new AbstractMap.SimpleEntry<Integer, Notification>(uniqueNotificationId, notification);
        mApplicationNotifications.put(appActivity, notificationWithId);
    }

    public static void removeBackgroundNotification(Context appActivity) {
        if (mApplicationNotifications != null) {
            mApplicationNotifications.remove(appActivity);
        }
    }

    /**
     * Writes each notification's fields under keys built from its ID. For example, ID 42 gives
     * BCLocalNotification_42_FireAfter, holding the date in epoch milliseconds. The ID is also
     * added to the BCLocalNotification_LocalNotificationsSet string set. Null fields are not
     * written. The preferences file is named after the package and opened in private mode.
     */
    private void saveLocalNotificationsToStorage(List<BCLocalNotification> localNotifications) {
        Logger.Printer.debug(TAG, "storeLocalNotifications");

        // Without the service context there is no SharedPreferences to write to, so nothing is
        // saved. scheduleLocalNotification checks this first and defers to onDidStartService.
        if (ValteNorSDKService.getServiceContext() == null) {
            return;
        }

        String packageName = ValteNorSDKService.getServiceContext().getPackageName();
        SharedPreferences preferences = ValteNorSDKService.getServiceContext().getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Copy the stored set, the instance returned by the preferences must not be modified
        Set<String> localNotificationIds = new HashSet<String>(preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));

        for (BCLocalNotification localNotification : localNotifications) {
            String localNotificationID = String.valueOf(localNotification.getID());
            localNotificationIds.add(localNotificationID);

            // Site, proximity, icon and sound are stored as strings: the site's ID and name, and
            // toString of the others.
            if (localNotification.getFireInSite() != null) {
                editor.putString(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationID), localNotification.getFireInSite().getSiteID());
                editor.putString(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationID), localNotification.getFireInSite().getName());
            }
            if (localNotification.getFireAfter() != null) {
                editor.putLong(String.format("BCLocalNotification_%s_FireAfter", localNotificationID), localNotification.getFireAfter().getTime());
            }
            if (localNotification.getFireInCategories() != null) {
                // Categories are reduced to their names, which is also how
                // findFirstLocalNotificationForBeacons compares them. A HashSet collapses
                // duplicate names into one.
                Set<String> categoryNames = new HashSet<String>();
                for (BCCategory category : localNotification.getFireInCategories()) {
                    categoryNames.add(category.getName());
                }
                editor.putStringSet(String.format("BCLocalNotification_%s_FireInCategories", localNotificationID), categoryNames);
            }
            if (localNotification.getFireInProximity() != null) {
                editor.putString(String.format("BCLocalNotification_%s_FireInProximity", localNotificationID), localNotification.getFireInProximity().toString());
            }
            if (localNotification.getAlertContentTitle() != null) {
                editor.putString(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationID), localNotification.getAlertContentTitle());
            }
            if (localNotification.getAlertContentText() != null) {
                editor.putString(String.format("BCLocalNotification_%s_AlertContentText", localNotificationID), localNotification.getAlertContentText());
            }
            if (localNotification.getAlertSmallIcon() != null) {
                editor.putString(String.format("BCLocalNotification_%s_AlertSmallIcon", localNotificationID), localNotification.getAlertSmallIcon().toString());
            }
            if (localNotification.getAlertSound() != null) {
                editor.putString(String.format("BCLocalNotification_%s_AlertSound", localNotificationID), localNotification.getAlertSound().toString());
            }
            if (localNotification.getContentIntent() != null && localNotification.getContentIntent().getComponent() != null) {
                //Only the class name of the content intent is stored
                editor.putString(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationID), localNotification.getContentIntent().getComponent().getClassName());
            }

            Logger.Printer.debug(TAG, "Stored localNotification %s", localNotificationID);
        }

        // The ID set is written after the loop, so a single commit covers all notifications;
        // commit writes synchronously on the calling thread, unlike apply.
        editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationIds);
        editor.commit();
    }

    /**
     * Removes every per-ID key that saveLocalNotificationsToStorage can write, plus this ID from
     * the stored set, in one commit. Removing keys that were never written is harmless. A missing
     * service context, or any exception, leaves storage as it was.
     */
    private void removeLocalNotificationFromStorage(BCLocalNotification localNotification) {
        try {
            if (ValteNorSDKService.getServiceContext() != null)
            {
                String packageName = ValteNorSDKService.getServiceContext().getPackageName();
                SharedPreferences preferences = ValteNorSDKService.getServiceContext().getSharedPreferences(packageName, Context.MODE_PRIVATE);

                String localNotificationID = String.valueOf(localNotification.getID());
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationID));
                editor.remove(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationID));
                editor.remove(String.format("BCLocalNotification_%s_FireAfter", localNotificationID));
                editor.remove(String.format("BCLocalNotification_%s_FireInCategories", localNotificationID));
                editor.remove(String.format("BCLocalNotification_%s_FireInProximity", localNotificationID));
                editor.remove(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationID));
                editor.remove(String.format("BCLocalNotification_%s_AlertContentText", localNotificationID));
                editor.remove(String.format("BCLocalNotification_%s_AlertSmallIcon", localNotificationID));
                editor.remove(String.format("BCLocalNotification_%s_AlertSound", localNotificationID));
                editor.remove(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationID));
                // Only this ID leaves the stored set; a copy is edited, never the set the preferences return
                Set<String> localNotificationIds = new HashSet<String>(preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));
                localNotificationIds.remove(localNotificationID);
                editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationIds);
                editor.commit();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Returns the first notification, in the order the site filter yields them, that meets two
     * conditions: it has at least one category, and some beacon within its requested proximity
     * shares a category name with it. Notifications without categories never match here, so
     * ranging never fires them.
     */
    private BCLocalNotification findFirstLocalNotificationForBeacons(List<BCBeaconInternal> beaconList, BCSite site) {
        if (mLocalNotifications.size() <= 0) {
            return null;
        }

        if (beaconList == null || beaconList.size() <= 0) {
            return null;
        }

        if (site == null) {
            return null;
        }

        // Narrowed by filterNotificationsForSite using the site and the current time. A copied
        // list of the values is passed, not the live map.
        List<BCLocalNotification> localNotifications = CollectionFilters.filterNotificationsForSite(new ArrayList<BCLocalNotification>(mLocalNotifications.values()), site, new Date());
        if (localNotifications.size() <= 0) {
            return null;
        }

        for (BCLocalNotification localNotification : localNotifications) {
            if (localNotification.getFireInCategories() == null || localNotification.getFireInCategories().size() <= 0) {
                continue;
            }

            for (BCBeaconInternal beacon : beaconList) {
                if (beacon.getCategories() == null || beacon.getCategories().length <= 0) {
                    continue;
                }
                // Proximity is checked per beacon before categories, so a beacon that is too far
                // is skipped even when its categories match.
                if (!shouldNotifyForRequestedProximity(localNotification.getFireInProximity(), beacon.getProximity())) {
                    continue;
                }

                for (BCCategory category : beacon.getCategories()) {
                    // Any shared name is enough. For example, a beacon in categories Shoes and
                    // Bags matches a notification asking only for Bags.
                    for (BCCategory categoryLocalNotification : localNotification.getFireInCategories()) {
                        //Categories are matched by name
                        if (categoryLocalNotification.getName().equals(category.getName())) {
                            Logger.Printer.debug(TAG, "found first local notification for beacons");
                            //Match found
                            return localNotification;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Treats the requested proximity as the farthest band allowed, with immediate closer than near
     * and near closer than far. Requested NEAR accepts a beacon at IMMEDIATE or NEAR but not FAR.
     * Requested FAR accepts all three of those bands but not a beacon whose proximity is UNKNOWN.
     * Requested UNKNOWN accepts any beacon.
     */
    private boolean shouldNotifyForRequestedProximity(BCBeacon.BCProximity requestedProximity, BCBeacon.BCProximity beaconProximity) {
        switch (requestedProximity) {
            case BC_PROXIMITY_UNKNOWN:
                return true;
            case BC_PROXIMITY_IMMEDIATE:
                return beaconProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
            case BC_PROXIMITY_NEAR:
                return (beaconProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE || beaconProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
            case BC_PROXIMITY_FAR:
                return (beaconProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE || beaconProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR || beaconProximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR);
            // Any other requested value refuses the match.
            default:
                Logger.Printer.debug(TAG, "should not notify for requested proximity");
                return false;
        }
    }

    /**
     * Runs for each ranging result from the site manager. While the service context is null
     * nothing is posted, and the matched notification stays scheduled for a later result.
     */
    private SiteBeaconsCallback mSiteRangeListener = new SiteBeaconsCallback() {
        @Override
        public void onSiteBeacons(BCSiteInternal currentSite, List<BCBeaconInternal> discoveredBeacons) {
            BCLocalNotification discoveredLocalNotification = findFirstLocalNotificationForBeacons(discoveredBeacons, currentSite);
            if (discoveredLocalNotification != null) {
                try {
                    //If the service is running then fire off the local notification directly
                    if (ValteNorSDKService.getServiceContext() != null) {
                        // The back stack is built from the parent activity declared for the
                        // content intent's component. A notification with a null content intent
                        // throws here, and the outer catch drops this attempt, so it stays
                        // scheduled.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ValteNorSDKService.getServiceContext());
                        stackBuilder.addParentStack(discoveredLocalNotification.getContentIntent().getComponent());
                        stackBuilder.addNextIntent(discoveredLocalNotification.getContentIntent());
                        // Every notification uses request code 0. With FLAG_UPDATE_CURRENT, an
                        // existing PendingIntent for a matching intent is reused and its extras
                        // are replaced.
                        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The channel ID given to the builder is TAG, the same ID as the channel
                        // created below. Auto-cancel removes the notification from the shade when
                        // it is tapped.
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(ValteNorSDKService.getServiceContext(), TAG)
                                        .setContentTitle(discoveredLocalNotification.getAlertContentTitle())
                                        .setContentText(discoveredLocalNotification.getAlertContentText())
                                        .setContentIntent(resultPendingIntent)
                                        .setAutoCancel(true);

                        // Without an icon of its own, the notification uses the application's icon
                        // from its package info. If that lookup fails, the icon stays 0.
                        if (discoveredLocalNotification.getAlertSmallIcon() == null) {
                            int icon = 0;
                            try {
                                icon = ValteNorSDKService.getServiceContext().getPackageManager()
                                        .getPackageInfo(ValteNorSDKService.getServiceContext().getPackageName(), 0).applicationInfo.icon;
                            } catch (PackageManager.NameNotFoundException e) {
                                Logger.Printer.warn(TAG, e.toString());
                            }
                            mBuilder.setSmallIcon(icon);
                        } else {
                            mBuilder.setSmallIcon(discoveredLocalNotification.getAlertSmallIcon());
                        }

                        // Without a sound of its own, the user's current default notification
                        // sound is used.
                        if (discoveredLocalNotification.getAlertSound() == null) {
                            mBuilder.setSound(RingtoneManager.getActualDefaultRingtoneUri(ValteNorSDKService.getServiceContext(), RingtoneManager.TYPE_NOTIFICATION));
                        } else {
                            mBuilder.setSound(discoveredLocalNotification.getAlertSound());
                        }

                        Logger.Printer.debug(TAG, "firing local notification");
                        NotificationManager mNotificationManager =
                                (NotificationManager) ValteNorSDKService.getServiceContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Since API 26 the system shows a notification only in a channel it knows
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Creating a channel whose ID already exists keeps the user's settings
                            // for it, so doing this on every post is allowed.
                            mNotificationManager.createNotificationChannel(new NotificationChannel(TAG, "Local notifications", NotificationManager.IMPORTANCE_DEFAULT));
                        }
                        // The notification's ID is also the system notification ID, so a later
                        // post with the same ID replaces the one shown.
                        mNotificationManager.notify(discoveredLocalNotification.getID(), mBuilder.build());
                        Logger.Printer.debug(TAG, "fired local notification");

                        // Only the entry whose key equals the fired ID is called, though the loop
                        // walks the whole map while holding the lock.
                        synchronized (mLocalNotificationManagerCallbacks) {
                            Iterator<Map.Entry<Integer, BCLocalNotificationManagerCallback>> mapIterator = mLocalNotificationManagerCallbacks.entrySet().iterator();
                            while (mapIterator.hasNext()) {
                                Map.Entry<Integer, BCLocalNotificationManagerCallback> entry = mapIterator.next();
                                if (entry.getKey() == discoveredLocalNotification.getID()) {
                                    BCLocalNotificationManagerCallback subscriber = entry.getValue();
                                    if (subscriber != null) {
                                        subscriber.onDidNotify(discoveredLocalNotification.getID());
                                    } else {
                                        mapIterator.remove();
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }

                        // Removing it from memory and storage after posting is what limits each
                        // scheduling to a single fire.
                        cancelLocalNotification(discoveredLocalNotification.getID());
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    };

    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        // Nothing is cleared on stop. Scheduled notifications stay in memory, and the range
        // listener posts nothing while the service context is null.
        @Override
        public void onDidStopService() {
        }

        @Override
        public void onDidStartService() {
            Logger.Printer.debug(TAG, "onDidStartService");
            // Each service start brings a new site manager, which must range for this manager too
            mSiteManagerInternal = ServiceLocator.getInstance().getSiteManager();
            mSiteManagerInternal.setRangeListener(mSiteRangeListener);
            //persist the scheduled notifications now that the service is running
            if (mLocalNotifications != null) {
                // Writes every entry, including ones scheduled with persistState false, so storage
                // catches up with anything scheduled while the service was down.
                saveLocalNotificationsToStorage(new ArrayList<BCLocalNotification>(mLocalNotifications.values()));
            }
        }

        @Override
        public void onScanStart(String UUID, long txPower) {
        }

        @Override
        public void onScanStop(String UUID, long txPower) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
            //we don't have anything to handle failures here
        }

        @Override
        public void onScanResult(String data) {
        }
    };
}
