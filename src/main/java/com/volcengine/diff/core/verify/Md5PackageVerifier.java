/*
 * Hashes a package, given as a file or as bytes, with HexMd5Utils and wraps the hex digest in a
 * PackageVerifyInfo of type 1. PackageVerifier.Factory.create(1) builds this class.
 */
package com.volcengine.diff.core.verify;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.utils.HexMd5Utils;

import java.io.File;

/**
 * 使用MD5对包进行校验
 */
public class Md5PackageVerifier implements PackageVerifier {

    @Override
    public PackageVerifyInfo verifyFile(@NonNull File inputFile) {
        String fileMd5 = HexMd5Utils.fileMd5(inputFile);
        // size holds the digest string's length and fileSize holds the input's byte count, so two
        // results compare equal only when the content length also matches.
        return new PackageVerifyInfo(fileMd5.length(), inputFile.length(), getType(), fileMd5);
    }

    @Override
    public PackageVerifyInfo verifyBytes(@NonNull byte[] fileContent) {
        String fileMd5 = HexMd5Utils.bytesMd5(fileContent);
        return new PackageVerifyInfo(fileMd5.length(), fileContent.length, getType(), fileMd5);
    }

    @Override
    public int getType() {
        // Must match the case in PackageVerifier.Factory.create and getTypeName, or verify info
        // becomes unmatched or reads as "Unknown".
        return 1;
    }

    @Override
    public int getCompatVersion() {
        return 1;
    }
}
