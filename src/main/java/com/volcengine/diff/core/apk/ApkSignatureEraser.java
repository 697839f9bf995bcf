package com.volcengine.diff.core.apk;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.Pair;
import com.volcengine.diff.core.utils.FileUtils;
import com.volcengine.diff.core.utils.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads an APK's Signing Block and rebuilds it keeping only the v2 and v3 scheme entries. Holds a
 * read-only channel on the APK until close().
 */
public class ApkSignatureEraser implements Closeable {

    public final File apkFile;
    public final FileChannel channel;

    public ApkSignatureEraser(@NonNull File apkFile) throws FileNotFoundException {
        this.channel = new RandomAccessFile(apkFile, "r").getChannel();
        this.apkFile = apkFile;
    }

    /**
     * Returns an array of the block's full length: the v2 entry, then the v3 entry, packed from
     * index 0, with zeros after them. Example: a 4096-byte block with a 1008-byte v2 entry and a
     * 500-byte v3 entry fills bytes 0 to 1507. The range is read from this.channel.
     */
    @NonNull
    private byte[] assembleSignatureBlock(Pair<Long, Integer> signatureBlockRange) throws IOException {
        int blockSize = signatureBlockRange.getSecond();
        final ByteBuffer buffer = ByteBuffer.allocate(blockSize);
        channel.position(signatureBlockRange.getFirst());
        channel.read(buffer);

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        List<Pair<Integer, Pair<Integer, Integer>>> blocks = findSchemeBlocks(buffer);
        // Sorting by scheme index puts v2 before v3 whatever their order in the block.
        Collections.sort(blocks, new Comparator<Pair<Integer, Pair<Integer, Integer>>>() {
            @Override
            public int compare(Pair<Integer, Pair<Integer, Integer>> o1, Pair<Integer, Pair<Integer, Integer>> o2) {
                return Integer.compare(o1.getFirst(), o2.getFirst());
            }
        });

        buffer.rewind();
        final byte[] buf = buffer.array();

        final byte[] newBuf = new byte[blockSize];
        int accumulation = 0;
        for (Pair<Integer, Pair<Integer, Integer>> block : blocks) {
            final Pair<Integer, Integer> range = block.getSecond();
            Integer offset = range.getFirst();
            Integer size = range.getSecond();

            // Offsets from findSchemeBlocks are relative to the block start, so they index buf
            // directly.
            System.arraycopy(buf, offset, newBuf, accumulation, size);
            accumulation += size;
        }
        return newBuf;
    }

    /**
     * Search the location of CD in the zip structure
     */
    private long findCentralDirOffset(@NonNull FileChannel channel) throws IOException {
        Pair<ByteBuffer, Long> eocdAndOffsetInFile = findEocd(channel);
        if (eocdAndOffsetInFile != null) {
            ByteBuffer eocd = eocdAndOffsetInFile.getFirst();
            // The EoCD slice starts at its signature, and the field at 16 is the unsigned central
            // directory offset from the archive start.
            return readUint32(eocd, eocd.position() + EOCD_CD_OFFSET_FIELD);
        } else {
            throw new IOException("Failed to find central directory start offset, the end of central directory is null");
        }
    }

    /**
     * find EndOfCentralDirectory in zip structure
     *
     * @param channel the apk file channel
     * @return a pair of ByteBuffer of EndOfCentralDirectory and the offset of in APK channel
     * @throws IOException if error happened when find EndOfCentralDirectory
     */
    private Pair<ByteBuffer, Long> findEocd(@NonNull FileChannel channel) throws IOException {
        if (channel.size() < EOCD_MIN_SIZE) {
            return null;
        }
        // An empty comment is tried first so only 22 bytes are read. The 65535-byte window is read
        // only when that fails.
        Pair<ByteBuffer, Long> result = findEocdWithComment(channel, 0);
        if (result != null) {
            return result;
        }
        return findEocdWithComment(channel, MAX_COMMENT_SIZE);
    }

