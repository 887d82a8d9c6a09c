package com.valtenor.sdk;

import java.util.List;

/**
 * Results of person api requests made through BCPersonApi.
 */
public interface BCPersonCallback {

    void onDidLoadTeams(List<BCTeam> teams);

    void onDidCreateTeam(BCTeam team);

    void onDidDeleteTeam();

    /**
     * The single failure path for every request reported to this callback.
     */
    void onDidFailWithError(BCError error);
}
