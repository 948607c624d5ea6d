/*
 * Stand-in for libDioSttEduENG, the speech engine's native library, which can't be had here.
 * A plain JNI library, built by the build for the machine it runs on, with every native of
 * com.cylazo.stt.EduEng.nativeDioSttEduENG and of its inner class PowerSttEng. It computes
 * everything from what it is given: 16 kHz mono PCM and the reference text.
 *
 * - Licence: it knows no licence and accepts none (CheckLicenseInfo and CheckLicense never 1).
 * - Create keeps the message listener; the setters keep their values for the getters.
 * - Recognition finds the speech in the PCM by its energy (10 ms frames against the clip's noise
 *   floor; a pause longer than the pause threshold ends it), splits it into the words of the text
 *   (by their letters, each boundary moved to the quietest frame near it) and keeps the result
 *   and the speech found (the EPD buffer). Frames past the time limit end it (message 1001).
 * - Assessment compares two clips (teacher, student): duration and word timing, loudness, pitch
 *   contour, energy rhythm and the spectral distance along a time warp, as six scores 0..100,
 *   sent to the listener as message 1006 with an AssessmentResult.
 * - RT_ExtractFrame/RT_GetEnergy: the per-10 ms energy of a clip, for the wave views.
 * - The SDK's other calls answer from the above: the last results, the speech found, the PCM
 *   given, per-frame energy and pitch. What only the real engine's models could answer (G2P,
 *   minimal pairs, word importance, PowerSttEng's large-vocabulary decoding, gender) is "nothing
 *   found": 0, an empty array or string. PowerSttEng's Create takes a licence key and refuses it.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define PER_MS 16          /* samples per millisecond at 16 kHz */
#define HOP 160            /* one frame: 10 ms */
#define WIN 400            /* spectral window: 25 ms */
#define PITCH_WIN 640      /* pitch window: 40 ms, lags 40..266 (400..60 Hz) */
#define NFFT 512
#define FILTERS 24         /* mel-spaced bands, 100..7000 Hz */
#define BANDS 12           /* cepstral coefficients compared */
#define MAX_WORDS 128
#define MAX_TEXT 2048

#define MSG_TIMELIMIT 1001
#define MSG_ASSESSMENT_END 1006

typedef struct {
    int ok;
    short *epd;              /* the speech found, with a little margin */
    int epd_len;
    int start_ms, end_ms;    /* where it lies in the input */
    int snr;
    int n_words;
    char words[MAX_WORDS][64];
    int pos[MAX_WORDS][2];   /* word start and end, ms into the EPD buffer */
    int score[MAX_WORDS];
    int total;
    int level, profile, pause, form;
    char text[MAX_TEXT];
} Result;

static jobject listener;
static jmethodID processEntry;
static int level = 1, profile = 7, time_limit = 30, pause_ms = 500, text_form;
static float vtln = 1.0f;
static char text[MAX_TEXT];
static int text_set;
static Result batch_result, frame_result;
static Result *last_result;
static short *recording;
static int recording_len, recording_cap;
static float *rt_energy;
static int rt_frames;

/* ---- signal measures -------------------------------------------------------------------- */

/* Energy of each 10 ms frame in dB (of the mean square). */
static float *frame_db(const short *x, int n, int *frames)
{
    int m = n / HOP;
    float *db = malloc(sizeof(float) * (m > 0 ? m : 1));
    for (int i = 0; i < m; i++) {
        double sum = 0;
        for (int k = 0; k < HOP; k++) {
            double v = x[i * HOP + k];
            sum += v * v;
        }
        db[i] = (float) (10 * log10(sum / HOP + 1));
    }
    *frames = m;
    return db;
}

static int cmp_float(const void *a, const void *b)
{
    float d = *(const float *) a - *(const float *) b;
    return d < 0 ? -1 : d > 0;
}

/* The level above which a frame is speech: well above the noise floor, not far below the peak. */
static float speech_threshold(const float *db, int m, float *floor_db, float *peak_db)
{
    float *sorted = malloc(sizeof(float) * m);
    memcpy(sorted, db, sizeof(float) * m);
    qsort(sorted, m, sizeof(float), cmp_float);
    *floor_db = sorted[m / 10];
    *peak_db = sorted[m - 1];
    free(sorted);
    float thr = *peak_db - 30;
    if (thr < *floor_db + 10) thr = *floor_db + 10;
    if (thr < 40) thr = 40;
    return thr;
}

/* ---- recognition ------------------------------------------------------------------------ */

/* The words of a ';'- or space-separated text, without the punctuation around them. */
static int split_words(const char *t, char words[][64])
{
    int n = 0;
    const char *p = t;
    while (*p && n < MAX_WORDS) {
        while (*p == ';' || *p == ' ') p++;
        const char *s = p;
        while (*p && *p != ';' && *p != ' ') p++;
        while (s < p && strchr(".,?!\"", *s)) s++;
        const char *e = p;
        while (e > s && strchr(".,?!\"", e[-1])) e--;
        if (e > s) {
            int len = e - s < 63 ? (int) (e - s) : 63;
            memcpy(words[n], s, len);
            words[n][len] = 0;
            n++;
        }
    }
    return n;
}

/* Drops a result and the speech it kept. */
static void forget(Result *r)
{
    free(r->epd);
    memset(r, 0, sizeof(Result));
}

