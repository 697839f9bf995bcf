/*
 * Reads a diff file laid out as in DiffFormat through a random-access DiffStreamReader. The
 * constructor checks the magic and reads version, minSdkVersion and algorithm from fixed header
 * offsets; parse then follows the header's pointer slots to the old and new verify records, the
 * extra JSON and the payload block, and builds a DiffFile. readBinaryData relies on parse having
 * set binaryDiffData. All reads go through one shared file pointer, so each helper seeks before
 * reading, and close releases the file.
 */
package com.volcengine.diff.core;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.exception.DiffFileParseException;
import com.volcengine.diff.core.exception.MagicNotMatchException;
import com.volcengine.diff.core.exception.VersionNotSupportException;
import com.volcengine.diff.core.verify.PackageVerifyInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see DiffFormat
 */

public class DiffFileParser implements Closeable {
    public final DiffStreamReader reader;
    public final int algorithm;
    public final File file;
    /**
     * Null until parse runs; readBinaryData uses that to detect the call order.
     */
    public DiffFile.BinaryDiffData binaryDiffData;
    public final int version;
    public final int minSdkVersion;

    /**
     * Reads and checks the header eagerly, so a bad magic or unsupported minSdkVersion fails
     * during construction. parse must then be called before readBinaryData.
     */
    public DiffFileParser(@NonNull File diffFile) throws IOException {
        this.file = diffFile;
        this.reader = new DiffStreamReader(diffFile);

        // On any failure the reader is closed before rethrowing, because the caller never gets the
        // object and so could never close it.
        try {
            this.checkMagic();
            this.version = readVersion();
            this.minSdkVersion = readMinSdkVersion();
            this.algorithm = readAlgorithm();
        } catch (IOException | RuntimeException e) {
            reader.close();
            throw e;
        }
    }

    private void checkMagic() throws IOException {
        /*
         * Check if diff file is empty
         */
        try {
            // Reading one byte tells an empty file apart (it fails at once with a clearer
            // message); rewind puts the pointer back to 0 so the magic is read from the start.
            reader.readByte();
            reader.rewind();
        } catch (IOException e) {
            throw new DiffFileParseException("Failed to parse magic, diff file is empty", e);
        }

        // Each byte is cast to char so the mismatch message can show what was read as text; the
        // check compares it numerically with each MAGIC byte.
        char[] readMagic = new char[4];
        for (int i = 0; i < DiffFormat.MAGIC.length; i++) {
            readMagic[i] = (char) reader.readByte();
        }
        int i = 0;
        for (byte magicByte : DiffFormat.MAGIC) {
            if ((readMagic[i++]) != magicByte) {
                throw new MagicNotMatchException("the magic does not match, the read is " + new String(readMagic));
            }
        }
    }

    private int readVersion() throws IOException {
        return reader.readIntAt(DiffFormat.VERSION_OFFSET);
    }

    private int readMinSdkVersion() throws IOException {
        reader.seek(DiffFormat.MIN_SDK_OFFSET);
        int minSdkVersion = reader.readInt();
        // Rejects files that declare a higher minimum than DiffFormat.MIN_SDK_VERSION (1): a
        // stored 2 throws VersionNotSupportException, while 0 or 1 pass.
        if (minSdkVersion > DiffFormat.MIN_SDK_VERSION) {
            throw new VersionNotSupportException(
                    "the supported minSdkVersion is " + minSdkVersion +
                            ", but sdk version is " + DiffFormat.MIN_SDK_VERSION);
        }
        return minSdkVersion;
    }

    private int readAlgorithm() throws IOException {
        return reader.readIntAt(DiffFormat.ALGORITHM_OFFSET);
    }

    @NonNull
    private PackageVerifyInfo readVerifyInfo(int offset) throws IOException {
        reader.seek(offset);
        // Rounds the stored pointer up to a multiple of 4, for example 30 becomes 32, while an
        // already aligned 32 stays 32.
        reader.alignTo(4);
        int type = reader.readInt();
        int binarySize = reader.readInt();
        long fileSize = reader.readLong();
        byte[] bytes = reader.readBytes(binarySize);
        String value = new String(bytes, StandardCharsets.UTF_8);
        return new PackageVerifyInfo(binarySize, fileSize, type, value);
    }

    @NonNull
    private JSONObject readExtraInfo(long offset) throws IOException {
        reader.seek(offset);
        reader.alignTo(4);
        int binarySize = reader.readInt();
        byte[] bytes = reader.readBytes(binarySize);
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new DiffFileParseException("Failed to parse extra info", e);
        }
    }

    /**
     * Read diff binary data size and position(offset)
     */
    @NonNull
    private DiffFile.BinaryDiffData readBinaryDiffData() throws IOException {
        // Header slot 60 holds the position of the payload block, not the payload itself; the
        // block begins with its 8-byte size.
        int positionOffset = reader.readIntAt(DiffFormat.BINARY_DATA_OFFSET_POS);
        reader.seek(positionOffset);

        reader.alignTo(4);

        long size = reader.readLong();

        // After the size has been read, the pointer sits on the first payload byte, which becomes
        // the stored offset.
        int offset = (int) reader.getPosition();

        return new DiffFile.BinaryDiffData(size, offset);
    }

    @NonNull
    public DiffFile parse() throws IOException {
        // The header slots at 20, 24 and 28 hold section positions; each helper seeks to its own
        // position, so no read depends on where the previous one stopped.
        int oldVerifyOffset = reader.readIntAt(DiffFormat.OLD_VERIFY_OFFSET);
        PackageVerifyInfo oldPkgVerifyInfo = readVerifyInfo(oldVerifyOffset);

        int newVerifyOffset = reader.readIntAt(DiffFormat.NEW_VERIFY_OFFSET);
        PackageVerifyInfo newPkgVerifyInfo = readVerifyInfo(newVerifyOffset);

        int extraInfoOffset = reader.readIntAt(DiffFormat.EXTRA_OFFSET);
        JSONObject extraInfo = readExtraInfo(extraInfoOffset);

        // Kept on the parser as well as in the returned DiffFile so that readBinaryData can find
        // the payload later.
        this.binaryDiffData = readBinaryDiffData();

        DiffFile diffFile = new DiffFile();
        diffFile.setVersion(version);
        diffFile.setMinSdkVersion(minSdkVersion);
        diffFile.setAlgorithm(algorithm);
        diffFile.setOldPkgVerifyInfo(oldPkgVerifyInfo);
        diffFile.setNewPkgVerifyInfo(newPkgVerifyInfo);
        diffFile.setExtraInfo(extraInfo);
        diffFile.setBinaryDiffData(binaryDiffData);
        diffFile.setFile(file);

        return diffFile;
    }

    @NonNull
    public byte[] readBinaryData() throws IOException {
        if (binaryDiffData != null) {
            // A Java array cannot be longer than Integer.MAX_VALUE, so a larger size is rejected
            // rather than silently truncated by the int cast below.
            if (binaryDiffData.getSize() > Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "binary data length is grater than Integer.MAX_VALUE, not allowed to be parsed as an byte array"
                );
            }

            reader.seek(binaryDiffData.getOffset());
            return reader.readBytes((int) binaryDiffData.getSize());
        }

        throw new DiffFileParseException("should invoke parse() first");
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
