/*
 * Tests the current app's cloud calls using the setup in CloudApiTestBase: app() and calls come
 * from that base. Each call reports to calls, and await names the expected callback and returns
 * the value it got. The update and token tests also send a request for an app id the API doesn't
 * know and expect calls.error to give 404.
 */
package com.valtenor.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The current app's cloud-API calls, and the error an app unknown to the API gets. */
@RunWith(RobolectricTestRunner.class)
public class AppApiTest extends CloudApiTestBase {

    /**
     * Builds an empty app with an app id the API has no record of, while still setting a team id.
     */
    private static BCAppApi unknownApp() {
        BCAppApi app = (BCAppApi) ValteNorSDK.createEmptyApp();
        app.setAppID("no-such-app");
        app.setTeamID("team1");
        return app;
    }

    @Test
    public void updateApp() {
        BCAppInternal app = (BCAppInternal) app();
        app.setName("Checkit Pro");
        // The app passes itself as the data for the update.
        app.updateApp(app, calls);
        calls.await("onDidUpdateApp");

        BCAppApi unknown = unknownApp();
        unknown.updateApp((BCApp) unknown, calls);
        assertEquals(404, calls.error());
    }

    @Test
    public void beaconsAndSitesOfTheApp() {
        app().getBeacons(false, calls);
        // The app's beacon list has three entries, and its first site is Town Hall.
        assertEquals(3, calls.<List<BCBeacon>>await("onDidLoadBeacons").size());

        app().getSites(false, calls);
        assertEquals("Town Hall", calls.<List<BCSite>>await("onDidLoadSites").get(0).getName());
    }

    @Test
    public void appTokenAndInsights() {
        app().getAppToken(ValteNorSDK.getCurrentApp(), null, calls);
        assertEquals(SdkHarness.TOKEN, calls.await("onDidGetAppToken"));

        // Asks for insights over four week-long periods ending now; the result reports the week
        // period back.
        app().getAppInsightsForEndDate(new Date(), BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK, 4, calls);
        BCAppInsights insights = calls.await("onDidLoadAppInsights");
        assertEquals(9, insights.getTotalNumOfVisits());
        assertEquals(BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK, insights.getPeriod());
        // The period goes to the API as its length in hours, as the month's 720 does.
        assertEquals(24, BCInsights.getPeriodAsInt(BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY));
        assertEquals(168, BCInsights.getPeriodAsInt(BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK));

        // Both the app and the second argument are null here, and the call still ends with 404.
        unknownApp().getAppToken(null, null, calls);
        assertEquals(404, calls.error());
    }
}
