/*
 * Builds test inputs on disk. It writes diff files byte for byte as the parser reads them, and
 * writes small zip archives with a signing block inserted before their central directory. Diff
 * payloads come from running the zstd command line tool, so zstd must be on the PATH. Diff fields
 * are public and can be edited before build. This lets a test corrupt one field at a time, such as
 * the magic, minSdk, an md5 or the payload.
 */
package com.volcengine.patch;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds test inputs: diff files in the layout DiffFormat describes, and small APKs with an APK
 * Signing Block.
 */
public final class PatchInputs {
    public static final int V2 = 0x7109871a;
    public static final int V3 = 0xf05368c0;
    public static final int OTHER = 0x42726577;

    /**
     * The same size and seed always give the same bytes, so tests can regenerate expected content,
     * for example random(5000, 1) for the old file.
     */
    public static byte[] random(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    public static File write(File file, byte[] content) throws IOException {
        Files.write(file.toPath(), content);
        return file;
    }

    public static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The result is lowercase hex, two digits per byte, 32 characters for MD5.
     */
    public static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A zstd frame that rebuilds {@code target} from {@code reference}. */
    public static byte[] zstdPatch(File reference, File target) throws Exception {
        // Runs zstd --patch-from with the reference as the dictionary and the target as input. A
        // non-zero exit code throws, and the temporary output file is deleted after it has been
        // read.
        File out = File.createTempFile("payload", ".zst");
        Process process = new ProcessBuilder("zstd", "-q", "-f", "--patch-from=" + reference, target.getPath(),
                "-o", out.getPath()).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("zstd failed");
        }
        byte[] payload = read(out);
        out.delete();
        return payload;
    }

    /** The fields of one diff file; build() writes them as DiffFileParser reads them. */
    public static final class Diff {
        public byte[] magic = "diff".getBytes(StandardCharsets.US_ASCII);
        public int minSdk = 1;
        public int algorithm = 0x10000;
        public String oldMd5;
        public long oldSize;
        public String newMd5;
        public long newSize;
        public String extra = "{}";
        public byte[] payload;

        /** A diff from the verified old content to newFile, its payload made against reference. */
        public Diff(byte[] verifiedOld, File reference, File newFile) throws Exception {
            oldMd5 = md5(verifiedOld);
            oldSize = verifiedOld.length;
            byte[] newBytes = read(newFile);
            newMd5 = md5(newBytes);
            newSize = newBytes.length;
            payload = zstdPatch(reference, newFile);
        }

        /**
         * Layout: a 64-byte header, the old verify info, the new verify info, the extra section
         * (an int length plus UTF-8 JSON padded to 4 bytes), and the binary section (a long length
         * plus the payload). The header is filled in last, once the offsets are known.
         */
        public File build(File file) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[64]);
            int oldOffset = verifyInfo(out, oldSize, oldMd5);
            int newOffset = verifyInfo(out, newSize, newMd5);
            int extraOffset = out.size();
            byte[] json = extra.getBytes(StandardCharsets.UTF_8);
            out.writeInt(json.length);
            out.write(json);
            align(out);
            int binaryOffset = out.size();
            out.writeLong(payload.length);
            out.write(payload);

