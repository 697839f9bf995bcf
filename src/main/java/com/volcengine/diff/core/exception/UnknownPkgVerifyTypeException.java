/*
 * Signals an unrecognized package verify type; it carries only a message.
 */
package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;

/**
 * unknown package verify type
 */
public class UnknownPkgVerifyTypeException extends PatchException {

    public UnknownPkgVerifyTypeException(@NonNull String errorMsg) {
        super(errorMsg);

    }


}
