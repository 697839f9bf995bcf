/*
 * Tests the whole VEDiffPatch request path on Robolectric, from building a request to the listener
 * callback, the output file, the temp directory and the monitor reports. setUp makes a 60000-byte
 * old file and a new file that differs only in the 500 bytes at 20000. The output goes to
 * out/new.apk, whose parent folder does not exist beforehand. Monitor events are read back from
 * Robolectric's log under the tag SDKMonitor. The cleanup tests move the shadowed SystemClock
 * forward and read TempFileManager's package-visible fields.
 */
package com.volcengine.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.DiffFile;
import com.volcengine.diff.core.exception.PatchException;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class VEDiffPatchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    File oldFile;
    File newFile;
    File out;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        byte[] old = PatchInputs.random(60000, 1);
        byte[] changed = old.clone();
        System.arraycopy(PatchInputs.random(500, 2), 0, changed, 20000, 500);
        oldFile = PatchInputs.write(tmp.newFile("old.apk"), old);
        newFile = PatchInputs.write(tmp.newFile("new.apk"), changed);
        out = new File(tmp.getRoot(), "out/new.apk");
    }

    /**
     * Keeps whichever callback arrives: diffFile on success, throwable on failure.
     */
    static class Result implements PatchRequest.OnPatchListener {
        DiffFile diffFile;
        Throwable throwable;

        @Override
        public void onSuccess(@NonNull DiffFile patchedDiffFile) {
            diffFile = patchedDiffFile;
        }

        @Override
        public void onFailed(@NonNull Throwable failure) {
            throwable = failure;
        }
    }

    Result patch(File old, File diff) {
        return patch(old, diff, new Result());
    }

    Result patch(File old, File diff, Result result) {
        VEDiffPatch.with(app, "user-1").deviceId("device-1").newRequest(old, diff, out).patch(result);
        return result;
    }

    File plainDiff() throws Exception {
        return new PatchInputs.Diff(PatchInputs.read(oldFile), oldFile, newFile).build(tmp.newFile());
    }

    File clearSignatureDiff(PatchInputs.Apk apk) throws Exception {
        File cleared = PatchInputs.write(tmp.newFile(), apk.cleared());
        PatchInputs.Diff diff = new PatchInputs.Diff(apk.clearedBlock, cleared, newFile);
        diff.extra = "{\"oldPkgOption\":{\"isClearSignature\":true}}";
        return diff.build(tmp.newFile());
    }

    List<String> monitorEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKMonitor")) {
            events.add(item.msg);
        }
        return events;
    }

    /**
     * Submits an empty task and blocks until it has run, so the assertions come after work queued
     * on the executor earlier. It does nothing when the manager has no executor.
     */
    static void drain(TempFileManager manager) throws Exception {
        if (manager.executor != null) {
            manager.executor.submit(() -> { }).get();
        }
    }

    @Test
    public void patchWritesTheNewFile() throws Exception {
        File diff = plainDiff();
        Result result = patch(oldFile, diff);

        assertNull(result.throwable);
        assertArrayEquals(PatchInputs.read(newFile), PatchInputs.read(out));
        // The DiffFile passed to onSuccess refers to the diff file that was applied.
        assertEquals(diff, result.diffFile.getFile());
        assertEquals(PatchInputs.md5(PatchInputs.read(newFile)), result.diffFile.getNewPkgVerifyInfo().getValue());
    }

    @Test
    public void clearSignaturePatchesARebuiltCopyAndDeletesIt() throws Exception {
        // The OTHER entry sits between v3 and v2, so the rebuilt block differs from the original
        // block beyond a simple cut.
        PatchInputs.Apk apk = new PatchInputs.Apk("", PatchInputs.V3, PatchInputs.OTHER, PatchInputs.V2);
        File oldApk = PatchInputs.write(tmp.newFile(), apk.bytes);

        Result result = patch(oldApk, clearSignatureDiff(apk));

        assertNull(result.throwable);
        assertArrayEquals(PatchInputs.read(newFile), PatchInputs.read(out));
        // The signed original must be unchanged, because the patch works on a rebuilt copy. The
        // copy must be gone from the cache temp folder once the patch has finished.
        assertArrayEquals(apk.bytes, PatchInputs.read(oldApk));
        File[] left = new File(app.getCacheDir(), TempFileManager.TEMP_DIR_NAME).listFiles();
        assertEquals(0, left.length);
    }

    @Test
    public void md5ByClearedSignatureIsTheRebuiltBlocksMd5() throws Exception {
        PatchInputs.Apk apk = new PatchInputs.Apk("", PatchInputs.V2, PatchInputs.OTHER, PatchInputs.V3);
        File file = PatchInputs.write(tmp.newFile(), apk.bytes);

        // The md5 covers only the rebuilt block, v2 then v3 then zeros, not the whole APK.
        assertEquals(PatchInputs.md5(apk.clearedBlock), VEDiffPatch.getMd5ByClearedSignature(file));
    }

    @Test
    public void oldFileThatDoesNotMatchFailsWithItsCode() throws Exception {
        File diff = plainDiff();
        File other = PatchInputs.write(tmp.newFile(), PatchInputs.random(60000, 3));

        Result result = patch(other, diff);

        assertNull(result.diffFile);
        // Mismatch of the old file gives code 1003, no DiffFile reaches the listener, and no
        // output is written.
        assertEquals(1003, ((PatchException) result.throwable).getErrorCode());
        assertFalse(out.exists());
    }

    @Test
    public void eachRunIsReportedToTheMonitor() throws Exception {
        File diff = plainDiff();
        // The second run uses the new file as the old one, so it fails verification. Together the
        // two runs give one success event and one failure event, in that order.
        patch(oldFile, diff);
        patch(newFile, diff);

        List<String> events = monitorEvents();
        assertEquals(2, events.size());
        String success = events.get(0);
        assertTrue(success, success.contains("pkg_patch") && success.contains("\"success\":true")
                && success.contains("\"algorithms\":\"WP0000\"") && success.contains("\"old_pkg_size\":60000")
                && success.contains("\"new_pkg_size\":60000") && success.contains("\"duration\""));
        String failure = events.get(1);
        // The failure event carries the code, the diff's size in bytes and the exception's class
        // name, which comes from the stack trace in the extras.
        assertTrue(failure, failure.contains("\"success\":false") && failure.contains("\"error_code\":1003")
                && failure.contains("\"diff_pkg_size\":" + diff.length()) && failure.contains("PackageVerifyException"));
    }

    @Test
    public void cleanupDeletesOldTempFilesOnceItsIntervalHasPassed() throws Exception {
        TempFileManager manager = TempFileManager.getInstance();
        File dir = manager.getTempDir(app);
        File junk = PatchInputs.write(new File(dir, "junk"), new byte[1]);
        // Exactly JUNK_AGE_MS old, so it counts as junk. The recent file is one minute younger and
        // must survive.
        junk.setLastModified(System.currentTimeMillis() - TempFileManager.JUNK_AGE_MS);
        File recent = PatchInputs.write(new File(dir, "recent"), new byte[1]);
        recent.setLastModified(System.currentTimeMillis() - TempFileManager.JUNK_AGE_MS + 60000);

        // Moves the clock forward to the time the next cleanup is due. Math.max keeps the step at
        // 0 when that time has already passed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, manager.lastCleanTime + TempFileManager.CLEAN_INTERVAL_MS
                - SystemClock.elapsedRealtime())));
        manager.cleanupIfDue(app);
        drain(manager);

        assertFalse(junk.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void missingInputsGiveTheirCodes() throws Exception {
        File diff = plainDiff();

        // A missing old file gives code 1007 and a missing diff gives 1008.
        assertEquals(1007, ((PatchException) patch(new File(tmp.getRoot(), "none"), diff).throwable).getErrorCode());
        assertEquals(1008, ((PatchException) patch(oldFile, new File(tmp.getRoot(), "none")).throwable).getErrorCode());
    }

    @Test
    public void wrongNewControlValueFailsAndTheOutputIsDeletedAndReported() throws Exception {
        PatchInputs.Diff diff = new PatchInputs.Diff(PatchInputs.read(oldFile), oldFile, newFile);
        // A new md5 that the patched output cannot match, so the check runs after the payload has
        // been applied.
        diff.newMd5 = PatchInputs.md5(new byte[1]);

        Result result = patch(oldFile, diff.build(tmp.newFile()));

        assertEquals(1005, ((PatchException) result.throwable).getErrorCode());
        assertFalse(out.exists());
        String event = monitorEvents().get(0);
        // Status 2 and a disk_free_size dimension are reported for this failure, along with code
        // 1005.
        assertTrue(event, event.contains("\"status\":2") && event.contains("\"error_code\":1005")
                && event.contains("\"disk_free_size\""));
    }

    @Test
    public void clearSignatureOnAFileWithoutSigningBlockFails() throws Exception {
        PatchInputs.Diff diff = new PatchInputs.Diff(PatchInputs.read(oldFile), oldFile, newFile);
        diff.extra = "{\"oldPkgOption\":{\"isClearSignature\":true}}";

        Result result = patch(oldFile, diff.build(tmp.newFile()));

        // The clear-signature option on a file with no signing block fails with 1006.
        assertEquals(1006, ((PatchException) result.throwable).getErrorCode());
    }

    @Test
    public void tempCopyIsDeletedWhenALaterStepThrows() throws Exception {
        PatchInputs.Apk apk = new PatchInputs.Apk("", PatchInputs.V2, PatchInputs.V3);
        // This APK has only a v2 entry, so its rebuilt block does not match the diff's md5 and the
        // run fails with 1003. The temp copy must still be deleted.
        File otherApk = PatchInputs.write(tmp.newFile(), new PatchInputs.Apk("", PatchInputs.V2).bytes);

        Result result = patch(otherApk, clearSignatureDiff(apk));

        assertEquals(1003, ((PatchException) result.throwable).getErrorCode());
        assertEquals(0, new File(app.getCacheDir(), TempFileManager.TEMP_DIR_NAME).listFiles().length);
    }

    @Test
    public void errorThatIsNoPatchExceptionIsReportedWithCodeZero() throws Exception {
        // The listener throws inside onSuccess. The throwable is then passed to onFailed and the
        // output file is removed.
        Result result = patch(oldFile, plainDiff(), new Result() {
            @Override
            public void onSuccess(@NonNull DiffFile patchedDiffFile) {
                throw new IllegalStateException("listener failed");
            }
        });

        assertTrue(result.throwable instanceof IllegalStateException);
        assertFalse(out.exists());
        // the success is reported before the listener hears of it, then the listener's failure
        String event = monitorEvents().get(1);
        // The second event is the listener's failure, which has no PatchException code, so it is
        // reported as 0 along with the message.
        assertTrue(event, event.contains("\"error_code\":0") && event.contains("listener failed"));
    }

    @Test
    public void signatureStepDurationIsReportedOnlyWhenItRan() throws Exception {
        PatchInputs.Apk apk = new PatchInputs.Apk("", PatchInputs.V2, PatchInputs.V3);
        patch(oldFile, plainDiff());
        patch(PatchInputs.write(tmp.newFile(), apk.bytes), clearSignatureDiff(apk));

        List<String> events = monitorEvents();
        // The first run has no clear-signature option, so its event has no
        // delete_old_pkg_signature entry. The second run does, and reports a duration for it.
        assertFalse(events.get(0), events.get(0).contains("delete_old_pkg_signature"));
        assertTrue(events.get(1), events.get(1).contains("\"delete_old_pkg_signature\":")
                && events.get(1).contains("\"success\":true"));
    }

    @Test
    public void cleanupWithinTheIntervalOfThePreviousCleanupCleansNothing() throws Exception {
        TempFileManager manager = TempFileManager.getInstance();
        // The first cleanupIfDue is due and sets lastCleanTime. The junk file is created after it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, manager.lastCleanTime + TempFileManager.CLEAN_INTERVAL_MS
                - SystemClock.elapsedRealtime())));
        manager.cleanupIfDue(app);
        File junk = PatchInputs.write(new File(manager.getTempDir(app), "junk"), new byte[1]);
        junk.setLastModified(System.currentTimeMillis() - TempFileManager.JUNK_AGE_MS);

        // One millisecond short of the interval, so the second call must not clean, and the junk
        // file survives.
        ShadowSystemClock.advanceBy(Duration.ofMillis(TempFileManager.CLEAN_INTERVAL_MS - 1));
        manager.cleanupIfDue(app);
        drain(manager);

        assertTrue(junk.exists());
    }
}
