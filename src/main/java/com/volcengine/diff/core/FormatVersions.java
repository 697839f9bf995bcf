/*
 * Gives the highest format version and SDK level, each taken directly from a DiffFormat constant,
 * names that describe what is supported.
 */
package com.volcengine.diff.core;

public class FormatVersions {
    public static final int MAX_SUPPORTED_VERSION = DiffFormat.FORMAT_VERSION_1;

    public static final int SDK_VERSION_SUPPORTED = DiffFormat.SDK_VERSION;

    /**
     * @see DiffFormat
     * @see #SDK_VERSION_SUPPORTED
     */
    public static final int MAX_SUPPORTED_MIN_SDK = SDK_VERSION_SUPPORTED;

}
