/*
 * Static helpers over SDK model lists. The filters copy matching elements into a new ArrayList
 * through one generic predicate loop, while the sorts reorder the given list in place and return
 * that same list. Several filters exclude elements whose tested field is null, and the mixed-type
 * filters test beacons and sites differently and drop any other type.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CollectionFilters {
    private static final Object lock = new Object();

    /**
     * Keeps input order and leaves the input unchanged; an empty input gives an empty list. The
     * result is typed List<T>, so a list of a subtype can be filtered with a predicate over its
     * supertype.
     */
    public static <T> List<T> filter(List<? extends T> inputList, BCPredicate<T> predicate) {
        List<T> filtered = new ArrayList<T>();

        for (T t : inputList) {
            if (predicate.apply(t)) {
                filtered.add(t);
            }
        }
        return filtered;
    }

    // filter by proximity
    public static List<BCBeacon> filterByProximity(List<BCBeacon> inputList, final BCBeacon.BCProximity proximity) {
        return filter(inputList, new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return beacon.getProximity().equals(proximity);
            }
        });
    }

    // filter by site state
    public static List<BCSiteActivityMonitor> filterBySiteState(List<BCSiteActivityMonitor> inputList, final BCSite.BCSiteState siteState) {
        return filter(inputList, new BCPredicate<BCSiteActivityMonitor>() {
            @Override
            public boolean apply(BCSiteActivityMonitor monitor) {
                return monitor.getSiteState() == siteState;
            }
        });
    }

    // filter by siteId
    public static List<BCBeaconInternal> filterBeaconsBySiteId(List<BCBeaconInternal> inputList, final String siteId) {
        return filter(inputList, new BCPredicate<BCBeaconInternal>() {
            @Override
            public boolean apply(BCBeaconInternal beacon) {
                // Beacons without a site ID never match, and a null siteId argument matches
                // nothing because String.equals(null) is false.
                if (beacon.getSiteID() == null)
                    return false;
                else
                    return beacon.getSiteID().equals(siteId);
            }
        });
    }

    /**
     * Location.distanceTo returns meters, so distance is in meters; the bound is inclusive, and
     * sites with no location are left out.
     */
    public static List<BCSiteInternal> filterSitesByDistance(List<BCSiteInternal> inputList, final Location location, final double distance) {
        return filter(inputList, new BCPredicate<BCSiteInternal>() {
            @Override
            public boolean apply(BCSiteInternal site) {
                if (site.getLocation() != null)
                    return site.getLocation().distanceTo(location) <= distance;
                else
                    return false;
            }
        });
    }

    // filter by regionID
    public static List<BCBeaconRegion> filterRegionsByIdentifier(List<BCBeaconRegion> inputList, final String regionId) {
        return filter(inputList, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion region) {
                return region.getIdentifier().equals(regionId);
            }
        });
    }

    /**
     * isAppManaged returns a nullable Boolean; regions where it is null are excluded whichever
     * flag is asked for.
     */
    public static List<BCBeaconRegion> filterRegionsByAppManaged(List<BCBeaconRegion> inputList, final boolean appManaged) {
        return filter(inputList, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion region) {
                // TODO should this be null?
                if (region.isAppManaged() == null)
                    return false;
                else
                    return region.isAppManaged() == appManaged;
            }
        });
    }

    /**
     * Because && binds tighter than ||, a notification passes the site test when it has no
     * fireInSite, or its non-blank site ID equals the site's, or its non-blank name equals the
     * site's name. It must also have no fireAfter or one at or before the given date. For example,
     * a notification with a blank site ID but the name Lobby matches a site named Lobby.
     */
    public static List<BCLocalNotification> filterNotificationsForSite(List<BCLocalNotification> inputList, final BCSite site, final Date fireAfter) {
        return filter(inputList, new BCPredicate<BCLocalNotification>() {
            @Override
            public boolean apply(BCLocalNotification notification) {
                return (notification.getFireInSite() == null || !StringUtils.isBlank(notification.getFireInSite().getSiteID()) && notification.getFireInSite().getSiteID().equals(site.getSiteID()) || !StringUtils.isBlank(notification.getFireInSite().getName()) && notification.getFireInSite().getName().equals(site.getName()))
                        && (notification.getFireAfter() == null || notification.getFireAfter().getTime() <= fireAfter.getTime());
            }
        });
    }

    /**
     * Teams with no owner are excluded, and the match on the owner's user name is case-sensitive.
     */
    public static List<BCTeam> filterTeamsByOwner(List<BCTeam> inputList, final String username) {
        return filter(inputList, new BCPredicate<BCTeam>() {
            @Override
            public boolean apply(BCTeam team) {
                if (team.getOwner() == null)
                    return false;
                else
                    return team.getOwner().getUserName().equals(username);
            }
        });
    }

    // filter by sync state
    public static <T> List<T> filterBySyncState(List<T> inputList, final boolean synced) {
        // Beacons are tested with isSynced and sites with isSyncedOrRestored; elements of any
        // other type are dropped whether synced is true or false.
        return filter(inputList, new BCPredicate<T>() {
            @Override
            public boolean apply(T object) {
                if (object instanceof BCBeaconInternal)
                    return ((BCBeaconInternal) object).isSynced() == synced;
                else if (object instanceof BCSiteInternal)
                    return ((BCSiteInternal) object).isSyncedOrRestored() == synced;
                return false;
            }
        });
    }

    // filter by team
    public static <T> List<T> filterByTeamId(List<? extends T> inputList, final String teamId) {
        // Only beacons and sites can match; an element with a null team ID is excluded, and any
        // other element type is dropped.
        return filter(inputList, new BCPredicate<T>() {
            @Override
            public boolean apply(T object) {
                if (object instanceof BCBeaconInternal) {
                    BCBeaconInternal beacon = (BCBeaconInternal) object;
                    if (beacon.getTeamID() == null)
                        return false;
                    else
                        return beacon.getTeamID().equals(teamId);
                } else if (object instanceof BCSiteInternal) {
                    BCSiteInternal site = (BCSiteInternal) object;
                    if (site.getTeamID() == null)
                        return false;
                    else
                        return site.getTeamID().equals(teamId);
                }
                return false;

            }
        });
    }

    /**
     * Sorts the input list in place and returns it. A negative accuracy means unknown and is
     * placed at the end when ascending, and at the start when descending.
     */
    public static List<BCBeacon> sortBeaconsByAccuracy(List<? extends BCBeacon> inputList, final boolean ascending) {
        // Collections.sort is stable, so beacons with equal accuracy, and all the unknown ones,
        // keep their relative order. For example, ascending [2.0, -1, 0.5] becomes [0.5, 2.0, -1],
        // and descending becomes [-1, 2.0, 0.5].
        Collections.sort(inputList, new Comparator<BCBeacon>() {
            @Override
            public int compare(BCBeacon lhs, BCBeacon rhs) {
                // negative accuracies go to the end of the list when ascending
                if (lhs.getAccuracy() < 0 || rhs.getAccuracy() < 0) {
                    if (lhs.getAccuracy() < 0 && rhs.getAccuracy() < 0)
                        return 0;
                    if (lhs.getAccuracy() < 0)
                        return ascending ? 1 : -1;
                    if (rhs.getAccuracy() < 0)
                        return ascending ? -1 : 1;
                }

                return ascending ? lhs.getAccuracy().compareTo(rhs.getAccuracy())
                        : rhs.getAccuracy().compareTo(lhs.getAccuracy());
            }
        });

        // Returns the same list object that was sorted, cast to List<BCBeacon>, so the new order
        // is visible through either reference.
        return (List<BCBeacon>) inputList;
    }

    public static List<BCTeam> sortTeamsByName(List<BCTeam> inputList, final boolean ascending) {
        Collections.sort(inputList, new Comparator<BCTeam>() {
            @Override
            public int compare(BCTeam lhs, BCTeam rhs) {
                // A tertiary-strength collator for the default locale is built on each comparison,
                // so case and accent differences order names by locale rules rather than by
                // character codes.
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.TERTIARY);
                return ascending ? collator.compare(lhs.getName(), rhs.getName()) : -collator.compare(lhs.getName(), rhs.getName());
            }
        });

        return inputList;
    }

    public static <T extends BCSite> List<T> sortSitesByDistance(List<T> inputList, final Location location, final boolean ascending) {
        // Sites without a location go last when ascending and first when descending. With a null
        // reference location, every pair of located sites compares equal, so the stable sort
        // leaves their order as given.
        Collections.sort(inputList, new Comparator<BCSite>() {
            @Override
            public int compare(BCSite lhs, BCSite rhs) {
                if (lhs.getLocation() == null && rhs.getLocation() == null)
                    return 0;
                else if (lhs.getLocation() == null)
                    return ascending ? 1 : -1;
                else if (rhs.getLocation() == null)
                    return ascending ? -1 : 1;
                else if (location == null)
                    return 0;

                if (lhs.getLocation().distanceTo(location) < rhs.getLocation().distanceTo(location))
                    return ascending ? -1 : 1;
                else if (lhs.getLocation().distanceTo(location) > rhs.getLocation().distanceTo(location))
                    return ascending ? 1 : -1;
                else
                    return 0;
            }
        });

        return inputList;
    }

    /**
     * Keeps beacons that list a permitted role with the given id and whose sync status is synced
     * or restored; beacons with no network access or no role array are skipped.
     */
    public static List<BCBeaconInternal> filterBeaconsByRole(List<BCBeaconInternal> inputList, final int roleToMatch) {
        List<BCBeaconInternal> matchedBeacons = new ArrayList<>();
        for (BCBeaconInternal beacon : inputList) {
            BCNetworkAccess networkAccess = beacon.getNetworkAccess();
            if (networkAccess != null && networkAccess.getPermittedRoles() != null) {
                BCNetworkAccessRole[] permittedRoles = networkAccess.getPermittedRoles();
                boolean matchedRole = false;
                for (BCNetworkAccessRole role : permittedRoles) {
                    if (role.getId() == roleToMatch) {
                        matchedRole = true;
                        break;
                    }
                }

                if (matchedRole && (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED))
                    matchedBeacons.add(beacon);
            }
        }
        return matchedBeacons;
    }
}
