/*
 * Holds everything parsed from one diff file: the header numbers, the old and new package
 * verification records, the extra JSON, the location of the binary patch payload and the source
 * File. Fields are public and mutable, and the only logic beyond accessors is equality, hashing
 * and printing. DiffPatcher reads the verify records, algorithm flag and extra JSON from it, and
 * hands the whole object to the selected patch algorithm.
 */
package com.volcengine.diff.core;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.verify.PackageVerifyInfo;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Plain holder for a parsed diff file, filled by DiffFileParser.parse through its setters.
 */
public class DiffFile {
    public int version;
    public int minSdkVersion;
    public int algorithm;
    public PackageVerifyInfo oldPkgVerifyInfo;
    public PackageVerifyInfo newPkgVerifyInfo;
    /**
     * Not part of equals or hashCode, so two instances that differ only in this JSON compare
     * equal.
     */
    public JSONObject extraInfo;
    public File file;
    public BinaryDiffData binaryDiffData;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public void setMinSdkVersion(int minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    public PackageVerifyInfo getOldPkgVerifyInfo() {
        return oldPkgVerifyInfo;
    }

    public void setOldPkgVerifyInfo(@NonNull PackageVerifyInfo oldPkgVerifyInfo) {
        this.oldPkgVerifyInfo = oldPkgVerifyInfo;
    }

    public PackageVerifyInfo getNewPkgVerifyInfo() {
        return newPkgVerifyInfo;
    }

    public void setNewPkgVerifyInfo(@NonNull PackageVerifyInfo newPkgVerifyInfo) {
        this.newPkgVerifyInfo = newPkgVerifyInfo;
    }

    @NonNull
    public JSONObject getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(@NonNull JSONObject extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public BinaryDiffData getBinaryDiffData() {
        return binaryDiffData;
    }

    public void setBinaryDiffData(@NonNull BinaryDiffData binaryDiffData) {
        this.binaryDiffData = binaryDiffData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DiffFile.class != o.getClass()) return false;
        DiffFile diffFile = (DiffFile) o;
        // Compares every field except extraInfo; the nested verify records and payload location
        // are compared with their own equals.
        return version == diffFile.version && minSdkVersion == diffFile.minSdkVersion && algorithm == diffFile.algorithm && Objects.equals(oldPkgVerifyInfo, diffFile.oldPkgVerifyInfo) && Objects.equals(newPkgVerifyInfo, diffFile.newPkgVerifyInfo) && Objects.equals(binaryDiffData, diffFile.binaryDiffData) && Objects.equals(file, diffFile.file);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances hash alike.
        return Objects.hash(version, minSdkVersion, oldPkgVerifyInfo, newPkgVerifyInfo, algorithm, binaryDiffData, file);
    }

    @Override
    public String toString() {
        return "DiffFile{" +
                "mVersion=" + version +
                ", mMinSdkVersion=" + minSdkVersion +
                ", mOldPkgVerifyInfo=" + oldPkgVerifyInfo +
                ", mNewPkgVerifyInfo=" + newPkgVerifyInfo +
                ", mAlgorithm=" + getAlgorithmString() +
                ", mExtraInfo=" + extraInfo +
                ", mBinaryDiffData=" + binaryDiffData +
                ", mFile=" + file +
                '}';
    }

    /**
     * Gives a readable name for toString: only DiffFormat.ALGORITHM_WP0000 (0x00010000) maps to
     * WP0000, and every other flag value prints as Unknown.
     */
    public String getAlgorithmString() {
        if (algorithm != DiffFormat.ALGORITHM_WP0000) {
            return "Unknown";
        }
        return "WP0000";
    }

    /**
     * Locates the raw patch bytes inside the diff file, as filled by DiffFileParser: offset is the
     * file position just after the 8-byte size field, and size is the byte count read from that
     * field.
     */
    public static class BinaryDiffData {
        /**
         * Kept as a long because it comes from an 8-byte field; readers that load it into one
         * array must reject values above Integer.MAX_VALUE.
         */
        public final long size;
        /**
         * An int, so payloads starting past Integer.MAX_VALUE cannot be described.
         */
        public final int offset;

        public BinaryDiffData(long size, int offset) {
            this.size = size;
            this.offset = offset;
        }

        public long getSize() {
            return size;
        }

        public int getOffset() {
            return offset;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || BinaryDiffData.class != o.getClass()) return false;
            BinaryDiffData that = (BinaryDiffData) o;
            return size == that.size && offset == that.offset;
        }

        @Override
        public int hashCode() {
            return Objects.hash(size, offset);
        }

        @Override
        public String toString() {
            return "BinaryDiffData{" +
                    "mSize=" + size +
                    ", mOffset=" + offset +
                    '}';
        }
    }
}