/* S_ENG_* codes: 1 success, 2 reject (no text; the speech found is kept), 3 no speech. */
static int recognise(const short *x, int n, Result *r)
{
    forget(r);
    r->level = level;
    r->profile = profile;
    r->pause = pause_ms;
    r->form = text_form;
    strcpy(r->text, text);
    r->n_words = text_set ? split_words(text, r->words) : 0;

    int m;
    float *db = frame_db(x, n, &m);
    if (m < 10) {
        free(db);
        return 3;
    }
    float floor_db, peak_db;
    float thr = speech_threshold(db, m, &floor_db, &peak_db);
    if (peak_db < 45) {
        free(db);
        return 3;
    }
    /* speech starts with 30 ms above the threshold and ends at a pause longer than allowed */
    int first = -1;
    for (int i = 0; i + 2 < m && first < 0; i++)
        if (db[i] >= thr && db[i + 1] >= thr && db[i + 2] >= thr) first = i;
    if (first < 0) {
        free(db);
        return 3;
    }
    int last = first;
    double speech_db = 0;
    int speech_frames = 0;
    for (int i = first; i < m; i++) {
        if (db[i] < thr) continue;
        if ((i - last) * 10 > pause_ms) break;
        last = i;
        speech_db += db[i];
        speech_frames++;
    }
    if ((last - first + 1) * 10 < 150) {
        free(db);
        return 3;
    }
    int s = first * HOP - 100 * PER_MS;
    int e = (last + 1) * HOP + 150 * PER_MS;
    if (s < 0) s = 0;
    if (e > n) e = n;
    r->epd_len = e - s;
    r->epd = malloc(sizeof(short) * r->epd_len);
    memcpy(r->epd, x + s, sizeof(short) * r->epd_len);
    r->start_ms = s / PER_MS;
    r->end_ms = e / PER_MS;
    r->snr = (int) (speech_db / speech_frames - floor_db);
    if (r->n_words == 0) {
        free(db);
        return 2;
    }

    /* words share the speech by their letters; each boundary moves to the quietest frame near it */
    int letters = 0;
    for (int w = 0; w < r->n_words; w++) letters += strlen(r->words[w]) + 1;
    int span = last + 1 - first;
    int at = first, used = 0;
    for (int w = 0; w < r->n_words; w++) {
        used += strlen(r->words[w]) + 1;
        int end = first + span * used / letters;
        if (w < r->n_words - 1) {
            int reach = span / (4 * r->n_words) + 1, best = end;
            for (int i = end - reach; i <= end + reach; i++)
                if (i > at && i < last && db[i] < db[best]) best = i;
            end = best;
        } else {
            end = last + 1;
        }
        int voiced = 0;
        for (int i = at; i < end; i++) voiced += db[i] >= thr;
        r->pos[w][0] = (at * HOP - s) / PER_MS;
        r->pos[w][1] = (end * HOP - s) / PER_MS;
        r->score[w] = end > at ? 100 * voiced / (end - at) : 0;
        r->total += r->score[w];
        at = end;
    }
    r->total /= r->n_words;
    r->ok = 1;
    free(db);
    return 1;
}

/* ---- assessment ------------------------------------------------------------------------- */

typedef struct {
    int m;
    float *db;                /* frame energy, dB */
    float *st;                /* pitch in semitones about the clip's median; -1000 unvoiced */
    float (*band)[BANDS];     /* cepstrum of the band log energies, less its clip mean */
    float thr;
} Features;

static float band_edge[FILTERS + 1];
static float cos_table[NFFT], sin_table[NFFT];

static void tables(void)
{
    if (band_edge[FILTERS] > 0) return;
    double lo = 2595 * log10(1 + 100 / 700.0), hi = 2595 * log10(1 + 7000 / 700.0);
    for (int b = 0; b <= FILTERS; b++)
        band_edge[b] = (float) (700 * (pow(10, (lo + (hi - lo) * b / FILTERS) / 2595) - 1));
    for (int k = 0; k < NFFT; k++) {
        cos_table[k] = (float) cos(2 * M_PI * k / NFFT);
        sin_table[k] = (float) sin(2 * M_PI * k / NFFT);
    }
}

static float pitch_hz(const short *x, int n, int at)
{
    if (at + PITCH_WIN > n) return 0;
    const short *w = x + at;
    double best = 0;
    int best_lag = 0;
    for (int lag = 40; lag <= 266; lag++) {
        double xy = 0, xx = 0, yy = 0;
        for (int k = 0; k + lag < PITCH_WIN; k++) {
            xy += (double) w[k] * w[k + lag];
            xx += (double) w[k] * w[k];
            yy += (double) w[k + lag] * w[k + lag];
        }
        double r = xx > 0 && yy > 0 ? xy / sqrt(xx * yy) : 0;
        if (r > best) {
            best = r;
            best_lag = lag;
        }
    }
    return best > 0.6 ? 16000.0f / best_lag : 0;
}

static void features(const short *x, int n, Features *f)
{
    tables();
    f->db = frame_db(x, n, &f->m);
    float floor_db, peak_db;
    f->thr = f->m > 0 ? speech_threshold(f->db, f->m, &floor_db, &peak_db) : 0;
    f->st = malloc(sizeof(float) * (f->m + 1));
    f->band = malloc(sizeof(float) * BANDS * (f->m + 1));
    float *hz = malloc(sizeof(float) * (f->m + 1));
    float mean[BANDS] = {0};
    int voiced = 0;
    for (int i = 0; i < f->m; i++) {
        hz[i] = f->db[i] >= f->thr ? pitch_hz(x, n, i * HOP) : 0;
        if (hz[i] > 0) voiced++;
        float power[NFFT / 2 + 1];
        for (int k = 0; k <= NFFT / 2; k++) {
            double re = 0, im = 0;
            for (int j = 0; j < WIN && i * HOP + j < n; j++) {
                double v = x[i * HOP + j] * (0.5 - 0.5 * cos(2 * M_PI * j / (WIN - 1)));
                re += v * cos_table[(k * j) % NFFT];
                im -= v * sin_table[(k * j) % NFFT];
            }
            power[k] = (float) (re * re + im * im);
        }
        double logs[FILTERS];
        for (int b = 0; b < FILTERS; b++) {
            double sum = 1;
            for (int k = 0; k <= NFFT / 2; k++) {
                float freq = k * 16000.0f / NFFT;
                if (freq >= band_edge[b] && freq < band_edge[b + 1]) sum += power[k];
            }
            logs[b] = log(sum);
        }
        /* cepstrum c1..c12 of the band log energies: the spectral envelope, without the level */
        for (int q = 0; q < BANDS; q++) {
            double c = 0;
            for (int b = 0; b < FILTERS; b++) c += logs[b] * cos(M_PI * (q + 1) * (b + 0.5) / FILTERS);
            f->band[i][q] = (float) c;
            mean[q] += f->band[i][q] / f->m;
        }
    }
    for (int i = 0; i < f->m; i++)
        for (int b = 0; b < BANDS; b++) f->band[i][b] -= mean[b];
    /* median pitch of the voiced frames */
    float *sorted = malloc(sizeof(float) * (voiced + 1));
    int v = 0;
    for (int i = 0; i < f->m; i++)
        if (hz[i] > 0) sorted[v++] = hz[i];
    qsort(sorted, v, sizeof(float), cmp_float);
    float median = v > 0 ? sorted[v / 2] : 0;
    for (int i = 0; i < f->m; i++)
        f->st[i] = hz[i] > 0 ? (float) (12 * log2(hz[i] / median)) : -1000;
    free(sorted);
    free(hz);
}

