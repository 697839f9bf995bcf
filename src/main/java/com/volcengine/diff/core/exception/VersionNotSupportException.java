/*
 * Signals an unsupported version; getErrorCode always returns the fixed value 1002 whatever the
 * message.
 */
package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;

/**
 * version not supported
 */
public class VersionNotSupportException extends PatchException {

    public VersionNotSupportException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    @Override
    public int getErrorCode() {
        return 1002;
    }

}
