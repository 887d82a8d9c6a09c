/*
 * Drives an over-the-air firmware and settings update for one beacon as a chain of Bluetooth
 * callbacks. The chain runs connect, log in, write the status opcode, capture the encrypted status
 * from the indicator, then keep waking the beacon until the settings request answers. Subclasses
 * supply the download and firmware-write steps. lastError is shared between the network callbacks
 * and the Bluetooth callbacks and acts as the signal between them: Integer.MAX_VALUE means no
 * answer yet, 0 means the settings were applied, and any other value is a failure. Confirmation
 * then goes either through the legacy beacon-record path or through advertisement polling, and
 * ends in a refresh and finish().
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.util.Base64;

import com.valtenor.sdk.BCOperation.BCOperationType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(18)
abstract class BCBeaconFirmwareUpdateCommand extends BCBeaconCommand {

    private static final String TAG = "BCBeaconFirmwareUpdateCommand";

    /**
     * One-byte payload written to the control characteristic. Each write asks the beacon to push
     * its encrypted status out through the indicator characteristic.
     */
    protected static byte[] statusOpCode = {(byte) BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};

    /**
     * Base64 (no wrap) copy of the indicator value read in readStatusCallback. It is sent to the
     * server by downloadSettings().
     */
    protected String encryptedStatus;
    /**
     * First 16 bytes of the decoded settings blob, written as the init vector before the bulk
     * packets.
     */
    protected byte[] headerKey;
    /**
     * Settings payload repacked into 18-byte packets by buildBulkPackets, then streamed by
     * writeSettingsBulk.
     */
    protected byte[] settingsBulkData;
    protected int featureBitmask;
    /**
     * Last 16 bytes of the decoded settings blob, written as the MAC after every bulk packet.
     */
    protected byte[] trailerKey;

    protected int headerLength;
    protected byte[] firmwareBytes;

    /**
     * Outstanding requests that failWithMessage and the keep-alive state check cancel. In this
     * class they are only cancelled.
     */
    protected OtaVersionRequest pendingWrites = new OtaVersionRequest();
    protected ApiRequest pendingReads = new ApiRequest();

    /**
     * Integer.MAX_VALUE is the sentinel for "no API answer yet". keepAliveCallback keeps waking
     * the beacon while it holds, so any code path must set a real code to end that loop.
     */
    protected BCError lastError = new BCError(Integer.MAX_VALUE, "init");

    /**
     * Requested target version. It is passed unchanged to downloadFutureSettings and to the
     * confirm request body.
     */
    protected String firmwareVersion = "latest";

    protected Timer statusTimer;
    /**
     * Number of checkStatus runs since startStatusPolling reset it to 0.
     */
    protected int pollCount;


    public BCBeaconFirmwareUpdateCommand(BCBeaconInternal beaconInternal, String peripheralIdentifier) {
        super(beaconInternal, peripheralIdentifier);
        // No retries: a failure at any step ends the whole update rather than restarting the
        // command.
        retriesLeft = 0;
    }

    @Override
    public void failWithMessage(String message) {

        // Cancels the requests and the polling timer before the base failure handling. This stops
        // a late network or timer callback from advancing the chain after the command has failed.
        pendingWrites.cancel();
        pendingReads.cancel();

        if(statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }

        super.failWithMessage(message);
    }

    @Override
    public void prepareForConnection() {
        // Entry point of the chain. connect() reports through connectCallback, which is installed
        // right after the call.
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);

        notifyReadProgress(1, "connecting");

        connect();
        Logger.Printer.debug(TAG, "start connecting");
        setCurrentCallback(connectCallback);


    }

    @Override
    public boolean checkTimeout() {

        // Connected, keep-alive and firmware-write phases may each last up to 450000 ms (7.5
        // minutes) since the last state change, because they span the firmware download and the
        // transfer.
        if(getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED ||
                getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE ||
                getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE) {

            final long current = System.currentTimeMillis();
            return (current - getStateChangedDate().getTime() ) > 450000;
        }
        else if(getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING
                || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING) {
            // Connecting and disconnecting get 60000 ms (one minute). Every other state uses the
            // base class rule.
            final long current = System.currentTimeMillis();
            return (current - getStateChangedDate().getTime() ) > 60000;
        }


        return super.checkTimeout();
    }

    BCBeaconCommand.Callback connectCallback = new BCBeaconCommand.Callback() {
        @Override
        public void onResult(Object i) {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);

            notifyReadProgress(5, "logging in");
            Logger.Printer.debug(TAG, "start logging in");

            // Login reports to statusCheckCallback, which assumes authentication has finished.
            loginWithIndicator(statusCheckCallback);
        }
    };


    BCBeaconCommand.Callback statusCheckCallback = new BCBeaconCommand.Callback() {

        @Override
        public void onResult(Object obj) {


            if (needsIndicator() && !BCBeaconFirmwareUpdateCommand.this.isBusy()) {
                failWithMessage("Firmware update need indicator characteristic.");
                return;
            }

            //the auth should be finished now.
            if (!writeCharacteristic(statusOpCode, controlCharacteristicUuid)) {
                Logger.Printer.debug(TAG, "write status op fail.");
                failWithMessage("write status op fail.");

                return;
            }

            setCurrentCallback(readStatusCallback);

            notifyReadProgress(30, "reading status.");
            Logger.Printer.debug(TAG, "start reading status");

        }
    };

    /**
     * The two flags persist across calls to this callback instance, so the control acknowledgement
     * and the indicator value can arrive in either order.
     */
    BCBeaconCommand.Callback readStatusCallback = new BCBeaconCommand.Callback() {

        boolean indicatorCalledBack = false;
        boolean controlCalledBack = false;

        @Override
        public void onResult(Object obj) {

            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)obj;

            // A control callback only acknowledges the opcode write; it carries no status data.
            if (characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {

                Logger.Printer.debug(TAG, "callbackReadStatus - uuid control called back, waiting for indicator.");
                controlCalledBack = true;
            }
            else if (characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0 ) {
                //data's ready.

                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);

                // The value is cloned before encoding, so encryptedStatus is built from a copy of
                // the indicator bytes.
                encryptedStatus = Base64.encodeToString(characteristic.getValue().clone(), Base64.NO_WRAP);
                indicatorCalledBack = true;
            }

            // Runs once both halves are seen. prepareDownload starts the server work, and
            // keepAliveCallback is installed before the next status write so that write's
            // callbacks reach it.
            if (controlCalledBack && indicatorCalledBack) {

                Logger.Printer.debug(TAG, "read status data.");
                notifyReadProgress(40, "downloading firmware");

                Logger.Printer.debug(TAG, "callbackReadStatus - write status op to drive data out.");

                prepareDownload();

                setCurrentCallback(keepAliveCallback);

                if (!writeCharacteristic(statusOpCode, controlCharacteristicUuid)) {
                    Logger.Printer.debug(TAG, "keep alive write status op fail.");

                    failWithMessage("write status op fail.");

                    return;
                }
            }
        }
    };

    /**
     * Single receiver for all server operations started by this command. The operation type
     * decides whether a download, a confirmation or a settings result is being handled.
     */
    protected OperationCallback operationCallback = new OperationCallback() {
        @Override
        public void onOperationProgress(BCOperation operation, Bundle result) {
        }

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle result) {

            // A result arriving after the command ended is dropped. Only lastError is changed, to
            // -1, so nothing further runs.
            if(getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED ||
                    getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
                Logger.Printer.debug(TAG, "onDidGetFirmware called back when command has finished.");
                lastError.setStatusCode(-1);
                lastError.setMessage("command has finished.");
                return;
            }

            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE ||
                    operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE) {

                //cache header length and firmware.
                int headerLength = result.getInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN");
                byte[] firmwareBytes = result.getByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY");

                // Stored on the command for startFirmwareWrite and the subclass write steps, which
                // read these fields rather than the bundle.
                BCBeaconFirmwareUpdateCommand.this.headerLength = headerLength;
                BCBeaconFirmwareUpdateCommand.this.firmwareBytes = firmwareBytes;

                Logger.Printer.debug(TAG, "%d bytes have been downloaded. header length %d", firmwareBytes.length, headerLength);

                notifyReadProgress(50, "firmware downloading done");

                startFirmwareWrite();
            }
            else if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
                Logger.Printer.debug(TAG, "firmware confirm: %s", result.get("ValteNorSDK_JSON_DATA"));

                // A successful confirmation is followed by a refresh. onDidRefreshBeacon then
                // calls finish().
                BCBeaconFirmwareUpdateCommand.this.beacon.refreshBeacon(beaconCallback);
            }
            else if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS) {
                try {
                    String jd = result.getString("ValteNorSDK_JSON_DATA");
                    // Expects a JSON object whose "settings" member is a string. A missing member,
                    // a non-object or a parse failure lands in the catch and leaves the error in
                    // lastError.
                    JsonElement je = new JsonParser().parse(jd);

                    JsonObject jo = je.getAsJsonObject();
                    JsonElement jSettings = jo.get("settings");
                    String settings = jSettings.getAsString();
                    // On success applyFutureSettings sets lastError to 0. That value is what
                    // keepAliveCallback reads as "api ok".
                    applyFutureSettings(settings);

                } catch (Exception e) {
                    Logger.Printer.debug(TAG, "fail to get future settings. %s", e);
                    lastError.setStatusCode(-1);
                    lastError.setMessage("fail to get future settings." + e.toString());
                    return;
                }

            }
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {

            // The server's code and message are copied into lastError before the command is ended
            // with failWithMessage.
            lastError.setStatusCode(error.getStatusCode());
            lastError.setMessage(error.getMessage());

            if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
                Logger.Printer.debug(TAG, "firmware confirm api fails: %s %d", error.getMessage(), error.getStatusCode());
                failWithMessage("firmware confirm api fails." + error.getMessage());
            }
            else if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE ||
                    operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE) {
                Logger.Printer.debug(TAG, "hex fw api error: %s %d", error.getMessage(), error.getStatusCode());
            }
            else if(operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS) {
                Logger.Printer.debug(TAG, "get future settings error: %s %d", error.getMessage(), error.getStatusCode());
            }

            failWithMessage("error " + error.getMessage());
        }
    };


    /**
     * Keeps writing the status opcode so the beacon stays awake while the server is still
     * answering. Control and indicator callbacks are paired here just as in readStatusCallback.
     */
    BCBeaconCommand.Callback keepAliveCallback = new BCBeaconCommand.Callback() {

        boolean indicatorCalledBack = false;
        boolean controlCalledBack = false;
        boolean apiOk = false;

        @Override
        public void onResult(Object obj) {

            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)obj;

            // Any state other than keep-alive means the command has moved on or ended, so
            // outstanding requests are cancelled and the update fails.
            if (getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE) {

                pendingWrites.cancel();
                pendingReads.cancel();

                failWithMessage("incorrect state");
                notifyReadProgress(0, "fail: incorrect state.");

                Logger.Printer.debug(TAG, "command state is %s", getState());

                return;
            }

            if (characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0) {

                indicatorCalledBack = true;

                // The indicator callback is where the shared lastError is sampled: 0 allows the
                // firmware write, and a real error code ends the command.
                if(lastError.getStatusCode() == 0) {
                    // api ok.
                    Logger.Printer.debug(TAG, "api returned with no error, go on writing fw and settings sequence.");
                    apiOk = true;
                }
                else if(lastError.getStatusCode() != Integer.MAX_VALUE) {
                    //error.
                    Logger.Printer.debug(TAG, "error: api returned with error code :%d %s", lastError.getStatusCode(), lastError.getMessage());

                    notifyReadProgress(0, "fail: api returned with error code.");
                    failWithMessage("api returned with error code :" + lastError.getStatusCode() + " " +lastError.getMessage());
                    return;
                }
            }
            else if (characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {
                Logger.Printer.debug(TAG, "data write on control.");

                controlCalledBack = true;


            }

            if( controlCalledBack && indicatorCalledBack) {
                // When apiOk is set, writeFirmware takes over and the flags are not reset here.
                if (apiOk) {

                    Logger.Printer.debug(TAG, "writing firmwares.");
                    notifyReadProgress(70, "firmware downloaded.");

                    writeFirmware();
                } else {

                    // Still at the sentinel, so another status write is sent to keep the beacon
                    // talking. The flags are cleared so the next pair of callbacks is judged
                    // afresh.
                    if(lastError.getStatusCode() == Integer.MAX_VALUE) {
                        //still wating for api
                        //wake up the beacon.
                        if (!writeCharacteristic(statusOpCode, controlCharacteristicUuid)) {
                            Logger.Printer.debug(TAG, "KAL write status op fail.");

                            failWithMessage("write status op fail.");

                            return;
                        }

                        //call back flag must be set false so that we wiil not enter the previous if statement
                        //which make us to fire the next update step immediately.
                        indicatorCalledBack = false;
                        controlCalledBack = false;

                        Logger.Printer.debug(TAG, "callbackKeepAlive - write status op to drive data out 2. %s", characteristic.getUuid());
                    }

                }
            }
        }
    };


    protected BCBeaconCallback beaconCallback = new BCBeaconCallback() {

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] regions) {

        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] modes) {

        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesses) {

        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {

        }

        @Override
        public void onDidUpdateBeacon() {

        }

        // End of both confirmation paths: the beacon record has been refreshed, so the command
        // completes.
        @Override
        public void onDidRefreshBeacon() {

            finish();
            Logger.Printer.debug(TAG, "refresh beacon done");
        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights insights) {

        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {

        }

        // Legacy confirmation. It sends a FIRMWARE_CONFIRM request to "beacons/<id>", and its
        // result returns through operationCallback.
        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon) {
            //this is after confirming.


            String urlPath = "beacons/" + beacon.getBeaconID();

            String firmwareVersion = BCBeaconFirmwareUpdateCommand.this.firmwareVersion;

            Map<String, String> parameters = new HashMap<>();

            // Builds {"firmwareVersion": <version>, "beaconMode": "{\"id\":1}"} and then nests it
            // as a JSON string under the "beacon" key. The server therefore receives the inner
            // object as a string value, not as a nested object.
            parameters.put("firmwareVersion", firmwareVersion);
            parameters.put("beaconMode", "{\"id\":1}");

            String newBeaconJson = GsonProvider.getGson().toJson(parameters);

            Map<String, String> deeperDict = new HashMap<>();
            deeperDict.put("beacon", newBeaconJson);

            Logger.Printer.debug(TAG, "onDidGetLatestBeacon, %s, path: %s, new %s",
                    GsonProvider.getGson().toJson(deeperDict), urlPath, newBeaconJson);

            ApiRequest req = new ApiRequest();

            req.setType(BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM);

            req.setIdentifier(urlPath);
            req.setParameters(deeperDict);

            req.execute(operationCallback);
        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion) {

        }

        @Override
        public void onDidConfirmBeaconVersion() {

            //refresh beacon and finish.
            BCBeaconFirmwareUpdateCommand.this.beacon.refreshBeacon(beaconCallback);
            Logger.Printer.debug(TAG, "update comfirmed");
        }

        @Override
        public void onDidFailWithError(BCError error) {

            failWithMessage("beaconapi callback fails." + error.getMessage());
        }
    };


    /**
     * Splits a Base64 settings blob into header key, bulk body and trailer key. lastError is set
     * to 0 only on success, which unblocks keepAliveCallback.
     */
    protected void applyFutureSettings(String settings) {

        if(settings == null) {
            lastError.setStatusCode(-1);
            lastError.setMessage("futue settings is null.");

            return;
        }

        byte[] data = Base64.decode(settings, Base64.NO_WRAP);
        int settingsLength = data.length;
        // Anything of 32 bytes or fewer has no body between the two keys. For example, 64 bytes
        // gives a header at 0..15, a 32-byte body from 16 and a trailer at 48..63.
        if(settingsLength > 32) {
            headerKey = new byte[16];
            System.arraycopy(data, 0, headerKey, 0, 16);

            //split the data into 18-byte packets that we will iterate through.
            buildBulkPackets(data, 16, settingsLength - 32);


            trailerKey = new byte[16];
            System.arraycopy(data, data.length - 16, trailerKey, 0, 16);

        }
        else {
            lastError.setStatusCode(-1);
            lastError.setMessage("Settings Data is wrong length "+data.length);

            return;
        }

        lastError.setStatusCode(0);
    }


    /**
     * convert the data to 18-byte packets.
     */
    private void buildBulkPackets(final byte[] data, final int offset, final int length) {

        // Ceiling of length/16. For example, a 40-byte body gives 2 + 1 = 3 packets and a 54-byte
        // buffer.
        int packetCount = (length/16) + (length%16==0?0:1);
        settingsBulkData = new byte[packetCount * 18];

        // let's generate our 18 byte packets
        for(int i = 0; i < packetCount; i ++) {
            // i packet, starts at i * 16, count 16, starts at i*18
            // last packet might be less than 16.
            final int payloadLen = Math.min(16, length - i*16);
            // length of the payload.

            settingsBulkData[i*18] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
            // The packet index is stored as the low 8 bits of i.
            settingsBulkData[i*18+1] = (byte) i;
            // The last packet may carry fewer than 16 bytes. Its unused tail stays zero from array
            // allocation; with a 40-byte body, packet 2 copies 8 bytes to 38..45 and leaves 46..53
            // zero.
            System.arraycopy(data, i*16 + offset, settingsBulkData, i*18+2, payloadLen);
        }
    }

    public void downloadSettings() {

        notifyReadProgress(55, "downloading settings");
        // The result comes back as GET_FUTURE_SETTINGS through operationCallback.
        beacon.downloadFutureSettings(firmwareVersion, encryptedStatus, operationCallback);
    }

    protected void confirmUpdateLegacy() {
        Logger.Printer.debug(TAG, "Confirm firmware update legacy.");
        notifyReadProgress(98, "Confirming");

        // Starts the legacy confirmation, which continues in onDidGetLatestBeacon.
        beacon.getLatestBeacon(beaconCallback);
    }

    /**
     * The first check runs after one second and then once per second on the timer's own thread, so
     * checkStatus does not run on the Bluetooth callback thread.
     */
    protected void startStatusPolling() {
        statusTimer = new Timer("repeatCheckingStatus");

        pollCount = 0;

        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkStatus();
            }
        }, 1000, 1000);
    }


    protected void checkStatus() {

        List<String> adKeys = new ArrayList<String>();
        adKeys.add("BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY");

        BCBeaconInternal b = ServiceLocator.getInstance().getBeaconManagerInternal().findCachedBeacon(beacon);
        // Without a cached beacon there is no advertisement data to read, so polling stops and the
        // update fails.
        if(b == null && statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;

            failWithMessage("Cached beacon is null.");

            return;
        }

        // pollCount goes from 0 to 91 over the first 91 runs. The 92nd run, about 92 seconds after
        // start, fails the command, and failWithMessage cancels the timer.
        if(pollCount > 90) {

            failWithMessage("Timeout of waiting for status");

            return;
        }

        pollCount ++;

        String newData = b.getStringFromLatestAdDataForKey("BC_AD_DATA_ENCRYPTED_STATUS_KEY", adKeys);

        Logger.Printer.debug(TAG, "check status: %s", newData);

        if(newData != null) {

            Logger.Printer.debug(TAG, "check status: %s %s", newData, android.util.Base64.encodeToString(HexUtils.fromHexString(newData), android.util.Base64.NO_WRAP));

            // The timer is cancelled but not nulled, and the first non-null status is handed to
            // the confirmation.
            statusTimer.cancel();

            final byte[] rawData = uuidStringToBytes(newData);
            writeMilk(rawData);
        }
    }


    protected void writeMilk(byte[] data) {
        notifyReadProgress(98, "Confirming");

        // The result arrives as onDidConfirmBeaconVersion or onDidFailWithError on beaconCallback.
        beacon.confirmBeaconUpdateWithStatusData(data, beaconCallback);
    }

    /**
     * Called once the firmware bytes and header length have been stored.
     */
    public abstract void startFirmwareWrite();
    /**
     * Called after the encrypted status has been captured, to start the server-side download.
     */
    public abstract void prepareDownload();

    /**
     * When true, statusCheckCallback fails unless isBusy() reports true.
     */
    public abstract boolean needsIndicator();

    /**
     * Called from keepAliveCallback once the settings request has succeeded.
     */
    public abstract void writeFirmware();

    /**
     * Writes the init vector, then the bulk packets 18 bytes at a time, then the MAC. Each stage
     * installs the callback for the next stage, because Bluetooth writes finish one at a time.
     */
    protected void writeSettingsBulk() {

        writeInitVector(headerKey);

        setCurrentCallback(new Callback() {
            @Override
            public void onResult(Object obj) {

                BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)obj;

                startBulkWrite(settingsBulkData, 18);

                setCurrentCallback(new Callback() {
                    @Override
                    public void onResult(Object obj) {

                        // A descriptor callback also means a packet was written, so it advances
                        // the bulk write in the same way as a control acknowledgement.
                        if(obj instanceof BluetoothGattDescriptor) {
                            //the data packet written.
                            writeNextBulkChunk();
                        }
                        else {
                            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)obj;

                            if(ch.getUuid().compareTo(controlCharacteristicUuid) == 0) {

                                // bulkOffset and bulkLength are the progress counters kept by
                                // startBulkWrite and writeNextBulkChunk.
                                if (bulkOffset < bulkLength) {

                                    Logger.Printer.debug(TAG, "write bulk next ...");
                                    // write next bulk
                                    writeNextBulkChunk();
                                } else {

                                    Logger.Printer.debug(TAG, "write bulk data all done ...");

                                    //bulk written. write the mac out.
                                    writeMac(trailerKey);

                                    setCurrentCallback(new Callback() {
                                        @Override
                                        public void onResult(Object o) {
                                            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)o;

                                            Logger.Printer.debug(TAG, "writing mac back, uuid %s", characteristic.getUuid());
                                            //wait for the new status here.
                                            if(characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0) {
                                                //probably not here
                                            }
                                            else if(characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {
                                                //here is where the new status is written.

                                                finishUpdate();

                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                Logger.Printer.debug(TAG, "char found: %s", obj.getClass().getSimpleName());
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * Final step after the MAC write has been acknowledged on the control characteristic.
     */
    public abstract void finishUpdate();

    /**
     * Empty hook that subclasses may override.
     */
    public void finishWrite() {}
}
