/*
 * Runs a firmware update for older beacons: it fetches firmware status by model number, downloads
 * the image, checks its hash, then connects, logs in, erases flash with a fixed opcode sequence
 * and streams the image through the inherited finishUpdate. Each BLE step installs the next step
 * with setCurrentCallback right after issuing its write, so the chain advances one result at a
 * time. It reuses the unencrypted parent's stream writing and completion handling but skips that
 * class's settings stage. It keeps its own server hash in otaFileHash2 rather than the parent's
 * otaFileHash.
 */
package com.valtenor.sdk;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_BLOCK_0;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_BLOCK_1;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_POINTER;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_POWER_ON;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.valtenor.sdk.BCOperation.BCOperationType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

@TargetApi(18)
class BCBeaconFirmwareLegacyUpdateCommand extends BCBeaconFirmwareUnencryptedUpdateCommand
{
    /**
     * Hash reported by the server for this firmware, and the one this class's startFirmwareWrite
     * checks; the parent's otaFileHash is not set here. Null until a status reply is parsed.
     */
    String otaFileHash2 = null;

    public BCBeaconFirmwareLegacyUpdateCommand(BCBeaconInternal beaconInternal, String peripheralIdentifier) {
        super(beaconInternal, peripheralIdentifier);
    }

    /**
     * While still preparing, the status request and download get 60 seconds from the last state
     * change, so a state set 61,000 ms ago times out. Every other state uses the parent's rule.
     */
    @Override
    public boolean checkTimeout() {
        if (getState() == BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
            return (System.currentTimeMillis() - getStateChangedDate().getTime()) > 60000;
        } else {
            return super.checkTimeout();
        }
    }

    /**
     * Setting the preparing state before the request starts makes checkTimeout apply the 60 second
     * limit while the server round trip is pending.
     */
    @Override
    public void prepareForConnection() {
        setState(BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        prepareDownload();
    }

    @Override
    public void prepareDownload() {
        ApiRequest apiRequest = new ApiRequest();
        // Looks up firmware by model number and requested version, without the encrypted status
        // query the parent sends.
        apiRequest.setIdentifier(String.format("beaconModels/%s/firmware/%s", beacon.getModelNumber(), firmwareVersion));
        apiRequest.setType(BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS);
        apiRequest.execute(new OperationCallback()
        {
            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                // A reply that arrives after the command has ended fails the command and goes no
                // further.
                if (getState() == BC_BEACON_COMMAND_STATE_FINISHED || getState() == BC_BEACON_COMMAND_STATE_FAILED) {
                    failWithMessage("command has finished.");
                    return;
                }

                try {
                    String response = bundle.getString("ValteNorSDK_JSON_DATA");
                    if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS && !StringUtils.isBlank(response)) {
                    	JsonObject responseJsonObject = new JsonParser().parse(response).getAsJsonObject();
                        JsonObject firmwareData       = responseJsonObject.getAsJsonObject("firmware");
                        // The server's version replaces the requested one, so downloadFirmware
                        // asks for the version the server reported.
                        firmwareVersion = firmwareData.get("version").getAsString();
                        otaFileHash2 = firmwareData.get("otaFileHash").getAsString();
                        // The inherited finishWrite tests the feature bitmask for status support.
                        featureBitmask = firmwareData.get("featureBitmask").getAsInt();
                        
                        downloadFirmware();
                    }
                    else {
                        // A wrong operation type or a blank body lands in the catch below, which
                        // records the error in lastError but starts no download.
                        throw new Exception("wrong operation type, update abort.");
                    }
            	}
        		catch (Exception ex) {
                    Logger.Printer.verbose("BCBeaconFirmwareLegacyUpdateCommand","fail to get firmware status.%s", ex);
                    lastError.setStatusCode(-1);
                    lastError.setMessage("fail to get firmware status." + ex.toString());
                }
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {    
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                // Errors after the command has ended are ignored; otherwise the command fails with
                // the server's code and message.
                if (getState() == BC_BEACON_COMMAND_STATE_FINISHED || getState() == BC_BEACON_COMMAND_STATE_FAILED) {
                    return;
                }
                failWithMessage("prepareForDownloadFirmware error " + error.getStatusCode() + ", " + error.getMessage());
            }
        });
    }
    
    /**
     * Reports that no indicator is needed, where the parent reports true.
     */
    @Override
    public boolean needsIndicator() {
    	return false;
    }

    
    /**
     * On a hash match it connects, marks the command connected when the first callback result
     * arrives, logs in with progress at 5 percent, then hands on to prepareFlash.
     */
    public void startFirmwareWrite() {
        // Nothing connects until the server hash matches SecurityUtils.sha1Base64 of the
        // downloaded bytes, compared ignoring case.
        if (otaFileHash2 == null || !otaFileHash2.equalsIgnoreCase(SecurityUtils.sha1Base64(firmwareBytes))) {
            failWithMessage("ota file hash not match.");
            return;	
        }
    	
        connect();
        
        // This callback receives the connection result; each later stage swaps in its own callback
        // the same way.
        setCurrentCallback(new Callback()
        {
            @Override
            public void onResult(Object object) {
                setState(BC_BEACON_COMMAND_STATE_CONNECTED);
                // login
                notifyReadProgress(5, "login...");
                Logger.Printer.verbose("BCBeaconFirmwareLegacyUpdateCommand","start logging in");
                loginWithIndicator(new Callback()
                {
                    @Override
                    public void onResult(Object object) {
                        Logger.Printer.verbose("BCBeaconFirmwareLegacyUpdateCommand","logged in..");
                        prepareFlash();
                    }
                });
            }
        });
    }

    /**
     * Sends power on, erase block 0, erase block 1 and erase pointer, each only after the previous
     * opcode's result arrives, then starts the image write. The callbacks nest, so changing the
     * order means reworking the chain.
     */
    protected void prepareFlash() {
    	 writeOpcode(BC_BEACON_OPCODE_POWER_ON, null);
         setCurrentCallback(new Callback()
         {
             @Override
             public void onResult(Object object) {
                 Logger.Printer.verbose("BCBeaconFirmwareLegacyUpdateCommand","opcode power on done.");

                 writeOpcode(BC_BEACON_OPCODE_ERASE_BLOCK_0, null);
                 setCurrentCallback(new Callback() {
                     @Override
                     public void onResult(Object result) {
                         Logger.Printer.verbose("BCBeaconFirmwareLegacyUpdateCommand","opcode erase block 0 done.");

                         writeOpcode(BC_BEACON_OPCODE_ERASE_BLOCK_1, null);
                         setCurrentCallback(new Callback() {
                             @Override
                             public void onResult(Object result) {
                                 Logger.Printer.verbose("BCBeaconFirmwareLegacyUpdateCommand","opcode erase block 1 done.");

                                 writeOpcode(BC_BEACON_OPCODE_ERASE_POINTER, null);
                                 setCurrentCallback(new Callback() {
                                     @Override
                                     public void onResult(Object object) {
                                         Logger.Printer.verbose("BCBeaconFirmwareLegacyUpdateCommand","opcode erase pointer done.");
                                         writeFirmware();
                                     }
                                 });
                             }
                         });
                     }
                 });
             }
         });
    }
    
    /**
     * Passes null where the parent passes encryptedStatus; the result comes back through the
     * shared operationCallback.
     */
    public void downloadFirmware() {
        beacon.downloadOTAVersion(this.firmwareVersion, null, operationCallback);
    }

    /**
     * Skips the parent's settings and key checks and its prepare OTA write, and streams the image
     * directly.
     */
    public void writeFirmware() {
		finishUpdate();
    }
}
