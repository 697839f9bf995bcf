/*
 * Failure-path tests for the diff core. They cover the parser's error codes, a mismatched old
 * file, unknown algorithms and corrupt payloads, signing block parsing, the zero-filling file
 * stream, native library load retries, the clear-signature option and the file copy guards. setUp
 * builds a fresh 5000-byte old file, a 4000-byte new file and an editable diff description before
 * each test. Each test then changes one field of that diff, or a few bytes of a built file, to
 * reach a single failure.
 */
package com.volcengine.diff.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.volcengine.diff.core.apk.ApkSignatureEraser;
import com.volcengine.diff.core.exception.DiffFileParseException;
import com.volcengine.diff.core.exception.DiffFilePatchException;
import com.volcengine.diff.core.exception.MagicNotMatchException;
import com.volcengine.diff.core.exception.PatchException;
import com.volcengine.diff.core.exception.UnknownAlgorithmException;
import com.volcengine.diff.core.exception.VersionNotSupportException;
import com.volcengine.diff.core.extra.PackageOptionExt;
import com.volcengine.diff.core.utils.FileUtils;
import com.volcengine.patch.PatchInputs;
import com.volcengine.patch.algorithms.AlgorithmFactory;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiffRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt by setUp before each test, so changes a test makes to diff do not carry over to the
     * next test.
     */
    File oldFile;
    File newFile;
    PatchInputs.Diff diff;

    @Before
    public void setUp() throws Exception {
        oldFile = PatchInputs.write(tmp.newFile(), PatchInputs.random(5000, 1));
        newFile = PatchInputs.write(tmp.newFile(), PatchInputs.random(4000, 2));
        diff = new PatchInputs.Diff(PatchInputs.read(oldFile), oldFile, newFile);
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * A local assertThrows. Any Throwable from the call, including an AssertionError, must be an
     * instance of type, and it is returned cast to type so its code can be checked. The final
     * AssertionError is thrown outside the try, so it is not caught by the check.
     */
    static <T extends Throwable> T assertThrows(Class<T> type, Call call) {
        try {
            call.run();
        } catch (Throwable t) {
            assertTrue(t.toString(), type.isInstance(t));
            return type.cast(t);
        }
        throw new AssertionError("expected " + type.getSimpleName());
    }

    File apkFile(byte[] bytes) throws IOException {
        return PatchInputs.write(tmp.newFile(), bytes);
    }

    /**
     * Opens the eraser with try-with-resources so the APK file is closed even when getSigningBlock
     * throws.
     */
    byte[] signingBlock(File apk) throws Exception {
        try (ApkSignatureEraser eraser = new ApkSignatureEraser(apk)) {
            return eraser.getSigningBlock();
        }
    }

    @Test
    public void parserRejectsBadFilesWithTheirCodes() throws Exception {
        File empty = tmp.newFile();
        // A zero-length file fails in the constructor with the default code 1000.
        assertEquals(1000, assertThrows(DiffFileParseException.class, () -> new DiffFileParser(empty)).getErrorCode());

        // The magic is compared case-sensitively: "DIFF" fails with 1001, while "diff" is
        // accepted.
        diff.magic = "DIFF".getBytes();
        File badMagic = diff.build(tmp.newFile());
        assertEquals(1001, assertThrows(MagicNotMatchException.class, () -> new DiffFileParser(badMagic)).getErrorCode());

        diff.magic = "diff".getBytes();
        // A minSdk of 2 is newer than this reader supports, so it fails with 1002.
        diff.minSdk = 2;
        File newer = diff.build(tmp.newFile());
        assertEquals(1002, assertThrows(VersionNotSupportException.class, () -> new DiffFileParser(newer)).getErrorCode());

        diff.minSdk = 1;
        try (DiffFileParser parser = new DiffFileParser(diff.build(tmp.newFile()))) {
            // readBinaryData before parse is a parse error, because the section offsets are not
            // yet known.
            assertThrows(DiffFileParseException.class, parser::readBinaryData);
        }

        byte[] bytes = PatchInputs.read(diff.build(tmp.newFile()));
        // The first verify info starts at offset 64, right after the header, and its second int is
        // the md5 length. Setting that length to Integer.MAX_VALUE makes parse run past the end of
        // the file.
        ByteBuffer.wrap(bytes).putInt(64 + 4, Integer.MAX_VALUE);
        try (DiffFileParser parser = new DiffFileParser(PatchInputs.write(tmp.newFile(), bytes))) {
            assertThrows(EOFException.class, parser::parse);
        }

        // Truncated JSON in the extra section is reported as a parse error with code 1000, not as
        // a JSONException.
        diff.extra = "{\"oldPkgOption\":";
        try (DiffFileParser parser = new DiffFileParser(diff.build(tmp.newFile()))) {
            assertEquals(1000, assertThrows(DiffFileParseException.class, parser::parse).getErrorCode());
        }
    }

    @Test
    public void oldFileMismatchFailsBeforeTheAlgorithmRuns() throws Exception {
        // An old md5 that cannot match the 5000-byte old file.
        diff.oldMd5 = PatchInputs.md5(new byte[1]);
        File out = new File(tmp.getRoot(), "out");
        DiffPatcher patcher = new DiffPatcher(oldFile, diff.build(tmp.newFile()), out);
        // The provider throws if it is asked for an algorithm, so the test proves that
        // verification fails before any algorithm is requested.
        patcher.setAlgorithmProvider(algorithmFlag -> {
            throw new AssertionError("the algorithm ran");
        });

        // Error code 1003, with no output file created.
        assertEquals(1003, assertThrows(PatchException.class, patcher::patch).getErrorCode());
        assertFalse(out.exists());
    }

    @Test
    public void algorithmsRejectUnknownIdsAndCorruptPayloads() throws Exception {
        UnknownAlgorithmException unknown = assertThrows(UnknownAlgorithmException.class,
                () -> new AlgorithmFactory().getPatchAlgorithm(0x20000));
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("20000"));

        // 300 random bytes are not a valid payload. The failure is wrapped in
        // DiffFilePatchException, whose code is 10000 plus the native result.
        diff.payload = PatchInputs.random(300, 5);
        DiffPatcher patcher = new DiffPatcher(oldFile, diff.build(tmp.newFile()), new File(tmp.getRoot(), "out"));
        patcher.setAlgorithmProvider(new AlgorithmFactory());
        // the native stand-in returns 4 for a payload that isn't a zstd frame
        assertEquals(10004, assertThrows(DiffFilePatchException.class, patcher::patch).getErrorCode());
    }

    @Test
    public void eraserFindsTheBlockBehindACommentAndRejectsBadBlocks() throws Exception {
        // The zip comment moves the end record away from a fixed offset from the file end, and the
        // OTHER entry sits between the two kept entries. The cleared block must still hold the v2
        // entry first, then v3, then zeros.
        PatchInputs.Apk commented = new PatchInputs.Apk("a zip comment", PatchInputs.V3, PatchInputs.OTHER, PatchInputs.V2);
        assertArrayEquals(commented.clearedBlock, signingBlock(apkFile(commented.bytes)));

        // Random bytes have no end of central directory record.
        File noEocd = apkFile(PatchInputs.random(2000, 6));
        assertThrows(IOException.class, () -> signingBlock(noEocd));

        PatchInputs.Apk apk = new PatchInputs.Apk("", PatchInputs.V2, PatchInputs.V3);
        byte[] sizesDiffer = apk.bytes.clone();
        // Overwrites the leading size, which build sets to blockSize - 8, with blockSize, so the
        // leading and trailing sizes differ.
        ByteBuffer.wrap(sizesDiffer).order(ByteOrder.LITTLE_ENDIAN).putLong(apk.blockOffset, apk.blockSize);
        assertThrows(IOException.class, () -> signingBlock(apkFile(sizesDiffer)));

        // A block whose only entry is OTHER has no v2 or v3 entry to keep.
        File noScheme = apkFile(new PatchInputs.Apk("", PatchInputs.OTHER).bytes);
        assertThrows(IOException.class, () -> signingBlock(noScheme));
    }

    @Test
    public void limitedStreamZeroesOnlyTheSkippedRange() throws Exception {
        // The stream zeroes 20 bytes starting at 40, so bytes 40 to 59 of expected are set to
        // zero.
        byte[] bytes = PatchInputs.random(100, 7);
        byte[] expected = bytes.clone();
        Arrays.fill(expected, 40, 60, (byte) 0);
        File file = PatchInputs.write(tmp.newFile(), bytes);
        // reads ending before the range, inside it, starting inside it, straddling its start, covering it whole
        int[][] reads = {{0, 30}, {45, 10}, {50, 20}, {30, 20}, {20, 60}};
        for (int[] read : reads) {
            try (LimitedFileInputStream in = new LimitedFileInputStream(file, 40, 20)) {
                byte[] skipped = new byte[read[0]];
                assertEquals(read[0], in.read(skipped));
                // Two spare bytes and an offset of 1 check that the read honors its offset
                // argument and writes only read[1] bytes.
                byte[] buffer = new byte[read[1] + 2];
                assertEquals(read[1], in.read(buffer, 1, read[1]));
                assertArrayEquals(Arrays.toString(read), Arrays.copyOfRange(expected, read[0], read[0] + read[1]),
                        Arrays.copyOfRange(buffer, 1, read[1] + 1));
            }
        }
    }

    @Test
    public void failedLibraryLoadThrowsAndIsRetried() {
        // The first load throws UnsatisfiedLinkError and later loads succeed.
        AtomicInteger calls = new AtomicInteger();
        NativeLibLoader loader = new NativeLibLoader() {
            @Override
            public void doLoadLibrary(String soName) {
                if (calls.incrementAndGet() == 1) {
                    throw new UnsatisfiedLinkError(soName);
                }
            }
        };

        // The failed load surfaces as DiffRuntimeException and is not remembered. The retry calls
        // doLoadLibrary again, and the third call makes no call at all, so only a success is
        // cached. That gives 2 calls in total.
        assertThrows(DiffRuntimeException.class, () -> loader.loadLibrary("lib"));
        loader.loadLibrary("lib");
        loader.loadLibrary("lib");
        assertEquals(2, calls.get());
    }

    @Test
    public void optionReadsTheClearSignatureFlag() throws Exception {
        PackageOptionExt option = new PackageOptionExt();
        option.setClearSignature(true);
        // Without an oldPkgOption object, the flag keeps its earlier value, true.
        option.readFrom(new JSONObject());
        assertTrue(option.isClearSignature());

        // An oldPkgOption object without the key resets the flag to false.
        option.readFrom(new JSONObject("{\"oldPkgOption\":{}}"));
        assertFalse(option.isClearSignature());
    }

    @Test
    public void copyFileRejectsItselfAndDirectories() throws Exception {
        // The "./" path names the same file by a different path, so the copy is refused. The next
        // check shows that the source was not truncated by the refused copy.
        assertThrows(IOException.class, () -> FileUtils.copyFile(oldFile, new File(oldFile.getParentFile(), "./" + oldFile.getName())));
        assertArrayEquals(PatchInputs.random(5000, 1), PatchInputs.read(oldFile));
        // A directory as the source is refused.
        assertThrows(IOException.class, () -> FileUtils.copyFile(tmp.getRoot(), tmp.newFile()));
    }
}