static void free_features(Features *f)
{
    free(f->db);
    free(f->st);
    free(f->band);
}

static float band_distance(const float *a, const float *b)
{
    double sum = 0;
    for (int k = 0; k < BANDS; k++) sum += (a[k] - b[k]) * (a[k] - b[k]);
    return (float) sqrt(sum / BANDS);
}

/* Time warp of the user's frames onto the reference's: path pairs (ref, user), returns the count. */
static int warp(const Features *r, const Features *u, int (*path)[2])
{
    int R = r->m, U = u->m;
    float *cost = malloc(sizeof(float) * R * U);
    for (int i = 0; i < R; i++)
        for (int j = 0; j < U; j++) {
            float d = band_distance(r->band[i], u->band[j]);
            float best = 0;
            if (i > 0 || j > 0) {
                best = 1e30f;
                if (i > 0 && cost[(i - 1) * U + j] < best) best = cost[(i - 1) * U + j];
                if (j > 0 && cost[i * U + j - 1] < best) best = cost[i * U + j - 1];
                if (i > 0 && j > 0 && cost[(i - 1) * U + j - 1] < best) best = cost[(i - 1) * U + j - 1];
            }
            cost[i * U + j] = best + d;
        }
    int n = 0, i = R - 1, j = U - 1;
    while (1) {
        path[n][0] = i;
        path[n][1] = j;
        n++;
        if (i == 0 && j == 0) break;
        if (i == 0) j--;
        else if (j == 0) i--;
        else {
            float a = cost[(i - 1) * U + j - 1], b = cost[(i - 1) * U + j], c = cost[i * U + j - 1];
            if (a <= b && a <= c) { i--; j--; }
            else if (b <= c) i--;
            else j--;
        }
    }
    free(cost);
    return n;
}

static int clamp100(double v)
{
    return v < 0 ? 0 : v > 100 ? 100 : (int) (v + 0.5);
}

/* Full marks up to a mean cepstral distance of 8, none from 16 (another sentence is near 14). */
static int pronunciation_score(double distance)
{
    return clamp100(100 * (16 - distance) / 8);
}

/* Mean level (dB) of the speech frames in [a, b). */
static double level_db(const Features *f, int a, int b)
{
    double sum = 0;
    int n = 0;
    for (int i = a; i < b && i < f->m; i++)
        if (f->db[i] >= f->thr) {
            sum += f->db[i];
            n++;
        }
    return n > 0 ? sum / n : 0;
}

typedef struct {
    int pronunciation, timing, intonation, loudness;
    int small_loudness, stress, spoken;
    int position[2];
} WordScore;

typedef struct {
    int overall, prosody, pronunciation, timing, intonation, loudness;
    int word_cnt;
    int ref_ms, usr_ms;       /* from the first word's start to the last word's end */
    WordScore word[MAX_WORDS];
} Assessment;

static Assessment assessment;
static int assessed;

/* Scores of the path pairs whose reference frame lies in [a, b): spectral and pitch differences. */
static void along_path(const Features *r, const Features *u, int (*path)[2], int n, int a, int b,
                       double *distance, double *semitones, int *pitched)
{
    double d = 0, st = 0;
    int count = 0, both = 0;
    for (int k = 0; k < n; k++) {
        int i = path[k][0], j = path[k][1];
        if (i < a || i >= b) continue;
        d += band_distance(r->band[i], u->band[j]);
        count++;
        if (r->st[i] > -1000 && u->st[j] > -1000) {
            st += fabs(r->st[i] - u->st[j]);
            both++;
        }
    }
    *distance = count > 0 ? d / count : 10;
    *semitones = both > 0 ? st / both : 12;
    *pitched = both;
}

