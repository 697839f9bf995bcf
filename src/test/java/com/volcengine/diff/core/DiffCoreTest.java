/*
 * End-to-end checks of the diff format and the patch flow, run on Robolectric against files
 * written by PatchInputs into a temporary folder. The first test writes a diff and reads it back
 * field by field. The second test patches a signed APK whose diff was made against its rebuilt
 * signing block, and records the logger and step callbacks. The last test checks the partial md5
 * helper against a digest computed in the test.
 */
package com.volcengine.diff.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.volcengine.diff.core.step.StepTracker;
import com.volcengine.diff.core.utils.HexMd5Utils;
import com.volcengine.patch.PatchInputs;
import com.volcengine.patch.algorithms.AlgorithmFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiffCoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parserReadsHeaderAndSections() throws Exception {
        File old = PatchInputs.write(tmp.newFile(), PatchInputs.random(5000, 1));
        File target = PatchInputs.write(tmp.newFile(), PatchInputs.random(4000, 2));
        // The verified content is the old file's own bytes and the payload reference is the same
        // file, so no signature clearing is involved.
        PatchInputs.Diff diff = new PatchInputs.Diff(PatchInputs.read(old), old, target);
        diff.extra = "{\"oldPkgOption\":{\"isClearSignature\":false}}";
        File file = diff.build(tmp.newFile());

        try (DiffFileParser parser = new DiffFileParser(file)) {
            DiffFile parsed = parser.parse();
            // PatchInputs.Diff.build writes version and minSdk as 1, and it writes the default
            // algorithm id 0x10000, which the parser must report as ALGORITHM_WP0000.
            assertEquals(1, parsed.getVersion());
            assertEquals(1, parsed.getMinSdkVersion());
            assertEquals(DiffFormat.ALGORITHM_WP0000, parsed.getAlgorithm());
            assertEquals(diff.oldMd5, parsed.getOldPkgVerifyInfo().getValue());
            assertEquals(5000, parsed.getOldPkgVerifyInfo().getFileSize());
            assertEquals(diff.newMd5, parsed.getNewPkgVerifyInfo().getValue());
            assertEquals(4000, parsed.getNewPkgVerifyInfo().getFileSize());
            assertEquals(false, parsed.getExtraInfo().getJSONObject("oldPkgOption").getBoolean("isClearSignature"));
            // readBinaryData is called after parse and must return the payload without the long
            // length that build writes before it.
            assertArrayEquals(diff.payload, parser.readBinaryData());
        }
    }

    @Test
    public void patcherRunsWithFactoryLoggerAndStepListener() throws Exception {
        // An APK with an empty comment and two signing entries. The diff's old md5 and size
        // describe apk.clearedBlock, not the whole file, and the payload is made against the copy
        // that holds that block.
        PatchInputs.Apk apk = new PatchInputs.Apk("", PatchInputs.V2, PatchInputs.V3);
        File oldApk = PatchInputs.write(tmp.newFile(), apk.bytes);
        File cleared = PatchInputs.write(tmp.newFile(), apk.cleared());
        File target = PatchInputs.write(tmp.newFile(), PatchInputs.random(4000, 2));
        PatchInputs.Diff diff = new PatchInputs.Diff(apk.clearedBlock, cleared, target);
        diff.extra = "{\"oldPkgOption\":{\"isClearSignature\":true}}";
        File out = new File(tmp.getRoot(), "out.apk");
        final List<String> seen = new ArrayList<>();

        // The patcher is given the original signed APK, not the cleared copy, so the payload only
        // applies if the patcher rebuilds the block itself first.
        DiffPatcher patcher = new DiffPatcher(oldApk, diff.build(tmp.newFile()), out);
        patcher.setLogger(new DiffLogger.ConsoleLogger() {
            @Override
            public void info(String tag, String msg) {
                seen.add(msg);
            }
        });
        patcher.setTempDir(tmp.newFolder());
        patcher.addStepListener(StepTracker.DELETE_OLD_PKG_SIGNATURE_STEP, new StepTracker.StepListener() {
            @Override
            public void onBefore() {
                seen.add("before");
            }

            @Override
            public void onAfter() {
                seen.add("after");
            }
        });
        patcher.setAlgorithmProvider(new AlgorithmFactory());

        // patch returns the same DiffFile instance that getDiffFile exposes.
        assertEquals(patcher.getDiffFile(), patcher.patch());
        assertArrayEquals(PatchInputs.read(target), PatchInputs.read(out));
        // Exactly three entries, in this order, show that the one info log ("redirect old
        // file...") is written between the signature step's before and after callbacks, and that
        // no other info message reaches this logger.
        assertEquals(3, seen.size());
        assertEquals("before", seen.get(0));
        assertTrue(seen.get(1).startsWith("redirect old file"));
        assertEquals("after", seen.get(2));
    }

    @Test
    public void partialMd5ReadsTheRangeAsZeros() throws Exception {
        byte[] bytes = PatchInputs.random(20000, 4);
        File file = PatchInputs.write(tmp.newFile(), bytes);
        byte[] zeroed = bytes.clone();
        // Bytes 9000 to 9499 are zeroed, which matches a start of 9000 and a count of 500.
        Arrays.fill(zeroed, 9000, 9500, (byte) 0);

        // fileMd5Partial must hash the whole file, with that range read as zeros rather than
        // skipped.
        assertEquals(PatchInputs.md5(zeroed), HexMd5Utils.fileMd5Partial(file, 9000, 500));
    }
}