    private Pair<ByteBuffer, Long> findEocdWithComment(@NonNull FileChannel channel, int maxCommentSize) throws IOException {
        if ((maxCommentSize < 0) || (maxCommentSize > MAX_COMMENT_SIZE)) {
            throw new IllegalArgumentException("maxCommentSize: " + maxCommentSize);
        }
        long fileSize = channel.size();
        if (fileSize < EOCD_MIN_SIZE) {
            // No space for EoCD record in the file.
            return null;
        }

        // The buffer size is the smaller of the maximum length of the EoCD record
        // and the file size.
        // This is the longest comment the buffer can hold. Example: a 1,000,000-byte file gives a
        // 65557-byte buffer read from offset 934443, while a 100-byte file is read whole.
        int commentWindowSize = (int) Math.min(maxCommentSize, fileSize - EOCD_MIN_SIZE);
        long bufOffsetInApk = fileSize - (EOCD_MIN_SIZE + commentWindowSize);
        // Read the maximally long EoCD record.
        ByteBuffer buf = ByteBuffer.allocate(EOCD_MIN_SIZE + commentWindowSize);
        channel.position(bufOffsetInApk);
        channel.read(buf);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        int eocdOffset = findEocdOffset(buf);
        if (eocdOffset == -1) {
            return null;
        }

        buf.position(eocdOffset);
        // slice bytebuffer and set the byteorder
        ByteBuffer eocdBuf = buf.slice();
        eocdBuf.order(ByteOrder.LITTLE_ENDIAN);
        // Field offsets in the returned slice are relative to the signature. The second value is
        // the record's offset in the file.
        return Pair.of(eocdBuf, bufOffsetInApk + eocdOffset);
    }

    private int findEocdOffset(ByteBuffer zipContents) {
        int capacity = zipContents.capacity();
        // End Of Central Directory (EoCD) is of the following format:
        // * End of central directory signature (4 bytes)
        // * Number of this disk (2 bytes)
        // * Disk where central directory starts (2 bytes)
        // * Number of central directory records on this disk (2 bytes)
        // * Total number of central directory records (2 bytes)
        // * Size of central directory in bytes (4 bytes)
        // * Offset of start of central directory, relative to start of archive (4 bytes)
        // * Comment length (2 bytes).
        // * Comment.

        if (capacity < EOCD_MIN_SIZE) {
            // No space in buffer to contain EoCD.
            return -1;
        }
        // Offset at which an EoCD with an empty comment would start.
        int expectedEocdOffset = capacity - EOCD_MIN_SIZE;
        // Limit the maximum size of the search space to be the maximum length of comment.
        int maxCommentLength = Math.min(expectedEocdOffset, MAX_COMMENT_SIZE);
        // Scans backward from the end. A signature counts only if its comment length equals the
        // bytes after the record, so signature-like bytes inside a comment are skipped unless that
        // length also matches.
        for (int i = 0; i <= maxCommentLength; i++) {
            int eocdStart = expectedEocdOffset - i;
            if (zipContents.getInt(eocdStart) == EOCD_SIGNATURE) {
                if (readUint16(zipContents, eocdStart + EOCD_COMMENT_LEN_FIELD) == i) {
                    return eocdStart;
                }
            }
        }
        return -1;
    }

    /**
     * Returns a view of [offset, end) counted from index 0, not from the current position, in the
     * same byte order. The buffer's position and limit are left as they were.
     */
    @NonNull
    private ByteBuffer sliceRange(ByteBuffer buffer, int offset, int end) {
        if (offset < 0) {
            throw new IllegalArgumentException("start: " + offset);
        }
        if (end < offset) {
            throw new IllegalArgumentException("end < start: " + end + " < " + offset);
        }
        int capacity = buffer.capacity();
        if (end > buffer.capacity()) {
            throw new IllegalArgumentException("end > capacity: " + end + " > " + capacity);
        }
        int originalLimit = buffer.limit();
        int originalPosition = buffer.position();
        try {
            // Position is set to 0 before each limit change so it never lies past the new limit.
            buffer.position(0);
            buffer.limit(end);
            buffer.position(offset);
            ByteBuffer result = buffer.slice();
            result.order(buffer.order());
            return result;
        } finally {
            buffer.position(0);
            buffer.limit(originalLimit);
            buffer.position(originalPosition);
        }
    }

    /**
     * Takes the next sliceSize bytes from the current position and moves the position past them.
     * An end below the start means the int sum overflowed.
     */
    @NonNull
    private ByteBuffer sliceBySize(ByteBuffer buffer, int sliceSize) {
        if (sliceSize < 0) {
            throw new IllegalArgumentException("size: " + sliceSize);
        }
        int originalLimit = buffer.limit();
        int startPosition = buffer.position();
        int endPosition = startPosition + sliceSize;
        if ((endPosition < startPosition) || (endPosition > originalLimit)) {
            throw new BufferUnderflowException();
        }
        buffer.limit(endPosition);
        try {
            ByteBuffer result = buffer.slice();
            result.order(buffer.order());
            buffer.position(endPosition);
            return result;
        } finally {
            buffer.limit(originalLimit);
        }
    }

