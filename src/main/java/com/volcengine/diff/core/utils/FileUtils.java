package com.volcengine.diff.core.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static final long KB_SIZE = 1024;
    public static final long MB_SIZE = KB_SIZE * KB_SIZE;
    /**
     * Each transferFrom call moves at most this much; for example, a 70 MB file takes calls of 30,
     * 30 and 10 MB.
     */
    public static final long COPY_CHUNK_SIZE = 30 * MB_SIZE;// Maximum size of chunk to copy.

    /**
     * <p>
     * Copies a file to a new location without preserving the file date.
     * </p>
     *
     * @param srcFile an existing file to copy, must not be <code>null</code>
     * @param destFile the new file, must not be <code>null</code>
     * @throws NullPointerException if source or destination is <code>null</code>
     * @throws IOException if source or destination is invalid
     * @throws IOException if an IO error occurs during copying
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        // Passes preserveFileDate false, so the copy keeps the time it was written.
        copyFileWithDate(srcFile, destFile, false);
    }

    /**
     * <p>
     * Copies a file to a new location, optionally preserving the file date.
     * </p>
     *
     * <p>
     * This method copies the contents of the specified source file to the specified destination file. The directory
     * holding the destination file is created if it does not exist. If the destination file exists, then this method
     * will overwrite it.
     * </p>
     *
     * <p>
     * <strong>Note:</strong> This method tries to preserve the file's last modified date/times using
     * {@link File#setLastModified(long)}.
     * </p>
     *
     * @param srcFile an existing file to copy, must not be <code>null</code>
     * @param destFile the new file, must not be <code>null</code>
     * @param preserveFileDate true if the file date of the copy should be the same as the original
     * @throws NullPointerException if source or destination is <code>null</code>
     * @throws IOException if source or destination is invalid
     * @throws IOException if an IO error occurs during copying
     *
     */
    public static void copyFileWithDate(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        // check source exists
        checkCopyArgs(srcFile, destFile);
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }

        // Canonical paths catch one file reached through different paths. Opening the destination
        // truncates it, which would wipe the source before it is read.
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
        }

        // create parent directories if it is not exist
        File parentFile = destFile.getParentFile();
        if (parentFile != null) {
            // mkdirs returns false when the directory already exists, so this fails only if it is
            // still not a directory.
            if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
                throw new IOException("Destination '" + parentFile + "' directory cannot be created");
            }
        }

        // check destFile is writable
        if (destFile.exists() && !destFile.canWrite()) {
            throw new IOException("Destination '" + destFile + "' exists but is read-only");
        }

        doCopy(srcFile, destFile, preserveFileDate);
    }

    public static void doCopy(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        // doCopy is public and skips checkCopyArgs, so the destination is checked here too.
        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            input = fis.getChannel();
            output = fos.getChannel();
            long size = input.size();
            long pos = 0;
            long count;
            while (pos < size) {
                count = size - pos > COPY_CHUNK_SIZE ? COPY_CHUNK_SIZE : size - pos;
                long bytesCopied = output.transferFrom(input, pos, count);
                // A zero-byte transfer ends the loop instead of spinning; the length check below
                // then reports the short copy.
                if (bytesCopied == 0) {
                    break;
                }
                pos += bytesCopied;
            }
        } finally {
            // Closed in finally, so the streams and channels are released even when a transfer
            // throws.
            IoUtils.closeQuietly(output, fos, input, fis);
        }

        long srcLen = srcFile.length();
        long dstLen = destFile.length();
        // Only lengths are compared, not contents.
        if (srcLen != dstLen) {
            throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "' Expected length: " + srcLen + " Actual: " + dstLen);
        }
        if (preserveFileDate) {
            // The result of setLastModified is ignored, so failing to keep the date does not fail
            // the copy.
            destFile.setLastModified(srcFile.lastModified());
        }
    }

    public static void checkCopyArgs(File srcFile, File destFile) throws FileNotFoundException {
        if (srcFile == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destFile == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (!srcFile.exists()) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
    }

    @NonNull
    public static File getParentDirectory(@NonNull File file) {
        // A bare relative name such as "a.txt" has no parent; resolving it against the working
        // directory gives one.
        if (file.getParent() == null) {
            return new File(file.getAbsolutePath()).getParentFile();
        }
        return file.getParentFile();
    }

    public static void deleteQuietly(@NonNull File src) {
        if (!src.exists()) {
            return;
        }
        try {
            // A false return from delete is ignored too, so callers can't tell whether the file
            // remains.
            src.delete();
        } catch (Exception e) {
            //ignore
        }
    }

    public static void ensureParentDirs(@NonNull File file) {
        File parent = FileUtils.getParentDirectory(file);
        if (parent.exists()) {
            if (parent.isFile()) {
                throw new IllegalStateException("parent dir exists but not be a dir "
                        + parent);
            }
            return;
        }
        // The result of mkdirs is not checked here.
        parent.mkdirs();
    }

    public static void createFileIfAbsent(@NonNull File file) {
        if (file.exists()) {
            return;
        }
        ensureParentDirs(file);
        try {
            // A false return, meaning the file already exists, is not treated as an error.
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create a new file for " + file, e);
        }
    }

    public static void ensureDirectory(@NonNull File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                return;
            }
            throw new IllegalStateException("file exists, but not a dir " + file);
        }
        file.mkdirs();
    }

    @NonNull
    public static File createTempFileIn(@NonNull String filePrefix, @NonNull String fileSuffix, @Nullable File directory) throws IOException {
        // A null directory uses the system default temp directory.
        if (directory == null) {
            return File.createTempFile(filePrefix, fileSuffix);
        }
        ensureDirectory(directory);
        return File.createTempFile(filePrefix, fileSuffix, directory);
    }

}
