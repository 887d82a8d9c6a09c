/*
 * Runs one API GET and turns its JSON reply into a Bundle. execute stores the callback, builds a
 * GetTask from the identifier and parameters, and starts it on the shared executor. The task
 * reports back through responseListener. On success, parse chooses the reply key and the Bundle
 * key by operation type, and any exception it throws becomes an error with status -1. For
 * site-caching requests, errors with certain statuses also go to the site manager before the
 * caller hears of them. cancel stops the running task and marks the operation cancelled.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A single-object GET: base URL + "/" + identifier, with the parameters as query string. The reply
 * is parsed according to the operation type into the Bundle keys its consumers read, and handed to
 * the callback given to execute; failures arrive as BCError with the HTTP status (-1 when there
 * was no reply).
 * <p>
 * Reply shapes, by type: a JSON object holding the result under one key, such as {"app":{...}},
 * {"person":{...}}, {"beacon":{...}}, {"site":{...}}, {"beaconVersion":{...}}, {"insights":{...}},
 * {"firmware":{...}}, {"appToken":"..."}, {"milk":"<base64>"}, {"settings":"<base64>"} or a list
 * such as {"beaconModes":[...]}. The firmware status, future settings and firmware confirm replies
 * are passed on as raw JSON text.
 */
class ApiRequest extends BCOperation {

    private static final String TAG = "BCRequestOperation";

    /**
     * Set by execute before the task starts, so both listener paths can call it.
     */
    protected OperationCallback operationCallback;

    /**
     * Replaced on every execute call, and stays null until the first one. Before then, cancel only
     * changes the state.
     */
    protected GetTask task;

    /**
     * Starts empty. setParameters keeps the given map object itself, and execute passes it to the
     * task, so it must be set before execute.
     */
    private Map<String, String> parameters = new HashMap<>();

    /*
     * The site id, for CACHE_SITE_WITH_SITE_ID requests.
     */
    private String siteId;

    private String bluetoothAddress;

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public ApiRequest() {
        super();
    }

    /**
     * Creates an operation that caches one site, for example "sites/42" for site id "42".
     */
    public static ApiRequest cacheSiteWithId(String siteId) {
        // Type and identifier together choose the endpoint and the branch taken in parse and
        // onError.
        ApiRequest operation = new ApiRequest();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        operation.setIdentifier("sites/" + siteId);
        // Kept so that a failed lookup can still tell the site manager which site it was.
        operation.siteId = siteId;
        return operation;
    }

    /**
     * Each call builds a fresh GetTask, so running the same operation twice starts two requests,
     * and only the latest one is held for cancel.
     */
    public void execute(OperationCallback operationCallback) {
        Logger.Printer.verbose(TAG, "Executing operation %s", getType());
        this.operationCallback = operationCallback;

        task = new GetTask();
        task.setEndpoint(getIdentifier());
        task.setParameters(parameters);
        task.setCallback(responseListener);
        task.executeOnExecutor(TaskExecutors.EXECUTOR);
    }

