/*
 * Declares how a package is checked, from a file or a byte array, into a PackageVerifyInfo, and
 * maps a stored numeric type back to its verifier through Factory.
 */
package com.volcengine.diff.core.verify;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.compat.VersionCompat;

import java.io.File;

public interface PackageVerifier extends VersionCompat {

    PackageVerifyInfo verifyFile(@NonNull File inputFile);

    PackageVerifyInfo verifyBytes(@NonNull byte[] fileContent);

    int getType();

    class Factory {

        public static PackageVerifier create(int type) {
            switch (type) {
                case 1:
                    return new Md5PackageVerifier();
            }

            // Any type other than 1 ends here, so a type read from stored verify info must be one
            // this factory knows.
            throw new IllegalArgumentException("Unknown package verify type");
        }
    }
}
