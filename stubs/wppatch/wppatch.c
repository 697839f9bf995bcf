/*
 * Stand-in for the native patch library libwppatch, which can't be had. It implements the one JNI
 * function WPPatchAlgorithm.patchNative by handing on to libzstd.
 *
 * Payload: the bytes [payloadOffset, payloadOffset + payloadSize) of the diff file are one zstd
 * frame made by `zstd --patch-from=OLD NEW`. It is decoded with the whole old file as the
 * reference prefix, and the result is written to the output path. The old file is held in memory
 * whole, so memorySizeLimit is not used.
 *
 * Returns 0 on success, else: 1 old file unreadable, 2 diff file unreadable or too short,
 * 3 output not writable, 4 corrupt payload, 5 write failed, 6 payload ends inside the frame,
 * 7 out of memory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <zstd.h>

static unsigned char *read_file(const char *path, size_t *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    unsigned char *buf = NULL;
    if (fseeko(f, 0, SEEK_END) == 0) {
        off_t len = ftello(f);
        /* one spare byte, so an empty file still gets a buffer */
        buf = len < 0 ? NULL : malloc((size_t) len + 1);
        if (buf != NULL && (fseeko(f, 0, SEEK_SET) != 0 || fread(buf, 1, (size_t) len, f) != (size_t) len)) {
            free(buf);
            buf = NULL;
        }
        *size = (size_t) len;
    }
    fclose(f);
    return buf;
}

static int patch(const char *oldPath, const char *diffPath, const char *outPath,
                 long long payloadOffset, long long payloadSize) {
    size_t oldSize = 0;
    unsigned char *old = read_file(oldPath, &oldSize);
    if (old == NULL) {
        return 1;
    }
    FILE *diff = fopen(diffPath, "rb");
    if (diff == NULL || payloadOffset < 0 || payloadSize < 0 || fseeko(diff, payloadOffset, SEEK_SET) != 0) {
        if (diff != NULL) fclose(diff);
        free(old);
        return 2;
    }
    FILE *out = fopen(outPath, "wb");
    if (out == NULL) {
        fclose(diff);
        free(old);
        return 3;
    }

    int rc = 0;
    size_t inCap = ZSTD_DStreamInSize(), outCap = ZSTD_DStreamOutSize();
    unsigned char *inBuf = malloc(inCap), *outBuf = malloc(outCap);
    ZSTD_DCtx *dctx = ZSTD_createDCtx();
    if (inBuf == NULL || outBuf == NULL || dctx == NULL) {
        rc = 7;
    } else {
        /* the frame's window spans the whole old file */
        ZSTD_DCtx_setParameter(dctx, ZSTD_d_windowLogMax, ZSTD_dParam_getBounds(ZSTD_d_windowLogMax).upperBound);
        if (ZSTD_isError(ZSTD_DCtx_refPrefix(dctx, old, oldSize))) {
            rc = 4;
        }
    }
    long long remaining = payloadSize;
    size_t last = 1;
    while (rc == 0 && remaining > 0) {
        size_t want = remaining < (long long) inCap ? (size_t) remaining : inCap;
        size_t got = fread(inBuf, 1, want, diff);
        if (got != want) {
            rc = 2;
            break;
        }
        remaining -= (long long) got;
        ZSTD_inBuffer input = {inBuf, got, 0};
        while (rc == 0 && input.pos < input.size) {
            ZSTD_outBuffer output = {outBuf, outCap, 0};
            last = ZSTD_decompressStream(dctx, &output, &input);
            if (ZSTD_isError(last)) {
                rc = 4;
            } else if (fwrite(outBuf, 1, output.pos, out) != output.pos) {
                rc = 5;
            }
        }
    }
    if (rc == 0 && last != 0) {
        rc = 6;
    }

    ZSTD_freeDCtx(dctx);
    free(inBuf);
    free(outBuf);
    fclose(diff);
    if (fclose(out) != 0 && rc == 0) {
        rc = 5;
    }
    free(old);
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_volcengine_diff_core_algorithms_WPPatchAlgorithm_patchNative(
        JNIEnv *env, jclass clazz, jstring srcFilePath, jstring patchFilePath, jstring outPath,
        jint memorySizeLimit, jint payloadOffset, jlong payloadSize) {
    const char *src = (*env)->GetStringUTFChars(env, srcFilePath, NULL);
    const char *diff = (*env)->GetStringUTFChars(env, patchFilePath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outPath, NULL);
    int rc = patch(src, diff, out, payloadOffset, payloadSize);
    (*env)->ReleaseStringUTFChars(env, srcFilePath, src);
    (*env)->ReleaseStringUTFChars(env, patchFilePath, diff);
    (*env)->ReleaseStringUTFChars(env, outPath, out);
    return rc;
}
