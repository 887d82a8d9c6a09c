/*
 * Checks how the SDK's start ends for a known, unknown, blank or API-less token, and that stop
 * ends a run. Each test gets a fresh SdkHarness in setUp, which starts the local API and turns on
 * Bluetooth, location and the app's permissions. tearDown closes it, stopping the SDK and the API
 * and clearing the ServiceLocator, so no state carries into the next test. Verification runs off
 * the main thread, so tests poll with waitFor, which idles the main looper and fails after 60 s.
 */
package com.valtenor.sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
import static com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    @Test
    public void knownTokenIsVerifiedAndTheSdkRuns() {
        sdk.start(SdkHarness.TOKEN);
        // The token check is an API round trip, so the status is polled rather than read straight
        // after start.
        SdkHarness.waitFor(() -> ValteNorSDK.getAppTokenVerificationStatus() == BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);

        SdkHarness.waitFor(ValteNorSDKService::getIsRunning);
        assertEquals("Checkit", ((BCAppInternal) ValteNorSDK.getCurrentApp()).getName());
        assertNotEquals(ValteNorSDK.BCStatus.BC_STATUS_STOPPED_PURRING, ValteNorSDK.getStatus());
    }

    @Test
    public void unknownTokenFailsVerificationAndStops() {
        sdk.start("no-such-token");
        SdkHarness.waitFor(() -> ValteNorSDK.getAppTokenVerificationStatus() == BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
        // INVALID can be set before the start has wound down; waiting for isStartingToPurr to
        // clear keeps the asserts below from racing it.
        SdkHarness.waitFor(() -> !ValteNorSDKService.isStartingToPurr());

        assertFalse(ValteNorSDKService.getIsRunning());
        assertEquals(ValteNorSDK.BCStatus.BC_STATUS_STOPPED_PURRING, ValteNorSDK.getStatus());
    }

    @Test
    public void blankTokenEndsTheStart() {
        // This is asserted straight after start with no looper run, so a blank token must be
        // turned away before start returns.
        sdk.start("   ");

        assertFalse(ValteNorSDKService.getIsRunning());
        assertEquals(ValteNorSDK.BCStatus.BC_STATUS_STOPPED_PURRING, ValteNorSDK.getStatus());
    }

    @Test
    public void withoutTheApiTheSdkRunsUnverified() {
        // Options are key, value pairs; with the API off, the service is expected to be running as
        // soon as start returns.
        sdk.start("offline-token", ValteNorSDK.BC_OPTION_USE_API, "false");

        assertTrue(ValteNorSDKService.getIsRunning());
        assertNotEquals(BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED, ValteNorSDK.getAppTokenVerificationStatus());
    }

    @Test
    public void stopEndsTheRun() {
        sdk.start(SdkHarness.TOKEN);
        SdkHarness.waitFor(ValteNorSDKService::getIsRunning);

        sdk.stop();
        assertFalse(ValteNorSDKService.getIsRunning());
        assertEquals(ValteNorSDK.BCStatus.BC_STATUS_STOPPED_PURRING, ValteNorSDK.getStatus());
    }
}
