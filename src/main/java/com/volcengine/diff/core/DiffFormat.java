/*
 * Defines the diff file layout: the 4-byte magic, then int fields at fixed offsets inside a
 * 64-byte header, read big-endian by DiffStreamReader, plus the known format version, algorithm
 * flag and SDK level.
 */
package com.volcengine.diff.core;

/**
 * {@code diff} format
 */
public class DiffFormat {
    public static final String EXTENSION = ".diff";

    public static final byte[] MAGIC = new byte[]{'d', 'i', 'f', 'f'};
    public static final int HEADER_SIZE = 64;
    public static final int MAGIC_OFFSET = 0;
    public static final int VERSION_OFFSET = 4;
    public static final int MIN_SDK_OFFSET = 8;
    public static final int FLAGS_OFFSET = 12;
    public static final int ALGORITHM_OFFSET = 16;
    public static final int OLD_VERIFY_OFFSET = 20;
    public static final int NEW_VERIFY_OFFSET = 24;
    public static final int EXTRA_OFFSET = 28;
    /**
     * This slot stores where the payload block begins, and the block itself starts with the
     * payload size.
     */
    public static final int BINARY_DATA_OFFSET_POS = 60;

    public static final int FORMAT_VERSION_1 = 1;
    public static final int ALGORITHM_WP0000 = 0x00010000;
    public static final int ALGORITHM_DEFAULT = ALGORITHM_WP0000;

    public static final int MIN_SDK_VERSION = 1;
    public static final int SDK_VERSION = 1;

}