    /**
     * read the two bytes and transfer them from uint16 to int
     *
     * @return the value from uint16
     */
    private int readUint16(@NonNull ByteBuffer eocd, int position) {
        // Example: bytes 0xFF 0xFF read as short -1 and return 65535.
        return eocd.getShort(position) & 0xffff;
    }

    /**
     * read the four bytes and transfer them from uint32 to long
     *
     * @return the value for bytes in uint32
     */
    private long readUint32(ByteBuffer eocd, int position) {
        // Example: all 32 bits set read as int -1 and return 4294967295.
        int value = eocd.getInt(position);
        return value & 0xffffffffL;
    }

    /**
     * copy the original apk to the target file and overwrite its signing block with the rebuilt one
     *
     * @param outputFile the copy of the apk
     * @return the rebuilt signing block
     * @throws IOException if copying, reading or writing fails
     */
    @NonNull
    public byte[] writeSigningBlockTo(@NonNull File outputFile) throws IOException {
        // The copy matches this.apkFile, so the range found in it also addresses the same bytes in
        // this.channel, which assembleSignatureBlock reads.
        FileUtils.copyFile(this.apkFile, outputFile);

        final FileChannel channel = new RandomAccessFile(outputFile, "rw").getChannel();
        try {
            final Pair<Long, Integer> blockRange = findSigningBlockLocation(channel);
            Long blockOffset = blockRange.getFirst();
            Integer size = blockRange.getSecond();

            final ByteBuffer buffer = ByteBuffer.allocate(size);
            final byte[] block = assembleSignatureBlock(blockRange);

            buffer.put(block);
            buffer.rewind();

            // The rebuilt block keeps the original length, so writing it in place leaves the central
            // directory and every later byte at their offsets.
            channel.position(blockOffset);
            channel.write(buffer);
            return block;
        } finally {
            IoUtils.closeQuietly(channel);
        }
    }

    @NonNull
    public byte[] getSigningBlock() throws IOException {
        final Pair<Long, Integer> blockRange = getSigningBlockLocation();
        return assembleSignatureBlock(blockRange);
    }

    @NonNull
    public List<Pair<Integer, Pair<Integer, Integer>>> findSchemeBlocks(@NonNull ByteBuffer signingBlock) throws IOException {
        // APK Signing Block: size (8 bytes) || id-value pairs || size (8 bytes) || magic (16 bytes),
        // so the pairs lie between the first 8 and the last 24 bytes
        ByteBuffer pairs = sliceRange(signingBlock, 8, signingBlock.capacity() - 24);

        List<Pair<Integer, Pair<Integer, Integer>>> schemes = new ArrayList<>();
        int index = 0;

        // Offsets are relative to the signing block start, and the first entry follows its 8-byte
        // size field.
        int entryOffset = 8;
        while (pairs.hasRemaining()) {
            index++;
            if (pairs.remaining() < 8) {
                throw new IOException("Insufficient data to read size of APK Signing Block entry #" + index);
            }
            long lenLong = pairs.getLong();
            // The length covers the 4-byte ID plus the value, so it must be at least 4.
            if ((lenLong < 4) || (lenLong > Integer.MAX_VALUE)) {
                throw new IOException("APK Signing Block entry #" + index + " size out of range: " + lenLong);
            }
            int len = (int) lenLong;
            int nextEntryPos = pairs.position() + len;

            if (len > pairs.remaining()) {
                throw new IOException("APK Signing Block entry #" + index
                        + " size out of range: " + len + ", available: " + pairs.remaining());
            }
            int id = pairs.getInt();

            // The entry's 8-byte length prefix is counted too. Example: an entry at 8 with len
            // 1000 spans 1008 bytes, and the next starts at 1016.
            int pairSize = 8 + len;
            // Only v2 and v3 entries are recorded. Other IDs are passed over, but the offset still
            // advances by their size.
            if (id == APK_SIG_BLOCK_V2_ID) {
                schemes.add(Pair.of(SCHEME_V2_INDEX, Pair.of(entryOffset, pairSize)));
            }
            if (id == APK_SIG_BLOCK_V3_ID) {
                schemes.add(Pair.of(SCHEME_V3_INDEX, Pair.of(entryOffset, pairSize)));
            }
            pairs.position(nextEntryPos);
            entryOffset = entryOffset + pairSize;
        }
        if (schemes.size() == 0) {
            throw new IOException("No APK Signature Scheme block in APK Signing Block");
        }
        return schemes;
    }

