package com.valtenor.sdk;

/**
 * Registered with {@link BCLocalNotificationManager#registerLocalNotificationManagerCallback} for one
 * local notification ID; told when that notification has been shown.
 */
public interface BCLocalNotificationManagerCallback {
    /**
     * @param localNotificationID the ID of the local notification just shown
     */
    void onDidNotify(int localNotificationID);
}
