/*
 * Stand-in for the native library that privelix.Env wraps through JNI; the real one can't be had
 * here. It keeps an environment with its message streams, does the dense linear algebra through
 * CBLAS and LAPACKE, the sparse Cholesky factor with AMD ordering from SuiteSparse, and stands
 * for a licence server that always refuses, so the optimizer behind the licence never runs.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <cblas.h>
#include <lapacke.h>
#include <amd.h>

enum { OK, ERR_LICENSE, ERR_FILE_OPEN, ERR_NOT_POSDEF, ERR_NO_CONVERGENCE };

/* One entry for every privelix.rescode value, indexed by that value. */
static const char *codes[][2] = {
    { "ok", "No error occurred." },
    { "err_license", "A license cannot be located or checked out." },
    { "err_file_open", "A file cannot be opened." },
    { "err_not_posdef", "The matrix is not positive definite." },
    { "err_no_convergence", "The eigenvalue computation did not converge." },
};

#define MAJOR 11
#define MINOR 1
#define BUILD 1

typedef struct {
    char *licpath;
    int debug, licwait, licdebug, haslicode;
    int licode[21];
    int attached[4];
    FILE *linked[4];
} env_t;

typedef struct { env_t *env; } task_t;

static env_t *E(jlong h) { return (env_t *) (intptr_t) h; }

static char *dupstr(JNIEnv *j, jstring s)
{
    if (s == NULL) return NULL;
    const char *c = (*j)->GetStringUTFChars(j, s, NULL);
    char *r = strdup(c);
    (*j)->ReleaseStringUTFChars(j, s, c);
    return r;
}

/* Throws privelix.Error whose message starts with the code's symbolic name. */
static void fail(JNIEnv *j, int code, const char *fmt, ...)
{
    char msg[1024];
    int n = snprintf(msg, sizeof msg, "%s: ", codes[code][0]);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg + n, sizeof msg - n, fmt, ap);
    va_end(ap);
    (*j)->ThrowNew(j, (*j)->FindClass(j, "privelix/Error"), msg);
}

