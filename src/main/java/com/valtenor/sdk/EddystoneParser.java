/*
 * Turns the service data of a BLE advertisement into a string map that describes an Eddystone
 * frame. parse looks up the bytes stored under the Eddystone service UUID and reads the first byte
 * to pick a frame type. It then passes the bytes to a fill method, which checks the length and
 * copies fields into a small frame object, and to a data method, which turns that frame into keyed
 * strings. A lookup miss, an unknown type or a rejected frame makes parse return null. The URL
 * path expands scheme and suffix codes through two lookup tables, and the UID path reports only
 * the namespace and the transmit power.
 */
package com.valtenor.sdk;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses Eddystone packets.
 */
class EddystoneParser {
    private static String SERVICE_UUID_STRING = "0000FEAA-0000-1000-8000-00805F9B34FB";
    /**
     * Key for the service data lookup in parse. A map whose Eddystone entry is stored under a key
     * that does not equal this value yields null data, and so a null result.
     */
    private static ParcelUuid SERVICE_UUID = BaseScanner.parcelUuidFromBytes(new byte[]{(byte) 0xAA, (byte) 0xFE});

    /**
     * Scheme codes from the third byte of a URL frame. The byte is widened to int for the lookup,
     * and a code with no entry adds no prefix.
     */
    private static final SparseArray<String> URL_PREFIXES = new SparseArray<String>() {
        {
            put(0x00, "http://www.");
            put(0x01, "https://www.");
            put(0x02, "http://");
            put(0x03, "https://");
            put(0x04, "urn:uuid:");
        }
    };

    /**
     * Byte values inside the encoded URL that expand to domain endings. Codes 0x00 to 0x06 end
     * with a slash and 0x07 to 0x0d do not; any other byte is copied as a single character.
     */
    private static final SparseArray<String> URL_SUFFIXES = new SparseArray<String>() {
        {
            put(0x00, ".com/");
            put(0x01, ".org/");
            put(0x02, ".edu/");
            put(0x03, ".net/");
            put(0x04, ".info/");
            put(0x05, ".biz/");
            put(0x06, ".gov/");
            put(0x07, ".com");
            put(0x08, ".org");
            put(0x09, ".edu");
            put(0x0a, ".net");
            put(0x0b, ".info");
            put(0x0c, ".biz");
            put(0x0d, ".gov");
        }
    };

    /**
     * Parses the eddystone data from the given service data.
     *
     * @param serviceData map of service data.
     * @return data from the advertisement.
     */
    static Map<String, String> parse(Map<ParcelUuid, byte[]> serviceData) {
        // A missing entry gives null, which frameType turns into UNKNOWN and so into a null
        // result.
        byte[] data = serviceData.get(SERVICE_UUID);

        FrameType frameType = frameType(data);
        if (frameType == FrameType.TELEMETRY) {
            return parseTelemetry(data);
        } else if (frameType == FrameType.UID) {
            return parseUid(data);
        } else if (frameType == FrameType.URL) {
            return parseUrl(data);
        } else {
            return null;
        }
    }

    /**
     * Attempts to find the frame type from a byte array.
     *
     * @param serviceData array of bytes.
     * @return the frame type if it was able to be found otherwise {@link FrameType#UNKNOWN}.
     */
    private static FrameType frameType(byte[] serviceData) {
        // At least two bytes are needed for the type byte and the transmit power byte. This check
        // lets the fill methods read data[0] and data[1] without a minimum length check of their
        // own.
        if (serviceData == null || serviceData.length <= 1) {
            return FrameType.UNKNOWN;
        }

        // Compared as a signed byte against the codes 0x00, 0x10 and 0x20. Any other first byte,
        // including 0xff, yields UNKNOWN.
        byte typeCode = serviceData[0];
        if (typeCode == FrameType.UID.getCode()) {
            return FrameType.UID;
        } else if (typeCode == FrameType.TELEMETRY.getCode()) {
            return FrameType.TELEMETRY;
        } else if (typeCode == FrameType.URL.getCode()) {
            return FrameType.URL;
        }

        return FrameType.UNKNOWN;
    }

