/*
 * Runs one patch through the public VEDiffPatch API with the paths given as system properties, and
 * reports the outcome on standard output. It fails with a NullPointerException if any of the old,
 * diff or out properties is missing, because new File(null) throws. The callbacks receive either
 * the applied DiffFile or the throwable.
 */
package com.volcengine.patch;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.DiffFile;
import com.volcengine.diff.core.exception.PatchException;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part: patches -Dold with -Ddiff into -Dout and prints what the listener got.
 * mvn -q test -Dtest=PatchExample -Dold=old.apk -Ddiff=patch.diff -Dout=new.apk
 */
@RunWith(RobolectricTestRunner.class)
public class PatchExample {
    @Test
    public void run() {
        File old = new File(System.getProperty("old"));
        File diff = new File(System.getProperty("diff"));
        File out = new File(System.getProperty("out"));

        VEDiffPatch.with(RuntimeEnvironment.getApplication(), "example-user")
                .deviceId("example-device")
                .newRequest(old, diff, out)
                .patch(new PatchRequest.OnPatchListener() {
                    @Override
                    public void onSuccess(@NonNull DiffFile patchedDiffFile) {
                        System.out.println("patched " + out + ": " + patchedDiffFile);
                    }

                    @Override
                    public void onFailed(@NonNull Throwable throwable) {
                        // Errors other than PatchException carry no code, so 0 is printed for
                        // them.
                        int code = throwable instanceof PatchException ? ((PatchException) throwable).getErrorCode() : 0;
                        System.out.println("failed with error code " + code + ": " + throwable);
                    }
                });
    }
}
