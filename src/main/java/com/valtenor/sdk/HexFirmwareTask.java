package com.valtenor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a firmware file with GetTask's URL (base URL + "/" + endpoint + parameters) through
 * RestClient.fetchFirmware, and hands the header length and the raw bytes to the
 * OtaVersionRequest.HexFirmwareCallback set as callback. An encrypted download must come with a
 * positive "Firmware-Header-Length" header, or RestClient reports it as 403.
 */
class HexFirmwareTask extends GetTask {

    private boolean force;

    private boolean encrypted;

    /**
     * Kept for the request that set it; there is no firmware cache yet, so every run downloads.
     */
    public void setForce(boolean force) {
        this.force = force;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    protected void request(RestClient client) {
        Logger.Printer.verbose("BCGetHexFirmwareTask", "downloading firmware, encrypted: %s", encrypted);
        // Replaces the plain GET. An encrypted download without a header length ends as 403, which
        // is not 2xx, so onResponse never runs for it.
        client.fetchFirmware(encrypted);
    }

    /**
     * The body is RestClient's {"status":true,"header-length":N}; the firmware itself comes from
     * getBytes().
     */
    @Override
    protected void onResponse(RestClient client) {
        byte[] firmwareBytes = client.getBytes();
        // A 2xx reply without bytes is still reported as an error, carrying the success status
        // code.
        if (firmwareBytes == null) {
            callback.onError(new BCError(client.getResponse().getStatusCode(), "firmware is empty"));
            return;
        }

        // The cast below needs the callback to be a HexFirmwareCallback. Any other callback throws
        // ClassCastException, which GetTask catches and reports through onError.
        int headerLength;
        try {
            // org.json getInt also accepts a numeric string. A missing key or a body that is not
            // JSON ends in the catch.
            headerLength = new JSONObject(client.getBody()).getInt("header-length");
        } catch (JSONException e) {
            callback.onError(new BCError(client.getResponse().getStatusCode(), e.toString()));
            return;
        }
        ((OtaVersionRequest.HexFirmwareCallback) callback).onHexFirmware(headerLength, firmwareBytes);
    }
}
