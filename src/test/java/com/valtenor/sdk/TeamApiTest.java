/*
 * Drives a team's cloud-API requests for apps, sites, categories, teammates, invites, alerts and
 * insights against the sample data, through CloudApiTestBase's team() and calls, awaiting each
 * reply by its callback name. Changes are checked by loading again. Unknown teams or items are
 * checked for the 404 that calls.error() reports; an unknown team's invites are the exception and
 * load empty.
 */
package com.valtenor.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A team's cloud-API calls, and the error an unknown team or item gets for each kind of request. */
@RunWith(RobolectricTestRunner.class)
public class TeamApiTest extends CloudApiTestBase {

    /**
     * Only the ID is set, so the error each request gets depends on that ID alone.
     */
    private static BCTeam unknownTeam() {
        BCTeam team = new BCTeam();
        team.setTeamID("no-such-team");
        return team;
    }

    /** An app's screen that shows a team and is its own callback, as an Activity often is. */
    private static final class TeamScreen extends ApiCalls {
        /**
         * The team the screen shows; the screen is also the callback it passes for that team's
         * update.
         */
        BCTeam team;
    }

    @Test
    public void updateTeam() {
        TeamScreen screen = new TeamScreen();
        screen.team = team();
        screen.team.setName("Renamed team");
        // The screen passes itself as the callback, so onDidUpdateTeam is awaited on the screen,
        // not on calls.
        screen.team.updateTeam(screen.team, screen);
        screen.await("onDidUpdateTeam");
        assertEquals("Renamed team", team().getName());

        BCTeam unknown = unknownTeam();
        unknown.updateTeam(unknown, calls);
        assertEquals(404, calls.error());
    }

    @Test
    public void appsAreLoadedCreatedAndDeleted() {
        BCTeam team = team();
        // createEmptyApp is typed BCApp; the cast gives access to setName and getTeamID.
        BCAppInternal app = (BCAppInternal) ValteNorSDK.createEmptyApp();
        app.setName("Door app");
        team.createApp(app, calls);
        BCAppInternal created = calls.await("onDidCreateApp");
        // The created app comes back with the team's ID, team1, filled in.
        assertEquals("team1", created.getTeamID());

        team.getApps(false, calls);
        List<BCApp> apps = calls.await("onDidLoadApps");
        // Order counts: the sample's Checkit comes first, then the app just created.
        assertEquals(Arrays.asList("Checkit", "Door app"), Arrays.asList(((BCAppInternal) apps.get(0)).getName(), ((BCAppInternal) apps.get(1)).getName()));

        team.deleteApp(created, calls);
        calls.await("onDidDeleteApp");
        // A second delete of the same app gets a 404, showing that the first delete removed it.
        team.deleteApp(created, calls);
        assertEquals(404, calls.error());
    }

    @Test
    public void sitesAreLoadedCreatedAndDeleted() {
        BCTeam team = team();
        team.getSites(false, calls);
        assertEquals("Town Hall", calls.<List<BCSite>>await("onDidLoadSites").get(0).getName());

        BCSite site = ValteNorSDK.createEmptySite();
        site.setName("Annex");
        team.createSite(site, calls);
        BCSite created = calls.await("onDidCreateSite");
        assertEquals("team1", created.getTeamID());
        // getSiteCount is an Integer: the sample's one site plus Annex gives 2, and the delete
        // below brings it back to 1.
        assertEquals(Integer.valueOf(2), team.getSiteCount());

        team.deleteSite(created, calls);
        calls.await("onDidDeleteSite");
        assertEquals(Integer.valueOf(1), team.getSiteCount());
    }

    @Test
    public void categoriesAreLoadedCreatedOneAndSeveralAndDeleted() {
        BCTeam team = team();
        team.createCategory(category("Exit"), calls);
        BCCategory exit = calls.await("onDidCreateCategory");
        // A batch create reports through onDidCreateCategories, not the single create's
        // onDidCreateCategory.
        team.createCategories(new ArrayList<>(Arrays.asList(category("Bar"), category("Stage"))), calls);
        // Each of the batch's replies is reported once, though they arrive on several threads.
        Set<String> names = new HashSet<>();
        calls.<List<BCCategory>>await("onDidCreateCategories").forEach(category -> names.add(category.getName()));
        assertEquals(new HashSet<>(Arrays.asList("Bar", "Stage")), names);

        team.getCategories(false, calls);
        // The sample's two categories and the three created.
        assertEquals(5, calls.<List<BCCategory>>await("onDidLoadCategories").size());

        // Deletes only the single created category; Bar and Stage stay.
        team.deleteCategory(exit, calls);
        calls.await("onDidDeleteCategory");
    }

    private static BCCategory category(String name) {
        BCCategory category = new BCCategory();
        category.setName(name);
        return category;
    }

    @Test
    public void teammatesInvitesAlertsAndInsights() {
        BCTeam team = team();
        team.getTeammates(false, calls);
        assertEquals("bob@example.org", calls.<List<BCPerson>>await("onDidLoadTeammates").get(0).getUserName());

        // The invite is sent empty; the reply carries team1, and the team then holds 1 invite.
        team.sendTeamInvite(new BCTeamInvite(), calls);
        assertEquals("team1", calls.<BCTeamInvite>await("onDidSendTeamInvite").getTeamID());
        team.getTeamInvites(false, calls);
        assertEquals(1, calls.<List<BCTeamInvite>>await("onDidLoadTeamInvites").size());

        // The two windows meet at 1714740000000 ms: the first holds the sample's low-battery
        // alert, and the second, up to now, holds none.
        team.getAlertsFromDate(new Date(1714730000000L), new Date(1714740000000L), calls);
        assertEquals("Battery low", calls.<List<BCAlert>>await("onDidLoadAlerts").get(0).getMessage());
        team.getAlertsFromDate(new Date(1714740000000L), new Date(), calls);
        assertTrue(calls.<List<BCAlert>>await("onDidLoadAlerts").isEmpty());

        // getDuration gives back the 7 passed here, and the team's visits total 12.
        team.getTeamInsightsForEndDate(new Date(), BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, 7, calls);
        BCTeamInsights insights = calls.await("onDidLoadTeamInsights");
        assertEquals(12, insights.getTotalNumOfVisits());
        assertEquals(7, insights.getDuration());

        BCTeam unknown = unknownTeam();
        unknown.getTeammates(false, calls);
        assertEquals(404, calls.error());
        unknown.getTeamInsightsForEndDate(new Date(), BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, 7, calls);
        assertEquals(404, calls.error());
        // Unlike teammates and insights, an unknown team's invites load as an empty list rather
        // than an error.
        unknown.getTeamInvites(false, calls);
        assertTrue(calls.<List<BCTeamInvite>>await("onDidLoadTeamInvites").isEmpty());
    }
}
