package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of every patch failure. Subclasses that don't override getErrorCode report 1000.
 */
public class PatchException extends RuntimeException {
    public static final int DEFAULT_ERROR_CODE = 1000;

    public PatchException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    public PatchException(@NonNull String errorMsg, @Nullable Throwable cause) {
        super(errorMsg, cause);
    }

    /**
     * Subclasses report their own codes. Tests expect 1001 for a bad magic and 1003 for an old
     * file mismatch.
     */
    public int getErrorCode() {
        return DEFAULT_ERROR_CODE;
    }
}