    @Override
    public synchronized void cancel() {
        if (task != null) {
            // Passing true lets the running task be interrupted, not just marked as cancelled.
            task.cancel(true);
        }
        // The state is set even when no task was ever started.
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    private ErrorStringCallback responseListener = new ErrorStringCallback() {
        @Override
        public void onSuccess(String result) {
            Bundle bundle;
            try {
                // A non-object reply, a missing required key or invalid Base64 throws here. All of
                // these are reported as a failed operation, not as success.
                bundle = parse(result);
            } catch (Exception e) {
                Logger.Printer.error(TAG, "failed to parse %s: %s", getType(), e.toString());
                // Goes through this listener's own onError. Status -1 matches none of the
                // site-manager statuses, so only the caller is told.
                onError(new BCError(-1, "failed to parse response: " + e.toString()));
                return;
            }
            operationCallback.onOperationSuccess(ApiRequest.this, bundle);
        }

        @Override
        public void onError(BCError error) {
            // For example, a 503 (at least 500) or a 404 for a site lookup is passed on, but a
            // 302, a 409 or the -1 of a parse failure is not.
            Logger.Printer.verbose(TAG, "OPERATION FAILED for %s: %d", getType(), error.getStatusCode());
            // As for the paged site requests, a failed site lookup is reported to the site manager
            // with its status, so it can drop or mark the site.
            if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID
                    && (error.getStatusCode() == 404
                    || error.getStatusCode() == 400
                    || error.getStatusCode() == 401
                    || error.getStatusCode() == 403
                    || error.getStatusCode() >= 500)) {
                BCSiteSyncResult siteResult = new BCSiteSyncResult();
                siteResult.setHttpStatusCode(error.getStatusCode());
                siteResult.setSiteID(siteId);
                // The sync result carries only the status and the site id; the site manager
                // decides what to do with the site.
                ServiceLocator.getInstance().getSiteManager().cacheSitesFromSyncResult(siteResult);
            }
            // The caller is always told of the error, whether or not the site manager was also
            // told.
            operationCallback.onOperationError(ApiRequest.this, error);
        }
    };