    public Pair<Long, Integer> getSigningBlockLocation() throws IOException {
        return findSigningBlockLocation(channel);
    }

    public Pair<Long, Integer> findSigningBlockLocation(@NonNull FileChannel channel) throws IOException {
        // Find the location of central dir
        final long cdOffset = this.findCentralDirOffset(channel);
        // Below 32 there is no room for the 24-byte footer plus the 8-byte leading size field.
        if (cdOffset < MIN_SIGNING_BLOCK_SIZE) {
            throw new IOException("Failed to find signature block, apk is too small");
        }

        // The block size (8 bytes) and the magic (16 bytes) lie right before the central directory
        final long footerOffset = cdOffset - 24;

        // Read the block size and the magic
        channel.position(footerOffset);
        final ByteBuffer footer = ByteBuffer.allocate(24);
        channel.read(footer);

        footer.order(ByteOrder.LITTLE_ENDIAN);

        long sbMagic1 = footer.getLong(8);
        long sbMagic2 = footer.getLong(16);

        if ((sbMagic1 != APK_SIG_MAGIC_1) || (sbMagic2 != APK_SIG_MAGIC_2)) {
            // No APK Signing Block before Central Directory.
            throw new IOException("Failed to find signature block, oo APK Signing Block before ZIP Central Directory");
        }

        // Read and compare size fields
        final long sbSize = footer.getLong(0);
        // The size excludes the leading 8-byte size field. The upper bound keeps sbSize + 8 within
        // int range.
        if (sbSize < footer.capacity() || sbSize > Integer.MAX_VALUE - 8) {
            throw new IOException("APK Signing Block size out of range: " + sbSize);
        }

        // Example: sbSize 4088 gives 4096, so the block starts 4096 bytes before the central
        // directory.
        final int totalBlockSize = (int) (sbSize + 8);
        final long blockOffsetInTarget = cdOffset - totalBlockSize;

        if (blockOffsetInTarget < 0) {
            throw new IOException("APK Signing Block offset out of range: " + blockOffsetInTarget);
        }
        channel.position(blockOffsetInTarget);
        final ByteBuffer headerSizeBuffer = ByteBuffer.allocate(8);
        channel.read(headerSizeBuffer);

        headerSizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        long headerSize = headerSizeBuffer.getLong(0);
        // The leading size field must repeat the size given in the footer.
        if (headerSize != sbSize) {
            throw new IOException("APK Signing Block sizes in header and footer do not match: "
                    + headerSize + " vs " + sbSize);
        }
        return Pair.of(blockOffsetInTarget, totalBlockSize);
    }

    @Override
    public void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    public static final int EOCD_MIN_SIZE = 22; // ZIP End of Central Directory (EoCD) record minimum size.
    public static final int EOCD_CD_OFFSET_FIELD = 16; // Offset of the offset of ZIP Central Directory wrt start of archive.
    public static final int EOCD_COMMENT_LEN_FIELD = 20; // Offset of the Comment length field within EoCD.
    public static final int EOCD_SIGNATURE = 0x06054b50;

    public static final long APK_SIG_MAGIC_2 = 0x3234206b636f6c42L; // "Block 42"
    public static final long APK_SIG_MAGIC_1 = 0x20676953204b5041L; // "APK Sig "

    /**
     * The offset of APK Signing Block before Central Directory should be greater than magic and size value:
     */
    public static final int MIN_SIGNING_BLOCK_SIZE = 32; // min size of APK Signature Block

    // Signature Schemes
    public static final int SCHEME_V2_INDEX = 2;
    public static final int SCHEME_V3_INDEX = 3;

    public static final int APK_SIG_BLOCK_V2_ID = 0x7109_871a;
    public static final int APK_SIG_BLOCK_V3_ID = 0xf053_68c0;

    /**
     * 65535 is chosen as the maximum comment length because the maximum value that can be held
     * by the 16-bit unsigned value in the EoCD.
     */
    public static final int MAX_COMMENT_SIZE = 0xffff;
}
