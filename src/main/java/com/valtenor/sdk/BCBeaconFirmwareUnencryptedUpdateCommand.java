/*
 * Runs an update for beacons whose image is sent unencrypted. It requests firmware status for this
 * beacon together with its encrypted status, downloads and hash-checks the image, writes a prepare
 * OTA opcode and optional future settings, then streams the image on a timer. Stream progress is
 * read from bulkOffset and bulkLength, and statusTimer is shared by finishUpdate and finishWrite,
 * which each cancel it. BLE results arrive at the current callback, which finishUpdate replaces so
 * that it can tell indicator responses apart from the control write that ends the stream.
 * Afterwards the update is confirmed by status polling or by confirmUpdateLegacy, chosen by the
 * server's feature bitmask.
 */
package com.valtenor.sdk;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_OTA;
import static com.valtenor.sdk.BCBeaconUpdates.BCFeatureFlags.STATUS_SUPPORTED;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.Uri;
import android.os.Bundle;

import com.valtenor.sdk.BCOperation.BCOperationType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(18)
class BCBeaconFirmwareUnencryptedUpdateCommand extends BCBeaconFirmwareUpdateCommand
{
    public BCBeaconFirmwareUnencryptedUpdateCommand(BCBeaconInternal beaconInternal, String peripheralIdentifier) {
        super(beaconInternal, peripheralIdentifier);
    }
    
    /**
     * Server hash of the image, set from the status reply and compared in startFirmwareWrite; it
     * stays null if that reply fails to parse.
     */
    protected String otaFileHash = null;

    /**
     * The callback set in finishUpdate reads OTA responses from the indicator characteristic.
     */
    @Override
    public boolean needsIndicator() {
    	return true;
    }
    
