/*
 * Signals that a file's magic does not match what is expected; getErrorCode always returns the
 * fixed value 1001.
 */
package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;

/**
 * file magic not match
 */
public class MagicNotMatchException extends PatchException {

    public MagicNotMatchException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    @Override
    public int getErrorCode() {
        return 1001;
    }
}