    private static Map<String, String> parseTelemetry(byte[] data) {
        TelemetryFrame frame = new TelemetryFrame();
        if (fillTelemetry(frame, data)) {
            return telemetryData(frame);
        } else {
            return null;
        }
    }

    private static Map<String, String> parseUid(byte[] data) {
        UidFrame frame = new UidFrame();
        if (fillUid(frame, data)) {
            return uidData(frame);
        } else {
            return null;
        }
    }

    private static Map<String, String> parseUrl(byte[] data) {
        UrlFrame frame = new UrlFrame();
        if (fillUrl(frame, data)) {
            return urlData(frame);
        } else {
            return null;
        }
    }

    /**
     * Fills the given eddystone telemetry frame with the data in the data array.
     *
     * @param frame destination frame for data.
     * @param data  source data.
     * @return always false, so telemetry frames are not reported.
     */
    private static boolean fillTelemetry(TelemetryFrame frame, byte[] data) {
        // Two header bytes plus field bytes of 2 + 2 + 4 + 4 make exactly 14, and any other length
        // is rejected.
        if (data == null || data.length != 14) {
            return false;
        }

        if (data[0] != FrameType.TELEMETRY.getCode()) {
            return false;
        }

        // Fields are copied back to back, with each array's length advancing the offset, so the
        // array sizes in TelemetryFrame define the byte layout.
        frame.frameType = data[0];
        frame.txPower = (char) data[1];
        int length = frame.batteryLevel.length;
        int offset = 2;
        System.arraycopy(data, offset, frame.batteryLevel, 0, length);
        offset += length;

        length = frame.temperature.length;
        System.arraycopy(data, offset, frame.temperature, 0, length);
        offset += length;

        length = frame.advertisementCount.length;
        System.arraycopy(data, offset, frame.advertisementCount, 0, length);
        offset += length;

        length = frame.uptime.length;
        System.arraycopy(data, offset, frame.uptime, 0, length);

        return false;
    }

    /**
     * Fills the given eddystone uid frame with the data in the data array.
     *
     * @param frame destination frame for data.
     * @param data  source data.
     * @return true if the frame was filled correctly.
     */
    private static boolean fillUid(UidFrame frame, byte[] data) {
        if (data == null || frame == null) {
            return false;
        }

        if (data[0] != FrameType.UID.getCode()) {
            return false;
        }

        // Accepts 20 bytes, or 18 (20 minus the 2-byte instanceId length), so frames with and
        // without the two trailing bytes both pass.
        if (data.length != 20 && data.length != 20 - frame.instanceId.length) {
            return false;
        }

        frame.frameType = data[0];
        // A negative byte becomes a char: 0xEE becomes 0xFFEE, and uidData's cast back to byte
        // recovers -18.
        frame.txPower = (char) data[1];
        // Only the 16-byte namespace after the two header bytes is copied, and instanceId is left
        // as allocated.
        int length = frame.namespaceId.length;
        int offset = 2;
        System.arraycopy(data, offset, frame.namespaceId, 0, length);

        return true;
    }

    /**
     * Fills the given eddystone data class with the data in the data array.
     *
     * @param frame destination frame for data.
     * @param data  source data.
     * @return true if the frame was filled correctly.
     */
    private static boolean fillUrl(UrlFrame frame, byte[] data) {
        if (data == null || frame == null) {
            return false;
        }

        if (data[0] != FrameType.URL.getCode()) {
            return false;
        }

        // Counts the bytes after the frame type, transmit power and scheme code. parse guarantees
        // at least two bytes, so a 2-byte frame gives -1 and is rejected, while a 3-byte frame is
        // an empty URL.
        int dataLength = data.length - 3;
        if (dataLength < 0) {
            return false;
        }

        frame.frameType = data[0];
        frame.txPower = (char) data[1];
        frame.schemeCode = data[2];

        // For an empty URL, encodedUrl stays null and encodedLength stays 0. urlData's loop then
        // never reads the array, and the result is just the prefix.
        if (dataLength > 0) {
            frame.encodedUrl = new byte[dataLength];
            frame.encodedLength = (byte) dataLength;
            System.arraycopy(data, 3, frame.encodedUrl, 0, dataLength);
        }

        return true;
    }