    @Override
    public void prepareDownload() {
        ApiRequest apiRequest = new ApiRequest();
        // The status is URI-encoded because it is passed as a query value; the path names this
        // beacon rather than its model.
        apiRequest.setIdentifier(String.format("beacons/%s/firmware/%s?status=%s", beacon.getBeaconID(), this.firmwareVersion, Uri.encode(this.encryptedStatus)));
        apiRequest.setType(BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS);
        apiRequest.execute(new OperationCallback()
        {
            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                // A late reply only records an error; the command's state is left as it is.
                if (getState() == BC_BEACON_COMMAND_STATE_FINISHED || getState() == BC_BEACON_COMMAND_STATE_FAILED) {
                    lastError.setStatusCode(-1);
                    lastError.setMessage("command has finished.");
                    return;
                }

                try {
                    String response = bundle.getString("ValteNorSDK_JSON_DATA");
                    if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS && !StringUtils.isBlank(response)) {
                    	JsonObject responseJsonObject = new JsonParser().parse(response).getAsJsonObject();
                        JsonObject firmwareData       = responseJsonObject.getAsJsonObject("firmware");
                        firmwareVersion = firmwareData.get("version").getAsString();
                        otaFileHash = firmwareData.get("otaFileHash").getAsString();
                        // Stored for finishWrite, which picks status polling or legacy
                        // confirmation from the STATUS_SUPPORTED bit.
                        featureBitmask = firmwareData.get("featureBitmask").getAsInt();
                        
                        downloadFirmware();
                    }
                    else {
                        throw new Exception("wrong operation type, update abort.");
                    }
            	}
        		catch (Exception ex) {
                    // Parse errors, such as a missing firmware object or field, end up here:
                    // lastError is set and no download starts.
                    Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand","fail to get firmware status. %s", ex.toString());
                    lastError.setStatusCode(-1);
                    lastError.setMessage("fail to get firmware status." + ex.toString());
                }
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {
                
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                if (getState() == BC_BEACON_COMMAND_STATE_FINISHED || getState() == BC_BEACON_COMMAND_STATE_FAILED) {
                    return;
                }
                // A request error only fills lastError here and does not fail the command.
                Logger.Printer.error("BCBeaconFirmwareUnencryptedUpdateCommand","prepareForDownloadFirmware error %d, %s", error.getStatusCode(), error.getMessage());
                lastError.setStatusCode(-1);
                lastError.setMessage("Fail to download firmware status.");
            }
        });
    }
    
    public void startFirmwareWrite() {
        // A null or mismatched hash stops here with only lastError's status code set, before any
        // settings are fetched.
        if (otaFileHash == null || !otaFileHash.equalsIgnoreCase(SecurityUtils.sha1Base64(firmwareBytes))) {
            lastError.setStatusCode(-1);    	
            return;
        }
        
        // Settings come next; writeFirmware later requires settingsBulkData, headerKey and
        // trailerKey alongside the image.
        downloadSettings();
    }

    public void downloadFirmware() {
        beacon.downloadOTAVersion(this.firmwareVersion, this.encryptedStatus, operationCallback);
    }

    public void writeFirmware() {
        // All four inputs must be non-null; a settingsBulkData that is empty but not null passes
        // and skips the settings stage below.
        if (firmwareBytes == null || trailerKey == null || settingsBulkData == null || headerKey == null) {
            failWithMessage("OTA requires Future Settings and OTA Data");
            return;
        }

        // The result of this control write triggers the callback set just after it, which either
        // streams the image or first prepares future settings.
        writeCharacteristic(new byte[]{(byte) BC_BEACON_OPCODE_PREPARE_OTA.getValue()}, controlCharacteristicUuid);
        Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand", "write prepare OTA");

        setCurrentCallback(new Callback()
        {
            @Override
            public void onResult(Object object) {
                // With zero settings bytes, the command goes straight to streaming the image.
                if (settingsBulkData.length == 0) {
                    finishUpdate();
                } else {
                    notifyReadProgress(55, "Prepare Future settings");
                    Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand", "Prepare Future settings");

                    // Two bytes: the prepare future settings opcode followed by a zero byte.
                    byte[] parameter = new byte[]{
                            (byte)BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE.getValue()
                        ,   0
                    };
                    writeCharacteristic(parameter, controlCharacteristicUuid);
                    setCurrentCallback(new Callback()
                    {
                        @Override
                        public void onResult(Object object) {
                            notifyReadProgress(57, "writing settings");
                            Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand", "write settings sequences");
                            writeSettingsBulk();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void finishUpdate() {
        Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand","start to writeFirmwareStreamData");
        notifyReadProgress(70, "writing firmware");
        setState(BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE);
        beginStreamWrite(firmwareBytes);
        // Cancels any timer left from an earlier run, so that only one task writes chunks.
        if (statusTimer != null) {
            statusTimer.cancel();
        }
        notifyStatusUpdated();
        statusTimer = new Timer("write firmware");
        // Every 20 ms, starting at once, the task sends the next chunk and reports percent written
        // using integer division: bulkOffset 512 of bulkLength 2048 gives 25. Once bulkOffset
        // reaches bulkLength, it stops itself and writes the DFU opcode.
        statusTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run() {
                if (bulkOffset >= bulkLength) {
                    Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand","stream data finished1.");
                    statusTimer.cancel();
                    statusTimer = null;
                    writeDfuOpcode();
                } else {
                    notifyWriteProgress(bulkOffset * 100 / bulkLength, null);
                    writeNextStreamChunk();
                }
            }
        }, 0, 20);

        // Write results for descriptors and for the stream characteristic are ignored; only
        // indicator responses and the control characteristic's result are acted on.
        setCurrentCallback(new Callback() {
            @Override
            public void onResult(Object object) {
                if (object instanceof BluetoothGattDescriptor) {
                    return;
                }
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
                if (characteristic.getUuid().compareTo(streamCharacteristicUuid) == 0) {
                    return;
                }
                if (characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0) {
                    byte[] notificationValue = characteristic.getValue();
                    Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand","rspIndicator :%s", GsonProvider.getGson().toJson(notificationValue));

                    if (notificationValue.length < 2) {
                        return;
                    }

                    // The first two bytes form the response code, high byte first, so 0x01, 0x02
                    // gives 258; shorter values were dropped just above.
                    int rsp = (notificationValue[0] << 8) + notificationValue[1];
                    if (rsp == BCBeaconIndicatorResponse.OTA_RETRANS_REQ.getValue() && notificationValue.length >= 4) {
                        // A retransmit request is only logged, with its index times 16 shown
                        // beside the current offset; streaming continues unchanged.
                        int byteIndex = (notificationValue[2] << 8) + notificationValue[3];
                        Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand","byteIndex %d, dataIndex %d, dataWorkout %d",
                                byteIndex, bulkOffset, byteIndex * 16);
                    } else if (rsp == BCBeaconIndicatorResponse.OTA_ALIGN_ERROR.getValue()) {
                        Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand","OTA Alignment Error.notifyCode %d", rsp);
                        // An alignment error fails the whole command; other response codes are
                        // ignored.
                        failWithMessage("OTA Alignment Error.");
                    }

                    return;
                }
                // The control characteristic's result marks the end of the stream and moves on to
                // finishWrite.
                if (characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {
                    Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand","write dfu data done.");
                    finishWrite();
                }
            }

        });
    }
    
    @Override
    public void finishWrite() {
        // After the parent's handling, stops the stream timer if it is still running.
        super.finishWrite();
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }

        // With the status bit set, confirmation waits on a fresh status advertisement; otherwise
        // confirmUpdateLegacy is used.
        if ((featureBitmask & STATUS_SUPPORTED.getValue()) != 0) {
            // wait for status
            Logger.Printer.verbose("BCBeaconFirmwareUnencryptedUpdateCommand","waiting for status");
            notifyReadProgress(95, "Waiting for Status.");

            BCBeaconInternal beaconInternal = ServiceLocator.getInstance().getBeaconManagerInternal().findCachedBeacon(beacon);
            // Without a cached beacon there is nothing to poll, so the command finishes here
            // without a status check.
            if (beaconInternal == null) {
                finish();
                return;
            }
            // Drops the encrypted status ad data from before the update, so polling waits for a new one.
            beaconInternal.removeAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY");
            startStatusPolling();
        } else {
            // confirm update
            confirmUpdateLegacy();
        }
    }
}
