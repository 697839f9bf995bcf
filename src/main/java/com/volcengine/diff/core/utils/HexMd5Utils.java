/*
 * Converts between bytes and lowercase hex text and computes MD5 digests of files, file ranges,
 * strings and byte arrays, rendering each digest with toHexString. The MD5 helpers differ on
 * failure: fileMd5 and bytesMd5 return an empty string, stringMd5 and bytesMd5Range return null,
 * and fileMd5Partial throws.
 */
package com.volcengine.diff.core.utils;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.LimitedFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class HexMd5Utils {

    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Converts a byte array into a string of hexadecimal characters
     *
     * @param bytes the byte array
     * @return hex string representation
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        return toHexString(bytes, 0, bytes.length);
    }

    public static String toHexString(byte[] bytes, int off, int len) {

        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        } else if (off < 0 || off + len > bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        char[] buf = new char[len * 2];
        int j = 0;
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as ff
            // instead of giving a negative index.
            int b = bytes[i + off] & 0xFF;
            // The high nibble picks the first character and the low nibble the second; 0x3C gives
            // '3' then 'c'.
            buf[j++] = HEX_DIGITS[b >> 4];
            buf[j++] = HEX_DIGITS[b & 0x0F];
        }

        return new String(buf, 0, buf.length);
    }

    /**
     * Converts the string representation of a hex binary back into
     * its byte representation
     *
     * @param hexBinary the hex binary representation
     * @return the byte representation
     * @throws IllegalArgumentException if the string cannot be parsed
     */
    public static byte[] fromHexString(String hexBinary)
            throws IllegalArgumentException {

        // Null, odd-length and non-hex input is rejected. For example, "0aff" gives {0x0A, 0xFF}.
        if (hexBinary == null || hexBinary.length() % 2 == 1) {
            throw new IllegalArgumentException(
                    "hexBinary needs to be even-length: " + hexBinary);
        }
        char[] hex = hexBinary.toCharArray();
        byte bytes[] = new byte[hex.length / 2];
        for (int i = 0; i < hex.length; i += 2) {
            // Character.digit with radix 16 accepts both upper- and lowercase letters and returns
            // -1 for anything else.
            int high = Character.digit(hex[i], 16);
            int low = Character.digit(hex[i + 1], 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("hexBinary has a non-hex digit: " + hexBinary);
            }
            // For the pair 'F','0', 15 shifted left by 4 plus 0 is 240, which the cast stores as
            // byte -16.
            bytes[i / 2] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    @NonNull
    public static String fileMd5(File file) {
        // A null or missing file gives an empty string instead of a digest.
        if (file == null || !file.exists()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (digest == null) {
                return "";
            }
            // The file is streamed in 8192-byte chunks so it is never loaded whole, and
            // try-with-resources closes the stream even if reading fails.
            try (FileInputStream in = new FileInputStream(file)) {
                byte buffer[] = new byte[8192];
                int len;
                while ((len = in.read(buffer, 0, 8192)) > 0) {
                    digest.update(buffer, 0, len);
                }
            }
            return toHexString(digest.digest());
        } catch (Exception e) {
            // Any failure while opening, reading or hashing gives an empty string, the same value
            // as for a missing file.
            return "";
        }
    }

    @NonNull
    public static String fileMd5Partial(@NonNull File file, long start, int length) {
        // Only a missing file maps to an empty string; any later failure becomes an
        // IllegalStateException naming the file.
        if (!file.exists()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (digest == null) {
                return "";
            }
            // Only the bytes that the stream built from start and length yields are hashed, using
            // the same 8192-byte loop as fileMd5.
            try (LimitedFileInputStream in = new LimitedFileInputStream(file, start, length)) {
                byte buffer[] = new byte[8192];
                int len;
                while ((len = in.read(buffer, 0, 8192)) > 0) {
                    digest.update(buffer, 0, len);
                }
            }
            return toHexString(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to get md5 of " + file, e);
        }
    }

    public static String stringMd5(String data) {
        // Null or empty text, and any failure, gives null here, unlike bytesMd5, which gives an
        // empty string.
        if (data == null || data.length() == 0) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data.getBytes("UTF-8"));
            return toHexString(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static String bytesMd5(byte[] input) {
        // A null or empty array gives an empty string rather than the MD5 of zero bytes.
        if (input == null || input.length == 0) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input);
            return toHexString(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    public static String bytesMd5Range(byte[] input, int start, int len) {
        if (input == null || start < 0 || len <= 0) {
            return null;
        }
        try {
            // For a 10-byte array, start 8 with len 4 ends at 12, past the end, so null is
            // returned.
            if (start + len > input.length) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input, start, len);
            return toHexString(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }


}
