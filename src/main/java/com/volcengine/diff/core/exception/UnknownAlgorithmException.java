/*
 * Signals that the requested diff algorithm is not recognized; only a message is kept.
 */
package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;

/**
 * diff algorithm is not found
 */
public class UnknownAlgorithmException extends PatchException {

    public UnknownAlgorithmException(@NonNull String errorMsg) {
        super(errorMsg);
    }


}
