package com.valtenor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a mechanism to locate services for internal use in the SDK.
 *
 * Each of the services held in the locator match internal component types.
 *
 * The locator is thread-safe with one copy object for each service.
 */

class ServiceLocator {

    /*
     * Using the Initialization on demand holder pattern  (IODH) so be lazily initialized.
     */
    private static class InstanceHolder {
        /**
         * The holder class is initialized only on the first getInstance call, so the JVM's class
         * initialization builds exactly one locator lazily without explicit locking.
         */
        final static ServiceLocator INSTANCE = new ServiceLocator();
    }

    /*
     * Public static accessor allowing the instance to be requested and lazily loaded.
     */

    public static ServiceLocator getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /*
      * PRIVATE MEMBER VARIABLES
      * =================================================================================
      */

    /*
     * Keep a mutable collection of services.
     */
    private Map<Object, Object> instances;

    /*
     * PRIVATE METHODS
     * =================================================================================
     */

    /*
     * Initializer
     */
    private ServiceLocator() {
        instances = new HashMap<>();
    }

    /*
     * Return the the instance of T for the given type.
     * If none exists, we'll create one.
     *
     * There is only one object of each type so this will always return the same instance for the same type on multiple calls.
     *
     * @param componentType The type of object to reuturn.
     */
    public <T> T getComponent(Class<T> componentType) {
        // Locking on the map makes lookup-then-create atomic, so two threads asking for the same
        // type get the same object. The lock is reentrant, so a component constructor that calls
        // back into the locator on the same thread, as LocationClient does, does not deadlock.
        synchronized (instances) {
            Object component = instances.get(componentType);
            if (component == null) {
                try {
                    // This needs an accessible no-argument constructor. If construction fails, the
                    // trace is printed, nothing is stored, null is returned, and the next call
                    // tries again.
                    component = componentType.newInstance();
                    instances.put(componentType, component);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // A cast of null returns null, so callers must handle a failed creation.
            return componentType.cast(component);
        }
    }

    /*
     * Reset the service locator, deallocating all the instance objects It holds.
     *
     * The implication, is that any future calls to the locator will lead to new instances being created.
     *
     */
    public void clear() {
        synchronized (instances) {
            // Objects already handed out stay alive with their holders. Only later calls get fresh
            // instances.
            instances.clear();
        }
    }

    /*
      * CONVENIENCE METHODS
      * =================================================================================
      */

    public BeaconManagerInternal getBeaconManagerInternal() {
        return getComponent(BeaconManagerInternal.class);
    }

    public SiteManager getSiteManager() {
        return getComponent(SiteManager.class);
    }

    public DeviceIdentity getDeviceIdentity() {
        return getComponent(DeviceIdentity.class);
    }

    public LocationClient getLocationClient() {
        return getComponent(LocationClient.class);
    }

    public HeaderManager getHeaderManager() {
        HeaderManager headerManager = getComponent(HeaderManager.class);
        // The base URL is reapplied on every call, so the shared header manager follows the
        // current resolved setting.
        headerManager.setBaseUrl(getAppSettings().getResolvedBaseUrl());
        return headerManager;
    }

    public UploadOperationManager getUploadOperationManager() {
        return getComponent(UploadOperationManager.class);
    }

    public DownloadOperationManager getDownloadOperationManager() {
        return getComponent(DownloadOperationManager.class);
    }

    public BCAccountManager getAccountManager() {
        return getComponent(BCAccountManager.class);
    }

    public SdkConfig getAppSettings() {
        return getComponent(SdkConfig.class);
    }

    public VisitTracker getVisitTracker() {
        return getComponent(VisitTracker.class);
    }

    public BCBeaconRegionManager getBeaconRegionManager() {
        return getComponent(BCBeaconRegionManager.class);
    }

    public LocalStorageManager getLocalStorageManager() {
        return getComponent(LocalStorageManager.class);
    }

    public BCSharedPreferencesManager getSharedPreferencesManager() {
        return getComponent(BCSharedPreferencesManager.class);
    }

    public ExitMonitor getExitMonitor() {
        return getComponent(ExitMonitor.class);
    }

}
