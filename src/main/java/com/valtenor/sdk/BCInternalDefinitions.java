/*
 * Holds package-internal definitions: here, only the four-state BCCachingStatus enum.
 */
package com.valtenor.sdk;

class BCInternalDefinitions {
    protected enum BCCachingStatus {
        BC_CACHING_STATUS_SKIPPED,
        BC_CACHING_STATUS_CACHED,
        BC_CACHING_STATUS_SYNCED,
        BC_CACHING_STATUS_CACHED_AND_SYNCED
    }
}
