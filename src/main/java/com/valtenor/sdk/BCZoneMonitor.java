/*
 * Public wrapper whose constructor hands the callback and site ids to ZoneMonitorInternal, and
 * whose four monitoring methods (start, stop, resume and suspend) each just call the inherited
 * version.
 */
package com.valtenor.sdk;

import java.util.List;

public class BCZoneMonitor extends ZoneMonitorInternal {

    public BCZoneMonitor(BCZoneMonitorCallback callback, List<String> siteIds) {
        super(callback, siteIds);
    }

    @Override
    public void startMonitoringZones() {
        super.startMonitoringZones();
    }

    @Override
    public void stopMonitoringZones() {
        super.stopMonitoringZones();
    }

    @Override
    public void resumeMonitoringZonesInAllSites() {
        super.resumeMonitoringZonesInAllSites();
    }

    @Override
    public void suspendMonitoringZonesInAllSites() {
        super.suspendMonitoringZonesInAllSites();
    }
}