/* Writes a message to stream k: to the Java handler when attached, and to the linked file. */
static void say(JNIEnv *j, jobject self, env_t *e, int k, const char *fmt, ...)
{
    char msg[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if (e->linked[k]) {
        fputs(msg, e->linked[k]);
        fflush(e->linked[k]);
    }
    if (e->attached[k]) {
        jmethodID m = (*j)->GetMethodID(j, (*j)->GetObjectClass(j, self), "stream_func", "(ILjava/lang/String;)V");
        jstring s = (*j)->NewStringUTF(j, msg);
        (*j)->CallVoidMethod(j, self, m, (jint) k, s);
        (*j)->DeleteLocalRef(j, s);
    }
}

JNIEXPORT jboolean JNICALL Java_privelix_Env_checkversion(JNIEnv *j, jclass c) { return JNI_TRUE; }

JNIEXPORT jlong JNICALL Java_privelix_Env_createEnv(JNIEnv *j, jclass c, jstring licpath, jboolean debug)
{
    env_t *e = calloc(1, sizeof *e);
    e->licpath = dupstr(j, licpath);
    e->debug = debug;
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_privelix_Env_deleteEnv(JNIEnv *j, jclass c, jlong h)
{
    env_t *e = E(h);
    for (int k = 0; k < 4; k++)
        if (e->linked[k]) fclose(e->linked[k]);
    free(e->licpath);
    free(e);
}

static void attach(jlong h, int k, int on)
{
    if (E(h)) E(h)->attached[k] = on;
}

JNIEXPORT void JNICALL Java_privelix_Env_attachStream(JNIEnv *j, jobject self, jlong h, jint k) { attach(h, k, 1); }
JNIEXPORT void JNICALL Java_privelix_Env_detachStream(JNIEnv *j, jobject self, jlong h, jint k) { attach(h, k, 0); }

JNIEXPORT void JNICALL Java_privelix_Env_p_1linkfiletoenvstream(JNIEnv *j, jobject self, jlong h, jint k, jstring file, jint append)
{
    env_t *e = E(h);
    char *name = dupstr(j, file);
    FILE *f = name ? fopen(name, append ? "a" : "w") : NULL;
    if (f == NULL)
        fail(j, ERR_FILE_OPEN, "cannot open '%s' for stream %d", name ? name : "(null)", k);
    else {
        if (e->linked[k]) fclose(e->linked[k]);
        e->linked[k] = f;
    }
    free(name);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1echointro(JNIEnv *j, jobject self, jlong h, jint longver)
{
    env_t *e = E(h);
    say(j, self, e, 0, "Privelix native stand-in, version %d.%d.%d\n", MAJOR, MINOR, BUILD);
    if (longver) {
        say(j, self, e, 0, "Dense linear algebra through CBLAS and LAPACKE, sparse Cholesky with AMD ordering.\n");
        say(j, self, e, 0, "Licence server stand-in: every checkout is refused.\n");
    }
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1getversion(JNIEnv *j, jclass c, jintArray major, jintArray minor, jintArray build)
{
    jint v[3] = { MAJOR, MINOR, BUILD };
    (*j)->SetIntArrayRegion(j, major, 0, 1, v);
    (*j)->SetIntArrayRegion(j, minor, 0, 1, v + 1);
    (*j)->SetIntArrayRegion(j, build, 0, 1, v + 2);
}

static void putcstr(JNIEnv *j, jbyteArray a, const char *s)
{
    jsize n = (*j)->GetArrayLength(j, a), len = strlen(s);
    if (len >= n) len = n - 1;
    (*j)->SetByteArrayRegion(j, a, 0, len, (const jbyte *) s);
    (*j)->SetByteArrayRegion(j, a, len, 1, (const jbyte *) "");
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1getcodedesc(JNIEnv *j, jclass c, jint code, jbyteArray sym, jbyteArray str)
{
    putcstr(j, sym, codes[code][0]);
    putcstr(j, str, codes[code][1]);
}

static double *get(JNIEnv *j, jdoubleArray a) { return (*j)->GetDoubleArrayElements(j, a, NULL); }

/* Hands the elements back; written ones are copied into the Java array. */
static void put(JNIEnv *j, jdoubleArray a, double *p, int written)
{
    (*j)->ReleaseDoubleArrayElements(j, a, p, written ? 0 : JNI_ABORT);
}

static CBLAS_TRANSPOSE T(jint t) { return t ? CblasTrans : CblasNoTrans; }
static CBLAS_UPLO U(jint u) { return u ? CblasUpper : CblasLower; }

JNIEXPORT void JNICALL Java_privelix_Env_p_1axpy(JNIEnv *j, jobject self, jlong h, jint n, jdouble alpha, jdoubleArray x, jdoubleArray y)
{
    double *px = get(j, x), *py = get(j, y);
    cblas_daxpy(n, alpha, px, 1, py, 1);
    put(j, x, px, 0);
    put(j, y, py, 1);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1dot(JNIEnv *j, jobject self, jlong h, jint n, jdoubleArray x, jdoubleArray y, jdoubleArray xty)
{
    double *px = get(j, x), *py = get(j, y);
    double r = cblas_ddot(n, px, 1, py, 1);
    put(j, x, px, 0);
    put(j, y, py, 0);
    (*j)->SetDoubleArrayRegion(j, xty, 0, 1, &r);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1gemv(JNIEnv *j, jobject self, jlong h, jint transa, jint m, jint n, jdouble alpha, jdoubleArray a, jdoubleArray x, jdouble beta, jdoubleArray y)
{
    double *pa = get(j, a), *px = get(j, x), *py = get(j, y);
    cblas_dgemv(CblasColMajor, T(transa), m, n, alpha, pa, m > 1 ? m : 1, px, 1, beta, py, 1);
    put(j, a, pa, 0);
    put(j, x, px, 0);
    put(j, y, py, 1);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1gemm(JNIEnv *j, jobject self, jlong h, jint transa, jint transb, jint m, jint n, jint k, jdouble alpha, jdoubleArray a, jdoubleArray b, jdouble beta, jdoubleArray c)
{
    double *pa = get(j, a), *pb = get(j, b), *pc = get(j, c);
    int lda = transa ? k : m, ldb = transb ? n : k;
    cblas_dgemm(CblasColMajor, T(transa), T(transb), m, n, k, alpha, pa, lda > 1 ? lda : 1, pb, ldb > 1 ? ldb : 1, beta, pc, m > 1 ? m : 1);
    put(j, a, pa, 0);
    put(j, b, pb, 0);
    put(j, c, pc, 1);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1syrk(JNIEnv *j, jobject self, jlong h, jint ul, jint trans, jint n, jint k, jdouble alpha, jdoubleArray a, jdouble beta, jdoubleArray c)
{
    double *pa = get(j, a), *pc = get(j, c);
    int lda = trans ? k : n;
    cblas_dsyrk(CblasColMajor, U(ul), T(trans), n, k, alpha, pa, lda > 1 ? lda : 1, beta, pc, n > 1 ? n : 1);
    put(j, a, pa, 0);
    put(j, c, pc, 1);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1potrf(JNIEnv *j, jobject self, jlong h, jint ul, jint n, jdoubleArray a)
{
    double *pa = get(j, a);
    int info = LAPACKE_dpotrf(LAPACK_COL_MAJOR, ul ? 'U' : 'L', n, pa, n > 1 ? n : 1);
    put(j, a, pa, info == 0);
    if (info > 0)
        fail(j, ERR_NOT_POSDEF, "potrf: the leading minor of order %d is not positive definite", info);
}

/* Eigenvalues into w, ascending; with vectors, a is replaced by them, else a is left as it was. */
static void eig(JNIEnv *j, const char *name, char jobz, jint ul, jint n, jdoubleArray a, jdoubleArray w)
{
    double *pa = get(j, a), *pw = get(j, w);
    int info = LAPACKE_dsyevd(LAPACK_COL_MAJOR, jobz, ul ? 'U' : 'L', n, pa, n > 1 ? n : 1, pw);
    put(j, a, pa, jobz == 'V' && info == 0);
    put(j, w, pw, info == 0);
    if (info > 0)
        fail(j, ERR_NO_CONVERGENCE, "%s: %d off-diagonal elements did not converge to zero", name, info);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1syeig(JNIEnv *j, jobject self, jlong h, jint ul, jint n, jdoubleArray a, jdoubleArray w)
{
    eig(j, "syeig", 'N', ul, n, a, w);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1syevd(JNIEnv *j, jobject self, jlong h, jint ul, jint n, jdoubleArray a, jdoubleArray w)
{
    eig(j, "syevd", 'V', ul, n, a, w);
}

static int ascending(const void *a, const void *b) { return *(const int *) a - *(const int *) b; }

static void out(JNIEnv *j, jobjectArray o, jobject a) { (*j)->SetObjectArrayElement(j, o, 0, a); }

/*
 * Factors A(perm,perm) + diag(d) = L L^T for the symmetric A given by its lower triangle in
 * columns. L comes back in the same column layout, each column's diagonal entry first.
 */
JNIEXPORT void JNICALL Java_privelix_Env_p_1computesparsecholesky(JNIEnv *j, jobject self, jlong h, jint multithread, jint ordermethod, jdouble tol, jint n,
    jintArray anzc, jlongArray aptrc, jintArray asubc, jdoubleArray avalc, jobjectArray perm, jobjectArray diag,
    jobjectArray lnzc, jobjectArray lptrc, jlongArray lensubnval, jobjectArray lsubc, jobjectArray lvalc)
{
    jint *nz = (*j)->GetIntArrayElements(j, anzc, NULL), *sub = (*j)->GetIntArrayElements(j, asubc, NULL);
    jlong *ptr = (*j)->GetLongArrayElements(j, aptrc, NULL);
    double *val = get(j, avalc);
    int nnz = 0;
    for (int c = 0; c < n; c++) nnz += nz[c];

    /* A compacted by columns, then the order: identity, or AMD on the pattern of A + A^T. */
    int *ap = malloc((n + 1) * sizeof(int)), *ai = malloc((nnz + 1) * sizeof(int));
    int *p = malloc((n + 1) * sizeof(int)), *pinv = malloc((n + 1) * sizeof(int));
    ap[0] = 0;
    for (int c = 0; c < n; c++) {
        memcpy(ai + ap[c], sub + ptr[c], nz[c] * sizeof(int));
        ap[c + 1] = ap[c] + nz[c];
    }
    if (ordermethod == 0 || amd_order(n, ap, ai, p, NULL, NULL) < 0)
        for (int i = 0; i < n; i++) p[i] = i;
    for (int i = 0; i < n; i++) pinv[p[i]] = i;

    /* B = A(perm,perm), its lower triangle by columns. */
    int *bp = calloc(n + 1, sizeof(int)), *bi = malloc((nnz + 1) * sizeof(int)), *fill = malloc((n + 1) * sizeof(int));
    double *bx = malloc((nnz + 1) * sizeof(double));
    for (int c = 0; c < n; c++)
        for (int q = ap[c]; q < ap[c + 1]; q++) {
            int r = pinv[ai[q]], k = pinv[c];
            bp[(r < k ? r : k) + 1]++;
        }
    for (int k = 0; k < n; k++) bp[k + 1] += bp[k];
    memcpy(fill, bp, n * sizeof(int));
    for (int c = 0; c < n; c++)
        for (int q = ap[c]; q < ap[c + 1]; q++) {
            int r = pinv[ai[q]], k = pinv[c], at = fill[r < k ? r : k]++;
            bi[at] = r > k ? r : k;
            bx[at] = val[ptr[c] + q - ap[c]];
        }

    /* The pattern of L: column k holds B's column k and the columns of its children in the
       elimination tree, below k. */
    int cap = nnz + n + 1, *lp = malloc((n + 1) * sizeof(int)), *li = malloc(cap * sizeof(int));
    int *mark = malloc((n + 1) * sizeof(int)), *head = malloc((n + 1) * sizeof(int)), *next = malloc((n + 1) * sizeof(int));
    for (int k = 0; k < n; k++) head[k] = mark[k] = -1;
    lp[0] = 0;
    for (int k = 0; k < n; k++) {
        int top = lp[k];
        if (top + n - k > cap) li = realloc(li, (cap = 2 * cap + n) * sizeof(int));
        li[top++] = k;
        mark[k] = k;
        for (int q = bp[k]; q < bp[k + 1]; q++)
            if (mark[bi[q]] != k) mark[li[top++] = bi[q]] = k;
        for (int c = head[k]; c >= 0; c = next[c])
            for (int q = lp[c] + 1; q < lp[c + 1]; q++)
                if (li[q] > k && mark[li[q]] != k) mark[li[top++] = li[q]] = k;
        qsort(li + lp[k] + 1, top - lp[k] - 1, sizeof(int), ascending);
        lp[k + 1] = top;
        if (top - lp[k] > 1) {
            int parent = li[lp[k] + 1];
            next[k] = head[parent];
            head[parent] = k;
        }
    }

    /* The values: B scattered into L, then right-looking elimination, column by column. */
    double *lx = calloc(lp[n] + 1, sizeof(double)), *d = calloc(n + 1, sizeof(double));
    int *pos = mark;
    for (int k = 0; k < n; k++) {
        for (int q = lp[k]; q < lp[k + 1]; q++) pos[li[q]] = q;
        for (int q = bp[k]; q < bp[k + 1]; q++) lx[pos[bi[q]]] += bx[q];
    }
    for (int k = 0; k < n; k++) {
        double pivot = lx[lp[k]];
        if (pivot < tol) {
            d[k] = tol - pivot;
            pivot = tol;
        }
        lx[lp[k]] = sqrt(pivot);
        for (int q = lp[k] + 1; q < lp[k + 1]; q++) lx[q] /= lx[lp[k]];
        for (int q = lp[k] + 1; q < lp[k + 1]; q++) {
            int c = li[q];
            for (int t = lp[c]; t < lp[c + 1]; t++) pos[li[t]] = t;
            for (int t = q; t < lp[k + 1]; t++) lx[pos[li[t]]] -= lx[t] * lx[q];
        }
    }

    jint *cnt = malloc((n + 1) * sizeof(jint));
    jlong *start = malloc((n + 1) * sizeof(jlong)), total = lp[n];
    for (int k = 0; k < n; k++) {
        cnt[k] = lp[k + 1] - lp[k];
        start[k] = lp[k];
    }
    jintArray jperm = (*j)->NewIntArray(j, n), jcnt = (*j)->NewIntArray(j, n), jsub = (*j)->NewIntArray(j, total);
    jlongArray jstart = (*j)->NewLongArray(j, n);
    jdoubleArray jd = (*j)->NewDoubleArray(j, n), jval = (*j)->NewDoubleArray(j, total);
    (*j)->SetIntArrayRegion(j, jperm, 0, n, p);
    (*j)->SetIntArrayRegion(j, jcnt, 0, n, cnt);
    (*j)->SetIntArrayRegion(j, jsub, 0, total, li);
    (*j)->SetLongArrayRegion(j, jstart, 0, n, start);
    (*j)->SetDoubleArrayRegion(j, jd, 0, n, d);
    (*j)->SetDoubleArrayRegion(j, jval, 0, total, lx);
    (*j)->SetLongArrayRegion(j, lensubnval, 0, 1, &total);
    out(j, perm, jperm);
    out(j, diag, jd);
    out(j, lnzc, jcnt);
    out(j, lptrc, jstart);
    out(j, lsubc, jsub);
    out(j, lvalc, jval);

    (*j)->ReleaseIntArrayElements(j, anzc, nz, JNI_ABORT);
    (*j)->ReleaseIntArrayElements(j, asubc, sub, JNI_ABORT);
    (*j)->ReleaseLongArrayElements(j, aptrc, ptr, JNI_ABORT);
    put(j, avalc, val, 0);
    void *owned[] = { ap, ai, p, pinv, bp, bi, fill, bx, lp, li, mark, head, next, lx, d, cnt, start };
    for (size_t i = 0; i < sizeof owned / sizeof *owned; i++) free(owned[i]);
}

/* Solves L x = b, or L^T x = b when transposed, in place in b, for L as the factor gives it. */
JNIEXPORT void JNICALL Java_privelix_Env_p_1sparsetriangularsolvedense(JNIEnv *j, jobject self, jlong h, jint transposed, jint n,
    jintArray lnzc, jlongArray lptrc, jlong lensubnval, jintArray lsubc, jdoubleArray lvalc, jdoubleArray b)
{
    jint *nz = (*j)->GetIntArrayElements(j, lnzc, NULL), *sub = (*j)->GetIntArrayElements(j, lsubc, NULL);
    jlong *ptr = (*j)->GetLongArrayElements(j, lptrc, NULL);
    double *v = get(j, lvalc), *x = get(j, b);
    if (!transposed)
        for (int k = 0; k < n; k++) {
            x[k] /= v[ptr[k]];
            for (jlong t = ptr[k] + 1; t < ptr[k] + nz[k]; t++) x[sub[t]] -= v[t] * x[k];
        }
    else
        for (int k = n - 1; k >= 0; k--) {
            for (jlong t = ptr[k] + 1; t < ptr[k] + nz[k]; t++) x[k] -= v[t] * x[sub[t]];
            x[k] /= v[ptr[k]];
        }
    (*j)->ReleaseIntArrayElements(j, lnzc, nz, JNI_ABORT);
    (*j)->ReleaseIntArrayElements(j, lsubc, sub, JNI_ABORT);
    (*j)->ReleaseLongArrayElements(j, lptrc, ptr, JNI_ABORT);
    put(j, lvalc, v, 0);
    put(j, b, x, 1);
}

/* The licence server stand-in: every checkout is refused, and so no licence is ever held. */
static void refuse(JNIEnv *j, jobject self, env_t *e, const char *what)
{
    const char *path = e->licpath ? e->licpath : "(none)";
    if (e->licdebug)
        say(j, self, e, 0, "Licence: trying licence path '%s'\n", path);
    say(j, self, e, 2, "Licence refused for %s: no licence server answers for licence path '%s'\n", what, path);
    fail(j, ERR_LICENSE, "%s refused, licence path '%s'", what, path);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1checkoutlicense(JNIEnv *j, jobject self, jlong h, jint feature)
{
    char what[64];
    snprintf(what, sizeof what, "checkout of feature %d", feature);
    refuse(j, self, E(h), what);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1expirylicenses(JNIEnv *j, jobject self, jlong h, jlongArray expiry)
{
    refuse(j, self, E(h), "expiry of licences");
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1checkinlicense(JNIEnv *j, jobject self, jlong h, jint feature) {}
JNIEXPORT void JNICALL Java_privelix_Env_p_1checkinall(JNIEnv *j, jobject self, jlong h) {}
JNIEXPORT void JNICALL Java_privelix_Env_p_1resetexpirylicenses(JNIEnv *j, jobject self, jlong h) {}
JNIEXPORT void JNICALL Java_privelix_Env_p_1licensecleanup(JNIEnv *j, jclass c) {}

JNIEXPORT void JNICALL Java_privelix_Env_p_1putlicensepath(JNIEnv *j, jobject self, jlong h, jstring path)
{
    free(E(h)->licpath);
    E(h)->licpath = dupstr(j, path);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1putlicensecode(JNIEnv *j, jobject self, jlong h, jintArray code)
{
    E(h)->haslicode = code != NULL;
    if (code) (*j)->GetIntArrayRegion(j, code, 0, 21, E(h)->licode);
}

JNIEXPORT void JNICALL Java_privelix_Env_p_1putlicensewait(JNIEnv *j, jobject self, jlong h, jint wait) { E(h)->licwait = wait; }
JNIEXPORT void JNICALL Java_privelix_Env_p_1putlicensedebug(JNIEnv *j, jobject self, jlong h, jint debug) { E(h)->licdebug = debug; }

JNIEXPORT jlong JNICALL Java_privelix_Task_createTask(JNIEnv *j, jclass c, jlong h)
{
    task_t *t = malloc(sizeof *t);
    t->env = E(h);
    return (jlong) (intptr_t) t;
}

JNIEXPORT void JNICALL Java_privelix_Task_deleteTask(JNIEnv *j, jclass c, jlong t) { free((task_t *) (intptr_t) t); }

/* The optimizer sits behind the licence: no task is run, each gets the licence code. */
JNIEXPORT void JNICALL Java_privelix_Env_p_1optimizebatch(JNIEnv *j, jobject self, jlong h, jboolean israce, jdouble maxtime, jint maxnumthr,
    jlong num, jlongArray tasks, jintArray trmcode, jintArray rcode)
{
    for (jsize i = 0; i < num; i++) {
        jint t = OK, r = ERR_LICENSE;
        (*j)->SetIntArrayRegion(j, trmcode, i, 1, &t);
        (*j)->SetIntArrayRegion(j, rcode, i, 1, &r);
    }
}

/* The stand-in keeps no thread pool. */
JNIEXPORT void JNICALL Java_privelix_Env_p_1shutdownglobalthreadpool(JNIEnv *j, jclass c) {}
