/*
 * Sends a list of request parts to a beacon over GATT and collects one response for each part.
 * prepareForConnection connects, and once services are discovered the indicator characteristic's
 * descriptor is written to turn on indications. Each write completion then sends the next chunk of
 * the current part. Incoming indications fill a buffer until a whole response is present. After
 * that the next part is sent, and the connection closes once the response count equals the part
 * count. Progress runs from 20 to 100 through notifyReadProgress. setRequestParts must be called
 * before connecting, because it fills the queue and creates the response list.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class RequestDataCommand extends BCBeaconCommand {
    /**
     * Responses arrive as indications on this characteristic; request chunks are written to the
     * one below.
     */
    private static final UUID indicatorCharUuid = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    private static final UUID writeCharUuid = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");

    /**
     * Re-discoveries allowed when a characteristic is missing; nextPart resets it to the number of
     * parts.
     */
    private int retryCount;

    /**
     * The full part list, whose size decides progress and completion; partQueue holds the parts
     * still unsent.
     */
    private List<ByteBuffer> partsToSend;
    private Queue<ByteBuffer> partQueue;
    /**
     * Bytes of currentPart already written; a part is fully sent when this reaches its length.
     */
    private int partOffset;
    private byte[] currentPart;

    /**
     * Sized from the first byte of a response's first indication; null between responses.
     */
    private byte[] receiveBuffer;
    private int receivedLength;
    public List<Object> responses;

    private GattCallbacks gattHolder;
    private BluetoothGatt gatt;
    private BluetoothGattService gattService;

    public RequestDataCommand(BCBeaconInternal beacon, String deviceAddress) {
        super(beacon, deviceAddress);
        partsToSend = new ArrayList<>();
        partQueue = new ConcurrentLinkedQueue<>();
        retriesLeft = 5;
    }

    /**
     * Copies the parts, appends them to the send queue, and starts a new response list.
     */
    public void setRequestParts(List<ByteBuffer> requestParts) {
        partsToSend.clear();
        partsToSend.addAll(requestParts);
        partQueue.addAll(partsToSend);
        responses = new ArrayList<>();
    }

    @Override
    public boolean checkTimeout() {
        // After 10 s in either state the command counts as timed out; only the connecting case
        // reports error -1 to the callback. Other states defer to the base class.
        if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
            if (System.currentTimeMillis() - getStateChangedDate().getTime() > 10000L) {
                return true;
            }
        } else if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {
            if (System.currentTimeMillis() - getStateChangedDate().getTime() > 10000L) {
                Logger.Printer.debug("BCBeaconRequestDataCommand", "BeaconCommandM did canceling command with connecting timeout");
                if (getCallback() != null) {
                    BCError error = new BCError(-1, "connecting timeout(10s)");
                    getCallback().onDidComplete(error);
                }
                return true;
            }
        }
        return super.checkTimeout();
    }

    public void setMaxRetries(int maxRetries) {
        // Sets the inherited retriesLeft, which the constructor sets to 5; retryCount is separate.
        retriesLeft = maxRetries;
    }

    @Override
    public void prepareForConnection() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        connect();
        // Discovery completion is routed to discoverServiceCallback.
        setCurrentCallback(discoverServiceCallback);
    }

    BCBeaconCommand.Callback discoverServiceCallback = new BCBeaconCommand.Callback() {
        @Override
        public void onResult(Object result) {
            Logger.Printer.debug("BCBeaconRequestDataCommand", "discoverService finished.");
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            notifyReadProgress(20, "Connected");

            // On the first call the first part is dequeued; if the queue is empty, nextPart has
            // already finished the command. A re-discovery keeps the part already loaded.
            if (currentPart == null && !nextPart()) {
                return;
            }
            if (!acquireGatt()) {
                failWithMessage("getBeaconCommandManagerCallback is null");
                return;
            }
            BluetoothGattCharacteristic readChar = gattService.getCharacteristic(indicatorCharUuid);
            BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(writeCharUuid);
            if (readChar != null && writeChar != null) {
                gatt.setCharacteristicNotification(readChar, true);
                // Writes the indication-enable value to this descriptor; its completion is handled
                // by descriptorCallback, which sends the first chunk.
                BluetoothGattDescriptor descriptor = readChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                setCurrentCallback(descriptorCallback);
                Logger.Printer.debug("BCBeaconRequestDataCommand", "set char notification and write control data");

            } else {
                // Re-discovers up to retryCount times: with two parts, at most two more
                // discoveries, then the command fails.
                if (retryCount <= 0) {
                    failWithMessage("missing read or write char in gatt service");
                } else {
                    Logger.Printer.debug("BCBeaconRequestDataCommand", "readChar and writeChar are null, re-discover service again");
                    gatt.discoverServices();
                    setCurrentCallback(discoverServiceCallback);
                    retryCount--;
                }
            }
        }
    };

    /**
     * Caches the connection, GATT handle and service in fields used by later writes; returns false
     * if any of them is null.
     */
    private boolean acquireGatt() {
        gattHolder = getConnection();
        if (gattHolder == null) {
            return false;
        }
        gatt = gattHolder.getGatt();
        if (gatt == null) {
            return false;
        }
        gattService = gattHolder.getGattService();
        if (gattService == null) {
            return false;
        }
        return true;
    }

    /**
     * An empty queue ends the command: it disconnects, reports 100, and returns false.
     */
    private boolean nextPart() {
        retryCount = partsToSend.size();
        ByteBuffer part;
        if (partQueue.peek() == null) {
            Logger.Printer.debug("BCBeaconRequestDataCommand", "reqQueue is empty");
            disconnect();
            beacon.needsToRediscoverPeripheral();
            notifyReadProgress(100, "Finished");
            finish();
            return false;
        }
        part = partQueue.poll();
        currentPart = part.array();
        partOffset = 0;
        return true;
    }

    /**
     * Each packet is the request opcode, 0xF0, the part's total length, then up to 17 payload
     * bytes. A 40-byte part goes out as chunks of 17, 17 and 6, in packets of 20, 20 and 9 bytes.
     * The length byte keeps only the low eight bits.
     */
    protected void writeNextChunk(BluetoothGattCharacteristic writeChar) {
        int partLen = 17;
        int l = Math.min(partLen, currentPart.length - partOffset);

        int packetLen = 3 + l;
        byte[] packet = new byte[packetLen];
        packet[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue();
        packet[1] = (byte) 0xF0;
        packet[2] = (byte)currentPart.length;
        System.arraycopy(currentPart, partOffset, packet, 3, l);

        Logger.Printer.debug("BCBeaconRequestDataCommand", "total %d,offset %d,len %d,real len %d", currentPart.length, partOffset, l, packet.length);
        writeChar.setValue(packet);
        gatt.writeCharacteristic(writeChar);
        partOffset += packetLen - 3;
    }

    protected BCBeaconCommand.Callback descriptorCallback = new BCBeaconCommand.Callback() {
        @Override
        public void onResult(Object object2) {
            // A descriptor write means indications are on, so the first chunk of the current part
            // is sent.
            if (object2 instanceof BluetoothGattDescriptor) {
                Logger.Printer.debug("BCBeaconRequestDataCommand", "ondescriptorwrite called back");
                BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(writeCharUuid);
                writeNextChunk(writeChar);
                notifyReadProgress(25, "Sending");
            } else {
                BluetoothGattCharacteristic readChar = (BluetoothGattCharacteristic)object2;
                if (readChar == null) {
                    failWithMessage("BluetoothGattCharacteristic from callbackReadIndicatorCharacteristic is null");
                    return;
                }
                Logger.Printer.debug("BCBeaconRequestDataCommand", "callbackReadIndicatorCharacteristic is called with char uuid:%s", readChar.getUuid());
                if (readChar.getUuid().compareTo(indicatorCharUuid) == 0) {
                    Logger.Printer.debug("BCBeaconRequestDataCommand", "indicator read ");
                    byte[] value = readChar.getValue();
                    if (value == null || value.length == 0) {
                        return;
                    }

                    // The first byte gives the response length and up to 19 payload bytes follow;
                    // copies are clipped to the space left. A 45-byte response arrives as 19, 19
                    // and 7.
                    int total = value[0] & 0xFF;
                    if (receiveBuffer == null) {
                        receiveBuffer = new byte[total];
                        receivedLength = 0;
                    }
                    int partLen = Math.min(19, value.length - 1);
                    partLen = Math.max(0, Math.min(partLen, receiveBuffer.length - receivedLength));
                    System.arraycopy(value, 1, receiveBuffer, receivedLength, partLen);

                    receivedLength += partLen;
                    // Each part is worth 70 points, split between finished responses and the
                    // current one. With two parts, one done and 19 of 38 bytes in, the total is 25
                    // + int(35 + 17.5) = 77.
                    int progress = 25 + (int) (1.0f * responses.size() * 70 / partsToSend.size() + 1.0f * receivedLength * 70 / total / partsToSend.size());
                    notifyReadProgress(progress, "Sending");

                    // A complete response goes to the callback as a copy, is stored as a string in
                    // the platform charset, and the buffer is reset for the next response.
                    if (receivedLength >= total) {
                        String result = new String(receiveBuffer);
                        Logger.Printer.debug("BCBeaconRequestDataCommand", "%d of %d received. current part: %s", receivedLength, total, result);

                        if (getCallback() != null) {
                            byte[] responseBytes = new byte[receiveBuffer.length];
                            System.arraycopy(receiveBuffer, 0, responseBytes, 0, receiveBuffer.length);
                            ByteBuffer responseDataBuffer = ByteBuffer.wrap(responseBytes);
                            getCallback().onDidResponseData(Arrays.asList(responseDataBuffer));
                        }

                        receiveBuffer = null;
                        receivedLength = 0;
                        responses.add(result);

                        if (responses.size() == partsToSend.size()) {
                            Logger.Printer.debug("BCBeaconRequestDataCommand", "receive finished, responseDataArray.size: %d", responses.size());
                            disconnect();
                            beacon.needsToRediscoverPeripheral();
                            notifyReadProgress(100, "Finished");
                            finish();
                        } else {
                            // Loads the next part and sends its first chunk; later chunks follow
                            // on each write completion.
                            nextPart();
                            BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(writeCharUuid);
                            writeNextChunk(writeChar);
                        }
                    }
                } else if (readChar.getUuid().compareTo(writeCharUuid) == 0) {
                    // Write completions keep sending chunks until the part is fully written; after
                    // that the code waits for the response indications.
                    if (partOffset < currentPart.length) {
                        Logger.Printer.debug("BCBeaconRequestDataCommand", "%d of %d is sent, sending next part.", partOffset, currentPart.length);
                        writeNextChunk(readChar);
                    }
                } else {
                    Logger.Printer.debug("BCBeaconRequestDataCommand", "unknown uuid:%s", readChar.getUuid());
                }
            }
        }
    };

}
