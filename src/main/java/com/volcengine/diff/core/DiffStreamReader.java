/*
 * Wraps a read-only RandomAccessFile with position-based helpers for parsing diff files: seeking,
 * reading big-endian ints and longs, reading sized byte arrays and aligning the pointer. Every
 * call moves one shared file pointer, so callers seek before the reads that depend on a position.
 */
package com.volcengine.diff.core;

import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DiffStreamReader implements Closeable {
    public final RandomAccessFile file;

    public DiffStreamReader(@NonNull File diffFile) throws FileNotFoundException {
        file = new RandomAccessFile(diffFile, "r");
    }

    /**
     * @return unsigned byte
     */
    public int readUnsignedByte() throws IOException {
        byte b = file.readByte();
        // Masks off sign extension so the result is always 0 to 255; for example the byte -1
        // becomes 255.
        return b & 0xFF;
    }

    /**
     * @return byte
     */
    public byte readByte() throws IOException {
        return file.readByte();
    }

    /**
     * @param size to read bytes' size
     * @return byte array
     */
    public byte[] readBytes(int size) throws IOException {
        // Checks the request against the bytes left before allocating, so a negative size or a
        // corrupt length larger than the rest of the file fails with EOFException and never
        // allocates the array.
        long remaining = file.length() - file.getFilePointer();
        if (size < 0 || size > remaining) {
            throw new EOFException("cannot read " + size + " bytes, remaining " + remaining);
        }
        byte[] bytes = new byte[size];
        file.readFully(bytes, 0, size);
        return bytes;
    }

    /**
     * @return int
     */
    public int readInt() throws IOException {
        int i = file.readInt();
        // The assert runs only when JVM assertions are enabled; otherwise a negative value is
        // returned unchanged.
        assert i >= 0;
        return i;
    }

    /**
     * @return int
     */
    public int readIntAt(long offset) throws IOException {
        this.seek(offset);
        int i = file.readInt();
        assert i >= 0;
        return i;
    }

    /**
     * @return long
     */
    public long readLong() throws IOException {
        long l = file.readLong();
        // Under enabled assertions this requires a strictly positive value, so a stored zero fails
        // here.
        assert l > 0;
        return l;
    }

    /**
     * @return pos
     */
    public long getPosition() throws IOException {
        return file.getFilePointer();
    }

    /**
     * seek to position
     *
     * @param offset position to seek to
     */
    public void seek(long offset) throws IOException {
        file.seek(offset);
    }

    /**
     * rewind the position to 0
     */
    public void rewind() throws IOException {
        seek(0);
    }

    /**
     * align the position by {@code alignment}
     *
     * @param alignment align size
     */
    public void alignTo(int alignment) throws IOException {
        long currentFilePointer = getPosition();

        // For a power-of-two alignment this gives the padding up to the next multiple: with
        // alignment 4 and pointer 30, 30 % 4 = 2, 4 - 2 = 2, 2 & 3 = 2, so the pointer moves to
        // 32; at 32 the value is 4 & 3 = 0 and it stays.
        long offset = (alignment - (currentFilePointer % alignment)) & (alignment - 1);

        seek(currentFilePointer + offset);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
