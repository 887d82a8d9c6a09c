package com.valtenor.sdk;

import java.util.Date;

class StaleDateChecker {

    /**
     * A null date counts as stale.
     */
    public static boolean isDateStale(Date date) {

        // If date is null return true
        if(date == null) {
            return true;
        }
        long currentTime = System.currentTimeMillis();
        // Integer division drops the remaining milliseconds. A date in the future gives a negative
        // difference and is never stale.
        long diffInSeconds = (currentTime - date.getTime()) / 1000;

        // Data older than 30 minutes is stale
        if(diffInSeconds > (30*60)) {
            return true;
        }

        return false;

    }

}
