/*
 * Runs the encrypted settings update of a beacon as a chain of Bluetooth callbacks, each installed
 * with setCurrentCallback before the step it waits on. After connecting and logging in, the
 * beacon's encrypted status is read and sent to the webservice, and status requests keep the link
 * busy while that request is pending. The webservice reply is split into an init vector, 18-byte
 * bulk chunks and a mac, which are written in that order. The beacon's 16-byte answer is then
 * passed to confirmBeaconUpdateWithStatusData. The apiError field is shared between the webservice
 * callback and the Bluetooth callbacks, and it decides when the settings write may start.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

/**
 * BeaconSettingsUpdateCommand class implement the secure beacon update process. The process is different from the
 * non-secure version. Besides talking with webservice for getting encrypted beacon settings, there is new handshake
 * after connecting. After handshake, encrypted settings data will be transferred to beacon. Finally, update will be
 * verified with additional settings conforming process.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BeaconSettingsUpdateCommand extends BeaconSettingsUpdateLegacyCommand {
    /**
     * Holds the webservice request started by writeMilk; settingsWriteCallback cancels it when a
     * result arrives outside the keep-alive state.
     */
    private ApiRequest apiRequest = new ApiRequest();
    /**
     * Status code Integer.MAX_VALUE marks the webservice as not yet answered. writeMilk's callback
     * sets it to 0 on a usable reply or to -1 on a reply of wrong length, or replaces the object
     * with the reported error, and settingsWriteCallback branches on these cases.
     */
    private BCError apiError = new BCError(Integer.MAX_VALUE, "init");
    /**
     * Byte array which is used as part of the encryption protocol.
     */
    private byte[] iv;

    /**
     * Byte array which is used as part of the encryption protocol.
     */
    private byte[] settingsBulkData;

    /**
     * Byte array which is used as part of the encryption protocol.
     */
    private byte[] mac;

    /**
     * Byte array which is used as part of the encryption protocol. This value is hard coded.
     * It is the command to get the encrypted status bytes from beacon.
     */
    private static byte[] statusRequest = new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};

    /**
     * @param beaconInternal The beacon object with which the {@link BeaconSettingsUpdateCommand} was instantiated with.
     * @param peripheralIdentifier Passed on to {@link BCBeaconCommand}.
     */
    public BeaconSettingsUpdateCommand(BCBeaconInternal beaconInternal, String peripheralIdentifier) {
        super(beaconInternal, peripheralIdentifier);
        retriesLeft = 5;
    }

    /**
     * Begins the beacon update process.
     */
    @Override
    public void prepareForConnection() {
        // Unlike the legacy command, no version is requested first, so the connection starts at
        // once; the settings come later from the status exchange.
        this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);

        this.notifyWriteProgress(1, "connecting");
        connect();
        Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "start connecting");
        setCurrentCallback(connectedCallback);
    }

    /**
     * First step after connecting: marks the command connected and logs in, handing over
     * statusCheckCallback to receive the login result.
     */
    BCBeaconCommand.Callback connectedCallback = new BCBeaconCommand.Callback() {
        @Override
        public void onResult(Object param) {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            notifyWriteProgress(5, "login...");
            Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "start logging in");
            loginWithIndicator(statusCheckCallback);
        }
    };

    /**
     * After login, asks the beacon for its encrypted status.
     */
    BCBeaconCommand.Callback statusCheckCallback = new BCBeaconCommand.Callback() {
        @Override
        public void onResult(Object param) {
            Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "logged in, start to write status op bytes.");
            // Asks for the encrypted status by writing the single opcode byte to the control
            // characteristic; a rejected write ends the command.
            if (!writeCharacteristic(statusRequest, controlCharacteristicUuid)) {
                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "write status op fail.");
                failWithMessage("write status op fail.");
                return;
            }
            // Both the write acknowledgement and the indicator notification carrying the status go
            // to readStatusCallback.
            setCurrentCallback(readStatusCallback);
            notifyWriteProgress(30, "reading status.");
            Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "start reading connecting");
        }
    };

    BCBeaconCommand.Callback readStatusCallback = new BCBeaconCommand.Callback() {
        // These flags live in the callback object, so the control acknowledgement and the
        // indicator notification can arrive in either order across separate calls.
        boolean controlCalled = false;
        boolean statusRead = false;
        byte[] statusBytes = null;

        @Override
        public void onResult(Object param) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param;
            if (characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {
                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "callbackReadStatus - uuid control called back, waiting for indicator.");
                controlCalled = true;
            } else if (characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0) {
                // settingsWriteCallback checks for this keep-alive state on every result and
                // aborts the update in any other state.
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);
                // clone keeps a copy independent of later changes to the characteristic's value,
                // since these bytes are sent to the webservice.
                byte[] notifyData = characteristic.getValue().clone();
                statusBytes = notifyData;
                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "read status: %s", GsonProvider.getGson().toJson(notifyData));
                statusRead = true;
            }

            if (controlCalled && statusRead) {
                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "read status data.");
                notifyWriteProgress(40, "getting settings...");
                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "callbackReadStatus - write status op to drive data out.");

                // Starts the webservice request asynchronously; its outcome lands in apiError
                // while the Bluetooth exchange goes on.
                writeMilk(statusBytes);
                // The callback is switched before the next status write so that its
                // acknowledgement and notification reach settingsWriteCallback. Writing the status
                // opcode again keeps the beacon sending data while the webservice answers.
                setCurrentCallback(settingsWriteCallback);

                if (!writeCharacteristic(statusRequest, controlCharacteristicUuid)) {
                    Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "keep alive write status op fail.");
                    failWithMessage("write status op fail.");
                    return;
                }
            }
        }
    };

    BCBeaconCommand.Callback settingsWriteCallback = new BCBeaconCommand.Callback() {
        boolean apiOk = false;
        boolean controlCalled = false;
        boolean indicatorCalled = false;

        @Override
        public void onResult(Object param) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param;
            // Any result while not in the keep-alive state cancels the pending request and fails
            // the command.
            if (getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE) {
                apiRequest.cancel();
                failWithMessage("incorrect state");
                notifyWriteProgress(0, "fail: incorrect state.");
                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "command state is %s", getState());
                return;
            }
            if (characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0) {
                indicatorCalled = true;
                // Only an indicator notification evaluates the webservice outcome. 0 means the
                // reply was split into iv, bulk data and mac, Integer.MAX_VALUE means still
                // pending and falls through, and any other code fails the command.
                if (apiError.getStatusCode() == 0) {
                    Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "api returned with no error, go on writing settings sequence.");
                    apiOk = true;
                } else if (apiError.getStatusCode() != Integer.MAX_VALUE) {
                    // ------ API error -------
                    Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "error: api returned with error code :%d, %s", apiError.getStatusCode(), apiError.getMessage());
                    notifyWriteProgress(0, "fail: api returned with error code.");
                    failWithMessage("api returned with error code :" + apiError.getStatusCode() + " " + apiError.getMessage());
                    return;
                }

            } else if (characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {
                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "date write on control.");
                controlCalled = true;
            }

            Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "isControlCalled && isIndicatorCalled:%s, %s ", controlCalled, indicatorCalled);
            // Settings are written only after a round of control acknowledgement plus indicator
            // notification with apiOk set; a round that ends with the webservice still pending
            // starts another status write.
            if (controlCalled && indicatorCalled) {
                if (apiOk) {
                    Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "writing settings.");
                    notifyWriteProgress(70, "writing settings");
                    writeSettings();
                } else if (apiError.getStatusCode() == Integer.MAX_VALUE) {
                    // Keep-alive round: the status opcode is written again and both flags are
                    // cleared, so the next round waits for a fresh acknowledgement and
                    // notification.
                    if (!writeCharacteristic(statusRequest, controlCharacteristicUuid)) {
                        Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "KAL write status op fail.");
                        failWithMessage("write status op fail.");
                        return;
                    }
                    //wait for delayed status data
                    indicatorCalled = false;
                    controlCalled = false;
                    Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "callbackKeepAlive - write status op to drive data out 2. %s", characteristic.getUuid());
                }
            }
        }
    };

    /**
     * sends status bytes to webservice, get the settings data value from
     * webservice.
     * define call back to deal with settings data. splits it into the iv,
     * bulk data and mac data.
     *
     * @param statusBytes The encrypted status data which will be sent to the webservice.
     */
    protected void writeMilk(byte[] statusBytes) {
        String dataString = Base64.encodeToString(statusBytes, Base64.DEFAULT);
        // The status goes into the query string as Base64 DEFAULT, percent-encoded, since it can
        // contain '+', '/', '=' and line breaks.
        String apiPathString = String.format("beacons/%s/versions/latest/settings?status=%s", beacon.getBeaconID(), Uri.encode(dataString));
        Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "api path:%s", apiPathString);
        apiRequest.setIdentifier(apiPathString);
        apiRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS);
        // Progress is ignored. The error and success callbacks only change apiError, which
        // settingsWriteCallback reads on the next indicator notification.
        apiRequest.execute(new OperationCallback() {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle progress) {
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                apiError = error;
                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "status api error: %s %d", error.getMessage(), error.getStatusCode());
            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle result) {
                byte[] settingsBytes = result.getByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY");
                // The reply is laid out as a 16-byte iv, then the bulk data, then a 16-byte mac,
                // so more than 32 bytes guarantees at least one bulk byte. For 72 bytes, the iv is
                // bytes 0..15, the bulk data is 40 bytes starting at 16, and the mac is bytes
                // 56..71.
                if (settingsBytes != null && settingsBytes.length > 32) {
                    storeIv(settingsBytes, 0, 16);
                    buildBulkData(settingsBytes, 16, settingsBytes.length - 16 - 16);
                    storeMac(settingsBytes, settingsBytes.length - 16, 16);
                    Logger.Printer.debug("BCBeaconSettingsUpdateCommand", String.format("settings: %s, iv: %s, bulk: %s, mac: %s",
                            HexUtils.toHexString(settingsBytes, false, 0),
                            HexUtils.toHexString(iv, false, 0),
                            HexUtils.toHexString(settingsBulkData, false, 0),
                            HexUtils.toHexString(mac, false, 0)));
                    apiError.setStatusCode(0);
                    apiError.setMessage("settings data:" + new String(settingsBytes));
                } else {
                    Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "settings data is wrong length: %s",
                            settingsBytes != null ? new String(settingsBytes) : null);
                    // -1 is neither 0 nor Integer.MAX_VALUE, so the next indicator notification
                    // treats it as an API error.
                    apiError.setStatusCode(-1);
                    apiError.setMessage("settings data is wrong length.");
                }
            }
        });

    }

    private void storeIv(byte[] settingsBytes, int start, int len) {
        iv = new byte[len];
        System.arraycopy(settingsBytes, start, iv, 0, len);
    }

    /**
     * Splits the bulk bytes into 16-byte pieces and prefixes each with the bulk-data opcode and
     * its chunk index, giving 18 bytes per chunk, with the last chunk zero-padded. For len 40,
     * chunkCount is 3 and the array is 54 bytes; the third chunk copies 8 bytes into positions
     * 38..45 and leaves 46..53 zero.
     */
    private void buildBulkData(byte[] settingsBytes, int start, int len) {
        int chunkSize = 16;
        int chunkCount = len / chunkSize;
        if (len % chunkSize != 0) chunkCount++;
        // From here chunkSize is the output stride including the two header bytes, while chunkLen
        // stays the 16-byte input stride.
        chunkSize = 16 + 2;
        settingsBulkData = new byte[chunkCount * chunkSize];
        int chunkLen = 16;

        for (int i = 0; i < chunkCount; i++) {
            //last chunk
            if ((i + 1) * chunkLen > len) {
                // Only the final chunk can be short: with len 40 and i 2, 48 exceeds 40, so 40 -
                // 32 = 8 bytes are copied.
                chunkLen = len - i * chunkLen;
            }
            settingsBulkData[i * chunkSize] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
            // The chunk index is stored as one byte, keeping its low 8 bits.
            settingsBulkData[i * chunkSize + 1] = (byte) i;
            System.arraycopy(settingsBytes, i * 16 + start, settingsBulkData, i * chunkSize + 2, chunkLen);
        }
    }

    private void storeMac(byte[] settingsBytes, int start, int len) {
        mac = new byte[len];
        System.arraycopy(settingsBytes, start, mac, 0, len);
    }

    /**
     * write the settings data to the beacon
     */
    protected void writeSettings() {
        Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "indicator notify disabled.");

        // The iv goes first; the bulk transfer starts on the next result without inspecting it.
        writeInitVector(iv);
        setCurrentCallback(new Callback() {
            @Override
            public void onResult(Object param) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param;
                // 18 equals the per-chunk size built by buildBulkData: one opcode byte, one index
                // byte and 16 data bytes.
                startBulkWrite(settingsBulkData, 18);
                setCurrentCallback(new Callback() {
                    @Override
                    public void onResult(Object param) {
                        // A descriptor result sends the first chunk. Each later
                        // control-characteristic acknowledgement sends the next chunk until
                        // bulkOffset reaches bulkLength.
                        if (param instanceof BluetoothGattDescriptor) {
                            //initiate the bulk write
                            writeNextBulkChunk();
                            return;
                        }

                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param;
                        if (characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {
                            if (bulkOffset < bulkLength) {
                                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "write bulk next ...");
                                writeNextBulkChunk();
                            } else {
                                Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "write bulk data all done ...");
                                // After the last chunk the mac is written, and the callback then
                                // waits for the beacon's indicator answer; other results are only
                                // logged.
                                writeMac(mac);
                                setCurrentCallback(new Callback() {
                                    @Override
                                    public void onResult(Object param) {
                                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param;
                                        Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "writing mac back, uuid %s", characteristic.getUuid());
                                        if (characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0) {
                                            byte[] finalResult = characteristic.getValue();
                                            Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "final result: %s", GsonProvider.getGson().toJson(finalResult));
                                            // A 16-byte answer marks the peripheral for
                                            // rediscovery, closes the link and sends the bytes on
                                            // for confirmation; any other length fails the
                                            // command.
                                            if (finalResult.length == 16) {
                                                beacon.needsToRediscoverPeripheral();
                                                disconnect();
                                                writeMilkDirect(finalResult);
                                            } else {
                                                // not 16bytes
                                                failWithMessage("Notify data not 16 bytes.");
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            Logger.Printer.debug("BCBeaconSettingsUpdateCommand", "char found: %s", param.getClass().getSimpleName());
                        }
                    }
                });
            }
        });
    }

    /**
     * The outcome of the confirmation is reported to the inherited versionCallback.
     */
    private void writeMilkDirect(byte[] finalResult) {
        notifyWriteProgress(90, "Confirming");
        beacon.confirmBeaconUpdateWithStatusData(finalResult, versionCallback);
    }
}