static int assess(const short *ref, int ref_n, int (*ref_pos)[2], const short *usr, int usr_n,
                  int (*usr_pos)[2], int words, Assessment *a)
{
    memset(a, 0, sizeof(Assessment));
    if (ref_n < PITCH_WIN || usr_n < PITCH_WIN) return 0;
    Features r, u;
    features(ref, ref_n, &r);
    features(usr, usr_n, &u);
    int (*path)[2] = malloc(sizeof(int) * 2 * (r.m + u.m));
    int n = warp(&r, &u, path);

    double distance, semitones;
    int pitched;
    along_path(&r, &u, path, n, 0, r.m, &distance, &semitones, &pitched);
    a->pronunciation = pronunciation_score(distance);
    a->intonation = pitched >= 5 ? clamp100(100 - 12 * semitones) : 0;
    a->loudness = clamp100(100 - 4 * fabs(level_db(&u, 0, u.m) - level_db(&r, 0, r.m)));

    /* rhythm: the energy contours over the same share of time */
    double sr = 0, su = 0, srr = 0, suu = 0, sru = 0;
    for (int k = 0; k < 50; k++) {
        double x = r.db[k * r.m / 50], y = u.db[k * u.m / 50];
        sr += x; su += y; srr += x * x; suu += y * y; sru += x * y;
    }
    double cov = sru - sr * su / 50, var = (srr - sr * sr / 50) * (suu - su * su / 50);
    a->prosody = var > 0 ? clamp100(100 * cov / sqrt(var)) : 0;

    /* timing: the whole duration, then how the words share it */
    double whole = 1 - fabs(log2((double) usr_n / ref_n));
    double shares = 0;
    int ref_total = words > 0 ? ref_pos[words - 1][1] - ref_pos[0][0] : 0;
    int usr_total = words > 0 ? usr_pos[words - 1][1] - usr_pos[0][0] : 0;
    for (int w = 0; w < words && ref_total > 0 && usr_total > 0; w++)
        shares += fabs((double) (ref_pos[w][1] - ref_pos[w][0]) / ref_total
                       - (double) (usr_pos[w][1] - usr_pos[w][0]) / usr_total);
    a->timing = clamp100(100 * (0.5 * whole + 0.5 * (1 - shares)));
    a->ref_ms = ref_total;
    a->usr_ms = usr_total;

    a->word_cnt = words;
    double loudest = -1;
    for (int w = 0; w < words; w++) {
        WordScore *s = &a->word[w];
        int ra = ref_pos[w][0] / 10, rb = ref_pos[w][1] / 10, ua = usr_pos[w][0] / 10, ub = usr_pos[w][1] / 10;
        along_path(&r, &u, path, n, ra, rb, &distance, &semitones, &pitched);
        s->pronunciation = pronunciation_score(distance);
        s->intonation = pitched > 0 ? clamp100(100 - 12 * semitones) : 0;
        s->timing = rb > ra && ub > ua ? clamp100(100 * (1 - fabs(log2((double) (ub - ua) / (rb - ra))))) : 0;
        double lr = level_db(&r, ra, rb), lu = level_db(&u, ua, ub);
        s->loudness = clamp100(100 - 4 * fabs(lu - lr));
        s->small_loudness = lu < lr - 6;
        int voiced = 0;
        for (int i = ua; i < ub && i < u.m; i++) voiced += u.db[i] >= u.thr;
        s->spoken = ub > ua && voiced * 10 >= (ub - ua) * 3;
        s->position[0] = usr_pos[w][0];
        s->position[1] = usr_pos[w][1];
        if (lu > loudest) {
            loudest = lu;
            for (int k = 0; k < w; k++) a->word[k].stress = 0;
            s->stress = 1;
        }
    }
    a->overall = (a->pronunciation + a->timing + a->intonation + a->loudness + a->prosody) / 5;
    free(path);
    free_features(&r);
    free_features(&u);
    return 1;
}

/* ---- JNI helpers ------------------------------------------------------------------------ */

static void set_int(JNIEnv *env, jobject o, const char *name, int v)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I");
    (*env)->SetIntField(env, o, f, v);
}

static void set_float(JNIEnv *env, jobject o, const char *name, float v)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "F");
    (*env)->SetFloatField(env, o, f, v);
}

static void set_bool(JNIEnv *env, jobject o, const char *name, int v)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Z");
    (*env)->SetBooleanField(env, o, f, v ? JNI_TRUE : JNI_FALSE);
}

static void set_obj(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
    (*env)->SetObjectField(env, o, f, v);
}

static jintArray int_array(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

static jshortArray short_array(JNIEnv *env, const short *v, int n)
{
    jshortArray a = (*env)->NewShortArray(env, n);
    if (n > 0) (*env)->SetShortArrayRegion(env, a, 0, n, v);
    return a;
}

static jfloatArray float_array(JNIEnv *env, const float *v, int n)
{
    jfloatArray a = (*env)->NewFloatArray(env, n);
    if (n > 0) (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

/* The speech a recognition found, at most n samples (all of it for n <= 0); null if none. */
static jshortArray epd_array(JNIEnv *env, const Result *r, int n)
{
    if (r == NULL || r->epd == NULL) return NULL;
    return short_array(env, r->epd, n > 0 && n < r->epd_len ? n : r->epd_len);
}

static int get_int(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

/* word_position of a RecognitionResult, at most max rows; returns the rows read */
static int get_positions(JNIEnv *env, jobject rr, int (*pos)[2], int max)
{
    if (rr == NULL) return 0;
    jobjectArray rows = (jobjectArray) (*env)->GetObjectField(env, rr,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, rr), "word_position", "[[I"));
    int n = get_int(env, rr, "word_cnt");
    if (rows == NULL) return 0;
    if (n > (*env)->GetArrayLength(env, rows)) n = (*env)->GetArrayLength(env, rows);
    if (n > max) n = max;
    for (int w = 0; w < n; w++) {
        jintArray row = (jintArray) (*env)->GetObjectArrayElement(env, rows, w);
        (*env)->GetIntArrayRegion(env, row, 0, 2, pos[w]);
        (*env)->DeleteLocalRef(env, row);
    }
    return n;
}

static short *get_shorts(JNIEnv *env, jshortArray a, int *n)
{
    *n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    short *x = malloc(sizeof(short) * (*n + 1));
    if (*n > 0) (*env)->GetShortArrayRegion(env, a, 0, *n, x);
    return x;
}

/* Adds the samples of a Java array to the end of a growing buffer. */
static void append(JNIEnv *env, jshortArray a, short **buf, int *len, int *cap)
{
    int n;
    short *x = get_shorts(env, a, &n);
    if (*len + n > *cap) {
        *cap = (*len + n) * 2;
        *buf = realloc(*buf, sizeof(short) * *cap);
    }
    memcpy(*buf + *len, x, sizeof(short) * n);
    *len += n;
    free(x);
}

static void notify(JNIEnv *env, int what, long p1, long p2, jobject obj)
{
    if (listener != NULL)
        (*env)->CallIntMethod(env, listener, processEntry, what, (jlong) p1, (jlong) p2, 0, obj);
}

/* ---- the natives ------------------------------------------------------------------------ */

#define EDU(name) Java_com_cylazo_stt_EduEng_nativeDioSttEduENG_##name
#define POWER(name) Java_com_cylazo_stt_EduEng_nativeDioSttEduENG_00024PowerSttEng_##name
#define NATIVE(type, name) JNIEXPORT type JNICALL EDU(name)
#define POWER_NATIVE(type, name) JNIEXPORT type JNICALL POWER(name)

NATIVE(jint, CheckLicenseInfo)(JNIEnv *env, jclass c)
{
    return -5; /* R_LICENSE_NOT_EXIST: no licence is installed */
}

NATIVE(jint, CheckLicense)(JNIEnv *env, jclass c, jstring app, jstring licence, jint len, jint id)
{
    return 0; /* R_LICENSE_INVALID_KEY: no licence is accepted */
}

NATIVE(jint, Create)(JNIEnv *env, jclass c, jobject l, jstring path)
{
    struct stat st;
    const char *p = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    int ok = p != NULL && stat(p, &st) == 0 && S_ISDIR(st.st_mode);
    if (p != NULL) (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) return -2; /* R_ENG_ERROR_INIT: no engine data there */
    if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
    listener = l == NULL ? NULL : (*env)->NewGlobalRef(env, l);
    if (l != NULL)
        processEntry = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l), "processEntry",
                                           "(IJJILjava/lang/Object;)I");
    return 1;
}

