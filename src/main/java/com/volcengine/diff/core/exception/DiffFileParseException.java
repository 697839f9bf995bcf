/*
 * Signals that a diff file could not be parsed, optionally wrapping the underlying cause; it does
 * not override getErrorCode.
 */
package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;

public class DiffFileParseException extends PatchException {

    public DiffFileParseException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    public DiffFileParseException(@NonNull String errorMsg, @NonNull Throwable cause) {
        super(errorMsg, cause);
    }


}
