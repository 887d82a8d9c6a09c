/*
 * Drives a site's and a category's cloud-API requests through CloudApiTestBase's calls, awaiting
 * each reply by its callback name. It also checks that an unknown site or category gets a 404 from
 * calls.error() for each kind of request. Edits are checked by loading again, so they show what
 * the API kept.
 */
package com.valtenor.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A site's and a category's cloud-API calls, and the error an unknown one gets for each kind of request. */
@RunWith(RobolectricTestRunner.class)
public class SiteCategoryApiTest extends CloudApiTestBase {

    /**
     * Loads the sites anew on every call and takes the first, which is why the rename is read back
     * through it.
     */
    private BCSite site() {
        app().getSites(false, calls);
        return calls.<List<BCSite>>await("onDidLoadSites").get(0);
    }

    @Test
    public void siteBeaconsCategoriesAndUpdate() {
        BCSite site = site();
        site.getBeacons(false, calls);
        assertEquals(3, calls.<List<BCBeacon>>await("onDidLoadBeacons").size());
        site.getCategories(false, calls);
        assertEquals("Entrance", calls.<List<BCCategory>>await("onDidLoadCategories").get(0).getName());

        site.setName("Town Hall East");
        site.updateSite(site, calls);
        calls.await("onDidUpdateSite");
        assertEquals("Town Hall East", site().getName());

        // Only the ID differs from the real site, so each 404 below comes from the ID alone.
        BCSite unknown = site.copy();
        unknown.setSiteID("no-such-site");
        unknown.getBeacons(false, calls);
        assertEquals(404, calls.error());
        unknown.updateSite(unknown, calls);
        assertEquals(404, calls.error());
    }

    @Test
    public void twoRequestsInFlightEachReachTheirOwnCallback() {
        BCSite site = site();
        // An empty subclass gives a second callback object; with both requests in flight, beacons
        // must reach calls and categories must reach screen.
        ApiCalls screen = new ApiCalls() {
        };
        site.getBeacons(false, calls);
        site.getCategories(false, screen);
        assertEquals(3, calls.<List<BCBeacon>>await("onDidLoadBeacons").size());
        assertEquals("Entrance", screen.<List<BCCategory>>await("onDidLoadCategories").get(0).getName());
    }

    @Test
    public void categoryUpdateAndInsights() {
        BCSite site = site();
        site.getCategories(false, calls);
        BCCategory category = calls.<List<BCCategory>>await("onDidLoadCategories").get(0);
        category.setName("Main entrance");
        category.updateCategory(category, calls);
        calls.await("onDidUpdateCategory");
        site.getCategories(false, calls);
        assertEquals("Main entrance", calls.<List<BCCategory>>await("onDidLoadCategories").get(0).getName());

        // The reply is checked against the sample's figures: 3 visits, for cat1.
        category.getCategoryInsightsForEndDate(new Date(), BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH, 2, calls);
        BCCategoryInsights insights = calls.await("onDidLoadCategoryInsights");
        assertEquals(3, insights.getTotalNumOfVisits());
        assertEquals("cat1", insights.getCategoryID());

        // A fresh category with only an unknown ID and the sample's team1; both its update and its
        // insights get a 404.
        BCCategory unknown = new BCCategory();
        unknown.setCategoryID("no-such-category");
        unknown.setTeamID("team1");
        unknown.updateCategory(unknown, calls);
        assertEquals(404, calls.error());
        unknown.getCategoryInsightsForEndDate(new Date(), BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH, 2, calls);
        assertEquals(404, calls.error());
    }
}
