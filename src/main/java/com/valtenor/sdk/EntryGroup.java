/*
 * Collects RssiTracker entries for a named group, one per key string, and lets another group's
 * entries be folded in. Both add and merge lock on the entries map itself, so code that reads the
 * map from getEntries should synchronize on it too.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class EntryGroup {
    private String name;

    private String identifier;

    private Date timestamp;

    private Date expiresAt;

    private Map<String, RssiTracker> entries = new HashMap<String, RssiTracker>();

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    public Map<String, RssiTracker> getEntries() {
        return entries;
    }

    public EntryGroup(String name, String identifier, Date timestamp) {
        this.name = name;
        this.identifier = identifier;
        this.timestamp = timestamp;
    }

    public void add(String uuid, int rssi) {
        // The tracker is created on first use of a key and updated under the same lock, so two
        // threads adding one key share a single tracker.
        synchronized (entries) {
            RssiTracker value = entries.get(uuid);
            if (value == null) {
                value = new RssiTracker();
                entries.put(uuid, value);
            }
            value.updateRssi(uuid, rssi);
        }
    }

    /**
     * The other group's entries are copied, so later changes there do not reach this group;
     * matching keys are overwritten. The source map is copied under its own lock before this
     * group's lock is taken.
     */
    public void merge(EntryGroup group) {
        Map<String, RssiTracker> copied = new HashMap<String, RssiTracker>();
        if (group != null) {
            Map<String, RssiTracker> otherEntries = group.getEntries();
            synchronized (otherEntries) {
                for (String key : otherEntries.keySet()) {
                    RssiTracker otherEntry = otherEntries.get(key);
                    copied.put(key, new RssiTracker(otherEntry));
                }
            }
        }
        // The other group's lock is released before this one is taken, so two groups merging into
        // each other at once cannot deadlock.
        synchronized (entries) {
            entries.putAll(copied);
        }
    }
}
