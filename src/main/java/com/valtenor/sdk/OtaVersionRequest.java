/*
 * Fetches firmware bytes by running a HexFirmwareTask on the shared task executor, configured with
 * the force and encrypted flags, this request's identifier as endpoint and its parameters. The
 * task reports to a HexFirmwareCallback, which packs the header length and firmware bytes into a
 * Bundle for operationCallback or forwards the error.
 */
package com.valtenor.sdk;

import android.os.Bundle;

class OtaVersionRequest extends ApiRequest {

    private boolean force;
    private boolean hexDownload;


    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * A HEX download is the encrypted firmware file, sent with its header length.
     */
    public void setHexDownload(boolean hexDownload) {
        this.hexDownload = hexDownload;
    }

    @Override
    public void execute(OperationCallback operationCallback) {
        Logger.Printer.verbose("BCGetHexFirmwareRequestOperation", "Executing operation %s", getType());
        // Stored before the task starts because the callback below reports through it.
        this.operationCallback = operationCallback;
        HexFirmwareTask uhfTask = new HexFirmwareTask();
        uhfTask.setForce(force);
        uhfTask.setEncrypted(hexDownload);
        task = uhfTask;
        task.setEndpoint(getIdentifier());
        task.setParameters(super.getParameters());
        task.setCallback(callback);
        task.executeOnExecutor(TaskExecutors.EXECUTOR, new Void[0]);
    }

    interface HexFirmwareCallback extends ErrorStringCallback {
        void onHexFirmware(int headerLength, byte[] decodedBytes);
    }


    /**
     * onSuccess with a plain message produces no operation result; only onHexFirmware and onError
     * reach operationCallback.
     */
    private ErrorStringCallback callback = new HexFirmwareCallback() {
        @Override
        public void onHexFirmware(int headerLength, byte[] decodedBytes) {

            Bundle bundle = new Bundle();
            bundle.putInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN", headerLength);
            bundle.putByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY", decodedBytes);
            operationCallback.onOperationSuccess(OtaVersionRequest.this, bundle);
        }

        @Override
        public void onSuccess(String message) {
        }

        @Override
        public void onError(BCError error) {

            operationCallback.onOperationError(OtaVersionRequest.this, error);
        }


    };

}
