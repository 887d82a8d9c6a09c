package com.valtenor.sdk;

import org.junit.After;
import org.junit.Before;

import java.util.List;

import static com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED;

/**
 * Starts the SDK with the sample app token against the stand-in API, as an app does before it
 * makes cloud-API calls, and reaches the sample team and its parts the way an app does.
 */
abstract class CloudApiTestBase {
    SdkHarness sdk;
    /**
     * One ApiCalls serves every call in a test, and results are read back by the callback name
     * given to await.
     */
    final ApiCalls calls = new ApiCalls() {
    };

    @Before
    public void startSdk() throws Exception {
        sdk = new SdkHarness();
        sdk.start(SdkHarness.TOKEN);
        // Verification is awaited before the running flag, so cloud calls always start with a
        // verified token.
        SdkHarness.waitFor(() -> ValteNorSDK.getAppTokenVerificationStatus() == BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        SdkHarness.waitFor(ValteNorSDKService::getIsRunning);
    }

    @After
    public void closeSdk() {
        sdk.close();
    }

    BCPerson logIn(String password) {
        ValteNorSDK.setCredentialsWithUserName("ann@example.org", password);
        BCAccountManager.getInstance().verifyCredentials(calls);
        return calls.await("onDidLogInPerson");
    }

    /** The logged-in person's first team: the sample team. */
    BCTeam team() {
        logIn("sample-password").getTeams(false, calls);
        // get(0) throws if the person has no teams.
        return calls.<List<BCTeam>>await("onDidLoadTeams").get(0);
    }

    BCAppApi app() {
        return (BCAppApi) ValteNorSDK.getCurrentApp();
    }
}
