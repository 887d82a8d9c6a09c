/*
 * Builds and holds the HTTP headers and the base URL that the SDK's REST calls use, and hands out
 * RestClient instances preloaded with those headers. The base URL is read from the app settings
 * when the object is constructed and again on each config-change callback, with trailing slashes
 * stripped each time. setToken or setCredentials fill one shared header map with a Base64
 * Authorization value plus API version, installation id, SDK version and User-Agent entries.
 * Credentials, base URL and headers each have their own lock, so a base URL update never waits on
 * a header update.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

class HeaderManager implements SdkConfig.ConfigListener {

    private final Object credentialsLock = new Object();

    private String credentials;

    private final Object baseUrlLock = new Object();

    private String baseUrl;

    private final Object headersLock = new Object();

    /**
     * Created lazily by the first updateHeaders call, so it stays null until setToken or
     * setCredentials runs; every client from createResource receives this same map object.
     */
    private Map<String, String> headers;

    public HeaderManager() {
        setBaseUrl(ServiceLocator.getInstance().getAppSettings().getResolvedBaseUrl());
        // Registering after the first read means later config changes reach onConfigChanged, which
        // repeats the same resolve-and-trim step.
        ServiceLocator.getInstance().getAppSettings().addListener(this);
    }

    private void storeCredentials(final String credentials) {
        synchronized (credentialsLock) {
            this.credentials = credentials;
        }
    }

    public String getBaseUrl() {
        synchronized (baseUrlLock) {
            return baseUrl;
        }
    }

    public void setBaseUrl(String baseUrl) {
        synchronized (baseUrlLock) {
            // Strips every trailing slash, e.g. "api.host/v1//" becomes "api.host/v1"; a null
            // argument is stored as null.
            while (baseUrl != null && baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }

            this.baseUrl = baseUrl;
        }
    }

    public RestClient createResource() {
        synchronized (headersLock) {
            final RestClient resource = new RestClient();
            // The live map is handed over, so a later clearHeaders or updateHeaders also changes
            // the headers of clients already created, because RestClient reads them only when a
            // request opens.
            resource.setHeaders(headers);
            return resource;
        }
    }

    public void setToken(final String token) {
        storeCredentials(token);
        // Here the token alone is Base64-encoded into the Authorization header.
        updateHeaders(token);
    }

    public void setCredentials(final String appToken, final String clientId, final String clientSecret) {
        final String creds = String.format("%s:%s:%s", appToken, clientId, clientSecret);

        // The stored value is the app token alone, while the Authorization header below is built
        // from the app token, client id and client secret joined by colons.
        storeCredentials(appToken);
        updateHeaders(creds);
    }

    public void clearHeaders() {
        synchronized (headersLock) {
            // Only empties the map and keeps the instance, so the next updateHeaders refills the
            // same map that existing clients hold.
            if (headers != null) {
                headers.clear();
            }
        }
    }

    private void updateHeaders(final String credentials) {
        synchronized (headersLock) {
            if (headers == null) {
                headers = new HashMap<>();
            }

            // For appToken "a", clientId "b" and secret "c" the encoded text is "a:b:c", giving
            // "ValteNor YTpiOmM="; a null argument throws at getBytes.
            headers.put("Authorization", "ValteNor " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP)));
            headers.put("X-Api-Version", "3");
            headers.put("X-BC-InstallationID", getInstallationId());
            headers.put("X-BC-SDKVersion", "2.0.7");
            // Runs while headersLock is held and after the map exists, which addUserAgent relies
            // on because it writes into the map directly.
            addUserAgent();
        }
    }

    private String getInstallationId() {
        return ServiceLocator.getInstance().getDeviceIdentity().getInstallationIdentifier(ValteNorSDKService.getServiceContext());
    }

    private void addUserAgent() {
        final String userAgent = System.getProperty("http.agent");
        // With no system agent string, any User-Agent entry from an earlier call is left as it
        // was.
        if (StringUtils.isBlank(userAgent)) {
            return;
        }

        final Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return;
        }

        final String packageName = context.getPackageName();
        // If the package lookup fails, the exception is swallowed and no User-Agent entry is
        // written.
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (pInfo != null) {
                final String versionName = pInfo.versionName;
                // e.g. agent "AGENT", package "org.sample.app" and version "1.2" give "AGENT
                // org.sample.app/1.2 (ValteNorSDK 2.0.7)".
                headers.put("User-Agent", userAgent + " " + packageName + "/" + versionName + " (ValteNorSDK 2.0.7)");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public void onConfigChanged() {
        setBaseUrl(ServiceLocator.getInstance().getAppSettings().getResolvedBaseUrl());
    }
}
