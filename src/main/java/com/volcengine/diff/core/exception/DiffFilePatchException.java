/*
 * Signals a failed patch of a diff file and reports the algorithm code as its error code. Its
 * message is built from the diff file, the algorithm code and the output file. The builder is
 * static because it must run inside the call to the superclass constructor.
 */
package com.volcengine.diff.core.exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.volcengine.diff.core.DiffFile;
import com.volcengine.diff.core.verify.PackageVerifier;
import com.volcengine.diff.core.verify.PackageVerifyInfo;

import java.io.File;

/**
 * failed to patch the diff file
 */
public class DiffFilePatchException extends PatchException {
    public final int algorithmCode;

    public DiffFilePatchException(@NonNull DiffFile error, @NonNull File outputNewFile, int algorithmCode) {
        this(error, outputNewFile, algorithmCode, null);
    }

    public DiffFilePatchException(@NonNull DiffFile error, @NonNull File outputNewFile,
                                  int algorithmCode, @Nullable Throwable cause) {
        super(buildErrorMessage(error, algorithmCode, outputNewFile), cause);
        this.algorithmCode = algorithmCode;
    }

    public static String buildErrorMessage(@NonNull DiffFile error, int algorithmCode, @NonNull File outputNewFile) {
        StringBuilder result = new StringBuilder();
        result.append("Failed to patch the diff file. ").append(error.toString());
        // Lines after the first are best effort: any Throwable, such as a failing verifier lookup
        // or verification, stops the appending and keeps what was added so far.
        try {
            result.append("\n");
            result.append("algorithmCode: ").append(algorithmCode);
            result.append("\n");
            // File.length gives 0 for a missing output file, so an absent result still shows as
            // length 0.
            long newFileLength = outputNewFile.length();
            result.append("outputNewFileLength: ").append(newFileLength);
            result.append("\n");
            // The output is verified with the same verifier type recorded for the old package.
            PackageVerifyInfo newFilePkgVerify = PackageVerifier.Factory.create(error.getOldPkgVerifyInfo().getType()).verifyFile(outputNewFile);
            result.append("outputNewFilePkgVerify: ").append(newFilePkgVerify.toString());
        } catch (Throwable ignore) {
        }
        return result.toString();
    }

    @Override
    public int getErrorCode() {
        return algorithmCode;
    }

}
