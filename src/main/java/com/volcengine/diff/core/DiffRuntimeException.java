/*
 * Unchecked exception that keeps a message and its cause; NativeLibLoader throws it when a library
 * fails to load.
 */
package com.volcengine.diff.core;

import androidx.annotation.NonNull;

public class DiffRuntimeException extends RuntimeException {
    public DiffRuntimeException(@NonNull String errorMsg, @NonNull Throwable e) {
        super(errorMsg, e);
    }
}
