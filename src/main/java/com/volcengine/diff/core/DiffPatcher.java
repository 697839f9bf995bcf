/*
 * Applies a diff to an old package and checks both the input and the result. The constructor
 * checks that both files exist and fully parses the diff up front. patch then, when the diff's
 * extra options ask for it, writes a copy of the old file with its signature cleared. It verifies
 * the old package against the diff's recorded info, runs the algorithm chosen by the diff's flag
 * and verifies the output file. Temp files made along the way go into tempFiles and are deleted in
 * a finally block whether patching succeeds or throws. The setters must be called before patch;
 * algorithmProvider has no default.
 */
package com.volcengine.diff.core;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.exception.DiffFileNotFoundException;
import com.volcengine.diff.core.exception.PackageSignatureException;
import com.volcengine.diff.core.exception.PackageVerifyException;
import com.volcengine.diff.core.extra.PackageExtra;
import com.volcengine.diff.core.extra.PackageOptionExt;
import com.volcengine.diff.core.apk.ApkSignatureEraser;
import com.volcengine.diff.core.step.StepTracker;
import com.volcengine.diff.core.utils.FileUtils;
import com.volcengine.diff.core.verify.PackageVerifier;
import com.volcengine.diff.core.verify.PackageVerifyInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class DiffPatcher {
    public static final String TAG = "DiffFilePatcher";
    public final DiffFile diffFileInfo;
    public final File outputFile;
    public final PackageExtra extraInfo;
    public File oldFile;
    public DiffLogger logger = DiffLogger.DEFAULT;
    /**
     * Null until setTempDir is called, and passed unchanged to FileUtils.createTempFileIn.
     */
    public File tempDir;
    /**
     * A Set, so the signature-cleared copy, which is added both when it is created and again when
     * oldFile is redirected to it, is held and deleted once.
     */
    public final Set<File> tempFiles = new HashSet<>();
    public final StepTracker stepTracker = new StepTracker();
    /**
     * Null until setAlgorithmProvider is called, and patch calls it without a check, so it must be
     * set first.
     */
    public AlgorithmProvider algorithmProvider;

    /**
     * When the diff file asks for the old APK's signature to be cleared, the patcher writes a copy of
     * {@code oldFile} without the signature to a temp file, so make sure storage space is large enough when APK is large.
     * <br/>
     * Use {@link #setTempDir(File)} to choose the temp dir.
     *
     * @param oldFile    old installed apk file.
     * @param diffFile   binary diff file.
     * @param outputFile new file on the {@code oldFile} that patched with {@code diffFile}.
     */
    public DiffPatcher(@NonNull File oldFile, @NonNull File diffFile, @NonNull File outputFile) throws IOException {
        if (!oldFile.exists()) {
            throw new DiffFileNotFoundException(1007, "old file not exists " + oldFile);
        }
        if (!diffFile.exists()) {
            throw new DiffFileNotFoundException(1008, "diff file not exists " + diffFile);
        }
        this.oldFile = oldFile;

        // try-with-resources closes the parser's file handle as soon as parse returns; the
        // DiffFile keeps only the parsed values.
        try (DiffFileParser diffFileParser = new DiffFileParser(diffFile)) {
            this.diffFileInfo = diffFileParser.parse();
        }

        this.outputFile = outputFile;

        this.extraInfo = createExtraInfo(diffFileInfo.getExtraInfo());
    }

    @NonNull
    private PackageExtra createExtraInfo(@NonNull JSONObject extraJson) {
        PackageExtra packageExtra = new PackageExtra(new PackageOptionExt());
        packageExtra.readFrom(extraJson);
        return packageExtra;
    }

    private void deleteOldPkgSignatureIfNeeded() {
        PackageOptionExt pkgOptionInfo = extraInfo.getOldPackageOption();
        // The before and after step notifications fire only inside this branch, so listeners for
        // this step hear nothing when the option is off.
        if (pkgOptionInfo.isClearSignature()) {
            stepTracker.notifyStep(StepTracker.DELETE_OLD_PKG_SIGNATURE_STEP, StepTracker.STEP_BEFORE_TYPE);
            File newOldFile = deleteOldPkgSignature(oldFile, pkgOptionInfo);
            // From here on oldFile names the signature-cleared copy, and that copy is what the
            // patch algorithm later reads.
            redirectOldFile(newOldFile, String.format("redirect old file to %s after deleting signature", newOldFile));
            stepTracker.notifyStep(StepTracker.DELETE_OLD_PKG_SIGNATURE_STEP, StepTracker.STEP_AFTER_TYPE);
        }
    }

    @NonNull
    private File deleteOldPkgSignature(@NonNull File oldFile, @NonNull PackageOptionExt oldPackageOptionExt) {
        File outputFile;
        try {
            outputFile = FileUtils.createTempFileIn("sign-delete", "", tempDir);
            // Registered straight away so the file is still deleted if erasing the signature fails
            // below.
            tempFiles.add(outputFile);
        } catch (IOException e) {
            throw new PackageSignatureException("Failed to create temp file for deleting old pkg signature", e);
        }
        try (ApkSignatureEraser apkSignatureEraser = new ApkSignatureEraser(oldFile)) {
            byte[] clearSigBytes = apkSignatureEraser.writeSigningBlockTo(outputFile);
            // The returned bytes are stored on the option object because verifyOldPkg checks them,
            // not the file, when clearing is enabled.
            oldPackageOptionExt.setBytes(clearSigBytes);
        } catch (IOException e) {
            throw new PackageSignatureException("Failed to delete old pkg signature", e);
        }
        return outputFile;
    }

    private void redirectOldFile(@NonNull File newFile, @NonNull String message) {
        logger.info(TAG, message);
        tempFiles.add(newFile);
        oldFile = newFile;
    }

    private void verifyOldPkg() {
        PackageVerifyInfo oldPkgInfo = diffFileInfo.getOldPkgVerifyInfo();
        PackageVerifier packageVerifier = PackageVerifier.Factory.create(oldPkgInfo.getType());

        PackageOptionExt pkgOptionInfo = extraInfo.getOldPackageOption();
        PackageVerifyInfo realOldPkgInfo;
        // When clearing is on, the bytes saved by deleteOldPkgSignature are checked, so that step
        // must run first; otherwise they would be null and error 1003 is thrown.
        if (pkgOptionInfo.isClearSignature()) {
            if (pkgOptionInfo.getBytes() == null) {
                throw new PackageVerifyException(1003,
                        "Failed to generate old pkg verify info, set clear signature option, but cleared signature bytes is null");
            }
            realOldPkgInfo = packageVerifier.verifyBytes(pkgOptionInfo.getBytes());
        } else {
            realOldPkgInfo = packageVerifier.verifyFile(oldFile);
        }
        // Compares the whole recorded PackageVerifyInfo with the computed one through equals; any
        // mismatch fails with 1003 and prints both values.
        if (!Objects.equals(oldPkgInfo, realOldPkgInfo)) {
            throw new PackageVerifyException(1003,
                    "verify old package failed \n" + "control value: " + oldPkgInfo + "\n" + "calculated value: " + realOldPkgInfo);
        }
    }

    private void verifyNewPkg() {
        PackageVerifyInfo newPkgInfo = diffFileInfo.getNewPkgVerifyInfo();
        PackageVerifier packageVerifier = PackageVerifier.Factory.create(newPkgInfo.getType());
        // Checks the file the algorithm just wrote, using the verifier type recorded for the new
        // package; a mismatch fails with 1005.
        PackageVerifyInfo realNewPkgInfo = packageVerifier.verifyFile(outputFile);
        if (!Objects.equals(newPkgInfo, realNewPkgInfo)) {
            throw new PackageVerifyException(1005,
                    "verify new package failed \n" + "control value: " + newPkgInfo + "\n" + "calculated value: " + realNewPkgInfo);
        }
    }

    private void deleteTempFiles() {
        for (File tempFile : tempFiles) {
            FileUtils.deleteQuietly(tempFile);
        }
    }

    public void setLogger(@NonNull DiffLogger logger) {
        this.logger = logger;
    }

    public void setTempDir(@NonNull File tempDir) {
        this.tempDir = tempDir;
    }

    public void addStepListener(@NonNull String stepName, @NonNull StepTracker.StepListener stepListener) {
        stepTracker.addListener(stepName, stepListener);
    }

    public void setAlgorithmProvider(@NonNull AlgorithmProvider algorithmProvider) {
        this.algorithmProvider = algorithmProvider;
    }

    @NonNull
    public DiffFile getDiffFile() {
        return diffFileInfo;
    }

    @NonNull
    public DiffFile patch() {
        try {
            deleteOldPkgSignatureIfNeeded();

            verifyOldPkg();

            algorithmProvider
                    .getPatchAlgorithm(diffFileInfo.getAlgorithm())
                    .patch(oldFile, diffFileInfo, outputFile);

            verifyNewPkg();
            return diffFileInfo;
        } finally {
            // Runs even when a step throws, so a failed patch still removes its temp files.
            deleteTempFiles();
        }
    }
}
