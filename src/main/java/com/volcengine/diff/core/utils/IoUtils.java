package com.volcengine.diff.core.utils;

import java.io.Closeable;

public class IoUtils {
    /**
     * Closes each in turn; null entries are skipped and a failing close doesn't stop the rest.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                // Catching Exception, not just IOException, stops a runtime failure in one close
                // from skipping the rest.
                closeable.close();
            } catch (Exception e) {
                //ignore
            }
        }
    }
}