            ByteBuffer header = ByteBuffer.wrap(bytes.toByteArray());
            // Header bytes, all big-endian like DataOutputStream: magic 0-3, version 1 at 4,
            // minSdk at 8, zero at 12, algorithm at 16, old, new and extra offsets at 20, 24 and
            // 28, and the binary offset at 60. With 32-character md5s and "{}", the offsets are
            // 64, 112, 160 and 168. magic must hold at least 4 bytes.
            header.put(magic, 0, 4).putInt(1).putInt(minSdk).putInt(0).putInt(algorithm)
                    .putInt(oldOffset).putInt(newOffset).putInt(extraOffset).putInt(60, binaryOffset);
            return write(file, header.array());
        }

        private static int verifyInfo(DataOutputStream out, long fileSize, String md5) throws IOException {
            // Each record is an int 1, the md5 length, the file size as a long and the ASCII md5,
            // padded to 4 bytes. For a 32-character md5 that is 4 + 4 + 8 + 32 = 48 bytes.
            int offset = out.size();
            out.writeInt(1);
            out.writeInt(md5.length());
            out.writeLong(fileSize);
            out.write(md5.getBytes(StandardCharsets.US_ASCII));
            align(out);
            return offset;
        }

        private static void align(DataOutputStream out) throws IOException {
            // Pads with zero bytes to the next multiple of 4. For example, a 6-byte extra ("{}"
            // with its length) grows to 8 bytes.
            while (out.size() % 4 != 0) {
                out.write(0);
            }
        }
    }

    /** A zip whose APK Signing Block, before the central directory, holds one entry per id. */
    public static final class Apk {
        public final byte[] bytes;
        public final int blockOffset;
        public final int blockSize;
        /** The block as rebuilt from its v2 and v3 entries: v2, then v3, then zeros. */
        public final byte[] clearedBlock;

        /**
         * ids are written in the given order. If an id repeats, the last V2 or V3 entry is the one
         * kept in clearedBlock.
         */
        public Apk(String comment, int... ids) throws IOException {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("classes.dex"));
                out.write(random(3000, 7));
                out.closeEntry();
                out.setComment(comment);
            }
            byte[] plain = zip.toByteArray();
            ByteBuffer eocd = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN);
            // The end record is 22 bytes plus the comment, and comment.length() counts bytes only
            // for an ASCII comment. The central directory offset is read from 16 bytes into that
            // record.
            int eocdOffset = plain.length - 22 - comment.length();
            int cdOffset = eocd.getInt(eocdOffset + 16);

            ByteArrayOutputStream pairs = new ByteArrayOutputStream();
            byte[] v2 = null;
            byte[] v3 = null;
            for (int id : ids) {
                // Each value's length and content depend only on its id, from 40 to 55 bytes, so
                // the same ids always give the same block.
                byte[] value = random(40 + (id & 0xf), id);
                // Each pair is a long length, an int id and the value. The length counts the id
                // and the value, so it is 4 + value.length.
                byte[] pair = ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(4 + value.length).putInt(id).put(value).array();
                pairs.write(pair);
                v2 = id == V2 ? pair : v2;
                v3 = id == V3 ? pair : v3;
            }
            // The leading size (8 bytes), the pairs, then the trailing size (8 bytes) and the
            // 16-byte magic (24 bytes together).
            blockSize = 8 + pairs.size() + 24;
            ByteBuffer block = ByteBuffer.allocate(blockSize).order(ByteOrder.LITTLE_ENDIAN);
            // Both size fields hold blockSize - 8, the block without its leading size field.
            block.putLong(blockSize - 8).put(pairs.toByteArray()).putLong(blockSize - 8)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));

            // The block is inserted where the central directory began, which pushes the directory
            // and the end record back by blockSize.
            blockOffset = cdOffset;
            ByteBuffer apk = ByteBuffer.allocate(plain.length + blockSize).order(ByteOrder.LITTLE_ENDIAN);
            apk.put(plain, 0, cdOffset).put(block.array()).put(plain, cdOffset, plain.length - cdOffset);
            // The end record now starts blockSize later, and its central directory offset is
            // raised by blockSize to match.
            apk.putInt(eocdOffset + blockSize + 16, cdOffset + blockSize);
            bytes = apk.array();

            // The buffer is as long as the full block, so whatever follows the v2 and v3 pairs is
            // left as zero bytes.
            ByteBuffer cleared = ByteBuffer.allocate(blockSize);
            for (byte[] pair : new byte[][]{v2, v3}) {
                if (pair != null) {
                    cleared.put(pair);
                }
            }
            clearedBlock = cleared.array();
        }

        /** The APK with its signing block replaced by the rebuilt one. */
        public byte[] cleared() {
            byte[] copy = Arrays.copyOf(bytes, bytes.length);
            System.arraycopy(clearedBlock, 0, copy, blockOffset, blockSize);
            return copy;
        }
    }
}
