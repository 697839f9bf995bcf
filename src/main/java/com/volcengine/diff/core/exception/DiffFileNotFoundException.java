/*
 * Signals that a diff file does not exist, carrying a caller-chosen error code that getErrorCode
 * returns unchanged.
 */
package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;

/**
 * diff file not exists
 */
public class DiffFileNotFoundException extends PatchException {
    public final int errorCode;


    public DiffFileNotFoundException(int errorCode, @NonNull String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return this.errorCode;
    }
}