    private static Map<String, String> telemetryData(TelemetryFrame frame) {
        // Fixed point with 8 fractional bits: the bytes 0x14 and 0x40 give 20 + 64/256 = 20.25.
        float temp = (float) frame.temperature[0] + ((float) frame.temperature[1] / 256f);

        // Big-endian 16-bit value: the bytes 0x0B and 0x54 give 2816 | 84 = 2900.
        int batteryLevel = frame.batteryLevel[0] << 8 | frame.batteryLevel[1];

        // The shifts are done in int before the result is widened to long.
        long uptime =
                frame.uptime[0] << 24 | frame.uptime[1] << 16 | frame.uptime[2] << 8 | frame.uptime[3];

        long adCount = frame.advertisementCount[0] << 24
                | frame.advertisementCount[1] << 16
                | frame.advertisementCount[2] << 8
                | frame.advertisementCount[3];

        Map<String, String> adData = new HashMap<>();
        adData.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY");
        adData.put("BC_AD_DATA_TEMP_KEY", String.valueOf(temp));
        adData.put("BC_AD_DATA_BATTERY_LEVEL_KEY", String.valueOf(batteryLevel));
        adData.put("BC_AD_DATA_AD_COUNT_KEY", String.valueOf(adCount));
        adData.put("BC_AD_DATA_UPTIME_KEY", String.valueOf(uptime));
        return adData;
    }

    private static Map<String, String> uidData(UidFrame frame) {
        String namespaceId = HexUtils.toHexString(frame.namespaceId, false);

        Map<String, String> adData = new HashMap<>();
        adData.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY");
        adData.put("BC_AD_DATA_TX_POWER_LEVEL_KEY", String.valueOf((byte) frame.txPower));
        adData.put("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY", namespaceId);
        return adData;
    }

    private static Map<String, String> urlData(UrlFrame frame) {
        byte schemeCode = frame.schemeCode;
        // Codes 0x00 to 0x04 give a prefix, and any other scheme code leaves the string without
        // one.
        String prefix = URL_PREFIXES.get(schemeCode);

        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }

        for (int i = 0; i < frame.encodedLength; i++) {
            byte b = frame.encodedUrl[i];
            String suffix = URL_SUFFIXES.get(b);
            if (suffix != null) {
                sb.append(suffix);
            } else {
                sb.append((char) b);
            }
        }

        Map<String, String> adData = new HashMap<>();
        adData.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY");
        adData.put("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY", sb.toString());
        adData.put("BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY", String.valueOf(schemeCode));
        return adData;
    }

    /**
     * Represents different Eddystone frame types.
     */
    enum FrameType {
        /**
         * Each code is matched against the first byte of the service data.
         */
        UNKNOWN((byte) 0xff), UID((byte) 0x00), URL((byte) 0x10), TELEMETRY((byte) 0x20);

        private byte code;

        FrameType(byte value) {
            this.code = value;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * The array sizes here fix how many bytes fillUid copies and which frame lengths it accepts.
     */
    static class UidFrame {
        byte frameType;
        char txPower;
        byte[] namespaceId;
        byte[] instanceId;

        UidFrame() {
            namespaceId = new byte[16];
            instanceId = new byte[2];
        }
    }

    /**
     * fillUrl sets encodedUrl and encodedLength together, and only when the URL is not empty.
     */
    static class UrlFrame {
        byte frameType;
        char txPower;
        byte schemeCode;
        byte[] encodedUrl;
        byte encodedLength;
    }

    /**
     * The four arrays total 12 bytes, which with the two header bytes gives the 14-byte length
     * fillTelemetry requires.
     */
    static class TelemetryFrame {
        byte frameType;
        char txPower;
        byte[] batteryLevel;
        byte[] temperature;
        byte[] advertisementCount;
        byte[] uptime;

        TelemetryFrame() {
            this.batteryLevel = new byte[2];
            this.temperature = new byte[2];
            this.advertisementCount = new byte[4];
            this.uptime = new byte[4];
        }
    }
}
