package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Callback for beacon commands.
 * @see BCBeacon
 */
public interface BCBeaconCommandCallback
{
    /**
     * Progress of the command as a whole.
     */
    int PROGRESS_TYPE_OVERALL = 256;

    /**
     * Progress of a single firmware update.
     */
    int PROGRESS_TYPE_FIRMWARE = 257;

    /**
     * Called when the command status is updated.
     */
    void onDidUpdateStatus();

    /**
     * Called when a response has been sent back from the beacon.
     * @param data is a list of data packets received.
     */
    void onDidResponseData(List<ByteBuffer> data);

    /**
     * Called when progress is reported.
     *
     * @param progressType one of the PROGRESS_TYPE_XXX constants.
     * @param progress the reported progress.
     * @param progressStatus a description of the current progress.
     */
    void onDidUpdateProgress(int progressType, int progress, String progressStatus);

    /**
     * Called upon completion of the command.
     *
     * @param error will be set if the command failed for any reason.
     */
    void onDidComplete(BCError error);
}
