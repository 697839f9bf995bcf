/*
 * Signals a failed package verification, holding a caller-supplied error code that getErrorCode
 * returns as is.
 */
package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;

/**
 * package verify failed
 */
public class PackageVerifyException extends PatchException {
    public final int errorCode;


    public PackageVerifyException(int errorCode, @NonNull String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return this.errorCode;
    }
}
