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
        Result result = new Result();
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

    @Test
    public void patchWritesTheNewFile() throws Exception {
        File diff = plainDiff();
        Result result = patch(oldFile, diff);

        assertNull(result.throwable);
        assertArrayEquals(PatchInputs.read(newFile), PatchInputs.read(out));
        assertEquals(diff, result.diffFile.getFile());
        assertEquals(PatchInputs.md5(PatchInputs.read(newFile)), result.diffFile.getNewPkgVerifyInfo().getValue());
    }

    @Test
    public void clearSignaturePatchesARebuiltCopyAndDeletesIt() throws Exception {
        PatchInputs.Apk apk = new PatchInputs.Apk("", PatchInputs.V3, PatchInputs.OTHER, PatchInputs.V2);
        File oldApk = PatchInputs.write(tmp.newFile(), apk.bytes);

        Result result = patch(oldApk, clearSignatureDiff(apk));

        assertNull(result.throwable);
        assertArrayEquals(PatchInputs.read(newFile), PatchInputs.read(out));
        assertArrayEquals(apk.bytes, PatchInputs.read(oldApk));
        File[] left = new File(app.getCacheDir(), TempFileManager.TEMP_DIR_NAME).listFiles();
        assertEquals(0, left.length);
    }

    @Test
    public void md5ByClearedSignatureIsTheRebuiltBlocksMd5() throws Exception {
        PatchInputs.Apk apk = new PatchInputs.Apk("", PatchInputs.V2, PatchInputs.OTHER, PatchInputs.V3);
        File file = PatchInputs.write(tmp.newFile(), apk.bytes);

        assertEquals(PatchInputs.md5(apk.clearedBlock), VEDiffPatch.getMd5ByClearedSignature(file));
    }

    @Test
    public void oldFileThatDoesNotMatchFailsWithItsCode() throws Exception {
        File diff = plainDiff();
        File other = PatchInputs.write(tmp.newFile(), PatchInputs.random(60000, 3));

        Result result = patch(other, diff);

        assertNull(result.diffFile);
        assertEquals(1003, ((PatchException) result.throwable).getErrorCode());
        assertFalse(out.exists());
    }

    @Test
    public void eachRunIsReportedToTheMonitor() throws Exception {
        File diff = plainDiff();
        patch(oldFile, diff);
        patch(newFile, diff);

        List<String> events = monitorEvents();
        assertEquals(2, events.size());
        String success = events.get(0);
        assertTrue(success, success.contains("pkg_patch") && success.contains("\"success\":true")
                && success.contains("\"algorithms\":\"WP0000\"") && success.contains("\"old_pkg_size\":60000")
                && success.contains("\"new_pkg_size\":60000") && success.contains("\"duration\""));
        String failure = events.get(1);
        assertTrue(failure, failure.contains("\"success\":false") && failure.contains("\"error_code\":1003")
                && failure.contains("\"diff_pkg_size\":" + diff.length()) && failure.contains("PackageVerifyException"));
    }

    @Test
    public void cleanupDeletesOldTempFilesOnceItsIntervalHasPassed() throws Exception {
        TempFileManager manager = TempFileManager.getInstance();
        File dir = manager.getTempDir(app);
        File junk = PatchInputs.write(new File(dir, "junk"), new byte[1]);
        junk.setLastModified(System.currentTimeMillis() - TempFileManager.JUNK_AGE_MS);
        File recent = PatchInputs.write(new File(dir, "recent"), new byte[1]);
        recent.setLastModified(System.currentTimeMillis() - TempFileManager.JUNK_AGE_MS + 60000);

        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, manager.lastCleanTime + TempFileManager.CLEAN_INTERVAL_MS
                - SystemClock.elapsedRealtime())));
        manager.cleanupIfDue(app);
        manager.executor.submit(() -> { }).get();

        assertFalse(junk.exists());
        assertTrue(recent.exists());
    }
}
