/*
 * Holds the SDK's account state and fetches lookup lists through asynchronous ApiRequest calls
 * whose callbacks write results back into fields. That state is the app token, the credentials,
 * the logged-in person, the verified app and its verification status. App verification compares a
 * SHA-256 hex of the token with the verification code of an app held in memory or restored from
 * cache. Each successfully verified app is also kept as an encrypted JSON copy in
 * SharedPreferences so attemptAppRestoreAndVerifyWithToken can reuse it later. Credential
 * verification needs the service context, so without it the request is parked and sent from the
 * service start callback.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCAccountManager {

    /**
     * Log tag passed to every Logger.Printer call in this class.
     */
    protected final static String TAG = "BCAccountManager";

    /**
     * SharedPreferences key under which saveCachedApp stores, restoreCachedApp reads and
     * clearCachedApp removes the encrypted verified app.
     */
    private final static String BC_CACHED_DATA_APP_VERIFIED_APP = "BC_CACHED_DATA_APP_VERIFIED_APP";

    // App token
    private String mAppToken;

    // The username of the person logged into the SDK
    private String mUserName;

    // The password of the person logged into the SDK
    private String mPassword;

    // Assigned when user logs in
    private BCPerson mLoggedInPerson;

    // Assigned when app is verified
    private BCAppInternal mVerifiedApp;

    /**
     * Null until verifyAppWithToken or a matching attemptAppRestoreAndVerifyWithToken sets it; the
     * error path of verification sets INVALID or NOT_VERIFIED.
     */
    private ValteNorSDK.BCAppTokenVerificationStatus mAppTokenStatus;
    
    /**
     * Each lookup list is replaced whole by the success callback of its load method and stays null
     * until the first success; a failed load leaves the previous list in place.
     */
    private volatile List<BCPlatformType> mPlatformTypes;

    private volatile List<BCBeaconLoudness> mBeaconLoudnesses;

    private volatile List<BCTargetSpeed> mTargetSpeeds;

    private volatile List<BCSiteAccessType> mSiteAccessTypes;

    private volatile List<BCBeaconMode> mBeaconModes;
    
    /**
     * Callback parked by verifyCredentials while the service context is null, for the service
     * start callback to use. Only one is held, so a second deferred call replaces the first.
     */
    private BCAccountManagerCallback mVerifyCredentialsCallback;

    /**
     * Delegates to ServiceLocator, so every caller shares the instance that the locator owns.
     */
    public static BCAccountManager getInstance() {
        return ServiceLocator.getInstance().getAccountManager();
    }

    public String getAppToken() {
        return mAppToken;
    }

    public void setAppToken(String appToken) {
        mAppToken = appToken;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * The BCPerson that is logged in. Returns null if no person is logged in.
     */
    public BCPerson getLoggedInPerson() {
        return mLoggedInPerson;
    }

    private void setLoggedInPerson(BCPerson person) {
        mLoggedInPerson = person;
    }

    /**
     * The BCApp that has been verified. Returns null if no BCApp has been verified.
     */
    public BCApp getVerifiedApp() {
        return mVerifiedApp;
    }

    private void setVerifiedApp(BCAppInternal verifiedApp) {
        mVerifiedApp = verifiedApp;
    }

    public ValteNorSDK.BCAppTokenVerificationStatus getAppTokenStatus() {
        return mAppTokenStatus;
    }

    private void setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus appTokenStatus) {
        mAppTokenStatus = appTokenStatus;
    }

    /**
     * Getters and setters synchronize on this instance, and the fields are volatile, so other
     * threads see a list reference only once it has been fully assigned.
     */
    public synchronized List<BCPlatformType> getPlatformTypes() {
        return mPlatformTypes;
    }

    private synchronized void setPlatformTypes(List<BCPlatformType> platformTypes) {
        mPlatformTypes = platformTypes;
    }

    public synchronized List<BCBeaconLoudness> getBeaconLoudnesses() {
        return mBeaconLoudnesses;
    }

    private synchronized void setBeaconLoudnesses(List<BCBeaconLoudness> beaconLoudnesses) {
        mBeaconLoudnesses = beaconLoudnesses;
    }

    public synchronized List<BCTargetSpeed> getTargetSpeeds() {
        return mTargetSpeeds;
    }

    private synchronized void setTargetSpeeds(List<BCTargetSpeed> targetSpeeds) {
        mTargetSpeeds = targetSpeeds;
    }

    public synchronized List<BCSiteAccessType> getSiteAccessTypes() {
        return mSiteAccessTypes;
    }

    private synchronized void setSiteAccessTypes(List<BCSiteAccessType> siteAccessTypes) {
        mSiteAccessTypes = siteAccessTypes;
    }

    public synchronized List<BCBeaconMode> getBeaconModes() {
        return mBeaconModes;
    }

    private synchronized void setBeaconModes(List<BCBeaconMode> beaconModes) {
        mBeaconModes = beaconModes;
    }

    /**
     * True exactly while mLoggedInPerson is non-null: a successful credentials request sets it and
     * logOff clears it. A success whose bundle carries no person also leaves this false.
     */
    public boolean isLoggedIn() {

        if (mLoggedInPerson == null) {
            return false;
        }
        return true;
    }

    /**
     * Verifies if the SDK is in a successful logged in state. If the SDK service has not started yet,
     * verification is deferred until it has.
     */
    public void verifyCredentials(final BCAccountManagerCallback callback) {
        Logger.Printer.verbose(TAG, "verifyCredentials");
        // A null service context means the SDK service is not running yet, so the request waits
        // for onDidStartService instead of being sent now.
        if (ValteNorSDKService.getServiceContext() == null) {
            Logger.Printer.verbose(TAG, "waiting for valtenor sdk service to start");
            mVerifyCredentialsCallback = callback;
            // The registration is keyed by this class's name.
            ValteNorSDKService.registerServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
        }
        else {
            doOperationForVerifyingCredentials(callback);
        }
    }
    
    /**
     * Serializes the app with Gson, encrypts the JSON with SecurityUtils and writes it to the
     * private preferences file named after the package. Nothing is written when the service
     * context is missing, so a verification that succeeds then leaves no cached copy.
     */
    private void saveCachedApp(BCAppInternal verifiedApp) {
        
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            Logger.Printer.verbose(TAG, "saveCachedApp - service is null");
            return;
        }

        // store it
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BC_CACHED_DATA_APP_VERIFIED_APP, SecurityUtils.encryptString(GsonProvider.getGson().toJson(verifiedApp, BCAppInternal.class)));
        // commit writes synchronously on the calling thread, so the value is persisted when this
        // method returns.
        editor.commit();
        Logger.Printer.verbose(TAG, "saveCachedApp - saved");
    }
    
    /**
     * Clears the encrypted verified app cached locally.
     */
    public void clearCachedApp() {
        
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            Logger.Printer.verbose(TAG, "clearCacheApp - service is null");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes only this key; other values in the same preferences file are kept.
        editor.remove(BC_CACHED_DATA_APP_VERIFIED_APP);
        editor.commit();
        Logger.Printer.verbose(TAG, "clearCacheApp - cleared");
    }
    
    /**
     * Reverses saveCachedApp: read the string, decrypt it, parse it to a JSON element, then map
     * that to BCAppInternal. Returns null when the context is missing or when any of these steps
     * throws, and callers treat null as no cache.
     */
    private BCAppInternal restoreCachedApp() {
        
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            Logger.Printer.verbose(TAG, "restoreAppVerificationStatus-service is null");
            return null;
        }

        // retrieve it
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String appEncrypted = prefs.getString(BC_CACHED_DATA_APP_VERIFIED_APP, null);
        String appJSON = null;
        BCAppInternal verifiedApp = null;
        try {
            appJSON = SecurityUtils.decryptString(appEncrypted);
            JsonParser parser = new JsonParser();
            JsonElement appElement = parser.parse(appJSON);
            verifiedApp = GsonProvider.getGson().fromJson(appElement, BCAppInternal.class);
            return verifiedApp;
        }
        catch (Exception e) {
            // Any failure is logged and swallowed, so a bad cache entry just means no restored
            // app.
            Logger.Printer.verbose(TAG, "restore bcapp fail. %s", e);
        }

        return null;
    }

    /**
     * Restores the cached app only if it was cached for this same token, with no network call. A
     * blank token returns at once and changes nothing.
     */
    public void attemptAppRestoreAndVerifyWithToken(final String appToken) {

        if (StringUtils.isBlank(appToken)) {
            return;
        }

        BCAppInternal verifiedApp = restoreCachedApp();

        // The stored verification code is sha256Hex of the token used at verification time,
        // compared ignoring case. A cache written after verifying with token T matches a later
        // call with T; a call with another token U fails here and drops the cache.
        if (verifiedApp != null && verifiedApp.getVerificationCode() != null && verifiedApp.getVerificationCode()
                .equalsIgnoreCase(SecurityUtils.sha256Hex(appToken))) {

            // With no app in memory, the restored object itself becomes the verified app.
            if (getVerifiedApp() == null) {
                setVerifiedApp(verifiedApp);
            }
            else {
                // We already have a verified app object, so keep that instance
                // and only copy the API properties of the restored app into it.
                getVerifiedApp().copyApiPropertiesFromApp(verifiedApp);
            }
            // Status is raised only on a match; on a mismatch the current status is left
            // unchanged.
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        }
        else {
            // A cache entry that is unreadable or belongs to another token is removed, so it
            // cannot be restored later.
            clearCachedApp();
        }
    }
    
    /**
     * Attempts to verify the app using the supplied app token.
     */
    public void verifyAppWithToken(final String appToken, final BCAccountManagerCallback callback) {
        // Sets a provisional status from the in-memory app, then always asks the backend;
        // whichever callback runs overrides that status.
        Logger.Printer.verbose(TAG, "verifyAppWithToken");

        // Same hash test as the restore path, but against the app already in memory.
        if (getVerifiedApp() != null && getVerifiedApp().getVerificationCode() != null && getVerifiedApp().getVerificationCode()
                .equalsIgnoreCase(SecurityUtils.sha256Hex(appToken))) {
            // already verified if the verification code matches the app token SHA256
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        }
        else {
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
        }

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);
        // The raw token goes into the request path as "apps/<token>", while only its hash is kept
        // locally.
        request.setIdentifier("apps/" + appToken);
        request.execute(new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle resultBundle) {
                Logger.Printer.verbose(TAG, "Operation succeeded for %s.", operation.getType());

                // Turn the BCApp received from backend into a BCApp object
                BCAppInternal verifiedApp = resultBundle.getParcelable("ValteNorSDK_APP");
                
                // only the SHA256 of the app token is kept
                verifiedApp.setVerificationCode(SecurityUtils.sha256Hex(appToken));
                verifiedApp.setVerifiedAt(new Date());
                // Replaces any earlier verified app outright, unlike the restore path, which
                // copies properties into an existing one.
                setVerifiedApp(verifiedApp);
                
                // handle normal verification
                setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
                
                // persist an encrypted copy of the verified app
                saveCachedApp(verifiedApp);

                // apply the app's remote options to the settings
                ServiceLocator.getInstance().getAppSettings().updateOptions(verifiedApp.getRemoteOptions());

                // Invoke app callback
                if (callback != null) {
                    // Runs last, so the callback already sees the new status, the saved cache and
                    // the updated options.
                    callback.onDidVerifyApp(getVerifiedApp());
                }
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                Logger.Printer.verbose(TAG, "Operation failed with error %s.", error.toString());
                // handle 401 error response
                if (error.getStatusCode() == 401) {
                    // A 401 marks the token as rejected and sets a flag on the service; any other
                    // error only marks it not verified.
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
                    ValteNorSDKService.setWasAppTokenInvalid(true);
                }
                else {
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
                }

                // Delete the cached app
                clearCachedApp();

                // Invoke app callback
                if (callback != null) {
                    // By now the status is final and the cached copy is gone, even if the
                    // in-memory app matched the token when this method started.
                    callback.onDidFailWithError(error);
                }
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle resultBundle) {
                // No-op
            }
        });
    }

    /**
     * Sets the person logged in state back to null.
     */
    public void logOff(BCAccountManagerCallback callback) {
        // Only the person is cleared, so isLoggedIn becomes false while app verification, the
        // token, the stored credentials and the lookup lists are all kept.
        Logger.Printer.verbose(TAG, "logOff");

        // Log out logged in person
        mLoggedInPerson = null;

        // The location client is stopped before the callback runs.
        ServiceLocator.getInstance().getLocationClient().stop();

        // Invoke app callback
        if (callback != null) {
            callback.onDidLogOff();
        }
    }

    /**
     * Refreshes only platform types and site access types; the other three lists load only when
     * their own methods are called. Runs after each successful credentials check.
     */
    public void reloadLookupModels() {

        // platform types
        loadPlatformTypes();

        // site access types
        loadSiteAccessTypes();
    }

    /**
     * Sends one lookup request and, on success, replaces the matching list with the bundle's
     * parcelable list; errors and progress are ignored, so the old value stays.
     */
    public void loadPlatformTypes() {

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES);
        request.setIdentifier("platformtypes");
        request.execute(new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle resultBundle) {
                ArrayList<BCPlatformType> platformTypes = resultBundle.getParcelableArrayList("ValteNorSDK_PLATFORM_TYPES");
                setPlatformTypes(platformTypes);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                // No-op
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle resultBundle) {
                // No-op
            }
        });
    }

    /**
     * Same pattern as loadPlatformTypes, for beacon loudnesses.
     */
    public void loadBeaconLoudnesses() {

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);
        request.setIdentifier("beaconloudnesses");
        request.execute(new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle resultBundle) {
                ArrayList<BCBeaconLoudness> beaconLoudnesses = resultBundle.getParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES");
                setBeaconLoudnesses(beaconLoudnesses);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                // No-op
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle resultBundle) {
                // No-op
            }
        });
    }

    /**
     * Same pattern, for target speeds.
     */
    public void loadTargetSpeeds() {

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS);
        request.setIdentifier("targetspeeds");
        request.execute(new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle resultBundle) {
                ArrayList<BCTargetSpeed> targetSpeeds = resultBundle.getParcelableArrayList("ValteNorSDK_TARGET_SPEEDS");
                setTargetSpeeds(targetSpeeds);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                // No-op
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle resultBundle) {
                // No-op
            }
        });
    }

    /**
     * Same pattern, for site access types; also run by reloadLookupModels.
     */
    public void loadSiteAccessTypes() {

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
        request.setIdentifier("siteaccesstypes");
        request.execute(new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle resultBundle) {
                ArrayList<BCSiteAccessType> siteAccessTypes = resultBundle.getParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES");
                setSiteAccessTypes(siteAccessTypes);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                // No-op
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle resultBundle) {
                // No-op
            }
        });
    }

    /**
     * Same pattern, for beacon modes.
     */
    public void loadBeaconModes() {

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES);
        request.setIdentifier("beaconmodes");
        request.execute(new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle resultBundle) {
                ArrayList<BCBeaconMode> beaconModes = resultBundle.getParcelableArrayList("ValteNorSDK_BEACON_MODES");
                setBeaconModes(beaconModes);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                // No-op
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle resultBundle) {
                // No-op
            }
        });
    }

    /**
     * Sends "beacons/<beaconID>" with a "version" parameter holding major as decimal text, so
     * major 3 gives version=3. All three callbacks are empty, so the response is discarded and
     * nothing here changes state.
     */
    public void loadBeaconWithBeaconID(final String beaconID, final int major) {

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        request.setIdentifier("beacons/" + beaconID);

        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("version", String.valueOf(major));
        request.setParameters(parameters);

        request.execute(new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle resultBundle) {
                // No-op
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                // No-op
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle resultBundle) {
                // No-op
            }
        });
    }

    /**
     * On success it stores the person from the bundle, calls onDidLogInPerson and then reloads
     * lookup lists. On error it only logs and forwards the error, leaving any current person in
     * place.
     */
    private void doOperationForVerifyingCredentials(final BCAccountManagerCallback callback) {

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS);
        request.setIdentifier("account/verifycredentials");
        request.execute(new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle resultBundle) {

                // Turn the converted response result object into a BCPerson object
                BCPerson person = resultBundle.getParcelable("ValteNorSDK_PERSON");
                setLoggedInPerson(person);
                
                // Invoke app callback
                if (callback != null) {
                    callback.onDidLogInPerson(person);
                }
                
                // Lookup reload starts after the callback, so those lists still hold their old
                // values, or null, when onDidLogInPerson runs.
                reloadLookupModels();
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                Logger.Printer.verbose(TAG, "Response operation failed with error %s.", error.toString());
                
                // Invoke app callback
                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle resultBundle) {
                // No-op
            }
        });
    }

    /**
     * Only onDidStartService acts; the other service events are ignored here.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        
        @Override
        public void onDidStartService() {
            Logger.Printer.verbose(TAG, "onDidStartService");
            // The parked callback is not cleared after use, so each service start reported while
            // it is set sends the request again.
            if (mVerifyCredentialsCallback != null) {
                doOperationForVerifyingCredentials(mVerifyCredentialsCallback);
            }
        }
        
        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanResult(String beaconID) {

        }

        @Override
        public void onScanStart(String error, long appTokenQuotaRemaining) {

        }

        @Override
        public void onScanStop(String error, long appTokenQuotaRemaining) {

        }
        
        @Override
        public void onDidFailWithError(BCError error) {
            
        }
    };
}
