/*
 * Stand-in for the SDK's native library libvaltenor_sdk, which is not in the repo. It has exactly
 * the native methods that ValteNorSDKService and SecurityUtils declare, so that the Java code runs.
 * It is no cipher and knows no vendor advertisement type: nativeMagic decodes only the public iBeacon
 * manufacturer layout; encrypt, decrypt, transform and converter hand back the bytes they get;
 * compositor packs its arguments as bytes in order; start and stop running do nothing.
 */
#include <jni.h>
#include <stdio.h>

static void put(JNIEnv *env, jobject map, jmethodID putId, const char *key, const char *value) {
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->NewStringUTF(env, value);
    (*env)->CallObjectMethod(env, map, putId, k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

/* Scan record AD structures are [length][type][data]; an iBeacon is type 0xFF with the data
 * 4C 00 02 15 <16-byte proximity UUID> <major> <minor> <measured power>. */
JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeMagic(
        JNIEnv *env, jclass cls, jobject record, jobject regionIds) {
    if (record == NULL) {
        return NULL;
    }
    jsize size = (*env)->GetArrayLength(env, (jbyteArray) record);
    jbyte *raw = (*env)->GetByteArrayElements(env, (jbyteArray) record, NULL);
    const unsigned char *b = (const unsigned char *) raw;
    jobject map = NULL;
    for (jsize i = 0; i + 1 < size && b[i] != 0; i += b[i] + 1) {
        const unsigned char *d = b + i + 2;
        if (b[i] < 26 || i + 1 + b[i] > size || b[i + 1] != 0xFF
                || d[0] != 0x4C || d[1] != 0x00 || d[2] != 0x02 || d[3] != 0x15) {
            continue;
        }
        char uuid[37], number[12];
        const unsigned char *u = d + 4;
        snprintf(uuid, sizeof uuid,
                 "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                 u[0], u[1], u[2], u[3], u[4], u[5], u[6], u[7], u[8], u[9], u[10], u[11], u[12],
                 u[13], u[14], u[15]);
        jclass hashMap = (*env)->FindClass(env, "java/util/HashMap");
        jmethodID putId = (*env)->GetMethodID(env, hashMap, "put",
                "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        map = (*env)->NewObject(env, hashMap, (*env)->GetMethodID(env, hashMap, "<init>", "()V"));
        put(env, map, putId, "BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY");
        put(env, map, putId, "BC_AD_DATA_PROXIMITY_UUID_STRING_KEY", uuid);
        snprintf(number, sizeof number, "%d", (d[20] << 8) | d[21]);
        put(env, map, putId, "BC_AD_DATA_MAJOR_KEY", number);
        snprintf(number, sizeof number, "%d", (d[22] << 8) | d[23]);
        put(env, map, putId, "BC_AD_DATA_MINOR_KEY", number);
        snprintf(number, sizeof number, "%d", (signed char) d[24]);
        put(env, map, putId, "BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY", number);
        break;
    }
    (*env)->ReleaseByteArrayElements(env, (jbyteArray) record, raw, JNI_ABORT);
    return map;
}

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStartRunning(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStopRunning(JNIEnv *env, jobject self) {
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeEncrypt(JNIEnv *env, jclass cls, jbyteArray data) {
    return data;
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeDecrypt(JNIEnv *env, jclass cls, jbyteArray data) {
    return data;
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeTransform(
        JNIEnv *env, jclass cls, jbyteArray input, jbyteArray key, jbyteArray type) {
    return input;
}

JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeConverter(
        JNIEnv *env, jclass cls, jobject object1, jobject object2) {
    return object1;
}

/* Bytes stay one byte; ints are written as four bytes, most significant first. */
JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeCompositor(
        JNIEnv *env, jclass cls, jbyte type, jint major, jbyte majorType, jbyte minor, jint txPower,
        jint serviceUUIDLength, jint serviceUUIDLengthType, jint manufacturerIDLength) {
    jint ints[] = {major, txPower, serviceUUIDLength, serviceUUIDLengthType, manufacturerIDLength};
    jbyte out[23];
    int n = 0;
    out[n++] = type;
    for (int i = 0; i < 5; i++) {
        if (i == 1) {
            out[n++] = majorType;
            out[n++] = minor;
        }
        for (int shift = 24; shift >= 0; shift -= 8) {
            out[n++] = (jbyte) (ints[i] >> shift);
        }
    }
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, out);
    return result;
}
