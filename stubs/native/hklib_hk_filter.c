/*
 * Stand-in for libhklib_hk_filter.so (the ECG maker's filter and analysis library, which cannot be
 * had): the natives com.caltetro.jni.HKFilterUtils declares, doing the plainest real work. Samples
 * are u16 ADC steps of MV_PER_LSB at SAMPLE_RATE (hk_common.h); every output is in millivolts
 * around 0. Filter flags: 2 baseline-wander removal, 4 mains suppression, 8 smoothing (1 or 0: none).
 * Beats are found on the slope |x[n] - x[n-4]| against half its decaying maximum, with a 300 ms
 * refractory period. The arrhythmia analyser needs no weights file.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/stat.h>
#include "hk_common.h"

#define H(p) ((jlong) (intptr_t) (p))
#define P(h, T) ((T *) (intptr_t) (h))
#define FN(name) JNICALL Java_com_caltetro_jni_HKFilterUtils__1##name

#define REFRACTORY (SAMPLE_RATE * 300 / 1000)
#define MIN_SLOPE (0.1 / MV_PER_LSB)              /* 0.1 mV over 4 samples */
#define ENV_DECAY (1.0 - 1.0 / (2 * SAMPLE_RATE))  /* the slope maximum fades over about 2 s */
#define NOISE_LSB (5.0 / MV_PER_LSB)               /* more than 5 mV peak to peak in a packet */
#define NO_BEAT_SAMPLES (5 * SAMPLE_RATE)
#define FILE_CONTEXT SAMPLE_RATE                    /* samples read on each side of a file window */

typedef struct { int n; uint16_t *raw; double *disposed; } ecgdata_t;
typedef struct { int flags; } disposer_t;
typedef struct { int fd; int flags; pthread_mutex_t lock; } reader_t;
typedef struct { long long n; double mean, env, hist[4]; long long last_beat; } detector_t;
typedef struct {
    jobject listener;
    jmethodID on_hr, on_beat, on_no_hr, on_status;
    int interval, status, warned, min, max, count;
    long long beats, sum;
    detector_t det;
} hrcalc_t;

/* ---------- beats ---------- */

/* Feeds one sample; returns -1 (no beat), 0 (first beat) or the RR interval in samples. */
static long long detect(detector_t *d, int raw) {
    if (d->n == 0) { d->mean = raw; d->last_beat = -1; }
    d->mean += (raw - d->mean) / SAMPLE_RATE;
    double x = raw - d->mean;
    double y = d->n >= 4 ? fabs(x - d->hist[d->n & 3]) : 0;
    d->hist[d->n & 3] = x;
    d->env = fmax(d->env * ENV_DECAY, y);
    long long rr = -1, n = d->n++;
    if (y > MIN_SLOPE && y > 0.5 * d->env && (d->last_beat < 0 || n - d->last_beat > REFRACTORY)) {
        rr = d->last_beat < 0 ? 0 : n - d->last_beat;
        d->last_beat = n;
    }
    return rr;
}

static int bpm(long long rr) { return (int) lround(60.0 * SAMPLE_RATE / rr); }
static int ms(long long rr) { return (int) (rr * 1000 / SAMPLE_RATE); }

/* 2 lead off (flat or at a rail), 1 too much interference, 0 normal */
static int packet_status(const uint16_t *raw, int n) {
    int lo = 0xFFFF, hi = 0;
    for (int i = 0; i < n; i++) { if (raw[i] < lo) lo = raw[i]; if (raw[i] > hi) hi = raw[i]; }
    if (n == 0 || lo == hi || lo == 0 || hi == 0xFFFF) return 2;
    return hi - lo > NOISE_LSB ? 1 : 0;
}

/* ---------- filtering ---------- */

static double window_mean(const double *ps, int n, int i, int w) {
    int a = i - w / 2, b = a + w;
    if (a < 0) a = 0;
    if (b > n) b = n;
    return (ps[b] - ps[a]) / (b - a);
}

static void moving(double *x, double *ps, int n, int w, int subtract) {
    ps[0] = 0;
    for (int i = 0; i < n; i++) ps[i + 1] = ps[i] + x[i];
    for (int i = 0; i < n; i++) x[i] = subtract ? x[i] - window_mean(ps, n, i, w) : window_mean(ps, n, i, w);
}

/* raw ADC steps to mV: minus base (or a 1-s moving mean when base < 0), then the flagged stages */
static void filter_run(const uint16_t *raw, int n, int base, int flags, double *x) {
    double *ps = malloc((n + 1) * sizeof(double));
    for (int i = 0; i < n; i++) x[i] = raw[i];
    if (base >= 0) for (int i = 0; i < n; i++) x[i] -= base;
    else moving(x, ps, n, SAMPLE_RATE, 1);
    for (int i = 0; i < n; i++) x[i] *= MV_PER_LSB;
    if (flags & 2) moving(x, ps, n, SAMPLE_RATE / 2, 1);
    if (flags & 4) moving(x, ps, n, 10, 0);
    if (flags & 8) moving(x, ps, n, 5, 0);
    free(ps);
}

