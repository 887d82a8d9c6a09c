package com.valtenor.sdk;

/**
 * Results of account requests made through BCAccountManager: verifying the app token, verifying
 * the credentials of a person, and logging off.
 */
public interface BCAccountManagerCallback {

    void onDidVerifyApp(BCApp app);

    void onDidLogInPerson(BCPerson person);

    void onDidLogOff();

    /**
     * Called instead of a result when any of the three requests fails.
     */
    void onDidFailWithError(BCError error);
}
