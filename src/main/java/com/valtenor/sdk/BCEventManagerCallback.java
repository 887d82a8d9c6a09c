package com.valtenor.sdk;

/**
 * Told when a trigger monitored with {@link BCEventManager#monitorEventWithTrigger} fires. The
 * event manager holds it weakly, so the caller must keep a reference; it is called on the ranging
 * thread.
 */
public interface BCEventManagerCallback {
    /**
     * @param event the triggered event, with the beacons that passed every filter
     */
    void onTriggeredEvent(BCTriggeredEvent event);
}
