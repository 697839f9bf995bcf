package com.volcengine.diff.core.utils;

public class StringUtils2 {
    /**
     * Null becomes an empty string; anything else uses its own toString.
     */
    public static String toStringOrEmpty(Object value) {
        return value == null ? "" : value.toString();
    }
}