    private Bundle parse(String result) {
        Bundle bundle = new Bundle();
        BCOperationType type = getType();

        // These three replies are read by their callers as JSON text.
        if (type == BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS
                || type == BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS
                || type == BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
            bundle.putString("ValteNorSDK_JSON_DATA", result);
            return bundle;
        }

        // getAsJsonObject throws IllegalStateException when the reply is valid JSON but not an
        // object, for example a bare array.
        JsonObject json = new JsonParser().parse(result).getAsJsonObject();

        // A type with no case still succeeds, with an empty Bundle.
        switch (type) {
            case BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN:
                // If the key is absent, fromJson gets null and returns null, so a null value is
                // stored rather than a parse failure.
                bundle.putParcelable("ValteNorSDK_APP", fromJson(json.get("app"), BCAppInternal.class));
                break;
            case BC_OPERATION_TYPE_VERIFY_CREDENTIALS:
                bundle.putParcelable("ValteNorSDK_PERSON", fromJson(json.get("person"), BCPerson.class));
                break;
            case BC_OPERATION_TYPE_GET_PLATFORM_TYPES:
                // List replies need their key. A missing key gives a null array, and Arrays.asList
                // then throws NullPointerException, which is reported as status -1.
                bundle.putParcelableArrayList("ValteNorSDK_PLATFORM_TYPES",
                        new ArrayList<>(Arrays.asList(fromJson(json.get("platformTypes"), BCPlatformType[].class))));
                break;
            case BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES:
                bundle.putParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES",
                        new ArrayList<>(Arrays.asList(fromJson(json.get("siteAccessTypes"), BCSiteAccessType[].class))));
                break;
            case BC_OPERATION_TYPE_GET_TARGET_SPEEDS:
                bundle.putParcelableArrayList("ValteNorSDK_TARGET_SPEEDS",
                        new ArrayList<>(Arrays.asList(fromJson(json.get("targetSpeeds"), BCTargetSpeed[].class))));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES:
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES",
                        new ArrayList<>(Arrays.asList(fromJson(json.get("beaconLoudnesses"), BCBeaconLoudness[].class))));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_MODES:
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_MODES",
                        new ArrayList<>(Arrays.asList(fromJson(json.get("beaconModes"), BCBeaconMode[].class))));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID:
            case BC_OPERATION_TYPE_LATEST_BEACON:
            case BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS:
                BCBeaconInternal beacon = fromJson(json.get("beacon"), BCBeaconInternal.class);
                // The beacon is null when the "beacon" key is missing. Otherwise its address and
                // proximity UUID are upper-cased so they compare equal to values stored elsewhere
                // in upper case.
                if (beacon != null) {
                    beacon.setBluetoothAddressUpperCase();
                    beacon.setProximityUUIDStringUpperCase();
                }
                bundle.putParcelable("ValteNorSDK_BEACON", beacon);
                break;
            // The per-beacon lookups are read back as typed arrays, so the parsed arrays are
            // stored as they are.
            case BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON:
                // Unlike the list cases above, a missing key here just stores a null array.
                bundle.putParcelableArray("ValteNorSDK_BEACON_MODES", fromJson(json.get("beaconModes"), BCBeaconMode[].class));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON:
                bundle.putParcelableArray("ValteNorSDK_BEACON_LOUDNESSES", fromJson(json.get("beaconLoudnesses"), BCBeaconLoudness[].class));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON:
                bundle.putParcelableArray("ValteNorSDK_TARGET_SPEEDS", fromJson(json.get("targetSpeeds"), BCTargetSpeed[].class));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM:
                bundle.putParcelableArray("ValteNorSDK_BEACON_REGIONS", fromJson(json.get("beaconRegions"), BCBeaconRegion[].class));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_VERSION:
            case BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION:
                bundle.putParcelable("EXTRA_BEACON_VERSION", fromJson(json.get("beaconVersion"), BCBeaconVersion.class));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_INSIGHTS:
                bundle.putParcelable("ValteNorSDK_BEACON_INSIGHTS", fromJson(json.get("insights"), BCBeaconInsights.class));
                break;
            case BC_OPERATION_TYPE_GET_SITE_INSIGHTS:
                bundle.putParcelable("ValteNorSDK_SITE_INSIGHTS", fromJson(json.get("insights"), BCSiteInsights.class));
                break;
            case BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS:
                bundle.putParcelable("ValteNorSDK_CATEGORY_INSIGHTS", fromJson(json.get("insights"), BCCategoryInsights.class));
                break;
            case BC_OPERATION_TYPE_GET_APP_INSIGHTS:
                bundle.putParcelable("ValteNorSDK_APP_INSIGHTS", fromJson(json.get("insights"), BCAppInsights.class));
                break;
            case BC_OPERATION_TYPE_GET_TEAM_INSIGHTS:
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", fromJson(json.get("insights"), BCTeamInsights.class));
                break;
            case BC_OPERATION_TYPE_GET_TEAM_INVITES:
                bundle.putParcelableArrayList("ValteNorSDK_TEAM_INVITES",
                        new ArrayList<>(Arrays.asList(fromJson(json.get("teamInvites"), BCTeamInvite[].class))));
                break;
            case BC_OPERATION_TYPE_GET_APP_TOKEN:
                // A missing or null appToken throws, which turns into a -1 error.
                bundle.putString("ValteNorSDK_APP_TOKEN", json.get("appToken").getAsString());
                break;
            case BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID:
                BCSiteInternal site = fromJson(json.get("site"), BCSiteInternal.class);
                // Stamped like the sites of the paged site requests before they are cached.
                if (site != null) {
                    // The sync time is when the reply was parsed on the device, not a time taken
                    // from the server.
                    site.setSyncedAt(new Date());
                    site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                }
                bundle.putParcelable("ValteNorSDK_SITE", site);
                break;
            case BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE:
                bundle.putParcelable("ValteNorSDK_BEACON_FIRMWARE", fromJson(json.get("firmware"), FirmwareFile.class));
                break;
            case BC_OPERATION_TYPE_GET_MILK:
                // The caller decodes the Base64 text itself.
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY", json.get("milk").getAsString().getBytes());
                break;
            case BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS:
                // Decoded here, unlike milk. Text that is not valid Base64 makes decode throw
                // IllegalArgumentException.
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY", Base64.decode(json.get("settings").getAsString(), Base64.DEFAULT));
                break;
            default:
                // Logged at verbose level only; the caller still gets a success with an empty
                // Bundle.
                Logger.Printer.verbose(TAG, "no parser for %s", type);
                break;
        }

        return bundle;
    }

    private static <T> T fromJson(JsonElement element, Class<T> type) {
        // Uses the shared Gson instance from GsonProvider for every reply type. A null element
        // returns null instead of throwing.
        return GsonProvider.getGson().fromJson(element, type);
    }
}
