/*
 * Runs one command session against a beacon over Bluetooth GATT: connecting, logging in by reading
 * a water value and writing back a milk value, then writing opcode frames, bulk chunks or stream
 * chunks. Control is event driven: each GATT result handed to dispatch goes to currentCallback,
 * and every login step swaps currentCallback to the handler for the next expected event.
 * pendingCallback holds the caller's continuation until login ends. state and stateChangedDate are
 * shared with checkTimeout, which reports 30-second stalls. Outcomes reach the GattCallbacks
 * object through finish and fail.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.util.Base64;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * API level 18 is where Android added BluetoothGatt, which every GATT helper here relies on.
 */
@TargetApi(18)
class BCBeaconCommand {

    /**
     * Supplies the peripheral identifier, firmware version and beacon ID, and is told to
     * rediscover its peripheral after every failWithMessage.
     */
    protected BCBeaconInternal beacon = null;
    /**
     * Stays null until the first assignment. Several paths assign it directly rather than through
     * setState, so those changes neither log nor restart the timeout clock.
     */
    protected BCBeaconCommandState state;
    /**
     * Updated only by setState when the state really changes; checkTimeout measures every
     * 30-second limit from this value.
     */
    protected Date stateChangedDate;
    protected BluetoothDevice device;
    protected String label;
    protected boolean enabled = false;
    /**
     * Read only by writeMilkForPasscode, which copies at most its first 16 bytes into a fixed-size
     * buffer.
     */
    protected byte[] passcode;
    /**
     * Set from the indicator value in milkResponseCallback.
     */
    protected BCBeaconIndicatorResponse loginResponse;
    /**
     * Receives every dispatch call. It starts as finishCallback and is replaced at each login
     * step.
     */
    protected Callback currentCallback;
    /**
     * bulkOffset, bulkLength, chunkSize and bulkData are shared by the bulk and stream writers.
     * The offset advances only after a chunk write is issued successfully.
     */
    protected int bulkOffset;
    protected int bulkLength;
    protected int chunkSize;
    protected byte[] bulkData;
    /**
     * Set to true by loginWithIndicator only when the indicator characteristic exists.
     */
    protected Boolean busyLock = false;
    public int retriesLeft;
    private BCBeaconCommandCallback callback;
    private GattCallbacks connection;
    /**
     * The caller's continuation during login. It is invoked with null once login completes, and
     * the direct paths then clear it.
     */
    private Callback pendingCallback = null;
    /**
     * Indicator value read before the water read on the indicator login path. The TRIPLE_KEY
     * branch of readWaterCallback needs it to be non-null.
     */
    private byte[] statusBytes = null;
    /**
     * Characteristic UUIDs are looked up afresh in the service from connection.getGattService on
     * every read or write.
     */
    public static final UUID indicatorCharacteristicUuid = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    public static final UUID waterCharacteristicUuid = UUID.fromString("9993F233-AC1E-4139-84C2-62DB29EA081C");
    public static final UUID milkCharacteristicUuid = UUID.fromString("233E302C-8BD5-42C7-9868-2F8D67555051");
    public static final UUID controlCharacteristicUuid = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
    public static final UUID streamCharacteristicUuid = UUID.fromString("fc2bfb4c-bc72-4382-8dfc-91fe7d05c335");
    /**
     * Standard GATT Client Characteristic Configuration descriptor (0x2902). enableIndicator
     * writes it to switch indications on or off at the peripheral.
     */
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * With finishCallback as the initial handler, a dispatch that arrives before any login step
     * simply marks the command finished.
     */
    public BCBeaconCommand(BCBeaconInternal beacon, String label) {
        this.beacon = beacon;
        this.label = label;
        currentCallback = finishCallback;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }

    public BCBeaconCommandState getState() {
        return state;
    }

    /**
     * Assigns state directly, so unlike finish() it neither informs the connection nor updates
     * stateChangedDate.
     */
    Callback finishCallback = new Callback() {
        @Override
        public void onResult(Object result) {
            state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        }
    };

    /**
     * The timestamp changes only on a real transition, so repeating the same state does not
     * restart the checkTimeout clock. The log line is written on every call, including no-op
     * calls.
     */
    public void setState(BCBeaconCommandState newState) {
        BCBeaconCommandState oldState = state;
        if (newState != state) {
            state = newState;
            stateChangedDate = new Date();
        }
        // oldState is null on the very first call, so it is logged as "null".
        Logger.Printer.debug("BCBeaconCommand", "Beacon command state changed from %s to %s", oldState == null ? "null" : oldState.getDisplayName(), newState.getDisplayName());
    }

    public Date getStateChangedDate() {
        return stateChangedDate;
    }

    public BCBeaconCommandCallback getCallback() {
        return callback;
    }

    public void setCallback(BCBeaconCommandCallback callback) {
        this.callback = callback;
    }

    /**
     * Every GATT helper and connect do nothing, or return false, until a connection is set here.
     */
    public void setConnection(GattCallbacks connection) {
        this.connection = connection;
    }

    public GattCallbacks getConnection() {
        return connection;
    }

    /**
     * Passes 256 as the first argument for read progress; notifyWriteProgress passes 257.
     */
    protected void notifyReadProgress(int progress, String progressStatus) {
        if (getCallback() != null) {
            getCallback().onDidUpdateProgress(256, progress, progressStatus);
        }
    }

    protected void notifyWriteProgress(int progress, String progressStatus) {
        if (getCallback() != null) {
            getCallback().onDidUpdateProgress(257, progress, progressStatus);
        }
    }

    protected void notifyStatusUpdated() {
        if (getCallback() != null) {
            getCallback().onDidUpdateStatus();
        }
    }

