/*
 * Stand-in for libwahoo-security.so, the JNI library behind com.zalvifen.v2ray.security.WahooSecurity.
 * It holds no key of its own: each call re-reads the file named by a JVM system property, which the local
 * backend stand-in writes and sets at its start.
 *   signingPublicKeys()          <- wahoo.security.signingPublicKeys.file (raw bytes)
 *   telemetryHmacSecret()        <- wahoo.security.telemetryHmacSecret.file (raw bytes)
 *   trustedSigningCertSha256()   <- wahoo.security.trustedSigningCertSha256.file (one hex digest a line)
 *   localIntegrityVerdict(sha)   the given digest against that list: "signature_ok", "signature_mismatch",
 *                                "signature_unavailable" (blank digest), "signature_check_error" (no list)
 * A property that is unset, or names a file that cannot be read, gives null.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* Reads the file named by system property `prop`; NUL-terminated, length in *len. NULL if unset/unreadable. */
static char *read_prop_file(JNIEnv *env, const char *prop, size_t *len) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, prop));
    if (path == NULL) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return NULL;
    size_t cap = 4096, n = 0, r;
    char *buf = malloc(cap + 1);
    while (buf != NULL && (r = fread(buf + n, 1, cap - n, f)) > 0) {
        n += r;
        char *grown = n == cap ? realloc(buf, (cap *= 2) + 1) : buf;
        if (grown == NULL) free(buf);
        buf = grown;
    }
    int failed = ferror(f);
    fclose(f);
    if (buf == NULL || failed) { free(buf); return NULL; }
    buf[n] = 0;
    *len = n;
    return buf;
}

static jbyteArray file_bytes(JNIEnv *env, const char *prop) {
    size_t n;
    char *buf = read_prop_file(env, prop, &n);
    if (buf == NULL) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize)n, (const jbyte *)buf);
    free(buf);
    return out;
}

/* Splits `buf` in place into trimmed, non-blank lines; returns their count, starts in `lines` (up to max). */
static int split_lines(char *buf, char **lines, int max) {
    int count = 0;
    char *save = NULL;
    for (char *line = strtok_r(buf, "\r\n", &save); line != NULL && count < max; line = strtok_r(NULL, "\r\n", &save)) {
        while (isspace((unsigned char)*line)) line++;
        char *end = line + strlen(line);
        while (end > line && isspace((unsigned char)end[-1])) *--end = 0;
        if (*line) lines[count++] = line;
    }
    return count;
}

#define TRUSTED_FILE "wahoo.security.trustedSigningCertSha256.file"
#define MAX_LINES 256

JNIEXPORT jbyteArray JNICALL Java_com_zalvifen_v2ray_security_WahooSecurity_signingPublicKeys(JNIEnv *env, jobject self) {
    return file_bytes(env, "wahoo.security.signingPublicKeys.file");
}

JNIEXPORT jbyteArray JNICALL Java_com_zalvifen_v2ray_security_WahooSecurity_telemetryHmacSecret(JNIEnv *env, jobject self) {
    return file_bytes(env, "wahoo.security.telemetryHmacSecret.file");
}

JNIEXPORT jobjectArray JNICALL Java_com_zalvifen_v2ray_security_WahooSecurity_trustedSigningCertSha256(JNIEnv *env, jobject self) {
    size_t n;
    char *buf = read_prop_file(env, TRUSTED_FILE, &n);
    if (buf == NULL) return NULL;
    char *lines[MAX_LINES];
    int count = split_lines(buf, lines, MAX_LINES);
    jobjectArray out = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, lines[i]));
    free(buf);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_zalvifen_v2ray_security_WahooSecurity_localIntegrityVerdict(JNIEnv *env, jobject self, jstring certSha256) {
    size_t n;
    char *buf = read_prop_file(env, TRUSTED_FILE, &n);
    if (buf == NULL) return (*env)->NewStringUTF(env, "signature_check_error");
    const char *verdict = "signature_unavailable";
    const char *digest = certSha256 == NULL ? NULL : (*env)->GetStringUTFChars(env, certSha256, NULL);
    char *given[1];
    char *copy = digest == NULL ? NULL : strdup(digest);
    if (copy != NULL && split_lines(copy, given, 1) == 1) {
        char *lines[MAX_LINES];
        int count = split_lines(buf, lines, MAX_LINES);
        verdict = "signature_mismatch";
        for (int i = 0; i < count; i++) {
            if (strcasecmp(lines[i], given[0]) == 0) verdict = "signature_ok";
        }
    }
    free(copy);
    if (digest != NULL) (*env)->ReleaseStringUTFChars(env, certSha256, digest);
    free(buf);
    return (*env)->NewStringUTF(env, verdict);
}
