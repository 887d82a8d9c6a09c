/*
 * Posts a JSON body to the endpoint named by the operation's identifier through a PostTask, then
 * turns the reply into a bundle for the OperationCallback. When an OperationService is given,
 * execute first takes a batch of queued items from it, and for beacon-visit and event posts builds
 * the body from that batch; in other cases the body given to setBody is posted. The reply handler
 * decodes the object matching the operation type into that same bundle, under a lock on the
 * bundle, and then reports success. Failures pass straight to the callback, and cancel stops the
 * task and marks the operation cancelled.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CreateTeamOperation extends BCOperation {

    private PostTask task;
    private OperationCallback callback;
    private Bundle bundle;
    private JSONObject body;

    /**
     * Created lazily so the reply handler always has a bundle to fill; when execute has fetched a
     * batch bundle, that one is returned here instead, so reply data lands beside the posted
     * items.
     */
    public Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    public void setBundle(Bundle bundle){
        this.bundle = bundle;
    }

    public void setBody(JSONObject body){
        this.body = body;
    }

    private LoginCallback responseListener = new LoginCallback() {
        @Override
        public void onSuccess(String result) {
            Bundle returnBundle = getBundle();

            // A createCategories batch shares one bundle among its operations, whose replies arrive
            // on several executor threads: each reply is put in and handed on under the bundle's
            // lock, so each handler reads its own category.
            synchronized (returnBundle) {
                // A blank reply adds nothing to the bundle but is still reported as success.
                if (!StringUtils.isBlank(result)) {
                    JsonObject resultObj = new JsonParser().parse(result).getAsJsonObject();

                    if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                        returnBundle.putParcelable("ValteNorSDK_TEAM", GsonProvider.getGson().fromJson(resultObj.get("team"), BCTeam.class));
                    } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                        returnBundle.putParcelable("ValteNorSDK_APP", GsonProvider.getGson().fromJson(resultObj.get("app"), BCAppInternal.class));
                    } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                        returnBundle.putParcelable("ValteNorSDK_SITE", GsonProvider.getGson().fromJson(resultObj.get("site"), BCSiteInternal.class));
                    } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                        returnBundle.putParcelable("ValteNorSDK_CATEGORY", GsonProvider.getGson().fromJson(resultObj.get("category"), BCCategory.class));
                    } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                        // Batch and single category creation use the same key.
                        returnBundle.putParcelable("ValteNorSDK_CATEGORY", GsonProvider.getGson().fromJson(resultObj.get("category"), BCCategory.class));
                    } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
                        BCBeaconInternal beacon = GsonProvider.getGson().fromJson(resultObj.get("beacon"), BCBeaconInternal.class);
                        // A missing "beacon" member yields null, which is still put under the key.
                        if(beacon != null){
                            beacon.setBluetoothAddressUpperCase();
                            beacon.setProximityUUIDStringUpperCase();
                        }
                        returnBundle.putParcelable("ValteNorSDK_BEACON", beacon);
                    } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_START_PURRING) {
                        // The raw reply text is passed on rather than a parsed object.
                        returnBundle.putString("ValteNorSDK_START_PURRING", result);
                    } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE) {
                        returnBundle.putParcelable("ValteNorSDK_TEAM_INVITE", GsonProvider.getGson().fromJson(resultObj.get("teamInvite"), BCTeamInvite.class));
                    }
                }

                callback.onOperationSuccess(CreateTeamOperation.this, returnBundle);
            }
        }

        @Override
        public void onError(BCError error) {
            callback.onOperationError(CreateTeamOperation.this, error);
        }
    };
    /**
     * Instantiates a new operation that POSTS to a provided path
     */
    public CreateTeamOperation() {
        super();
    }

    /**
     * Creates a new operation to post beacon visits
     *
     * @return the operation
     */
    public static CreateTeamOperation createBeaconVisitsOperation() {
        CreateTeamOperation operation = new CreateTeamOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        // The identifier is also the endpoint the PostTask posts to.
        operation.setIdentifier("beaconvisits");
        return operation;
    }

    /**
     * Creates a new operation to post events
     *
     * @return the operation
     */
    public static CreateTeamOperation createEventsOperation() {
        CreateTeamOperation operation = new CreateTeamOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS);
        operation.setIdentifier("events");
        return operation;
    }

    /**
     * Builds the request body from the queued objects when a queue is given, then posts it
     */
    public void execute(OperationCallback callback, OperationService operationService) {
        Logger.Printer.verbose("BCPostObjectsRequestOperation", "Executing operation %s", getType());
        this.callback = callback;

        // Without a service no batch is taken, and the body set earlier is posted as it is.
        if(operationService != null){
            int batchSize = operationService.getBatchSize(getType());
            // A batch size of 0 or less, or a null bundle, returns silently: no request is made
            // and the callback is never called.
            if(batchSize <=0) return;

            // This replaces any bundle set earlier, and getBundle later hands it to the reply
            // handler.
            bundle = operationService.buildBundle(batchSize, getType());
            if(bundle == null) return;

            try {
                if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    List<BCBeaconVisit> beaconVisitsResult = bundle.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                    // Gson serialises the parceled visits into a JSON array placed under
                    // "beaconVisits"; events follow the same pattern under "events".
                    JSONArray mybeaconVisits = new JSONArray(GsonProvider.getGson().toJson(beaconVisitsResult.toArray(), BCBeaconVisit[].class));
                    this.body = new JSONObject().put("beaconVisits", mybeaconVisits);
                } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    List<BCEvent> eventsResult = bundle.getParcelableArrayList("ValteNorSDK_EVENTS");
                    JSONArray myEvents = new JSONArray(GsonProvider.getGson().toJson(eventsResult.toArray(), BCEvent[].class));
                    this.body = new JSONObject().put("events", myEvents);
                }
            } catch (JSONException exception) {
                // On a JSON failure the body keeps its earlier value and the post still goes
                // ahead.
                Logger.Printer.error("BCPostObjectsRequestOperation", exception.toString());
            }
        }

        task = new PostTask();
        task.setEndpoint(getIdentifier());
        task.setCallback(responseListener);

        // The body is the task's single execute argument and is null if nothing set it.
        task.executeOnExecutor(TaskExecutors.EXECUTOR, new JSONObject[]{body});
    }

    @Override
    public synchronized void cancel(){
        if(task != null){
            task.cancel(true);
        }
        // The state becomes cancelled even when no task was ever started.
        setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
