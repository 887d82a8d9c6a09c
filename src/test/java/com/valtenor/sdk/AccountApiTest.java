/*
 * Checks the account flow against the sample user. Logging in with the sample password makes that
 * person the logged-in one, and logging off clears it. A wrong password fails with 401 and leaves
 * no one logged in. A logged-in person can list, create and delete teams, and a second delete of
 * the same team fails with 404 while the login survives.
 */
package com.valtenor.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The account (credentials check, log off) and the logged-in person's teams. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest extends CloudApiTestBase {

    @Test
    public void credentialsLogInThePersonUntilLogOff() {
        BCPerson person = logIn("sample-password");
        assertEquals("ann@example.org", person.getUserName());
        assertSame(person, BCAccountManager.getInstance().getLoggedInPerson());

        // Log off is awaited before isLoggedIn is read, since the result comes through the
        // callback.
        BCAccountManager.getInstance().logOff(calls);
        calls.await("onDidLogOff");
        assertFalse(BCAccountManager.getInstance().isLoggedIn());

        ValteNorSDK.setCredentialsWithUserName("ann@example.org", "wrong");
        BCAccountManager.getInstance().verifyCredentials(calls);
        assertEquals(401, calls.error());
        assertFalse(BCAccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void personLoadsCreatesAndDeletesTeams() {
        BCPerson person = logIn("sample-password");

        person.getTeams(false, calls);
        List<BCTeam> teams = calls.await("onDidLoadTeams");
        assertEquals("Sample team", teams.get(0).getName());

        BCTeam team = new BCTeam();
        team.setName("Second team");
        person.createTeam(team, calls);
        BCTeam created = calls.await("onDidCreateTeam");
        assertEquals("Second team", created.getName());
        // assertSame shows that the team handed to the callback is the very object cached under
        // its new ID.
        assertSame(created, person.getCachedTeamWithTeamID(created.getTeamID()));

        person.deleteTeam(created, calls);
        calls.await("onDidDeleteTeam");
        assertEquals(null, person.getCachedTeamWithTeamID(created.getTeamID()));
        person.getTeams(false, calls);
        // After the delete only the sample team remains, so the list has one entry.
        assertEquals(1, calls.<List<BCTeam>>await("onDidLoadTeams").size());

        // The team is already gone, so this delete fails, and the failure does not end the login.
        person.deleteTeam(created, calls);
        assertEquals(404, calls.error());
        assertTrue(BCAccountManager.getInstance().isLoggedIn());
    }
}
