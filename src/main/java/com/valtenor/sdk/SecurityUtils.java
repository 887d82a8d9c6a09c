/*
 * Wraps native encrypt and decrypt routines in Base64 string helpers and adds hex and digest
 * helpers. Blank input, a null native result or a digest exception all yield null rather than an
 * error. The native library is loaded when the class initializes, before any native method can
 * run.
 */
package com.valtenor.sdk;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

class SecurityUtils {

    private static Charset charset = Charset.forName("UTF-8");

    public static String encryptString(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // getBytes uses the platform default charset, unlike sha256Hex, which uses UTF-8;
        // decryptString rebuilds the string with the same default.
        byte[] clearText = value.getBytes();
        byte[] cipherText = nativeEncrypt(clearText);
        if (cipherText == null) {
            return null;
        }

        // Base64.DEFAULT inserts line breaks into long output; the decode in decryptString accepts
        // them.
        return Base64.encodeToString(cipherText, Base64.DEFAULT);
    }

    public static String decryptString(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        byte[] clearText = nativeDecrypt(Base64.decode(value, Base64.DEFAULT));
        if (clearText != null) {
            return new String(clearText);
        }
        return null;
    }

    static {
        // The native methods need the library, which may be used here before
        // ValteNorSDKService has loaded it.
        System.loadLibrary("valtenor_sdk");
    }

    private static native byte[] nativeEncrypt(byte[] data);

    private static native byte[] nativeDecrypt(byte[] data);

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] byteData) {
        if (byteData == null || byteData.length <= 0) return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            int currentByte = byteData[i];
            // Masking keeps sign extension out of the index: byte 0xFF becomes int -1, -1 & 0xf0
            // is 0xF0, which shifts to 15, so the pair prints FF.
            sb.append(HEX_DIGITS[(currentByte & 0xf0) >> 4]).append(HEX_DIGITS[currentByte & 0x0f]);
        }

        // An empty array has already returned null above, so this yields the built string.
        return sb.length() > 0 ? sb.toString() : null;
    }

    public static String sha256Hex(String stringToHash) {
        if (stringToHash == null) return null;
        try {
            byte[] bytes = stringToHash.getBytes(charset);
            // The 32 digest bytes become 64 upper-case hex characters; any exception yields null.
            return toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception ex) {
        }

        return null;
    }
    public static String sha1Base64(byte[] byteArray){
        if(byteArray == null){
            return null;
        }

        try {

            byte[] sha1Data = MessageDigest.getInstance("SHA-1").digest(byteArray);
            // NO_WRAP keeps the 20-byte digest on one line as 28 Base64 characters.
            return Base64.encodeToString(sha1Data,Base64.NO_WRAP);
        }catch (Exception ex){
        }
        return null;
    }

    public static native byte[] nativeTransform(byte[] input, byte[] key, byte[] type);

    public static native Object nativeCompositor(byte type, int major, byte majorType, byte minor, int txPower, int serviceUUIDLength, int serviceUUIDLengthType, int manufacturerIDLength);

    public static native Object nativeConverter(Object object1, Object object2);
}
