/*
 * Holds one log level per log category and maps tag strings to those categories. Categories are
 * bit flags. A tag maps to a category by exact match against fixed lists of class names, and the
 * result is cached. Every category starts at level NONE.
 */
package com.valtenor.sdk;

import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BCLogManager {

    /**
     * Bit flags, so categories can be combined with |. UNKNOWN is 0 and therefore can never be
     * selected through setLogLevel.
     */
    public static final int BC_LOG_TYPE_UNKNOWN 	= 0x00;
    public static final int BC_LOG_TYPE_SCANNER 	= 0x01;
    public static final int BC_LOG_TYPE_NETWORK 	= 0x02;
    public static final int BC_LOG_TYPE_RANGER  	= 0x04;

    /**
     * Levels rise from NONE (0) to MORE (3); setLogLevel stores any int without checking this
     * range.
     */
    public static final int BC_LOG_LEVEL_NONE       = 0;
    public static final int BC_LOG_LEVEL_LESS       = 1;
    public static final int BC_LOG_LEVEL_MEDIUM		= 2;
    public static final int BC_LOG_LEVEL_MORE		= 3;

    private SparseIntArray mTypeArray;
    private static final List<String> mNetworkClasses = Arrays.asList("BCClientResourceManager", "BCClientResource");
    private static final List<String> mScannerClasses = Arrays.asList("ValteNorSDK", "ValteNorSDKService", "ValteNorBLEScheduledScanner", "ValteNorBLEScanner", "ValteNorBLEScannerJellyBean", "ValteNorBLEScannerScheduledLollipop");
    private static final List<String> mRangerClasses = Arrays.asList("BCBeaconRanger", "BCBeaconManagerInternal");
    /**
     * Caches every answer, UNKNOWN included, so repeated tags skip the list search.
     */
    private ConcurrentHashMap<String, Integer> mTypeForTag;


    /**
     * Get the type for a tag, equivalent to the class the tag represents
     */
    int getTypeForTag(String tag) {
        // ConcurrentHashMap rejects null keys, so a null tag throws NullPointerException here. On
        // a cache miss the lists are checked in the order scanner, network, ranger, and a tag
        // matches only when it equals a listed name exactly.
        Integer type = mTypeForTag.get(tag);
        if(type != null) {
            return type;
        } else if(mScannerClasses.contains(tag)){
            mTypeForTag.put(tag, BCLogManager.BC_LOG_TYPE_SCANNER);
            return BCLogManager.BC_LOG_TYPE_SCANNER;

        } else if(mNetworkClasses.contains(tag)){
            mTypeForTag.put(tag, BCLogManager.BC_LOG_TYPE_NETWORK);
            return BCLogManager.BC_LOG_TYPE_NETWORK;

        } else if(mRangerClasses.contains(tag)){
            mTypeForTag.put(tag, BCLogManager.BC_LOG_TYPE_RANGER);
            return BCLogManager.BC_LOG_TYPE_RANGER;

        } else {
            mTypeForTag.put(tag, BCLogManager.BC_LOG_TYPE_UNKNOWN);
            return BCLogManager.BC_LOG_TYPE_UNKNOWN;
        }
    }

    public static BCLogManager getInstance() {
        return SingletonHolder.instance;
    }

    static class SingletonHolder {
        public static BCLogManager instance = new BCLogManager();
    }

    private BCLogManager() {
        mTypeArray = new SparseIntArray(4);
        mTypeArray.put(BC_LOG_TYPE_UNKNOWN, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_NETWORK, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_SCANNER, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_RANGER, BC_LOG_LEVEL_NONE);

        mTypeForTag = new ConcurrentHashMap<String, Integer>(64);
    }

    /**
     * Sets logging level for the given data type
     */
    public void setLogLevel(int logType, int logLevel) {
        // Each flag in logType is tested separately. For example, SCANNER | RANGER (0x05) sets
        // both of those categories to logLevel and leaves NETWORK unchanged.
        if((logType & BC_LOG_TYPE_NETWORK) == BC_LOG_TYPE_NETWORK) {
            mTypeArray.put(BC_LOG_TYPE_NETWORK, logLevel);
        }

        if((logType & BC_LOG_TYPE_SCANNER) == BC_LOG_TYPE_SCANNER) {
            mTypeArray.put(BC_LOG_TYPE_SCANNER, logLevel);
        }

        if((logType & BC_LOG_TYPE_RANGER) == BC_LOG_TYPE_RANGER) {
            mTypeArray.put(BC_LOG_TYPE_RANGER, logLevel);
        }
    }

    /**
     * Gets the logging level for the given data type
     */
    int getLogLevel(int logType) {
        // Expects a single category: a combined mask such as 0x05 is not a key and falls back to
        // NONE.
        return mTypeArray.get(logType, BC_LOG_LEVEL_NONE);
    }

}
