/*
 * Null-tolerant string helpers: null becomes an empty string, and null or zero-length text counts
 * as empty.
 */
package com.volcengine.diff.core.utils;

public class StringUtils {
    public static String toStringOrEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
