/*
 * Applies a binary patch through a native routine. patch first creates the output file. It then
 * passes the old, diff and output paths, a memory limit, and the diff's binary data offset and
 * size to the native call. A nonzero native result becomes an exception.
 */
package com.volcengine.diff.core.algorithms;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.DiffFile;
import com.volcengine.diff.core.DiffFormat;
import com.volcengine.diff.core.exception.DiffFilePatchException;
import com.volcengine.diff.core.utils.FileUtils;

import java.io.File;

public abstract class WPPatchAlgorithm implements IPatchAlgorithm {

    // 64MB for patch
    public static final int PATCH_MEMORY_LIMIT = 67108864;
    /**
     * Added to a nonzero native result to form the exception's error code; for example, native
     * result 3 gives code 10003.
     */
    public static final int ERROR_CODE_BASE = 10000;

    /**
     * try to patch
     *
     * @param srcFilePath      old apk path
     * @param patchFilePath    patch apk path
     * @param out              output apk path
     * @return 0 for success, other for failed
     */
    public static native int patchNative(@NonNull String srcFilePath, @NonNull String patchFilePath, @NonNull String out, int memorySizeLimit, int signatureOffset, long signatureLength);

    @Override
    public void patch(@NonNull File oldFile, @NonNull DiffFile diffFile, @NonNull File outputFile) {
        final DiffFile.BinaryDiffData binaryDiffData = diffFile.getBinaryDiffData();

        FileUtils.createFileIfAbsent(outputFile);

        // The binary diff data's offset and size fill the native signature offset and length
        // parameters, with a 64MB memory limit.
        int result = patchNative(oldFile.getAbsolutePath(), diffFile.getFile().getAbsolutePath(), outputFile.getAbsolutePath(),
                PATCH_MEMORY_LIMIT, binaryDiffData.getOffset(), binaryDiffData.getSize());

        if (result != 0) {
            throw new DiffFilePatchException(diffFile, outputFile, ERROR_CODE_BASE + result);
        }
    }

    @Override
    public int getAlgorithm() {
        return DiffFormat.ALGORITHM_WP0000;
    }
}
