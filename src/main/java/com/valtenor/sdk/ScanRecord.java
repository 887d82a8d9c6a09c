/*
 * Parses the raw bytes of one Bluetooth LE advertisement into its local name, service UUIDs,
 * service data, transmit power and manufacturer data. The constructor copies the bytes and parses
 * them at once, filling the collections it has just created. Getters then read the parsed results,
 * falling back to the caller's name when the advertised one is blank.
 */
package com.valtenor.sdk;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ScanRecord {

    private UUID scanId;

    private String bluetoothAddress;

    private String localName;

    private String fallbackName;

    private Date timestamp;

    private int rssi;

    private Map<ParcelUuid, byte[]> serviceData;

    private List<ParcelUuid> serviceUuids;

    /**
     * Stays at Integer.MIN_VALUE unless a transmit power entry of type 0x0A was parsed.
     */
    private int txPowerLevel = Integer.MIN_VALUE;

    private byte[] rawBytes;

    private List<byte[]> manufacturerData;

    public UUID getScanId() {
        return scanId;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getBytes() {
        return rawBytes;
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    public String getName() {
        if (StringUtils.isBlank(localName)) {
            return fallbackName;
        }
        return localName;
    }

    public byte[] getManufacturerData() {
        // Only the first manufacturer data entry is returned; later ones are kept but not exposed
        // here.
        if (manufacturerData != null && manufacturerData.size() > 0) {
            return manufacturerData.get(0);
        }
        return null;
    }

    public ScanRecord(UUID scanId, Date timestamp, String fallbackName, String bluetoothAddress, int rssi, byte[] scanRecord) {
        this.scanId = scanId;
        this.timestamp = timestamp;
        this.fallbackName = fallbackName;
        this.bluetoothAddress = bluetoothAddress;
        this.rssi = rssi;
        this.rawBytes = scanRecord.clone();
        serviceData = new HashMap<>();
        serviceUuids = new ArrayList<>();
        manufacturerData = new ArrayList<>();
        parse();
    }

    public void parse() {
        if (rawBytes == null) {
            return;
        }

        // walks the advertising data structures: length byte, type byte, then the data
        int index = 0;
        try {
            // Each structure is one length byte counting the type byte plus data, then one type
            // byte, then the data. For 02 01 06 the length is 2, the type is 0x01 with one data
            // byte, and index moves from 0 to 3.
            while (index < rawBytes.length) {
                int length = rawBytes[index++] & 0xFF;
                // Zero length ends parsing, since advertisement buffers are padded with zero bytes
                // after the last structure.
                if (length == 0) {
                    break;
                }

                length -= 1;
                int type = rawBytes[index++] & 0xFF;

                // Type codes follow the Bluetooth assigned numbers. 0x02 to 0x07 are 16, 32 and
                // 128 bit UUID lists, 0x08 and 0x09 are names, 0x16 is service data.
                switch (type) {
                    case 0x01:
                        byte flagsByte = rawBytes[index];
                        break;
                    case 0x02:
                    case 0x03:
                        parseUuids(rawBytes, index, length, 2, serviceUuids);
                        break;
                    case 0x04:
                    case 0x05:
                        parseUuids(rawBytes, index, length, 4, serviceUuids);
                        break;
                    case 0x06:
                    case 0x07:
                        parseUuids(rawBytes, index, length, 16, serviceUuids);
                        break;
                    case 0x08:
                    case 0x09:
                        // a 15 byte local name starting with 'BC' is cut to its first 9 bytes
                        int nameLength = length;
                        if ((length == 15) && (rawBytes[index] == 'B') && (rawBytes[index + 1] == 'C')) {
                            nameLength = 9;
                        }
                        localName = new String(copyBytes(rawBytes, index, nameLength));
                        break;
                    case 0x0A:
                        // The signed byte is kept as is, so 0xC5 gives -59 dBm.
                        txPowerLevel = rawBytes[index];
                        break;
                    case 0x16:
                        // The first two data bytes are the 16 bit service UUID and the rest is its
                        // data. With length 5 that gives a 2 byte UUID and 3 data bytes. A
                        // repeated UUID overwrites the earlier entry.
                        ParcelUuid serviceDataUuid = BaseScanner.parcelUuidFromBytes(copyBytes(rawBytes, index, 2));
                        byte[] serviceDataArray = copyBytes(rawBytes, index + 2, length - 2);
                        serviceData.put(serviceDataUuid, serviceDataArray);
                        break;
                    case 0xFF: //Manufacturer specific data
                        byte[] bytes = copyBytes(rawBytes, index, length);
                        manufacturerData.add(bytes);
                        break;
                    default:
                        break;
                }

                index += length;
            }

            if (serviceUuids.isEmpty()) {
                // An advertisement with no service UUIDs leaves this list null rather than empty.
                serviceUuids = null;
            }
        } catch (Exception e) {
            // A truncated structure runs an index past the array and throws; fields parsed before
            // that point are kept.
            Logger.Printer.error("BCScanRecord", "unable to parse scan record: %s", Arrays.toString(rawBytes));
        }
    }

    @Override
    public String toString() {
        return String.format("%s, %s, %d, %s",
                getName(), getBluetoothAddress(), getRssi(), HexUtils.toHexString(getBytes()));
    }

    private int parseUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
        // Splits the data into consecutive UUIDs of uuidLength bytes, so 4 bytes with uuidLength 2
        // yield two 16 bit UUIDs.
        while (dataLength > 0) {
            byte[] uuidBytes = copyBytes(scanRecord, currentPos, uuidLength);
            serviceUuids.add(BaseScanner.parcelUuidFromBytes(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    /**
     * Copies a range of bytes into a new array.
     */
    private byte[] copyBytes(byte[] bytes, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        return copy;
    }
}