NATIVE(jint, RecognitionStopNative)(JNIEnv *env, jclass c)
{
    recording_len = 0;
    return 1;
}

NATIVE(jint, SetText)(JNIEnv *env, jclass c, jint form, jstring list)
{
    const char *t = list == NULL ? NULL : (*env)->GetStringUTFChars(env, list, NULL);
    int result = 1;
    char words[MAX_WORDS][64];
    if (t == NULL || split_words(t, words) == 0) result = -5;      /* R_ENG_ERROR_TEXT */
    else if (strlen(t) >= MAX_TEXT) result = -4;                  /* R_ENG_ERROR_LIMITS */
    else {
        strcpy(text, t);
        text_form = form;
        text_set = 1;
    }
    if (t != NULL) (*env)->ReleaseStringUTFChars(env, list, t);
    return result;
}

NATIVE(jint, IsSetText)(JNIEnv *env, jclass c) { return text_set; }
NATIVE(jint, SetLevel)(JNIEnv *env, jclass c, jint v) { level = v; return 1; }
NATIVE(jint, GetLevel)(JNIEnv *env, jclass c) { return level; }
NATIVE(jint, SetVoiceProfile)(JNIEnv *env, jclass c, jint v) { profile = v; return 1; }
NATIVE(jint, GetVoiceProfile)(JNIEnv *env, jclass c) { return profile; }
NATIVE(jint, SetTimeLimit)(JNIEnv *env, jclass c, jint v) { time_limit = v; return 1; }
NATIVE(jint, GetTimeLimit)(JNIEnv *env, jclass c) { return time_limit; }
NATIVE(jint, SetPauseThreshold)(JNIEnv *env, jclass c, jint v) { pause_ms = v; return 1; }
NATIVE(jint, GetPauseThreshold)(JNIEnv *env, jclass c) { return pause_ms; }
NATIVE(jint, SetVTLN)(JNIEnv *env, jclass c, jfloat v) { vtln = v; return 1; }

NATIVE(jint, RecognitionBatch)(JNIEnv *env, jclass c, jshortArray pcm)
{
    int n;
    short *x = get_shorts(env, pcm, &n);
    int result = recognise(x, n, &batch_result);
    last_result = &batch_result;
    free(x);
    return result;
}

/* Collects the frames; at the end flag recognises them all. */
NATIVE(jint, RecognitionFrame)(JNIEnv *env, jclass c, jshortArray frame, jint end, jint size)
{
    append(env, frame, &recording, &recording_len, &recording_cap);
    if (recording_len > time_limit * 16000) {
        notify(env, MSG_TIMELIMIT, time_limit, recording_len / PER_MS, NULL);
        recording_len = 0;
        return 4;
    }
    if (!end) return 0;
    int result = recognise(recording, recording_len, &frame_result);
    last_result = &frame_result;
    recording_len = 0;
    return result;
}

