package com.volcengine.diff.core.compat;

/**
 * The format version an implementation is compatible with.
 */
public interface VersionCompat {
    /**
     * A single integer; nothing here fixes a range or an order for it.
     */
    int getCompatVersion();
}
