/*
 * Signals a failed package signature check, optionally wrapping a cause that may be null;
 * getErrorCode always returns the fixed value 1006.
 */
package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * package signature verify failed
 */

public class PackageSignatureException extends PatchException {
    public PackageSignatureException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    public PackageSignatureException(@NonNull String errorMsg, @Nullable Throwable cause) {
        super(errorMsg, cause);

    }

    @Override
    public int getErrorCode() {
        return 1006;
    }
}
