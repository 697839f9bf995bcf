/*
 * Reads a file normally through array reads, but zeroes the bytes that fall in [skipOffset,
 * skipEnd) before returning them, so callers see the file with one region blanked. position counts
 * the bytes already returned and is used to place each chunk relative to that region.
 */
package com.volcengine.diff.core;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LimitedFileInputStream extends FileInputStream {
    /**
     * 文件长度
     */
    public final long fileLength;
    /**
     * 需要跳过的位置
     */
    public final long skipOffset;
    /**
     * needs skip-end pos
     */
    public final long skipEnd;
    /**
     * 当前位置
     */
    public long position;

    //    offset     offset + length
    //
    //      |             |
    //     \ /           \ /
    // |---------|-------------|---------|
    //   before       skip       after

    /**
     * @param file    target file
     * @param offset  should skip position
     * @param length  should skip length
     * @throws FileNotFoundException file not found
     */
    public LimitedFileInputStream(@NonNull File file, long offset, int length) throws FileNotFoundException {
        super(file);
        this.skipOffset = offset;
        this.fileLength = file.length();
        this.skipEnd = offset + length;
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);

        // end of file
        if (read == -1) {
            // At end of file the position is set to the file length, so any later chunk counts as
            // lying past the region.
            position = fileLength;
            return -1;
        }

        long before = position;
        long after = position + read;
        // 指定读取范围在不需要跳过的区域之内
        if (after < skipOffset || before >= skipEnd) {
            // do nothing
        }
        // 指定读取范围完全包括跳过区域，跳过区域完全包括在指定读取范围内
        // 指定读取范围的[skipOffset, skipEnd)将被填充为\x0
        else if (before < skipOffset && after >= skipEnd) {
            // Example with region [10, 14): a chunk from 8 to 16 covers the whole region, so 4
            // zero bytes are written starting at off + 10 - 8 = off + 2.
            byte[] nullBytes = new byte[(int) (skipEnd - skipOffset)];
            System.arraycopy(nullBytes, 0, b, (int) (off + skipOffset - before), nullBytes.length);
        }
        // 指定读取范围内跳过区域左边的部分填充为\x0
        // 指定读取范围内的[max(before, skipOffset), after)将被填充为\x0
        else if (after < skipEnd) {
            // Example with region [10, 14): a chunk from 8 to 12 ends inside the region, so its
            // last 12 - 10 = 2 bytes are zeroed; a chunk ending exactly at 10 zeroes 0 bytes.
            byte[] nullBytes = new byte[(int) (after - Math.max(before, skipOffset))];
            System.arraycopy(nullBytes, 0, b, off + read - nullBytes.length, nullBytes.length);
        }
        // 指定读取范围内跳过区域右边的部分填充为\x0
        // 指定读取范围内的[before, skipEnd)将被填充为\x0
        else if (before < skipEnd) {
            // Example with region [10, 14): a chunk from 12 to 20 starts inside the region, so its
            // first 14 - 12 = 2 bytes are zeroed.
            byte[] nullBytes = new byte[(int) (skipEnd - before)];
            System.arraycopy(nullBytes, 0, b, off, nullBytes.length);
        }

        position = after;

        return read;
    }
}
