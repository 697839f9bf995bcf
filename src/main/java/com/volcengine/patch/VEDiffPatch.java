/*
 * Entry points of the patch SDK: with starts a PatchRequestWrapper for a user, getSdkVersion
 * reports 1, and getMd5ByClearedSignature hashes the bytes that ApkSignatureEraser returns from
 * getSigningBlock.
 */
package com.volcengine.patch;

import android.content.Context;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.apk.ApkSignatureEraser;
import com.volcengine.diff.core.utils.HexMd5Utils;
import com.volcengine.diff.core.utils.IoUtils;

import java.io.File;
import java.io.IOException;

public class VEDiffPatch {

    public static PatchRequestWrapper with(@NonNull Context context, @NonNull String userId) {
        return new PatchRequestWrapper(context, userId);
    }

    public static int getSdkVersion() {
        return 1;
    }

    /**
     * 提取 apk 去除签名后的 md5 值
     *
     * @param apkFile apk 文件
     * @return 去除签名并计算 md5
     * @throws IOException IO exception
     */
    public static String getMd5ByClearedSignature(@NonNull File apkFile) throws IOException {
        ApkSignatureEraser eraser = null;
        byte[] signingBlock = null;

        try {
            eraser = new ApkSignatureEraser(apkFile);
            signingBlock = eraser.getSigningBlock();
        } finally {
            // Closing in finally releases the eraser even when getSigningBlock throws. The hash is
            // taken after closing, from the bytes already returned.
            IoUtils.closeQuietly(eraser);
        }

        return HexMd5Utils.bytesMd5(signingBlock);
    }
}
