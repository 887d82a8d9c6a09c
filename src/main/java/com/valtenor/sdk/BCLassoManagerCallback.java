package com.valtenor.sdk;

import java.util.Map;

/**
 * Represents a callback for monitoring and redeeming lassos. From the BCLassoManager, a registered {@link BCLassoManagerCallback} can
 * expect to receive calls on Lasso entry, exit, redemption, and more.  This callback is used for monitoring and
 * redeeming Lassos.
 * <p>
 * First all the lasso keys should be registered {@link BCLassoManager#addLassoKeys} and the Lasso detection enabled {@link BCLassoManager#setEnabled}.
 * These must be done to enable callbacks for specific Lassos otherwise none are registered and no Lasso dwell/re-dwell/exit will occur!
 * </p>
 * <p>
 * Then the idea is to get the BCLasso Data mapping via {@link #getMappingForLasso(BCLasso)}, wait for the user to enter ("tap") the Lasso
 * then one can redeem the Lasso via {@link #shouldBeginRedemptionRequest(BCLasso)} and {@link #didLassoResponse}
 * </p>
 */
public interface BCLassoManagerCallback {
    /**
     * Provides Lasso entry event data
     * @param lasso The lasso which is now in range
     */
    void didEnterLasso(BCLasso lasso);

    /**
     * Provides Lasso dwell/re-dwell event data
     *  @param lasso The lasso in range
     */
    void didRangeLasso(BCLasso lasso);

    /**
     * Provides Lasso exit event data
     * @param lasso The lasso that just exited
     */
    void didExitLasso(BCLasso lasso);

    // Mapping auth

    /**
     * Used to query the implementer of the BCLassoManagerCallback an object mapping between Lasso data and the content (ex: membership ID) required to redeem
     * @param lasso The lasso to map data for
     * @return An Object of data mapping for the provided lasso
     */
    Map<String, String> getMappingForLasso(BCLasso lasso);

    /**
     * Asks whether or not this Lasso should continue on the redemption flow
     * @param lasso The lasso to redeem
     * @return If redemption should be started or not
     */
    boolean shouldBeginRedemptionRequest(BCLasso lasso);

    /**
     * Provides the implementor with the response of the Lasso redemption run
     * @param lasso The redeemed lasso
     * @param paramList parameters parsed from the beacon's response
     * @param error If any error, otherwise null
     */
    void didLassoResponse(BCLasso lasso, Map<String, Object> paramList, BCError error);
}