NATIVE(void, GetSavedScore)(JNIEnv *env, jclass c, jint type, jobject out)
{
    Result *r = type == 1 ? &batch_result : &frame_result;
    if (!r->ok || out == NULL) return;
    int n = r->n_words;
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray words = (*env)->NewObjectArray(env, n, string_class, NULL);
    jobjectArray positions = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[I"), NULL);
    for (int w = 0; w < n; w++) {
        jobject word = (*env)->NewStringUTF(env, r->words[w]), position = int_array(env, r->pos[w], 2);
        (*env)->SetObjectArrayElement(env, words, w, word);
        (*env)->SetObjectArrayElement(env, positions, w, position);
        (*env)->DeleteLocalRef(env, word);
        (*env)->DeleteLocalRef(env, position);
    }
    char sentence[MAX_TEXT];
    int k = 0;
    for (int w = 0; w < n; w++) k += snprintf(sentence + k, sizeof(sentence) - k, w ? " %s" : "%s", r->words[w]);
    sentence[k] = 0;
    jobjectArray result_string = (*env)->NewObjectArray(env, 1, string_class, (*env)->NewStringUTF(env, sentence));
    int epd[2] = {r->start_ms, r->end_ms};
    int speech_ms = r->pos[n - 1][1] - r->pos[0][0];

    set_int(env, out, "nInputLevel", r->level);
    set_int(env, out, "nInputProfile", r->profile);
    set_int(env, out, "nInputPauseThreshold", r->pause);
    set_int(env, out, "iTextForm", r->form);
    set_obj(env, out, "szInputText", "Ljava/lang/String;", (*env)->NewStringUTF(env, r->text));
    set_int(env, out, "result_cnt", 1);
    set_obj(env, out, "result_string", "[Ljava/lang/String;", result_string);
    set_obj(env, out, "result_score", "[I", int_array(env, &r->total, 1));
    set_int(env, out, "total_score", r->total);
    set_int(env, out, "word_cnt", n);
    set_obj(env, out, "word", "[Ljava/lang/String;", words);
    set_obj(env, out, "word_score", "[I", int_array(env, r->score, n));
    set_obj(env, out, "word_position", "[[I", positions);
    set_int(env, out, "bEPD", 1);
    set_obj(env, out, "EPD_position", "[I", int_array(env, epd, 2));
    set_int(env, out, "nSNR", r->snr);
    set_int(env, out, "EPD_sample_cnt", r->epd_len);
    set_int(env, out, "wpm", speech_ms > 0 ? n * 60000 / speech_ms : 0);
}

/* The speech found by the latest recognition (batch or frame), at most n samples. */
NATIVE(jshortArray, GetScoreEPDBuffer)(JNIEnv *env, jclass c, jint n)
{
    return epd_array(env, last_result, n);
}

/* Fills an AssessmentResult with the last assessment's scores. */
static void fill_assessment(JNIEnv *env, jobject result)
{
    Assessment *a = &assessment;
    jclass word_class = (*env)->FindClass(env, "com/cylazo/stt/EduEng/AssessmentWordScore");
    jobjectArray scores = (*env)->NewObjectArray(env, a->word_cnt, word_class, NULL);
    for (int w = 0; w < a->word_cnt; w++) {
        WordScore *s = &a->word[w];
        jobject o = (*env)->NewObject(env, word_class, (*env)->GetMethodID(env, word_class, "<init>", "()V"));
        set_int(env, o, "timing", s->timing);
        set_int(env, o, "intonation", s->intonation);
        set_int(env, o, "loudness", s->loudness);
        set_int(env, o, "pronunciation", s->pronunciation);
        set_bool(env, o, "bSmallLoudness", s->small_loudness);
        set_int(env, o, "nStress", s->stress);
        set_bool(env, o, "bSpoken", s->spoken);
        set_obj(env, o, "position", "[I", int_array(env, s->position, 2));
        (*env)->SetObjectArrayElement(env, scores, w, o);
        (*env)->DeleteLocalRef(env, o);
    }
    set_int(env, result, "overall", a->overall);
    set_int(env, result, "prosody_score", a->prosody);
    set_int(env, result, "pronunciation_score", a->pronunciation);
    set_int(env, result, "timing_score", a->timing);
    set_int(env, result, "intonation_score", a->intonation);
    set_int(env, result, "loudness_score", a->loudness);
    set_int(env, result, "word_cnt", a->word_cnt);
    set_obj(env, result, "pScore", "[Lcom/cylazo/stt/EduEng/AssessmentWordScore;", scores);
}

/* Compares the user's clip with the reference; the scores go to the listener as message 1006. */
NATIVE(jint, Assessment)(JNIEnv *env, jclass c, jobject ref_rr, jshortArray ref_pcm, jobject usr_rr,
                         jshortArray usr_pcm)
{
    int ref_n, usr_n;
    int (*ref_pos)[2] = malloc(sizeof(int) * 2 * MAX_WORDS), (*usr_pos)[2] = malloc(sizeof(int) * 2 * MAX_WORDS);
    int words = get_positions(env, ref_rr, ref_pos, MAX_WORDS);
    int usr_words = get_positions(env, usr_rr, usr_pos, MAX_WORDS);
    if (usr_words < words) words = usr_words;
    short *ref = get_shorts(env, ref_pcm, &ref_n), *usr = get_shorts(env, usr_pcm, &usr_n);
    int ok = assess(ref, ref_n, ref_pos, usr, usr_n, usr_pos, words, &assessment);
    free(ref);
    free(usr);
    free(ref_pos);
    free(usr_pos);
    assessed = ok;
    if (!ok) {
        notify(env, MSG_ASSESSMENT_END, 0, 0, NULL);
        return -6; /* R_ENG_FAIL_ASSESSMENT */
    }
    jclass result_class = (*env)->FindClass(env, "com/cylazo/stt/EduEng/AssessmentResult");
    jobject result = (*env)->NewObject(env, result_class, (*env)->GetMethodID(env, result_class, "<init>", "()V"));
    fill_assessment(env, result);
    notify(env, MSG_ASSESSMENT_END, assessment.overall, assessment.word_cnt, result);
    return 1;
}

NATIVE(jint, RT_1Init)(JNIEnv *env, jclass c)
{
    free(rt_energy);
    rt_energy = NULL;
    rt_frames = 0;
    return 1;
}

/* Per 10 ms frame of the first n samples: the frame's RMS over the clip's loudest (0..1). */
NATIVE(jfloatArray, RT_1ExtractFrame)(JNIEnv *env, jclass c, jshortArray pcm, jint n)
{
    int len;
    short *x = get_shorts(env, pcm, &len);
    if (n < len) len = n < 0 ? 0 : n;
    rt_frames = len / HOP;
    free(rt_energy);
    rt_energy = malloc(sizeof(float) * (rt_frames + 1));
    float *peak = malloc(sizeof(float) * (rt_frames + 1));
    float loudest = 0;
    for (int i = 0; i < rt_frames; i++) {
        double sum = 0;
        for (int k = 0; k < HOP; k++) sum += (double) x[i * HOP + k] * x[i * HOP + k];
        rt_energy[i] = (float) sqrt(sum / HOP);
        if (rt_energy[i] > loudest) loudest = rt_energy[i];
    }
    for (int i = 0; i < rt_frames; i++) peak[i] = loudest > 0 ? rt_energy[i] / loudest : 0;
    jfloatArray a = float_array(env, peak, rt_frames);
    free(peak);
    free(x);
    return a;
}

/* The RMS of each frame of the latest extraction. */
NATIVE(jfloatArray, RT_1GetEnergy)(JNIEnv *env, jclass c)
{
    return float_array(env, rt_energy, rt_frames);
}

/* The RMS of each 10 ms frame of the first n samples, as RT_GetEnergy gives it after RT_ExtractFrame. */
NATIVE(jfloatArray, RT_1Extract)(JNIEnv *env, jclass c, jshortArray pcm, jint n)
{
    (*env)->DeleteLocalRef(env, EDU(RT_1ExtractFrame)(env, c, pcm, n));
    return EDU(RT_1GetEnergy)(env, c);
}

/* The first n scores over the largest of them in magnitude (-1..1). */
NATIVE(jfloatArray, RT_1NormalizeFrames)(JNIEnv *env, jclass c, jfloatArray scores, jint n)
{
    int len = scores == NULL ? 0 : (*env)->GetArrayLength(env, scores);
    if (n < len) len = n < 0 ? 0 : n;
    float *v = malloc(sizeof(float) * (len + 1));
    float largest = 0;
    if (len > 0) (*env)->GetFloatArrayRegion(env, scores, 0, len, v);
    for (int i = 0; i < len; i++)
        if (fabsf(v[i]) > largest) largest = fabsf(v[i]);
    for (int i = 0; i < len; i++) v[i] = largest > 0 ? v[i] / largest : 0;
    jfloatArray a = float_array(env, v, len);
    free(v);
    return a;
}

NATIVE(jint, RT_1Destroy)(JNIEnv *env, jclass c) { return EDU(RT_1Init)(env, c); }

NATIVE(jint, RecognitionStartNative)(JNIEnv *env, jclass c) { recording_len = 0; return 1; }

/* The frames given since recognition started or last ended. */
NATIVE(jshortArray, GetRecordingBuffer)(JNIEnv *env, jclass c)
{
    return short_array(env, recording, recording_len);
}

/* The speech found in the user's recording (frame recognition), the clip an assessment scores. */
NATIVE(jshortArray, GetAssessmentEPDBuffer)(JNIEnv *env, jclass c, jint n)
{
    return epd_array(env, &frame_result, n);
}

/* The latest recognition's result, as GetSavedScore gives it; 0 if there is none. */
NATIVE(jint, GetScore)(JNIEnv *env, jclass c, jobject out)
{
    if (last_result == NULL || !last_result->ok || out == NULL) return 0;
    EDU(GetSavedScore)(env, c, last_result == &batch_result, out);
    return 1;
}

/* The last assessment's scores; 0 if there is none. */
NATIVE(jint, GetAssessmentResult)(JNIEnv *env, jclass c, jobject out)
{
    if (!assessed || out == NULL) return 0;
    fill_assessment(env, out);
    return 1;
}

NATIVE(void, GetAssessmentSavedResult)(JNIEnv *env, jclass c, jobject out)
{
    EDU(GetAssessmentResult)(env, c, out);
}

/* Words and spoken words per minute and per second of the last assessment, the reference's
 * words per minute and per second; phonemes and confidence need the real engine's models (0). */
NATIVE(jint, GetAssessmentExtraResult)(JNIEnv *env, jclass c, jobject out)
{
    Assessment *a = &assessment;
    if (!assessed || out == NULL) return 0;
    int spoken = 0;
    for (int w = 0; w < a->word_cnt; w++) spoken += a->word[w].spoken;
    float per_min = a->usr_ms > 0 ? 60000.0f / a->usr_ms : 0;
    float ref_per_min = a->ref_ms > 0 ? 60000.0f / a->ref_ms : 0;
    set_int(env, out, "cnt_words", a->word_cnt);
    set_int(env, out, "cnt_words_correct", spoken);
    set_float(env, out, "wpm", a->word_cnt * per_min);
    set_float(env, out, "wcpm", spoken * per_min);
    set_float(env, out, "wpm_ref", a->word_cnt * ref_per_min);
    set_float(env, out, "wpsec", a->word_cnt * per_min / 60);
    set_float(env, out, "wcpsec", spoken * per_min / 60);
    set_float(env, out, "wpsec_ref", a->word_cnt * ref_per_min / 60);
    return 1;
}

NATIVE(jint, GetExtraResult)(JNIEnv *env, jclass c, jobject out)
{
    return EDU(GetAssessmentExtraResult)(env, c, out);
}

/* Word importance, pronunciations (G2P) and minimal pairs need the real engine's models: none. */
NATIVE(jint, GetImportanceWord)(JNIEnv *env, jclass c, jstring word) { return 0; }
NATIVE(jstring, GetG2PResult)(JNIEnv *env, jclass c, jstring word) { return (*env)->NewStringUTF(env, ""); }
NATIVE(jstring, GetMinimalPairList)(JNIEnv *env, jclass c, jstring word) { return (*env)->NewStringUTF(env, ""); }
NATIVE(jint, DumpReferenceTable)(JNIEnv *env, jclass c) { return 0; /* no models, no reference table */ }

/* The stand-in's own sizes and limits. */
NATIVE(jint, GetAssessmentResultSize)(JNIEnv *env, jclass c) { return sizeof(Assessment); }
NATIVE(jint, GetAssessmentWordResultSize)(JNIEnv *env, jclass c) { return sizeof(WordScore); }
NATIVE(jint, GetAssessmentExtraResultSize)(JNIEnv *env, jclass c) { return 0; /* answered from the assessment */ }
NATIVE(jint, GetRecognitionResultSize)(JNIEnv *env, jclass c) { return sizeof(Result); }
NATIVE(jint, GetMAXWORDCNT)(JNIEnv *env, jclass c) { return MAX_WORDS; }
NATIVE(jint, GetMAXWORDLEN)(JNIEnv *env, jclass c) { return sizeof(batch_result.words[0]) - 1; }
NATIVE(jint, GetMAXLISTLEN)(JNIEnv *env, jclass c) { return MAX_TEXT - 1; }
NATIVE(jint, GetMAXLISTCNT)(JNIEnv *env, jclass c) { return 1; /* one text at a time */ }
NATIVE(jint, GetMAXRESULTCNT)(JNIEnv *env, jclass c) { return 1; }
NATIVE(jint, sizeOfshortPt)(JNIEnv *env, jclass c) { return sizeof(short *); }
NATIVE(jint, sizeOfbool)(JNIEnv *env, jclass c) { return sizeof(jboolean); }

/* Releases what the engine holds: the listener, the text, the recording, the results. */
NATIVE(jint, Destroy)(JNIEnv *env, jclass c)
{
    if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
    listener = NULL;
    free(recording);
    recording = NULL;
    recording_len = recording_cap = 0;
    forget(&batch_result);
    forget(&frame_result);
    last_result = NULL;
    text_set = assessed = 0;
    return EDU(RT_1Init)(env, c);
}

/* ---- PowerSttEng ------------------------------------------------------------------------ */

static int recog_mode, timeover_interval, accept_threshold, gpause_length, cms, speech_length_frames;
static short *voice;         /* the PCM given to FrameProc* since InitVoiceC */
static int voice_len, voice_cap;
static Result voice_result;

POWER_NATIVE(jint, Create)(JNIEnv *env, jclass c, jint mode, jstring key)
{
    return -1; /* R_ENG_ERROR_LICENSE: no licence key is accepted */
}

POWER_NATIVE(void, Destroy)(JNIEnv *env, jclass c)
{
    free(voice);
    voice = NULL;
    voice_len = voice_cap = 0;
    forget(&voice_result);
}

POWER_NATIVE(void, InitVoiceC)(JNIEnv *env, jclass c, jint mode) { recog_mode = mode; voice_len = 0; }
POWER_NATIVE(jint, GetRecogMode)(JNIEnv *env, jclass c) { return recog_mode; }
POWER_NATIVE(jint, SetTimeoverInterval)(JNIEnv *env, jclass c, jint v) { timeover_interval = v; return 1; }
POWER_NATIVE(jint, GetTimeoverInterval)(JNIEnv *env, jclass c) { return timeover_interval; }
POWER_NATIVE(jint, SetAcceptThreshold)(JNIEnv *env, jclass c, jint v) { accept_threshold = v; return 1; }
POWER_NATIVE(jint, GetAcceptThreshold)(JNIEnv *env, jclass c) { return accept_threshold; }
POWER_NATIVE(jint, SetGpauseLength)(JNIEnv *env, jclass c, jint v) { gpause_length = v; return 1; }
POWER_NATIVE(jint, GetGpauseLength)(JNIEnv *env, jclass c) { return gpause_length; }
POWER_NATIVE(jint, SetCMS)(JNIEnv *env, jclass c, jint v) { cms = v; return 1; }
POWER_NATIVE(jint, GetCMS)(JNIEnv *env, jclass c) { return cms; }
POWER_NATIVE(jint, SetSpeechLengthFrame)(JNIEnv *env, jclass c, jint v) { speech_length_frames = v; return 1; }
POWER_NATIVE(jint, GetSetSpeechLengthFrame)(JNIEnv *env, jclass c) { return speech_length_frames; }

/* Accepted; only the real engine's models would use them. */
POWER_NATIVE(jint, SetAcceptThresholdParameter)(JNIEnv *env, jclass c, jint c1, jint c2, jint c3, jint c4)
{
    return 1;
}

POWER_NATIVE(jint, SetWordList)(JNIEnv *env, jclass c, jint n, jstring list) { return 1; }

/* The frames are kept (GetRecordedPCM, GetEPDPCM); decoding them finds nothing (0). */
POWER_NATIVE(jint, FrameProcC)(JNIEnv *env, jclass c, jshortArray pcm)
{
    append(env, pcm, &voice, &voice_len, &voice_cap);
    return 0;
}

POWER_NATIVE(jint, FrameProcBatch)(JNIEnv *env, jclass c, jshortArray pcm)
{
    return POWER(FrameProcC)(env, c, pcm);
}

POWER_NATIVE(jint, FrameProcTranscription)(JNIEnv *env, jclass c, jshortArray pcm)
{
    return POWER(FrameProcC)(env, c, pcm);
}

/* Large-vocabulary decoding and gender need the real engine's models: no result, nothing found. */
POWER_NATIVE(jint, DecodProc)(JNIEnv *env, jclass c) { return 0; }
POWER_NATIVE(jint, GetResult)(JNIEnv *env, jclass c) { return 0; }
POWER_NATIVE(jint, PostFrameProc)(JNIEnv *env, jclass c, jint control) { return 0; }
POWER_NATIVE(jint, GetPostFrameProcFlag)(JNIEnv *env, jclass c) { return 0; }
POWER_NATIVE(jint, GetResultCode)(JNIEnv *env, jclass c, jint index) { return 0; }
POWER_NATIVE(jint, GetPartialResultCount)(JNIEnv *env, jclass c, jint index) { return 0; }

POWER_NATIVE(jintArray, GetPartialResultArray)(JNIEnv *env, jclass c, jint index)
{
    return (*env)->NewIntArray(env, 0);
}

POWER_NATIVE(jfloatArray, GetPartialResultArrayFloat)(JNIEnv *env, jclass c, jint index)
{
    return (*env)->NewFloatArray(env, 0);
}

POWER_NATIVE(jstring, GetPartialResultString)(JNIEnv *env, jclass c, jint index, jint i)
{
    return (*env)->NewStringUTF(env, "");
}

POWER_NATIVE(jint, GetGender)(JNIEnv *env, jclass c) { return 0; }
POWER_NATIVE(jint, ChangeGender)(JNIEnv *env, jclass c, jint gender) { return 0; }
POWER_NATIVE(jlong, GetDIRTimeStemp)(JNIEnv *env, jclass c, jint index) { return 0; /* no timing kept */ }

POWER_NATIVE(jshortArray, GetRecordedPCM)(JNIEnv *env, jclass c) { return short_array(env, voice, voice_len); }

/* The speech found in the PCM given, as the recognitions find it; null if none. */
POWER_NATIVE(jshortArray, GetEPDPCM)(JNIEnv *env, jclass c)
{
    recognise(voice, voice_len, &voice_result);
    return epd_array(env, &voice_result, 0);
}

/* The RMS of each 10 ms frame of the speech found. */
POWER_NATIVE(jfloatArray, GetEnergy)(JNIEnv *env, jclass c)
{
    jshortArray speech = POWER(GetEPDPCM)(env, c);
    return EDU(RT_1Extract)(env, c, speech, voice_result.epd_len);
}

/* The pitch (Hz, 0 unvoiced) of each 10 ms frame of the first n samples, at 16 kHz (the rate callers give). */
POWER_NATIVE(jfloatArray, GetPitch)(JNIEnv *env, jclass c, jshortArray pcm, jint rate, jint n)
{
    int len;
    short *x = get_shorts(env, pcm, &len);
    if (n < len) len = n < 0 ? 0 : n;
    float *hz = malloc(sizeof(float) * (len / HOP + 1));
    for (int i = 0; i < len / HOP; i++) hz[i] = pitch_hz(x, len, i * HOP);
    jfloatArray a = float_array(env, hz, len / HOP);
    free(hz);
    free(x);
    return a;
}