static jdoubleArray doubles(JNIEnv *env, const double *v, int n) {
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    if (n) (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
    return a;
}

static ecgdata_t *new_data(int n) {
    ecgdata_t *d = calloc(1, sizeof(ecgdata_t));
    d->n = n;
    d->raw = malloc((n ? n : 1) * sizeof(uint16_t));
    return d;
}

/* ---------- 0. baseline ---------- */

JNIEXPORT jint FN(caculate_1baseline_1value)(JNIEnv *env, jclass c, jbyte lsb, jbyte msb) {
    return (lsb & 0xFF) | ((msb & 0xFF) << 8);
}

/* ---------- 1. arrhythmia analysis ---------- */

JNIEXPORT jlong FN(alloc_1ar_1analyser)(JNIEnv *env, jclass c, jstring path) {
    return H(calloc(1, sizeof(int)));
}

static int cmp_ll(const void *a, const void *b) {
    long long x = *(const long long *) a, y = *(const long long *) b;
    return x < y ? -1 : x > y;
}

JNIEXPORT jint FN(get_1analyser_1result)(JNIEnv *env, jclass c, jlong an, jlong h) {
    if (NO_HANDLE(an) || NO_HANDLE(h)) return 2;
    ecgdata_t *d = P(h, ecgdata_t);
    int blocks = 0, noisy = 0, count = 0;
    for (int i = 0; i + SAMPLES_PER_PACKET <= d->n; i += SAMPLES_PER_PACKET, blocks++)
        noisy += packet_status(d->raw + i, SAMPLES_PER_PACKET) == 1;
    if (blocks && noisy * 4 > blocks) return 0x1;
    long long *rr = malloc((d->n / REFRACTORY + 1) * sizeof(long long));
    detector_t det = { 0 };
    for (int i = 0; i < d->n; i++) {
        long long r = detect(&det, d->raw[i]);
        if (r > 0) rr[count++] = r;
    }
    if (count < 1) { free(rr); return 2; }   /* fewer than two beats */
    long long *sorted = malloc(count * sizeof(long long));
    memcpy(sorted, rr, count * sizeof(long long));
    qsort(sorted, count, sizeof(long long), cmp_ll);
    double median = sorted[count / 2], mean = 0, var = 0;
    free(sorted);
    int hr = bpm((long long) median), result;
    result = hr > 120 ? 0x20 : hr > 100 ? 0x80 : hr >= 60 ? 0x400 : hr >= 50 ? 0x200 : 0x40;
    int run = 0, longest = 0, premature = 0;
    for (int i = 0; i < count; i++) {
        run = rr[i] < SAMPLE_RATE * 4 / 10 ? run + 1 : 0;
        if (run > longest) longest = run;
        if (rr[i] < 0.8 * median) premature = 1;
        mean += rr[i];
    }
    mean /= count;
    for (int i = 0; i < count; i++) var += (rr[i] - mean) * (rr[i] - mean);
    free(rr);
    if (longest >= 3 && median >= SAMPLE_RATE / 2) result |= 0x4;
    else if (premature) result |= 0x8;
    else if (sqrt(var / count) / mean > 0.15) result |= 0x10;
    return result;
}

JNIEXPORT void FN(release_1ar_1analyser)(JNIEnv *env, jclass c, jlong an) {
    if (!NO_HANDLE(an)) free(P(an, int));
}

/* ---------- 2. heart rate ---------- */

JNIEXPORT jlong FN(alloc_1heart_1rate_1caculator)(JNIEnv *env, jclass c, jobject listener, jint interval) {
    hrcalc_t *h = calloc(1, sizeof(hrcalc_t));
    jclass cls = (*env)->GetObjectClass(env, listener);
    h->listener = (*env)->NewGlobalRef(env, listener);
    h->on_hr = (*env)->GetMethodID(env, cls, "onGetHeartRate", "(II)V");
    h->on_beat = (*env)->GetMethodID(env, cls, "onCheckBeat", "(I)V");
    h->on_no_hr = (*env)->GetMethodID(env, cls, "onNoHeartRateWarning", "()V");
    h->on_status = (*env)->GetMethodID(env, cls, "onCaculatorStatusChange", "(I)V");
    h->interval = interval;
    h->min = h->max = -1;
    return H(h);
}

JNIEXPORT void FN(caculate_1heart_1rate)(JNIEnv *env, jclass c, jlong ch, jlong dh) {
    if (NO_HANDLE(ch) || NO_HANDLE(dh)) return;
    hrcalc_t *h = P(ch, hrcalc_t);
    ecgdata_t *d = P(dh, ecgdata_t);
    int status = packet_status(d->raw, d->n);
    if (status != h->status) {
        h->status = status;
        (*env)->CallVoidMethod(env, h->listener, h->on_status, status);
        if ((*env)->ExceptionCheck(env)) return;
    }
    for (int i = 0; i < d->n; i++) {
        long long rr = detect(&h->det, d->raw[i]);
        if (rr < 0) {
            long long since = h->det.n - 1 - (h->det.last_beat < 0 ? 0 : h->det.last_beat);
            if (since >= NO_BEAT_SAMPLES && !h->warned) {
                h->warned = 1;
                (*env)->CallVoidMethod(env, h->listener, h->on_no_hr);
            }
        } else {
            int report = h->interval <= 0 || ++h->beats % h->interval == 0, hr = rr ? bpm(rr) : 0;
            h->warned = 0;
            if (report) (*env)->CallVoidMethod(env, h->listener, h->on_beat, ms(rr));
            if (hr >= 30 && hr <= 250) {
                if (h->count == 0 || hr < h->min) h->min = hr;
                if (hr > h->max) h->max = hr;
                h->sum += hr;
                h->count++;
                if (report && !(*env)->ExceptionCheck(env))
                    (*env)->CallVoidMethod(env, h->listener, h->on_hr, ms(rr), hr);
            }
        }
        if ((*env)->ExceptionCheck(env)) return;
    }
}

JNIEXPORT jint FN(get_1avg_1heart_1rate)(JNIEnv *env, jclass c, jlong ch) {
    return NO_HANDLE(ch) || !P(ch, hrcalc_t)->count ? -1 : (jint) lround((double) P(ch, hrcalc_t)->sum / P(ch, hrcalc_t)->count);
}

JNIEXPORT jint FN(get_1max_1heart_1rate)(JNIEnv *env, jclass c, jlong ch) {
    return NO_HANDLE(ch) ? -1 : P(ch, hrcalc_t)->max;
}

JNIEXPORT jint FN(get_1min_1heart_1rate)(JNIEnv *env, jclass c, jlong ch) {
    return NO_HANDLE(ch) ? -1 : P(ch, hrcalc_t)->min;
}

JNIEXPORT void FN(release_1heart_1rate_1caculator)(JNIEnv *env, jclass c, jlong ch) {
    if (NO_HANDLE(ch)) return;
    (*env)->DeleteGlobalRef(env, P(ch, hrcalc_t)->listener);
    free(P(ch, hrcalc_t));
}

/* ---------- 3. ECG data ---------- */

JNIEXPORT jlong FN(alloc_1ecg_1data)(JNIEnv *env, jclass c, jbyteArray bytes) {
    int len = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    ecgdata_t *d = new_data(len / 2);
    jbyte *b = len ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    for (int i = 0; i < d->n; i++) d->raw[i] = hk_u16((const uint8_t *) b + 2 * i);
    if (b) (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return H(d);
}

JNIEXPORT jdoubleArray FN(get_1disposed_1data)(JNIEnv *env, jclass c, jlong h) {
    if (NO_HANDLE(h)) return doubles(env, NULL, 0);
    ecgdata_t *d = P(h, ecgdata_t);
    if (d->disposed) return doubles(env, d->disposed, d->n);
    double *x = malloc((d->n + 1) * sizeof(double));
    filter_run(d->raw, d->n, -1, 0, x);
    jdoubleArray a = doubles(env, x, d->n);
    free(x);
    return a;
}

JNIEXPORT void FN(release_1ecg_1data)(JNIEnv *env, jclass c, jlong h) {
    if (NO_HANDLE(h)) return;
    free(P(h, ecgdata_t)->raw);
    free(P(h, ecgdata_t)->disposed);
    free(P(h, ecgdata_t));
}

/* ---------- 4. file reading ---------- */

JNIEXPORT jlong FN(alloc_1ecg_1file_1reader)(JNIEnv *env, jclass c, jstring path, jint flags) {
    if (!path) return -1;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(s, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, path, s);
    if (fd < 0) return -1;
    reader_t *r = malloc(sizeof(reader_t));
    r->fd = fd;
    r->flags = flags;
    pthread_mutex_init(&r->lock, NULL);
    return H(r);
}

JNIEXPORT void FN(close_1file)(JNIEnv *env, jclass c, jlong h) {
    if (NO_HANDLE(h)) return;
    reader_t *r = P(h, reader_t);
    pthread_mutex_lock(&r->lock);
    if (r->fd >= 0) close(r->fd);
    r->fd = -1;
    pthread_mutex_unlock(&r->lock);
}

static int samples_in(reader_t *r) {
    struct stat st;
    return r->fd >= 0 && fstat(r->fd, &st) == 0 ? (int) (st.st_size / 2) : 0;
}

/* Reads samples [from, from + count) clamped to the file; returns how many were read. */
static int read_samples(reader_t *r, int from, int count, uint16_t *out) {
    pthread_mutex_lock(&r->lock);
    int total = samples_in(r);
    if (from < 0 || from >= total) count = 0;
    else if (from + count > total) count = total - from;
    uint8_t *b = malloc(2 * count + 1);
    if (count > 0 && pread(r->fd, b, 2 * count, 2L * from) != 2 * count) count = 0;
    pthread_mutex_unlock(&r->lock);
    for (int i = 0; i < count; i++) out[i] = hk_u16(b + 2 * i);
    free(b);
    return count < 0 ? 0 : count;
}

JNIEXPORT jlong FN(get_1file_1data)(JNIEnv *env, jclass c, jlong h, jint index, jint length) {
    if (NO_HANDLE(h)) return H(new_data(0));
    int count = length / 2 > 0 ? length / 2 : 0;
    ecgdata_t *d = new_data(count);
    d->n = read_samples(P(h, reader_t), index / 2, count, d->raw);
    return H(d);
}

JNIEXPORT jint FN(get_1file_1size)(JNIEnv *env, jclass c, jlong h) {
    if (NO_HANDLE(h)) return 0;
    pthread_mutex_lock(&P(h, reader_t)->lock);
    int total = samples_in(P(h, reader_t));
    pthread_mutex_unlock(&P(h, reader_t)->lock);
    return 2 * total;
}

/* length/2 filtered values in mV from byte index, with file samples around them as context;
   empty past the end. The last argument (a channel) is not used. */
JNIEXPORT jdoubleArray FN(get_1ecg_1file_1data_1with_1filter)(JNIEnv *env, jclass c, jlong h, jint index, jint length, jint last) {
    if (NO_HANDLE(h) || length < 2 || index < 0) return doubles(env, NULL, 0);
    reader_t *r = P(h, reader_t);
    int from = index / 2, start = from > FILE_CONTEXT ? from - FILE_CONTEXT : 0;
    int want = from - start + length / 2 + FILE_CONTEXT;
    uint16_t *raw = malloc(want * sizeof(uint16_t));
    int n = read_samples(r, start, want, raw), count = n - (from - start);
    if (count > length / 2) count = length / 2;
    if (count <= 0) { free(raw); return doubles(env, NULL, 0); }
    double *x = malloc(n * sizeof(double));
    filter_run(raw, n, -1, r->flags, x);
    jdoubleArray a = doubles(env, x + (from - start), count);
    free(raw);
    free(x);
    return a;
}

JNIEXPORT void FN(release_1ecg_1file_1reader)(JNIEnv *env, jclass c, jlong h) {
    if (NO_HANDLE(h)) return;
    FN(close_1file)(env, c, h);
    pthread_mutex_destroy(&P(h, reader_t)->lock);
    free(P(h, reader_t));
}

/* ---------- 5. real-time filtering ---------- */

JNIEXPORT jlong FN(alloc_1real_1time_1disposer)(JNIEnv *env, jclass c, jint flags) {
    disposer_t *d = malloc(sizeof(disposer_t));
    d->flags = flags;
    return H(d);
}

/* Filters cur with prev and next as context into cur's disposed values (mV); base is the
   device's zero level in ADC steps, or -1 when not known yet. */
JNIEXPORT void FN(dispose_1real_1time_1data)(JNIEnv *env, jclass c, jlong dh, jlong ph, jlong ch, jlong nh, jint base) {
    if (NO_HANDLE(dh) || NO_HANDLE(ph) || NO_HANDLE(ch) || NO_HANDLE(nh)) return;
    ecgdata_t *parts[3] = { P(ph, ecgdata_t), P(ch, ecgdata_t), P(nh, ecgdata_t) };
    int n = parts[0]->n + parts[1]->n + parts[2]->n, k = 0;
    uint16_t *raw = malloc((n + 1) * sizeof(uint16_t));
    double *x = malloc((n + 1) * sizeof(double));
    for (int p = 0; p < 3; p++)
        for (int i = 0; i < parts[p]->n; i++) raw[k++] = parts[p]->raw[i];
    filter_run(raw, n, base, P(dh, disposer_t)->flags, x);
    ecgdata_t *cur = parts[1];
    free(cur->disposed);
    cur->disposed = malloc((cur->n + 1) * sizeof(double));
    memcpy(cur->disposed, x + parts[0]->n, cur->n * sizeof(double));
    free(raw);
    free(x);
}

JNIEXPORT void FN(relrese_1real_1time_1disposer)(JNIEnv *env, jclass c, jlong dh) {
    if (!NO_HANDLE(dh)) free(P(dh, disposer_t));
}
