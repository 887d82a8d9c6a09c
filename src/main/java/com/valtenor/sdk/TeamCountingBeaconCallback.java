/*
 * Wraps a BCBeaconCallback for a beacon moving between teams and sites. On success, it shifts one
 * beacon from the old team's and site's counts to the new ones before passing the event on. On
 * failure, it writes the old team ID, site ID, site name and categories back into the BCBeaconApi,
 * then reports the error.
 */
package com.valtenor.sdk;

class TeamCountingBeaconCallback extends BCBeaconApi.EmptyBeaconCallback
{
    final BCTeam team;

    final BCSiteInternal site;

    final BCTeam newTeam;

    final BCSiteInternal newSite;

    final BCBeaconCallback callback;

    final BCCategory[] categories;

    final BCBeaconApi beaconApi;


    TeamCountingBeaconCallback(BCBeaconApi api, BCTeam team, BCSiteInternal site, BCTeam newTeam,
                               BCSiteInternal newSite, BCBeaconCallback callback, BCCategory[] categories)
    {
        // Qualified super call: EmptyBeaconCallback is an inner class of BCBeaconApi, so it must
        // be bound to the api instance.
        api.super();

        this.beaconApi = api;

        this.team = team;
        this.site = site;
        this.newTeam = newTeam;
        this.newSite = newSite;
        this.callback = callback;
        this.categories = categories;
    }

    public void onDidUpdateBeacon()
    {
        if (team != null)
        {
            team.setBeaconCount(team.getBeaconCount() - 1);

            // A site count changes only together with its team; a site without a team is left
            // unchanged.
            if (site != null)
                site.setBeaconCount(site.getBeaconCount() - 1);
        }

        if (newTeam != null)
        {
            newTeam.setBeaconCount(newTeam.getBeaconCount() + 1);

            if (newSite != null)
                newSite.setBeaconCount(newSite.getBeaconCount() + 1);
        }

        callback.onDidUpdateBeacon();
    }

    public void onDidFailWithError(BCError error)
    {
        beaconApi.teamID = team != null ? team.getTeamID() : null;
        beaconApi.siteID = site != null ? site.getSiteID() : null;
        beaconApi.siteName = site != null ? site.getName() : null;
        beaconApi.categories = categories;

        callback.onDidFailWithError(error);
    }
}