    /**
     * Only changes state. This starts the preparing-for-connection window that checkTimeout
     * checks.
     */
    public void prepareForConnection() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    }

    /**
     * Resolves the BluetoothDevice from the beacon's peripheral identifier. A null device fails
     * the command, which also asks the beacon to rediscover. With no connection set, the call does
     * nothing and state is unchanged.
     */
    public void connect() {
        if (connection != null) {
            device = connection.getDeviceByAddress(beacon.getPeripheralIdentifier());
            if (device != null) {
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING);
                connection.connectDevice(device);
            } else {
                failWithMessage("Peripheral is null");
            }
        }
    }

    /**
     * Assigns state directly, so stateChangedDate keeps the time of the previous setState.
     */
    public void disconnect() {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING;
        if (connection != null) {
            connection.disconnectDevice(device);
        }
    }

    /**
     * Reports completion to the connection, which receives this command object.
     */
    public void finish() {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        if (connection != null) {
            connection.onCommandFinished(this);
        }
    }

    /**
     * Sets FAILED and passes the error to the connection without logging or rediscovery;
     * failWithMessage adds both.
     */
    public void fail(BCError error) {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
        if (connection != null) {
            connection.onCommandFailed(this, error);
        }
    }

    /**
     * setState runs first so the failure time is recorded; fail then reassigns the same state and
     * informs the connection. The error code is always -1, and the beacon is then asked to
     * rediscover its peripheral.
     */
    public void failWithMessage(String message) {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
        fail(new BCError(-1, message));
        beacon.needsToRediscoverPeripheral();
    }

    /**
     * Returns true once the current state has lasted more than 30000 ms; it never changes state
     * itself. READY and CONNECTING also report an error to the callback, with codes -4 and -1. For
     * example, READY set at t=0 and checked at t=30001 ms gives onDidComplete(-4) and true, while
     * a check at exactly 30000 ms returns false because the comparison is strict.
     */
    public boolean checkTimeout() {
        if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_READY) {
            if (System.currentTimeMillis() - getStateChangedDate().getTime() > 30000L) {
                Logger.Printer.debug("BCBeaconCommand", "BeaconCommandM did canceling command with Ready timeout");
                if (getCallback() != null) {
                    BCError error = new BCError(-4, "command ready timeout(30s), check bluetooth.");
                    getCallback().onDidComplete(error);
                }
                return true;
            }
        } else if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
            // Preparing-for-connection times out silently, with no callback and no log.
            if (System.currentTimeMillis() - getStateChangedDate().getTime() > 30000L) {
                return true;
            }
        } else if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {
            if (System.currentTimeMillis() - getStateChangedDate().getTime() > 30000L) {
                Logger.Printer.debug("BCBeaconCommand", "BeaconCommandM did canceling command with connecting timeout");
                if (getCallback() != null) {
                    BCError error = new BCError(-1, "connecting timeout(30s)");
                    getCallback().onDidComplete(error);
                }
                return true;
            }
        } else {
            // Every other state, FINISHED and FAILED included, also counts as timed out after 30
            // s, with only a log line.
            if (System.currentTimeMillis() - getStateChangedDate().getTime() > 30000L) {
                Logger.Printer.debug("BCBeaconCommand", "BeaconCommandM did cancelling command with command state timeout");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false and marks FAILED when the gatt, service or indicator characteristic is
     * missing. True means only that the descriptor write was issued. Its result arrives later
     * through dispatch as a BluetoothGattDescriptor, which readStatusIndicatorCallback and
     * writeMilkCallback test for.
     */
    protected boolean enableIndicator(boolean enable) {
        if (connection != null) {
            BluetoothGatt gatt = connection.getGatt();
            if (gatt == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattService service = connection.getGattService();
            if (service == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(indicatorCharacteristicUuid);
            if (characteristic == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            // This enables local delivery of updates. The descriptor write below is what tells the
            // peripheral to send them.
            gatt.setCharacteristicNotification(characteristic, enable);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigDescriptorUuid);
            // Disabling writes DISABLE_NOTIFICATION_VALUE, which turns off both notifications and
            // indications.
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            Logger.Printer.debug("BCBeaconCommand", "enable indicator %s", enable);
            gatt.writeDescriptor(descriptor);
            return true;
        }
        return false;
    }

    /**
     * Uses the characteristic's current write type. A missing gatt or service sets FAILED and
     * returns false without telling the connection, so callers follow a false result with
     * failWithMessage.
     */
    public boolean writeCharacteristic(byte[] value, UUID charUuid) {
        if (connection != null) {
            BluetoothGatt gatt = connection.getGatt();
            if (gatt == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattService service = connection.getGattService();
            if (service == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
            return true;
        }
        return false;
    }

    /**
     * Same lookup as writeCharacteristic, but the write type is set to WRITE_TYPE_NO_RESPONSE
     * before writing. writeNextStreamChunk uses it on the stream characteristic.
     */
    public boolean writeCharacteristicWithoutResponse(byte[] value, UUID charUuid) {
        if (connection != null) {
            BluetoothGatt gatt = connection.getGatt();
            if (gatt == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattService service = connection.getGattService();
            if (service == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
            characteristic.setValue(value);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            gatt.writeCharacteristic(characteristic);
            return true;
        }
        return false;
    }

    /**
     * The value read arrives later through dispatch as a BluetoothGattCharacteristic. A null gatt
     * returns false without setting FAILED, unlike a missing service.
     */
    public boolean readCharacteristic(UUID charUuid) {
        if (connection != null) {
            BluetoothGatt gatt = connection.getGatt();
            if (gatt != null) {
                BluetoothGattService service = connection.getGattService();
                if (service == null) {
                    state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                    return false;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
                gatt.readCharacteristic(characteristic);
                return true;
            }
        }
        return false;
    }

    /**
     * SecurityUtils.nativeCompositor packs the parameters into a byte array. That array becomes
     * the payload after the WRITE_VERSION_LINE_1 opcode byte. privacyDuration is passed on but not
     * logged.
     */
    public void writeLoudnessAndMode(byte loudness, int targetSpeedMs, byte measuredPowerAt1Meter, byte beaconMode, int major, int minor, int privacyDuration) {
        Logger.Printer.debug("BCBeaconCommand", "loudness: %d,targetSpeedMs:%d,measuredPowerAt1Meter:%d,beaconMode:%d,major:%d,minor:%d", loudness, targetSpeedMs, measuredPowerAt1Meter, beaconMode, major, minor);
        byte[] value = (byte[]) SecurityUtils.nativeCompositor(loudness, targetSpeedMs, measuredPowerAt1Meter, beaconMode, major, minor, privacyDuration, 10000);
        writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_1, value);
    }

    /**
     * Builds a control frame of one opcode byte followed by the data. For example,
     * writeVersionLine3 with loginResult 1 sends {15, 1}, and null data sends just {opcode}. On
     * firmware older than 0.3.0, only RESTART and RESET are accepted, remapped to 1 and 2, and any
     * non-empty payload fails the command.
     */
    public void writeOpcode(BCBeaconOpcode op, byte[] data) {
        Logger.Printer.debug("BCBeaconCommand", "writeOpcode %s", op);

        // Every opcode value is at most 32, so the cast to byte keeps it unchanged.
        byte opVal = (byte) op.getValue();
        if (beacon.isFirmwareVersionFromAdDataLessThanVersion("0.3.0")) {
            if (op == BCBeaconOpcode.BC_BEACON_OPCODE_RESTART) {
                opVal = 1;
            } else if (op == BCBeaconOpcode.BC_BEACON_OPCODE_RESET) {
                opVal = 2;
            } else {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                failWithMessage("fw < 030 and opcode not supported: " + op);
                Logger.Printer.debug("BCBeaconCommand", "fw < 030 and opcode not supported: %s", op);
                return;
            }

            // An empty array is allowed on old firmware and yields a one-byte frame, the same as
            // null.
            if (data != null && data.length > 0) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                failWithMessage("writing data with beacon opcode not supported: " + op);
                Logger.Printer.debug("BCBeaconCommand", "writing data with beacon opcode not supported: %s", op);
                return;
            }
        }

        byte[] dataToWrite;
        // Example: data {7, 8} with opcode 14 gives dataToWrite {14, 7, 8}.
        if (data != null) {
            dataToWrite = new byte[data.length + 1];
            dataToWrite[0] = opVal;
            System.arraycopy(data, 0, dataToWrite, 1, data.length);
        } else {
            dataToWrite = new byte[]{opVal};
        }

        // A false result means no gatt or service was available. failWithMessage then informs the
        // connection and triggers rediscovery.
        if (!writeCharacteristic(dataToWrite, controlCharacteristicUuid)) {
            failWithMessage("Write control data fail");
        }
    }

    /**
     * A string that is not 32 hex characters after removing dashes becomes an empty array, so only
     * the opcode byte is sent.
     */
    public void writeVersionLine2(String uuid) {
        byte[] bytes = uuidStringToBytes(uuid);
        writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_2, bytes);
    }

    /**
     * Sends the opcode byte followed by the single login-result byte.
     */
    public void writeVersionLine3(byte loginResult) {
        byte[] bytes = new byte[]{loginResult};
        writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3, bytes);
    }


    /**
     * The next dispatch, whatever event it carries, goes to this handler.
     */
    public void setCurrentCallback(Callback callback) {
        currentCallback = callback;
    }

    /**
     * Entry point for GATT results. The argument may be a characteristic or a descriptor, so
     * handlers check its type or UUID before using it.
     */
    public void dispatch(Object characteristic) {
        if (currentCallback != null) {
            currentCallback.onResult(characteristic);
        }
    }

    /**
     * busyLock holds the flag value itself and is also the monitor used to guard reads and writes
     * of it.
     */
    protected boolean isBusy() {
        synchronized (busyLock) {
            return busyLock;
        }
    }

    protected void setBusy(boolean busy) {
        synchronized (busyLock) {
            busyLock = busy;
        }
    }

    /**
     * Chooses the milk derivation from the length of the water value. Exactly 4 bytes uses
     * processMilk without waiting for the indicator, and exactly 8 bytes uses the passcode path on
     * the raw bytes. 5 to 18 bytes (other than 8) carry a header of security type and payload
     * length. Anything else, including 0 to 3 bytes or more than 18, uses four zero bytes.
     */
    Callback readWaterCallback = new Callback() {
        @Override
        public void onResult(Object result) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) result;
            // compareTo equal to 0 means the UUIDs are equal.
            if (characteristic.getUuid().compareTo(waterCharacteristicUuid) == 0) {
                byte[] waterBytes = characteristic.getValue();
                Logger.Printer.debug("BCBeaconCommand", "water: %s", GsonProvider.getGson().toJson(waterBytes));
                if (waterBytes.length == 4) {
                    processMilk(waterBytes, true);
                } else if (waterBytes.length == 8) {
                    writeMilkForPasscode(waterBytes);
                } else if (waterBytes.length > 4 && waterBytes.length <= 18) {
                    byte secType = waterBytes[0];
                    byte waterLength = waterBytes[1];
                    // The header length must equal the total minus the two header bytes. For
                    // example, 12 bytes with a header length of 10 passes, while a header length
                    // of 9 fails.
                    if (waterBytes.length - 2 != waterLength) {
                        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                        failWithMessage("Water length does not match length in header");
                        return;
                    }
                    byte[] waterData = new byte[waterLength];
                    System.arraycopy(waterBytes, 2, waterData, 0, waterLength);
                    Logger.Printer.debug("BCBeaconCommand", "secType: %d, waterData: %s", secType, GsonProvider.getGson().toJson(waterData));

                    if (secType == BCBeaconUpdates.BCBeaconSecurityType.NONE.getValue()) {
                        writeMilk(waterData);
                    } else if (secType == BCBeaconUpdates.BCBeaconSecurityType.PASSCODE.getValue()) {
                        writeMilkForPasscode(waterData);
                    } else if (secType == BCBeaconUpdates.BCBeaconSecurityType.TRIPLE_KEY.getValue() && statusBytes != null) {
                        // The state is set before the request so that onOperationSuccess can tell
                        // whether the command is still waiting for this API reply.
                        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API);
                        fetchMilkFromApi(waterData, statusBytes);
                    } else if (secType == BCBeaconUpdates.BCBeaconSecurityType.TWO_KEY.getValue() || secType == BCBeaconUpdates.BCBeaconSecurityType.LEGACY.getValue()) {
                        writeMilk(waterData);
                    } else {
                        Logger.Printer.debug("BCBeaconCommand", "Security type not recognized or not valid");
                        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                        failWithMessage("Security type not recognized or not valid");
                    }
                } else {
                    Logger.Printer.debug("BCBeaconCommand", "auth is probably disabled");
                    processMilk(new byte[]{0, 0, 0, 0}, false);
                }
            } else if (characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0) {
                //may receive indicator here, not handle it
                byte[] indicatorBytes = characteristic.getValue();
                // The value is logged only; the handler and the state stay as they are.
                Logger.Printer.debug("BCBeaconCommand", "indicator data druing writing milk: %s", GsonProvider.getGson().toJson(indicatorBytes));
            }
        }
    };

    /**
     * Reacts only to a descriptor event. It then writes the milkBytes field, which must already
     * hold a value, and waits for the login status with loginStatusNotifiedCallback.
     */
    Callback writeMilkCallback = new Callback() {
        @Override
        public void onResult(Object result) {
            if (result instanceof BluetoothGattDescriptor) {
                if (!writeCharacteristic(milkBytes, milkCharacteristicUuid)) {
                    failWithMessage("Write milk fail");
                    return;
                }
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);
                setCurrentCallback(loginStatusNotifiedCallback);
                Logger.Printer.debug("BCBeaconCommand", "write milk");
            }
        }
    };

    /**
     * Needs an indicator value of at least 2 bytes; anything shorter, or null, fails the command.
     * It re-enables local notification on the indicator before resuming the caller.
     */
    Callback loginStatusNotifiedCallback = new Callback() {
        public void onResult(Object result) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) result;
            if (characteristic != null && characteristic.getValue() != null && characteristic.getValue().length >= 2) {
                byte[] indicator = characteristic.getValue();
                byte operationStatus = indicator[0];
                byte errorCode = indicator[1];

                if (connection != null) {
                    BluetoothGatt gatt = connection.getGatt();
                    BluetoothGattService service = connection.getGattService();
                    if (gatt != null && service != null) {
                        gatt.setCharacteristicNotification(service.getCharacteristic(indicatorCharacteristicUuid), true);
                    }
                }
                // The continuation runs once with null and is then cleared, so a later event
                // cannot run it again.
                pendingCallback.onResult(null);
                pendingCallback = null;

                Logger.Printer.debug("BCBeaconCommand", "mLoginStatusNotifiedCallback read indicator");
            } else {
                failWithMessage("error data from indicator output.");
            }
        }
    };

    // After the indicator is enabled, reads the status and then continues with the water read
    Callback readStatusIndicatorCallback = new Callback() {
        // A descriptor event issues the indicator read. The matching characteristic event stores
        // the status and moves on to the water read. Any other event, or a read that cannot be
        // issued, fails with "callbackLoginReadStatusIndicator fail".
        @Override
        public void onResult(Object result) {
            if (result instanceof BluetoothGattDescriptor) {
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) result;
                // readCharacteristic returns false when no gatt is available, which falls through
                // to the failure below.
                if (readCharacteristic(indicatorCharacteristicUuid)) {
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS);
                    Logger.Printer.debug("BCBeaconCommand", "reading status");
                    return;
                }
            } else if (result instanceof BluetoothGattCharacteristic) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) result;
                if (characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0) {
                    statusBytes = characteristic.getValue();
                    Logger.Printer.debug("BCBeaconCommand", "read status: %s", GsonProvider.getGson().toJson(statusBytes));
                    // readWater installs readWaterCallback and stores the same continuation again
                    // as pendingCallback.
                    readWater(pendingCallback);
                    return;
                }
            }
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
            failWithMessage("callbackLoginReadStatusIndicator fail");
        }
    };

    /**
     * The indicator characteristic decides the path. With it, the command is marked busy,
     * indications are enabled and the descriptor result goes to readStatusIndicatorCallback.
     * Without it, the water is read directly. A missing connection, gatt or service fails with
     * "Read water fail".
     */
    public void loginWithIndicator(Callback callback) {
        if (connection != null && connection.getGatt() != null) {
            BluetoothGattService service = connection.getGattService();
            if (service != null) {
                BluetoothGattCharacteristic indicator = service.getCharacteristic(indicatorCharacteristicUuid);
                Logger.Printer.debug("BCBeaconCommand", "CH_UUID_INDICATOR is %s, mPasscode: %s", indicator == null ? "null" : indicator.getUuid().toString(), passcode == null ? "null" : "***");
                // Busy is true only on the indicator path; the legacy path clears it.
                setBusy(indicator != null);
                pendingCallback = callback;
                if (indicator != null) {
                    enableIndicator(true);
                    // The state and handler are set here so the pending descriptor-write result is
                    // routed to readStatusIndicatorCallback.
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR);
                    setCurrentCallback(readStatusIndicatorCallback);
                } else {
                    Logger.Printer.debug("BCBeaconCommand", "call legacy login 2.");
                    readWater(callback);
                }
                return;
            }
        }

        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
        failWithMessage("Read water fail");
    }

    /**
     * If the read cannot be issued, the command fails and neither the state nor the handler
     * changes. Otherwise the water value arrives in readWaterCallback, and the continuation waits
     * in pendingCallback.
     */
    public void readWater(Callback callback) {
        if (!readCharacteristic(waterCharacteristicUuid)) {
            failWithMessage("Read water fail");
            return;
        }
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER);
        setCurrentCallback(readWaterCallback);
        pendingCallback = callback;
        Logger.Printer.debug("BCBeaconCommand", "read water");
    }

    /**
     * Always allows the indicator wait; only the 4-byte water case in readWaterCallback disables
     * it.
     */
    private void writeMilk(byte[] waterBytes) {
        processMilk(waterBytes, false);
    }

    /**
     * SecurityUtils.nativeConverter derives the milk bytes. The result goes into the milkBytes
     * field, which writeMilkCallback also reads, and a null result fails the command.
     */
    private void processMilk(byte[] waterBytes, boolean disableIndicator) {
        milkBytes = (byte[]) SecurityUtils.nativeConverter(waterBytes, "".getBytes());

        if (milkBytes == null) {
            failWithMessage("milk is null");
            return;
        }

        writeMilkAndWait(milkBytes, disableIndicator);
    }

    /**
     * Writes the milk value, then picks how to finish. If the indicator is wanted and present,
     * milkResponseCallback waits for both the write and the indicator events. If not, the caller's
     * continuation becomes the handler, so the next dispatched event goes straight to it.
     */
    private void writeMilkAndWait(byte[] milkBytes, boolean disableIndicator) {
        //login, write milk
        if (!writeCharacteristic(milkBytes, milkCharacteristicUuid)) {
            failWithMessage("milk mixed passcode fail");
            return;
        }
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);

        // writeCharacteristic returns true only with a non-null connection, so connection is set
        // here.
        BluetoothGattService gattService = connection.getGattService();
        if (!disableIndicator && gattService != null && gattService.getCharacteristic(indicatorCharacteristicUuid) != null) {
            //need to receive indicator
            setCurrentCallback(milkResponseCallback);
            Logger.Printer.debug("BCBeaconCommand", "waiting for milk response.");
        } else {
            //no indicator to receive
            setCurrentCallback(pendingCallback);
            pendingCallback = null;
            Logger.Printer.debug("BCBeaconCommand", "write milk.");
        }
    }

    /**
     * Waits for two events in either order: the milk write result and the indicator. The
     * indicator's two bytes combine as first times 256 plus second. For example, {0, 1} gives 1,
     * SUCCESS, and {0, 2} gives 2, FAILED. {1, 1} gives 0x101, which getType maps to UNKNOWN and
     * so fails as unrecognized.
     */
    Callback milkResponseCallback = new Callback() {
        private boolean milkWriteDone = false;
        private boolean indicatorDone = false;
        public void onResult(Object result) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) result;
            if (characteristic != null && characteristic.getUuid().compareTo(milkCharacteristicUuid) == 0) {//milk write done
                milkWriteDone = true;
                Logger.Printer.debug("BCBeaconCommand", "milk write done. waiting for indicator");
            } else if (characteristic != null && characteristic.getUuid().compareTo(indicatorCharacteristicUuid) == 0) {
                indicatorDone = true;
                byte[] indicatorBytes = characteristic.getValue();
                Logger.Printer.debug("BCBeaconCommand", "milk response from indicator. %s", GsonProvider.getGson().toJson(indicatorBytes));

                if (indicatorBytes.length < 2) {
                    failWithMessage("Unrecognized milk Response 2");
                    return;
                }
                // Java bytes are signed, so a second byte of 0x81 adds -127 and the total maps to
                // UNKNOWN.
                int indicatorByte = indicatorBytes[0] << 8;
                int errorByte = indicatorBytes[1];
                int dfuLogin = (indicatorByte + errorByte);

                Logger.Printer.debug("BCBeaconCommand", "milk response: %s, result:%s", indicatorBytes.toString(), dfuLogin);

                loginResponse = BCBeaconIndicatorResponse.getType(dfuLogin);

                // SUCCESS and DISABLED both count as a finished login and go on to the completion
                // check below.
                if (loginResponse == BCBeaconIndicatorResponse.LOGIN_RESULT_SUCCESS) {
                    //done with login
                } else if (loginResponse == BCBeaconIndicatorResponse.LOGIN_RESULT_DISABLED) {
                    //fw has notify disabled
                } else if (loginResponse == BCBeaconIndicatorResponse.LOGIN_RESULT_FAILED) {
                    failWithMessage("LOGIN_RESULT_FAILED Command Failed Login");
                    return;
                } else {
                    failWithMessage("Unrecognized milk Response");
                    return;
                }
            }

            // The continuation runs only after both flags are true, whichever event arrived last.
            if (indicatorDone && milkWriteDone) {
                Logger.Printer.debug("BCBeaconCommand", "milk done and indicator done.");
                pendingCallback.onResult(null);
            }
        }
    };

    /**
     * Writes milk that is already final and waits for the indicator when the service has one. The
     * passcode and API paths use it.
     */
    private void writeMilkDirect(byte[] milkBytes) {
        writeMilkAndWait(milkBytes, false);
    }

    /**
     * Set by processMilk. Locals and parameters with the same name in writeMilkAndWait,
     * writeMilkForPasscode and the API callback shadow it.
     */
    private byte[] milkBytes = null;

    /**
     * Copies at most 8 water bytes into a 16-byte buffer and at most 16 passcode bytes into
     * another, then runs SecurityUtils.nativeTransform. The first 8 bytes of the result are
     * written as milk. For example, 8 bytes of water fill the first half of waterbytes, and the
     * rest stays zero.
     */
    private void writeMilkForPasscode(byte[] waterBytes) {
        //login with passcode
        byte[] waterbytes = new byte[16];
        byte[] ivbytes = new byte[16];
        byte[] passcodebytes = new byte[16];
        byte[] dataToWrite = new byte[8];

        System.arraycopy(waterBytes, 0, waterbytes, 0, Math.min(8, waterBytes.length));

        if (passcode != null) {
            System.arraycopy(passcode, 0, passcodebytes, 0, Math.min(16, passcode.length));
        }

        Logger.Printer.debug("BCBeaconCommand", "waterbytes: %s, passcodebytes:%s,iv:%s", GsonProvider.getGson().toJson(waterbytes), "***", GsonProvider.getGson().toJson(ivbytes));

        byte[] milkBytes = SecurityUtils.nativeTransform(waterbytes, passcodebytes, ivbytes);

        Logger.Printer.debug("BCBeaconCommand", "milk with passcode: %s, passcode: %s", GsonProvider.getGson().toJson(milkBytes), "***");

        // A null result or one shorter than 8 bytes cannot fill dataToWrite, so the command fails.
        if (milkBytes != null && milkBytes.length >= 8) {
            System.arraycopy(milkBytes, 0, dataToWrite, 0, 8);
            Logger.Printer.debug("BCBeaconCommand", "dataToWrite with milk:%s", GsonProvider.getGson().toJson(dataToWrite));
            writeMilkDirect(dataToWrite);
        } else {
            failWithMessage("writeMilkForPasscodeWaterData fail");
        }
    }

    /**
     * Sends the water and status as Base64 without line breaks to beacons/<beaconID>/milk as a
     * GET_MILK request. The reply carries the milk as Base64 text in a byte array. It is decoded
     * and written directly.
     */
    private void fetchMilkFromApi(byte[] waterBytes, byte[] statusBytes) {
        String uriPath = String.format("beacons/%s/milk", beacon.getBeaconID());
        String waterString = new String(Base64.encode(waterBytes, Base64.NO_WRAP));
        String statusString = new String(Base64.encode(statusBytes, Base64.NO_WRAP));

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setIdentifier(uriPath);
        apiRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_MILK);

        Map<String, String> milkMap = new HashMap<>();
        milkMap.put("water", waterString);
        milkMap.put("status", statusString);
        apiRequest.setParameters(milkMap);

        Logger.Printer.debug("BCBeaconCommand", "get milk api:%s, path: %s", GsonProvider.getGson().toJson(milkMap), apiRequest.getIdentifier());

        // The request completes asynchronously, so any state change made in the meantime must be
        // checked in the success handler.
        apiRequest.execute(new OperationCallback() {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {

            }

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle response) {
                byte[] milkBytes = response.getByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY");

                Logger.Printer.debug("BCBeaconCommand", "milk from api:%s, state: %s", GsonProvider.getGson().toJson(milkBytes), getState());

                // If the command has left GET_MILK_FROM_API by the time the reply arrives, for
                // example after a failure, the reply is not written and the command fails.
                if (milkBytes != null && getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API) {
                    byte[] milkBytesDecoded = Base64.decode(milkBytes, Base64.DEFAULT);
                    writeMilkDirect(milkBytesDecoded);
                } else {
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                    failWithMessage("fail to get milk from api");
                }
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                failWithMessage("fail to get milk from api(request fail)");
            }
        });
    }

    /**
     * Enables the indicator first and writes no chunk on this path. The first chunk must be sent
     * with writeNextBulkChunk after the descriptor write completes.
     */
    protected void startBulkWrite(byte[] data, int chunkSize) {
        beginBulkWrite(data, chunkSize, true);
    }

    /**
     * Resets the offset and stores the data and chunk size. Without the indicator step, the first
     * chunk is written at once.
     */
    protected void beginBulkWrite(byte[] data, int chunkSize, boolean enableIndicator) {
        bulkOffset = 0;
        bulkLength = data.length;
        this.chunkSize = chunkSize;
        bulkData = data;
        Logger.Printer.debug("BCBeaconCommand", "bulk data to write: %s", GsonProvider.getGson().toJson(data));
        if (enableIndicator) {
            enableIndicator(enableIndicator);
        } else {
            writeNextBulkChunk();
        }
    }

    /**
     * Writes min(chunkSize, remaining) bytes to the control characteristic. For example, 40 bytes
     * with chunkSize 16 go out as 16, 16 and 8, leaving bulkOffset at 40. The caller compares
     * bulkOffset with bulkLength to know when to stop. A failed write leaves the offset unchanged.
     */
    protected void writeNextBulkChunk() {
        int length = Math.min(chunkSize, bulkLength - bulkOffset);
        byte[] b = new byte[length];
        System.arraycopy(bulkData, bulkOffset, b, 0, length);
        Logger.Printer.debug("BCBeaconCommand", "writing bulk data: %s", GsonProvider.getGson().toJson(b));
        if (!writeCharacteristic(b, controlCharacteristicUuid)) {
            failWithMessage("write bulk data fail.");
            return;
        }

        bulkOffset += length;
    }

    /**
     * Builds a 17-byte frame: the initialization-vector opcode followed by exactly the first 16
     * bytes of initBytes. It goes straight to writeCharacteristic, so writeOpcode's
     * firmware-version check does not apply.
     */
    protected void writeInitVector(byte[] initBytes) {
        byte[] dataToWrite = new byte[17];
        int opValue = BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR.getValue();

        dataToWrite[0] = (byte) opValue;
        System.arraycopy(initBytes, 0, dataToWrite, 1, 16);
        writeCharacteristic(dataToWrite, controlCharacteristicUuid);

        Logger.Printer.debug("BCBeaconCommand", "writing iv...");
    }

    /**
     * Same 17-byte framing as writeInitVector, with the MAC opcode and the first 16 bytes of
     * encryptedMac.
     */
    protected void writeMac(byte[] encryptedMac) {
        byte[] dataToWrite = new byte[17];
        int opValue = BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_MAC.getValue();

        dataToWrite[0] = (byte) opValue;
        System.arraycopy(encryptedMac, 0, dataToWrite, 1, 16);
        writeCharacteristic(dataToWrite, controlCharacteristicUuid);

        Logger.Printer.debug("BCBeaconCommand", "writing mac data...");
    }

    /**
     * Sets the chunk size to 16 and writes nothing yet; each writeNextStreamChunk call sends the
     * next piece.
     */
    protected void beginStreamWrite(byte[] data) {
        bulkOffset = 0;
        bulkLength = data.length;
        chunkSize = 16;
        bulkData = data;
        Logger.Printer.debug("BCBeaconCommand", "stream data to write: %d bytes, %s", data.length, GsonProvider.getGson().toJson(data));
    }

    /**
     * Same slicing as writeNextBulkChunk, but to the stream characteristic without response. For
     * example, 20 bytes go out as 16 and 4.
     */
    protected void writeNextStreamChunk() {
        int length = Math.min(chunkSize, bulkLength - bulkOffset);
        byte[] b = new byte[length];
        System.arraycopy(bulkData, bulkOffset, b, 0, length);
        Logger.Printer.debug("BCBeaconCommand", "writing stream data: %s", GsonProvider.getGson().toJson(b));
        if (!writeCharacteristicWithoutResponse(b, streamCharacteristicUuid)) {
            failWithMessage("write gravy data fail.");
            return;
        }

        bulkOffset += length;
    }

    /**
     * Sends the single GO_DFU opcode byte (3) directly, bypassing writeOpcode's firmware-version
     * rules.
     */
    protected void writeDfuOpcode() {
        byte[] tmp = new byte[1];
        tmp[0] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_GO_DFU.getValue();

        if (!writeCharacteristic(tmp, controlCharacteristicUuid)) {
            Logger.Printer.debug("BCBeaconCommand", "DFU write status op fail.");
            failWithMessage("write DFU op fail.");
            return;
        }
    }

    /**
     * Strips dashes, requires exactly 32 characters, and pairs hex digits high nibble first. For
     * example, "0A" becomes the byte 0x0A. Locale.US makes the uppercase step independent of the
     * device locale, so lowercase hex is accepted.
     */
    protected byte[] uuidStringToBytes(String uuid) {
        uuid = uuid.replace("-", "");
        if (uuid.length() != 32) {
            return new byte[0];
        }

        uuid = uuid.toUpperCase(Locale.US);

        byte[] bytes = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (hexCharToNibble(uuid.charAt(2 * i)) << 4);
            bytes[i] |= hexCharToNibble(uuid.charAt(2 * i + 1));
        }

        return bytes;
    }

    /**
     * Expects uppercase input. Any character that is not a hex digit becomes 0 instead of raising
     * an error.
     */
    private static byte hexCharToNibble(char c) {
        if ('0' <= c && c <= '9') {
            return (byte) (c - '0');
        } else if ('A' <= c && c <= 'F') {
            return (byte) (c - 'A' + 10);
        } else {
            return 0;
        }
    }

    // Step handler of the GATT login and write sequence
    interface Callback {
        /**
         * Receives a BluetoothGattCharacteristic, a BluetoothGattDescriptor or, when called as a
         * continuation, null.
         */
        void onResult(Object result);
    }

    /**
     * Each state carries a display name, used in log lines, and a numeric value.
     */
    public enum BCBeaconCommandState {
        BC_BEACON_COMMAND_STATE_UNKNOWN("Unknown", 0),
        BC_BEACON_COMMAND_STATE_READY("Ready", 1),
        BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION("Preparing For Connection", 2),
        BC_BEACON_COMMAND_STATE_CONNECTING("Connecting", 3),
        BC_BEACON_COMMAND_STATE_CONNECTED("Connected", 4),
        BC_BEACON_COMMAND_STATE_DISCONNECTING("Disconnected", 5),
        BC_BEACON_COMMAND_STATE_FINISHED("Finished", 6),
        BC_BEACON_COMMAND_STATE_FAILED("Failed", 7),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER("login read water", 8),
        BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK("login write milk", 9),
        BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA("write control data", 10),
        BC_BEACON_COMMAND_STATE_WRITE_UUID("write uuid", 11),
        BC_BEACON_COMMAND_STATE_WRITE_VERSION("write version", 12),
        BC_BEACON_COMMAND_STATE_CONFIRM_VERSION("confirm version", 13),
        BC_BEACON_COMMAND_STATE_REFRESH_BEACON("refresh beacon", 14),
        BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA("continue block data", 15),
        BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR("enable indicator", 16),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS("login read status", 17),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS_INDICATOR("login read status indicator", 18),
        BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API("get milk from api", 19),
        BC_BEACON_COMMAND_STATE_KEEP_ALIVE("keep alive", 20),
        BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE("write fw", 21);

        private int mValue;
        private String mDisplayName;

        BCBeaconCommandState(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

    }

    /**
     * The value is the first byte of control frames built by writeOpcode, writeInitVector,
     * writeMac and writeDfuOpcode.
     */
    public enum BCBeaconOpcode {
        BC_BEACON_OPCODE_ERASE_BLOCK_0("Erase Block 0", 0),
        BC_BEACON_OPCODE_ERASE_BLOCK_1("Erase Block 1", 1),
        BC_BEACON_OPCODE_ERASE_POINTER("Erase Pointer", 2),
        BC_BEACON_OPCODE_GO_DFU("Go DFU", 3),
        BC_BEACON_OPCODE_POWER_ON("Power On", 4),
        BC_BEACON_OPCODE_RESTART("Restart", 11),
        BC_BEACON_OPCODE_RESET("Reset", 12),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_1("Write Version Line 1", 13),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_2("Write Version Line 2", 14),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_3("Write Version Line 3", 15),
        BC_BEACON_OPCODE_GO_SECURE_MODE("Go Secure Mode", 16),
        BC_BEACON_OPCODE_GO_IBEACON_MODE("Go iBeacon Mode", 17),
        BC_BEACON_OPCODE_GO_IBEACON_PLUS_SECURE_MODE("Go iBeacon+Secure Mode", 18),
        BC_BEACON_OPCODE_REQUEST_DATA("Request Data", 19),
        BC_BEACON_OPCODE_RESPONSE_DATA("Response Data", 20),
        BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR("Secure Settings Initialization Vector", 21),
        BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA("Secure Settings Bulk Data", 22),
        BC_BEACON_OPCODE_SECURE_SETTINGS_MAC("Secure Settings MAC", 23),
        BC_BEACON_OPCODE_SETTINGS_BULK("Settings Bulk", 24),
        BC_BEACON_OPCODE_SETTINGS_BULK_END("Settings Bulk End", 25),
        BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE("Prepare Future Settings Update", 26),
        BC_BEACON_OPCODE_PREPARE_OTA("Prepare OTA", 27),
        BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS("Get Unencrypted Status", 28),
        BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS("Get encrypted Status", 29),
        BC_BEACON_OPCODE_BIM_ERASE("Erase BIM", 30),
        BC_BEACON_OPCODE_OTA_HEADER_WRITE("OTA header write", 31),
        BC_BEACON_OPCODE_GET_CHALLENGE("Get challenge", 32);

        private int mValue;
        private String mDisplayName;

        BCBeaconOpcode(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String getDisplayName() {
            return mDisplayName;
        }
    }

    /**
     * Codes 0x101 to 0x103 exceed one byte, but getType maps only 1 to 4. Any other value, 0x102
     * for example, comes back as LOGIN_RESULT_UNKNOWN.
     */
    public enum BCBeaconIndicatorResponse {
        LOGIN_RESULT_UNKNOWN(0x0),
        LOGIN_RESULT_SUCCESS(0x1),
        LOGIN_RESULT_FAILED(0x2),
        LOGIN_RESULT_DISABLED(0x3),
        SETTINGS_FORMAT_ERROR(0x4),
        OTA_RETRANS_REQ(0x101),
        PACKET_SIZE_UPDATE(0x102),
        OTA_ALIGN_ERROR(0x103);

        public int getValue() {
            return mValue;
        }

        private int mValue;

        BCBeaconIndicatorResponse(int value) {
            mValue = value;
        }

        /**
         * Only 0x01 to 0x04 are recognized; everything else, including 0, yields
         * LOGIN_RESULT_UNKNOWN.
         */
        public static BCBeaconIndicatorResponse getType(int value) {
            switch (value) {
                case 0x01:
                    return BCBeaconIndicatorResponse.LOGIN_RESULT_SUCCESS;

                case 0x02:
                    return BCBeaconIndicatorResponse.LOGIN_RESULT_FAILED;

                case 0x03:
                    return BCBeaconIndicatorResponse.LOGIN_RESULT_DISABLED;

                case 0x04:
                    return BCBeaconIndicatorResponse.SETTINGS_FORMAT_ERROR;

                default:
                    return BCBeaconIndicatorResponse.LOGIN_RESULT_UNKNOWN;
            }
        }
    }

    /**
     * Maps 1, 2 and 3 like BCBeaconIndicatorResponse and everything else to UNKNOWN. value is a
     * public mutable field.
     */
    public enum BCBeaconLoginResult {
        UNKNOWN(0x0),
        SUCCESS(0x1),
        FAILED(0x2),
        DISABLED(0x3);

        public int value;

        BCBeaconLoginResult(int value) {
            this.value = value;
        }

        public static BCBeaconLoginResult getType(int value) {
            switch (value) {
                case 0x01:
                    return BCBeaconLoginResult.SUCCESS;

                case 0x02:
                    return BCBeaconLoginResult.FAILED;

                case 0x03:
                    return BCBeaconLoginResult.DISABLED;
            }
            return BCBeaconLoginResult.UNKNOWN;
        }
    }
}
