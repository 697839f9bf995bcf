/*
 * Sends diff-core log calls to Android logcat at the matching level and prefixes every tag with
 * VEDiffPatch/, so tag Foo logs as VEDiffPatch/Foo.
 */
package com.volcengine.patch;

import android.util.Log;

import androidx.annotation.Nullable;

import com.volcengine.diff.core.DiffLogger;
import com.volcengine.diff.core.utils.ThrowableUtils;

public class PatchLogger implements DiffLogger {

    public static final String TAG_PREFIX = "VEDiffPatch/";

    @Override
    public void debug(String tag, String message) {
        Log.d(TAG_PREFIX + tag, message);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(TAG_PREFIX + tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(TAG_PREFIX + tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(TAG_PREFIX + tag, message);
    }

    /**
     * Static, so callers can log without a logger instance. A non-null throwable has its stack
     * trace appended after a newline; with null, the message alone is logged at error level.
     */
    public static void logError(String tag, String message, @Nullable Throwable t) {
        if (t != null) {
            message += "\n" + ThrowableUtils.getStackTraceString(t);
        }

        Log.e(TAG_PREFIX + tag, message);
    }
}
