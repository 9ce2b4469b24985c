/*
 * Stand-in for libhklib_protocal.so (the ECG maker's protocol library, which cannot be had):
 * the natives com.caltetro.jni.HKECGProtocalUtils declares. A byte-fed parser of the stand-in's
 * framing (hk_common.h), packet accessors, a write-through file storer and the start frame sent
 * to the device when a sender stream is set.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include "hk_common.h"

typedef struct { int type; int len; uint8_t *payload; } packet_t;
typedef struct { int fd; } storer_t;

/* one parser: fed only from the exchange service's read thread */
static int p_state, p_type, p_len, p_pos, p_sum;
static uint8_t p_buf[FRAME_MAX_LEN];
static jobject p_counter;
static jmethodID p_count_method;

#define H(p) ((jlong) (intptr_t) (p))
#define P(h, T) ((T *) (intptr_t) (h))

JNIEXPORT void JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1init_1parser(JNIEnv *env, jclass c, jobject counter) {
    p_state = 0;
    if (p_counter) (*env)->DeleteGlobalRef(env, p_counter);
    p_counter = counter ? (*env)->NewGlobalRef(env, counter) : NULL;
    if (counter) p_count_method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, counter), "addDataRecieveCount", "()V");
}

JNIEXPORT jlong JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1parse_1data(JNIEnv *env, jclass c, jbyte data) {
    int b = data & 0xFF;
    switch (p_state) {
    case 0: if (b == FRAME_SYNC1) p_state = 1; return -1;
    case 1: p_state = b == FRAME_SYNC2 ? 2 : (b == FRAME_SYNC1 ? 1 : 0); return -1;
    case 2: p_type = b; p_sum = b; p_state = 3; return -1;
    case 3: p_len = b; p_sum += b; p_state = 4; return -1;
    case 4:
        p_len |= b << 8; p_sum += b; p_pos = 0;
        p_state = p_len > FRAME_MAX_LEN ? 0 : (p_len ? 5 : 6);
        return -1;
    case 5:
        p_buf[p_pos++] = (uint8_t) b; p_sum += b;
        if (p_pos == p_len) p_state = 6;
        return -1;
    }
    /* checksum byte: a bad sum or a data frame of the wrong length is dropped */
    p_state = 0;
    if (((p_sum & 0xFF) != b) || (p_type == FRAME_DATA && p_len != DATA_PAYLOAD_LEN)) return -1;
    packet_t *p = malloc(sizeof(packet_t));
    p->type = p_type;
    p->len = p_len;
    p->payload = malloc(p_len ? p_len : 1);
    memcpy(p->payload, p_buf, p_len);
    if (p_type == FRAME_DATA && p_counter) (*env)->CallVoidMethod(env, p_counter, p_count_method);
    return H(p);
}

JNIEXPORT jint JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1get_1data_1type(JNIEnv *env, jclass c, jlong h) {
    return NO_HANDLE(h) ? 0 : P(h, packet_t)->type;
}

JNIEXPORT void JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1realse_1data_1obj(JNIEnv *env, jclass c, jlong h) {
    if (NO_HANDLE(h)) return;
    free(P(h, packet_t)->payload);
    free(P(h, packet_t));
}

static jbyteArray bytes_of(JNIEnv *env, jlong h, int from, int len) {
    packet_t *p = NO_HANDLE(h) ? NULL : P(h, packet_t);
    if (!p || p->type != FRAME_DATA) len = 0;
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (len) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) p->payload + from);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1get_1ecg_1data(JNIEnv *env, jclass c, jlong h) {
    return bytes_of(env, h, 2, 2 * SAMPLES_PER_PACKET);
}

JNIEXPORT jbyteArray JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1get_1baseline_1data(JNIEnv *env, jclass c, jlong h) {
    return bytes_of(env, h, 0, 2);
}

JNIEXPORT jlong JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1init_1file_1storer(JNIEnv *env, jclass c, jstring path) {
    if (!path) return -1;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(s, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    (*env)->ReleaseStringUTFChars(env, path, s);
    if (fd < 0) return -1;
    storer_t *st = malloc(sizeof(storer_t));
    st->fd = fd;
    return H(st);
}

JNIEXPORT void JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1write_1data_1to_1file_1storer(JNIEnv *env, jclass c, jlong s, jlong h) {
    if (NO_HANDLE(s) || NO_HANDLE(h)) return;
    storer_t *st = P(s, storer_t);
    packet_t *p = P(h, packet_t);
    /* written straight to the file, so an exit that never closes keeps what was written */
    if (st->fd >= 0 && p->type == FRAME_DATA && write(st->fd, p->payload + 2, 2 * SAMPLES_PER_PACKET) < 0) {
        close(st->fd);
        st->fd = -1;
    }
}

JNIEXPORT void JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1close_1storer_1file(JNIEnv *env, jclass c, jlong s) {
    if (NO_HANDLE(s) || P(s, storer_t)->fd < 0) return;
    close(P(s, storer_t)->fd);
    P(s, storer_t)->fd = -1;
}

JNIEXPORT void JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1release_1storer(JNIEnv *env, jclass c, jlong s) {
    if (NO_HANDLE(s)) return;
    Java_com_caltetro_jni_HKECGProtocalUtils__1close_1storer_1file(env, c, s);
    free(P(s, storer_t));
}

/* The app never writes to the device itself: the start frame goes out when the stream is set. */
JNIEXPORT void JNICALL Java_com_caltetro_jni_HKECGProtocalUtils__1setSender(JNIEnv *env, jclass c, jobject out) {
    static const jbyte start[] = { (jbyte) FRAME_SYNC1, (jbyte) FRAME_SYNC2, FRAME_START, 0, 0, FRAME_START };
    if (!out) return;
    jclass cls = (*env)->GetObjectClass(env, out);
    jbyteArray a = (*env)->NewByteArray(env, sizeof start);
    (*env)->SetByteArrayRegion(env, a, 0, sizeof start, start);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, cls, "write", "([B)V"), a);
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, cls, "flush", "()V"));
    /* a failed write leaves the device silent; the read loop then reports the lost link */
    (*env)->ExceptionClear(env);
}
