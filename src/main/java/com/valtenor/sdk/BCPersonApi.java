package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BCPersonApi allows you to lookup, create and delete teams related to a person
 * and keeps a local cache of the loaded teams.
 */
public class BCPersonApi {
    private static final String TAG = "BCPersonApi";

    /**
     * The teams cache is keyed by team ID in mTeamForKey; mCachedTeamsAt records when it was last
     * filled from the server and drives hasTeamsCacheExpired.
     */
    protected Date mCachedTeamsAt;
    protected BCTeamInvite[] mCachedTeamInvites;
    protected Date mCachedTeamInvitesAt;
    /**
     * A concurrent map because the operation callbacks update it while callers read it; it rejects
     * null keys and values, so cacheTeam skips teams without a usable ID.
     */
    protected Map<String, BCTeam> mTeamForKey = new ConcurrentHashMap<>();
    /**
     * Only one callback is held. Each request's wrapper from operationCallbackFor sets it just
     * before delivery, so each result is reported to the caller that started the request.
     */
    private BCPersonCallback mPersonCallback;

    private OperationCallback operationCallbackFor(final BCPersonCallback callback) {
        return new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                mPersonCallback = callback;
                mOperationCallback.onOperationSuccess(operation, bundle);
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {
                mPersonCallback = callback;
                mOperationCallback.onOperationProgress(operation, bundle);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                mPersonCallback = callback;
                mOperationCallback.onOperationError(operation, error);
            }
        };
    }

    //used to get callbacks from the operations
    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onOperationSuccess(BCOperation op, Bundle result) {
            if (op.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                List<BCTeam> teamList = result.getParcelableArrayList("ValteNorSDK_TEAMS");
                // Loaded teams are merged into the cache, not swapped in, so teams deleted
                // elsewhere stay cached until removed here.
                cacheTeamsFromArray(teamList);
                // The timestamp is set only after a successful load, so a failed load leaves the
                // cache counted as expired.
                setCachedTeamsAt(new Date());

                if (mPersonCallback != null) {
                    mPersonCallback.onDidLoadTeams(getAllCachedTeams());
                }
            } else if (op.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                BCTeam team = result.getParcelable("ValteNorSDK_TEAM");
                cacheTeam(team);

                if (mPersonCallback != null) {
                    mPersonCallback.onDidCreateTeam(team);
                }
            }
        }

        ;

        @Override
        public void onOperationProgress(BCOperation op, Bundle intermediateResult) {
            // Deletion is handled on progress, not success, and the type comes from the result
            // bundle instead of op, so the team removed here is the one put into the parameters by
            // deleteTeam.
            BCOperation.BCOperationType operationType = (BCOperation.BCOperationType) intermediateResult.getSerializable("ValteNorSDK_OPERATION_TYPE");
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM) {
                BCTeam team = intermediateResult.getParcelable("ValteNorSDK_TEAM");
                removeCachedTeam(team);
                if (mPersonCallback != null) {
                    mPersonCallback.onDidDeleteTeam();
                }
            }
        }

        ;

        @Override
        public void onOperationError(BCOperation op, BCError coreError) {
            // Errors from every operation type go to the same callback method, with nothing
            // removed from or added to the cache.
            if (mPersonCallback != null) {
                mPersonCallback.onDidFailWithError(coreError);
            }
        }

        ;
    };

    /**
     * @return The date the teams were last cached
     */
    public Date getCachedTeamsAt() {
        return mCachedTeamsAt;
    }

    /**
     * @param cachedTeamsAt The date the teams were last cached
     */
    public void setCachedTeamsAt(Date cachedTeamsAt) {
        this.mCachedTeamsAt = cachedTeamsAt;
    }

    /**
     * @return List of cached team invitations
     */
    public List<BCTeamInvite> getCachedTeamInvites() {
        // Stays null until invites are first set, so callers can tell "never loaded" from an empty
        // list.
        if (mCachedTeamInvites == null) {
            return null;
        }
        // Fixed-size view over the stored array; adding or removing through it throws.
        return Arrays.asList(mCachedTeamInvites);
    }

    /**
     * @param teamInvites Sets the list of cached team invitations
     */
    public void setAllCachedTeamInvites(List<BCTeamInvite> teamInvites) {

        // Throws on a null list; an empty list stores an empty array, not null.
        mCachedTeamInvites = teamInvites.toArray(new BCTeamInvite[teamInvites.size()]);
    }

    /**
     * @return The date the team invitations were cached
     */
    public Date getCachedTeamInvitesAt() {
        return mCachedTeamInvitesAt;
    }

    /**
     * @param cachedTeamInvitesAt The date the team invitations were cached
     */
    public void setCachedTeamInvitesAt(Date cachedTeamInvitesAt) {
        this.mCachedTeamInvitesAt = cachedTeamInvitesAt;
    }

    /**
     * @return List of all cached teams, sorted by name
     */
    public List<BCTeam> getAllCachedTeams() {
        // Returns a new list each call, so sorting or changing it never touches the cache.
        return CollectionFilters.sortTeamsByName(new ArrayList<>(mTeamForKey.values()), true);
    }

    /**
     * @return Whether the date the teams were cached is stale
     */
    public boolean hasTeamsCacheExpired() {
        // A null date, meaning never loaded, is passed on to StaleDateChecker unchanged.
        return StaleDateChecker.isDateStale(mCachedTeamsAt);
    }

    /**
     * Gets a team count from the mTeamForKey map
     *
     * @return A team count
     */
    public int getTeamCount() {
        return mTeamForKey.size();
    }

    /**
     * Saves teams localy from array
     *
     * @param teamArray A list of teams
     */
    public void cacheTeamsFromArray(List<BCTeam> teamArray) {
        // A null list is ignored and leaves the cache and its timestamp as they are.
        if (teamArray == null) {
            return;
        }

        for (BCTeam team : teamArray) {
            cacheTeam(team);
        }

    }

    /**
     * Stores a team localy using the Team Id
     *
     * @param team A team
     */
    public void cacheTeam(BCTeam team) {
        // Teams with a blank or empty-UUID ID are not cached, since they cannot be looked up by
        // key; a null team throws here.
        if (StringUtils.isBlank(team.getTeamID()) || StringUtils.isEmptyUuid(team.getTeamID())) {
            return;
        }
        mTeamForKey.put(team.getTeamID(), team);
    }

    /**
     * Removes a team from local storage
     *
     * @param team A team
     */
    public void removeCachedTeam(BCTeam team) {
        if (team == null) {
            return;
        }
        // A team whose ID is null would throw here, since the concurrent map does not accept null
        // keys.
        mTeamForKey.remove(team.getTeamID());
    }

    /**
     * Returns a cached team by ID
     *
     * @param teamID A team ID
     * @return A cached team or null in no team is found
     */
    public BCTeam getCachedTeamWithTeamID(String teamID) {
        // Guards the lookup against null, which the concurrent map would reject with an exception.
        if (StringUtils.isBlank(teamID)) {
            return null;
        }
        return mTeamForKey.get(teamID);
    }

    /**
     * From all the cached teams returns the teams by owner, sorted by name
     *
     * @param owner - A team owner
     * @return A collection of cached teams
     */
    public List<BCTeam> getCachedTeamsWithOwner(BCPerson owner) {
        // Returns null, not an empty list, when no owner is given; teams are matched on the
        // owner's user name.
        if (owner == null) {
            return null;
        }
        return CollectionFilters.sortTeamsByName(
                CollectionFilters.filterTeamsByOwner(new ArrayList<>(mTeamForKey.values()),
                        owner.getUserName()), true);
    }

    /**
     * Loads the teams for a person, sorted by team name. The cached teams are
     * returned if the cache may be used and has not expired, otherwise the teams
     * are requested from the server.
     * <b>Note:</b> <i>The onDidLoadTeams method of the callback is called with the
     * teams, onDidFailWithError on an error.</i>
     *
     * @param useCache          Whether the cached teams may be used
     * @param personInteraction A interaction callback
     */
    public void getTeams(boolean useCache, BCPersonCallback personInteraction) {
        mPersonCallback = personInteraction;

        // The server is asked whenever the cache is refused or stale, including the case where it
        // was never filled.
        if (!useCache || hasTeamsCacheExpired()) {
            BCGetOperation operation = new BCGetOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS);
            operation.setIdentifier("teams");

            // The operation runs asynchronously; the answer arrives through mOperationCallback.
            operation.execute(operationCallbackFor(personInteraction), null);
        } else {
            if (mPersonCallback != null) {
                mPersonCallback.onDidLoadTeams(getAllCachedTeams());
            }
        }
    }

    /**
     * Creates a new team
     *
     * @param team              A team to create
     * @param personInteraction A interaction callback
     */
    public void createTeam(BCTeam team, BCPersonCallback personInteraction) {
        mPersonCallback = personInteraction;

        try {
            // The team goes to the server as its Gson JSON; a JSON failure is only logged and the
            // callback is never called.
            JSONObject json = new JSONObject(GsonProvider.getGson().toJson(team, BCTeam.class));

            CreateTeamOperation operation = new CreateTeamOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM);
            operation.setIdentifier("teams");
            operation.setBody(json);

            operation.execute(operationCallbackFor(personInteraction), null);
        } catch (JSONException e) {
            Logger.Printer.error(TAG, e.toString());
        }
    }

    /**
     * Removes a team
     *
     * @param team              A team to delete
     * @param personInteraction A interaction callback
     */
    public void deleteTeam(BCTeam team, BCPersonCallback personInteraction) {
        mPersonCallback = personInteraction;
        Bundle parameters = new Bundle();
        // The team travels with the request so the progress callback knows which cached entry to
        // drop.
        parameters.putParcelable("ValteNorSDK_TEAM", team);

        DeleteObjectsOperation operation = new DeleteObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM);
        // A null team throws here, before anything is sent.
        operation.setIdentifier("teams/" + team.getTeamID());
        operation.setExtras(parameters);
        operation.execute(operationCallbackFor(personInteraction));
    }
}
