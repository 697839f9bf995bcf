/*
 * Renders a throwable's printStackTrace output, causes included, as one String by printing through
 * a PrintWriter that wraps a StringWriter.
 */
package com.volcengine.diff.core.utils;

import androidx.annotation.NonNull;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtils {
    @NonNull
    public static String getStackTraceString(@NonNull Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
